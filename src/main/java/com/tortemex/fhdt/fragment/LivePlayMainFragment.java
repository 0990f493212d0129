/*
 * Shows the live variant of the playback main screen: it reuses all of the parent fragment's list
 * setup and only swaps in the live list adapter through the factory hook.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.view.LayoutInflater;

import com.tortemex.fhdt.adapter.AudioPlayListAdapter;
import com.tortemex.fhdt.adapter.LiveAudioPlayListAdapter;
import com.tortemex.fhdt.view.LoadMoreListView;

/**
 * 直播播放主界面
 */
public class LivePlayMainFragment extends PlayMainFragment {

    @Override
    protected AudioPlayListAdapter initAdapter(LayoutInflater inflater, LoadMoreListView mListView, Activity activity) {
        return new LiveAudioPlayListAdapter(inflater, mListView, activity);
    }

}
