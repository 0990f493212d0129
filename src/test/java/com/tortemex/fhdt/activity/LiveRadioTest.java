/*
 * Exercises live radio: the live page's recommended, province, local and national lists, the live
 * player, its programme guide and the playing station's notification. setUp resets the shared
 * ExitTimer and makes the play service bindable. It also gives every stream a 120000 ms length
 * with 100 ms preparation. tearDown destroys the service so a station never keeps playing into the
 * next test. The play state is read through PlaySteps' status() and audioId(): 2 is what the tests
 * wait for while a station plays, and 0 after a stop.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ExitTimer;
import com.tortemex.fhdthy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;


import static com.tortemex.fhdt.activity.PlaySteps.audioId;
import static com.tortemex.fhdt.activity.PlaySteps.clickRow;
import static com.tortemex.fhdt.activity.PlaySteps.listWith;
import static com.tortemex.fhdt.activity.PlaySteps.openLive;
import static com.tortemex.fhdt.activity.PlaySteps.service;
import static com.tortemex.fhdt.activity.PlaySteps.status;
import static com.tortemex.fhdt.activity.PlaySteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live radio, from the live page's tabs and lists to the live player and its programme guide. */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest extends ServerTest {

    @Before
    public void setUp() {
        // Clears any sleep timer left by another test, which could otherwise close the app during
        // playback.
        ExitTimer.getInstance().setTime(ExitTimer.EXIT_CANCEL);
        AppHost.bindable(AudioPlayService.class);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 100));
    }

    @After
    public void tearDown() {
        service().onDestroy();
    }

    @Test
    public void recommendedStationPlaysWithItsGuide() {
        Activity live = openLive();
        clickRow(listWith(live.getWindow().getDecorView(), "示例之声"), "示例之声");
        Activity player = AppHost.next();
        assertTrue(String.valueOf(player), player instanceof LiveAudioPlayActivity);
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
        assertEquals(501, audioId());
        assertEquals("http://fm.example/live/501.mp3", service().getFMMediaPlayer().getPlayList().getPlayAudio().getPlayUrl());
        // what is on now and next, and the guide with the running programme marked
        TextView now = (TextView) player.findViewById(R.id.tv_live_now_epg);
        assertTrue(AppHost.waitFor(() -> now.getText().toString().matches("正在播放：.+"), 15000));
        assertTrue(((TextView) player.findViewById(R.id.tv_live_next_epg)).getText().toString().matches("即将播放：.+"));
        // Live playback hides the 15-second forward button.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.iv_forward_15).getVisibility());
        ((View) player.findViewById(R.id.rl_audio_player_program_item).getParent()).performClick();
        assertTrue(AppHost.waitFor(() -> player.findViewById(R.id.epglist) != null
                && texts(player.findViewById(R.id.epglist)).contains("06:00-08:00  新闻早报"), 15000));
        TextView running = null;
        ListView guide = (ListView) player.findViewById(R.id.epglist);
        for (int i = 0; i < guide.getChildCount(); i++) {
            TextView row = (TextView) guide.getChildAt(i);
            // The running programme's row is told apart only by this text colour. If several rows
            // match, the last one wins.
            if (row.getCurrentTextColor() == 0xffe84842) {
                running = row;
            }
        }
        assertNotNull("the running programme is marked", running);
        // The marked row ends with the title in the "now" label once the "正在播放：" prefix is cut.
        // For example, "06:00-08:00  新闻早报" would match "正在播放：新闻早报".
        assertTrue(running.getText() + " / " + now.getText(),
                running.getText().toString().endsWith(now.getText().toString().substring("正在播放：".length())));
        // back closes the guide first, then the player
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(AppHost.waitFor(() -> player.findViewById(R.id.epglist) == null, 15000));
        assertFalse(player.isFinishing());
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        // Closing the player leaves the station playing, with status still 2.
        assertEquals("leaving the player leaves the radio on", 2, status());
    }

    /** The playing station's notification opens the live player with that station's guide. */
    @Test
    public void notificationOpensTheStationsGuide() throws Exception {
        Activity live = openLive();
        clickRow(listWith(live.getWindow().getDecorView(), "示例之声"), "示例之声");
        // The live player is closed right away, so the only way back to the guide is the
        // notification.
        AppHost.next().finish();
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the content intent of notification 1331, which the play service posts. Its target
        // is the next started activity.
        shadowOf(nm).getNotification(1331).contentIntent.send();
        Activity player = AppHost.next();
        ((View) player.findViewById(R.id.rl_audio_player_program_item).getParent()).performClick();
        assertTrue(AppHost.waitFor(() -> player.findViewById(R.id.epglist) != null
                && texts(player.findViewById(R.id.epglist)).contains("06:00-08:00  新闻早报"), 15000));
    }

    /** A live stream has no pause: the button stops it, and pressing it again tunes in anew; next moves to the next station. */
    @Test
    public void stopAndRetuneAndNextStation() {
        Activity live = openLive();
        clickRow(listWith(live.getWindow().getDecorView(), "示例之声"), "示例之声");
        Activity player = AppHost.next();
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
        player.findViewById(R.id.iv_play).performClick();
        // A live stream has no pause: the play button stops it and status drops to 0.
        assertTrue(AppHost.waitFor(() -> status() == 0, 15000));
        // Lets 100 ms pass before pressing play again. The condition never holds.
        AppHost.waitFor(() -> false, 100);
        player.findViewById(R.id.iv_play).performClick();
        // Pressing play again tunes back into the same station, id 501.
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
        assertEquals(501, audioId());
        player.findViewById(R.id.iv_next).performClick();
        // Next switches to a different station; the player then shows that station's name.
        assertTrue(AppHost.waitFor(() -> status() == 2 && audioId() != 501, 15000));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(player).contains("经济之声"), 15000));
    }

    /** The province list leads to that province's stations; the local tab uses the device's province. */
    @Test
    public void provinceAndLocalStations() {
        Activity live = openLive();
        live.findViewById(R.id.shengshitai).performClick();
        Activity cities = AppHost.next();
        assertTrue(cities instanceof LiveListCityActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(cities).contains("广东"), 10000));
        // Choosing the province opens LiveListActivity with only that province's stations, so the
        // recommended station is absent.
        clickRow((ListView) cities.findViewById(R.id.list), "北京");
        Activity beijing = AppHost.next();
        assertTrue(beijing instanceof LiveListActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(beijing).contains("北京交通广播"), 10000));
        assertFalse(AppHost.texts(beijing).contains("示例之声"));

        // The tabs are clicked on the live page itself. Each click opens a new list, taken with
        // AppHost.next.
        live.findViewById(R.id.bendi).performClick();
        Activity local = AppHost.next();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(local).contains("北京交通广播"), 10000));
        live.findViewById(R.id.guojiatai).performClick();
        Activity nation = AppHost.next();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(nation).contains("经济之声"), 10000));
        assertFalse(AppHost.texts(nation).contains("北京交通广播"));
        clickRow((ListView) nation.findViewById(R.id.list), "经济之声");
        assertTrue(AppHost.next() instanceof LiveAudioPlayActivity);
        // The national station is played under id 502.
        assertTrue(AppHost.waitFor(() -> status() == 2 && audioId() == 502, 15000));
    }
}
