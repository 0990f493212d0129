/*
 * Drives the audio player's share sheet end to end: each test plays the first episode of program
 * "1", opens the sheet from the player's share button, picks a platform and then checks the toast,
 * the parameters recorded in Platform.SENT and the statistics the stub server received. fresh
 * clears Platform.SENT before every test, so index 0 is always this test's own share, and
 * stopPlaying destroys the playback service after each test. The WeChat test points the stubs.dir
 * property at a directory with an empty identities file and restores the earlier value in a
 * finally block, so later tests see the usual setup.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdthy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.sharesdk.framework.Platform;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ServerTest {

    @Before
    public void fresh() {
        AppHost.bindable(AudioPlayService.class);
        // Every data source gets the same fixed MediaInfo, so the player can prepare without real
        // media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 100));
        // SENT builds up across shares, so without this SENT.get(0) and the later size check of 1
        // could pick up an earlier test's share.
        Platform.SENT.clear();
    }

    @After
    public void stopPlaying() {
        // Without this, playback started by one test would still be running in the service when
        // the next test begins.
        PlaySteps.service().onDestroy();
    }

    /** The playing audio's share sheet, as the player's share button opens it. */
    private static DialogFragment shareSheet(Activity player) {
        player.findViewById(R.id.iv_share).performClick();
        // The sheet is found by its fragment tag "programshare", and the same lookup returns it
        // once the wait is over.
        AppHost.waitFor(() -> ((PlayerActivity) player).getSupportFragmentManager().findFragmentByTag("programshare") != null, 15000);
        return (DialogFragment) ((PlayerActivity) player).getSupportFragmentManager().findFragmentByTag("programshare");
    }

    private static Activity playFirstEpisode() {
        Activity detail = PlaySteps.openProgram("1", "第23集");
        // Clicking sort is what brings 第1集 into the list; the wait confirms it is shown before
        // PlaySteps.play starts it.
        detail.findViewById(R.id.sort).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(detail).contains("第1集"), 10000));
        return PlaySteps.play(detail, "第1集");
    }

    /** The player's share → Weibo → the editable text is posted with the link; the share is counted. */
    @Test
    public void shareTheAudioToWeibo() throws Exception {
        Activity player = playFirstEpisode();
        shareSheet(player).getDialog().findViewById(R.id.sina).performClick();
        // The Weibo button opens an edit screen, ShareContentActivity, before anything is sent.
        ShareContentActivity edit = (ShareContentActivity) AppHost.next();
        EditText text = (EditText) edit.findViewById(R.id.share_content_edittxt);
        // The text is filled in beforehand, beginning with the episode title and ending with the
        // program name in parentheses.
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("我正在听“第1集"));
        assertTrue(text.getText().toString(), text.getText().toString().endsWith(" 城南旧事）"));
        text.setText("  好听！  ");
        edit.findViewById(R.id.share_submit_btn).performClick();
        assertTrue(AppHost.waitFor(edit::isFinishing, 15000));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // Each SENT entry is an array holding the platform name at index 0 and the ShareParams at
        // index 2.
        Platform.ShareParams sent = (Platform.ShareParams) Platform.SENT.get(0)[2];
        assertEquals("SinaWeibo", Platform.SENT.get(0)[0]);
        assertTrue(sent.text, sent.text.startsWith("好听！ http://") && sent.text.contains("s=sinawb"));
        // The statistics are URL-encoded query strings, so each one is decoded before the plain
        // session string is searched for.
        assertTrue(AppHost.waitFor(() -> StubServer.get().statistics().stream()
                .anyMatch(q -> URLDecoder.decode(q, StandardCharsets.UTF_8).contains("#ts#ptype=ra$vid=1101$share=sinawb")), 15000));
    }

    /** WeChat gets the audio as music with its play URL; without a WeChat client the user is told so. */
    @Test
    public void wechatMusicShareAndMissingClient() throws Exception {
        Activity player = playFirstEpisode();
        // This button sends straight away, with no edit screen, so only the toast is awaited.
        shareSheet(player).getDialog().findViewById(R.id.wx_session).performClick();
        assertTrue(AppHost.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 15000));
        Platform.ShareParams music = (Platform.ShareParams) Platform.SENT.get(0)[2];
        // The share goes out as music: musicUrl points at the mp3 file, and url is the page link
        // marked s=wxf.
        assertEquals(Platform.SHARE_MUSIC, music.shareType);
        assertTrue(music.musicUrl, music.musicUrl.endsWith(".mp3"));
        assertTrue(music.url, music.url.contains("s=wxf"));

        // a device without WeChat: no WeChat identity for the stand-in
        File dir = Files.createTempDirectory("nowechat").toFile();
        // An empty identities file leaves no WeChat identity, which the app reports as WeChat not
        // being installed.
        Files.writeString(new File(dir, "sharesdk-identities.json").toPath(), "{}");
        // setProperty returns the previous value, which is kept here so it can be put back
        // afterwards.
        String stubs = System.setProperty("stubs.dir", dir.getPath());
        try {
            shareSheet(player).getDialog().findViewById(R.id.wx_friends).performClick();
            assertTrue(AppHost.waitFor(() -> "您未安装微信".equals(ShadowToast.getTextOfLatestToast()), 15000));
            // The size stays at 1, so the failed attempt added nothing after the first share.
            assertEquals(1, Platform.SENT.size());
        } finally {
            // Clearing is needed when there was no previous value, because System.setProperty
            // throws NullPointerException on a null value.
            if (stubs == null) System.clearProperty("stubs.dir");
            else System.setProperty("stubs.dir", stubs);
        }
    }
}
