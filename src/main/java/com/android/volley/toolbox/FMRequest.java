/*
 * Sends a Volley string request that always uses POST, with an optional raw body string, and adds
 * a status-code toast plus a console dump of the response body when an error arrives.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.toolbox.ToastTool;

public class FMRequest extends StringRequest {

	private String mPara;

	/**
	 * Fixes the method to POST. Without a body string, mPara stays null and getBody sends no body.
	 */
	public FMRequest(String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(Request.Method.POST, url, listener, errorListener);
	}

	/**
	 * Chains to the POST constructor first, so the body string is stored only after the base
	 * request is built.
	 */
	public FMRequest(String url, String para, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		this(url, listener, errorListener);
		mPara = para;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// getBytes() with no argument encodes in the platform default charset.
		return (mPara == null ? null : mPara.getBytes());
	}

	@Override
	public void deliverError(VolleyError error) {
		// The error listener is notified first. The toast and the printed body come after it and
		// only when a network response exists.
		super.deliverError(error);
		if (error.networkResponse != null) {
			ToastTool.showDefaultSuperToast(FMApplication.getAppContext(),
					" networkResponse statusCode = "
							+ error.networkResponse.statusCode);
			if (error.networkResponse.data != null)
				System.out.println(new String(error.networkResponse.data));
		}
	}
}
