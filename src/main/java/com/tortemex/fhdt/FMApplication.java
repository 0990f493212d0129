/*
 * Sets up process-wide state when the app starts and owns a Volley request queue that is created
 * on first use. onCreate loads a native library, resets two network-alert flags in Const,
 * publishes this instance, initialises the database manager and storage, then asks DeviceTool for
 * a location with this object as the listener. When the location arrives, onRequestEnd saves
 * province and city to the "location" preferences file. Queued requests carry a tag so that
 * cancelPendingRequests can drop them together.
 */
package com.tortemex.fhdt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tortemex.fhdt.db.DatabaseHelper;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.download.StorageManager;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.DeviceTool;

public class FMApplication extends Application implements
        DeviceTool.RequestLocationListener {

    public static boolean isshowwifibox = false;

    @Override
    public void onRequestStart() {
        Log.d("FMApplication", "onRequestStart");

    }

    @Override
    public void onRequestEnd(String[] locations) {
        Log.d("FMApplication", "onRequestEnd");
        // Expects at least two entries, with the province at index 0 and the city at index 1; a
        // shorter array throws here, before anything is saved.
        String province = locations[0], city = locations[1];
        Log.d("FMApplication", "province = " + province);
        Log.d("FMApplication", "city = " + city);
        SharedPreferences sp = getSharedPreferences("location",
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString("province", locations[0]);
        editor.putString("city", city);
        // apply writes to disk in the background, while the in-memory preferences already hold the
        // new values.
        editor.apply();
    }

    /**
     * Set in onCreate; getInstance and getAppContext return null before that.
     */
    private static FMApplication app;
    public static FMApplication getInstance() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A load failure is caught and printed, so startup goes on without the native library.
        try {
            System.loadLibrary("mg20pbase");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Const.playNetAlertAlready = false;
        Const.downloadNetAlertAlready = false;

        // Published before the remaining setup steps, so any getInstance call made during them
        // gets this object.
        app = this;

        DatabaseManager.initializeInstance(new DatabaseHelper());

        try {
            StorageManager.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passes this as the RequestLocationListener, so the results come back through
        // onRequestStart and onRequestEnd.
        DeviceTool.getLocation(FMApplication.this);
        DebugLog.registerUncaughtExceptionHandler(this);
    }

    public static synchronized FMApplication getAppContext() {
        return app;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * A null or empty tag falls back to TAG, the same tag the one-argument overload sets, so
     * cancelPendingRequests(null) cancels requests from both overloads.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);

        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request has ever been queued; a null tag stands for the default TAG.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            if (tag == null) {
                mRequestQueue.cancelAll(TAG);
            } else {
                mRequestQueue.cancelAll(tag);
            }
        }
    }

    private RequestQueue mRequestQueue;
    private static final String TAG = "FMVolley";
}
