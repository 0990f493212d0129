/*
 * Routes broadcasts from a push service by intent action, and every broadcast first has its
 * message id read from the JSON in the "Msg" extra. Received notifications are counted in
 * statistics, and opened ones launch StartActivity with the whole bundle. Data messages are
 * dispatched on the "type" field of the JSON "extra" object. Audio and live items go to intent
 * services, and type 7 starts a download only on Wi-Fi. Types 8 and 9 broadcast a message count
 * increment, 9 also posting its own notification, and any other type is counted and shown through
 * FMPushNotification.
 */
package com.tortemex.fhdt.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.tortemex.fhdt.activity.MessageActivity;
import com.tortemex.fhdt.activity.StartActivity;
import com.tortemex.fhdt.notification.FMPushNotification;
import com.tortemex.fhdt.service.AudioIntentService;
import com.tortemex.fhdt.service.DownloadIntentService;
import com.tortemex.fhdt.service.LiveIntentService;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.DeviceTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdthy.R;

import org.json.JSONException;
import org.json.JSONObject;

public class IpushReceiver extends BroadcastReceiver {

	private final static String TAG = "IpushReceiver";


	@Override
	public void onReceive(Context context, Intent intent) {
		final Bundle bundle = intent.getExtras();
		// Computed before the action check so every branch shares it; it stays 0 when the bundle,
		// "Msg" or "extra" is missing or when the JSON or key lookup fails.
		int msid = parseMsid(context, bundle);
		Log.d(TAG, "receive message bundle is " + bundle);
		Log.d(TAG, " msid = " + msid);
		if ("com.tortemex.ipush.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			// The statistics line is a timestamp followed by the push id, e.g. msid 42 gives
			// "<time>#pushaccess#pushid=42".
			String sessionUrl = TimeUtil.getIfengStatTime()
					+ "#pushaccess#pushid=" + msid;
			IfengStatistic.ifengStat(sessionUrl);
		} else if ("com.tortemex.ipush.intent.NOTIFICATION_OPENED".equals(intent
				.getAction())) {
			Log.i(TAG, "ACTION_NOTIFICATION_OPENED : " + bundle);
			// StartActivity counts the opening, as it does for the app's own notifications.
			startPushActivity(context, bundle);
			Log.i(TAG, "a notification is opened : " + bundle);
		} else if ("com.tortemex.ipush.intent.ACTION_MESSAGE_RECEIVED".equals(intent.getAction())) {

			Log.d(TAG, "receive message bundle is " + bundle);
			if (null != bundle) {
				String msg = bundle.getString("Msg");
				String type = null, itemid = null, tvid = null;
				String url = null;
				// If "Msg" lacks an "extra" object, getJSONObject throws and all four fields stay
				// null, so the empty-type check below skips every branch; optString gives "" for
				// absent keys.
				try {
					JSONObject object = new JSONObject(msg);
					JSONObject ext = object.getJSONObject("extra");
					type = ext.optString("type");
					url = ext.optString("newimageurl");
					itemid = ext.optString("itemid");
					tvid = ext.optString("tvid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(type)) {
					if (type.equals("1")) {
						Intent itemIntent = new Intent(context,
								AudioIntentService.class);
						itemIntent.putExtra("resourceId", itemid);
						// Sent as an int because AudioIntentService reads it back with getInt.
						itemIntent.putExtra("msg_id", msid);
						// putExtras copies the push bundle's keys over the ones just set, so a
						// bundle key with the same name would replace them.
						itemIntent.putExtras(bundle);
						context.startService(itemIntent);
					} else if (type.equals("5")) {
						Intent itemIntent = new Intent(context,
								LiveIntentService.class);
						itemIntent.putExtra("tvId", tvid);
						itemIntent.putExtra("msg_id", msid);
						itemIntent.putExtras(bundle);
						context.startService(itemIntent);
					} else if (type.equals("7")) {
						// download only over wifi
						if (isWifi(context)) {
							Log.i(TAG, "isWifi");
							Intent itemIntent = new Intent(context,
									DownloadIntentService.class);
							// The url is "" when "newimageurl" is absent from the extra object.
							itemIntent.putExtra("url", url);
							context.startService(itemIntent);
						}
					} else if (type.equals("8")) {// 消息
						updateMessageCount(context);
					} else if (type.equals("9")) {// 内容
						updateMessageCount(context);
						showMyMessageNotification(context, bundle);
					} else {
						// Fallback for every non-empty type not matched above, shown through the
						// shared push notification helper.
						String sessionUrl = TimeUtil.getIfengStatTime()
								+ "#pushaccess#pushid=" + msid;
						IfengStatistic.ifengStat(sessionUrl);
						FMPushNotification.getInstance(context).createPushNotification(
								context, bundle);
					}

				}

			}
		}
	}

	private void updateMessageCount(Context context) {
		// Sends a broadcast on action "message_filter" carrying a count of 1 for each type 8 or 9
		// message.
		Intent messageFilter = new Intent("message_filter");
		messageFilter.putExtra("message_number", 1);
		context.sendBroadcast(messageFilter);
	}

	private void showMyMessageNotification(Context context, Bundle bundle) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setSmallIcon(DeviceTool.getNotificationIcon());
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setAutoCancel(true);

		///解析bundle
		String msg = bundle.getString("Msg");
		try {
			// optString yields "" when "content" is absent, so the ticker and text are then empty.
			JSONObject jsonObject = new JSONObject(msg);
			String content = jsonObject.optString("content");
			mBuilder.setTicker(content);
			mBuilder.setContentText(content);
			Intent resultIntent = new Intent();
			resultIntent.setClass(context, MessageActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, and the
			// fixed notification id below makes each new message replace the previous notification
			// instead of stacking.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context, 1334, resultIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setContentTitle(context.getString(R.string.app_name));
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(Const.MY_MESSAGE_PUSH_NOTIFICATION_ID, mBuilder.build());
		} catch (JSONException e) {
		}

	}

	private void startPushActivity(Context c, Bundle b) {
		Intent intent = new Intent(c, StartActivity.class);
		// setFlags clears any previous flags. NEW_TASK is then added because a receiver's context
		// has no activity task to start into.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("push", "push");
		// The entire push bundle travels nested under "message".
		intent.putExtra("message", b);
		intent.putExtra("source", "push");
		c.startActivity(intent);

	}

	private int parseMsid(Context c, Bundle bundle) {
		int msid = 0;
		if (bundle != null) {
			String oriContent = bundle.getString("Msg");
			if (!TextUtils.isEmpty(oriContent)) {
				JSONObject json;
				try {
					json = new JSONObject(oriContent);
					JSONObject js = json.optJSONObject("extra");
					if (null != js) {
						// The key name comes from a string resource. getInt throws if the key is
						// absent or not numeric, which leaves msid at 0.
						msid = js.getInt(c.getString(R.string.key_msid));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return msid;
	}

	private static boolean isWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// No active network counts as not Wi-Fi.
		return activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

}
