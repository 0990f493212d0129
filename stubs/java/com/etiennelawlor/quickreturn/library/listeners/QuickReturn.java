// Not a library class: what the quick-return stand-in listeners share. Scrolling the content on by
// dy slides the header(s) up to minHeaderTranslation (<= 0) and the footer down to
// minFooterTranslation (>= 0); scrolling back brings them back.
package com.etiennelawlor.quickreturn.library.listeners;

import android.view.View;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;

class QuickReturn {
    final QuickReturnViewType type;
    View header, header2, footer;
    int minHeaderTranslation, minFooterTranslation;
    boolean snappable;

    QuickReturn(QuickReturnViewType type) {
        this.type = type;
    }

    void scrolledBy(int dy) {
        if (dy == 0) return;
        if (type.movesHeader()) {
            for (View h : new View[]{header, header2}) {
                if (h != null) h.setTranslationY(Math.max(minHeaderTranslation, Math.min(0, h.getTranslationY() - dy)));
            }
        }
        if (footer != null) footer.setTranslationY(Math.max(0, Math.min(minFooterTranslation, footer.getTranslationY() + dy)));
    }

    /** When snappable, a half-slid view goes all the way in or out. */
    void settle() {
        if (!snappable) return;
        if (type.movesHeader()) {
            for (View h : new View[]{header, header2}) {
                if (h != null) h.animate().translationY(h.getTranslationY() < minHeaderTranslation / 2f ? minHeaderTranslation : 0);
            }
        }
        if (footer != null) {
            footer.animate().translationY(footer.getTranslationY() > minFooterTranslation / 2f ? minFooterTranslation : 0);
        }
    }
}
