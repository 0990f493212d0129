/*
 * Robolectric tests that start MainActivity, open the chart screen from the Mine tab and act on
 * song rows: preview play and pause, leaving while an address loads, unpaid orders, and a paid
 * full-song download that then shows in the downloads screen. The helpers work on the view tree.
 * find searches depth first for the first view of a class, row finds a list child by its song
 * name, and clickPopup opens a row's popup and presses one of its buttons. Sdk.setPaid is global,
 * so the paid test resets it in finally.
 */
package com.lanrivan.migumusiclist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmsc.cmmusic.common.Sdk;
import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.activity.MainActivity;
import com.tortemex.fhdt.activity.MiGuDownloadActivity;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab's music row opens the chart screen (MiguActivity1) over the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MiguChartTest extends ServerTest {

    /**
     * The shadow media player is given media info for this URL, so the chart must request exactly
     * this address for the play checks to pass.
     */
    private static final String PREVIEW = "http://fm.example/migu/preview/60000000002.mp3";

    /** The Mine tab's row as the app shows it, clicked; returns the chart screen once its songs are listed. */
    private static MiguActivity1 openChart(MainActivity main) {
        // Waits up to 15 seconds for the Mine tab's row to exist before clicking it.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.migu) != null, 15000));
        main.findViewById(R.id.migu).performClick();
        Activity a = AppHost.next();
        assertTrue(String.valueOf(a), a instanceof MiguActivity1);
        // Waiting for the last song's row means the list has loaded; on failure the message lists
        // the screen's texts.
        assertTrue(AppHost.texts(a), AppHost.waitFor(() -> row(a, "远方来信") != null, 15000));
        return (MiguActivity1) a;
    }

    private static MainActivity main() {
        AppHost.bindable(AudioPlayService.class);
        return AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
    }

    private static View row(Activity a, String song) {
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        // A ListView's children are only the rows currently laid out, so a row that is not on
        // screen gives null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.song_name);
            if (name != null && song.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first in child order, so the first match wins; the back test relies on the title's
        // image being the first ImageView found.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private static void clickPopup(Activity a, String song, int button) {
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        View row = row(a, song);
        // The position is taken from the found row, so the item click hits the song that was
        // matched by name.
        list.performItemClick(row, list.getPositionForView(row), 0);
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Makes sure the popup belongs to the clicked song before its button is pressed.
        assertEquals(song, ((TextView) popup.getContentView().findViewById(R.id.song_name)).getText().toString());
        popup.getContentView().findViewById(button).performClick();
    }

    private static String dialogAfter(AlertDialog before) {
        // Skips progress dialogs and waits for a dialog other than before; with before null, any
        // dialog counts.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 15000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "title:message", or null when no new dialog appeared within the wait.
        return d == before ? null : shadowOf(d).getTitle() + ":" + shadowOf(d).getMessage();
    }

    @Test
    public void chartListsCatalogueSongsAndPreviewPlays() {
        MiguActivity1 chart = openChart(main());
        String texts = AppHost.texts(chart);
        // Songs and singers must all be listed in this order.
        assertTrue(texts, texts.contains("清晨的风 | 示例歌手甲 | 城市灯火 | 示例歌手乙 | 远方来信 | 示例乐队"));
        // A title that is not in this chart must not be listed.
        assertFalse("only the app's chart", texts.contains("夏夜"));

        // A 30-second media entry for PREVIEW lets the shadow player prepare and start that
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PREVIEW), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Reads the screen's own player, so the checks apply to the instance the activity drives.
        MediaPlayer player = ReflectionHelpers.getField(chart, "mMediaPlayer");
        row(chart, "城市灯火").findViewById(R.id.control_button).performClick();
        // Playback begins only after the preview address is fetched, so the state is polled.
        assertTrue(AppHost.waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED, 15000));
        assertEquals(DataSource.toDataSource(PREVIEW), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // the same button again pauses: the player stops and is reset
        row(chart, "城市灯火").findViewById(R.id.control_button).performClick();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }

    /** Back on the title while a row's preview address is still on its way closes the chart without a crash. */
    @Test
    public void backBeforePreviewArrivesClosesQuietly() {
        MiguActivity1 chart = openChart(main());
        // Starts fetching the preview address; the back click below comes before it arrives.
        row(chart, "城市灯火").findViewById(R.id.control_button).performClick();
        find(chart.getWindow().getDecorView(), ImageView.class).performClick();
        assertTrue(chart.isFinishing());
        // the address arrives once the main looper turns, and its progress dialog closes
        assertTrue(AppHost.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("正在获取音乐地址"), 15000));
    }

    /** Ring, full song and ring-back from a row's popup answer unpaid; nothing is downloaded. */
    @Test
    public void rowOrdersAnswerUnpaidAndSaveNothing() {
        MiguActivity1 chart = openChart(main());
        clickPopup(chart, "清晨的风", R.id.buy_fullsong);
        // Passing null accepts the first dialog that is not a progress dialog.
        assertEquals("下载全曲:获取歌曲地址失败！", dialogAfter(null));
        // Each later order passes the previous dialog, so its result must come from a new one.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        clickPopup(chart, "清晨的风", R.id.buy_ring);
        assertEquals("下载振铃:获取歌曲地址失败！", dialogAfter(last));
        last = ShadowAlertDialog.getLatestAlertDialog();
        clickPopup(chart, "清晨的风", R.id.buy_color_ring);
        assertEquals("彩铃业务:彩铃开通失败！", dialogAfter(last));
        // Unpaid orders must leave the cache directory empty.
        assertEquals(0, MiguFileCacheUtils.getCacheDir(AppHost.app()).list().length);
    }

    /** Only when the SDK answers paid (a test's own call) does the full song reach MiguDownloadManager and the Mine tab's downloads row. */
    @Test
    public void paidFullSongIsSavedAndListedInDownloads() throws Exception {
        MainActivity main = main();
        MiguActivity1 chart = openChart(main);
        // Set after the chart opens and undone in finally, since it would otherwise change later
        // tests.
        Sdk.setPaid(true);
        File saved;
        try {
            clickPopup(chart, "远方来信", R.id.buy_fullsong);
            saved = new File(MiguFileCacheUtils.getCacheDir(AppHost.app()), "60000000003.mp3");
            assertEquals("下载全曲:已下载到：" + saved.getPath(), dialogAfter(null));
            assertTrue(saved.length() > 0);
            // The saved file must match what the full-song URL serves, byte for byte.
            byte[] served = new java.net.URL("http://fm.example/migu/full/60000000003.mp3").openStream().readAllBytes();
            assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        } finally {
            Sdk.setPaid(false);
        }
        // Finishing the chart returns to MainActivity, whose downloads row is clicked next.
        chart.finish();
        main.findViewById(R.id.rl_migu_download).performClick();
        Activity downloads = AppHost.next();
        assertTrue(String.valueOf(downloads), downloads instanceof MiGuDownloadActivity);
        // The saved file name appears once the downloads list has loaded.
        assertTrue(AppHost.texts(downloads), AppHost.waitFor(() -> AppHost.texts(downloads).contains("60000000003.mp3"), 15000));
        // its row's button plays the saved file
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        row(downloads, "60000000003.mp3").findViewById(R.id.control_button).performClick();
        // Checked right after the click with no wait, so playback of the saved file is expected to
        // start at once.
        MediaPlayer player = ReflectionHelpers.getField(downloads, "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }
}
