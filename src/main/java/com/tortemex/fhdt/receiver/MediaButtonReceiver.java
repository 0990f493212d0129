/*
 * Turns media-button broadcasts into calls on PlayController. onReceive ignores anything that is
 * not ACTION_MEDIA_BUTTON and keeps only the first down event of a key. It then maps the key code
 * to one controller call. For a key it handles, it stops an ordered broadcast from reaching
 * further receivers.
 */
package com.tortemex.fhdt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.tortemex.fhdt.toolbox.PlayController;

/**
 * 媒体按键(耳机线控、锁屏)：AudioPlayService注册，按键转成PlayController的播放命令。
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        // The extra may be missing, so event can be null, and the next check covers that.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // 只处理第一次按下，长按的重复和抬起忽略
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        switch (event.getKeyCode()) {
            // The headset hook and the play/pause key share one branch, so a single-button headset
            // behaves like a play/pause key.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                PlayController.play(); // 播放或暂停
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                PlayController.start(null, null); // 暂停时继续，空闲时重新开始
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                PlayController.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                PlayController.toNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                PlayController.toPrevious();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                PlayController.stop();
                break;
            // Unlisted keys return before the abort, so other receivers still get them.
            default:
                return;
        }
        // abortBroadcast applies only to ordered broadcasts, so the guard avoids calling it on a
        // normal one.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
