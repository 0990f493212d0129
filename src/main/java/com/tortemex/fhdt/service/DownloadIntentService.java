/*
 * Downloads the start-up ad image named by the "url" extra to the fixed path from
 * FileUtil.getAdPath(). It writes to a ".tmp" sibling first and renames that file into place only
 * after a complete HTTP 200 download. The last saved URL is kept in DictionaryUtils under
 * LAST_STARTAD_URL_KEY, so a repeat request for the same image is skipped while the file exists.
 * saveUrl is package-visible and is reused by DownloadPackageService.
 */
package com.tortemex.fhdt.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载开机页图片到 FileUtil.getAdPath()，成功后记下图片地址（StartActivity 据此显示）。
 */
public class DownloadIntentService extends IntentService {

	private static final String TAG = "DownloadIntentService";

	public DownloadIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent == null ? null : intent.getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		File target = new File(FileUtil.getAdPath());
		// 同一张图已在本地则不再下载
		if (url.equals(DictionaryUtils.getInstance().getString(Const.LAST_STARTAD_URL_KEY)) && target.exists()) {
			return;
		}
		// Downloading to a temp file keeps a half-written image from replacing the current one.
		// The old target is deleted before the rename because File.renameTo can fail when the
		// destination exists. The URL is recorded only when all three steps succeed.
		File temp = new File(target.getPath() + ".tmp");
		if (saveUrl(url, temp) && (!target.exists() || target.delete()) && temp.renameTo(target)) {
			DictionaryUtils.getInstance().putString(Const.LAST_STARTAD_URL_KEY, url);
		} else {
			// The partial temp file is removed after any failed step, and the stored URL is left
			// as it was, so the next request tries again.
			temp.delete();
		}
	}

	/**
	 * GET url 并整体写入 file，HTTP 200 且写完才返回 true。
	 */
	static boolean saveUrl(String url, File file) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect and each read have their own 20-second limit.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// Any other status, for example 404 or 304, counts as failure and nothing is written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			Log.w(TAG, "download " + url + " failed: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
