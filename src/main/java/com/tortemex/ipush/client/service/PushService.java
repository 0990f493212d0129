/*
 * Keeps a push connection alive by running one ProcessThread at a time; onStartCommand starts it
 * and restartProcess swaps it out. A repeating wakeup alarm, re-armed on every start command,
 * fires EventService. Heartbeats then arrive through PushBinder.sendHeartBeat, which ticks the
 * thread or restarts it when the previous heartbeat flag is still set. Incoming NotifyMsgPacket
 * objects go through processMessage into a notification, a broadcast inside this app, or both.
 */
package com.tortemex.ipush.client.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.client.model.MsgModel;
import com.tortemex.ipush.client.util.PushHelper;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;

/**
 * 维持与 Push 服务器长连接的服务。连接和读取在 ProcessThread 中进行；
 * 心跳由 AlarmManager 定时启动 EventService，再通过 PushBinder 调用 sendHeartBeat。
 */
public class PushService extends Service {
    private static final String TAG = "PushService";
    private static final String CHANNEL_ID = "ipush";

    /** Push 服务器端口，按顺序尝试 */
    public static int[] PORTS = {9011, 9012};

    public enum State {
        init, running, paused, stopped
    }

    /**
     * Volatile because binder calls read it from other threads. It is running after startProcess
     * and stopped after onDestroy.
     */
    volatile State state = State.init;
    /**
     * The current connection thread, or null between teardown and start. Readers copy it to a
     * local first, so a concurrent restart cannot null it mid-call.
     */
    volatile ProcessThread processThread;

    private final PushBinder binder = new PushBinder();

    public class PushBinder extends Binder {

        public void setTags(String... tags) {
            ProcessThread pt = processThread;
            if (pt == null) {
                return;
            }
            String tagStr = null;
            if (tags != null && tags.length > 0) {
                // Tags are joined with a leading and a trailing comma, e.g. {"a","b"} gives
                // ",a,b,". A null or empty array sends null.
                StringBuilder sb = new StringBuilder(",");
                for (String tag : tags) {
                    sb.append(tag).append(',');
                }
                tagStr = sb.toString();
            }
            pt.register(tagStr, null);
        }

        /** 上次心跳没有回应或连接已断开时重新连接，否则发送心跳 */
        public void sendHeartBeat() {
            ProcessThread pt = processThread;
            // A flag still at 1 means the heartbeat sent at the previous alarm got no answer;
            // startProcess resets it to 0.
            if (pt == null || state != State.running || PushHelper.getHeartBeatFlag(PushService.this) == 1) {
                Log.d(TAG, "No heartbeat answer or no connection, reconnecting.");
                restartProcess();
            } else {
                PushHelper.setHeartBeatFlag(PushService.this, 1);
                pt.tick();
            }
        }

        public void feedback(String appId, long msgId, String fb, int msgStatus) {
            ProcessThread pt = processThread;
            if (pt != null) {
                pt.feedback(appId, msgId, fb, msgStatus);
            } else {
                Log.w(TAG, "No connection for feedback of " + msgId);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A saved stopped state wins over any order, so the service shuts down without re-arming
        // the alarm.
        State saved = PushHelper.getServiceStateFromSP(this);
        if (State.stopped.equals(saved)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String order = intent == null ? null : intent.getStringExtra("OT");
        Log.d(TAG, "PushService : " + order);
        // RESTART always replaces the thread. Any other order, or a null intent, starts one only
        // when none is running.
        if (Ipush.SERVICE_ORDER_TYPE_RESTART.equals(order)) {
            restartProcess();
        } else if (processThread == null) {
            // START，或系统重启服务（intent 为 null）
            startProcess();
        }
        // The alarm is re-armed on every start and replaces the earlier one, because the
        // PendingIntent matches.
        setHeartBeatAlarm();
        // STICKY asks the system to recreate the service with a null intent after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProcessThread pt = processThread;
        // Cleared before teardown so that binder calls see no thread.
        processThread = null;
        if (pt != null) {
            pt.destoryDataClient();
        }
        state = State.stopped;
    }

    private synchronized void startProcess() {
        if (processThread != null) {
            return;
        }
        // Clearing the flag keeps the first alarm after a fresh start from restarting again.
        PushHelper.setHeartBeatFlag(this, 0);
        state = State.running;
        processThread = new ProcessThread(this);
        processThread.start();
    }

    private synchronized void restartProcess() {
        ProcessThread pt = processThread;
        processThread = null;
        if (pt != null) {
            pt.destoryDataClient();
            // 旧线程收尾时会把 processThread 置空，等它结束再启动新线程
            try {
                // Waits at most 3 seconds; the new thread starts even if the old one has not
                // finished.
                pt.join(3000);
            } catch (InterruptedException ignored) {
            }
        }
        startProcess();
    }

    private void setHeartBeatAlarm() {
        Intent intent = new Intent(this, EventService.class);
        intent.putExtra("OT", Ipush.EVENT_ORDER_TYPE_ALARM);
        // 与 Ipush.stopService 取消时的 Intent 和请求码一致
        PendingIntent pi = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // PushHelper gives the interval in minutes, with a minimum of 1; e.g. 5 gives 300000 ms
        // and 0 gives 60000 ms.
        long interval = Math.max(1, PushHelper.getHeartBeatTime(this)) * 60 * 1000L;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, pi);
    }

    /**
     * 处理服务器下发的消息：通知类型展示通知栏并广播 NOTIFICATION_RECEIVED（不展示通知时按透传消息处理），
     * 透传类型广播 ACTION_MESSAGE_RECEIVED。
     */
    void processMessage(NotifyMsgPacket p) throws Exception {
        MsgModel model = new MsgModel(p);
        // Notification messages are shown only when PushHelper's notification flag is on.
        // Otherwise they are broadcast like message-type ones, and other types are dropped.
        if (Ipush.TYPE_NOTIFICATION.equals(model.getType()) && PushHelper.getNotificationFlag(this)) {
            showNotification(model);
            sendPushBroadcast(Ipush.ACTION_NOTIFICATION_RECEIVED, model);
        } else if (Ipush.TYPE_NOTIFICATION.equals(model.getType()) || Ipush.TYPE_MESSAGE.equals(model.getType())) {
            sendPushBroadcast(Ipush.ACTION_MESSAGE_RECEIVED, model);
        }
    }

    private void sendPushBroadcast(String action, MsgModel model) {
        Intent intent = new Intent(action);
        // The category is the app id and the package is this app, so only this app's receivers for
        // that app id receive it.
        intent.addCategory(model.getAppId());
        intent.setPackage(getPackageName());
        intent.putExtra(Ipush.NOTIFICATION_INFO_MSGID, model.getMsgId() + "");
        intent.putExtra(Ipush.NOTIFICATION_INFO_APPID, model.getAppId());
        intent.putExtra(Ipush.NOTIFICATION_INFO_CONTENT, model.getJsonStr());
        sendBroadcast(intent);
    }

    private void showNotification(MsgModel model) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, EventService.class);
        intent.putExtra("OT", Ipush.EVENT_ORDER_TYPE_NOTIFICATION);
        intent.putExtra("NM", model);
        // The message id is both the PendingIntent request code and the notification id. Each
        // message therefore gets its own entry, and a repeated id replaces the earlier one.
        int id = model.getMsgId().intValue();
        PendingIntent pi = PendingIntent.getService(this, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        CharSequence title = TextUtils.isEmpty(model.getTitle())
                ? getApplicationInfo().loadLabel(getPackageManager()) : model.getTitle();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is required on API 26+ before posting; creating an existing channel again
            // has no effect.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(model.getContent())
                .setTicker(model.getContent())
                .setAutoCancel(true)
                .setContentIntent(pi);
        nm.notify(id, builder.build());
    }
}
