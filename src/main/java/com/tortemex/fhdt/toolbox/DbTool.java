/*
 * Moves data between the app's SQLite database and its model objects. The write helpers (insert,
 * delete, deleteAll, update) each take the database from the shared DatabaseManager, run one
 * statement and hand it back with closeDatabase. query and rawQuery open it and return a Cursor
 * without closing it, because the Cursor still reads from that database. The *ToCV methods turn a
 * LiveAudio, DemandAudio or Program into ContentValues keyed by column name, and the matching
 * cursor readers rebuild the object from the current row under the same names. A DemandAudio's
 * streams are stored twice: as a JSON list in audioStream and as the first stream's path in
 * filePath. A row without usable JSON therefore still yields one stream.
 */
package com.tortemex.fhdt.toolbox;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.model.AudioStream;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.Program;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DbTool {

	/**
	 * Unlike the write helpers, no closeDatabase() follows here; the caller owns the returned
	 * Cursor and reads it while the database stays open.
	 */
	public static Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		return database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 * nullColumnHack names a column to set to NULL so that an empty ContentValues still produces a
	 * valid INSERT.
	 */
	public static long insert(String table, String nullColumnHack, ContentValues values) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		long _id = database.insert(table, nullColumnHack, values);
		DatabaseManager.getInstance().closeDatabase();
		return _id;
	}

	public static void delete(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		database.delete(table, whereClause, whereArgs);
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * 清空表数据
	 * 
	 * @param table
	 *            表名
	 */
	public static void deleteAll(String table) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		database.delete(table, null, null);
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * The affected-row count from SQLiteDatabase.update is discarded, and a null whereClause
	 * updates every row.
	 */
	public static void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		database.update(table, values, whereClause, whereArgs);
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Rebuilds a DemandAudio from the cursor's current row, so the cursor must already be
	 * positioned on a row. Columns read straight through getColumnIndex must be in the projection,
	 * because a missing one gives index -1; this includes filePath whenever the fallback below
	 * runs. Only audioStream, favCreateTime and favStatus are checked first, so they may be
	 * absent.
	 */
	public static DemandAudio getDemandAudioFromCursor(Cursor cursor) {
		DemandAudio audio = new DemandAudio();
		audio.setId(cursor.getInt(cursor.getColumnIndex("audioid")));
		audio.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		audio.setImg180_240(cursor.getString(cursor.getColumnIndex("img180_240")));
		audio.setMiddlePictureUrl(cursor.getString(cursor.getColumnIndex("middlePictureUrl")));
		audio.setIsVideo(cursor.getInt(cursor.getColumnIndex("isVideo")));
		audio.setCollectNumShow(cursor.getString(cursor.getColumnIndex("collectNumShow")));
		audio.setImg100_100(cursor.getString(cursor.getColumnIndex("img100_100")));
		audio.setProgramId(cursor.getInt(cursor.getColumnIndex("programId")));
		audio.setImg297_194(cursor.getString(cursor.getColumnIndex("img297_194")));
		audio.setProgramName(cursor.getString(cursor.getColumnIndex("programName")));
		audio.setListenNumShow(cursor.getString(cursor.getColumnIndex("listenNumShow")));
		audio.setVideoUrl(cursor.getString(cursor.getColumnIndex("videoUrl")));
		audio.setImg194_194(cursor.getString(cursor.getColumnIndex("img194_194")));
		audio.setImg640_640(cursor.getString(cursor.getColumnIndex("img640_640")));
		audio.setCompere(cursor.getString(cursor.getColumnIndex("compere")));
		audio.setImg370_370(cursor.getString(cursor.getColumnIndex("img370_370")));
		audio.setSource(cursor.getString(cursor.getColumnIndex("source")));
		audio.setWatchingNum(cursor.getInt(cursor.getColumnIndex("watchingNum")));
		audio.setBigPictureUrl(cursor.getString(cursor.getColumnIndex("bigPictureUrl")));
		audio.setSmallPictureUrl(cursor.getString(cursor.getColumnIndex("smallPictureUrl")));
		// audioStream holds the JSON written by demandAudioToCV. The TypeToken makes Gson build a
		// List of AudioStream rather than untyped maps, and malformed JSON makes fromJson throw
		// with nothing here catching it.
		int audioStreamIndex = cursor.getColumnIndex("audioStream");
		if(audioStreamIndex!=-1){
			String audioStream = cursor.getString(audioStreamIndex);
			if (!TextUtils.isEmpty(audioStream)) {
				Gson gson = new Gson();
				java.lang.reflect.Type type = new TypeToken<List<AudioStream>>() {
				}.getType();
				List<AudioStream> tempList = gson.fromJson(audioStream, type);
				audio.setAudiolist(tempList);
			}
		}

		// Fallback when the JSON was missing, empty or decoded to an empty list: a single
		// AudioStream is built from filePath, so the result has at least one entry. For example, a
		// row with audioStream "" and filePath "/a.mp3" yields a one-item list whose path is
		// "/a.mp3".
		if (audio.getAudiolist() == null || audio.getAudiolist().size() == 0) {
			AudioStream item = new AudioStream();
			item.setFilePath(cursor.getString(cursor.getColumnIndex("filePath")));
			List<AudioStream> itemList = new ArrayList<AudioStream>(1);
			itemList.add(item);
			audio.setAudiolist(itemList);
		}
		// The favourites columns are optional; when they are absent, these fields keep whatever
		// default DemandAudio gives them.
		int favCreateTimeIndex = cursor.getColumnIndex("favCreateTime");
		if(favCreateTimeIndex!=-1){
			audio.setFavCreateTime(cursor.getLong(favCreateTimeIndex));
		}
		int favStatusIndex = cursor.getColumnIndex("favStatus");
		if(favStatusIndex!=-1){
			audio.setFavStatus(cursor.getInt(favStatusIndex));
		}
		
		return audio;
	}

	/**
	 * Column tvid stores the LiveAudio id, and getLiveAudioFromCursor reads the same twelve
	 * columns back.
	 */
	public static ContentValues liveAudioToCV(LiveAudio audio) {
		ContentValues cv = new ContentValues();
		cv.put("tvid", audio.getId());
		cv.put("tvname", audio.getTvname());
		cv.put("hotNum", audio.getHotNum());
		cv.put("listenNumShow", audio.getListenNumShow());
		cv.put("pid", audio.getPid());
		cv.put("tvlogo", audio.getTvlogo());
		cv.put("sortNum", audio.getSortNum());
		cv.put("collectNumShow", audio.getCollectNumShow());
		cv.put("androidstream", audio.getAndroidstream());
		cv.put("androidtvurl", audio.getAndroidtvurl());
		cv.put("img194_194", audio.getImg194_194());
		cv.put("img297_194", audio.getImg297_194());
		return cv;
	}

	/**
	 * Every column is read unchecked, so the cursor must be positioned on a row whose projection
	 * includes all twelve columns written by liveAudioToCV.
	 */
	public static LiveAudio getLiveAudioFromCursor(Cursor cursor) {
		LiveAudio audio = new LiveAudio();
		audio.setId(cursor.getInt(cursor.getColumnIndex("tvid")));
		audio.setTvname(cursor.getString(cursor.getColumnIndex("tvname")));
		audio.setHotNum(cursor.getInt(cursor.getColumnIndex("hotNum")));
		audio.setListenNumShow(cursor.getString(cursor.getColumnIndex("listenNumShow")));
		audio.setPid(cursor.getInt(cursor.getColumnIndex("pid")));
		audio.setTvlogo(cursor.getString(cursor.getColumnIndex("tvlogo")));
		audio.setSortNum(cursor.getString(cursor.getColumnIndex("sortNum")));
		audio.setCollectNumShow(cursor.getString(cursor.getColumnIndex("collectNumShow")));
		audio.setAndroidstream(cursor.getString(cursor.getColumnIndex("androidstream")));
		audio.setAndroidtvurl(cursor.getString(cursor.getColumnIndex("androidtvurl")));
		audio.setImg194_194(cursor.getString(cursor.getColumnIndex("img194_194")));
		audio.setImg297_194(cursor.getString(cursor.getColumnIndex("img297_194")));
		return audio;
	}

	/**
	 * Writing counterpart of getDemandAudioFromCursor; the optional favCreateTime and favStatus
	 * columns are not written here.
	 */
	public static ContentValues demandAudioToCV(DemandAudio audio) {
		ContentValues cv = new ContentValues();
		cv.put("audioid", audio.getId());
		cv.put("title", audio.getTitle());
		cv.put("img180_240", audio.getImg180_240());
		cv.put("middlePictureUrl", audio.getMiddlePictureUrl());
		cv.put("isVideo", audio.getIsVideo());
		cv.put("collectNumShow", audio.getCollectNumShow());
		// img100_100 is filled from getMiniPlayerImage(null), not from getImg100_100, so reading
		// the column back gives whatever that method chose when the row was saved.
		String img100_100 = audio.getMiniPlayerImage(null);
		cv.put("img100_100", img100_100);
		cv.put("programId", audio.getProgramId());
		cv.put("img297_194", audio.getImg297_194());
		cv.put("programName", audio.getProgramName());
		cv.put("listenNumShow", audio.getListenNumShow());
		cv.put("videoUrl", audio.getVideoUrl());
		cv.put("img194_194", audio.getImg194_194());
		cv.put("img640_640", audio.getImg640_640());
		cv.put("compere", audio.getCompere());
		cv.put("img370_370", audio.getImg370_370());
		cv.put("source", audio.getSource());
		cv.put("watchingNum", audio.getWatchingNum());
		cv.put("bigPictureUrl", audio.getBigPictureUrl());
		cv.put("smallPictureUrl", audio.getSmallPictureUrl());

		// Only the first stream's path goes to filePath, while the whole list is serialised to
		// audioStream. If serialisation throws or yields an empty string, audioStream is stored as
		// "", and the reader then rebuilds a single stream from filePath.
		List<AudioStream> audiolist = audio.getAudiolist();
		if (audiolist != null && audiolist.size() > 0) {
			cv.put("filePath", audiolist.get(0).getFilePath());
			Gson gson = new Gson();

			String audioStream = null;
			try {
				audioStream = gson.toJson(audiolist);
			} catch (Exception e) {

			}

			if (!TextUtils.isEmpty(audioStream)) {
				cv.put("audioStream", audioStream);
			} else {
				cv.put("audioStream", "");
			}
		} else {
			// With no streams, both columns get "". Reading the row back therefore yields one
			// AudioStream with an empty path rather than an empty list.
			cv.put("filePath", "");
			cv.put("audioStream", "");
		}

		return cv;
	}

	/**
	 * Reads a Program from the current row. The first twelve columns are required, while the later
	 * six are optional and checked against -1.
	 */
	public static Program cursorToProgram(Cursor cursor) {
		Program program = new Program();
		program.setId(cursor.getInt(cursor.getColumnIndex("programid")));
		program.setProgramName(cursor.getString(cursor.getColumnIndex("programName")));
		program.setImg180_240(cursor.getString(cursor.getColumnIndex("img180_240")));
		program.setImg100_100(cursor.getString(cursor.getColumnIndex("img100_100")));
		program.setSubscribesNumShow(cursor.getInt(cursor.getColumnIndex("subscribesNumShow")));
		program.setImg297_194(cursor.getString(cursor.getColumnIndex("img297_194")));
		program.setImg194_194(cursor.getString(cursor.getColumnIndex("img194_194")));
		program.setImg640_640(cursor.getString(cursor.getColumnIndex("img640_640")));
		program.setCompere(cursor.getString(cursor.getColumnIndex("compere")));
		program.setImg370_370(cursor.getString(cursor.getColumnIndex("img370_370")));
		program.setShortName(cursor.getString(cursor.getColumnIndex("shortName")));
		program.setProgramLogo(cursor.getString(cursor.getColumnIndex("programLogo")));
		// resourceCreateTime is read as an int and turned back into text by String.valueOf; for
		// example, a stored 1500 comes back as "1500".
		int columnIndex =cursor.getColumnIndex("resourceCreateTime");
		if(columnIndex!=-1){
			program.setResourceCreateTime(String.valueOf(cursor.getInt(columnIndex)));
		}
		// programToCV writes neither subCreateTime nor subStatus.
		columnIndex =cursor.getColumnIndex("subCreateTime");
		if(columnIndex!=-1){
			program.setSubCreateTime(cursor.getInt(columnIndex));
		}
		columnIndex =cursor.getColumnIndex("subStatus");
		if(columnIndex!=-1){
			program.setSubStatus(cursor.getInt(columnIndex));
		}
		columnIndex =cursor.getColumnIndex("isYss");
		if(columnIndex!=-1){
			program.setIsYss(cursor.getInt(columnIndex));
		}
		columnIndex=cursor.getColumnIndex("localResourceCount");
		if(columnIndex!=-1){
			program.setLocalResourceCount(cursor.getInt(columnIndex));
		}
		columnIndex=cursor.getColumnIndex("subscribeUpdateCount");
		if(columnIndex!=-1){
			program.setSubscribeUpdateCount(cursor.getInt(columnIndex));
		}
		return program;
	}

	/**
	 * Writes the twelve columns cursorToProgram requires, plus resourceCreateTime, isYss,
	 * localResourceCount and subscribeUpdateCount.
	 */
	public static ContentValues programToCV(Program program) {
		ContentValues cv = new ContentValues();
		cv.put("programid", program.getId());
		cv.put("programName", program.getProgramName());
		cv.put("img180_240", program.getImg180_240());
		cv.put("img100_100", program.getImg100_100());
		cv.put("subscribesNumShow", program.getSubscribesNumShow());
		cv.put("img297_194", program.getImg297_194());
		cv.put("img194_194", program.getImg194_194());
		cv.put("img640_640", program.getImg640_640());
		cv.put("compere", program.getCompere());
		cv.put("img370_370", program.getImg370_370());
		cv.put("shortName", program.getShortName());
		cv.put("resourceCreateTime", program.getResourceCreateTime());
		cv.put("programLogo", program.getProgramLogo());
		cv.put("isYss", program.getIsYss());
		cv.put("localResourceCount", program.getLocalResourceCount());
		cv.put("subscribeUpdateCount", program.getSubscribeUpdateCount());
		return cv;
	}

	/**
	 * Like query, this leaves the database open for the returned Cursor; selectionArgs bind in
	 * order to the ? placeholders in sql.
	 */
	public static Cursor rawQuery(String sql, String[] selectionArgs) {
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		return database.rawQuery(sql, selectionArgs);
	}

}
