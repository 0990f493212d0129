// Stands in for the operator music SDK's download-URL answer (no URL when not found).
package com.cmsc.cmmusic.common.data;

public class DownloadResult {
    private final String downUrl;

    public DownloadResult(String downUrl) {
        this.downUrl = downUrl;
    }

    public String getDownUrl() { return downUrl; }
}
