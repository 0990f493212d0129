/*
 * Sends one statistics URL per intent with an HTTP GET and keeps a table of URLs still to be sent.
 * onHandleIntent first copies the URL from the intent extras into the url field, then ifengSend
 * requests it. On success the row for that URL is deleted from table_ifeng_stat; on any exception
 * the URL is inserted unless isIfengStatExisted already finds it. The request and client are
 * released in the finally block whatever the outcome.
 */
package com.tortemex.fhdt.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.toolbox.DbTool;
import com.tortemex.fhdthy.R;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

public class IfengStatIntentService extends IntentService {

	private static final String TAG = "IfengStatistic";

	public IfengStatIntentService() {
		super(TAG);
	}

	/**
	 * Set by getBundle and read by ifengSend; an intent without extras leaves the value from an
	 * earlier intent in place.
	 */
	private String url;

	@Override
	protected void onHandleIntent(Intent intent) {
		getBundle(intent);
		ifengSend();

	}

	private void getBundle(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			url = bundle.getString(getString(R.string.key_sessionUrl));
		}
	}

	private void ifengSend() {
		if (!TextUtils.isEmpty(url)) {
			HttpGet getRequest = null;
			DefaultHttpClient client = null;
			boolean isSuccess = true;
			try {
				getRequest = new HttpGet(url);
				client = new DefaultHttpClient();
				client.execute(getRequest);
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			} finally {
				// Sent URLs are removed from the pending table, failed ones are queued once
				if (isSuccess) {
					Log.d(TAG, url);
					DbTool.delete("table_ifeng_stat", " fullurl = ? ", new String[] { url });
				} else {
					if (!isIfengStatExisted(url)) {
						ContentValues values = new ContentValues();
						values.put("fullurl", url);
						DbTool.insert("table_ifeng_stat", null, values);
					}
				}
				if (getRequest != null) {
					getRequest.abort();
				}
				if (client != null) {
					ClientConnectionManager connectionManager = client.getConnectionManager();
					if (connectionManager != null) {
						connectionManager.shutdown();
					}
				}
			}

		}
	}

	/**
	 * True when at least one row in table_ifeng_stat has this fullurl; a null or empty cursor
	 * gives false.
	 */
	private boolean isIfengStatExisted(String url) {
		Cursor cursor = null;
		try {
			cursor = DbTool.query(false, "table_ifeng_stat", new String[] { "_id" }, " fullurl = ? ",
					new String[] { url }, null, null, null, null);
			if (cursor == null || cursor.getCount() <= 0) {
				return false;
			}
			DatabaseManager.getInstance().closeDatabase();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return true;
	}
}
