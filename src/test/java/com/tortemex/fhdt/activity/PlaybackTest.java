/*
 * Exercises on-demand playback from a program's page: the rows start AudioPlayService, and the
 * player screen, the mini player, the notification, media keys, audio focus, headset events and
 * the mobile-network prompt all drive that one service. setUp resets the static ExitTimer and
 * Const.playNetAlertAlready, makes the service bindable and has ShadowMediaPlayer report every
 * source as 120000 ms long; tearDown destroys the service so the next test starts without a
 * player. Tests open pages through PlaySteps and poll status and audioId with AppHost.waitFor,
 * because the state changes asynchronously. UnregisteredReceiverShadow is installed for every
 * test.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.UnregisteredReceiverShadow;
import com.tortemex.fhdt.adapter.AudioPlayListAdapter;
import com.tortemex.fhdt.model.Comment;
import com.tortemex.fhdt.model.FMMediaPlayer;
import com.tortemex.fhdt.receiver.MediaButtonReceiver;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.ExitTimer;
import com.tortemex.fhdthy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


import static com.tortemex.fhdt.activity.PlaySteps.audioId;
import static com.tortemex.fhdt.activity.PlaySteps.clickRow;
import static com.tortemex.fhdt.activity.PlaySteps.openProgram;
import static com.tortemex.fhdt.activity.PlaySteps.play;
import static com.tortemex.fhdt.activity.PlaySteps.service;
import static com.tortemex.fhdt.activity.PlaySteps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On-demand playback: from a program's page to the player and its controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnregisteredReceiverShadow.class)
public class PlaybackTest extends ServerTest {

    @Before
    public void setUp() {
        // Both values are static, so they are reset here to keep one test's exit timer or answered
        // prompt from reaching the next test.
        ExitTimer.getInstance().setTime(ExitTimer.EXIT_CANCEL);
        Const.playNetAlertAlready = false;
        AppHost.bindable(AudioPlayService.class);
        // the device decodes the audio files the server serves: 2 minutes each
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 100));
    }

    @After
    public void tearDown() {
        // Destroying the service ends its player and notification before the next test.
        service().onDestroy();
    }

    /** A row of a program's page opens the player screen; its controls drive AudioPlayService. */
    @Test
    public void playFromProgramPage() {
        Activity detail = openProgram("4", "第8回");
        // The sort click must bring 第1回 into the list before it can be clicked.
        detail.findViewById(R.id.sort).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(detail).contains("第1回"), 10000));
        PlayerActivity player = (PlayerActivity) play(detail, "第1回");
        assertEquals(1401, audioId());
        assertTrue(AppHost.waitFor(() -> AppHost.texts(player).contains("第1回 桃园结义"), 15000));
        // the comments of the audio, from the comment server
        AudioPlayListAdapter adapter = player.playMainFragment.getAdapter();
        assertTrue(AppHost.waitFor(() -> adapter.getCount() > 1, 15000));
        // The first comment is expected at adapter index 1, which is why the wait is for more than
        // one item.
        assertEquals("单老师说得太好了。", ((Comment) adapter.getItem(1)).getComment_contents());

        // pause and play again from the big play button, which follows the service's state
        ImageView play = (ImageView) player.findViewById(R.id.iv_play);
        play.performClick();
        // Status 3 goes with the play icon and status 2 with the pause icon; icon reads the
        // resource id the drawable was made from.
        assertTrue(AppHost.waitFor(() -> status() == 3 && icon(play) == R.drawable.ic_player_play, 15000));
        play.performClick();
        assertTrue(AppHost.waitFor(() -> status() == 2 && icon(play) == R.drawable.ic_player_pause, 15000));

        // the seek bar (once it shows the duration), then +15 s and -15 s
        FMMediaPlayer fm = service().getFMMediaPlayer();
        SeekBar bar = (SeekBar) player.findViewById(R.id.sb_play_progress);
        // A max of 120000 is the duration from setUp, showing the player has prepared.
        assertTrue(AppHost.waitFor(() -> bar.getMax() == 120000, 15000));
        bar.setProgress(60000);
        // onStopTrackingTouch is called by hand, as the end of a drag would call it, to make the
        // seek to 60000.
        adapter.onStopTrackingTouch(bar);
        // near allows up to 2000 ms past the target, since playback runs on while waiting: 60000
        // to 61999 pass for 60000.
        assertTrue(AppHost.waitFor(() -> near(fm.getCurrentPosition(), 60000), 15000));
        player.findViewById(R.id.iv_forward_15).performClick();
        // +15 s from 60000 gives 75000, and -15 s brings it back to 60000.
        assertTrue(AppHost.waitFor(() -> near(fm.getCurrentPosition(), 75000), 15000));
        player.findViewById(R.id.iv_back_15).performClick();
        assertTrue(AppHost.waitFor(() -> near(fm.getCurrentPosition(), 60000), 15000));

        // next, then previous: the first audio goes on from where it was left
        player.findViewById(R.id.iv_next).performClick();
        assertTrue(AppHost.waitFor(() -> audioId() == 1402 && status() == 2, 15000));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(player).contains("第2回"), 15000));
        player.findViewById(R.id.iv_previous).performClick();
        assertTrue(AppHost.waitFor(() -> audioId() == 1401 && status() == 2, 15000));
        // Going back to 1401 resumes at or after the 60000 ms where it was left, and the resume
        // toast shows.
        assertTrue(String.valueOf(fm.getCurrentPosition()), fm.getCurrentPosition() >= 60000);
        assertEquals("从上次收听的位置继续播放", ShadowToast.getTextOfLatestToast());
    }

    /** The mini player, the notification's buttons and the media keys reach the same service. */
    @Test
    public void miniPlayerNotificationAndMediaKeys() {
        Activity detail = openProgram("4", "第8回");
        play(detail, "第8回");
        // another episode of the page while one plays: the new play list replaces the old one
        play(detail, "第7回");
        // The second tap leaves 1407 current, so the play list built from that tap replaced the
        // first one.
        assertEquals(1407, audioId());
        TextView mini = (TextView) detail.findViewById(R.id.tv_miniplayer_title);
        assertTrue(AppHost.waitFor(() -> mini.getText().toString().equals("第7回 单刀赴会"), 15000));
        detail.findViewById(R.id.iv_miniplayer_play).performClick();
        assertTrue(AppHost.waitFor(() -> status() == 3, 15000));
        detail.findViewById(R.id.iv_miniplayer_play).performClick();
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));

        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification 1331 is inflated from its bigContentView so that its buttons
        // can be clicked like views.
        View big = shadowOf(nm).getNotification(1331).bigContentView.apply(AppHost.app(), null);
        assertEquals("第7回 单刀赴会", ((TextView) big.findViewById(R.id.title)).getText().toString());
        big.findViewById(R.id.pause).performClick();
        assertTrue(AppHost.waitFor(() -> status() == 3, 15000));
        big.findViewById(R.id.play).performClick();
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
        big.findViewById(R.id.next).performClick();
        // Next from 1407 goes to 1406, so this play list runs from newer episodes to older ones;
        // previous below returns to 1407.
        assertTrue(AppHost.waitFor(() -> audioId() == 1406 && status() == 2, 15000));
        assertTrue(AppHost.waitFor(() -> mini.getText().toString().equals("第6回 赤壁之战"), 15000));

        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertTrue(AppHost.waitFor(() -> audioId() == 1407 && status() == 2, 15000));
        // A key's ACTION_UP is ignored; the 300 ms wait gives it time to act wrongly before the
        // check.
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        AppHost.waitFor(() -> false, 300);
        assertEquals("a key's release does nothing", 2, status());
        // HEADSETHOOK toggles from playing to paused; MEDIA_PLAY resumes, and MEDIA_STOP takes the
        // status to 0 and removes notification 1331.
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(AppHost.waitFor(() -> status() == 3, 15000));
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(AppHost.waitFor(() -> status() == 0, 15000));
        assertNull("stopping takes the notification away", shadowOf(nm).getNotification(1331));
    }

    /** A call takes the focus for a while (playback pauses and comes back), another app for good, the headset goes. */
    @Test
    public void focusLossAndHeadsetPause() {
        Activity detail = openProgram("4", "第8回");
        play(detail, "第8回");
        AudioManager am = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // The listener from the service's last focus request; calls on it are checked right away,
        // without waiting.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(3, status());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(2, status());
        // A lasting loss pauses, and the gain that follows does not resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(3, status());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("after a lasting loss the user starts again", 3, status());

        // Playback is resumed before each headset case so that there is something to pause.
        resume(detail);
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        AppHost.waitFor(() -> false, 300);
        assertEquals("a plug event without a state is no unplugging", 2, status());
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(AppHost.waitFor(() -> status() == 3, 15000));
        resume(detail);
        // ACTION_AUDIO_BECOMING_NOISY must pause as well.
        AppHost.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(AppHost.waitFor(() -> status() == 3, 15000));
    }

    /** Audios end: the next one follows; the last one ends the play list; next at the end stays. */
    @Test
    public void endOfAudioAndOfList() {
        // Audios are 3000 ms long here, so each one ends within the waits.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        Activity detail = openProgram("4", "第8回");
        ListView list = (ListView) detail.findViewById(R.id.listview);
        // Selecting the last row on each poll scrolls the list so later rows can show, until 第1回
        // is present.
        assertTrue(AppHost.waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return AppHost.texts(detail).contains("第1回");
        }, 15000));
        Activity player = play(detail, "第2回");
        assertEquals(1402, audioId());
        // 1402 ends after 3 s and 1401 follows by itself, again newer to older.
        assertTrue(AppHost.waitFor(() -> audioId() == 1401 && status() == 2, 15000));
        player.findViewById(R.id.iv_next).performClick();
        // runServices lets the service handle the next request before the toast is read; at the
        // last audio, next shows 已经是最后一个了 and keeps 1401.
        AppHost.runServices();
        assertEquals("已经是最后一个了", ShadowToast.getTextOfLatestToast());
        assertEquals(1401, audioId());
        // When 1401 ends as well, the status falls to 0 and 1401 stays the current audio.
        assertTrue(AppHost.waitFor(() -> status() == 0, 15000));
        assertEquals(1401, audioId());
    }

    /** A program of play order 2 queues oldest first, also at a second tap on its page: the newest is the last. */
    @Test
    public void playOrderTwoQueuesOldestFirstEveryTap() {
        Activity detail = openProgram("1", "第23集");
        play(detail, "第22集");
        // Tapping 第23集 after 第22集 rebuilds the queue oldest first again, so 1123 is last and next
        // keeps it.
        Activity player = play(detail, "第23集");
        assertEquals(1123, audioId());
        player.findViewById(R.id.iv_next).performClick();
        AppHost.runServices();
        assertEquals("已经是最后一个了", ShadowToast.getTextOfLatestToast());
        assertEquals(1123, audioId());
    }

    /** On a mobile network with the prompt on, playing waits for the user's yes, once. */
    @Test
    public void mobileNetworkPrompt() {
        // Turns the prompt setting on and reports the active network as a connected mobile one.
        DictionaryUtils.getInstance().putBoolean("mobile_Play_tip", true);
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Activity detail = openProgram("4", "第8回");
        ListView list = (ListView) detail.findViewById(R.id.listview);
        clickRow(list, "第8回");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Choosing no must leave no player and start no activity.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(() -> false, 300);
        assertNull("nothing plays after no", service().getFMMediaPlayer());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        clickRow(list, "第8回");
        AlertDialog yes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The second tap shows a new dialog, so the no did not count as the once-only answer.
        assertNotSame(ask, yes);
        yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idleFor(50) gives the yes handler time to start PlayerActivity before AppHost.next is
        // read.
        AppHost.idleFor(50);
        assertTrue(AppHost.next() instanceof PlayerActivity);
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
        assertTrue(Const.playNetAlertAlready);
        clickRow(list, "第8回");
        // After yes the flag is set and a third tap shows no new dialog; the row of the audio
        // already playing opens the player and leaves status 2.
        assertSame("asked only once", yes, ShadowAlertDialog.getLatestDialog());
        assertTrue("the playing audio's row opens the player", AppHost.next() instanceof PlayerActivity);
        assertEquals(2, status());
    }

    // ---- steps ----

    /** The mini player's play button, on a paused audio. */
    private static void resume(Activity detail) {
        // A 100 ms pause first lets earlier events settle before the click.
        AppHost.waitFor(() -> false, 100);
        detail.findViewById(R.id.iv_miniplayer_play).performClick();
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
    }

    /** What Android does with a media key: an ACTION_MEDIA_BUTTON to the receiver the service registered. */
    static void mediaKey(int action, int code) {
        // The intent names MediaButtonReceiver explicitly and carries a KeyEvent built only from
        // the action and the key code.
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(AppHost.app(), MediaButtonReceiver.class));
        i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
        AppHost.app().sendBroadcast(i);
    }

    static boolean near(int pos, int target) {
        // The window is [target, target + 2000): 61500 is near 60000, while 59999 and 62000 are
        // not.
        return pos >= target && pos < target + 2000;
    }

    static int icon(ImageView v) {
        // The resource id Robolectric's drawable shadow records as its source, compared against
        // R.drawable ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }
}
