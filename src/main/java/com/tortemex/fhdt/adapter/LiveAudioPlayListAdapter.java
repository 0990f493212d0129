/*
 * Live-broadcast variant of AudioPlayListAdapter that overrides its hooks: volume mode always,
 * seek bar and 15-second skip buttons hidden, progress updates ignored, live next and previous
 * icons, and the station logo as player images. For the program panel it hides the program views
 * and shows the current and next EPG entries of a LiveAudio. When either entry is missing it
 * fetches the channel detail over HTTP and copies the EPG into the LiveAudio and the text views.
 * After a token-expiry code it refreshes the token and retries. Clicking the panel's parent calls
 * AudioPlayActivity.onEpgClick.
 */
package com.tortemex.fhdt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.AudioPlayActivity;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.LiveEpg;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.LiveResponse;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

public class LiveAudioPlayListAdapter extends AudioPlayListAdapter {
    /**
     * Also used as the request tag for the channel detail fetch.
     */
    private static final String TAG = "LiveAudioPlayListAdapter";

    public LiveAudioPlayListAdapter(LayoutInflater inflater, LoadMoreListView mListView, Context context) {
        super(inflater, mListView, context);
    }

    @Override
    public boolean isVolumeMode() {
        return true;
    }

    @Override
    protected void setNextImage(ImageView iv_next) {
        iv_next.setImageResource(R.drawable.ic_live_next_selector);
    }

    @Override
    protected void setPreviousImage(ImageView iv_previous) {
        iv_previous.setImageResource(R.drawable.ic_live_previous_selector);
    }

    @Override
    public void setSeekBarVisiable(boolean mMode, View play, View volume) {
        // Both views are forced regardless of mMode: the seek bar hidden and the volume control
        // shown.
        if (play.getVisibility() != View.GONE) {
            play.setVisibility(View.GONE);
        }
        if (volume.getVisibility() != View.VISIBLE) {
            volume.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPlayBgClick(boolean mMode, boolean isUseDefaultSeekBar) {
        // Forces mode true regardless of the argument.
        super.onPlayBgClick(true, isUseDefaultSeekBar);
    }

    /**
     * Progress updates are ignored, leaving the progress views as they are.
     */
    @Override
    public void updatePlayProgress(int currentPosition, int duration) {
    }

    @Override
    protected void showPlayingAnim(ImageView iv_playing, TextView tv_big_image_currentposition) {
        // Hides the position text and shows the playing indicator in the inherited mPlayStatus.
        tv_big_image_currentposition.setVisibility(View.GONE);
        iv_playing.setVisibility(View.VISIBLE);
        setPlayingStatus(mPlayStatus);
    }

    @Override
    protected void setPlayerImage(Audio audio) {
        if (audio == null) {
            return;
        }
        // Only a LiveAudio with a non-empty logo changes the images; anything else leaves them
        // untouched.
        if (audio instanceof LiveAudio) {
            LiveAudio la = (LiveAudio) audio;
            String playerBg = la.getTvlogo();
            if (!TextUtils.isEmpty(playerBg)) {
                // The logo serves as background with player_default on failure, and as the big
                // image with audio_player_bg as placeholder and fallback plus the inherited
                // transformation.
                Picasso.with(FMApplication.getAppContext()).load(playerBg).error(R.drawable.player_default)
                        .into(iv_player_background);
                Picasso.with(FMApplication.getAppContext()).load(playerBg).placeholder(R.drawable.audio_player_bg)
                        .error(R.drawable.audio_player_bg).transform(transformation).into(iv_bigimage);
            }
        }
    }

    @Override
    protected void setBack15Visiable(ImageView iv_back_15) {
        // INVISIBLE keeps the button's layout space, unlike GONE.
        iv_back_15.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setForward15Visiable(ImageView iv_forward_15) {
        iv_forward_15.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setProgramOrLiveInfo(final Audio audio, View rl_audio_player_program_item, TextView tv_compere,
            TextView tv_programname, ImageView audioplayer_programLogo, ImageView iv_subscribe,
            TextView tv_live_now_epg, TextView tv_live_next_epg) {
        // Alpha 00 makes the panel background fully transparent.
        rl_audio_player_program_item.setBackgroundColor(Color.parseColor("#00ffffff"));
        tv_compere.setVisibility(View.GONE);
        tv_programname.setVisibility(View.GONE);
        audioplayer_programLogo.setVisibility(View.GONE);
        iv_subscribe.setVisibility(View.GONE);

        // These are set before the null check, so a null audio still shows the panel and both EPG
        // views.
        tv_live_next_epg.setVisibility(View.VISIBLE);
        tv_live_now_epg.setVisibility(View.VISIBLE);
        rl_audio_player_program_item.setVisibility(View.VISIBLE);
        if (audio == null) {
            return;
        }
        if (audio instanceof LiveAudio) {
            LiveAudio la = (LiveAudio) audio;
            String nowepg = la.getNowEpg();
            // Null becomes empty so the format argument is never the text "null".
            nowepg = nowepg == null ? "" : nowepg;
            tv_live_now_epg
                    .setText(FMApplication.getAppContext().getString(R.string.live_current_epg, nowepg));

            String nextEpg = la.getNextEpg();
            nextEpg = nextEpg == null ? "" : nextEpg;
            tv_live_next_epg.setText(FMApplication.getAppContext().getString(R.string.live_next_epg,
                    nextEpg));
            // Either entry missing triggers a fetch, on each bind until both are filled.
            if (TextUtils.isEmpty(nowepg) || TextUtils.isEmpty(nextEpg)) {
                getTvDetail(la, tv_live_now_epg, tv_live_next_epg);
            }
            // The click listener goes on the panel's parent; mContext must be an AudioPlayActivity
            // for the cast done at click time.
            View bgView = (View) rl_audio_player_program_item.getParent();
            if (bgView != null) {
                bgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AudioPlayActivity activity = ((AudioPlayActivity) mContext);
                        if (activity != null) {
                            activity.onEpgClick();
                        }
                    }
                });
            }
        }
    }

    private void getTvDetail(final LiveAudio liveAudio, final TextView tv_live_now_epg, final TextView tv_live_next_epg) {
        final Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // A non-null response with a success code is parsed into a LiveResponse; any other
                // code except token refresh is ignored.
                FMHttpResponse r = RequestTool.parseBaseHttpResponse(response);
                if (r != null) {
                    if (RequestTool.httpResponseSuccess(r.getCode())) {
                        LiveResponse temp = JsonTool.parseObject(r.getData().toString(), LiveResponse.class);
                        if (temp != null) {
                            LiveAudio la = temp.getTvinfo();
                            // The result is applied only if it belongs to the channel that was
                            // requested.
                            if (la.getId() == liveAudio.getId()) {
                                LiveEpg tvepg = temp.getTvepg();
                                // Storing the EPG on liveAudio itself lets later binds skip the
                                // fetch.
                                liveAudio.setNowEpg(tvepg.getNowEpg());
                                liveAudio.setNextEpg(tvepg.getNextEpg());
                                tv_live_now_epg.setText(FMApplication
                                        .getAppContext()
                                        .getString(R.string.live_current_epg,
                                                TextUtils.isEmpty(liveAudio.getNowEpg()) ? "" : liveAudio.getNowEpg()));
                                tv_live_next_epg.setText(FMApplication
                                        .getAppContext()
                                        .getString(R.string.live_next_epg,
                                                TextUtils.isEmpty(liveAudio.getNextEpg()) ? "" : liveAudio.getNextEpg()));
                            }
                        }
                    } else if (RequestTool.shouldRefreshToken(r.getCode())) {
                        // 刷新token成功后重新请求
                        RequestTool.TokenRefreshListener tokenRefreshListener = new RequestTool.TokenRefreshListener() {
                            @Override
                            public void onComplete(boolean isComplete) {
                                // Retries the same request only if the refresh succeeded; a failed
                                // refresh ends here.
                                if (isComplete) {
                                    getTvDetail(liveAudio, tv_live_now_epg, tv_live_next_epg);
                                }
                            }
                        };
                        RequestTool.refreshToken(tokenRefreshListener);
                    }
                }
            }
        };
        // No error listener is passed, so network failures leave the EPG lines as they were; the
        // channel id is sent as a string.
        RequestTool.getTvDetails(listener, null, TAG, String.valueOf(liveAudio.getId()));
    }
}
