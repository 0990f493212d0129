/*
 * Plays one Audio at a time through an android.media.MediaPlayer, on top of FMMediaPlayer's
 * play-state handling, and keeps listen history and play-time statistics. initMediaPlayer must run
 * before prepare, because prepare, play and pause report mediaplayer_not_init through playFailed
 * while mMediaPlayer is null. prepare picks a local or remote source and starts asynchronous
 * preparation; onPrepared then starts the seconds counter, plays and seeks to the saved history
 * position. pause and stop write the current position into history, and stop releases and nulls
 * the player and reports the counted seconds, so a new initMediaPlayer is needed before the next
 * prepare.
 */
package com.tortemex.fhdt.model;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.ExitTimer;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.useraction.DownloadAction;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdthy.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidMediaPlayer extends FMMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private static final String TAG = "AndroidMediaPlayer";
    /**
     * Null before initMediaPlayer and after stop; getCurrentPosition, getDuration, seekTo and
     * isPlaying check for null and fall back to the superclass or do nothing.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Seconds spent in the PLAYING status, incremented on the Timer thread by startRecordTime and
     * reported by stop.
     */
    private int playTime = 0;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Set by prepare when the audio counts as fully downloaded, even if playback then falls back
     * to the remote URL; passed on to sendPlayTime.
     */
    private boolean isDownload;

    public AndroidMediaPlayer(PlayList playList) {
        super(playList);
    }

    @Override
    public void initMediaPlayer(RecordV recordV) {
        // Clears the inherited error flag so that stop reports success unless onError fires for
        // this new player.
        onError = false;
        this.mMediaPlayer = new MediaPlayer();
        this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mMediaPlayer.setLooping(false);
        this.mMediaPlayer.setOnCompletionListener(this);
        this.mMediaPlayer.setOnErrorListener(this);
        this.mMediaPlayer.setOnPreparedListener(this);
        super.initMediaPlayer(recordV);
    }

    @Override
    public void prepare() {
        if (null == mMediaPlayer) {
            playFailed(FMApplication.getAppContext().getString(R.string.mediaplayer_not_init));
        } else {
            Audio audio = getPlayAudio();
            if (audio != null) {
                String playUrl = "";
                // A completed download plays from DownloadAction's local path, but an empty path
                // or a missing file falls back to getPlayUrl.
                if (audio.isDownloadComplete()) {//是否下载完成
                    isDownload = true;
                    playUrl = DownloadAction.getLocalPath(audio.getId());//下载路径
                    if (TextUtils.isEmpty(playUrl)) {
                        playUrl = audio.getPlayUrl();
                    } else {
                        if (!downloadFileExits(playUrl)) {
                            playUrl = audio.getPlayUrl();
                        }
                    }
                } else {
                    isDownload = false;
                    playUrl = audio.getPlayUrl();
                }
                if (TextUtils.isEmpty(playUrl)) {
                    playFailed(audio.getTitle() + "播放地址为空");
                } else {
                    try {
                        mMediaPlayer.setDataSource(playUrl);
                        // Returns before the audio is ready; playback begins in onPrepared, not
                        // here.
                        mMediaPlayer.prepareAsync();
                        super.prepare();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        playFailed(e.getMessage());
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        playFailed(e.getMessage());
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        playFailed(e.getMessage());
                    } catch (IOException e) {
                        e.printStackTrace();
                        playFailed(e.getMessage());
                    }
                }
            }
        }
    }

    private boolean downloadFileExits(String downloadPath) {
        File file = new File(downloadPath);
        if (file.exists()) {
            return true;
        }
        return false;
    }


    @Override
    public void play() {
        if (null == mMediaPlayer) {
            playFailed(FMApplication.getAppContext().getString(R.string.mediaplayer_not_init));
        } else {
            super.play();
            mMediaPlayer.start();
        }
    }


    private void addToHistory(Audio audio, int position, int duration) {
        audio.setListenPosition(position);
        audio.setDuration(duration);
        audio.setMillisDuration(duration);
        audio.addToListenHistory();
    }

    private void seekToLastPlayPosition(Audio audio) {
        DemandAudio historyAudio = HistoryAction.getListenHistoryAudio(audio.getId());
        if (historyAudio != null) {
            int lastPlayPosition = historyAudio.getListenPosition();
            // Only restores positions inside the first 95% of the track: with a 200000 ms
            // duration, 150000 seeks but 195000 (over 190000) plays from the start, though 195000
            // is still written back to history below.
            if (lastPlayPosition > 0 && lastPlayPosition <= mMediaPlayer.getDuration()
                    * 0.95) {
                mMediaPlayer.seekTo(lastPlayPosition);
            }
            addToHistory(audio, lastPlayPosition, mMediaPlayer.getDuration());
            // The listen_from_history toast appears for any history entry, including a saved
            // position of 0 where no seek took place.
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.listen_from_history);
        } else {
            addToHistory(audio, 0, mMediaPlayer.getDuration());
        }

    }

    @Override
    public void pause() {
        if (null == mMediaPlayer) {
            playFailed(FMApplication.getAppContext().getString(R.string.mediaplayer_not_init));
        } else {
            super.pause();
            mMediaPlayer.pause();
            if (getPlayAudio() != null) {
                // The position is read after pausing so history holds the point where playback
                // stopped.
                getPlayAudio().setListenPosition(this.mMediaPlayer.getCurrentPosition());
                getPlayAudio().addToListenHistory();
            }

        }
    }

    @Override
    public void stop() {
        if (null != mMediaPlayer) {
            int duration = 0;
            if (getPlayAudio() != null) {
                duration = getPlayAudio().getMillisDuration();
                // The position is read before release, since the player is nulled below and cannot
                // be asked afterwards.
                getPlayAudio().setListenPosition(this.mMediaPlayer.getCurrentPosition());
                getPlayAudio().addToListenHistory();
            }

            if (this.mMediaPlayer.isPlaying()) {
                this.mMediaPlayer.stop();
            }
            this.mMediaPlayer.release();
            this.mMediaPlayer = null;
            //播放时长统计
            stopRecordTime();
            // The timer is cancelled first so playTime is final; duration goes from milliseconds
            // to whole seconds, so 125400 gives "125", and success is the inverse of onError.
            sendPlayTime(playTime, !onError, String.valueOf(duration / 1000), isDownload);

            onError = false;
            resetPlayTime();
            super.stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startRecordTime resets playTime and replaces any earlier timer before counting again.
        startRecordTime();
        play();
        Audio audio = getPlayAudio();
        if (audio != null) {
            seekToLastPlayPosition(audio);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        UmengProxy.onPlayError("what = " + what + " extra = " + extra);
        onError = true;
        playFailed(FMApplication.getAppContext().getString(R.string.media_player_error, String.valueOf(what), String.valueOf(extra)));

        // Only this exact what/extra pair adds the url_failed toast on top of the general error
        // message.
        if (what == 1 && extra == -1004) {
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.url_failed);
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        /**
         * 定时关闭
         */
        if (-1 == ExitTimer.getInstance().getExitTime()) {
            // An exit time of -1 makes completion close the app through ActivityHelper; any other
            // value advances with toNext(true).
            ActivityHelper.exit();
        } else {
            toNext(true);
        }
    }

    @Override
    public int getCurrentPosition() {
        return null != mMediaPlayer ? mMediaPlayer.getCurrentPosition() : super.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return null != mMediaPlayer ? mMediaPlayer.getDuration() : super.getDuration();
    }

    @Override
    public void seekTo(int msec) {
        if (null != mMediaPlayer) {
            mMediaPlayer.seekTo(msec);
        }
    }

    @Override
    public boolean isPlaying() {
        // All three must hold: the superclass state, a live player and the player's own playing
        // flag.
        return super.isPlaying() && null != mMediaPlayer && mMediaPlayer.isPlaying();
    }


    //	- 播放时长（以秒为单位）
    private void startRecordTime() {
        resetPlayTime();
        stopRecordTime();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks while paused or preparing are ignored, so playTime counts only playing
                // seconds.
                if (getPlayStatus() == PlayConst.PLAYER_STATUS_PLAYING) {
                    playTime++;
                }
            }
        };
        // First tick after one second, then one every second.
        mTimer.schedule(mTimerTask, 1000, 1000);
    }


    private void resetPlayTime() {
        playTime = 0;
    }

    private void stopRecordTime() {
        if (null != mTimerTask) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (null != mTimer) {
            // purge drops cancelled tasks before cancel ends the Timer thread.
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

}
