/*
 * Stores and reads the user's listening history for on-demand and live audio in SQLite, through
 * DbTool and DatabaseManager. Each history entry is two rows: a copy of the audio in
 * table_demand_audio or table_live_audio, and a history row that points at that copy's row id.
 * Writes therefore insert the copy first, and deletes remove both rows. Lookups turn an audio id
 * into that row id through getListenHistoryAudioId or liveHistoryExists. Every method that changes
 * on-demand history sends the ACTION_RELOAD_LISTEN_HISTORY broadcast afterwards, and every read
 * ends with DatabaseManager.getInstance().closeDatabase().
 */
package com.tortemex.fhdt.useraction;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.toolbox.DbTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 收听历史相关数据库操作
 */
public class HistoryAction {

	
	/**
	 * Returns at most 100 on-demand entries, newest listenTime first. Each entry is built from the
	 * joined row, with the history row's position, duration and listenTime copied onto it. It
	 * returns null, not an empty list, when there is no history.
	 */
	public static List<DemandAudio> getListenHistoryAudios() {
		final int limitnum = 100;

		String sql = " select * from table_demand_audio  inner join  "
				+ "table_user_listen_history on " 
				+ "table_demand_audio._id="
				+ "table_user_listen_history.audiotableid"
				+ " ORDER BY  table_user_listen_history."
				+ "listenTime desc LIMIT " + limitnum + " ";
		List<DemandAudio> tempList = null;
		Cursor mCursor = null;
		try {
			mCursor = DbTool.rawQuery(sql, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				tempList = new ArrayList<DemandAudio>();
				do {
					DemandAudio audio = DbTool.getDemandAudioFromCursor(mCursor);
					audio.setListenPosition(mCursor.getInt(mCursor.getColumnIndex("position")));
					audio.setDuration(mCursor.getInt(mCursor.getColumnIndex("duration")));
                    // The millisecond duration is set to the same number as the stored duration,
                    // with no unit conversion.
                    audio.setMillisDuration(audio.getDuration());
					// listenTime is stored in whole seconds (see addListenHistory), so it fits the
					// int read here.
					audio.setListenHistoryCreateTime(mCursor.getInt(mCursor
							.getColumnIndex("listenTime")));
					tempList.add(audio);
				} while (mCursor.moveToNext());
			}
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		DatabaseManager.getInstance().closeDatabase();
		return tempList;
	}
	
	
	/**
	 * 判断audio是不是历史
	 */
	public static boolean audioInHistory(int audioId) {
		long result = getListenHistoryAudioId(audioId);
		// -1 is the not-found value from getListenHistoryAudioId.
		if (result != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 如果历史记录audio已经存在，则修改position，否则，插入audio
	 */
	public static void addListenHistory(DemandAudio audio) {
		if (audio != null) {
			int audioId = audio.getId();
			// -1 means no history row exists yet for this audio id.
			long audiotableId = getListenHistoryAudioId(audioId);
			if (audiotableId == -1) {
				// The audio copy is inserted first because the history row stores its new row id.
				// If that insert returns -1, no history row is written.
				long demandAudioId = DbTool.insert("table_demand_audio", null,
						DbTool.demandAudioToCV(audio));
				if (demandAudioId != -1) {
					ContentValues mContentValues = new ContentValues();
					mContentValues.put("audiotableid", demandAudioId);
					mContentValues.put("audioid", audioId);
					mContentValues.put("position", audio.getListenPosition());
					mContentValues.put("duration", audio.getDuration());
					// Seconds, not milliseconds: for example, 5,250 ms becomes 5 after the integer
					// division.
					mContentValues.put("listenTime", System.currentTimeMillis() / 1000l);
					DbTool.insert("table_user_listen_history", null, mContentValues);
				}
			} else {
				// For an existing entry only position and listenTime change; duration and the
				// stored audio copy keep the values from the first insert.
				ContentValues mContentValues = new ContentValues();
				mContentValues.put("position", audio.getListenPosition());
				mContentValues.put("listenTime", System.currentTimeMillis() / 1000l);
				DbTool.update("table_user_listen_history", mContentValues,
						" audiotableid = ? ",
						new String[] { String.valueOf(audiotableId) });
			}
			// Sent whenever the audio is non-null, even when the first insert failed.
			FMApplication.getAppContext().sendBroadcast(new Intent(ACTION_RELOAD_LISTEN_HISTORY));
		}
	}

	/**
	 * Maps an audio id to the audiotableid of the first matching history row, or -1 when there is
	 * none. The column is read with getInt and widened to long.
	 */
	private static long getListenHistoryAudioId(int audioId) {
		long id = -1;
		Cursor cursor = null;
		try {
			cursor = DbTool.query(false, "table_user_listen_history",
					new String[] { "audiotableid" }, "audioid"
							+ "=?",
					new String[] { String.valueOf(audioId) }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		DatabaseManager.getInstance().closeDatabase();
		return id;
	}
	
	/**
	 * Same join as getListenHistoryAudios, narrowed to one audio id. Returns null when the id is
	 * absent, and unlike the list query it leaves listenTime unset.
	 */
	public static DemandAudio getListenHistoryAudio(int audioId) {
		DemandAudio audio = null;
		String sql = " select * from " 
						+ "table_demand_audio  inner join  "
						+ "table_user_listen_history on " 
						+ "table_demand_audio._id="
						+ "table_user_listen_history.audiotableid"
						+ " where table_user_listen_history.audioid =? ";
		Cursor cursor = null;
		try {
			cursor = DbTool.rawQuery(sql, new String[] { String.valueOf(audioId) });
			if (cursor != null && cursor.moveToFirst()) {
				audio = DbTool.getDemandAudioFromCursor(cursor);
				audio.setListenPosition(cursor.getInt(cursor.getColumnIndex("position")));
				audio.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
                audio.setMillisDuration(audio.getDuration());
				// The found path closes the database here and returns, so the close after the
				// finally block runs only when nothing was found.
				DatabaseManager.getInstance().closeDatabase();
				return audio;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		DatabaseManager.getInstance().closeDatabase();
		return audio;
	}
	
	/**
	 * Deletes both the audio copy and the history entry for an audio id, then broadcasts a reload
	 * even if nothing matched. The history delete matches by audioid, so it removes every history
	 * row for that id, while only the first row's audio copy is removed.
	 */
	public static void deleteListenHistory(int audioId) {
		Cursor cursor = null;
		final String selection = " audioid = ?";
		final String[] selectionArgs = { String.valueOf(audioId) };
		try {
			cursor = DbTool.query(false, "table_user_listen_history",
					new String[] { "audiotableid" }, selection,
					selectionArgs, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int audiotableId = cursor.getInt(0);
				DatabaseManager.getInstance().closeDatabase();
				DbTool.delete("table_demand_audio", "_id"
						+ "=?", new String[] { String.valueOf(audiotableId) });
				DbTool.delete("table_user_listen_history", selection, selectionArgs);
			} else {
				DatabaseManager.getInstance().closeDatabase();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		FMApplication.getAppContext().sendBroadcast(new Intent(ACTION_RELOAD_LISTEN_HISTORY));
	}
	
	/**
	 * Runs all deletes in one transaction on the database opened here, so they commit together or,
	 * if one throws, none do. A null or empty list returns at once with no broadcast.
	 */
	public static void batchDeleteHistory(List<DemandAudio> audios) {
		if (audios == null || audios.size() == 0)
		{
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try
		{
			for (DemandAudio audio : audios)
			{
				boolean isContains = false;
				// 0 is only a placeholder; it is used only after a history row was found.
				int audiotableId = 0;
				Cursor cursor = null;
				try {
					cursor = db.query("table_user_listen_history",
							new String[] { "audiotableid" },
							" audioid = ?  ",
							new String[] { String.valueOf(audio.getId()) },
							null,
							null,
							null);
					if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
						isContains = true;
						audiotableId = cursor.getInt(0);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (isContains) {
					db.delete("table_demand_audio", "_id"
							+ "=?", new String[] { String.valueOf(audiotableId) });
					// Here the history rows are matched by audiotableid rather than by audioid.
					db.delete("table_user_listen_history",
							"audiotableid" + "=?",
							new String[] { String.valueOf(audiotableId) });
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
		FMApplication.getAppContext().sendBroadcast(new Intent(ACTION_RELOAD_LISTEN_HISTORY));
	}

	/**
	 * Records live listening. An existing entry only gets a fresh listenTime in seconds; otherwise
	 * the live audio is copied into table_live_audio and a history row is added that points to the
	 * copy. No reload broadcast is sent.
	 */
	public static void addLiveHistory(LiveAudio liveAudio) {
		if (liveAudio != null) {
			int tvid = liveAudio.getId();
			if (liveHistoryExists(tvid)) {
				ContentValues mContentValues = new ContentValues();
				mContentValues.put("listenTime", System.currentTimeMillis() / 1000l);
				DbTool.update(
						"table_user_live_history",
						mContentValues,
						"liveaudioid = ?",
						new String[] { String.valueOf(tvid) });
			} else {
				ContentValues mContentValues = DbTool.liveAudioToCV(liveAudio);
				long liveaudiotableId = DbTool.insert("table_live_audio", null, mContentValues);
				// A failed copy insert (-1) leaves no history row.
				if (liveaudiotableId != -1) {
					mContentValues = new ContentValues();
					mContentValues.put("liveaudiotableid", liveaudiotableId);
					mContentValues.put("liveaudioid", tvid);
					mContentValues.put("listenTime", System.currentTimeMillis() / 1000l);
					DbTool.insert("table_user_live_history", null, mContentValues);
				}
			}
		}
	}

	/**
	 * The limit of "1" stops the query after the first match, since only existence matters.
	 */
	private static boolean liveHistoryExists(int tvid) {
		boolean isExist = false;
		Cursor cursor = null;
		try {
			cursor = DbTool.query(false, "table_user_live_history",
					new String[] { "_id" }, "liveaudioid"
							+ " = ?",
					new String[] { String.valueOf(tvid) }, null, null, null, "1");
			if (cursor != null && cursor.moveToFirst()) {
				isExist = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		DatabaseManager.getInstance().closeDatabase();
		return isExist;
	}
	
	/**
	 * Returns all live entries, newest listenTime first, with no row limit; returns null when
	 * there are none.
	 */
	public static List<LiveAudio> getLiveHistory() {

		String sql = " select * from table_live_audio inner join table_user_live_history"
				+ " on table_live_audio._id="
				+ "table_user_live_history.liveaudiotableid"
				+ "  order by table_user_live_history.listenTime"
				+ " desc ";
		List<LiveAudio> tempList = null;
		Cursor mCursor = null;
		try {
			mCursor = DbTool.rawQuery(sql, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				tempList = new ArrayList<LiveAudio>();
				do {
					LiveAudio audio = DbTool.getLiveAudioFromCursor(mCursor);
					tempList.add(audio);
				} while (mCursor.moveToNext());
			}
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		DatabaseManager.getInstance().closeDatabase();
		return tempList;
	}
	
	/**
	 * 刷新收听历史的广播
	 */
	public static final String ACTION_RELOAD_LISTEN_HISTORY = "action_reload_listen_history";
}
