// Stands in for the operator music SDK's ring tones: free preview, paid download.
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.DownloadResult;
import com.cmsc.cmmusic.common.data.OrderResult;

public class VibrateRingManagerInterface {
    /** Blocking; the preview URL of the song, or no URL when the catalogue lacks it. */
    public static DownloadResult getRingPrelisten(Context context, String musicId) {
        return new DownloadResult(Sdk.url("preview", musicId));
    }

    public static void queryVibrateRingDownloadUrl(Context context, String musicId, CMMusicCallback<OrderResult> callback) {
        Sdk.answer(callback, Sdk.download("ring", musicId));
    }
}
