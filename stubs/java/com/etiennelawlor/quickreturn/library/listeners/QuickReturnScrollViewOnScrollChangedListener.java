// Stands in for the quick-return library's ScrollView listener: slides header / footer with the scrolling.
package com.etiennelawlor.quickreturn.library.listeners;

import android.view.View;
import android.widget.ScrollView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.views.NotifyingScrollView;

import java.util.ArrayList;
import java.util.List;

public class QuickReturnScrollViewOnScrollChangedListener implements NotifyingScrollView.OnScrollChangedListener {
    private final QuickReturn quickReturn;
    private final List<NotifyingScrollView.OnScrollChangedListener> extras = new ArrayList<NotifyingScrollView.OnScrollChangedListener>();

    private QuickReturnScrollViewOnScrollChangedListener(QuickReturn quickReturn) {
        this.quickReturn = quickReturn;
    }

    public void registerExtraOnScrollListener(NotifyingScrollView.OnScrollChangedListener l) {
        extras.add(l);
    }

    @Override
    public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
        quickReturn.scrolledBy(t - oldt);
        for (NotifyingScrollView.OnScrollChangedListener e : extras) e.onScrollChanged(who, l, t, oldl, oldt);
    }

    public static class Builder {
        private final QuickReturn q;

        public Builder(QuickReturnViewType type) {
            q = new QuickReturn(type);
        }

        public Builder header(View v) { q.header = v; return this; }

        public Builder minHeaderTranslation(int px) { q.minHeaderTranslation = px; return this; }

        public Builder footer(View v) { q.footer = v; return this; }

        public Builder minFooterTranslation(int px) { q.minFooterTranslation = px; return this; }

        public QuickReturnScrollViewOnScrollChangedListener build() {
            return new QuickReturnScrollViewOnScrollChangedListener(q);
        }
    }
}
