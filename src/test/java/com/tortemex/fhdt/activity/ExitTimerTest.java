/*
 * Tests the sleep timer through the ExitTimer singleton, the timer screen's rows and the exit
 * intent the app starts. setUp and tearDown both reset the singleton to EXIT_CANCEL because its
 * state outlives a test. setUp also builds MainActivity beneath everything, so the exit intent can
 * be delivered to it with newIntent. exitIntent() drains the started-activity queue until it finds
 * an intent with MainActivity.APP_EXIT and caches it in a field. JUnit makes a new instance per
 * test, so the cache starts empty each time.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.ExitTimer;
import com.tortemex.fhdthy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;


import static com.tortemex.fhdt.activity.PlaySteps.audioId;
import static com.tortemex.fhdt.activity.PlaySteps.clickRow;
import static com.tortemex.fhdt.activity.PlaySteps.openProgram;
import static com.tortemex.fhdt.activity.PlaySteps.play;
import static com.tortemex.fhdt.activity.PlaySteps.service;
import static com.tortemex.fhdt.activity.PlaySteps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer, after some minutes or after the audio that plays. */
@RunWith(RobolectricTestRunner.class)
public class ExitTimerTest extends ServerTest {

    /**
     * The home screen's controller, needed to deliver the exit intent through newIntent and then
     * check that the activity finishes.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // The timer is a shared singleton, so a time left by another test would otherwise close
        // the app mid-test.
        ExitTimer.getInstance().setTime(ExitTimer.EXIT_CANCEL);
        AppHost.bindable(AudioPlayService.class);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 100));
        // the app's home screen is open below everything, as after a start
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        ExitTimer.getInstance().setTime(ExitTimer.EXIT_CANCEL);
        service().onDestroy();
    }

    /** The player's "more" opens the timer; after 10 minutes the app closes and playback stops. */
    @Test
    public void tenMinutesThenTheAppCloses() {
        Activity player = play(openProgram("4", "第8回"), "第8回");
        player.findViewById(R.id.iv_more).performClick();
        Activity timer = AppHost.next();
        assertTrue(timer instanceof ExitTimerActivity);
        ListView rows = (ListView) timer.findViewById(R.id.exit_listview);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(timer).contains("90分钟后"), 15000));
        clickRow(rows, "10分钟后");
        assertEquals("10分钟后停止播放", ShadowToast.getTextOfLatestToast());
        // The exit time is kept in milliseconds: the "10分钟后" row gives 10 × 60 × 1000 = 600000.
        assertEquals(600000, ExitTimer.getInstance().getExitTime());
        AppHost.idleFor(5000);
        // After 5000 ms of a 600000 ms countdown the row reads "09:5x", so only the prefix is
        // matched.
        assertTrue(AppHost.texts(timer), AppHost.waitFor(() -> AppHost.texts(timer).contains("10分钟后 | 09:5"), 15000));

        // tapping the chosen time again takes the timer off; choosing it again sets it anew
        clickRow(rows, "10分钟后");
        assertEquals(ExitTimer.EXIT_CANCEL, ExitTimer.getInstance().getExitTime());
        assertEquals("已取消定时关闭", ShadowToast.getTextOfLatestToast());
        // A full 600000 ms with the timer off must start no exit intent.
        AppHost.idleFor(600000);
        assertNull("no exit once cancelled", exitIntent());
        clickRow(rows, "10分钟后");

        // The timer is chosen again and 601000 ms pass, 1 s more than the 600000 ms, so the time
        // is surely up.
        AppHost.idleFor(601000);
        assertNotNull("the app closes when the time is up", exitIntent());
        main.newIntent(exitIntent());
        assertTrue(main.get().isFinishing());
        // Closing the app must also stop AudioPlayService, and the timer is back to EXIT_CANCEL
        // afterwards.
        Intent stopped = shadowOf(AppHost.app()).getNextStoppedService();
        assertEquals(AudioPlayService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(ExitTimer.EXIT_CANCEL, ExitTimer.getInstance().getExitTime());
    }

    /** "After this audio": the audio ends and the app closes instead of going on to the next one. */
    @Test
    public void afterThisAudio() {
        // A 5000 ms audio, so the episode ends well inside the 10000 ms wait below.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        Activity player = play(openProgram("4", "第8回"), "第8回");
        player.findViewById(R.id.iv_more).performClick();
        Activity timer = AppHost.next();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(timer).contains("播完当前声音"), 15000));
        clickRow((ListView) timer.findViewById(R.id.exit_listview), "播完当前声音");
        assertEquals("播放完当前声音后关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(ExitTimer.EXIT_PLAY, ExitTimer.getInstance().getExitTime());
        // Waits until either the app exits or another audio starts. The next two assertions then
        // tell these two outcomes apart.
        assertTrue(AppHost.waitFor(() -> exitIntent() != null || audioId() != 1408, 10000));
        // The audio id stays the one that was playing, so no next episode started.
        assertEquals("no next audio", 1408, audioId());
        assertNotNull("the app closes when the audio ends", exitIntent());
        main.newIntent(exitIntent());
        assertTrue(main.get().isFinishing());
    }

    /** "After this audio" needs an on-demand audio that plays: not with nothing, not with a live station. */
    @Test
    public void afterThisAudioNeedsAnAudio() {
        // A bare activity with nothing playing: "after this audio" is refused and the timer stays
        // at EXIT_CANCEL.
        ActivityHelper.toExitTimer(Robolectric.setupActivity(Activity.class));
        Activity timer = AppHost.next();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(timer).contains("播完当前声音"), 15000));
        clickRow((ListView) timer.findViewById(R.id.exit_listview), "播完当前声音");
        assertEquals("当前没有正在播放的声音", ShadowToast.getTextOfLatestToast());
        assertEquals(ExitTimer.EXIT_CANCEL, ExitTimer.getInstance().getExitTime());

        Activity live = PlaySteps.openLive();
        clickRow(PlaySteps.listWith(live.getWindow().getDecorView(), "示例之声"), "示例之声");
        AppHost.next();
        // The station is playing once status() reaches 2, the value these tests wait for once
        // playback runs.
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
        ActivityHelper.toExitTimer(live);
        Activity timer2 = AppHost.next();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(timer2).contains("播完当前声音"), 15000));
        clickRow((ListView) timer2.findViewById(R.id.exit_listview), "播完当前声音");
        assertEquals("直播不能设置播完关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(ExitTimer.EXIT_CANCEL, ExitTimer.getInstance().getExitTime());
        // After the refusal the timer screen stays open.
        assertFalse(timer2.isFinishing());
    }

    /**
     * Cached exit intent. Once found it is returned on every later call, because the activities it
     * has drained from the queue are not put back.
     */
    private Intent exitIntent;

    /** The MainActivity intent with appExit that ActivityHelper.exit starts, if one was started. */
    private Intent exitIntent() {
        Intent i;
        // Pops started intents until one carries APP_EXIT or the queue is empty. Intents without
        // the flag are discarded along the way.
        while (exitIntent == null && (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            if (i.getBooleanExtra(MainActivity.APP_EXIT, false)) {
                exitIntent = i;
            }
        }
        return exitIntent;
    }
}
