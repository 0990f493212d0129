// Stands in for the operator music SDK's set-up: ready whenever the catalogue file can be read.
package com.cmsc.cmmusic.init;

import android.content.Context;

import com.cmsc.cmmusic.common.Sdk;

import java.util.Hashtable;

public class InitCmmInterface {
    public static void initSDK(Context context) {
    }

    /** Blocking; {code=0, desc=...} when ready. The values hold no spaces, as callers parse toString(). */
    public static Hashtable<String, String> initCmmEnv(Context context) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        boolean ready = Sdk.catalogue() != null;
        result.put("code", ready ? "0" : "1");
        result.put("desc", ready ? "初始化成功" : "曲库不可用");
        return result;
    }

    public static String initCheck(Context context) {
        return Sdk.catalogue() != null ? "0" : "1";
    }

    public static void exitApp(Context context) {
    }
}
