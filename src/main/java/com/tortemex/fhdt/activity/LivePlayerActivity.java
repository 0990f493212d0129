/*
 * Specialises the generic player screen for live broadcast channels, using a channel id that
 * arrives in the launching intent and survives state save and restore. It hides the download, skip
 * and progress controls, swaps in live icons for next and previous, and sends favourite toggling
 * to live-specific favourite storage. The program area shows the current and next guide entries,
 * and when either is empty it requests channel details over the network and fills them in. Tapping
 * that area slides a guide fragment onto the back stack, and a boolean flag records whether it is
 * showing so the back key and mFinish close the guide before the screen itself.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.fragment.LiveEpgFragment;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.LiveEpg;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.LiveResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdthy.R;

import java.util.List;

public class LivePlayerActivity extends PlayerActivity {

    /**
     * Same key is used for the intent extra and for saved instance state.
     */
    public static final String KEY_TVID="key_tvid";

    /**
     * Stays null if no extras were supplied, and is then passed as-is to
     * LiveEpgFragment.getInstance.
     */
    private String tvid;

    @Override
    protected void getExtras(Intent intent) {
        Bundle bundle=intent.getExtras();

        // With no extras, tvid and the inherited fromPush flag keep their current values; a
        // missing "push" entry reads as false.
        if (bundle != null){
            tvid = bundle.getString(KEY_TVID);
            fromPush=bundle.getBoolean("push");
        }
    }


    @Override
    protected void setDownloadVisiable(View view){
        // GONE rather than INVISIBLE, so the download control takes no layout space.
        view.setVisibility(View.GONE);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TVID,tvid);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the id after recreation so the guide opens for the same channel.
        tvid=savedInstanceState.getString(KEY_TVID);
    }

    @Override
    protected void addPager2(List<View> ls) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the guide is visible the back key is consumed (returns true) and only pops the
        // guide.
        boolean result = true;

        if( keyCode == KeyEvent.KEYCODE_BACK &&epgShowed)
        {
            hideEpgFragment();
        }
        else
        {
            result = super.onKeyDown(keyCode,event);
        }

        return result;
    }

    @Override
    protected void deleteFavoriteClick(Audio audio) {
        FavoriteAction.deleteLiveFavorite(audio.getId());
    }

    @Override
    protected void addFavoriteClick(Audio audio) {
        FavoriteAction.addLiveFavorite((LiveAudio) audio);
    }

    @Override
    protected void setPlayProgress(int progress, int second) {
    }

    @Override
    protected void setNextImage(ImageView view) {
        view.setImageResource(R.drawable.ic_live_next_selector);
    }

    @Override
    protected void setPreviousImage(ImageView view) {
        view.setImageResource(R.drawable.ic_live_previous_selector);
    }

    @Override
    protected void setBack15Visiable(ImageView view){
        // INVISIBLE keeps the button's space, so the surrounding controls do not shift.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setForward15Visiable(ImageView view){
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setFavoriteStatus(final Audio audio, ImageView iv_favorite) {
        // A missing view skips both the icon update and the analytics event below.
        if (iv_favorite == null) {
            return;
        }

        // The icon and the click action come from the same stored favourite check for the current
        // user, so a click does the opposite of what the icon shows when it was bound.
        if (FavoriteAction.isLiveFavorite(AccountHelper.getUserId(), audio.getId())) {
            iv_favorite.setImageDrawable(iv_favorite.getResources().getDrawable(
                    R.drawable.ic_player_favorite_yes));
            iv_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteFavoriteClick(audio);
                }
            });
        } else {
            iv_favorite.setImageDrawable(iv_favorite.getResources().getDrawable(
                    R.drawable.ic_player_favorite_no));
            iv_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFavoriteClick(audio);
                }
            });
        }
        // Logged on each call, before any click and whether or not the channel is a favourite.
        UmengProxy.onEvent("broadcast_like");
    }

    public void onEpgClick()
    {
       showEpgFragment();
    }

    /**
     * Set when the guide is added and cleared when it is popped; it is not saved in
     * onSaveInstanceState, so it starts false after recreation.
     */
    private boolean epgShowed = false;

    private static final String TAG_LIVE_EPG_FRAGMENT = "liveEpgFragment";
    private void showEpgFragment()
    {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The last two animations run when the entry is popped, so the guide slides out the way it
        // came in.
        ft.setCustomAnimations(R.anim.audio_play_activity_anim_in,R.anim.audio_play_activity_anim_out,R.anim.audio_play_activity_anim_in,R.anim.audio_play_activity_anim_out);
        ft.add(R.id.fragment_layout,LiveEpgFragment.getInstance(tvid),TAG_LIVE_EPG_FRAGMENT);
        // Putting the transaction on the back stack lets hideEpgFragment remove exactly this guide
        // with popBackStack.
        ft.addToBackStack(null);
        // Commits even after state has been saved, at the cost of the transaction possibly being
        // lost on restore.
        ft.commitAllowingStateLoss();
        epgShowed = true;
    }

    @Override
    protected void mFinish() {
        if( epgShowed)
        {
            hideEpgFragment();
        }
        else
        {
            super.mFinish();
        }
    }

    private void hideEpgFragment()
    {
        // popBackStack is asynchronous; the flag is cleared right away, before the fragment has
        // actually gone.
        getSupportFragmentManager().popBackStack();
        epgShowed = false;
    }

    @Override
    public void setProgramOrLiveInfo(Audio audio, View audioplayerProgramItem, TextView compere, TextView programName, ImageView programLogo,ImageView iv_subscribe,TextView live_now_epg,TextView live_next_epg) {
        // Alpha 00 makes the row background fully transparent.
        audioplayerProgramItem.setBackgroundColor(Color.parseColor("#00ffffff"));
        compere.setVisibility(View.GONE);
        programName.setVisibility(View.GONE);
        programLogo.setVisibility(View.GONE);
        iv_subscribe.setVisibility(View.GONE);
        live_next_epg.setVisibility(View.VISIBLE);
        live_now_epg.setVisibility(View.VISIBLE);
        audioplayerProgramItem.setVisibility(View.VISIBLE);
        String live_now_epg_str;
        String live_next_epg_str;
        final LiveAudio liveAudio;
        // For null or non-live audio only the visibility changes above take effect, and the texts
        // and click listener stay as they were.
        if(audio != null){
            if(audio instanceof LiveAudio){
                 liveAudio = (LiveAudio)audio;
                 live_now_epg_str = liveAudio.getNowEpg();
                // Null is turned into "" so the formatted string never shows the word null.
                if(live_now_epg_str == null){
                   live_now_epg_str = "";
                }
                live_now_epg.setText(FMApplication.getAppContext().getString(R.string.live_current_epg,live_now_epg_str));

                live_next_epg_str = liveAudio.getNextEpg();
                if(live_next_epg_str == null){
                    live_next_epg_str = "";
                }
                live_next_epg.setText(FMApplication.getAppContext().getString(R.string.live_next_epg,live_next_epg_str));
                // Fetch the programme guide when the current or next entry is missing
                if (TextUtils.isEmpty(live_now_epg_str) || TextUtils.isEmpty(live_next_epg_str)){
                    getTvDetail(liveAudio, live_now_epg, live_next_epg);
                }
                // The listener goes on the parent so a tap anywhere in the surrounding row opens
                // the guide; an item with no parent gets no listener.
                final View parentView = (View) audioplayerProgramItem.getParent();
                if(parentView != null) {
                    parentView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onEpgClick();
                        }
                    });
                }
            }
        }
    }

    /**
     * Requests channel details by id and writes the returned guide into both the LiveAudio model
     * and the two views, so a later bind of the same object finds both entries and makes no
     * request.
     */
    private void getTvDetail(final LiveAudio audio,final TextView live_now_epg,final TextView live_next_epg) {
        com.android.volley.Response.Listener<String> listener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                if (br != null) {
                    if (RequestTool.httpResponseSuccess(br.getCode())) {
                        LiveResponse temp = JsonTool.parseObject(br.getData().toString(), LiveResponse.class);
                        if (temp != null) {
                            LiveAudio la = temp.getTvinfo();
                            // Results are applied only when the returned channel id equals the
                            // requested one.
                            if (la.getId() == audio.getId()) {
                                LiveEpg tvepg = temp.getTvepg();
                                audio.setNowEpg(tvepg.getNowEpg());
                                audio.setNextEpg(tvepg.getNextEpg());
                                // Empty or null entries are shown as "" inside the formatted
                                // strings.
                                live_now_epg.setText(FMApplication.getAppContext().getString(R.string.live_current_epg,TextUtils.isEmpty(audio.getNowEpg()) ? "" : audio.getNowEpg()));
                                live_next_epg.setText(FMApplication.getAppContext().getString(R.string.live_next_epg,TextUtils.isEmpty(audio.getNextEpg())?"":audio.getNextEpg()));
                            }
                        }
                    } else if (RequestTool.shouldRefreshToken(br.getCode())) {
                         // On an expired-token code the token is refreshed and the same request is
                         // made again only if the refresh succeeds; other error codes are dropped
                         // silently.
                         RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    getTvDetail(audio, live_now_epg, live_next_epg);
                                }
                            }
                        };
                        RequestTool.refreshToken(tokenListener);
                    }
                }
            }
        };

        // With no error listener, network failures leave the texts as they were.
        RequestTool.getTvDetails(listener, null, "PlayerActivity", String.valueOf(audio.getId()));
    }
}
