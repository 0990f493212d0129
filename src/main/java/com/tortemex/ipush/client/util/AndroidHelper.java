/*
 * Reads device, network and app facts for the push client from Android system services and Build
 * constants, each through a static call that takes a Context. Only getDeviceID keeps state: its
 * fallback id lives in the same preferences file that PushHelper uses, so both classes share that
 * store. isConnected and getActiveNetworkType both go through activeNetwork, so a missing
 * ConnectivityManager reads as no network.
 */
package com.tortemex.ipush.client.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.tortemex.ipush.client.service.PushService;

import java.util.List;
import java.util.UUID;

/**
 * 设备、网络与应用信息。
 */
public class AndroidHelper {

    /** ANDROID_ID；取不到时生成一个 UUID 并保存，之后一直使用它 */
    public static String getDeviceID(Context context) {
        // ANDROID_ID wins whenever it is non-empty, so the saved fallback id is only read or
        // created when the system gives none.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("com.tortemex.ipush.client", Context.MODE_PRIVATE);
        // The lock makes the read, check and write one step for threads of this process, so two
        // callers cannot each generate and store a different id.
        synchronized (AndroidHelper.class) {
            id = sp.getString("deviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                // commit writes synchronously, so the id is stored before it is returned and every
                // later call reads the same value.
                sp.edit().putString("deviceId", id).commit();
            }
        }
        return id;
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static String getSystemVersionInfo(Context context) {
        return "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    }

    public static String getBrand(Context context) {
        return Build.BRAND;
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    /** 如 "WIFI"、"MOBILE"；无网络时为 "NONE" */
    public static String getActiveNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? "NONE" : info.getTypeName();
    }

    public static String getCurrentAppID(Context context) {
        return context.getPackageName();
    }

    public static String getCurrentVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure, such as the package not being found, gives an empty version string
            // instead of an exception.
            return "";
        }
    }

    /** PushService 是否正在运行 */
    public static boolean checkService(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        if (list != null) {
            for (ActivityManager.RunningServiceInfo info : list) {
                // Both the class name and the package must match, so a PushService of the same
                // class running under another package does not count.
                if (PushService.class.getName().equals(info.service.getClassName())
                        && context.getPackageName().equals(info.service.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
