/*
 * Static entry point for the push client. The init variants save the debug flag, notification flag
 * and heartbeat interval through PushHelper, then start PushService unless the saved state is
 * stopped. startService, resumeService and stopService write the saved state before starting or
 * stopping the service, and stopService also cancels the EventService alarm. The tag methods read
 * the saved tag set, change it and pass the result to setTags, which saves it and, when
 * AndroidHelper.checkService reports true, binds to PushService to hand the tags to its binder.
 * Each method catches Throwable and logs it, so failures show only as log lines or null returns.
 */
package com.tortemex.ipush.client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tortemex.ipush.client.service.EventService;
import com.tortemex.ipush.client.service.PushService;
import com.tortemex.ipush.client.util.AndroidHelper;
import com.tortemex.ipush.client.util.PushHelper;

import java.util.HashSet;
import java.util.Set;

public class Ipush {

    /** Ipush SDK 的版本号 */
    public static final String IPUSH_SDK_VERSION = "0.5.4";

    /**
     * PushService 已停止 <br>
     * 由 <b>getState(Context context)</b> 方法返回
     */
    public static final String PUSHSERVICE_STATE_STOPPED = "PUSHSERVICE_STATE_STOPPED";

    /** PushService 正在运行 */
    public static final String PUSHSERVICE_STATE_RUNNING = "PUSHSERVICE_STATE_RUNNING";

    /**
     * Ipush的消息类型<br>
     * NOTIFICATION：通知消息<br>
     * MESSAGE：透传消息<br>
     * CONFIGURE：控制消息<br>
     */
    public static final String TYPE_NOTIFICATION = "1";
    public static final String TYPE_MESSAGE = "2";
    public static final String TYPE_CONFIGURE = "3";

	/** 通知消息AppId*/
	public static final String NOTIFICATION_INFO_APPID = "AppId";
	
	/** 通知消息内容*/
	public static final String NOTIFICATION_INFO_CONTENT = "Msg";
	
	/** 通知消息Id*/
	public static final String NOTIFICATION_INFO_MSGID = "MsgId";
	
    /**
	 * 接收到Push消息
	 */
	public static final String ACTION_MESSAGE_RECEIVED = "com.tortemex.ipush.intent.ACTION_MESSAGE_RECEIVED";

	/**
	 * 接收到Push消息并创建了状态栏的notification
	 */
	public static final String ACTION_NOTIFICATION_RECEIVED = "com.tortemex.ipush.intent.NOTIFICATION_RECEIVED";

	/**
	 * 用户点击了通知栏的notification
	 */
	public static final String ACTION_NOTIFICATION_OPENED = "com.tortemex.ipush.intent.NOTIFICATION_OPENED";

    /** Push 相应的 Receiver 的广播 ACTION */
    public static final String RECEIVER_PUSH             =  "com.tortemex.ipush.client.RECEIVER_PUSH";

    /** PushService 的Service Action*/
    public static final String PUSH_SERVICE              =  "com.tortemex.ipush.client.PUSH_SERVICE";

    /** 定时事件 service 的 Action */
    public static final String EVENT_SERVICE             =  "com.tortemex.ipush.client.EVENT_SERVICE";

    /** 定时事件类型 */
    public static final String EVENT_ORDER_TYPE_ALARM    =  "com.tortemex.ipush.client.EVENT_ORDER_TYPE_ALARM";

    /** 控制 PushService 的指令 <br/> 启动服务*/
    public static final String SERVICE_ORDER_TYPE_START  =  "com.tortemex.ipush.client.SERVICE_ORDER_TYPE_START";

    /** 控制 PushService 的指令 <br/> 重启服务*/
    public static final String SERVICE_ORDER_TYPE_RESTART=  "com.tortemex.ipush.client.SERVICE_ORDER_TYPE_RESTART";

    /** 控制 EventService 的指令 <br/> 通知消息 */
    public static final String EVENT_ORDER_TYPE_NOTIFICATION =  "com.tortemex.ipush.client.EVENT_ORDER_TYPE_NOTIFICATION";

    /** 权限：Push 消息 */
    public static final String PERMISSION_PUSH_MESSAGE   =  "com.tortemex.ipush.permission.PUSH_MESSAGE";


    /**
     * 初始化，非debug模式，各项参数采用默认值； <br><br>
     *     - heartBeatTime  2
     *     - hasNotifaction  true
     *
     * @param context Context
     */
    public static void init(Context context){
        // Defaults: a heartbeat every 2 minutes, notifications shown, debug off.
        init(context, 2, true);
    }

    /**
     * 初始化，非debug模式 <br><br>
     *
     * @param context Context
     * @param heartBeatTime 自定义心跳包的时间，单位是分钟
     * @param hasNotifaction 是否展示Notification
     */
    public static void init(Context context, int heartBeatTime,boolean hasNotifaction){
        init(context, heartBeatTime, hasNotifaction, false);
    }

    /**
     * 初始化，Debug版本，用于调试程序；<br><br>
     *     - debugMode：true
     *     - heartBeatTime  2
     *     - hasNotifaction  true
     *
     * @param context Context
     */
    public static void initDebug(Context context){
        init(context, 2, true, true);
    }

    /**
     * 初始化，Debug版本，用于调试程序；<br><br>
     *
     * @param context Context
     * @param heartBeatTime 自定义心跳包的时间，单位是分钟
     * @param hasNotifaction 是否展示Notification
     */
    public static void initDebug(Context context, int heartBeatTime,boolean hasNotifaction){
        init(context, heartBeatTime, hasNotifaction, true);
    }

    /**
     * 对初始化方法的具体实现
     *
     * @param context Context
     * @param heartBeatTime 自定义心跳包的时间，单位是分钟
     * @param hasNotifaction 是否展示Notification
     * @param debugMode 是否调试
     */
    private static void init(Context context, int heartBeatTime,boolean hasNotifaction, boolean debugMode) {
        try {
        	PushHelper.setDebugMode(context, debugMode);

        	PushHelper.setNotificationFlag(context, hasNotifaction);
        	
            // The heartbeat interval is stored as passed, in minutes, with no range check here.
            PushHelper.setHeartBeatTime(context, heartBeatTime);

            PushService.State state = PushHelper.getServiceStateFromSP(context);
            // A missing saved state counts as a first run. Only an explicit stopped state, written
            // by stopService, keeps init from starting the service, so a stop survives later init
            // calls.
            if (state == null) {
                state = PushService.State.init;
            }
            if (!PushService.State.stopped.equals(state)) {
                startService(context);
            }
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }
    }

    /**
     * 记录运行状态并启动 PushService
     */
    protected static void startService(Context context) {
        try {
            // The running state is saved before the start request, so getState reports running
            // even if context.startService then throws.
            PushService.State state = PushService.State.running;
            PushHelper.setServiceStateToSP(context, state);

            Intent intent = new Intent(context, PushService.class);
            intent.putExtra("OT", SERVICE_ORDER_TYPE_START);
            context.startService(intent);
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }
    }

    /**
     * 停止 PushService 并取消 AlarmManager 定时
     */
    public static void stopService(Context context) {
        try {
            PushService.State state = PushService.State.stopped;
            PushHelper.setServiceStateToSP(context, state);

            Intent intent = new Intent(context, PushService.class);
            // Stopping uses an explicit intent for the PushService class, the same target
            // startService starts.
            context.stopService(intent);
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }

        // Cancelling the alarm is in a separate try, so it still runs when stopping the service
        // fails.
        try {
            Intent intent = new Intent(context, EventService.class);
            intent.putExtra("OT", EVENT_ORDER_TYPE_ALARM);

            // AlarmManager.cancel removes alarms whose PendingIntent matches this one by intent
            // component, action and data plus request code 0. Extras such as OT are not part of
            // the match.
            PendingIntent pintent = PendingIntent
                    .getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);

            am.cancel(pintent);
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }
    }

    /**
     * 恢复 PushService
     */
    public static void resumeService(Context context) {
        // Same as startService, so it also overwrites a stopped state saved by stopService.
        startService(context);
    }

    /**
     * 获得当前服务的状态值：<br>
     *
     * PUSHSERVICE_STATE_STOPPED                 // PushService已停止<br>
     * PUSHSERVICE_STATE_RUNNING                 // PushService正在运行<br>
     *
     * @return String ：上述两个值之一，出错时返回 null
     */
    public static String getState(Context context) {
        String result = null;

        try {
            PushService.State state = PushHelper.getServiceStateFromSP(context);

            // Any state other than stopped, including init, reports running. A missing saved state
            // throws here, and the method returns null.
            if (state.equals(PushService.State.stopped)) {
                return PUSHSERVICE_STATE_STOPPED;
            }

            return PUSHSERVICE_STATE_RUNNING;
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }

        return result;
    }

    /**
     * 添加Tag标签
     *
     * @param context Context
     * @param tags String [] 标签数组
     */
    public static void addTags(Context context, String... tags) {

        try {
            Set<String> tagsSet = PushHelper.getTags(context);
            // Null or empty input changes nothing and saves nothing.
            if (tags != null && tags.length > 0) {
                if (tagsSet == null) {
                    tagsSet = new HashSet<String>();
                }
                // The set drops duplicates: saved {a, b} plus addTags(b, c) saves {a, b, c}.
                for (String tag : tags) {
                    tagsSet.add(tag);
                }

                // The merged set goes through setTags, so a running service is updated as well as
                // the saved copy.
                Ipush.setTags(context, tagsSet.toArray(new String[tagsSet.size()]));
            }
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }
    }

    /**
     * 设置Tag标签，并在 PushService 运行时通知它
     *
     * @param context Context
     * @param tags String ... 标签数组
     */
    public static void setTags(final Context context, final String... tags) {
        try {
            // Tags are saved first, so they persist even when the service is not bound below.
            PushHelper.setTags(context, tags);

            Intent intent = new Intent(context, PushService.class);
            if(AndroidHelper.checkService(context)) {
                // The connection is single-use: it unbinds itself after handing over the tags.
                // tags and context are final because the anonymous class captures them.
                ServiceConnection conn = new ServiceConnection() {

                    @Override
                    public void onServiceConnected(ComponentName arg0, IBinder ibinder) {
                        try {
                            // The binder's class is matched by name before the cast. Any other
                            // binder is only logged, and the tags stay saved but unsent.
                            if (ibinder.getClass().getName().equals("com.tortemex.ipush.client.service.PushService$PushBinder")) {
                                PushService.PushBinder binder = (PushService.PushBinder) ibinder;
                                binder.setTags(tags);
                            }else{
                                Log.w("iPush", "ibinder-ClassName : " + ibinder.getClass().getName());
                            }
                            context.unbindService(this);
                        } catch (Exception e) {
                            Log.w("iPush", "setTags : " + e.getMessage());
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName arg0) {
                    }
                };
                context.bindService(intent, conn, Context.BIND_IMPORTANT);
            }
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }
    }

    /**
     * 移除指定的Tag标签
     *
     * @param context Context
     * @param tags String [] 标签数组
     */
    public static void removeTags(Context context, String... tags) {

        try {
            Set<String> tagsSet = PushHelper.getTags(context);
            if (tags != null && tags.length > 0) {
                // With no saved set, removal starts from an empty set, so an empty tag array is
                // saved.
                if (tagsSet == null) {
                    tagsSet = new HashSet<String>();
                }
                // Example: saved {a, b} with removeTags(a, x) saves {b}; tags not present are
                // ignored.
                for (String tag : tags) {
                    tagsSet.remove(tag);
                }

                Ipush.setTags(context, tagsSet.toArray(new String[tagsSet.size()]));
            }
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }
    }

    /**
     * 获得设置的Tag标签数组
     *
     * @param context Context
     * @return String [] 标签数组，出错时返回 null
     */
    public static String[] getTags(Context context) {
        String [] array = null;

        try {
            Set<String> tagsSet = PushHelper.getTags(context);
            // If PushHelper returns no set, toArray throws and the method returns null rather than
            // an empty array.
            array = tagsSet.toArray(new String[tagsSet.size()]);
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }

        return array;
    }

    /**
     * 获取Device的设备ID
     *
     * @param context Context
     * @return 设备ID，出错时返回 null
     */
    public static String getDeviceId(Context context){
        String deviceID = null;
        try {
            // Delegates to AndroidHelper; any Throwable it raises is logged and null is returned.
            deviceID = AndroidHelper.getDeviceID(context);
        } catch (Throwable e) {
            Log.e("iPush", "ErrMsg : " + e.getMessage());
        }
        return deviceID;
    }

}
