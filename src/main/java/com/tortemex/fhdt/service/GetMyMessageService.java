/*
 * Fetches the current user's message count from the server once for each intent delivered and
 * broadcasts how many are new. onHandleIntent only sends the request, passing
 * TimeUtil.getStartTime as the start time; the comparison with the count stored in MessageDb
 * happens later, in the response listener.
 */
package com.tortemex.fhdt.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.Message.MessageDb;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.MessageResponse;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;

public class GetMyMessageService extends IntentService {
	private static final String TAG = "GetMyMessageService";
	/**
	 * The no-argument constructor lets the system create the service; TAG names its worker thread.
	 */
	public GetMyMessageService() {
		super(TAG);
	}
	public GetMyMessageService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String startTime = String.valueOf(TimeUtil.getStartTime());
		RequestTool.getMessage(new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG,response);
				if (TextUtils.isEmpty(response)) {
					return;
				}
				FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
				// Code 0 is taken as success; the count string is parsed and compared with the
				// stored count, for example 7 against 5 broadcasts "message_number" 2, and a
				// difference of zero or less sends nothing.
				if (br != null && br.getCode() == 0) {

					MessageResponse temp = JsonTool.parseObject(
							br.getData().toString(), MessageResponse.class);
					String count = temp.count;
					if (!TextUtils.isEmpty(count)) {
						int currentCount = Integer.valueOf(count);
						// The stored count is only read here; this service never updates it.
						int lastCount = MessageDb
								.getUserMessageCount(AccountHelper.getUserId());
						int diff = currentCount - lastCount;
						if (diff > 0) {
							Intent intent = new Intent("message_filter");
							intent.putExtra("message_number", diff);
							FMApplication.getAppContext().sendBroadcast(intent);
						}
					}
				}
			}

		}, null, TAG, startTime, "1");
	}
}
