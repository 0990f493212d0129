/*
 * Drives the block uploader against the upload server. The server keys files by the lower-case hex
 * SHA-1 of the whole content plus "_" and the block count; fileId() rebuilds that key so the test
 * can read upload counts and joined bytes. The block count is the size divided by the block size,
 * rounded up. The tests cover the demo MainActivity's fixed file, stopping after three blocks and
 * resuming, a block failing because its file was moved away, a file changed after its task was
 * made, and an unreachable server. Listener events are collected in order; the last event's type
 * and upload rate show where an upload stands.
 */
package com.tortemex.transmission;

import android.content.Intent;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.transmission.activity.MainActivity;
import com.tortemex.transmission.event.Event;
import com.tortemex.transmission.task.UploadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubserver.StubServer;
import stubserver.UploadServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The block uploader against the upload server (/query, /upload). */
@RunWith(RobolectricTestRunner.class)
public class UploaderTest extends ServerTest {

    private static UploadServer server() {
        return StubServer.get().upload();
    }

    /**
     * A fixed seed gives the same bytes on every run.
     */
    private static byte[] randomBytes(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static String fileId(byte[] content, int blocks) throws Exception {
        StringBuilder sb = new StringBuilder();
        // b & 0xFF turns a negative byte into its unsigned value, so -1 prints as "ff" and every
        // byte gives two digits.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        // For example, 5 MB + 1000 bytes in 2 MB blocks gives "<sha1>_3".
        return sb + "_" + blocks;
    }

    private static File write(String name, byte[] content) throws Exception {
        File f = new File(AppHost.app().getCacheDir(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    /** The demo screen uploads its fixed file in 2 MB blocks; the server joins it whole. */
    @Test
    public void demoActivityUploadsItsFileWhole() throws Exception {
        // The fixed path the demo screen uploads from.
        File file = new File("/mnt/sdcard/DCIM/Camera/aaaa.mp4");
        List<File> made = new ArrayList<>();
        // Collects the missing parent folders, outermost first. The finally block deletes them in
        // reverse, so only folders this test made are removed, innermost first.
        for (File d = file.getParentFile(); !d.exists(); d = d.getParentFile()) {
            made.add(0, d);
        }
        // 5,243,880 bytes: two full 2,097,152-byte blocks and a last block of 1,049,576 bytes, so
        // 3 blocks.
        byte[] content = randomBytes(5 * 1024 * 1024 + 1000, 27);
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        try {
            Files.write(file.toPath(), content);
            String fileId = fileId(content, 3);
            AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
            assertTrue(AppHost.waitFor(() -> server().fileBytes(fileId) != null, 30000));
            assertArrayEquals(content, server().fileBytes(fileId));
            // Each of the 3 blocks is uploaded exactly once.
            assertEquals(3, server().uploadCount(fileId));
        } finally {
            file.delete();
            for (int i = made.size() - 1; i >= 0; i--) {
                made.get(i).delete();
            }
        }
    }

    /** Stopped after three blocks, the same file added again sends only the missing blocks; once whole, adding it sends nothing. */
    @Test
    public void interruptedUploadResumesWithMissingBlocks() throws Exception {
        // 40,860 bytes in 4096-byte blocks: nine full blocks and a last one of 3996 bytes, so 10
        // blocks.
        byte[] content = randomBytes(10 * 4096 - 100, 9);
        File file = write("resume.bin", content);
        String fileId = fileId(content, 10);
        Uploader uploader = new Uploader();
        List<Event> events = new ArrayList<>();
        UploadTask first = new UploadTask(file.getPath(), 4096, "videoapp", "resume_1", null);
        uploader.add(AppHost.app(), first, e -> {
            events.add(e);
            // The stop is requested from inside the listener, right after the server holds its
            // third block.
            if (e.getType() == Event.EventType.BLOCK_SUCCESS && server().uploadCount(fileId) == 3) {
                uploader.stop(AppHost.app(), first);
            }
        });
        assertTrue(AppHost.waitFor(() -> server().uploadCount(fileId) == 3, 10000));
        // The condition never holds, so this is a fixed 1 s pause before checking that no fourth
        // block arrived.
        AppHost.waitFor(() -> false, 1000); // no block follows the stop
        assertEquals(3, server().uploadCount(fileId));
        assertNull(server().fileBytes(fileId));
        // The upload rate is blocks held over total blocks: 3 of 10 gives 0.3.
        assertEquals(0.3, events.get(events.size() - 1).getUploadRate(), 1e-9);

        events.clear();
        // A new task with the same path and id "resume_1". Its first event, QUERY_SUCCESS at 0.3,
        // shows the query found 3 blocks held. The count ending at 10 rather than 13 shows only
        // the 7 missing blocks were sent.
        uploader.add(AppHost.app(), new UploadTask(file.getPath(), 4096, "videoapp", "resume_1", null), events::add);
        assertTrue(AppHost.waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).getType() == Event.EventType.FILE_SUCCESS, 10000));
        assertEquals(Event.EventType.QUERY_SUCCESS, events.get(0).getType());
        assertEquals(0.3, events.get(0).getUploadRate(), 1e-9);
        assertEquals(10, server().uploadCount(fileId));
        assertArrayEquals(content, server().fileBytes(fileId));

        events.clear();
        // The file is already whole, so the first event is FILE_SUCCESS and no block is uploaded
        // again.
        uploader.add(AppHost.app(), new UploadTask(file.getPath(), 4096, "videoapp", "resume_1", null), events::add);
        assertTrue(AppHost.waitFor(() -> !events.isEmpty(), 15000));
        assertEquals(Event.EventType.FILE_SUCCESS, events.get(0).getType());
        assertEquals(10, server().uploadCount(fileId));
    }

    /** A block that failed (its file was away) is queued again when the file is added again, and the upload completes. */
    @Test
    public void failedBlockIsSentAgain() throws Exception {
        byte[] content = randomBytes(10 * 4096 - 100, 11);
        File file = write("retry.bin", content), away = new File(file.getPath() + ".away");
        String fileId = fileId(content, 10);
        List<Event> events = new ArrayList<>();
        new Uploader().add(AppHost.app(), new UploadTask(file.getPath(), 4096, "videoapp", "retry_1", null), e -> {
            events.add(e);
            if (e.getType() == Event.EventType.BLOCK_SUCCESS && server().uploadCount(fileId) == 3) {
                // Moving the file away after the third block makes the next block's read fail,
                // which ends in BLOCK_FAIL.
                file.renameTo(away);
            }
        });
        assertTrue(AppHost.waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).getType() == Event.EventType.BLOCK_FAIL, 10000));
        // The file is put back before it is added again under the same id "retry_1".
        assertTrue(away.renameTo(file));

        events.clear();
        new Uploader().add(AppHost.app(), new UploadTask(file.getPath(), 4096, "videoapp", "retry_1", null), events::add);
        assertTrue(AppHost.waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).getType() == Event.EventType.FILE_SUCCESS, 10000));
        assertArrayEquals(content, server().fileBytes(fileId));
    }

    /** A file changed after its task was made fails the server's whole-file check; an unreachable server fails the query. */
    @Test
    public void changedFileAndUnreachableServerFail() throws Exception {
        // 3000 bytes in 1000-byte blocks gives 3 blocks.
        byte[] content = randomBytes(3 * 1000, 5);
        File file = write("changed.bin", content);
        // The task is made from the original bytes. Flipping one bit at offset 1500, in the second
        // block, then makes the joined file fail the server's check.
        UploadTask task = new UploadTask(file.getPath(), 1000, "videoapp", "changed_1", null);
        content[1500] ^= 1;
        Files.write(file.toPath(), content);
        List<Event> events = new ArrayList<>();
        new Uploader().add(AppHost.app(), task, events::add);
        assertTrue(AppHost.waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).getType() == Event.EventType.BLOCK_FAIL, 10000));
        assertEquals("分块文件上传失败。文件校验失败", events.get(events.size() - 1).getMsg());
        // Nothing is joined under the task's file id.
        assertNull(server().fileBytes(task.getFileId()));

        events.clear();
        // The last argument points the task at port 1 of a host that cannot be reached, so the
        // query itself fails.
        new Uploader().add(AppHost.app(), new UploadTask(file.getPath(), 1000, "videoapp", "changed_2", null, null,
                "http://transmission.upload.example:1"), events::add);
        assertTrue(AppHost.waitFor(() -> !events.isEmpty(), 10000));
        assertEquals(Event.EventType.QUERY_FAIL, events.get(0).getType());
        // A failed query reports an upload rate of exactly -1.
        assertEquals(-1.0, events.get(0).getUploadRate(), 0);
    }
}
