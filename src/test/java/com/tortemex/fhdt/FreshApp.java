/*
 * Resets the app's static singletons between tests by writing null into their private static
 * fields through reflection, then builds the database manager and the storage folder again at
 * once. The others are left null to be built again on first use.
 */
package com.tortemex.fhdt;

import com.tortemex.fhdt.db.DatabaseHelper;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.download.StorageManager;
import com.tortemex.fhdt.notification.FMNotification;
import com.tortemex.fhdt.toolbox.DictionaryUtils;

import java.lang.reflect.Field;

/**
 * Robolectric keeps one class loader for the test classes of a run, so the app's singletons
 * (database, key-value store, download manager, storage folder) still point at the application
 * and data folder of an earlier test. This drops them, so that they are built again on this
 * test's application, as on a fresh start of the app.
 */
public final class FreshApp {

    private FreshApp() {
    }

    /**
     * The field names must match the app's private fields; a renamed field makes set throw
     * IllegalStateException and the test fails before it starts.
     */
    public static void reset() {
        set(DictionaryUtils.class, "instance", null);
        set(DatabaseManager.class, "instance", null);
        // DatabaseManager is rebuilt at once, and DatabaseHelper is made for the current
        // application.
        DatabaseManager.initializeInstance(new DatabaseHelper());
        set(DownloadManager.class, "sInstance", null);
        set(FMNotification.class, "mFMNotification", null);
        StorageManager.init();
        StorageManager.resetDir();
    }

    /**
     * The null target passed to Field.set means the field must be static.
     */
    private static void set(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
