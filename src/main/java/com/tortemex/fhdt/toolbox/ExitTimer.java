/*
 * Singleton sleep timer: setTime takes a delay in milliseconds, EXIT_PLAY or EXIT_CANCEL. A
 * positive delay starts a CountDownTimer that records the remaining time and calls
 * ActivityHelper.sendExitTimer each second, then calls ActivityHelper.exit when it ends.
 */
package com.tortemex.fhdt.toolbox;

import android.os.CountDownTimer;

public class ExitTimer {

	public static final long EXIT_PLAY = -1;

	public static final long EXIT_CANCEL = -2;

	private long exitTime = EXIT_CANCEL;// 多少毫秒后关闭,-1是播放完后关闭
	private long remainTime;
	private CountDownTimer timer;
	public static ExitTimer mTimer;

	public static ExitTimer getInstance() {
		if (mTimer == null) {
			synchronized (ExitTimer.class) {
				if (mTimer == null) {
					mTimer = new ExitTimer();
				}
			}
		}
		return mTimer;
	}

	/**
	 * EXIT_PLAY stops the countdown but keeps exitTime at -1, and EXIT_CANCEL stops it and clears
	 * both fields. Zero or other negative values only store the value, without touching a running
	 * timer.
	 */
	public synchronized void setTime(long time) {
		this.remainTime = 0;
		this.exitTime = time;
		if (exitTime == EXIT_PLAY) {
			cancelTimer(false);
		} else if (exitTime == EXIT_CANCEL) {
			cancelTimer(true);
		} else if (exitTime > 0) {
			startTimer();
		}
	}

	private synchronized void startTimer() {
		if (timer != null) {
			cancelTimer(false);
		}
		timer = new CountDownTimer(exitTime, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				setRemainTime(millisUntilFinished);
				ActivityHelper.sendExitTimer();
			}

			@Override
			public void onFinish() {
				ActivityHelper.exit(); // 倒计时结束后退出
			}
		}.start();
	}

	private synchronized void setRemainTime(long remainTime) {
		this.remainTime = remainTime;
	}

	public synchronized long getRemainTime() {
		return remainTime;
	}

	public synchronized long getExitTime() {
		return exitTime;
	}

	public synchronized void cancelTimer(boolean clear) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (clear) {
			remainTime = 0;
			exitTime = -2;
		}
	}

}
