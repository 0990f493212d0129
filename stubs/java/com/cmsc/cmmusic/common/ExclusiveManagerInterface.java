// Stands in for the operator music SDK's one-time (per order) billing.
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.OrderResult;

public class ExclusiveManagerInterface {
    public static void exclusiveOnce(Context context, String serviceId, String orderId, CMMusicCallback<OrderResult> callback) {
        Sdk.answer(callback, Sdk.order("once:" + serviceId + ":" + orderId));
    }
}
