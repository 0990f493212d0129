/*
 * Owns the app's SQLite schema: onCreate builds every current table, and onUpgrade picks a
 * migration path from the stored version. Databases older than 19 are wiped and rebuilt. Versions
 * 19 to 22 first copy played, collected and finished-download rows out of the old audio_operation
 * table into private JSON files. They then drop the old tables, rebuild, and start
 * UpdateDatabaseIntentService so the copied rows can be loaded into the new tables. Versions 23 to
 * 26 only receive ALTER/CREATE steps. The CREATE statements are static strings built from the
 * column-name fields at class initialisation.
 */
package com.tortemex.fhdt.db;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.OldDownloadAudio;
import com.tortemex.fhdt.model.OldListenHistory;
import com.tortemex.fhdt.service.UpdateDatabaseIntentService;
import com.tortemex.fhdt.toolbox.DictionaryUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 数据库工具类：升级时从旧表里读取数据存文件，删除旧表，创建新表，再通过service批量添加数据
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Not final, so the CREATE strings below capture this value once, during class initialisation.
	 * They are initialised after it because they appear later in the class; changing it at runtime
	 * does not change the SQL.
	 */
	public static String _ID = "_id";
	public static String COLUMN_USER_ID = "userid";
	public static String COLUMN_AUDIO_ID = "audioid";
	public static String COLUMN_PROGRAM_ID = "programid";

	public static String COLUMN_DELETE = "isdelete";

	private static final String DB_NAME = "phoenixradio.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
	 * oldVersion. Each branch there must then also receive the new step.
	 */
	private static final int VERSION = 27;

	public static final String TABLE_IFENG_STAT = "table_ifeng_stat";
	public static final String TABLE_DIANBO_AUDIO = "table_dianbo_audio";
	public static final String TABLE_PROGRAM = "table_program";

	public static final String TABLE_USER_FAVORITE = "table_user_favorite";
	public static final String TABLE_USER_LISTEN_HISTORY = "table_user_listen_history";
	public static final String TABLE_USER_SUBSCRIBE = "table_user_subscribe";

	public static final String TABLE_DEMAND_AUDIO = "table_demand_audio";
	public static final String TABLE_LIVE_AUDIO = "table_live_audio";
	public static final String TABLE_SEARCH_STAT = "table_search_record";

	public static final String TABLE_USER_PUBLISH_PROGRAM = "table_user_publish_program";
	public static final String TABLE_USER_PUBLISH_AUDIO = "table_user_publish_audio";

	public static final String TABLE_USER_LIVE_FAVORITE = "table_user_live_favorite";
	public static final String TABLE_PROGRAM_UPDATE_AUDIO = "table_program_update_audio";

	// 用户评论表
	public static final String TABLE_USER_COMMENT = "table_user_comment";

	// 下载表
	public static final String TABLE_DOWNLOAD = "downloads";

	/**
	 * Only read during the 19 to 22 upgrade path, before dropOldTable removes it.
	 */
	private static final String OLD_AUDIO_TABLE_NAME = "audio_operation";
	//表存放直播的历史记录
	public static final String TABLE_USER_LIVE_HISTORY = "table_user_live_history";

	/**
	 * Passed as a selection argument string, so downloadstatus is compared against the text "3".
	 */
	private static final String DOWNLOAD_STATUS_FINISH = "3";


	/**
	 * Uses the application context, so the helper does not hold on to an Activity.
	 * SQLiteOpenHelper opens the file lazily, on the first readable or writable request.
	 */
	public DatabaseHelper() {
		super(FMApplication.getAppContext(), DB_NAME, null, VERSION);

	}


	/**
	 * Runs for a brand-new file, and is also called directly from onUpgrade after dropOldTable.
	 * That second use is why most statements use "if not exists": tables that dropOldTable leaves
	 * alone are kept rather than recreated.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(CREATE_TABLE_IFENG_STAT);

		db.execSQL(CREATE_TABLE_DIANBO_AUDIO);
		db.execSQL(CREATE_TABLE_PROGRAM);

		db.execSQL(CREATE_TABLE_USER_FAVORITE);
		db.execSQL(CREATE_TABLE_USER_SUBSCRIBE);
		db.execSQL(CREATE_TABLE_USER_LISTEN_HISTORY);

		db.execSQL(CREATE_TABLE_USER_PUBLISH_PROGRAM);
		db.execSQL(CREATE_TABLE_USER_PUBLISH_AUDIO);

		db.execSQL(CREATE_TABLE_DEMAND_AUDIO);
		db.execSQL(CREATE_TABLE_LIVE_AUDIO);
		db.execSQL(CREATE_TABLE_USER_LIVE_FAVORITE);
		db.execSQL(CREATE_TABLE_SEARCH);
		db.execSQL(CREATE_TABLE_USER_COMMENT);
		db.execSQL(CREATE_TABLE_PROGRAM_UPDATE_AUDIO);

		db.execSQL(CREATE_TABLE_DOWNLOAD);
		db.execSQL(CREATE_TABLE_USER_LIVE_HISTORY);
		// 消息中心未读消息数表
		db.execSQL(" create table if not exists table_user_message_count(_id integer primary key autoincrement,userid text , messagecount integer ) ");


	}


	/**
	 * Branches are exclusive, and each one applies every step from its starting version up to 27.
	 * For example, a version 25 database gets only the duration and audioStream columns. SQLite
	 * rejects adding a column that already exists, so a branch must never include a step its
	 * version already has.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// When oldVersion is greater than newVersion, no branch runs and the schema is left
		// unchanged.
		if (oldVersion <= newVersion) {
			// Below 19 nothing is kept: every old table is dropped and the full current schema is
			// created.
			if (oldVersion < 19) {
				dropOldTable(db);
				onCreate(db);
			} else if (oldVersion <= 22) {
				// Must run before dropOldTable, because it reads audio_operation, which that call
				// removes.
				saveFile(db, oldVersion, newVersion);
				dropOldTable(db);
				onCreate(db);
				// Started only after onCreate so the target tables exist. The service reads the
				// files and flag written by saveFile.
				Intent intent = new Intent(FMApplication.getAppContext(), UpdateDatabaseIntentService.class);
				FMApplication.getAppContext().startService(intent);
			} else if (oldVersion == 23) {
				// These program columns match the defaults in CREATE_TABLE_PROGRAM, so upgraded
				// and fresh databases end with the same columns.
				db.execSQL("ALTER TABLE " + TABLE_PROGRAM + " ADD COLUMN  localResourceCount integer default 0 ");
				db.execSQL("ALTER TABLE " + TABLE_PROGRAM + " ADD COLUMN  subscribeUpdateCount integer default 0 ");
				// "If not exists" lets this statement run even if the message-count table is
				// already present.
				db.execSQL(" create table if not exists table_user_message_count(_id integer primary key autoincrement,userid text , messagecount integer ) ");
				db.execSQL("ALTER TABLE " + TABLE_DOWNLOAD + " ADD COLUMN duration  integer default 0 ");
				db.execSQL("ALTER TABLE " + TABLE_DEMAND_AUDIO + " ADD COLUMN audioStream text ");

			} else if(oldVersion == 24){

				db.execSQL(" create table if not exists table_user_message_count(_id integer primary key autoincrement,userid text , messagecount integer ) ");
				db.execSQL("ALTER TABLE " + TABLE_DOWNLOAD + " ADD COLUMN duration  integer default 0 ");
				db.execSQL("ALTER TABLE " + TABLE_DEMAND_AUDIO + " ADD COLUMN audioStream text ");

			} else if(oldVersion == 25){
				// Version 25 starts here, so it skips the program columns and message-count table
				// that the 23 and 24 branches add.
				db.execSQL("ALTER TABLE " + TABLE_DOWNLOAD + " ADD COLUMN duration  integer default 0 ");
				db.execSQL("ALTER TABLE " + TABLE_DEMAND_AUDIO + " ADD COLUMN audioStream text ");
			} else if(oldVersion == 26){
				// Version 26 only lacks audioStream, which CREATE_TABLE_DEMAND_AUDIO already
				// includes for new installs.
				db.execSQL("ALTER TABLE " + TABLE_DEMAND_AUDIO + " ADD COLUMN audioStream text ");
			}
		}
	}

	/**
	 * Collects three lists from audio_operation and serialises each non-empty one with Gson into
	 * its own private file. An empty list produces no file. subscribe_file is written with "1"
	 * every time, and a fixed integer is stored under "update_value" for the service to check.
	 */
	private void saveFile(SQLiteDatabase db, int oldVersion, int newVersion) {
		ArrayList<OldListenHistory> oldListenhistory = getOldListenhistory(db, oldVersion);
		ArrayList<Integer> oldFavoriteIds = getOldFavoriteAudio(db,oldVersion);
		ArrayList<OldDownloadAudio> oldDownloadIds = getOldDownloadAudio(db,oldVersion);
		Gson gson = new Gson();
		// The readers return an empty list rather than null, even when their query throws. In
		// practice only the size check decides whether a file is written.
		if (oldListenhistory != null && oldListenhistory.size() > 0) {
			String string = gson.toJson(oldListenhistory);
			saveFile(string, "history_file");
		}

		if (oldFavoriteIds != null && oldFavoriteIds.size() > 0) {
			String string = gson.toJson(oldFavoriteIds);
			saveFile(string, "fav_file");
		}

		if (oldDownloadIds != null && oldDownloadIds.size() > 0) {
			String string = gson.toJson(oldDownloadIds);
			saveFile(string, "download_file");
		}

		saveFile("1", "subscribe_file");

		// 记录升级标记，供service读取文件入库
		DictionaryUtils.getInstance().putInt("update_value", 4369);

	}

	/**
	 * openFileOutput with MODE_PRIVATE creates or truncates the named file in the app's internal
	 * storage. The text is written as UTF-8 bytes. An IOException is printed and swallowed, so a
	 * failed write does not stop the upgrade.
	 */
	private void saveFile(String string, String fileName) {
		FileOutputStream fout = null;
		try {
			fout = FMApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			byte[] bytes = string.getBytes("UTF-8");
			fout.write(bytes);
			fout.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after the stream has already been closed in the try block as well, and also
			// when the write threw before that close.
			if (fout != null)
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}

	/**
	 * Each drop uses "if exists", so tables missing from a given old version are skipped without
	 * error. table_ifeng_stat and table_program are current tables too; their rows are discarded
	 * and onCreate recreates them empty.
	 */
	private void dropOldTable(SQLiteDatabase db) {
		db.execSQL("drop table if exists audio_operation ");
		db.execSQL("drop table if exists app_useinfo ");
		db.execSQL("drop table if exists stayinfo ");
		db.execSQL("drop table if exists playerinfo ");
		db.execSQL("drop table if exists table_live_history ");
		db.execSQL("drop table if exists table_ifeng_stat ");

		db.execSQL("drop table if exists table_live_favorite ");
		db.execSQL("drop table if exists voice_advertisment ");
		db.execSQL("drop table if exists startui_advertisment ");
		db.execSQL("drop table if exists record_advertisment_count ");
		db.execSQL("drop table if exists listen_history ");
		db.execSQL("drop table if exists advertisementsend ");
		db.execSQL("drop table if exists album ");
		db.execSQL("drop table if exists album_log ");
		db.execSQL("drop table if exists favorites ");
		db.execSQL("drop table if exists table_favorite_program ");
		db.execSQL("drop table if exists tab_alarm ");
		db.execSQL("drop table if exists tab_remind");
		db.execSQL("drop table if exists tab_remind_show ");
		db.execSQL("drop table if exists tab_remind_statistics ");
		db.execSQL("drop table if exists load_time_data ");
		db.execSQL("drop table if exists tab_song ");
		db.execSQL("drop table if exists table_live_tv ");
		db.execSQL("drop table if exists table_stat ");
		db.execSQL("drop table if exists tab_music_collect ");
		db.execSQL("drop table if exists table_download_program ");
		db.execSQL("drop table if exists table_focus_picture ");
		db.execSQL("drop table if exists all_fav ");
		db.execSQL("drop table if exists table_program ");
	}

	/**
	 * Favourites are rows whose operationtype is "collected". Only audio ids are kept, in whatever
	 * order the query returns them.
	 */
	private ArrayList<Integer> getOldFavoriteAudio(SQLiteDatabase db, int oldVersion) {

		return getAudioList(db, "collected",oldVersion);

	}


	/**
	 * Reads "played" rows newest first (_id descending). Index 0 and 1 follow the projection order
	 * audioid, lastPlayPosition. Any exception, such as a missing table, is printed. The rows
	 * collected so far, possibly none, are returned.
	 */
	private ArrayList<OldListenHistory> getOldListenhistory(SQLiteDatabase db, int oldVersion) {
		Cursor cursor = null;
		ArrayList<OldListenHistory> tempList = new ArrayList<OldListenHistory>();
		try {
			String selection = " operationtype=?";
			String[] selectionArgs = new String[] { "played" };
			String orderBy = " _id desc ";
			// Queries the old table by name. On a database where it no longer exists, the query
			// throws and is caught below.
			cursor = db.query(OLD_AUDIO_TABLE_NAME,
					new String[] { "audioid", "lastPlayPosition" }, selection,
					selectionArgs, null, null, orderBy);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int audioid = cursor.getInt(0);
					int lastPlayPosition = cursor.getInt(1);
					OldListenHistory temp = new OldListenHistory();
					temp.setAudioid(audioid);
					temp.setLastPlayPosition(lastPlayPosition);
					tempList.add(temp);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
			}

		}

		return tempList;

	}
	

	// 查找已下载完成的旧 audio，返回id 和filename
	private ArrayList<OldDownloadAudio> getOldDownloadAudio(SQLiteDatabase db,
															int oldVersion) {
		Cursor cursor = null;
		ArrayList<OldDownloadAudio> aiList = new ArrayList<OldDownloadAudio>();
		try {
			// Both conditions must hold: operationtype "downloaded" and downloadstatus equal to
			// DOWNLOAD_STATUS_FINISH. Unfinished downloads are not carried over.
			String selection = " operationtype=? and downloadstatus =?";
			String[] selectionArgs = new String[] { "downloaded",
					DOWNLOAD_STATUS_FINISH };
			String orderBy = " _id desc ";
			cursor = db.query(OLD_AUDIO_TABLE_NAME,
					new String[] { "audioid", "audiofilename" }, selection,
					selectionArgs, null, null, orderBy);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int audioid = cursor.getInt(0);
					// The file name is read as text, and cursor.getString returns null for a NULL
					// column.
					String audiofilename = cursor.getString(1);
					OldDownloadAudio oa = new OldDownloadAudio();
					oa.setAudioid(audioid);
					oa.setAudiofilename(audiofilename);
					aiList.add(oa);

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}

		return aiList;
	}

	/**
	 * Shared single-column reader: returns the audioid of every audio_operation row with the given
	 * operationtype. It returns an empty list when nothing matches or the query fails.
	 */
	private ArrayList<Integer> getAudioList(SQLiteDatabase db, String operationType,
											int oldVersion) {
		ArrayList<Integer> tempList = new ArrayList<Integer>();
		Cursor c = null;

		try {
			c = db.query(OLD_AUDIO_TABLE_NAME,
					new String[] { "audioid" }, " operationtype = ?",
					new String[] { operationType }, null, null, null);

			if (c != null && c.moveToFirst()) {
				do {
					int audioid = c.getInt(0);
					tempList.add(audioid);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return tempList;
	}

	//下载表
	private static final String CREATE_TABLE_DOWNLOAD = "CREATE TABLE downloads(" +
			"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"audio_table_id INTEGER, " +
			"audio_id INTEGER, " +
			"audio_name TEXT, " +
			"program_id INTEGER, " +
			"program_name TEXT, " +
			"program_logo TEXT, " +
			"program_order TEXT, " +
			"audio_order INTEGER NOT NULL DEFAULT 0, " +
			"control INTEGER, " +
			"status INTEGER, " +
			"createtime BIGINT, " +
			"lastmod BIGINT, " +
			"uri TEXT, " +
			"file_name TEXT, " +
			"total_bytes INTEGER NOT NULL DEFAULT -1, " +
			"current_bytes INTEGER NOT NULL DEFAULT 0, " +
			"allow_roaming INTEGER NOT NULL DEFAULT 0, " +
			"allowed_network_types INTEGER NOT NULL DEFAULT 0, " +
			"allow_metered INTEGER NOT NULL DEFAULT 0, " +
			"deleted BOOLEAN NOT NULL DEFAULT 0, " +
			"errorMsg TEXT, " +
			"numfailed INTEGER , " +
			"program_cons INTEGER , " +
			"duration INTEGER" +
			" );";


	//----------create table-----------------

	private static final String CREATE_TABLE_IFENG_STAT = " create table if not exists "
			+ TABLE_IFENG_STAT + "(_id integer primary key autoincrement," +
			"fullurl text)";


	/**
	 * Same column set as CREATE_TABLE_DEMAND_AUDIO except audioStream.
	 */
	private static final String CREATE_TABLE_DIANBO_AUDIO = " create table if not exists "
			+ TABLE_DIANBO_AUDIO
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ "audioid integer,"
			+ "title text,"
			+ "img180_240 text,"
			+ "middlePictureUrl text,"
			+ "isVideo integer,"
			+ "collectNumShow text,"
			+ "img100_100 text," + "programId integer," + "img297_194 text,"
			+ "programName text," + "listenNumShow text," + "videoUrl text,"
			+ "img194_194 text," + "img640_640 text," + "compere text,"
			+ "img370_370 text," + "source text," + "watchingNum integer,"
			+ "bigPictureUrl text," + "smallPictureUrl text,filePath text)";

	/**
	 * Includes audioStream so fresh installs match databases upgraded from 23 to 26.
	 */
	private static final String CREATE_TABLE_DEMAND_AUDIO = " create table if not exists "
			+ TABLE_DEMAND_AUDIO
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ "audioid integer,"
			+ "title text,"
			+ "img180_240 text,"
			+ "middlePictureUrl text,"
			+ "isVideo integer,"
			+ "collectNumShow text,"
			+ "img100_100 text," + "programId integer," + "img297_194 text,"
			+ "programName text," + "listenNumShow text," + "videoUrl text,"
			+ "img194_194 text," + "img640_640 text," + "compere text,"
			+ "img370_370 text," + "source text," + "watchingNum integer,"
			+ "bigPictureUrl text," + "smallPictureUrl text,filePath text,audioStream text)";
	/**
	 * One row per live channel. pid and sortNum are stored as given; sortNum is text, so any
	 * ordering on it is textual.
	 */
	private static final String CREATE_TABLE_LIVE_AUDIO = " create table if not exists "
			+ TABLE_LIVE_AUDIO
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ "tvid integer,"
			+ "tvname text,"
			+ "hotNum integer,"
			+ "listenNumShow text,"
			+ "pid integer,"
			+ "tvlogo text,"
			+ "sortNum text,"
			+ "collectNumShow text,"
			+ "androidstream text,"  ///直播流地址
			+ "androidtvurl text,"  ///看电视地址
			+ "img194_194 text,"
			+ "img297_194 text)";


	/**
	 * isYss defaults to 2. The last two columns are the same ones the version 23 upgrade adds with
	 * ALTER TABLE.
	 */
	private static final String CREATE_TABLE_PROGRAM = " create table if not exists "
			+ TABLE_PROGRAM
			+ "("

			+ _ID
			+ " integer primary key autoincrement,"

			+ "programid integer,"
			+ "programName text,"
			+ "img180_240 text,"
			+ "img100_100 text,"
			+ "programLogo text,"
			+ "subscribesNumShow integer,"
			+ "img297_194 text,"
			+ "img194_194 text,"
			+ "img640_640 text," + "compere text,"
			+ "img370_370 text," + "shortName text,"
			+ "resourceCreateTime integer," +
			"isYss  integer default 2,localResourceCount integer default 0 ," +
			"subscribeUpdateCount integer default 0 )";

	/**伴听历史表*/
	private final static String CREATE_TABLE_USER_LISTEN_HISTORY = " create table if not exists "
			+ TABLE_USER_LISTEN_HISTORY
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ "audiotableid integer,"
			+ "audioid integer,"
			+ "position integer,"
			+ "duration integer,"
			+ "listenTime integer)";

	/**用户订阅表*/
	private final static String CREATE_TABLE_USER_SUBSCRIBE = " create table if not exists "
			+ TABLE_USER_SUBSCRIBE
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ COLUMN_USER_ID
			+ " text,"
			+ "programtableid integer,"
			+ COLUMN_PROGRAM_ID
			+ " integer,"
			+ "subCreateTime integer,"
			+ "subStatus integer default 4 "
			+ ")";

	/**用户收藏表*/
	private final static String CREATE_TABLE_USER_FAVORITE = " create table if not exists "
			+ TABLE_USER_FAVORITE
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ COLUMN_USER_ID
			+ " text,"
			+ "audiotableid integer,"
			+ COLUMN_AUDIO_ID
			+ " integer,"
			+ "favCreateTime integer,"
			+ "favStatus integer default 2 "
			+ ")";

	/**
	 * favStatus defaults to 2, matching CREATE_TABLE_USER_FAVORITE.
	 */
	private final static String CREATE_TABLE_USER_LIVE_FAVORITE = " create table if not exists "
			+ TABLE_USER_LIVE_FAVORITE
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ "liveaudiotableid integer,"
			+ "liveaudioid integer,"
			+ COLUMN_USER_ID
			+ " text,"
			+ "favCreateTime integer,"
			+ "favStatus integer default 2)";

	/**
	 * Uses plain CREATE TABLE without "if not exists", so executing it when the table is present
	 * raises an SQLException. programid is TEXT here, unlike the integer columns elsewhere.
	 */
	private final static String CREATE_TABLE_USER_PUBLISH_PROGRAM = "CREATE TABLE "
			+ TABLE_USER_PUBLISH_PROGRAM
			+ "("
			+ _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_PROGRAM_ID
			+ " TEXT, "
			+ COLUMN_USER_ID
			+ " TEXT, "
			+ COLUMN_DELETE + " INTEGER NOT NULL DEFAULT 0);";

	/**
	 * Also plain CREATE TABLE. Program, audio and user ids are all stored as TEXT. isdelete
	 * defaults to 0.
	 */
	private final static String CREATE_TABLE_USER_PUBLISH_AUDIO = "CREATE TABLE "
			+ TABLE_USER_PUBLISH_AUDIO
			+ "("
			+ _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_PROGRAM_ID
			+ " TEXT, "
			+ COLUMN_AUDIO_ID
			+ " TEXT, "
			+ COLUMN_USER_ID
			+ " TEXT, "
			+ COLUMN_DELETE + " INTEGER NOT NULL DEFAULT 0);";

	/**
	 * Stores only a name per row. _id autoincrement gives the insertion order.
	 */
	private static final String CREATE_TABLE_SEARCH = " create table if not exists "
			+ TABLE_SEARCH_STAT
			+ "("
			+ _ID + " integer primary key autoincrement,"
			+ "name text);";

	/**
	 * create_time is an integer column. The code here does not fix its unit.
	 */
	private final static String CREATE_TABLE_USER_COMMENT = " create table if not exists "
			+ TABLE_USER_COMMENT
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ "comment_contents text,"
			+ "uname text,"
			+ "create_time integer,"
			+ "doc_url text" + ")";

	//草根主播更新的表
	private final static String CREATE_TABLE_PROGRAM_UPDATE_AUDIO=" create table if not exists "
			+ TABLE_PROGRAM_UPDATE_AUDIO
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ "programId integer,"
			+"audiotableid integer,"
			+"audioid integer,"
			+"operateTime integer,"
			+"audioTitle text"
			+")";

	/**
	 * Mirrors the listen-history table for live audio, keyed by live audio table id and audio id,
	 * with no position or duration.
	 */
	private final static String CREATE_TABLE_USER_LIVE_HISTORY=" create table if not exists "
			+ TABLE_USER_LIVE_HISTORY
			+ "("
			+ _ID
			+ " integer primary key autoincrement,"
			+ "liveaudiotableid integer,"
			+"liveaudioid integer,"
			+"listenTime integer"
			+")";



}
