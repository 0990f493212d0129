/*
 * Handles a push intent that names a TV channel by fetching the channel details and merging the
 * current and next programme guide entries into the LiveAudio. The LiveAudio is put back into the
 * intent's bundle under TV, a push-access statistic is reported, and a push notification is built
 * from that bundle. When the server asks for a token refresh, the whole request is repeated after
 * a successful refresh.
 */
package com.tortemex.fhdt.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.LiveEpg;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.LiveResponse;
import com.tortemex.fhdt.notification.FMPushNotification;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;

public class LiveIntentService extends IntentService {

	private static final String TAG = "AudioIntentService";

	public LiveIntentService() {
		super(TAG);
	}

	public final static String TV_ID = "tvId";
	public final static String TV = "tv";

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		String tvId = bundle.getString(TV_ID);

		// Intents without a tvId do nothing; msg_id becomes the pushid in the statistics URL.
		if (!TextUtils.isEmpty(tvId)) {
			final int msid = bundle.getInt("msg_id");
			getTvDetail(bundle, tvId, msid);
		}
	}

	private void getTvDetail(final Bundle bundle, final String tvId, final int msid) {
		RequestTool.getTvDetails(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br == null) {
						return;
					}
					if (RequestTool.httpResponseSuccess(br.getCode())) {
						LiveResponse temp = JsonTool.parseObject(br.getData().toString(), LiveResponse.class);
						if (temp != null) {
							LiveAudio liveAudio = temp.getTvinfo();
							LiveEpg tvepg = temp.getTvepg();

							// Without guide data the LiveAudio is passed on with only its channel
							// info.
							if (tvepg != null) {
								liveAudio.setNowEpg(tvepg.getNowEpg());
								liveAudio.setNowStartTime(tvepg.getNowStartTime());
								liveAudio.setNextEpg(tvepg.getNextEpg());
								liveAudio.setNextStartTime(tvepg.getNextStartTime());
							}

							bundle.putParcelable(TV, liveAudio);
							// For a msg_id of 42 this is the time string from TimeUtil followed by
							// "#pushaccess#pushid=42".
							String sessionUrl = TimeUtil.getIfengStatTime() + "#pushaccess#pushid=" + msid;

							IfengStatistic.ifengStat(sessionUrl);
							showNofication(bundle);
						}
					} else if (RequestTool.shouldRefreshToken(br.getCode())) {
						// Retries with the same bundle, tvId and msid; a failed refresh ends the
						// request with no notification.
						RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									getTvDetail(bundle, tvId, msid);
								}
							}
						});
					}

				}
			}
		}, null, TAG, tvId);
	}

	private void showNofication(Bundle bundle) {
		FMPushNotification.getInstance(this).createPushNotification(this, bundle);
	}
}
