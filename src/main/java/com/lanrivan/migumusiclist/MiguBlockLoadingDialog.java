/*
 * Keeps one process-wide wrapper around a ProgressDialog so callers can block the screen with a
 * message and close it later. getInstance stores the latest Context on every call. Each
 * showProgressDlg closes any current dialog and builds a new one on that Context.
 */
package com.lanrivan.migumusiclist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MiguBlockLoadingDialog {

	private static Context mContext;
	private static MiguBlockLoadingDialog mInstance = null;
	/**
	 * This initializer runs inside the constructor, which getInstance calls only after storing
	 * mContext, so this first dialog is built on that context.
	 */
	private ProgressDialog mProgressDlg = new ProgressDialog(mContext);

	public static MiguBlockLoadingDialog getInstance(Context context) {
		mContext = context;
		if (mInstance == null) {
			mInstance = new MiguBlockLoadingDialog(context);
		}
		return mInstance;
	}

	private MiguBlockLoadingDialog(Context context) {
	}

	/**
	 * With no flag given, this resource-id overload makes the dialog cancelable.
	 */
	public void showProgressDlg(int resId) {
		showProgressDlg(mContext.getString(resId), true);
	}

	public void showProgressDlg(int resId, boolean isCancelabel) {
		showProgressDlg(mContext.getString(resId), isCancelabel);
	}

	public void showProgressDlg(String msg, boolean isCancelabel) {
		showProgressDlg(msg, isCancelabel, null);
	}

	public void showProgressDlg(String msg, boolean isCancelable,
			final DialogInterface.OnCancelListener listener) {
		// Closing the previous dialog first prevents stacked dialogs, so repeated calls leave only
		// one on screen.
		dismissProgressDlg();
		mProgressDlg = new ProgressDialog(mContext);
		mProgressDlg.setCancelable(isCancelable);
		mProgressDlg.setMessage(msg);
		mProgressDlg.setOnCancelListener(listener);
		mProgressDlg.show();
	}

	public void dismissProgressDlg() {
		if (mProgressDlg != null && mProgressDlg.isShowing()) {
			mProgressDlg.dismiss();
		}
	}

	public boolean dialogIsShowding() {
		return mProgressDlg == null ? false : mProgressDlg.isShowing();
	}

}
