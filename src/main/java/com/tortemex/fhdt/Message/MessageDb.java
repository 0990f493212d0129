/*
 * Stores one message count per user id in a SQLite table and reads it back, using DbTool for
 * queries and writes. updateUserMessageCount first queries for the user's row, then updates it if
 * found or inserts a new one. getUserMessageCount returns the stored count, or 0 if there is none.
 * Both methods close the cursor and call DatabaseManager.closeDatabase after the lookup.
 */
package com.tortemex.fhdt.Message;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.toolbox.DbTool;

public class MessageDb {

    /**
     * userid has no unique constraint, so one row per user depends on updateUserMessageCount
     * checking for a row before it inserts.
     */
    public static final String CREATE_TABLE_USER_MESSAGE_COUNT = " create table if not exists "
            + MessageDb.TABLE_USER_MESSAGE_COUNT
            + "(_id integer primary key autoincrement,"
            + MessageDb.COLUMN_USERID
            + " text , "
            + MessageDb.COLUMN_MESSAGE_COUNT + " integer ) ";

    private static final String TABLE_USER_MESSAGE_COUNT = "table_user_message_count";

    private static final String COLUMN_USERID = "userid";

    private static final String COLUMN_MESSAGE_COUNT = "messagecount";

    public static void updateUserMessageCount(String userid, int messagecount) {
        int i = 0;
        Cursor c = null;
        try {
            c = DbTool.query(false, TABLE_USER_MESSAGE_COUNT,
                    new String[]{BaseColumns._ID}, COLUMN_USERID + " = ? ", new String[]{userid},
                    null, null, null, null);
            // Any match, even several rows, sets i to 1; if the query throws, i stays 0 and the
            // code goes on to insert.
            if (null != c && c.getCount() > 0) {
                i = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != c) {
                c.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MESSAGE_COUNT, messagecount);
        if (i == 1) {
            // Sets only the count, on every row whose userid matches.
            DbTool.update(TABLE_USER_MESSAGE_COUNT, cv, COLUMN_USERID + " = ? ", new String[]{userid});
        } else {
            cv.put(COLUMN_USERID, userid);
            DbTool.insert(TABLE_USER_MESSAGE_COUNT, null, cv);
        }

    }

    public static int getUserMessageCount(String uesrid) {
        int messagecount = 0;
        Cursor c = null;
        try {
            c = DbTool.query(false, TABLE_USER_MESSAGE_COUNT,
                    new String[]{COLUMN_MESSAGE_COUNT}, COLUMN_USERID + " = ? ", new String[]{uesrid},
                    null, null, null, null);
            // No row or a failed query gives 0, so an unknown user reads as having no messages.
            if (null != c && c.moveToFirst()) {
                messagecount = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != c) {
                c.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return messagecount;
    }

}
