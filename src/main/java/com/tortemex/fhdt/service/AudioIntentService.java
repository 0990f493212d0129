/*
 * Handles an audio push by reading "resourceId" and "msg_id" from the intent and requesting the
 * resource details through RequestTool. A non-empty response whose code is 0 is parsed into a
 * DemandAudio, which is stored in the same bundle under "resource". The service then logs a
 * pushaccess statistic and passes the bundle to FMPushNotification.
 */
package com.tortemex.fhdt.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.notification.FMPushNotification;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;

public class AudioIntentService extends IntentService {

	private static final String TAG = "AudioIntentService";

	public static final String RESOURCE = "resource";
	public static final String RESOURCE_ID = "resourceId";
	public static final String MSG_ID = "msg_id";

	public AudioIntentService() {
		super("AudioIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Bundle bundle = intent.getExtras();
		final String resourceId = bundle.getString(RESOURCE_ID);
		// getInt returns 0 when the key is absent.
		final int msid = bundle.getInt(MSG_ID);
		Log.d(TAG, resourceId);
		RequestTool.getResourceDetails(new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool
							.parseBaseHttpResponse(response);
					// An empty response, an unparsable one or any nonzero code stops here with no
					// notification.
					if (br != null && br.getCode() == 0) {
						DemandAudio demandAudio = JsonTool
								.parseObject(br.getData().toString(),
										DemandAudio.class);
						if (demandAudio != null) {
							// The bundle from the intent is modified in place, which is why it is
							// final and captured by the listener.
							bundle.putParcelable(RESOURCE, demandAudio);
							String sessionUrl = TimeUtil.getIfengStatTime()
									+ "#pushaccess#pushid=" + msid;
							IfengStatistic.ifengStat(sessionUrl);
							showNofication(bundle);
						}
					}
				}
			}
		}, null, TAG, resourceId);

	}

	private void showNofication(Bundle bundle) {
		// The bundle now carries the DemandAudio under "resource" alongside the original push
		// extras.
		FMPushNotification.getInstance(this).createPushNotification(
				this, bundle);

	}

}
