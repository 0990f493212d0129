/*
 * A ListView that adds a footer view and stretches the footer's bottom margin while the user drags
 * upward with the list at its end, then animates that margin back to zero on release. onScroll
 * keeps mTotalItemCount current for the end-of-list test in onTouchEvent. resetFootHeight starts a
 * Scroller, and computeScroll copies its positions into the margin on each frame.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

public class ScrollHideListView extends ListView implements AbsListView.OnScrollListener {
	private float rawY = -1;
	private int mTotalItemCount;
	private Scroller scroller;
	private FootLinearLayout footerLayout;
	// 非0时，computeScroll 将滚动位置应用到底部边距
	private int scrollingBack;

	public ScrollHideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public ScrollHideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ScrollHideListView(Context context) {
		super(context);
		initialize(context);
	}

	/**
	 * The footer is added here, so it is the list's last position. Registering this view as its
	 * own scroll listener is what feeds onScroll.
	 */
	private void initialize(Context context) {
		Interpolator interpolator = new DecelerateInterpolator();
		scroller = new Scroller(context, interpolator);
		footerLayout = new FootLinearLayout(context.getApplicationContext());
		addFooterView(footerLayout);
		setAlwaysDrawnWithCacheEnabled(false);
		setAnimationCacheEnabled(false);
		setCacheColorHint(0);
		setChildrenDrawingCacheEnabled(false);
		setChildrenDrawingOrderEnabled(false);
		setChildrenDrawnWithCacheEnabled(false);
		setDrawingCacheEnabled(false);
		setFadingEdgeLength(0);
		setHorizontalFadingEdgeEnabled(false);
		setOnScrollListener(this);
		setFooterDividersEnabled(false);
		setPersistentDrawingCache(0);
		setSelector(new ColorDrawable(0));
		setVerticalFadingEdgeEnabled(false);
	}

	public void loadFinish() {
		setStatus();
	}

	private void setStatus() {
		footerLayout.show();
	}

	public void refreshFinish() {
		setStatus();
	}

	public void getMoreFinish() {
		setStatus();
	}

	/**
	 * 
	 * @Title: resetFootHeight
	 * @Description: 重置底部的高度
	 * @return void
	 */
	private void resetFootHeight() {
		int bottomMargin = footerLayout.getBottomMargin();
		if (bottomMargin > 0) {
			scrollingBack = 1;
			// Moves y from the current margin to 0 over 350 ms. invalidate leads to computeScroll,
			// which applies each step.
			scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 350);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Before any onScroll callback the count is still 0, so the visible child count is used
		// instead.
		if (mTotalItemCount == 0) {
			mTotalItemCount = getChildCount();
		}
		// A rawY of -1 means no gesture is being tracked, for example when a move arrives without
		// a preceding down.
		if (rawY == -1) {
			rawY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			rawY = ev.getRawY();
			footerLayout.setBottomMargin(0);
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - rawY;
			rawY = ev.getRawY();
			// onScroll's totalItemCount includes the footer, so this test holds once the footer
			// row is on screen.
			if (getLastVisiblePosition() == mTotalItemCount - 1) {
				// 最后一项可见
				if (footerLayout.getBottomMargin() > 0 || deltaY < 0) {
					// The cast applies before the division, so a 30 px upward move (deltaY -30)
					// adds 15 px. Downward moves change the margin only while it is already
					// positive.
					int h = footerLayout.getBottomMargin() + (int) -deltaY / 2;
					footerLayout.setBottomMargin(h);
				}
			}
			break;
		default:
			rawY = -1;
			if (getLastVisiblePosition() == mTotalItemCount - 1) {
				setStatus();
				resetFootHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true until the animation ends, and postInvalidate keeps frames
		// coming until then.
		if (scroller.computeScrollOffset()) {
			if (scrollingBack != 0) {
				footerLayout.setBottomMargin(scroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mTotalItemCount = totalItemCount;
	}
}
