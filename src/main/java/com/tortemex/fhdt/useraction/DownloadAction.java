/*
 * Records and reads audio downloads in two SQLite tables: `downloads`, one row per download, and
 * `table_demand_audio`, one row of audio metadata for each download. Every insert path writes the
 * metadata row first and stores its row id in `downloads.audio_table_id`; readers follow that id
 * back, and deleters remove the local file, then the `downloads` row, then the metadata row. Each
 * public method opens the shared database through DatabaseManager, runs its statements and calls
 * closeDatabase on its normal path. Status 200 marks a completed row, and new requests start at
 * 190. `program_order` keeps a sort suffix for a program's completed rows, and the nested
 * SqlSelection builds the bound WHERE clauses most queries use.
 */
package com.tortemex.fhdt.useraction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.download.StorageManager;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.DownloadAudio;
import com.tortemex.fhdt.model.DownloadProgram;
import com.tortemex.fhdt.toolbox.DbTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadAction {
    private static final String TAG = "DownloadAction";

    /**
     * Accumulates a WHERE clause and its bound arguments side by side, so the i-th `?` in
     * `mWhereClause` is answered by the i-th entry of `mParameters`; a new instance starts with an
     * empty clause and no arguments.
     */
    private static class SqlSelection {
        public StringBuilder mWhereClause = new StringBuilder();
        public List<String> mParameters = new ArrayList<String>();

        /**
         * Wraps each clause in parentheses and joins it to earlier ones with AND, adding one
         * argument only when `parameters` is non-null. For example, ("status = ? ", 200) then
         * ("program_id = ? ", 5) gives "(status = ? ) AND (program_id = ? )" with arguments
         * ["200", "5"]. A null or empty clause is ignored along with its argument.
         */
        public <T> void appendClause(String newClause, final T parameters) {
            if (newClause == null || newClause.isEmpty()) {
                return;
            }
            if (mWhereClause.length() != 0) {
                mWhereClause.append(" AND ");
            }
            mWhereClause.append("(");
            mWhereClause.append(newClause);
            mWhereClause.append(")");
            if (parameters != null) {
                mParameters.add(parameters.toString());
            }
        }

        /**
         * Adds an argument with no clause, for a clause that holds several placeholders; the
         * argument is converted with toString(), so it must not be null.
         */
        public <T> void appendParameter(final T parameter) {
            mParameters.add(parameter.toString());
        }

        public String getSelection() {
            return mWhereClause.toString();
        }

        /**
         * Returns the arguments in the order they were added, which is the order of their
         * placeholders in the clause.
         */
        public String[] getParameters() {
            String[] array = new String[mParameters.size()];
            return mParameters.toArray(array);
        }
    }

    /**
     * Inserts one download request unless a `downloads` row for the same audio id already exists,
     * whatever its status. On success `req.id` holds the new `downloads` row id and
     * `mAudioTableId` holds the metadata row id. A request with no audio gets id -1, and a
     * duplicate leaves `req.id` as it was.
     */
    public static void addDownloadAudio(DownloadManager.Request req) {
        if (req != null) {
            if (req.mAudio == null) {
                req.id = -1;
                return;
            } else {
                int audioid = req.mAudio.getId();
                // Reads the sort suffix already shared by this program's completed rows, so the
                // new row sorts the same way once it completes.
                String order = getDownloadProgramOrder(req.mAudio.getProgramId());
                if (!isAudioDownload(audioid)) {
                    // The metadata row is written first because its id goes into the `downloads`
                    // row. If that insert returns -1, createDownloadValues returns null and no
                    // `downloads` row is written.
                    final long tableId = DbTool.insert("table_demand_audio", null, DbTool.demandAudioToCV(req.mAudio));
                    ContentValues values = createDownloadValues(tableId, req, order);
                    if (values != null) {
                        req.id = DbTool.insert("downloads", null, values);
                        req.mAudioTableId = tableId;
                    }
                }
            }
        }
    }

    /**
     * 批量向数据库添加下载数据
     */
    public static void batchDownloadAudios(List<DownloadManager.Request> audios) {
        // Batch form of addDownloadAudio that runs inside one transaction on one connection. Null
        // or empty input returns before the database is opened.
        if (audios == null || audios.size() == 0) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
            for (DownloadManager.Request audio : audios) {
                // Every request starts at -1, so after the call a caller can tell skipped requests
                // (no audio or already present) from inserted ones.
                audio.id = -1;
                if (audio.mAudio == null) {
                    continue;
                }
                boolean audioExists = false;
                Cursor cursor = null;
                try {
                    // This lookup runs inside the open transaction and sees rows inserted earlier
                    // in the same batch. Two requests with the same audio id therefore produce
                    // only one `downloads` row, and the second keeps id -1. A failed lookup leaves
                    // `audioExists` false.
                    cursor = db.query("downloads", new String[] {"_id"},
                            "audio_id = ? ",
                            new String[] {String.valueOf(audio.mAudio.getId())}, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        audioExists = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                String order = getDownloadProgramOrder(audio.mAudio.getProgramId());
                if (!audioExists) {
                    final long tableId = db.insert("table_demand_audio", null,
                            DbTool.demandAudioToCV(audio.mAudio));
                    ContentValues values = createDownloadValues(tableId, audio, order);
                    if (values != null) {
                        audio.id = db.insert("downloads", null, values);
                        audio.mAudioTableId = tableId;
                    }
                }
            }
            // This is reached only if no exception escaped the loop. Otherwise endTransaction
            // rolls back every insert of the batch, though ids already written into the request
            // objects keep their values.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * 为数据库添加已经下载完成的音频数据(批量添加)
     */
    public static void batchAddDownloadCompleteAudios(List<DemandAudio> audios) {
        // Handles audios that are already downloaded. Each gets a table_demand_audio row and a
        // completed downloads row, all in one transaction; one that has a downloads row is skipped.
        if (audios == null || audios.size() == 0) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
            for (DemandAudio audio : audios) {
                // isAudioDownload runs its own query and open/close pair. An audio with a
                // `downloads` row in any status is skipped, like a null entry.
                if (audio == null || isAudioDownload(audio.getId())) {
                    continue;
                }
                boolean hasFile = false;
                String realPath = "";
                // Takes the first storage root that holds the file. Each root is joined to the
                // file name by plain concatenation, so a root must already end with a separator.
                // With roots "/a/" and "/b/" and file "x.mp3", it tries "/a/x.mp3" and then
                // "/b/x.mp3".
                for (String path : StorageManager.list) {
                    path = path + audio.getAudiofilename();
                    if (new File(path).exists()) {
                        hasFile = true;
                        realPath = path;
                        break;
                    }
                }
                // Without a local file no rows are written, so a completed row always points at an
                // existing path when it is created.
                if (!hasFile) {
                    continue;
                }
                // The metadata insert's row id links the two rows. A -1 here makes
                // createDownloadCompleteValues return null, and the `downloads` insert is skipped.
                final long tableId = db.insert("table_demand_audio", null, DbTool.demandAudioToCV(audio));
                ContentValues values = createDownloadCompleteValues(tableId, audio, realPath);
                if (values != null) {
                    db.insert("downloads", null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds a `downloads` row that is already complete, or returns null when the metadata insert
     * failed (tableId -1) or the audio has no download URL.
     */
    private static ContentValues createDownloadCompleteValues(long tableId, DemandAudio audio, String path) {
        ContentValues values = null;
        if (tableId != -1 && audio.getDownloadUrl() != null) {
            values = new ContentValues();
            values.put("audio_table_id", tableId);
            values.put("uri", audio.getDownloadUrl());
            values.put("audio_id", audio.getId());
            values.put("audio_name", audio.getTitle());
            values.put("program_id", audio.getProgramId());
            values.put("program_name", audio.getProgramName());
            values.put("program_logo", audio.getDownloadLogo());
            // The fixed " desc" begins with a space because readers append it directly to
            // "audio_order" in an ORDER BY.
            values.put("program_order", " desc");
            values.put("audio_order", audio.getSourceSort());
            values.put("status", 200);
            values.put("allow_roaming", true);
            values.put("allow_metered", true);
            values.put("allowed_network_types", -1);
            // `createtime` is stored in seconds and `lastmod` in milliseconds from the same
            // instant. A `now` of 1,700,000,000,123 gives `createtime` 1,700,000,000.
            long now = System.currentTimeMillis();
            values.put("createtime", now / 1000);
            values.put("lastmod", now);
            values.put("file_name", path);
            // Total and current bytes are both set to the file's length, so progress reads as
            // full. File.length() gives 0 for a missing file.
            long size = new File(path).length();
            values.put("total_bytes", size);
            values.put("current_bytes", size);
            // Integer division drops the remainder, so 2,500 ms is stored as 2.
            values.put("duration", audio.getMillisDuration() / 1000);
        }
        return values;
    }

    /**
     * Returns the `program_order` of the first completed row of the program, or " desc" when the
     * program has none or the query fails. The value is meant to be appended to a column name in
     * an ORDER BY, so it keeps its leading space.
     */
    public static String getDownloadProgramOrder(long pid) {
        String order = " desc";
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            SqlSelection sqlSelection = new SqlSelection();
            sqlSelection.appendClause("status = ? ", 200);
            sqlSelection.appendClause("program_id = ? ", pid);
            String[] columns = new String[] {"program_order"};
            cursor =
                    db.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, null);
            // Only the first row is read. changeDownloadProgramOrder writes the same value to all
            // completed rows of a program, so any of them gives the same answer.
            if (cursor != null && cursor.moveToFirst()) {
                order = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return order;
    }

    /**
     * Sets the sort suffix on every completed row of the program and returns the number of rows
     * changed. Rows that are not yet complete keep their old value. The suffix must start with a
     * space, for example " asc", because it is concatenated straight after "audio_order".
     */
    public static int changeDownloadProgramOrder(long pid, String order) {
        int c = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = new SqlSelection();

        sqlSelection.appendClause("status = ? ", 200);
        sqlSelection.appendClause("program_id =? ", pid);

        ContentValues values = new ContentValues();
        values.put("program_order", order);
        // One value was just put, so this check always passes and the update always runs.
        if (values.size() > 0) {
            c =
                    db.update("downloads", values, sqlSelection.getSelection(),
                            sqlSelection.getParameters());
        }
        DatabaseManager.getInstance().closeDatabase();
        return c;
    }

    /**
     * Builds a `downloads` row for a new request: status 190, `total_bytes` -1 and `current_bytes`
     * 0, with the network flags copied from the request. Returns null when the metadata insert
     * failed or the request has no URI.
     */
    private static ContentValues createDownloadValues(long tableId, DownloadManager.Request req, String programOrder) {
        ContentValues values = null;
        if (tableId != -1 && req.mUri != null) {
            values = new ContentValues();
            values.put("audio_table_id", tableId);
            values.put("uri", req.mUri.toString());
            values.put("audio_id", req.mAudio.getId());
            values.put("audio_name", req.mAudio.getTitle());
            values.put("program_id", req.mAudio.getProgramId());
            values.put("program_name", req.mAudio.getProgramName());
            values.put("program_logo", req.mAudio.getDownloadLogo());
            values.put("program_order", programOrder);
            values.put("audio_order", req.mAudio.getSourceSort());
            values.put("status", 190);
            values.put("total_bytes", -1);
            values.put("current_bytes", 0);
            values.put("allow_roaming", req.mRoamingAllowed);
            values.put("allow_metered", req.mMeteredAllowed);
            values.put("allowed_network_types", req.mAllowedNetworkTypes);
            long now = System.currentTimeMillis();
            values.put("createtime", now / 1000);
            values.put("lastmod", now);
            values.put("duration", req.mAudio.getMillisDuration() / 1000);
        }
        return values;
    }

    /**
     * True when the program has at least one `downloads` row in any status. A query error gives
     * false.
     */
    public static boolean isProgramHasDownload(int programid) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(false, "downloads", new String[] {"_id"},
                    "program_id = ?", new String[] {String.valueOf(programid)}, null, null, null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                DatabaseManager.getInstance().closeDatabase();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return false;
    }

    /**
     * True when the audio id has a `downloads` row in any status, finished or not. Both insert
     * paths use this to avoid duplicates.
     */
    public static boolean isAudioDownload(int audioid) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(false, "downloads", new String[] {"_id"},
                    "audio_id = ?", new String[] {String.valueOf(audioid)}, null, null, null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                DatabaseManager.getInstance().closeDatabase();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return false;
    }

    /**
     * Unlike isAudioDownload, this also needs status 200. closeDatabase sits in the finally block,
     * so it also runs on the early return of true.
     */
    public static boolean isAudioDownloadComplete(int audioid) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            SqlSelection sqlSelection = new SqlSelection();
            sqlSelection.appendClause("audio_id = ? ", audioid);
            sqlSelection.appendClause("status = ? ", 200);
            cursor =
                    database.query(false, "downloads", new String[] {"_id"},
                            sqlSelection.getSelection(), sqlSelection.getParameters(), null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return false;
    }

    /**
     * Updates the single row with the given `_id`, further limited by the optional `where` and
     * `whereArgs`, and returns the number of rows changed. Empty `values` returns 0 without
     * issuing an update.
     */
    public static int update(long id, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int count = 0;
        SqlSelection sqlSelection = getWhereClause(id, where, whereArgs);
        if (values.size() > 0) {
            count =
                    db.update("downloads", values, sqlSelection.getSelection(),
                            sqlSelection.getParameters());
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Applies the same values to each id inside one transaction. The returned count is the number
     * of ids processed, not the number of rows changed. An exception stops the loop and rolls back
     * every update made before it.
     */
    public static int update(long[] ids, ContentValues values, String where, String[] whereArgs) {
        if (ids == null || ids.length == 0 || values.size() == 0) {
            return 0;
        }
        int count = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.beginTransaction();
        try {
            for (long id : ids) {
                SqlSelection sqlSelection = getWhereClause(id, where, whereArgs);
                db.update("downloads", values, sqlSelection.getSelection(),
                        sqlSelection.getParameters());
                count++;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Returns the cursor open and unread, with optional projection and sort. The caller must close
     * it, and this method does not call closeDatabase.
     */
    public static Cursor query(long id, String[] projection, String where, String[] whereArgs, String sort) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = getWhereClause(id, where, whereArgs);
        return db.query("downloads", projection, sqlSelection.getSelection(),
                sqlSelection.getParameters(), null, null, sort);
    }

    /**
     * Deletes one download together with its local file and its metadata row, and returns the
     * number of `downloads` rows deleted, or -1 when no row has this id.
     */
    public static int delete(long downloadId) {
        int count = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = getWhereClause(downloadId, null, null);
        DownloadAudio audio = null;
        String[] columns = {"_id", "audio_table_id", "file_name"};
        Cursor c = null;
        try {
            // The row is read before anything is deleted because the file path and
            // `audio_table_id` are needed afterwards and would be gone once the row is removed.
            c = db.query("downloads", columns, sqlSelection.getSelection(),
                    sqlSelection.getParameters(), null, null, null);
            if (c != null && c.moveToFirst()) {
                audio = new DownloadAudio();
                audio._id = c.getLong(0);
                audio.audioTableId = c.getLong(1);
                audio.filename = c.getString(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (audio == null) {
            count = -1;
        } else {
            // The file goes first. A failure to delete it is only logged and does not stop the
            // database deletes.
            deleteFileIfExists(audio.filename);
            sqlSelection = getWhereClause(downloadId, null, null);
            count =
                    db.delete("downloads", sqlSelection.getSelection(), sqlSelection.getParameters());
            // 删除demandAudio
            DbTool.delete("table_demand_audio", "_id=?", new String[] {String.valueOf(audio.audioTableId)});
            DatabaseManager.getInstance().closeDatabase();
        }
        return count;
    }

    /**
     * Batch delete. It first collects every matching row, then deletes the files, then removes all
     * `downloads` rows and all metadata rows in one transaction. Ids with no row are skipped.
     */
    public static int delete(long[] downloadIds) {
        if (downloadIds == null || downloadIds.length == 0) {
            return 0;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<DownloadAudio> audios = new ArrayList<DownloadAudio>();
        // 在删除下载数据库记录之前，将下载文件删除掉
        String[] columns = {"_id", "audio_table_id", "file_name"};
        for (long downloadId : downloadIds) {
            SqlSelection sqlSelection = getWhereClause(downloadId, null, null);
            Cursor c = null;
            try {
                c =
                        db.query("downloads", columns, sqlSelection.getSelection(),
                                sqlSelection.getParameters(), null, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        DownloadAudio audio = new DownloadAudio();
                        audio._id = c.getLong(0);
                        audio.audioTableId = c.getLong(1);
                        audio.filename = c.getString(2);
                        audios.add(audio);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        // When none of the ids exist, the method closes the database and returns 0 without opening
        // a transaction.
        if (audios.size() == 0) {
            DatabaseManager.getInstance().closeDatabase();
            return 0;
        }
        // File deletion happens outside the transaction, so a later rollback does not bring the
        // files back.
        for (DownloadAudio ai : audios) {
            deleteFileIfExists(ai.filename);
        }
        // 批量删除数据库下载记录
        db.beginTransaction();
        try {
            for (int i = 0; i < audios.size(); i++) {
                long downloadId = audios.get(i)._id;
                SqlSelection sqlSelection = getWhereClause(downloadId, null, null);
                db.delete("downloads", sqlSelection.getSelection(), sqlSelection.getParameters());
            }
            // 删除demandAudios
            for (int i = 0; i < audios.size(); i++) {
                long audioTableId = audios.get(i).audioTableId;
                // getWhereClause is reused here only for its "_id = ?" filter, which matches the
                // metadata table's own key.
                SqlSelection audioSelection = getWhereClause(audioTableId, null, null);
                db.delete("table_demand_audio", audioSelection.getSelection(), audioSelection.getParameters());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
        // Returns the number of rows found in the first pass, counted before the transaction runs.
        return audios.size();
    }

    /**
     * Deletes the file when the path is non-empty and the file exists. A failed delete is logged
     * as a warning and not reported to the caller.
     */
    private static void deleteFileIfExists(String path) {
        if (!TextUtils.isEmpty(path)) {
            Log.d(TAG, "deleteFileIfExists() deleting " + path);
            File file = new File(path);
            if (file.exists()) {
                if (!file.delete()) {
                    Log.w(TAG, "file: '" + path + "' couldn't be deleted");
                }
            }
        }
    }

    /**
     * Lists every `downloads` row whose status is not 200, across all programs, in ascending `_id`
     * order, which is the order they were inserted. A query error returns the rows read so far.
     */
    public static ArrayList<DownloadAudio> getDownloadingAudio() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ArrayList<DownloadAudio> audios = new ArrayList<DownloadAudio>();
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("status != ? ", 200);
        String[] columns =
                {"_id", "audio_id", "audio_name", "program_logo",
                        "status", "current_bytes", "total_bytes",
                        "uri", "file_name"};
        Cursor cursor = null;
        try {
            cursor =
                    database.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, "_id asc");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadAudio audio = new DownloadAudio();
                    audio._id = cursor.getLong(0);
                    // On DownloadAudio, `_id` holds the `downloads` row id and `id` holds the
                    // audio id.
                    audio.id = cursor.getLong(1);
                    audio.title = cursor.getString(2);
                    audio.logo = cursor.getString(3);
                    audio.status = cursor.getInt(4);
                    audio.currentByte = cursor.getLong(5);
                    audio.totalByte = cursor.getLong(6);
                    audio.uri = cursor.getString(7);
                    audio.filename = cursor.getString(8);
                    audios.add(audio);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return audios;
    }

    // 根据下载记录id获取下载对象
    public static DownloadAudio getDownloadingAudio(long downloadid) {
        // Returns null when no `downloads` row has this id.
        DownloadAudio downloadAudio = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("_id = ? ", downloadid);
        String[] columns =
                {"_id", "audio_id", "audio_name", "program_logo",
                        "status", "current_bytes", "total_bytes",
                        "uri", "file_name"};
        Cursor cursor = null;
        try {
            cursor =
                    database.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, "_id desc");
            if (cursor != null && cursor.moveToFirst()) {
                downloadAudio = new DownloadAudio();
                downloadAudio._id = cursor.getLong(0);
                downloadAudio.id = cursor.getLong(1);
                downloadAudio.title = cursor.getString(2);
                downloadAudio.logo = cursor.getString(3);
                downloadAudio.status = cursor.getInt(4);
                downloadAudio.currentByte = cursor.getLong(5);
                downloadAudio.totalByte = cursor.getLong(6);
                downloadAudio.uri = cursor.getString(7);
                downloadAudio.filename = cursor.getString(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return downloadAudio;
    }

    /**
     * Lists the completed downloads of one program in the program's stored order, with each item's
     * metadata row attached as `demandAudio`.
     */
    public static ArrayList<DownloadAudio> getDownloadedAudio(long pid) {
        ArrayList<DownloadAudio> downloadedAudios = new ArrayList<DownloadAudio>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The suffix is appended straight to "audio_order". With the default " desc", the sort
        // becomes "audio_order desc , _id desc", so rows with equal `audio_order` come newest
        // first.
        String order = getDownloadProgramOrder(pid);
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("status = ? ", 200);
        sqlSelection.appendClause("program_id = ? ", pid);
        String[] columns =
                {"_id", "audio_table_id", "audio_id",
                        "audio_name", "program_logo", "status",
                        "current_bytes", "total_bytes", "uri",
                        "file_name", "audio_order", "duration"};
        Cursor cursor = null;
        try {
            cursor =
                    db.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, "audio_order" + order + " , "
                                    + "_id desc");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadAudio audio = new DownloadAudio();
                    audio._id = cursor.getLong(0);
                    audio.audioTableId = cursor.getLong(1);
                    audio.id = cursor.getLong(2);
                    audio.title = cursor.getString(3);
                    audio.logo = cursor.getString(4);
                    audio.status = cursor.getInt(5);
                    audio.currentByte = cursor.getLong(6);
                    audio.totalByte = cursor.getLong(7);
                    audio.uri = cursor.getString(8);
                    audio.filename = cursor.getString(9);
                    audio.order = cursor.getInt(10);
                    audio.duration = cursor.getInt(11);
                    downloadedAudios.add(audio);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // With no rows, the second pass is skipped and the empty list is returned after closing.
        int size = downloadedAudios.size();
        if (size == 0) {
            DatabaseManager.getInstance().closeDatabase();
            return downloadedAudios;
        }
        // This runs one extra query per item, keyed by `audio_table_id`. When the metadata row is
        // missing or cannot be parsed, that item keeps its previous `demandAudio`.
        for (int i = 0; i < size; i++) {
            SqlSelection audioSelection = getWhereClause(downloadedAudios.get(i).audioTableId, null, null);
            cursor = null;
            try {
                cursor = db.query("table_demand_audio", null, audioSelection.getSelection(), audioSelection.getParameters(),
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    DemandAudio demandAudio = DbTool.getDemandAudioFromCursor(cursor);
                    if (demandAudio != null) {
                        downloadedAudios.get(i).demandAudio = demandAudio;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return downloadedAudios;
    }

    /**
     * Same as getDownloadedAudio but for rows of the program whose status is not 200, in insertion
     * order, with no program-order lookup.
     */
    public static ArrayList<DownloadAudio> getDownloadingAudios(long pid) {
        ArrayList<DownloadAudio> downloadingAudios = new ArrayList<DownloadAudio>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("status != ? ", 200);
        sqlSelection.appendClause("program_id = ? ", pid);
        String[] columns =
                {"_id", "audio_table_id", "audio_id",
                        "audio_name", "program_logo", "status",
                        "current_bytes", "total_bytes", "uri",
                        "file_name"};
        Cursor cursor = null;
        try {
            cursor =
                    db.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, "_id asc");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadAudio audio = new DownloadAudio();
                    audio._id = cursor.getLong(0);
                    audio.audioTableId = cursor.getLong(1);
                    audio.id = cursor.getLong(2);
                    audio.title = cursor.getString(3);
                    audio.logo = cursor.getString(4);
                    audio.status = cursor.getInt(5);
                    audio.currentByte = cursor.getLong(6);
                    audio.totalByte = cursor.getLong(7);
                    audio.uri = cursor.getString(8);
                    audio.filename = cursor.getString(9);
                    downloadingAudios.add(audio);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        int size = downloadingAudios.size();
        if (size == 0) {
            DatabaseManager.getInstance().closeDatabase();
            return downloadingAudios;
        }
        for (int i = 0; i < size; i++) {
            long audioTableId = downloadingAudios.get(i).audioTableId;
            SqlSelection audioSelection = getWhereClause(audioTableId, null, null);
            cursor = null;
            try {
                cursor = db.query("table_demand_audio", null, audioSelection.getSelection(), audioSelection.getParameters(),
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        DemandAudio demandAudio = DbTool.getDemandAudioFromCursor(cursor);
                        // Unlike getDownloadedAudio, the result is assigned even when it is null.
                        // The filter is on `_id`, so the loop body runs once for each metadata row
                        // found.
                        downloadingAudios.get(i).demandAudio = demandAudio;
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return downloadingAudios;
    }

    /**
     * Groups completed rows by program and returns one entry per program, with `num` set to its
     * count of completed downloads.
     */
    public static ArrayList<DownloadProgram> getDownloadProgram() {
        ArrayList<DownloadProgram> downloadedPrograms = new ArrayList<DownloadProgram>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("status = ? ", 200);
        String[] columns =
                {"program_id", "program_name", "program_logo",
                        "count(_id) as num"};
        Cursor cursor = null;
        try {
            // The query groups by `program_id`. SQLite takes the bare columns `program_name` and
            // `program_logo` from one row of each group.
            cursor =
                    db.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), "program_id", null, "_id desc");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadProgram program = new DownloadProgram();
                    program.id = cursor.getLong(0);
                    program.name = cursor.getString(1);
                    program.logo = cursor.getString(2);
                    program.num = cursor.getInt(3);
                    downloadedPrograms.add(program);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return downloadedPrograms;
    }

    /**
     * Like getDownloadProgram but with no status filter, so programs whose only downloads are
     * unfinished are included. It also reads `createtime`, which is stored in seconds, and
     * `program_cons`.
     */
    public static ArrayList<DownloadProgram> getDynamicDownloadProgram() {
        ArrayList<DownloadProgram> downloadedPrograms = new ArrayList<DownloadProgram>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] columns =
                {"program_id", "program_name", "program_logo",
                        "count(_id) as num", "createtime", "program_cons"};
        Cursor cursor = null;
        try {
            cursor =
                    db.query("downloads", columns, null, null, "program_id", null,
                            "_id desc");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    DownloadProgram program = new DownloadProgram();
                    program.id = cursor.getLong(0);
                    program.name = cursor.getString(1);
                    program.logo = cursor.getString(2);
                    program.num = cursor.getInt(3);
                    program.createTime = cursor.getInt(4);
                    program.cons = cursor.getInt(5);
                    downloadedPrograms.add(program);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return downloadedPrograms;
    }

    /**
     * Writes `program_cons` to every `downloads` row of the program, whatever its status.
     */
    public static void updateDownloadConsWithProgramid(int programid, int consResult) {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("program_cons", consResult);
        database.update("downloads", values, "program_id=?",
                new String[] {String.valueOf(programid)});
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Moves every row with status 190 or 192 to status 193 and leaves all other rows unchanged.
     */
    public static void initPause() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = new SqlSelection();
        // The clause has two placeholders, so the clause is added with a null argument and the
        // arguments follow separately: "((status = ? OR status = ? ))" with ["190", "192"].
        sqlSelection
                .appendClause("(status = ? OR status = ? )", null);
        sqlSelection.appendParameter(190);
        sqlSelection.appendParameter(192);
        ContentValues values = new ContentValues();
        values.put("status", 193);
        db.update("downloads", values, sqlSelection.getSelection(), sqlSelection.getParameters());
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the stored file path of the audio's completed download. Returns null when there is
     * none or the query fails.
     */
    public static String getLocalPath(long audioId) {
        String path = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("audio_id = ? ", audioId);
        sqlSelection.appendClause("status = ? ", 200);
        String[] columns = new String[] {"file_name"};
        Cursor cursor = null;
        try {
            cursor =
                    database.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return path;
    }

    /**
     * Returns the `program_id` of one `downloads` row, or -1 when the row is absent or the query
     * fails.
     */
    public static long getDownloadProgramid(long downloadId) {
        long pid = -1;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("_id = ? ", String.valueOf(downloadId));
        String[] columns = new String[] {"program_id"};
        Cursor cursor = null;
        try {
            cursor =
                    database.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                pid = cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return pid;
    }

    /**
     * Every selection starts with "_id = ?" for `downloadId`, and `where` is ANDed after it. For
     * example, (7, "status = ?", {"200"}) gives "(_id = ?) AND (status = ?)" with ["7", "200"]. A
     * null element in `whereArgs` is bound as the text "null".
     */
    private static SqlSelection getWhereClause(long downloadId, String where, String[] whereArgs) {
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("_id = ?", downloadId);
        // A null or empty `where` adds neither a clause nor an argument, so the selection filters
        // on the id alone.
        sqlSelection.appendClause(where, null);
        // bind each where argument separately, only when the extra clause was added
        if (where != null && !where.isEmpty() && whereArgs != null) {
            for (String arg : whereArgs) {
                sqlSelection.appendParameter(String.valueOf(arg));
            }
        }
        return sqlSelection;
    }

    /**
     * Counts the program's rows whose status is not 200. A query error returns 0.
     */
    public static int getDownloadingCount(int id) {
        int count = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("status != ? ", 200);
        sqlSelection.appendClause("program_id = ? ", String.valueOf(id));
        String[] columns = {"count(_id) as num"};
        Cursor cursor = null;
        try {
            cursor =
                    db.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    /**
     * Counts the program's rows with status 200. A query error returns 0.
     */
    public static int getDownloadedCount(int id) {
        int count = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("status = ? ", 200);
        sqlSelection.appendClause("program_id = ? ", String.valueOf(id));
        String[] columns = {"count(_id) as num"};
        Cursor cursor = null;
        try {
            cursor =
                    db.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }

    // 根据音频id获取下载数据库对象
    public static DownloadAudio getDownloadingDownloadAudio(int audioid) {
        // Matches rows of any status. When one audio id has several rows, the `_id desc` order
        // makes the most recently inserted row the one returned, and null is returned when there
        // is none.
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        DownloadAudio downloadAudio = null;
        SqlSelection sqlSelection = new SqlSelection();
        sqlSelection.appendClause("audio_id = ? ", audioid);
        String[] columns =
                {"_id", "audio_id", "audio_name", "program_logo",
                        "status", "current_bytes", "total_bytes",
                        "uri", "file_name"};
        Cursor cursor = null;
        try {
            cursor =
                    database.query("downloads", columns, sqlSelection.getSelection(),
                            sqlSelection.getParameters(), null, null, "_id desc");
            if (cursor != null && cursor.moveToFirst()) {
                downloadAudio = new DownloadAudio();
                downloadAudio._id = cursor.getLong(0);
                downloadAudio.id = cursor.getLong(1);
                downloadAudio.title = cursor.getString(2);
                downloadAudio.logo = cursor.getString(3);
                downloadAudio.status = cursor.getInt(4);
                downloadAudio.currentByte = cursor.getLong(5);
                downloadAudio.totalByte = cursor.getLong(6);
                downloadAudio.uri = cursor.getString(7);
                downloadAudio.filename = cursor.getString(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return downloadAudio;
    }

    /**
     * Returns false when `table_program_update_audio` has a row for this program and audio id
     * pair, otherwise true. The query is limited to 1 row because only existence matters, and a
     * query error leaves the answer true.
     */
    public static boolean showDownloadStatus(int programid, long audioid) {
        boolean needShow = true;
        Cursor cursor = null;
        try {
            cursor =
                    DbTool.query(false, "table_program_update_audio", new String[] {"_id"},
                            " programId = ? and audioid = ? ",
                            new String[] {String.valueOf(programid), String.valueOf(audioid)}, null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
                needShow = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return needShow;
    }
    
    /**
     * Finds the download's program and applies `consResult` to every row of that program. Nothing
     * happens when the download row is absent. The program id is narrowed to int for the update.
     */
    public static void updateProgramCons(long downloadId,int consResult){
        long pid = getDownloadProgramid(downloadId);
        if(pid!=-1){
            updateDownloadConsWithProgramid((int)pid,consResult);
        } 
    }
}
