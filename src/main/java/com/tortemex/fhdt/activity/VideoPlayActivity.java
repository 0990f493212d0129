/*
 * Plays one video from an intent URL with the Vitamio VideoView, showing a loading view until the
 * player is prepared. It then starts playback and a one-second timer that counts seconds actually
 * spent playing. The intent may also carry a RecordV statistics record, tagged here with ptype
 * "rv". On destroy it stops playback and the timer and reports one record with the counted
 * seconds, a success flag and the media duration; pause and configuration changes pause playback.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;

import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放视频的Activity统一类
 * 
 * 
 */
public class VideoPlayActivity extends ActionBarActivity {
    private View mLoadingView;
    private VideoView mVideoView;
    /*
     * 定时任务
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    /*
     * 默认1秒累加一次
     */
    private static final long DELAY = 1000L;
    /**
     * Incremented on the Timer's background thread and read on the main thread when reporting.
     */
    private int playTime = 0;
    /**
     * Media duration in whole seconds, sent as ptime; stays "0" if the player never prepares.
     */
    private String ptime = "0";
    private RecordV mRecordV;
    private boolean playSuccess;// 是否播放成功。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_video_play);

	// When the check fails, onCreate returns before findViews and leaves mVideoView null, which is
	// why onPause, onDestroy and onConfigurationChanged null-check it.
	if (!LibsChecker.checkVitamioLibs(this))
	    return;

	PlayController.pause();

	// Starts true, so leaving before either listener fires still reports success; only the error
	// listener sets it false.
	playSuccess = true;

	String mVideoURL = getIntent().getStringExtra("key_video_url");
	String mVideoTitle = getIntent().getStringExtra("key_video_title");

	// 拿到vid、type、ptype
	getRecordV(getIntent());

	findViews();

	mVideoView.setFileName(mVideoTitle);
	mVideoView.setVideoPath(mVideoURL);

	MediaController mediaController = new io.vov.vitamio.widget.MediaController(
		this);
	mVideoView.setMediaController(mediaController);
	mVideoView.requestFocus();

	mVideoView
		.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    // The duration is converted from milliseconds by integer division, so 125900 ms
		    // becomes "125".
		    @Override
		    public void onPrepared(MediaPlayer mediaPlayer) {
			// 单位是毫秒,换算成秒
			ptime = String.valueOf(mediaPlayer.getDuration()
				/ 1000L);

			mediaPlayer.setPlaybackSpeed(1.0f);

			// 先隐藏加载view
			hideLoading();

			// Playback starts before timing begins, and the timer counts only ticks while playing,
			// so buffering up to this point is excluded.
			mVideoView.start();

			// 开始计时
			startRecordTime();

			playSuccess = true;
		    }
		});

	mVideoView
		.setOnErrorListener(new io.vov.vitamio.MediaPlayer.OnErrorListener() {

		    @Override
		    public boolean onError(
			    io.vov.vitamio.MediaPlayer mediaPlayer, int what, int extra) {
			playSuccess = false;
			return false;
		    }
		});

	// Shown last and hidden only by onPrepared, so it stays visible after an error.
	showLoading();
    }

    /*
     * 获取recordv统计对象
     * 
     * @param intent
     */
    private void getRecordV(Intent intent) {
	Bundle extras = intent.getExtras();
	if (null != extras) {
	    mRecordV = extras.getParcelable("key_recordv");
	    if (null != mRecordV) {
		// ptype is forced to "rv", which also satisfies the ptype check in sendPlayTime.
		mRecordV.setPtype("rv");
	    }
	}
    }

    private void findViews() {
	mVideoView = (VideoView) findViewById(R.id.player_surface);
	mLoadingView = findViewById(R.id.video_loading);
    }

    @Override
    public void onPause() {
	super.onPause();

	MobclickAgent.onPause(this);

	if (null != mVideoView && mVideoView.isPlaying()) {
	    mVideoView.pause();
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	if (null != mVideoView) {
	    // Playback and the timer are stopped before reporting, so playTime no longer changes while
	    // it is read.
	    mVideoView.stopPlayback();
	}
	// 停止计时
	stopRecordTime();
	// 发送播放统计
	sendPlayTime(playTime, playSuccess, ptime);
    }

    private void showLoading() {
	mLoadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
	mLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
	super.onResume();
	MobclickAgent.onResume(this);
    }

    /**
     * 播放语音视频统计
     * 
     * @param time
     * @param result
     * @param ptime
     */
    private void sendPlayTime(long time, boolean result, String ptime) {
	/*
	 * 必须保证所有参数不为空，其中time可以为空
	 */
	if (null == mRecordV || TextUtils.isEmpty(mRecordV.getPtype())
		|| TextUtils.isEmpty(mRecordV.getType())
		|| TextUtils.isEmpty(mRecordV.getVid1())
		|| TextUtils.isEmpty(mRecordV.getVid2())
		|| TextUtils.isEmpty(mRecordV.getVid3()))
	    return;

	// The three ids are joined with underscores, so "a", "b" and "c" give "a_b_c".
	String vid = mRecordV.getVid1() + "_" + mRecordV.getVid2() + "_"
		+ mRecordV.getVid3();
	String pdur = "";
	// Zero seconds leaves pdur empty; time=42 with success gives "42", while a failure clears it
	// to empty below.
	if (time > 0) {
	    pdur = String.valueOf(time);
	}
	/*
	 * 播放失败时不上报时长
	 */
	if (!result) {
	    pdur = "";
	}

	String yn = result ? "yes" : "no";// 是否播放成功

	String type = mRecordV.getType();

	/*
	 * 上报格式： #v#ptype=rv$vid=vid1_vid2_vid3$type=...$yn=...$pdur=...$ptime=...
	 */
	String sessionUrl = TimeUtil.getIfengStatTime() + "#v#ptype="
		+ mRecordV.getPtype() + "$vid=" + vid + "$type=" + type
		+ "$yn=" + yn + "$pdur=" + pdur + "$ptime=" + ptime;

	IfengStatistic.ifengStat(sessionUrl);
    }

    /*
     * 开始计时
     */
    private void startRecordTime() {
	// Resetting and stopping any earlier timer first makes a second prepare restart counting from
	// zero instead of running two timers.
	resetPlayTime();
	stopRecordTime();
	mTimer = new Timer();
	mTimerTask = new TimerTask() {
	    @Override
	    public void run() {
		if (null != mVideoView && mVideoView.isPlaying()) {
		    playTime++;
		}
	    }
	};
	// First tick after one second, then every second; a tick counts only while playing, so 3.5 s
	// of playback counts as 3.
	mTimer.schedule(mTimerTask, DELAY, DELAY);

    }

    private void resetPlayTime() {
	playTime = 0;
    }

    private void stopRecordTime() {
	// Fields are nulled after cancelling, so a repeated call, as from onPrepared and then
	// onDestroy, does nothing.
	if (null != mTimerTask) {
	    mTimerTask.cancel();
	    mTimerTask = null;
	}
	if (null != mTimer) {
	    mTimer.purge();
	    mTimer.cancel();
	    mTimer = null;
	}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// Pauses on configuration changes this activity handles; nothing here resumes playback
	// afterwards.
	if (null != mVideoView && mVideoView.isPlaying()) {
	    mVideoView.pause();
	}
    }
}
