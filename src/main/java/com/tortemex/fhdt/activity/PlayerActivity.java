/*
 * Player page for on-demand audio. All layout and playback behaviour are inherited from
 * AudioPlayActivity. This class only adds handling for a new intent and declares no-op hooks for
 * LivePlayerActivity to override.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdt.model.Audio;

import java.util.List;

/**
 * 点播播放器：启动页(推送)、迷你播放器和通知栏打开的就是这个页面。
 * 页面本身就是AudioPlayActivity(PlayMainFragment + AudioPlayListAdapter)，这里只补上子类(LivePlayerActivity)覆盖的扩展点。
 */
public class PlayerActivity extends AudioPlayActivity {

    /**
     * 通知栏以SINGLE_TOP打开已在栈顶的播放器时走这里，重新读取"push"。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent runs before getExtras, so anything that later calls getIntent() sees the new
        // extras instead of the intent that first launched the page.
        setIntent(intent);
        getExtras(intent);
    }

    // 以下为子类扩展点。点播的控制区由AudioPlayListAdapter绘制，这里默认不再改动。

    protected void addPager2(List<View> ls) {
    }

    /**
     * The hook methods below are empty here; on this page the adapter draws the controls itself.
     */
    protected void setPlayProgress(int progress, int second) {
    }

    protected void setNextImage(ImageView view) {
    }

    protected void setPreviousImage(ImageView view) {
    }

    protected void setBack15Visiable(ImageView view) {
    }

    protected void setForward15Visiable(ImageView view) {
    }

    /**
     * Empty here. For on-demand audio the adapter's own setProgramOrLiveInfo fills these views.
     */
    public void setProgramOrLiveInfo(Audio audio, View audioplayerProgramItem, TextView compere, TextView programName, ImageView programLogo, ImageView iv_subscribe, TextView live_now_epg, TextView live_next_epg) {
    }
}
