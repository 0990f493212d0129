/*
 * Short-lived service that does one task per start command and then stops. An alarm order makes
 * sure PushService is running and binds to it to send a heartbeat. A notification order broadcasts
 * that a notification was opened and binds to PushService to send an opened confirmation. Each
 * bind uses a connection that calls the binder once, unbinds and stops its start id; when no bind
 * was made, the finally block stops the start id instead.
 */
package com.tortemex.ipush.client.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.tortemex.ipush.client.model.MsgModel;
import com.tortemex.ipush.client.util.AndroidHelper;
import com.tortemex.ipush.client.util.PushHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送心跳及通知打开确认的服务。
 */
public class EventService extends Service {
    private static final String TAG = "EventService";
    /**
     * Holds only the most recent connection created in onStartCommand, so onDestroy can release it
     * if it is still bound.
     */
    private ServiceConnection conn = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no binder; work arrives through start intents carrying an "OT" order.
        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "EventService : "
                + (intent == null ? "null" : intent.getStringExtra("OT")));
        boolean bound = false;
        // Captured for the callbacks: stopSelf(id) stops the service only if id is still the
        // latest start id, so a newer command that arrived meanwhile keeps it alive.
        final int id = startId;
        try {
            final PushService.State state = PushHelper.getServiceStateFromSP(this);
            // 判断Service是否已被正常结束。
            if (state != null && PushService.State.stopped.equals(state)) {
                return START_NOT_STICKY;
            }

            if (intent != null) {
                String order = intent.getStringExtra("OT");
                if ("com.tortemex.ipush.client.EVENT_ORDER_TYPE_ALARM".equals(order)) {
                    // Heartbeats need a network, so without one the command ends here and the
                    // finally block stops this start id.
                    if (!AndroidHelper.isConnected(this)) {
                        Log.d(TAG, "无可用网络用于心跳");
                        return START_NOT_STICKY;
                    }
                    if (state == null || !state.equals(PushService.State.stopped)) {
                        final Intent serviceIntent = new Intent(this, PushService.class);
                        // 判断Service是否在运行，如果没有running，则试着启动Service
                        if (!AndroidHelper.checkService(this)) {
                            Log.d(TAG, "PushService restarting ... ");
                            serviceIntent.putExtra("OT",
                                    "com.tortemex.ipush.client.SERVICE_ORDER_TYPE_START");
                            // Started here because the bind below passes no BIND_AUTO_CREATE flag,
                            // so it would not create the service itself; the connection is
                            // delivered once the service is running.
                            startService(serviceIntent);
                        }

                        final EventService service = this;
                        // 连接PushService，调用 binder 中的发送心跳方法
                        conn = new ServiceConnection() {
                            private PushService.PushBinder binder;

                            @Override
                            public void onServiceConnected(ComponentName name, IBinder ibinder) {
                                try {
                                    binder = (PushService.PushBinder) ibinder;
                                    binder.sendHeartBeat();
                                } catch (Exception e) {
                                    Log.w(TAG, "ErrMsg : " + e.getMessage());
                                } finally {
                                    try {
                                        // Unbinding inside the callback releases the connection
                                        // right after the single call; failures are only logged so
                                        // stopSelf still runs.
                                        service.unbindService(this);
                                    } catch (Exception e) {
                                        Log.w(TAG, "ErrMsg : " + e.getMessage());
                                    }
                                    service.stopSelf(id);
                                }
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                            }
                        };
                        // A false result leaves bound false, so the finally block stops this start
                        // id instead of the callback.
                        bound = bindService(serviceIntent, conn, Context.BIND_IMPORTANT);
                    }
                } else if ("com.tortemex.ipush.client.EVENT_ORDER_TYPE_NOTIFICATION".equals(order)) {
                    Intent notiIntent = new Intent("com.tortemex.ipush.intent.NOTIFICATION_OPENED");
                    // The serialized MsgModel under "NM" must be present; a missing one throws on
                    // the next line and the outer catch logs it.
                    final MsgModel nm = (MsgModel) intent.getSerializableExtra("NM");
                    // The category is the app id, so only receivers whose filters include that
                    // app's category get the opened broadcast.
                    notiIntent.addCategory(nm.getAppId());
                    notiIntent.putExtra("MsgId", nm.getMsgId() + "");
                    notiIntent.putExtra("AppId", nm.getAppId());
                    notiIntent.putExtra("Msg", nm.getJsonStr());
                    sendBroadcast(notiIntent);

                    final MsgModel nm_final = nm;
                    final Intent serviceIntent = new Intent(this, PushService.class);
                    String temp = null;
                    try {
                        // A body without a feedback key is logged and leaves fb null, which
                        // ProcessThread.feedback turns into an empty message.
                        JSONObject jobj_temp = new JSONObject(nm.getJsonStr());
                        temp = jobj_temp.getString("feedback");
                    } catch (JSONException e) {
                        Log.e(TAG, "ErrMsg : " + e.getMessage());
                    }
                    final String fb = temp;
                    final EventService service = this;
                    // 发送打开确认给服务器。调用 Binder 中的 feedback 方法
                    conn = new ServiceConnection() {
                        private PushService.PushBinder binder;

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder ibinder) {
                            try {
                                binder = (PushService.PushBinder) ibinder;
                                // Status 1 marks the message as opened; ProcessThread sends status
                                // 0 when the message is first received.
                                binder.feedback(nm_final.getAppId(), nm_final.getMsgId(), fb, 1);
                            } catch (Exception e) {
                                Log.w(TAG, "ErrMsg : " + e.getMessage());
                            } finally {
                                try {
                                    service.unbindService(this);
                                } catch (Exception e) {
                                    Log.w(TAG, "ErrMsg : " + e.getMessage());
                                }
                                service.stopSelf(id);
                            }
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                        }
                    };
                    bound = bindService(serviceIntent, conn, Context.BIND_IMPORTANT);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "ErrMsg : " + e.getMessage());
        } finally {
            // Runs on every path, including the early returns above. A pending bind stops the
            // service from its connection callback instead.
            if (!bound) {
                stopSelf(id);
            }
        }
        // Not sticky, so the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection may already have been unbound by its own callback; the resulting
        // exception is caught and only logged.
        if (conn != null) {
            try {
                unbindService(conn);
            } catch (Throwable e) {
                Log.d(TAG, "W:" + e.getMessage());
            }
        }
    }
}
