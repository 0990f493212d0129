/*
 * Turns the shared audio player screen into a live-broadcast player. It reads a channel id from
 * the launch intent and hosts the main play fragment. On demand it slides a program-guide fragment
 * over the player. Favorites go through the live-specific favorite calls. The epgShowed flag
 * tracks whether the guide is on the back stack, so the back key and mFinish close the guide first
 * and only leave the screen once it is gone. initFragment builds the guide from the tvid that
 * getExtras read.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.fragment.LiveEpgFragment;
import com.tortemex.fhdt.fragment.LivePlayMainFragment;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.notification.FMNotification;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdthy.R;

public class LiveAudioPlayActivity extends AudioPlayActivity {

    /**
     * Intent extra key for the channel id; the same key saves and restores tvid in the
     * instance-state bundle.
     */
    public static final String KEY_TVID = "key_tvid";
    /**
     * Tags let initFragment find fragments the fragment manager already restored after recreation,
     * instead of adding duplicates.
     */
    private static final String TAG_LIVE_PLAY_MAIN_FRAGMENT = "tag_live_play_main_fragment";
    private static final String TAG_LIVE_EPG_FRAGMENT = "liveEpgFragment";
    private String tvid;
    /**
     * True from showEpgFragment until hideEpgFragment pops the guide; it decides whether back and
     * finish close the guide or the screen.
     */
    private boolean epgShowed;

    private LiveEpgFragment liveEpgFragment;

    /**
     * If the intent has no extras, tvid stays null and fromPush keeps its current value.
     */
    @Override
    protected void getExtras(Intent intent) {
        Bundle mBundle = intent.getExtras();
        if (mBundle != null) {
            tvid = mBundle.getString(KEY_TVID);
            fromPush = mBundle.getBoolean("push");
        }
    }

    /**
     * Live streams cannot be downloaded, so the download button is always hidden here.
     */
    @Override
    protected void setDownloadVisiable(View iv_download) {
        iv_download.setVisibility(View.GONE);
    }

    /**
     * Reuses a restored fragment when one exists under the tag. Only the main fragment is added
     * right away; the guide fragment is created but attached later by showEpgFragment.
     */
    @Override
    protected void initFragment(Bundle savedInstanceState) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                TAG_LIVE_PLAY_MAIN_FRAGMENT);
        if (fragment == null) {
            fragment = new LivePlayMainFragment();
        }
        // The cast assumes whatever sits under this tag is a LivePlayMainFragment.
        playMainFragment = (LivePlayMainFragment) fragment;
        if (!playMainFragment.isAdded()) {
            // commitAllowingStateLoss avoids the exception a plain commit throws once state has
            // been saved, at the cost of possibly losing this change.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_layout, playMainFragment,
                            TAG_LIVE_PLAY_MAIN_FRAGMENT).commitAllowingStateLoss();
        }

        Fragment epgFragment = getSupportFragmentManager().findFragmentByTag(TAG_LIVE_EPG_FRAGMENT);
        if (epgFragment == null) {
            epgFragment = LiveEpgFragment.getInstance(tvid);
        }

        liveEpgFragment = (LiveEpgFragment) epgFragment;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisted so onRestoreInstanceState can put the channel id back after recreation.
        outState.putString(KEY_TVID, tvid);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        tvid = savedInstanceState.getString(KEY_TVID);
    }

    @Override
    public void onEpgClick() {
        showEpgFragment();
    }

    /**
     * The isAdded guard stops repeated taps from adding the guide twice. The transaction goes on
     * the back stack, so hideEpgFragment's popBackStack removes it with the pop animations given
     * as the third and fourth arguments.
     */
    private void showEpgFragment() {
        if (!liveEpgFragment.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.audio_play_activity_anim_in,
                    R.anim.audio_play_activity_anim_out, R.anim.audio_play_activity_anim_in, R.anim.audio_play_activity_anim_out);
            ft.add(R.id.fragment_layout, liveEpgFragment, TAG_LIVE_EPG_FRAGMENT);
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
            epgShowed = true;
        }
    }

    /**
     * While the guide is open, a finish request only closes the guide.
     */
    @Override
    protected void mFinish() {
        if (epgShowed) {
            hideEpgFragment();
        } else {
            super.mFinish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // The back key is consumed to close the guide; any other key, or back with no guide, goes
        // to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && epgShowed) {
            hideEpgFragment();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * Pops the top back-stack entry; the guide transaction is the only one this class pushes, so
     * that entry is the guide.
     */
    private void hideEpgFragment() {
        getSupportFragmentManager().popBackStack();
        epgShowed = false;
    }

    @Override
    protected void deleteFavoriteClick(Audio audio) {
        FavoriteAction.deleteLiveFavorite(audio.getId());
    }

    /**
     * The cast requires the audio passed here to be a LiveAudio.
     */
    @Override
    protected void addFavoriteClick(Audio audio) {
        FavoriteAction.addLiveFavorite((LiveAudio) audio);
    }

    /**
     * 设置收藏状态;
     *
     * @param audio
     */
    @Override
    protected void setFavoriteStatus(final Audio audio, ImageView iv_favorite) {
        // Picks the icon and click action from the current user's favorite state, so each call
        // rebinds the listener. A null view skips everything, including the analytics event and
        // the notification update, which otherwise run on every call and not only on clicks.
        if (iv_favorite != null) {
            if (FavoriteAction.isLiveFavorite(AccountHelper.getUserId(), audio.getId())) {
                iv_favorite.setImageDrawable(iv_favorite.getResources()
                        .getDrawable(R.drawable.ic_player_favorite_yes));
                iv_favorite.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        deleteFavoriteClick(audio);
                    }
                });

            } else {
                iv_favorite.setImageDrawable(iv_favorite.getResources()
                        .getDrawable(R.drawable.ic_player_favorite_no));
                iv_favorite.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addFavoriteClick(audio);
                    }
                });
            }
            UmengProxy.onEvent("broadcast_like");
            FMNotification.getInstance(this).setFavoriteLiveStatus(audio.getId());
        }
    }

}
