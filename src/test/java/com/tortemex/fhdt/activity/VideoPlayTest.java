/*
 * Plays a video screen over paused audio and checks the statistics record that is sent once the
 * screen closes. openVideo calls ActivityHelper.playVideo with a RecordV, then builds
 * VideoPlayActivity from the intent that call started and runs it through setup. prepared yields a
 * MediaPlayer, which the tests hand to the VideoView's listeners as the device's player would.
 * stat searches the decoded statistics for a session string whose vid is the RecordV's vid1, vid2
 * and vid3 joined with underscores.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdthy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

import static com.tortemex.fhdt.activity.PlaySteps.openProgram;
import static com.tortemex.fhdt.activity.PlaySteps.play;
import static com.tortemex.fhdt.activity.PlaySteps.service;
import static com.tortemex.fhdt.activity.PlaySteps.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video plays over the paused audio and reports how it went. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest extends ServerTest {

    /**
     * Used both as the path the view is expected to show and as the data source for prepared.
     */
    private static final String URL = "http://fm.example/video/7.mp4";

    @Before
    public void setUp() {
        AppHost.bindable(AudioPlayService.class);
        // Every source reports 30000 ms; the first test's expected record carries ptime=30, which
        // matches this duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 100));
    }

    @After
    public void tearDown() {
        service().onDestroy();
    }

    /** Opens the video screen as ActivityHelper.playVideo does, from the given screen. */
    private static ActivityController<VideoPlayActivity> openVideo(Activity from) {
        RecordV r = new RecordV();
        // These values produce type=other and vid=other_hpage_7 in the expected records.
        r.setType("other");
        r.setVid1("other");
        r.setVid2("hpage");
        r.setVid3("7");
        ActivityHelper.playVideo(from, URL, "示例视频", r);
        // The started intent is not run by itself, so it is built into a controller and set up;
        // tests keep the controller to pause, stop and destroy the screen later.
        return org.robolectric.Robolectric.buildActivity(VideoPlayActivity.class,
                shadowOf(AppHost.app()).getNextStartedActivity()).setup();
    }

    /** What the device's player does: it prepares the video (or fails) and calls the view's listener. */
    private static MediaPlayer prepared() throws Exception {
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(URL);
        // prepare succeeds because the media info provider set in setUp covers this URL.
        mp.prepare();
        return mp;
    }

    @Test
    public void videoPausesTheAudioAndReportsThePlay() throws Exception {
        Activity player = play(openProgram("4", "第8回"), "第8回");
        ActivityController<VideoPlayActivity> c = openVideo(player);
        VideoPlayActivity video = c.get();
        assertTrue(AppHost.waitFor(() -> status() == 3, 15000));
        VideoView view = (VideoView) video.findViewById(R.id.player_surface);
        ShadowVideoView sv = shadowOf(view);
        assertEquals(URL, sv.getVideoPath());
        assertEquals("示例视频", view.getContentDescription());
        // The loading indicator stays visible until the view's prepared listener has been called.
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_loading).getVisibility());

        // Calling the listener directly plays the part of the device finishing preparation, which
        // hides the loader and starts the view.
        sv.getOnPreparedListener().onPrepared(prepared());
        assertEquals(View.GONE, video.findViewById(R.id.video_loading).getVisibility());
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        // The record is checked only after the screen has been torn down through pause, stop and
        // destroy.
        c.pause().stop().destroy();
        assertTrue(AppHost.waitFor(() -> stat("#v#ptype=rv$vid=other_hpage_7$type=other$yn=yes$pdur=$ptime=30"), 15000));
    }

    @Test
    public void failedVideoIsReportedAsFailed() throws Exception {
        ActivityController<VideoPlayActivity> c = openVideo(org.robolectric.Robolectric.setupActivity(Activity.class));
        ShadowVideoView sv = shadowOf((VideoView) c.get().findViewById(R.id.player_surface));
        // The error listener receives an unknown error with an IO detail, so the video never
        // starts.
        sv.getOnErrorListener().onError(prepared(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        c.pause().stop().destroy();
        // A failed video is reported with yn=no and ptime=0.
        assertTrue(AppHost.waitFor(() -> stat("$vid=other_hpage_7$type=other$yn=no$pdur=$ptime=0"), 15000));
    }

    private static boolean stat(String session) {
        for (String q : StubServer.get().statistics()) {
            // Each query is decoded before the search, because the session strings contain
            // characters such as '#' and '$' that are encoded in the raw query.
            if (URLDecoder.decode(q, StandardCharsets.UTF_8).contains(session)) {
                return true;
            }
        }
        return false;
    }
}
