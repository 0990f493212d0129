// Stands in for Vitamio's ContextUtils.
package io.vov.vitamio.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ContextUtils {
    /** The app's versionCode, or -1 when the package can't be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
