// Stands in for the operator music SDK's ring-back tone order.
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.OrderResult;

public class RingbackManagerInterface {
    public static void openRingback(Context context, CMMusicCallback<OrderResult> callback) {
        Sdk.answer(callback, Sdk.order("ringback"));
    }
}
