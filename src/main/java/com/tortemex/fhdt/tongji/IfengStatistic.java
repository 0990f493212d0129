/*
 * Builds statistics request URLs and hands them to IfengStatIntentService through an intent extra
 * rather than sending them itself. ifengStat puts together a GET URL from build, channel, device,
 * network and first-launch data plus a caller-supplied session string. It then signs that URL and
 * appends an update flag. sendLocalStat reads URLs saved in table_ifeng_stat and dispatches each
 * one through the same ifengSendHttpGet path. Every method is static and takes its context from
 * FMApplication.getAppContext.
 */
package com.tortemex.fhdt.tongji;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.service.IfengStatIntentService;
import com.tortemex.fhdt.toolbox.ChannelUtil;
import com.tortemex.fhdt.toolbox.DbTool;
import com.tortemex.fhdt.toolbox.DeviceTool;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdthy.R;
import com.tortemex.signature.UrlSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class IfengStatistic {

	/**
	 * 凤凰网站统计数据上报
	 * 
	 * @param sessionUrl 作为session参数上报的内容
	 */
	public static void ifengStat(String sessionUrl) {
		String fullUrl = null;
		try {
			FMApplication app = FMApplication.getAppContext();
			String channelID = ChannelUtil.getChannelId(app);
			final StringBuilder fmbuilder = new StringBuilder(256);
			// No '?' or '&' is added before datatype, so the base URL resource has to end with the
			// right separator. Spaces become '+' in the release and model, then the model is
			// URL-encoded, so "Pixel 5" becomes "pixel+5" and then "pixel%2B5"; spaces in the
			// device id become '_'.
			fmbuilder.append(app.getString(R.string.ifeng_statistic_url))
					.append("datatype=fmapp")
					.append("&mos=android_")
					.append(Build.VERSION.RELEASE.toLowerCase(Locale
							.getDefault()).replaceAll(" ", "+"))
					.append("&softversion=")
					.append(app.getString(R.string.version_name))
					.append("&publishid=")
					.append(channelID)
					.append("&userkey=")
					.append(DeviceTool.getDeviceId().replaceAll(" ", "_"))
					.append("&ua=")
					.append(URLEncoder.encode(Build.MODEL
							.toLowerCase(Locale.getDefault())
							.replaceAll(" ", "+"), "UTF-8")).append("&net=")
					.append(getNet()).append("&logintime=")
					.append(getLoginTime()).append("&session=")
					.append(URLEncoder.encode(sessionUrl, "UTF-8"));
			fullUrl = fmbuilder.toString();
		} catch (UnsupportedEncodingException e1) {
			// Only reached if UTF-8 is unsupported; the statistic is then dropped unsent.
			e1.printStackTrace();
			return;
		}
		// isupdate is appended after UrlSigner.sign, so it is not part of the string passed to UrlSigner.sign.
		fullUrl = UrlSigner.sign(fullUrl);
		fullUrl += "&isupdate=";
		ifengSendHttpGet(fullUrl + DeviceTool.getIsupdate());
	}

	/**
	 * 通过IfengStatIntentService发送统计请求
	 * 
	 * @param urlStandby 统计请求地址
	 */
	public static void ifengSendHttpGet(String urlStandby) {
		try {
			FMApplication application = FMApplication.getAppContext();
			Intent intent = new Intent(application, IfengStatIntentService.class);
			Bundle bundle = new Bundle();
			// The URL travels under the key named by R.string.key_sessionUrl, so the receiving
			// service has to read the same key.
			bundle.putString(application.getString(R.string.key_sessionUrl),
					urlStandby);
			intent.putExtras(bundle);
			application.startService(intent);
		} catch (Exception e) {
		}
	}

	public static void sendLocalStat() {
		ArrayList<String> urls = null;
		Cursor cursor = null;
		try {
			// Reads only the fullurl column of every row, with no filter or ordering.
			cursor = DbTool.query(false, "table_ifeng_stat",
					new String[] { "fullurl" }, null, null, null, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				urls = new ArrayList<String>(cursor.getCount());
				do {
					urls.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Runs even when no rows were found, but is skipped if the query threw, since the
		// exception then propagates past the finally block.
		DatabaseManager.getInstance().closeDatabase();
		// Nothing here removes rows from the table, so each call dispatches every stored URL
		// again.
		if (null != urls && urls.size() > 0) {
			for (int i = 0, n = urls.size(); i < n; i++) {
				ifengSendHttpGet(urls.get(i));
			}
		}
	}

	private static String getLoginTime() {
		// The long stored under the first-launch key is sent as its decimal string.
		String loginTime = String
				.valueOf(DictionaryUtils.getInstance().getLong(
						FMApplication.getAppContext().getString(
								R.string.key_first_in)));
		return loginTime;
	}

	private static String getNet() {
		// Stays "unknown" when no ConnectivityManager is available; "offline" is reported only
		// when there is no active network.
		String networkType = "unknown";
		ConnectivityManager connManager = (ConnectivityManager) FMApplication
				.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null) {
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if (null == networkInfo) {
				networkType = "offline";
			} else {
				int curNetworkType = networkInfo.getType();
				switch (curNetworkType) {
				case ConnectivityManager.TYPE_WIFI:
					networkType = "wifi";
					break;
				case ConnectivityManager.TYPE_MOBILE:
					// Every mobile connection is reported as "3g", whatever its actual generation.
					networkType = "3g";
					break;
				default:
					networkType = "unknown";
					break;
				}
			}
		}
		return networkType;
	}

}
