/*
 * Plays a stream through the Vitamio library on top of FMMediaPlayer, acting as its own
 * completion, error and prepared listener. initMediaPlayer first checks that Vitamio is
 * initialized; if it is not, a background thread initializes it and a handler later repeats
 * initMediaPlayer and then calls prepare. prepare sets the URL and prepares asynchronously,
 * onPrepared starts a once-a-second timer and calls play, and stop (reached from pause, from
 * completion or directly) releases the player, reports the counted seconds and resets the counter.
 * onError sets the shared onError flag so that the next stop reports the session as failed.
 */
package com.tortemex.fhdt.model;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdthy.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VitamioMediaPlayer extends FMMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private static final int INIT_VITAMIO_SUCCESS = 0;
    private static final int INIT_VITAMIO_FAIL = 1;
    /**
     * Created in initMediaPlayer and set back to null in stop, so each session needs a new
     * initMediaPlayer before prepare or play can do anything but report failure.
     */
    private MediaPlayer mMediaPlayer;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Seconds counted while the status is playing; incremented on the timer thread and read in
     * stop.
     */
    private int playTime = 0;

    public VitamioMediaPlayer(PlayList service) {
        super(service);
    }

    @Override
    public void initMediaPlayer(RecordV recordV) {
        Context context = FMApplication.getAppContext();
        // False while Vitamio is still being initialized in the background; the handler later
        // calls this method again, and the second call takes the branch below because Vitamio is
        // then ready.
        boolean initSuccess = initVitamio(recordV);
        if (initSuccess) {
            onError = false;
            mMediaPlayer = new MediaPlayer(context);
            //禁止循环播放
            mMediaPlayer.setLooping(false);
            //设置监听全部放在onPrepared之前
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);

            // The unchecked cast requires the current audio to be a LiveAudio; any other Audio
            // type throws ClassCastException here.
            HistoryAction.addLiveHistory((LiveAudio) this.getPlayAudio());

            // Runs only after the listeners are attached, so the base setup works with a player
            // that already reports back to this object.
            super.initMediaPlayer(recordV);
        } else {
            ToastTool.showDefaultSuperToast(context, R.string.start_init_mediaplayer);
        }
    }

    /**
     * 准备播放流媒体
     */
    @Override
    public void prepare() {
        if (mMediaPlayer == null) {
            playFailed(FMApplication.getAppContext().getString(R.string.mediaplayer_not_init));
        } else {
            Audio audio = this.getPlayAudio();
            // A null audio falls through with nothing prepared and no failure reported.
            if (audio != null) {
                String playAddress = audio.getPlayUrl();
                if (TextUtils.isEmpty(playAddress)) {
                    playFailed(audio.getTitle() + "播放地址为空");
                } else {
                    try {
                        // If either call throws, super.prepare() is skipped, the stack trace is
                        // printed and a play failure is reported.
                        mMediaPlayer.setDataSource(playAddress);
                        //程序不能阻塞等待MediaPlayer准备工作的完成
                        mMediaPlayer.prepareAsync();
                        // Playback does not start here; it starts in onPrepared once the
                        // asynchronous preparation finishes.
                        super.prepare();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        playFailed(audio.getTitle() + "播放失败");
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        playFailed(audio.getTitle() + "播放失败");
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        playFailed(audio.getTitle() + "播放失败");
                    } catch (IOException e) {
                        e.printStackTrace();
                        playFailed(audio.getTitle() + "播放失败");
                    } catch (Exception e) {
                        e.printStackTrace();
                        playFailed(audio.getTitle() + "播放失败");
                    }
                }
            }
        }
    }


    @Override
    public void play() {
        if (mMediaPlayer == null) {
            playFailed(FMApplication.getAppContext().getString(R.string.mediaplayer_not_init));
        } else {
            mMediaPlayer.start();
            super.play();
        }
    }

    @Override
    public void pause() {
        /** 直播&流媒体无暂停的概念，停止播放即可 */
        stop();
    }

    @Override
    public void stop() {
        // A null player means stop already ran or initialization never finished, so repeated calls
        // from pause, completion and stop do nothing.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                /** 停止MediaPlayer和 Timer，释放系统资源 */
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;

            // Cancelled before reporting so the timer cannot add another second after the value
            // has been sent.
            stopRecordTime();
            /** 发送流媒体播放状态到服务器 */
            sendPlayTime(playTime, !onError, "0", false);
            // Cleared so the next session starts without a failure mark.
            onError = false;
            resetPlayTime();

            super.stop();
        }
    }

    /**
     * 初始化Vitamio，未初始化时在后台线程中初始化，完成后通过handler继续播放
     *
     * @return Vitamio是否已初始化
     */
    private boolean initVitamio(RecordV needRecord) {
        final Context context = FMApplication.getAppContext();
        boolean initSuccess = Vitamio.isInitialized(context);
        if (!initSuccess) {

            // Keeps recordV so the retried initMediaPlayer receives the same argument as the first
            // call.
            final VitamioMediaPlayer.VitamioMediaPlayerHandler handler = new VitamioMediaPlayer.VitamioMediaPlayerHandler(this, needRecord);

            new Thread() {
                public void run() {
                    boolean result = Vitamio.initialize(context);
                    if (result) {
                        handler.obtainMessage(INIT_VITAMIO_SUCCESS).sendToTarget();
                    } else {
                        handler.obtainMessage(INIT_VITAMIO_FAIL).sendToTarget();
                    }
                }
            }.start();
        }
        // Still the value read before the thread started, so a first-time initialization returns
        // false here even if it later succeeds.
        return initSuccess;
    }

    /**
     * When getOwner returns null the message is ignored, so a finished initialization does nothing
     * once the player is gone.
     */
    private static class VitamioMediaPlayerHandler extends WeakHandler<VitamioMediaPlayer> {

        private final RecordV recordV;

        public VitamioMediaPlayerHandler(VitamioMediaPlayer reference, RecordV recordV) {
            super(reference);
            this.recordV = recordV;
        }

        @Override
        public void handleMessage(Message msg) {
            VitamioMediaPlayer ref = this.getOwner();
            if (ref != null) {
                Context context = FMApplication.getAppContext();
                if (msg.what == INIT_VITAMIO_SUCCESS) {
                    /** 必须先初始化MediaPlayer然后再进行流媒体播放 */
                    ToastTool.showDefaultSuperToast(context, R.string.init_mediaplayer_success);
                    ref.initMediaPlayer(recordV);
                    ref.prepare();
                } else if (msg.what == INIT_VITAMIO_FAIL) {
                    ToastTool.showDefaultSuperToast(context, R.string.init_mediaplayer_failed);
                }
            }
        }
    }

    /**
     * 播放结束后停止播放
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        //音频结束
        stop();
    }

    /**
     * 错误处理
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        /** 标记出错，停止时上报播放失败 */
        onError = true;
        playFailed(FMApplication.getAppContext().getString(R.string.media_player_error, String.valueOf(what), String.valueOf(extra)));
        // Only this what and extra pair adds the no-connection toast on top of the general failure
        // message.
        if (what == 1 && extra == -5) {
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.no_connection_error);
        }
        //Return true if the method handled the error, false if it didn't.
        return true;
    }

    /**
     * 准备完成后开始计时并播放
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The timer starts before play; ticks only count once getPlayStatus reports playing.
        startRecordTime();
        this.play();
    }

    /**
     * 开始记录流媒体播放时间
     */
    private void startRecordTime() {
        // Resetting and cancelling first means a repeated onPrepared restarts from zero with one
        // timer instead of two counting at once.
        resetPlayTime();
        stopRecordTime();
        mTimer = new Timer();
        mTimerTask = new TimerTask() {

            @Override
            public void run() {
                if (getPlayStatus() == PlayConst.PLAYER_STATUS_PLAYING) {
                    playTime++;
                }
            }
        };
        /** 开始记录播放时间，延迟1秒，每秒执行一次 */
        mTimer.schedule(mTimerTask, 1000, 1000);
    }

    /**
     * 复位播放到0秒
     */
    private void resetPlayTime() {
        playTime = 0;
    }

    /**
     * 停止记录流媒体播放时间
     */
    private void stopRecordTime() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        // Nulling both fields lets startRecordTime and stop call this again without effect.
        if (mTimer != null) {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }
}
