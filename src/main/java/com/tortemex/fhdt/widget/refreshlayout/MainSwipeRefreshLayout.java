/*
 * Lets horizontal drags pass through to children instead of starting a refresh.
 */
package com.tortemex.fhdt.widget.refreshlayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 首页的下拉刷新布局。首页列表头部有左右滑动的轮播图，横向滑动时不拦截事件，
 * 只有以纵向为主的下拉才开始刷新。
 */
public class MainSwipeRefreshLayout extends SwipeRefreshLayout {

	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mHorizontal;

	public MainSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mHorizontal = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownX);
				// Once a move passes the touch slop and is more horizontal than vertical, the
				// gesture is marked horizontal and is not intercepted until the next ACTION_DOWN.
				// Example: dx 30 and dy 10 with a slop of 16 count as horizontal.
				if (mHorizontal || (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY))) {
					mHorizontal = true;
					return false;
				}
				break;
		}
		// Down events and vertical moves still reach super, so it tracks the gesture from its
		// start.
		return super.onInterceptTouchEvent(ev);
	}
}
