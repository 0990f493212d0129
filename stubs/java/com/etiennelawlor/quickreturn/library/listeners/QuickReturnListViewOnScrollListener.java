// Stands in for the quick-return library's list scroll listener: slides header / footer with the list.
package com.etiennelawlor.quickreturn.library.listeners;

import android.view.View;
import android.widget.AbsListView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;

import java.util.ArrayList;
import java.util.List;

public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener {
    private final QuickReturn quickReturn;
    private final List<AbsListView.OnScrollListener> extras = new ArrayList<AbsListView.OnScrollListener>();
    private int lastFirst = -1, lastTop;

    private QuickReturnListViewOnScrollListener(QuickReturn quickReturn) {
        this.quickReturn = quickReturn;
    }

    public void registerExtraOnScrollListener(AbsListView.OnScrollListener l) {
        extras.add(l);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) quickReturn.settle();
        for (AbsListView.OnScrollListener l : extras) l.onScrollStateChanged(view, scrollState);
    }

    /** The distance scrolled is taken from the first visible row (rows beyond it counted at its height). */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        if (first != null) {
            if (lastFirst >= 0) {
                quickReturn.scrolledBy((firstVisibleItem - lastFirst) * first.getHeight() + lastTop - first.getTop());
            }
            lastFirst = firstVisibleItem;
            lastTop = first.getTop();
        }
        for (AbsListView.OnScrollListener l : extras) l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    public static class Builder {
        private final QuickReturn q;

        public Builder(QuickReturnViewType type) {
            q = new QuickReturn(type);
        }

        public Builder header(View v) { q.header = v; return this; }

        public Builder header2(View v) { q.header2 = v; return this; }

        public Builder minHeaderTranslation(int px) { q.minHeaderTranslation = px; return this; }

        public Builder footer(View v) { q.footer = v; return this; }

        public Builder minFooterTranslation(int px) { q.minFooterTranslation = px; return this; }

        public Builder isSnappable(boolean snappable) { q.snappable = snappable; return this; }

        public QuickReturnListViewOnScrollListener build() {
            return new QuickReturnListViewOnScrollListener(q);
        }
    }
}
