/*
 * Reacts to connectivity-change and user-unlock broadcasts by sending PushService a restart or
 * start order, unless the state saved in shared preferences says the push service was stopped.
 */
package com.tortemex.ipush.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tortemex.ipush.client.service.PushService;
import com.tortemex.ipush.client.util.PushHelper;

/**
 * 接收用户解锁广播以及网络变化广播的接收器，收到广播后，会试着启动服务
 */
public class PushReceiver extends BroadcastReceiver{
    private static final String TAG = "PushReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "PushReceiver : "+ (intent == null ? "null" : intent.getAction()));
        // A stopped state means the service was ended on purpose, so no broadcast brings it back;
        // a null state, with nothing saved, still lets it start.
        PushService.State state = PushHelper.getServiceStateFromSP(context);
        if(state != null && PushService.State.stopped.equals(state))
            return;
        try {
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();
                // Only an available active network triggers the restart order; losing connectivity
                // is just logged.
                if(info != null && info.isAvailable()) {
                    String name = info.getTypeName();
                    Log.d(TAG, "当前网络名称：" + name);
                    Intent intent_temp = new Intent(context, PushService.class);
                    intent_temp.putExtra("OT", "com.tortemex.ipush.client.SERVICE_ORDER_TYPE_RESTART");
                    context.startService(intent_temp);
                } else {
                    Log.d(TAG, "没有可用网络");
                }
            } else if((Intent.ACTION_USER_PRESENT.equals(intent.getAction()))) {
                Intent intent_push = new Intent(context, PushService.class);
                intent_push.putExtra("OT", "com.tortemex.ipush.client.SERVICE_ORDER_TYPE_START");
                context.startService(intent_push);
            }
        } catch(Throwable e) {
            // Failures inside the dispatch are logged here rather than propagated out of
            // onReceive.
            Log.e(TAG, "ErrMsg : " + e.getMessage());
        }
    }
}
