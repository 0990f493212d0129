/*
 * Base for the Migu ordering pages. It supplies a log tag named after the concrete subclass and
 * reads the order-number prefix from the manifest.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 咪咕订购各页面的基类。不设置内容视图，子类可在 super.onCreate 之后再 requestWindowFeature。
 */
public class BookMiguBaseActivity extends Activity {

    /**
     * getClass() returns the runtime subclass, so each subclass logs under its own simple name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * 订单号前缀，读 manifest application 下的 meta-data "excode"；没有时为 ""。
     */
    protected String getMetaExcode() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data at all. A value such as
            // a number is stored as a non-String object, which is why toString is used.
            Object value = info.metaData == null ? null : info.metaData.get("excode");
            return value == null ? "" : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
