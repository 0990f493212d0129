/*
 * Exercises the download manager end to end against the stub server and a local HTTP server: batch
 * downloads from a program, pausing and resuming with HTTP ranges, stream choice, repeated
 * requests, failed downloads, and storage checks during writing. Each test drives real activities
 * started through ActivityHelper, then checks the manager's stored rows, the files on disk and the
 * text the download screens show. Expected bytes are fetched straight from the same URLs, and
 * SlowAudio records every Range header so resumes can be checked by their start offset. Status
 * codes are compared as the manager stores them; status() returns -1 when nothing is downloading.
 */
package com.tortemex.fhdt.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.activity.BatchDownloadActivity;
import com.tortemex.fhdt.activity.DownloadActivity;
import com.tortemex.fhdt.activity.DownloadAudioActivity;
import com.tortemex.fhdt.activity.ProgramDetailActivity;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.DownloadAudio;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends ServerTest {

    /** Batch download into the storage folder, the downloaded tab, the program's audios, playing one from its file, deleting. */
    @Test
    public void batchDownloadEndsInStorageFolderAndPlaysFromFile() throws Exception {
        // Playing a downloaded audio needs the service; the media provider records every data
        // source the player is given, which later proves the tapped audio was played from its
        // local file.
        AppHost.bindable(AudioPlayService.class);
        List<DataSource> played = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // A bare activity serves only as the starting context for ActivityHelper navigation.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHelper.toBatchDownload(host, "1", Const.PROGRAM_ORDER_TYPE_DEFAULT, "http://fm.example/img/p1_100x100.png");
        BatchDownloadActivity batch = (BatchDownloadActivity) AppHost.next();
        ListView list = (ListView) batch.findViewById(R.id.batch_listview);
        // More than two episodes must load before the first two are picked.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 10000));
        String first = ((DemandAudio) list.getAdapter().getItem(0)).getTitle();
        String second = ((DemandAudio) list.getAdapter().getItem(1)).getTitle();
        // Selecting positions 0 and 1 makes the button count the picks, so it reads 下载(2).
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertEquals("下载(2)", ((TextView) batch.findViewById(R.id.tv_delete)).getText().toString());
        batch.findViewById(R.id.tv_delete).performClick();
        // on a mobile network the app asks before downloading
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The batch screen closes once the downloads are queued.
        assertTrue(AppHost.waitFor(batch::isFinishing, 15000));

        // Both downloads must finish and be listed under program 1.
        assertTrue(AppHost.waitFor(() -> DownloadManager.getDownloadAudio(1).size() == 2, 15000));
        File folder = new File(StorageManager.currentPath);
        for (DownloadAudio a : DownloadManager.getDownloadAudio(1)) {
            File f = new File(a.filename);
            // Canonical paths are compared so relative segments or links in
            // StorageManager.currentPath do not break the match.
            assertEquals(folder.getCanonicalFile(), f.getParentFile().getCanonicalFile());
            // Each file must match a fresh fetch of its URI byte for byte, and totalByte must
            // equal the file's size.
            assertArrayEquals(fetch(a.uri), Files.readAllBytes(f.toPath()));
            assertEquals(f.length(), a.totalByte);
            assertEquals("http://fm.example/img/p1_100x100.png", a.logo);
        }

        ActivityHelper.toDownload(host);
        DownloadActivity downloads = (DownloadActivity) AppHost.next();
        // On failure the message is the screen's full text, showing what was rendered instead.
        assertTrue(AppHost.texts(downloads), AppHost.waitFor(() -> AppHost.texts(downloads).contains("已下载2个节目"), 15000));
        assertTrue(AppHost.texts(downloads).contains("城南旧事"));
        ListView programs = (ListView) downloads.findViewById(R.id.downloaded_listview);
        // the header row opens nothing
        programs.performItemClick(null, 0, 0);
        assertNull(AppHost.next());
        // Position 1, the first program row, opens that program's audio list, which must show both
        // picked titles.
        programs.performItemClick(null, 1, 1);
        DownloadAudioActivity audios = (DownloadAudioActivity) AppHost.next();
        String shown = AppHost.texts(audios);
        assertTrue(shown, shown.contains("城南旧事") && shown.contains("节目2") && shown.contains(first) && shown.contains(second));

        ListView audioList = (ListView) audios.findViewById(R.id.download_audio_listview);
        DownloadAudio tapped = (DownloadAudio) audioList.getAdapter().getItem(0);
        audioList.performItemClick(null, 0, 0);
        // A recorded source equal to DataSource.toDataSource of the file path shows playback used
        // the local file.
        assertTrue(AppHost.waitFor(() -> played.contains(DataSource.toDataSource(tapped.filename)), 15000));

        // Edit mode, select all, delete: program 1's rows go empty, the screen's count drops to
        // 节目0, and the file played above is removed from disk.
        audios.findViewById(R.id.actionbar_edit).performClick();
        audios.findViewById(R.id.tv_select_all).performClick();
        audios.findViewById(R.id.tv_delete).performClick();
        assertTrue(AppHost.waitFor(() -> DownloadManager.getDownloadAudio(1).isEmpty(), 15000));
        assertTrue(AppHost.waitFor(() -> AppHost.texts(audios).contains("节目0"), 15000));
        assertFalse(new File(tapped.filename).exists());
    }

    /** A download paused while running keeps its part on disk and resumes from there to the same file. */
    @Test
    public void pausedDownloadResumesToTheSameEnd() throws Exception {
        // The reference bytes come from the stub server; SlowAudio serves the same bytes and
        // stalls after half of them.
        byte[] full = fetch("http://fm.example/audio/1201.mp3");
        SlowAudio slow = new SlowAudio(full, true);
        try {
            // Program 2, audio 1201, with SlowAudio's URL as its only stream.
            DownloadManager.download(AppHost.app(), audio(1201, 2, "长安十二时辰", "第1集 巳正", slow.url));
            // Waits until at least half the bytes are on disk, the half SlowAudio sends before
            // blocking on release.
            assertTrue(AppHost.waitFor(() -> {
                DownloadAudio row = DownloadManager.getDownloadingAudio().isEmpty() ? null : DownloadManager.getDownloadingAudio().get(0);
                return row != null && row.filename != null && new File(row.filename).length() >= full.length / 2;
            }, 10000));
            // The row id is kept because the row is looked up again after pausing.
            long id = DownloadManager.getDownloadingAudio().get(0)._id;

            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            ActivityHelper.toDownloadIng(host);
            DownloadActivity downloads = (DownloadActivity) AppHost.next();
            assertTrue(AppHost.texts(downloads), AppHost.texts(downloads).contains("第1集 巳正") && AppHost.texts(downloads).contains("正在下载"));
            ListView rows = (ListView) downloads.findViewById(R.id.downloading_listview);
            // Clicking the running download's row pauses it.
            rows.performItemClick(null, 1, 1);
            assertTrue(AppHost.waitFor(() -> AppHost.texts(downloads).contains("已暂停"), 15000));
            // with nothing left running, the bar offers to start all
            assertEquals("全部开始", ((TextView) downloads.findViewById(R.id.downloading_tv)).getText().toString());
            // The pause gets time to take effect before SlowAudio is released; it then sends 4096
            // more bytes and waits 3 s, and firstDone fires when that first request ends.
            Thread.sleep(600);
            slow.release.countDown();
            assertTrue(slow.firstDone.await(10, TimeUnit.SECONDS));
            DownloadAudio paused = DownloadManager.getDownloadingAudio(id);
            // The paused row is stored with status 193, and its part lies between half the file
            // and all of it: for a 10000-byte file, 5000 to 9999 bytes.
            assertEquals(193, paused.status);
            long part = new File(paused.filename).length();
            assertTrue(part + " of " + full.length, part >= full.length / 2 && part < full.length);

            // Clicking the paused row resumes it, and the download completes under program 2.
            rows.performItemClick(null, 1, 1);
            assertTrue(AppHost.waitFor(() -> DownloadManager.getDownloadAudio(2).size() == 1, 10000));
            DownloadAudio done = DownloadManager.getDownloadAudio(2).get(0);
            assertArrayEquals(full, Files.readAllBytes(new File(done.filename).toPath()));
            // totalByte is the real length even though audio() declares a size of 100.
            assertEquals(full.length, done.totalByte);
            // Exactly one ranged request was made, starting at the kept part's length: with 5000
            // bytes kept it reads bytes=5000-.
            assertEquals(Collections.singletonList("bytes=" + part + "-"), slow.ranges);
            assertTrue(AppHost.waitFor(() -> AppHost.texts(downloads).contains("已下载1个节目"), 15000));
            assertFalse(AppHost.texts(downloads).contains("已暂停"));
        } finally {
            // stop() also releases a handler still waiting, so a failed assertion does not leave
            // it blocked.
            slow.stop();
        }
    }

    /**
     * A single download from the program's episode list takes the stream the settings chose; asking
     * again for a stored audio adds nothing; a failed download shows its error, is retried from the
     * downloading tab, and is deleted there.
     */
    @Test
    public void streamChoiceDuplicatesAndFailures() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Tapping rl_download_good picks the stream whose URI ends in _high.mp3, as checked below.
        ActivityHelper.toStreamChoiceActivity(host);
        AppHost.next().findViewById(R.id.rl_download_good).performClick();

        ActivityHelper.toProgramDetail(host, "4", new RecordV());
        ProgramDetailActivity detail = (ProgramDetailActivity) AppHost.next();
        ListView episodes = (ListView) detail.findViewById(R.id.listview);
        // Waits for a row with an enabled download button, then confirms the dialog its click
        // raises.
        assertTrue(AppHost.waitFor(() -> downloadButton(episodes) != null, 10000));
        downloadButton(episodes).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> DownloadManager.getDownloadAudio(4).size() == 1, 10000));
        DownloadAudio done = DownloadManager.getDownloadAudio(4).get(0);
        assertTrue(done.uri, done.uri.endsWith("_high.mp3"));
        String path = new URL(done.uri).getPath();
        // Asks again for the stored audio; a waitFor whose condition never holds serves as a 500
        // ms pause for any work the call might start.
        DownloadManager.download(host, done.demandAudio);
        AppHost.waitFor(() -> false, 500);
        assertEquals(1, DownloadManager.getDownloadAudio(4).size());
        assertTrue(DownloadManager.getDownloadingAudio().isEmpty());
        // The server saw exactly one request for that path, so the repeat fetched nothing; this is
        // counted before fetch() below adds a second request.
        assertEquals(1, StubServer.get().requests().stream().filter(r -> r.endsWith(path)).count());
        assertArrayEquals(fetch(done.uri), Files.readAllBytes(new File(done.filename).toPath()));

        // The stub server does not serve 4999.m4a, so the row stays in the downloading list with
        // status 404.
        DownloadManager.download(host, audio(4999, 4, "三国演义评书", "失传的一回", "http://fm.example/audio/4999.m4a"));
        assertTrue(AppHost.waitFor(() -> !DownloadManager.getDownloadingAudio().isEmpty()
                && DownloadManager.getDownloadingAudio().get(0).status == 404, 15000));
        ActivityHelper.toDownloadIng(host);
        DownloadActivity downloads = (DownloadActivity) AppHost.next();
        assertTrue(AppHost.texts(downloads), AppHost.texts(downloads).contains("失传的一回 | 下载失败"));
        ((ListView) downloads.findViewById(R.id.downloading_listview)).performItemClick(null, 1, 1);
        // Clicking the failed row retried it: the stub server sees a second request and the row
        // again ends at 404.
        assertTrue(AppHost.waitFor(() -> StubServer.get().requests().stream().filter(r -> r.endsWith("/audio/4999.m4a")).count() == 2
                && DownloadManager.getDownloadingAudio().get(0).status == 404, 15000));

        // Deleting all rows in edit mode removes the failed download and leaves program 4's
        // finished one in place.
        downloads.findViewById(R.id.actionbar_edit).performClick();
        downloads.findViewById(R.id.tv_select_all).performClick();
        downloads.findViewById(R.id.tv_delete).performClick();
        assertTrue(AppHost.waitFor(() -> DownloadManager.getDownloadingAudio().isEmpty(), 15000));
        assertTrue(AppHost.waitFor(() -> !AppHost.texts(downloads).contains("失传的一回"), 15000));
        assertEquals(1, DownloadManager.getDownloadAudio(4).size());
    }

    /** Every 1 MB written the folder's card and free space are checked; a stop there is resumed from the downloading tab. */
    @Test
    public void storageIsCheckedEveryMegabyte() throws Exception {
        // 3.5 MB, 3670016 bytes, so writing crosses the 1 MB mark three times.
        byte[] big = new byte[3 * 1024 * 1024 + 512 * 1024];
        for (int i = 0; i < big.length; i++) {
            // A varying byte pattern lets the final comparison catch bytes written at a wrong
            // offset, which all-equal bytes would hide.
            big[i] = (byte) (i * 31 >> 7);
        }
        // Without stalling, a full request gets the whole body and ranged ones get the rest from
        // their offset.
        SlowAudio server = new SlowAudio(big, false);
        try {
            File folder = new File(StorageManager.currentPath);
            // With the card marked removed the first check stops the download at status 199, and
            // the row reads 存储卡不可用.
            ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_REMOVED);
            DownloadManager.download(AppHost.app(), audio(1605, 6, "流行音乐周刊", "第5期 晴天", server.url));
            assertTrue(AppHost.waitFor(() -> status() == 199, 10000));
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            ActivityHelper.toDownloadIng(host);
            DownloadActivity downloads = (DownloadActivity) AppHost.next();
            assertTrue(AppHost.texts(downloads), AppHost.texts(downloads).contains("第5期 晴天 | 存储卡不可用"));
            ListView rows = (ListView) downloads.findViewById(R.id.downloading_listview);

            ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_MOUNTED);
            // Remounted, but with only 2 free and 2 available blocks out of 1000, the retry stops
            // at status 198 and the row reads 存储空间不足.
            ShadowStatFs.registerStats(folder, 1000, 2, 2);
            rows.performItemClick(null, 1, 1);
            assertTrue("status " + status(), AppHost.waitFor(() -> status() == 198, 10000));
            assertTrue(AppHost.waitFor(() -> AppHost.texts(downloads).contains("第5期 晴天 | 存储空间不足"), 15000));

            // With 50000 available blocks the third attempt finishes.
            ShadowStatFs.registerStats(folder, 100000, 50000, 50000);
            rows.performItemClick(null, 1, 1);
            assertTrue(AppHost.waitFor(() -> DownloadManager.getDownloadAudio(6).size() == 1, 10000));
            assertArrayEquals(big, Files.readAllBytes(new File(DownloadManager.getDownloadAudio(6).get(0).filename).toPath()));
            // Both retries were ranged requests; the first attempt sent no Range header and is not
            // recorded.
            assertEquals(2, server.ranges.size());
        } finally {
            server.stop();
        }
    }

    /** An audio as the server describes it, with one stream. */
    private static DemandAudio audio(int id, int programId, String program, String title, String url) {
        // The name and title are pasted into the JSON unescaped, so they must hold no quotes or
        // backslashes; the declared size of 100 is not the real length.
        return new Gson().fromJson("{\"id\":" + id + ",\"programId\":" + programId + ",\"programName\":\"" + program + "\",\"title\":\""
                + title + "\",\"audiolist\":[{\"filePath\":\"" + url + "\",\"size\":100}]}", DemandAudio.class);
    }

    private static int status() {
        List<DownloadAudio> rows = DownloadManager.getDownloadingAudio();
        // -1 stands for no downloading row, so waits on a real status keep polling.
        return rows.isEmpty() ? -1 : rows.get(0).status;
    }

    private static View downloadButton(ListView list) {
        // Only attached rows are searched, and disabled download buttons are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View b = list.getChildAt(i).findViewById(R.id.download);
            if (b != null && b.isEnabled()) {
                return b;
            }
        }
        return null;
    }

    static byte[] fetch(String url) throws Exception {
        // Reads the whole body of url; each call is one more request the stub server records.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Serves one audio file and its ranges; when stalling, a full request sends half, waits for release, sends a little more and stalls. */
    static final class SlowAudio {
        final byte[] body;
        /**
         * release lets a stalled full request go on; firstDone fires when that request's handler
         * finishes.
         */
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch firstDone = new CountDownLatch(1);
        /**
         * Every Range header received, in arrival order; full requests are not recorded.
         */
        final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        final HttpServer server;
        final String url;
        final boolean stall;

        SlowAudio(byte[] body, boolean stall) throws Exception {
            this.body = body;
            this.stall = stall;
            // Binds to the address fm.example resolves to, on a free port with a backlog of 8, and
            // handles every path with handle(); the URL always names /audio/1201.mp3 on that port.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("fm.example"), 0), 8);
            // A cached pool lets a stalled request and a later ranged one be served at the same
            // time.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", this::handle);
            server.start();
            url = "http://fm.example:" + server.getAddress().getPort() + "/audio/1201.mp3";
        }

        private void handle(HttpExchange ex) {
            try {
                String range = ex.getRequestHeaders().getFirst("Range");
                if (range == null && !stall) {
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                } else if (range == null) {
                    ex.sendResponseHeaders(200, body.length);
                    OutputStream out = ex.getResponseBody();
                    int half = body.length / 2;
                    out.write(body, 0, half);
                    out.flush();
                    // Waits up to 10 s for release, then goes on even if it never came.
                    release.await(10, TimeUnit.SECONDS);
                    try {
                        // Errors while writing the rest are swallowed because the paused client
                        // may have closed the connection.
                        out.write(body, half, 4096);
                        out.flush();
                        // the paused download stops reading here
                        Thread.sleep(3000);
                        out.write(body, half + 4096, body.length - half - 4096);
                    } catch (Exception ignored) {
                    }
                    // Counted down whether the writes succeeded or not.
                    firstDone.countDown();
                } else {
                    ranges.add(range);
                    // Keeps only the header's digits, so bytes=1234- gives offset 1234; the reply
                    // is a 206 carrying the bytes from there to the end.
                    int from = Integer.parseInt(range.replaceAll("\\D", ""));
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    ex.sendResponseHeaders(206, body.length - from);
                    ex.getResponseBody().write(body, from, body.length - from);
                }
            } catch (Exception ignored) {
            } finally {
                // Closing the exchange in every case ends the response even after an error.
                ex.close();
            }
        }

        void stop() {
            // Releasing first frees a handler still waiting, then the server stops with no grace
            // delay.
            release.countDown();
            server.stop(0);
        }
    }
}
