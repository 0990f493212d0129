/*
 * Shows short toasts from any thread and maps Volley failures to two messages: NoConnectionError
 * gets no_connection_error and every other VolleyError gets network_error.
 */
package com.tortemex.fhdt.toolbox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdthy.R;

/**
 * 短提示。可在任意线程调用：不在主线程时提示被投递到主线程显示。
 */
public class ToastTool {

	/**
	 * Bound to the main looper, so posted toasts always run on the UI thread.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	public static void showDefaultSuperToast(final Context context, final String text) {
		// A caller already on the main thread shows the toast at once; any other caller posts it,
		// capturing context and text.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			sMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	public static void showDefaultSuperToast(Context context, int resId) {
		// The string resource is resolved on the calling thread, before any posting.
		showDefaultSuperToast(context, context.getString(resId));
	}

	public static void showDefaultNetWorkError(Context context) {
		showDefaultSuperToast(context, R.string.network_error);
	}

	public static void showDefaultNoConnectionError(Context context) {
		showDefaultSuperToast(context, R.string.no_connection_error);
	}

	/**
	 * 没有网络连接时提示无连接，其他请求失败（超时、服务器错误、解析错误）提示网络错误。
	 */
	public static void showNetworkError(VolleyError error) {
		// Uses the application context, so callers need no Activity.
		Context context = FMApplication.getAppContext();
		if (error instanceof NoConnectionError) {
			showDefaultNoConnectionError(context);
		} else {
			showDefaultNetWorkError(context);
		}
	}
}
