/*
 * An ImageView that clips everything it draws to a rectangle with 30 px rounded corners, matching
 * the view's current size. On each pass, onDraw rebuilds the reused path and clips the canvas
 * before ImageView draws the image; the lifecycle overrides only log.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class RoundRectView extends ImageView {
    private static  final String TAG = "RoundRectView";
	private RectF rec;
	private Path clipPath = new Path();
    
	
	public RoundRectView(Context context){
	    super(context);
	    Log.e(TAG, "BitmapRoundView1");
	    rec = new RectF();
	}
	public RoundRectView(Context context, AttributeSet attrs){
        super(context, attrs);
        Log.e(TAG, "BitmapRoundView2");    
        rec = new RectF();
        // Ensures onDraw runs, so the clip is applied.
        setWillNotDraw(false);
        postInvalidate();
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.e(TAG, "onFinishInflate");        
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.e(TAG, "onAttachedToWindow");        
    }
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.e(TAG, "onDetachedFromWindow");
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
	  Log.e(TAG, "onDraw");
	  int w = getWidth();
	  int h = getHeight(); 
	
	  rec.set(0, 0, w, h);
	  // Clearing the path drops the previous frame's shape, so a size change does not add a second
	  // rectangle.
	  clipPath.reset();
	  clipPath.addRoundRect(rec, 30, 30, Path.Direction.CW);	
	  // The clip must come before super.onDraw, or the image would be drawn with square corners.
	  canvas.clipPath(clipPath);
	  super.onDraw(canvas);
	}
	


}
