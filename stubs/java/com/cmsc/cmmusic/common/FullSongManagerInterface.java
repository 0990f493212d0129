// Stands in for the operator music SDK's paid full-song download.
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.OrderResult;

public class FullSongManagerInterface {
    public static void getFullSongDownloadUrl(Context context, String musicId, CMMusicCallback<OrderResult> callback) {
        Sdk.answer(callback, Sdk.download("full", musicId));
    }
}
