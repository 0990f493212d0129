/*
 * Downloads an update package from the "key_package_url" extra to update.apk under
 * FileUtil.getImagePath() through DownloadIntentService.saveUrl and deletes the file on failure.
 * On success it opens the system installer with a FileProvider content URI on API 24+ and a file
 * URI below that.
 */
package com.tortemex.fhdt.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.tortemex.fhdt.toolbox.FileUtil;

import java.io.File;

/**
 * 下载新版本安装包（extra "key_package_url"），下载完交给系统安装界面。
 */
public class DownloadPackageService extends IntentService {

	private static final String TAG = "DownloadPackageService";

	public DownloadPackageService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent == null ? null : intent.getStringExtra("key_package_url");
		if (TextUtils.isEmpty(url)) {
			return;
		}
		File apk = new File(FileUtil.getImagePath(), "update.apk");
		if (!DownloadIntentService.saveUrl(url, apk)) {
			apk.delete();
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			// 7.0 起不能把 file:// 交给别的应用
			uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
			// The read grant lets the installer open the content URI, whose authority is the
			// package name plus ".fileprovider".
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(apk);
		}
		install.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK is needed because the activity is started from a service rather than an
		// activity.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}
}
