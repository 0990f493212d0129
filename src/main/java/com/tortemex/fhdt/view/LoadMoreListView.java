/*
 * A ListView that calls OnLoadMoreListener when a user scroll reaches the last row and still
 * forwards scroll events to a listener set through setOnScrollListener. mIsLoading blocks repeat
 * triggers until onLoadMoreComplete is called. mNoMore blocks them until the adapter reports a
 * data change through the registered DataSetObserver. A small progress footer is attached when
 * loading starts and removed when it ends.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * 滚到底部时自动加载更多的 ListView。
 * 它自己是自己的 OnScrollListener，setOnScrollListener 设置的监听器（如隐藏迷你播放器的监听）
 * 会收到转发的滚动事件，所以检测到底部不受影响。
 * 加载中底部显示一个进度圈；onLoadMoreComplete 结束加载；setNoMoreToLoad 表示没有更多，
 * 直到列表数据再次变化前不再触发 onLoadMore。
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener mOnLoadMoreListener;
	/**
	 * Holds the outside scroll listener. The list itself stays registered with the framework and
	 * forwards each event to this one.
	 */
	private OnScrollListener mOnScrollListener;
	/**
	 * Last scroll state, used to ignore onScroll calls that come from layout rather than from the
	 * user.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;
	private boolean mIsLoading;
	private boolean mNoMore;
	private View mLoadingFooter;
	/**
	 * Tracks whether the footer is attached, so adding and removing each happen only once.
	 */
	private boolean mFooterAdded;
	/**
	 * The adapter the observer is registered on, kept so the observer can be unregistered when the
	 * adapter is replaced.
	 */
	private ListAdapter mObservedAdapter;

	/**
	 * Any change or invalidation of the adapter data re-enables loading after setNoMoreToLoad.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mNoMore = false;
		}

		@Override
		public void onInvalidated() {
			mNoMore = false;
		}
	};

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers through super because the overridden setOnScrollListener only stores a
		// listener for forwarding.
		super.setOnScrollListener(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mObservedAdapter != null) {
			mObservedAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mObservedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataObserver);
		}
		super.setAdapter(adapter);
	}

	/** 一次加载结束（成功或失败），可以再次触发加载 */
	public void onLoadMoreComplete() {
		mIsLoading = false;
		removeFooterView();
	}

	/** 没有更多数据：结束本次加载，收起加载中的底部 */
	public void setNoMoreToLoad() {
		mNoMore = true;
		onLoadMoreComplete();
	}

	/** 显示加载中的底部 */
	public void addFooterView() {
		if (!mFooterAdded) {
			mFooterAdded = true;
			// Adds the footer as non-selectable, with no data object.
			addFooterView(getLoadingFooter(), null, false);
		}
	}

	/** 收起加载中的底部 */
	public void removeFooterView() {
		if (mFooterAdded) {
			mFooterAdded = false;
			removeFooterView(mLoadingFooter);
		}
	}

	private View getLoadingFooter() {
		if (mLoadingFooter == null) {
			LinearLayout footer = new LinearLayout(getContext());
			footer.setGravity(Gravity.CENTER);
			// 10dp of vertical padding, for example 20px at density 2.
			int padding = (int) (10 * getResources().getDisplayMetrics().density);
			footer.setPadding(0, padding, 0, padding);
			footer.addView(new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
			mLoadingFooter = footer;
		}
		return mLoadingFooter;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		// 只在用户滚动时触发，避免列表刚布局完（未满一屏）就自动加载
		if (mOnLoadMoreListener != null && !mIsLoading && !mNoMore && mScrollState != SCROLL_STATE_IDLE
				&& visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Reached when the visible rows cover the total, e.g. first 10 + 8 visible >= 18
			// total. The flag is set before the listener runs, so onScroll calls during the load
			// cannot trigger again.
			mIsLoading = true;
			addFooterView();
			mOnLoadMoreListener.onLoadMore();
		}
	}
}
