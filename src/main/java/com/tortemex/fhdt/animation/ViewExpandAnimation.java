/*
 * Animates a view's bottom margin from its current value to either zero or minus its height. The
 * direction is chosen from the view's visibility at construction, and each frame writes the margin
 * into the shared layout params and requests a layout.
 */
package com.tortemex.fhdt.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 展开或收起列表行的底栏：底栏可见时收起（下边距从 0 变到 -高度，结束后隐藏），
 * 不可见时先显示再展开（下边距从行绑定时设的负值变到 0）。
 * isPlay 在动画进行中为 true，调用方据此忽略这期间的点击。
 */
public class ViewExpandAnimation extends Animation {

	public static boolean isPlay = false;

	private final View mView;
	private final ViewGroup.MarginLayoutParams mParams;
	private final boolean mCollapse;
	private final int mMarginStart;
	private final int mMarginEnd;
	private boolean mEnded;

	public ViewExpandAnimation(View view) {
		setDuration(300);
		mView = view;
		mParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		mCollapse = view.getVisibility() == View.VISIBLE;
		mMarginStart = mParams.bottomMargin;
		// Collapsing to minus the height slides the whole view out; for example, a 120 px bar goes
		// from margin 0 to -120.
		mMarginEnd = mCollapse ? -view.getHeight() : 0;
		if (!mCollapse) {
			view.setVisibility(View.VISIBLE);
		}
		isPlay = true;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// After the first frame at time 1 has run, further calls change nothing, so the visibility
		// change and the isPlay reset happen once.
		if (mEnded) {
			return;
		}
		if (interpolatedTime < 1.0f) {
			mParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
		} else {
			mEnded = true;
			mParams.bottomMargin = mMarginEnd;
			if (mCollapse) {
				mView.setVisibility(View.GONE);
			}
			isPlay = false;
		}
		mView.requestLayout();
	}
}
