/*
 * Implements SystemFacade on the live Android device. The clock comes from
 * System.currentTimeMillis, and network state comes from the ConnectivityManager and
 * TelephonyManager, which are fetched from the stored Context on each call. Broadcasts are sent
 * through the same Context.
 */
package com.tortemex.fhdt.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tortemex.fhdt.toolbox.SdkUtil;

class RealSystemFacade implements SystemFacade {
	private Context mContext;

	public RealSystemFacade(Context context) {
		mContext = context;
	}

	/*
	 * (non-Javadoc)
	 * @see com.tortemex.fhdt.download.SystemFacade#currentTimeMillis()
	 */
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/*
	 * (non-Javadoc)
	 * @see com.tortemex.fhdt.download.SystemFacade#getActiveNetworkInfo()
	 */
	public NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is logged and reported to the caller as no active network
		// (null).
		if (connectivity == null) {
			Log.w("DownloadManager", "couldn't get connectivity manager");
			return null;
		}
		return connectivity.getActiveNetworkInfo();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public boolean isActiveNetworkMetered() {
		boolean metered = false;
		// Below Jelly Bean the method returns false, so every network counts as unmetered.
		if (SdkUtil.hasJellyBean()) {
			final ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			metered = conn.isActiveNetworkMetered();
		}
		return metered;
	}

	public boolean isNetworkRoaming() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If either system service is unavailable, the device is treated as not roaming.
		if (connectivity == null) {
			Log.w("DownloadManager", "couldn't get connectivity manager");
			return false;
		}

		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			Log.w("DownloadManager", "couldn't get telephony manager");
			return false;
		}

		NetworkInfo ni = connectivity.getActiveNetworkInfo();
		// Roaming is reported only for an active mobile-type network, so Wi-Fi or no network gives
		// false whatever telephony reports.
		boolean isMobile = ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE;
		boolean isRoaming = isMobile && telephony.isNetworkRoaming();

		return isMobile && isRoaming;
	}

	public void sendBroadcast(Intent intent) {
		mContext.sendBroadcast(intent);
	}

}
