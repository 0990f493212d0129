/*
 * Centers a left compound drawable and its text as one block. It lays them out from the start
 * edge, then shifts the whole drawing right by half the leftover width.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 左侧图标和文字作为一个整体在控件中水平居中（普通 TextView 居中时图标仍贴在左边）。
 */
public class DrawableCenterTextView extends TextView {

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable left = getCompoundDrawables()[0];
		if (left != null) {
			float bodyWidth = getPaint().measureText(getText().toString()) + getCompoundDrawablePadding()
					+ left.getBounds().width();
			// Example: a 300px content width with 100px of text, 8px of padding and a 24px icon
			// leaves 168px, so the drawing shifts 84px. Content wider than the view is not
			// shifted.
			float space = getWidth() - getPaddingLeft() - getPaddingRight() - bodyWidth;
			canvas.save();
			canvas.translate(Math.max(0, space / 2), 0);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
