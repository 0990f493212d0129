/*
 * Tests that a database file written in an old layout is upgraded on its first open through
 * DatabaseManager. Each test builds phoenixradio.db by hand with only the audio_operation table
 * and a chosen schema version, closes it, and only then opens it the app's way through tables().
 * The results are checked in the table list, the DictionaryUtils flags that
 * UpdateDatabaseIntentService keeps, and the screens that show the carried data. The database
 * file, the preferences and the stub server are shared by every step, so the order of calls inside
 * each test matters.
 */
package com.tortemex.fhdt.db;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.activity.DownloadActivity;
import com.tortemex.fhdt.activity.FavoriteActivity;
import com.tortemex.fhdt.activity.ListenHistoryActivity;
import com.tortemex.fhdt.activity.SubscribeActivity;
import com.tortemex.fhdt.download.StorageManager;
import com.tortemex.fhdt.service.UpdateDatabaseIntentService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A database left by an old version is upgraded when the app opens it, and its data is carried over. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest extends ServerTest {

    /**
     * The one old table every test starts from. Each row's operationtype ('played', 'collected',
     * 'downloaded') decides whether it should reappear in listen history, favorites or downloads.
     */
    private static final String OLD_AUDIOS = "create table audio_operation(_id integer primary key autoincrement, audioid integer,"
            + " operationtype text, lastPlayPosition integer, downloadstatus text, audiofilename text)";

    @Test
    public void version20IsCarriedIntoTheNewTables() throws Exception {
        // The stub server gets subscriptions for the same device id the app has stored. The
        // subscription screen can only show them if the migration sends that stored id.
        DictionaryUtils.getInstance().putString("deviceid", "old-device-0042");
        StubServer.get().subscribeDevice("old-device-0042", 3);
        // Version 20 lies above the 19 where carrying starts, so these rows must survive the
        // upgrade.
        SQLiteDatabase old = oldDatabase(20);
        // These extra old tables are given no rows; later the test only checks that listen_history
        // is gone.
        old.execSQL("create table listen_history(_id integer primary key autoincrement, audioid integer)");
        old.execSQL("create table table_program(_id integer primary key autoincrement, programid integer, programName text)");
        old.execSQL("insert into audio_operation(audioid, operationtype, lastPlayPosition) values (1101, 'played', 45000)");
        old.execSQL("insert into audio_operation(audioid, operationtype) values (1701, 'collected')");
        // Two downloaded rows, with download statuses '3' and '1', but only 1501 gets a file on
        // disk below. The downloads screen must count exactly one of them.
        old.execSQL("insert into audio_operation(audioid, operationtype, downloadstatus, audiofilename) values (1501, 'downloaded', '3', 'xs_1501.mp3')");
        old.execSQL("insert into audio_operation(audioid, operationtype, downloadstatus, audiofilename) values (1502, 'downloaded', '1', 'xs_1502.mp3')");
        old.close();
        // 4000 zero bytes in the first storage root, under the name row 1501 recorded, so that
        // audio has a real file to be found again.
        File kept = new File(StorageManager.list.get(0), "xs_1501.mp3");
        Files.write(kept.toPath(), new byte[4000]);

        // the first use of the database upgrades it and starts the service that reads the saved data back
        assertFalse(tables().contains("audio_operation"));
        // The flags are checked only after this open, because this first open through
        // DatabaseManager is what runs the upgrade.
        assertFalse(tables().contains("listen_history"));
        // StartActivity starts it again while update_value is set; both runs ask before either answer comes
        AppHost.app().startService(new Intent(AppHost.app(), UpdateDatabaseIntentService.class));
        // update_value drops to 0 only once every pending part of the migration has finished; the
        // wait gives up after 10 s.
        assertTrue(AppHost.waitFor(() -> DictionaryUtils.getInstance().getInt(UpdateDatabaseIntentService.UPDATE_VALUE) == 0, 10000));
        // A finished migration leaves no private file whose name ends in "_file".
        for (String f : AppHost.app().fileList()) {
            assertFalse(f, f.endsWith("_file"));
        }

        // A bare activity used only as the context that launches each screen.
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        // open() empties the queue of started activities first, so AppHost.next() returns the
        // screen this helper just started.
        ListenHistoryActivity history = open(() -> ActivityHelper.toListenHistory(start));
        assertTrue(AppHost.texts(history), AppHost.texts(history).contains("第1集 胡同口的骆驼队"));
        FavoriteActivity favorites = open(() -> ActivityHelper.toFavoriteActivity(start));
        assertTrue(AppHost.texts(favorites), AppHost.texts(favorites).contains("月光奏鸣曲"));
        SubscribeActivity subscriptions = open(() -> ActivityHelper.toSubscribe(start));
        assertTrue(AppHost.texts(subscriptions), AppHost.texts(subscriptions).contains("夜半来电"));
        DownloadActivity downloads = open(() -> ActivityHelper.toDownload(start));
        // One downloaded item, not two: only the row whose file exists is counted.
        assertTrue(AppHost.texts(downloads), AppHost.texts(downloads).contains("经典相声集 | 已下载1个节目"));
        // The carried download resolves to the file written into the storage root above.
        assertEquals(kept.getPath(), com.tortemex.fhdt.useraction.DownloadAction.getLocalPath(1501));
    }

    /** Before 19 the tables are rebuilt and nothing is carried; 23 gains the columns added since. */
    @Test
    public void olderAndLaterVersions() {
        // Version 18 is below 19, so the played row must not be carried.
        SQLiteDatabase old = oldDatabase(18);
        old.execSQL("insert into audio_operation(audioid, operationtype, lastPlayPosition) values (1101, 'played', 45000)");
        old.close();
        // This first open rebuilds the database with the new tables.
        assertTrue(tables().containsAll(Arrays.asList("downloads", "table_user_favorite", "table_user_listen_history")));
        assertFalse(tables().contains("audio_operation"));
        // With nothing to carry, no service is started and update_value stays 0.
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
        assertEquals(0, DictionaryUtils.getInstance().getInt(UpdateDatabaseIntentService.UPDATE_VALUE));

        // The file is reopened directly, bypassing DatabaseManager, so no upgrade runs while the
        // newer columns and table are removed.
        SQLiteDatabase v23 = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("phoenixradio.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        v23.execSQL("alter table table_program drop column localResourceCount");
        v23.execSQL("alter table table_program drop column subscribeUpdateCount");
        v23.execSQL("alter table downloads drop column duration");
        v23.execSQL("alter table table_demand_audio drop column audioStream");
        v23.execSQL("drop table table_user_message_count");
        // Marking the stripped file as 23 makes the next open through DatabaseManager run only the
        // steps after 23. Those steps must add back what was just removed.
        v23.setVersion(23);
        v23.close();
        Set<String> columns = new HashSet<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        for (String t : new String[]{"table_program", "downloads", "table_demand_audio"}) {
            try (Cursor c = db.rawQuery("pragma table_info(" + t + ")", null)) {
                while (c.moveToNext()) {
                    columns.add(t + "." + c.getString(1));
                }
            }
        }
        // Each openDatabase is paired with closeDatabase, as tables() does too.
        DatabaseManager.getInstance().closeDatabase();
        assertTrue(columns.toString(), columns.containsAll(Arrays.asList("table_program.localResourceCount",
                "table_program.subscribeUpdateCount", "downloads.duration", "table_demand_audio.audioStream")));
        assertTrue(tables().contains("table_user_message_count"));
    }

    /** When the server can't be reached the old data waits for the next start, and after five tries it is given up. */
    @Test
    public void migrationGivesUpAfterFiveTries() {
        // One 'collected' row is enough to leave migration work pending.
        SQLiteDatabase old = oldDatabase(21);
        old.execSQL("insert into audio_operation(audioid, operationtype) values (1701, 'collected')");
        old.close();
        // With the server stopped, every request of the migration fails, so the flags stay set
        // from run to run.
        StubServer.stop();
        try {
            // This opens and upgrades the database, which queues the first service run.
            tables();
            // Each round stands for one app start. Round n ends with update_count at n and both
            // pending bits still set in update_value.
            for (int start = 1; start <= 6; start++) {
                AppHost.runServices();
                // A condition that never holds turns waitFor into a plain 300 ms pause for
                // background work.
                AppHost.waitFor(() -> false, 300);
                assertEquals(start, DictionaryUtils.getInstance().getInt(UpdateDatabaseIntentService.UPDATE_COUNT));
                assertEquals(UpdateDatabaseIntentService.FAV_UPDATE_VALUE | UpdateDatabaseIntentService.SUBSCRIBE_UPDATE_VALUE,
                        DictionaryUtils.getInstance().getInt(UpdateDatabaseIntentService.UPDATE_VALUE));
                // the next start of StartActivity sends it again while update_value is set
                AppHost.app().startService(new Intent(AppHost.app(), UpdateDatabaseIntentService.class));
            }
            // The seventh run, after update_count has reached 6, gives up: update_value and
            // update_count both go back to 0.
            AppHost.runServices();
            assertEquals(0, DictionaryUtils.getInstance().getInt(UpdateDatabaseIntentService.UPDATE_VALUE));
            assertEquals(0, DictionaryUtils.getInstance().getInt(UpdateDatabaseIntentService.UPDATE_COUNT));
        } finally {
            // The server is restarted in finally so later tests find it running.
            StubServer.start();
        }
    }

    /** An old version's database file, with the table the upgrade reads. */
    private static SQLiteDatabase oldDatabase(int version) {
        File file = AppHost.app().getDatabasePath("phoenixradio.db");
        // The databases directory may not exist yet in a fresh test app.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(OLD_AUDIOS);
        // The version is stored in the file and read as the old version when the app opens it. The
        // caller must close the returned handle before calling tables().
        old.setVersion(version);
        return old;
    }

    /** Opens the database the way the app does, and lists its tables. */
    private static Set<String> tables() {
        Set<String> names = new HashSet<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // sqlite_master lists every table in the file, including the ones the upgrade created.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            // Closing in finally keeps DatabaseManager's opens and closes balanced even if the
            // query fails.
            DatabaseManager.getInstance().closeDatabase();
        }
        return names;
    }

    /**
     * T is taken from the caller's assignment, so a screen of the wrong class fails with
     * ClassCastException at the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Runnable start) {
        // Each call pops one queued intent, so the loop ends with the queue empty.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // screens started on the way are not looked at here
        }
        start.run();
        return (T) AppHost.next();
    }
}
