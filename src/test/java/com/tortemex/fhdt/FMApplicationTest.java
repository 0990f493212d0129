/*
 * Checks that the application Robolectric built is the instance FMApplication holds, then lists
 * the tables in its database and requires the five the app uses.
 */
package com.tortemex.fhdt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortemex.fhdt.db.DatabaseHelper;
import com.tortemex.fhdt.db.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FMApplicationTest {

    /** Robolectric builds the application named in the manifest, as Android does at start. */
    @Test
    public void startsFromManifestWithItsDatabase() {
        assertSame(RuntimeEnvironment.getApplication(), FMApplication.getInstance());
        Set<String> tables = new HashSet<>();
        // Opened through DatabaseManager, the same way the app opens it, and closed in finally so
        // the database is released even when the query throws.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // The last table has no constant in DatabaseHelper, so it is named by its literal.
        for (String t : new String[]{DatabaseHelper.TABLE_DOWNLOAD, DatabaseHelper.TABLE_IFENG_STAT,
                DatabaseHelper.TABLE_USER_FAVORITE, DatabaseHelper.TABLE_DEMAND_AUDIO, "table_user_message_count"}) {
            // On failure the message lists every table found.
            assertTrue(t + " in " + tables, tables.contains(t));
        }
    }
}
