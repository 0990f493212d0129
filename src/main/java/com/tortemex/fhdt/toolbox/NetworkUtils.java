/*
 * Reports the current connectivity as one of three states by asking the system
 * ConnectivityManager, reached through the application context, for the active network.
 */
package com.tortemex.fhdt.toolbox;

import android.app.Service;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tortemex.fhdt.FMApplication;

public class NetworkUtils {

	public static enum NetworkState {
		NO_CONNECTION, WIFI, MOBILE
	}

	/**
	 * 获得当前主要的网络
	 */
	private static NetworkInfo getActiveNetworkInfo() {
		final ConnectivityManager connectivity = (ConnectivityManager) FMApplication.getAppContext().getSystemService(Service.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			Log.w("DownloadManager", "couldn't get connectivity manager");
			return null;
		}

		return connectivity.getActiveNetworkInfo();
	}

	/**
	 * 获得网络状态
	 */
	public static NetworkState getNetworkState() {
		NetworkInfo info = getActiveNetworkInfo();
		// A missing manager or a missing active network counts as NO_CONNECTION; any connected
		// network whose type is not WIFI is reported as MOBILE.
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				// 返回 WIFI 网络
				return NetworkState.WIFI;
			} else {
				// 移动网络
				return NetworkState.MOBILE;
			}
		} else {
			// 当前没有网络
			return NetworkState.NO_CONNECTION;
		}
	}

}
