/*
 * Saves, deletes and lists search keywords in table_search_record through DbTool, one row per
 * saved keyword in the name column.
 */
package com.tortemex.fhdt.useraction;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.toolbox.DbTool;

import java.util.List;

/**
 * 用户操作数据库相关方法
 * 
 */
public class SearchAction {

	/**
	 * Returns the new row id from DbTool.insert. Duplicates are not checked, so the same keyword
	 * can be stored twice.
	 */
	public static long addSearchRecordToDb(String searchKey) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", searchKey);
		return DbTool.insert("table_search_record", null, contentValues);
	}

	
	public static void deleteAllSearchRecordToDb() {
		DbTool.deleteAll("table_search_record");
	}
	
	/**
	 * Removes every row whose name equals the keyword.
	 */
	public static void deleteSearchRecordToDb(String searchKey) {
		DbTool.delete("table_search_record", "name" + " = ?",
				new String[] { searchKey });
	}

	/**
	 * 查询搜索记录
	 */
	public static void querySearchRecord(List<String> _list) {
		Log.d("SearchAction","querySearchRecord");
		// Appends the names to the caller's list without clearing it first, and closes the
		// database afterwards.
		String sql = " select * from " + "table_search_record";
		Cursor mCursor = null;
		try {
			mCursor = DbTool.rawQuery(sql, null);
			if (mCursor != null && mCursor.moveToFirst()) {
				do {
				 _list
				.add(mCursor.getString(mCursor
				.getColumnIndex("name")));
				} while (mCursor.moveToNext());
			}
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}
}
