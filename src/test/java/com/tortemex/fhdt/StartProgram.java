/*
 * Prints what the application set up at start (its class, its database tables and storage folder),
 * then runs the first-run walk-through against the stub server so that each screen is printed.
 */
package com.tortemex.fhdt;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortemex.fhdt.activity.StartActivityTest;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.download.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The README's start command (mvn test -Dtest=StartProgram): Robolectric creates the application from
 * the manifest, as Android does; this prints what the start did, then, with stubs/server up, goes
 * from the launcher intent through the first-run guide to the home feed, printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void run() {
        System.out.println("== application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // The query orders by name, so the printed list is stable between runs.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("select name from sqlite_master where type='table' order by name", null)) {
            while (c.moveToNext()) {
                System.out.println("   table " + c.getString(0));
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        System.out.println("== storage folder: " + StorageManager.currentPath);
        // This class does not extend ServerTest, so it starts and stops the server itself.
        StubServer.start();
        try {
            // The test method is called on a plain instance, so no @Before of that class runs; the
            // singletons are the ones this application has just built.
            new StartActivityTest().firstRunGuideLeadsToHomeFeed();
        } finally {
            StubServer.stop();
        }
    }
}
