// Stands in for the quick-return library's view types: which views slide away while scrolling.
package com.etiennelawlor.quickreturn.library.enums;

public enum QuickReturnViewType {
    /**
     * Lacks the library's HEADER and GOOGLE_PLUS types.
     */
    FOOTER, TWITTER, BOTH;

    public boolean movesHeader() {
        return this != FOOTER;
    }
}
