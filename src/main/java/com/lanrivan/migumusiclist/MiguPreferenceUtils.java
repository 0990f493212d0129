/*
 * Stores a single boolean in a private SharedPreferences file through a static handle. The handle
 * is filled by load. Before that, setMiguInit does nothing and getMiguInit returns false.
 */
package com.lanrivan.migumusiclist;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记录咪咕 SDK 是否已初始化。先 load 再读写。
 */
public class MiguPreferenceUtils {

    private static final String PREF_NAME = "migu_preference";
    private static final String KEY_MIGU_INIT = "migu_init";

    private static SharedPreferences sPreferences;

    public static void load(Context context) {
        // The application context is used so the static field never holds an Activity that is
        // passed in.
        sPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setMiguInit(boolean init) {
        if (sPreferences != null) {
            // apply writes to disk in the background; the value is readable right away through the
            // same instance.
            sPreferences.edit().putBoolean(KEY_MIGU_INIT, init).apply();
        }
    }

    public static boolean getMiguInit() {
        return sPreferences != null && sPreferences.getBoolean(KEY_MIGU_INIT, false);
    }
}
