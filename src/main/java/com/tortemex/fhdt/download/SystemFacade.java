/*
 * Abstracts the clock, network state and broadcasting that the download code reads, so
 * RealSystemFacade can supply live device values.
 */
package com.tortemex.fhdt.download;

import android.content.Intent;
import android.net.NetworkInfo;

interface SystemFacade {
	public long currentTimeMillis();

	public NetworkInfo getActiveNetworkInfo();

	public boolean isActiveNetworkMetered();

	public boolean isNetworkRoaming();

	/**
	 * Broadcasts the given intent
	 * @param intent
	 */
	void sendBroadcast(Intent intent);
}
