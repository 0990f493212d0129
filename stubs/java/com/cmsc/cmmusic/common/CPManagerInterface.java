// Stands in for the operator music SDK's content-provider billing (monthly order, full-song download).
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.OrderResult;

public class CPManagerInterface {
    public static void openCPMonth(Context context, String serviceId, String orderId, CMMusicCallback<OrderResult> callback) {
        Sdk.answer(callback, Sdk.order("month:" + serviceId));
    }

    public static void openCpMonth(Context context, String serviceId, String excode, String orderId, CMMusicCallback<OrderResult> callback) {
        Sdk.answer(callback, Sdk.order("month:" + serviceId));
    }

    public static void queryCPFullSongDownloadUrl(Context context, String serviceId, String musicId, String codeRate,
                                                  CMMusicCallback<OrderResult> callback) {
        Sdk.answer(callback, Sdk.download("full", musicId));
    }
}
