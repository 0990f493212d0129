/*
 * Logging helpers. v forwards to Log.v only when the app's BuildConfig.DEBUG is true.
 * registerUncaughtExceptionHandler installs a process-wide handler that logs the crash and then
 * passes it on.
 */
package com.tortemex.fhdt;

import android.content.Context;
import android.util.Log;

/**
 * 调试日志：只在调试包里输出，并在崩溃时把异常写进日志后交给系统默认的处理器。
 */
public class DebugLog {

    private static final String TAG = "DebugLog";

    public static void v(String tag, String msg) {
        if (com.tortemex.fhdthy.BuildConfig.DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void registerUncaughtExceptionHandler(Context context) {
        // The previous default handler is captured here, so each call adds one more wrapper around
        // whatever was installed before.
        final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
                if (old != null) {
                    // Passing the crash on lets the earlier handler, usually the system one, end
                    // the process as it normally would.
                    old.uncaughtException(thread, ex);
                }
            }
        });
    }
}
