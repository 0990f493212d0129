/*
 * After the normal children are drawn, finds the nearest section row at or above the first visible
 * row. It draws a cached, separately measured copy of that row over the top edge. When the next
 * section row comes within the pinned row's height, the copy is offset upward so it looks pushed
 * out. The cache is rebuilt when the section or the data changes, and a header-wrapping adapter is
 * unwrapped to reach the PinnedSectionListAdapter.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * 分组标题（如日期行）滚到顶部时钉在列表顶部，直到下一个分组标题把它顶上去。
 * 哪些行是分组标题由适配器的 isItemViewTypePinned 决定。钉住的标题下面默认画一条阴影。
 */
public class PinnedSectionListView extends LoadMoreListView {

	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	private boolean mShadowVisible = true;
	/**
	 * Top-to-bottom gradient from translucent black to transparent, drawn 4dp tall under the
	 * pinned row.
	 */
	private final GradientDrawable mShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0x40000000, 0x00000000 });
	private final int mShadowHeight;

	private View mPinnedView;
	/**
	 * -1 means no pinned view is cached.
	 */
	private int mPinnedPosition = -1;

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShadowHeight = (int) (4 * getResources().getDisplayMetrics().density);
	}

	public void setShadowVisible(boolean visible) {
		mShadowVisible = visible;
		invalidate();
	}

	private PinnedSectionListAdapter getPinnedAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
	}

	private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
		return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		PinnedSectionListAdapter adapter = getPinnedAdapter();
		// 头部视图还可见时不钉住
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (adapter == null || getChildCount() == 0 || first < 0 || first >= adapter.getCount()) {
			return;
		}
		int section = first;
		// Walks back from the first visible row to its section row; e.g. first 5 with row 3 pinned
		// gives section 3.
		while (section >= 0 && !isPinned(adapter, section)) {
			section--;
		}
		// 分组标题本身完整显示在顶部时不需要钉住
		if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) {
			return;
		}
		View pinned = getPinnedView(adapter, section);
		int offset = 0;
		// Looks for the next visible section row. Example: a top 20px below the padding and a
		// pinned height of 48px give an offset of -28, sliding the pinned row up.
		for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
			if (isPinned(adapter, first + i)) {
				int top = getChildAt(i).getTop() - getPaddingTop();
				if (top < pinned.getHeight()) {
					offset = top - pinned.getHeight();
				}
				break;
			}
		}
		canvas.save();
		// The clip keeps the pinned row and its shadow out of the top padding.
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		pinned.draw(canvas);
		if (mShadowVisible) {
			mShadow.setBounds(0, pinned.getHeight(), pinned.getWidth(), pinned.getHeight() + mShadowHeight);
			mShadow.draw(canvas);
		}
		canvas.restore();
	}

	@Override
	protected void handleDataChanged() {
		super.handleDataChanged();
		// Forces getPinnedView to build a new view, because the cached one may show stale data.
		mPinnedPosition = -1;
	}

	/** 换了分组或数据变化后才重新生成钉住的视图 */
	private View getPinnedView(PinnedSectionListAdapter adapter, int section) {
		if (mPinnedPosition != section) {
			// Gets a new view without a convertView and measures it at the list's content width
			// with unrestricted height. It is then laid out at the origin so it can be drawn
			// directly.
			View view = adapter.getView(section, null, this);
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			mPinnedView = view;
			mPinnedPosition = section;
		}
		return mPinnedView;
	}
}
