// Stands in for the Baidu location SDK's client: delivers one configured place (system properties
// stubs.province and stubs.city) to its listeners on the main looper, again every scan span
// (>= 1000 ms) until stopped. Without the address option the place carries no province or city.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        public void run() {
            if (!started) return;
            BDLocation location = option.needAddress
                    ? new BDLocation(System.getProperty("stubs.province", "北京市"), System.getProperty("stubs.city", "北京市"))
                    : new BDLocation(null, null);
            for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                l.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) handler.postDelayed(this, option.scanSpan);
        }
    };

    /**
     * Ignores the context, unlike Baidu's client, which uses it to bind the SDK's location service
     * when started.
     */
    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(deliver);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliver);
    }
}
