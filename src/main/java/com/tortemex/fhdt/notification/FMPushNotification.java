/*
 * Shows a push message as a notification. createPushNotification(Context, Bundle) reads a JSON
 * string from the bundle's Msg entry for title and content, builds a PendingIntent to
 * StartActivity carrying the whole bundle, and posts a big-text notification with default sound,
 * vibration and lights. It then calls the three-argument overload, which rebuilds the notification
 * with explicit content title and text and posts it under the same Const.PUSH_NOTIFICATION_ID,
 * replacing the first. That overload relies on mContentPendingIntent set by the bundle version,
 * and the instance is a lazily created singleton that release clears.
 */
package com.tortemex.fhdt.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.tortemex.fhdt.activity.StartActivity;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.DeviceTool;

import org.json.JSONException;
import org.json.JSONObject;

public class FMPushNotification {

    private static FMPushNotification mFMPushNotification = null;
    private Context mContext;
    private Notification mNotification;
    private PendingIntent mContentPendingIntent;
    NotificationManager mNotificationManager;
    /**
     * These fields keep values from earlier calls; when parsing fails, whichever was not
     * reassigned keeps the previous push's value, or null on the first push.
     */
    private String title;
    private String content;

    private FMPushNotification(Context context) {
        init(context);
    }

    public void init(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Cancels whatever push is showing under the shared id and clears the singleton so getInstance
     * creates a new one.
     */
    public void release() {
        mNotificationManager.cancel(Const.PUSH_NOTIFICATION_ID);
        mFMPushNotification = null;
    }

    /**
     * Double-checked creation; the context is used only for the first instance.
     */
    public static FMPushNotification getInstance(Context context) {
        if (mFMPushNotification == null) {
            synchronized (FMPushNotification.class) {
                if (mFMPushNotification == null) {
                    mFMPushNotification = new FMPushNotification(context);
                }
            }
        }
        return mFMPushNotification;
    }

    /**
     * 获取当前的推送Notification
     */
    public Notification getNotification() {
        return mNotification;
    }

    @SuppressLint("NewApi")
	public void createPushNotification(Context context, Bundle bundle) {
        String info = bundle.getString("Msg");
        JSONObject json;
        try {
            json = new JSONObject(info);
            title = json.getString("title");
            content = json.getString("content");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(mContext, StartActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // NEW_TASK is needed because the activity is started from a notification rather than from
        // an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("push", "push");
        i.putExtra("message", bundle);
        i.putExtra("source", "push");
        // The fixed request code with FLAG_UPDATE_CURRENT means every push updates the extras of
        // the same PendingIntent, so tapping opens StartActivity with the latest bundle.
        mContentPendingIntent = PendingIntent.getActivity(
                mContext, 1332, i, PendingIntent.FLAG_UPDATE_CURRENT);

        
        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
        bts.setBigContentTitle(title);
        bts.bigText(content);
        
        mNotification = new android.support.v4.app.NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(bts)
                .setContentIntent(mContentPendingIntent)
                .setSmallIcon(DeviceTool.getNotificationIcon())
                .setAutoCancel(true).build();
        mNotificationManager.notify(Const.PUSH_NOTIFICATION_ID, mNotification);
        // Runs after notify, so the notification posted just above is replaced under the same id;
        // the overload reuses the title, content and PendingIntent set here.
        createPushNotification(context,title,content);
    }
    
    /**
     * Builds without setDefaults, so this posting adds no default sound, vibration or lights, and
     * sets content title and text for the collapsed view; mContentPendingIntent must already be
     * set by the bundle version.
     */
    public void createPushNotification(Context context, String title, String content) {
    	
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
            bts.setBigContentTitle(title);
            bts.bigText(content);
            
            mNotification = new android.support.v4.app.NotificationCompat.Builder(context)
                    .setStyle(bts)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(mContentPendingIntent)
                    .setSmallIcon(DeviceTool.getNotificationIcon())
                    .setAutoCancel(true).build();
            mNotificationManager.notify(Const.PUSH_NOTIFICATION_ID, mNotification);
    }
}
