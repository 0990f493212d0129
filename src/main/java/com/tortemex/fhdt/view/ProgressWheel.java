/*
 * Draws an optional centered drawable limited to the square content area. When mDrawOuter is set,
 * it also draws a full gray rim and a red arc of mProgress degrees that starts at 12 o'clock
 * (-90°) and runs clockwise. Each setter stores or clamps its value and then invalidates.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 下载进度圈：中间画一张图（setInnerResId），setDrawOuter(true) 时外面画一圈灰色轨道，
 * 并从 12 点方向顺时针画出 progress 度（0–360）的进度弧。
 */
public class ProgressWheel extends View {

	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private Drawable mInner;
	private boolean mDrawOuter;
	private int mProgress;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The stroke is 2dp, for example 4px at density 2.
		float stroke = 2 * getResources().getDisplayMetrics().density;
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(stroke);
		mRimPaint.setColor(0xFFDDDDDD);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setStrokeWidth(stroke);
		mBarPaint.setColor(0xFFF54343);
	}

	public void setInnerResId(int resId) {
		mInner = getResources().getDrawable(resId);
		invalidate();
	}

	public void setDrawOuter(boolean drawOuter) {
		mDrawOuter = drawOuter;
		invalidate();
	}

	/** @param progress 已完成的角度，0–360 */
	public void setProgress(int progress) {
		// Out-of-range input is clamped: 400 becomes 360 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(360, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		if (mInner != null) {
			// A drawable with no intrinsic size reports -1 and fills the square; a larger one is
			// capped to the square.
			int w = Math.min(mInner.getIntrinsicWidth() > 0 ? mInner.getIntrinsicWidth() : size, size);
			int h = Math.min(mInner.getIntrinsicHeight() > 0 ? mInner.getIntrinsicHeight() : size, size);
			mInner.setBounds((int) (cx - w / 2f), (int) (cy - h / 2f), (int) (cx + w / 2f), (int) (cy + h / 2f));
			mInner.draw(canvas);
		}
		if (mDrawOuter) {
			// The radius keeps half the stroke inside the square so the arc is not clipped; e.g.
			// size 100 with a 4px stroke gives r 48.
			float r = (size - mRimPaint.getStrokeWidth()) / 2f;
			mOval.set(cx - r, cy - r, cx + r, cy + r);
			canvas.drawArc(mOval, 0, 360, false, mRimPaint);
			canvas.drawArc(mOval, -90, mProgress, false, mBarPaint);
		}
	}
}
