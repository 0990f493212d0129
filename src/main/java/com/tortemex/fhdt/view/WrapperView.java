/*
 * Changes a wrapped view's layout height. addHeight and minusHeight adjust it by a delta and clamp
 * it to the maximum or minimum given in the constructor, while setHeight writes its value
 * unclamped. Every setter calls requestLayout so the new height is applied.
 */
package com.tortemex.fhdt.view;

import android.view.View;

/**
 * 
 * @ClassName: WrapperView
 * @Description: 包装一个View，用于调整其高度（限制在最小和最大高度之间）
 * 
 */
public class WrapperView {
	private int mMaxHeight;
	private int mMinHeight;
	private View mTarget;

	public WrapperView(View pView, int pMaxHeight, int pMinHeight) {
		mMaxHeight = pMaxHeight;
		mMinHeight = pMinHeight;
		mTarget = pView;
	}

	public int getHeight() {
		return mTarget.getLayoutParams().height;
	}

	public void setHeight(int height) {
		mTarget.getLayoutParams().height = height;
		mTarget.requestLayout();
	}
	
	/**
	 * 
	 * @Title: addHeight
	 * @Description: 增加 height 高度
	 * @param heightDelta   增加的高度
	 * @return：void
	 */
	public void addHeight(int heightDelta) {
		// With max 300 and height 280, adding 50 gives 330, which is clamped to 300.
		mTarget.getLayoutParams().height += heightDelta;
		if (mTarget.getLayoutParams().height > mMaxHeight){
			mTarget.getLayoutParams().height = mMaxHeight;
		}
		mTarget.requestLayout();
	}
	
	/**  
	 * @Title: minusHeight
	 * @Description: 减小height高度
	 * @param heightDelta 减小的高度
	 */
	public void minusHeight(int heightDelta) {

		mTarget.getLayoutParams().height -= heightDelta;
		if (mTarget.getLayoutParams().height < mMinHeight){
			mTarget.getLayoutParams().height = mMinHeight;
		}
		mTarget.requestLayout();
	}
}
