/*
 * Abstract base for the app's audio players: it tracks a play status and moves through a shared
 * PlayList, and subclasses supply real playback through the overridable methods. Each status
 * change is sent both as an "action_player_status_changed" broadcast and to an optional
 * RemoteListener. Each change of track is sent as an "action_player_audio_info" broadcast carrying
 * the current Audio. Moving to the next or previous track always runs stop, then the index change,
 * then initMediaPlayer, then prepare. prepare also reports a play statistic to the server.
 * sendPlayTime builds a statistics string from the fields of mRecordV.
 */
package com.tortemex.fhdt.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.Response;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.StatData;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdthy.R;

import java.util.List;

public abstract class FMMediaPlayer {

    /**
     * Optional second receiver of the events that are broadcast; a null value just skips that
     * callback.
     */
    private RemoteListener listener;

    public void setRemoteListener(RemoteListener listener) {
        this.listener = listener;
    }

    /**
     * Statistics record; initMediaPlayer keeps it and updates its vid3, and sendPlayTime reads it.
     */
    protected RecordV mRecordV;

    public RecordV getmRecordV() {
        return mRecordV;
    }

    public void setmRecordV(RecordV mRecordV) {
        this.mRecordV = mRecordV;
    }

    protected static final int DELAY = 1000;

    private PlayList mPlayList;

    public FMMediaPlayer(PlayList playList) {
        this.mPlayList = playList;
    }

    protected Audio getPlayAudio() {
        return mPlayList != null ? mPlayList.getPlayAudio() : null;
    }

    protected boolean onError;

    /**
     * 0 空闲 1 消冲 2播放 3 暂停
     */
    private int player_status = PlayConst.PLAYER_STATUS_IDLE;

    public int getPlayStatus() {
        return player_status;
    }

    public PlayList getPlayList() {
        return mPlayList;
    }

    /**
     * Broadcasts the current audio first, then keeps recordV only if it is non-null, so passing
     * null reuses the previous record. The record's vid3 is then set from the current audio.
     */
    public void initMediaPlayer(RecordV recordV) {
        sendAudioInfo();
        if (recordV != null) {
            mRecordV = recordV;
        }
        if (mRecordV != null) {
            mRecordV.setVid3(getPlayAudio().getVid3());
        }

    }

    private void sendAudioInfo() {

        Intent intent = new Intent("action_player_audio_info");
        Bundle mBundle = new Bundle();
        // The Audio is cast to Parcelable, so every Audio placed in the playlist must implement it
        // (LiveAudio does).
        mBundle.putParcelable("key_audio", (Parcelable) getPlayAudio());// 传递类
        intent.putExtras(mBundle);
        FMApplication.getAppContext().sendBroadcast(intent);
        if (listener != null) {
            listener.onAudioChanged(getPlayList());
        }

    }

    /**
     * Sets the preparing status and broadcasts it, then sends the play statistic for the current
     * audio with stat type 1.
     */
    public void prepare() {
        player_status = PlayConst.PLAYER_STATUS_PREPAREING;
        sendPlayStatus();
        sendPlayData();
    }

    private void sendPlayData() {
        Audio audio = getPlayAudio();
        if (audio != null) {
            StatData statData = audio.toStatData(1);
            sendPlayData(statData);

        }
    }

    /**
     * Posts the statistic. If the parsed response code asks for a token refresh, it refreshes the
     * token and sends the same StatData again only when the refresh succeeds.
     */
    private void sendPlayData(final StatData statData) {
        com.android.volley.Response.Listener<String> listener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
                if (res != null) {
                    if (RequestTool.shouldRefreshToken(res.getCode())) {
                        RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success)
                                    sendPlayData(statData);
                            }
                        };
                        RequestTool.refreshToken(tokenListener);
                    }
                }
            }
        };
        RequestTool.saveData(listener, null, null, statData);
    }

    public void play() {
        player_status = PlayConst.PLAYER_STATUS_PLAYING;
        sendPlayStatus();
    }

    public void pause() {
        player_status = PlayConst.PLAYER_STATUS_PAUSED;
        sendPlayStatus();
    }

    /**
     * isPlaying turns false only here.
     */
    public void stop() {
        player_status = PlayConst.PLAYER_STATUS_IDLE;
        sendPlayStatus();
    }

    /**
     * retStr is not used here; a failure simply stops the player, which sets it to idle.
     */
    public void playFailed(String retStr) {
        stop();
    }

    /**
     * The base returns -1; sendPlayStatus passes this value on as the position in onStatusChanged.
     */
    public int getCurrentPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    /**
     * When there is a next track, it stops, advances the index, re-inits with the current record
     * and prepares, in that order. At the end of the list it only shows the no-next toast, and it
     * stops first only when isStopFromPlayCache is set. Any exception is caught here, so callers
     * never see one.
     */
    public void toNext(boolean isStopFromPlayCache) {
        try {
            if (hasNext() == true) {
                stop();
                moveToNextAudio();
                initMediaPlayer(mRecordV);
                prepare();
            } else {
                if (isStopFromPlayCache) {
                    stop();
                }
                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.no_next);
            }
        } catch (Exception e) {

        }
    }

    /**
     * With no playlist it reports failure, which stops the player; otherwise the index goes up by
     * one with no bounds check, so callers check hasNext first.
     */
    private void moveToNextAudio() {
        if (null == mPlayList) {
            playFailed(FMApplication.getAppContext().getString(R.string.empty_playlist));
        } else {
            mPlayList.setPlayIndex(mPlayList.getPlayIndex() + 1);
        }
    }

    private void moveToPreviousAudio() {
        if (null == mPlayList) {
            playFailed(FMApplication.getAppContext().getString(R.string.empty_playlist));
        } else {
            mPlayList.setPlayIndex(mPlayList.getPlayIndex() - 1);
        }
    }

    /**
     * Mirrors toNext going backwards, but without the stop flag or the exception catch.
     */
    public void toPrevious() {
        if (hasPrevious()) {
            stop();
            moveToPreviousAudio();
            initMediaPlayer(mRecordV);
            prepare();
        } else {
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.no_previous);
        }
    }

    /**
     * True only when the index is below the last position; for example, with 3 items an index of 1
     * gives true and 2 gives false.
     */
    public boolean hasNext() {
        PlayList playList = getPlayList();
        if (playList != null) {
            List<Audio> aiList = playList.getPlayList();
            if (aiList != null && aiList.size() > 0) {
                int playIndex = playList.getPlayIndex();
                if (playIndex < aiList.size() - 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Needs at least 2 items and an index above 0; for example, with 2 items an index of 1 gives
     * true and 0 gives false.
     */
    public boolean hasPrevious() {
        PlayList playList = getPlayList();
        if (playList != null) {
            List<Audio> aiList = playList.getPlayList();
            if (aiList != null && aiList.size() > 1) {
                int playIndex = playList.getPlayIndex();
                if (playIndex > 0)
                    return true;
            }

        }
        return false;
    }

    public void seekTo(int msec) {
    }

    /**
     * Counts preparing and paused as playing, because only the idle status makes this false.
     */
    public boolean isPlaying() {
        return player_status != PlayConst.PLAYER_STATUS_IDLE;
    }

    /**
     * Both the broadcast and the listener get the same status, so either path can drive the UI.
     */
    private void sendPlayStatus() {
        Intent intent = new Intent("action_player_status_changed");
        Bundle mBundle = new Bundle();
        mBundle.putInt("key_player_status", player_status);
        intent.putExtras(mBundle);
        FMApplication.getAppContext().sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(player_status, getCurrentPosition());
        }
    }

    /**
     * Empties and drops the list inside the current PlayList, but keeps the PlayList object
     * itself.
     */
    public void clearData() {
        if (mPlayList != null) {
            mPlayList.clearData();
        }
    }

    public interface RemoteListener {
        public void onStatusChanged(int status, int position);

        public void onAudioChanged(PlayList mplayList);
    }

    /**
     * Returns false without any change for an empty id, or for a null or empty incoming list. A
     * missing or empty current playlist is replaced outright, and the incoming index is kept.
     * Otherwise a merge happens only when the play types match.
     */
    public boolean rePlacePlayList(PlayList playList, String cuttentAudioId) {
        boolean success = false;
        if (TextUtils.isEmpty(cuttentAudioId) || playList == null || playList.getPlayList() == null
                || playList.getPlayList().size() == 0) {
            return false;
        }

        if (mPlayList == null) {
            success = true;
            mPlayList = playList;
        } else if (mPlayList.getPlayList() == null || mPlayList.getPlayList().size() == 0) {

            mPlayList = playList;
            success = true;

        } else {
            if (mPlayList.getPlayType() == playList.getPlayType()) {
                // A probe with only the id set; contains and remove rely on Audio equality to find
                // the current track in the incoming list.
                DemandAudio currentPlayAudio = new DemandAudio();
                try {
                    currentPlayAudio.setId(Integer.valueOf(cuttentAudioId));
                } catch (NumberFormatException e) {
                    // A non-numeric id ends the merge as a failure, before any list is changed.
                    return success;
                }
                if (playList.getPlayList().contains(currentPlayAudio)) {
                    playList.getPlayList().remove(currentPlayAudio);
                }
                // The entries are appended before the index check, so a false result from this
                // branch can still leave the current list longer.
                mPlayList.getPlayList().addAll(playList.getPlayList());
                // Finds the track that is playing at its place in the merged list, so the index
                // keeps pointing at it after the append.
                int index = mPlayList.getPlayList().indexOf(getPlayAudio());
                if (index != -1) {
                    mPlayList.setPlayIndex(index);
                    success = true;
                }
            }

        }

        return success;
    }

    /**
     * Sends nothing unless mRecordV exists and all five of its fields ptype, type, vid1, vid2 and
     * vid3 are non-empty.
     */
    protected void sendPlayTime(long playTime, boolean succuss, String delayTime, boolean isCache) {
        if (mRecordV != null && !TextUtils.isEmpty(mRecordV.getPtype()) && !TextUtils.isEmpty(mRecordV.getType())
                && !TextUtils.isEmpty(mRecordV.getVid1()) && !TextUtils.isEmpty(mRecordV.getVid2())
                && !TextUtils.isEmpty(mRecordV.getVid3())) {
            String vid = mRecordV.getVid1() + '_' + mRecordV.getVid2() + '_' + mRecordV.getVid3();
            // pdur is "0" unless playTime is positive. For example, 5000 gives "5000", and any
            // failure clears it to an empty string.
            String pDur = "0";
            if (playTime > 0) {
                pDur = String.valueOf(playTime);
            }
            String isSucc = "yes";
            if (!succuss) {
                isSucc = "no";
                pDur = "";
            }
            // Produces a timestamp followed by "#v#" and "$"-separated key=value pairs, for
            // example "...#v#ptype=a$vid=1_2_3$type=b$yn=yes$pdur=0$ptime=...". Optional dload and
            // tag pairs are added at the end.
            String url = TimeUtil.getIfengStatTime() + "#v#ptype=" + mRecordV.getPtype() + "$vid=" + vid + "$type="
                    + mRecordV.getType() + "$yn=" + isSucc + "$pdur=" + pDur + "$ptime=" + delayTime;
            if (isCache) {
                url = url + "$dload=yes";
            }
            if (!TextUtils.isEmpty(mRecordV.getTag())) {
                url = url + "$tag=" + mRecordV.getTag();
            }

            IfengStatistic.ifengStat(url);
        }
    }
}
