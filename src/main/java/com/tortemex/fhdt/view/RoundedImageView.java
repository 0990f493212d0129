/*
 * Clips the image drawing to a rounded rectangle with a 4dp radius covering the whole view.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片（节目、专题的封面）：内容按 4dp 的圆角裁剪。
 */
public class RoundedImageView extends ImageView {

	private final float mRadius;
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRadius = 4 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mClipPath.reset();
		// The path is rebuilt from the current size on every draw, so it follows size changes. The
		// canvas is restored afterwards so the clip does not carry over.
		mRect.set(0, 0, getWidth(), getHeight());
		mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
