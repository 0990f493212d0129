/*
 * Keeps a user's published programs and audio in table_user_publish_program and
 * table_user_publish_audio. Program rows are keyed by user id and program id; audio rows also by
 * audio id. Every method returns at once on a null or empty list; otherwise it runs its writes in
 * one transaction on a database opened from DatabaseManager and closes it afterwards. Adding is an
 * upsert (update, then insert when no row matched). Removal only sets the delete flag column. The
 * sync methods make the stored rows match a given list and drop flagged items from that list.
 */
package com.tortemex.fhdt.useraction;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortemex.fhdt.db.DatabaseHelper;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.model.CardProgram;
import com.tortemex.fhdt.model.CardResource;

import java.util.Iterator;
import java.util.List;

/**此类用于 上传节目 的数据库操作
 *
 */
public class PublishAction 
{
	/**
	 * Upserts one row per program for the user. Rows that already exist keep their delete flag,
	 * because the values written hold only the key columns.
	 */
	public static void batchAddProgram(String userId, List<CardProgram> programs)
	{
		if (programs == null || programs.size() == 0)
		{
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try 
		{
			for (CardProgram program : programs)
			{
				ContentValues values = new ContentValues();
				values.put(DatabaseHelper.COLUMN_USER_ID, userId);
				values.put(DatabaseHelper.COLUMN_PROGRAM_ID, program.getId());
				// The update writes the same key values it matches on, so it changes nothing and
				// only counts matching rows; 0 means the row is new and must be inserted.
				int result = db.update("table_user_publish_program", 
						values, 
						DatabaseHelper.COLUMN_USER_ID + " = ? and " + DatabaseHelper.COLUMN_PROGRAM_ID + " = ? ", 
						new String[]{ userId, program.getId()});
				if (result == 0)
				{
					db.insert(
								"table_user_publish_program", 
								null, 
								values);
				}
			}
			db.setTransactionSuccessful();
		} finally 
		{
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * Same upsert as batchAddProgram, with rows keyed by user, audio id and program id.
	 */
	public static void batchAddAudio(String userId, List<CardResource> audios)
	{
		if (audios == null || audios.size() == 0)
		{
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try 
		{
			for (CardResource audio : audios)
			{
				ContentValues values = new ContentValues();
				values.put(DatabaseHelper.COLUMN_USER_ID, userId);
				values.put(DatabaseHelper.COLUMN_AUDIO_ID, audio.getId());
				values.put(DatabaseHelper.COLUMN_PROGRAM_ID, audio.getProgramId());
				int result = db.update("table_user_publish_audio", 
						values, 
						DatabaseHelper.COLUMN_USER_ID + " = ? and " + DatabaseHelper.COLUMN_AUDIO_ID + " = ? and " + DatabaseHelper.COLUMN_PROGRAM_ID + " = ? ", 
						new String[]{ userId, audio.getId(), audio.getProgramId()});
				if (result == 0)
				{
					db.insert(
								"table_user_publish_audio", 
								null, 
								values);
				}
			}
			db.setTransactionSuccessful();
		} finally 
		{
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**此函数 相当于从数据库删除，只是标记为删除
	 * @param programs
	 */
	public static void markDelProgram(String userId, List<CardProgram> programs)
	{
		if (programs == null || programs.size() == 0)
		{
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try 
		{
			for (CardProgram program : programs)
		{
				ContentValues values = new ContentValues();
				values.put(DatabaseHelper.COLUMN_DELETE, 1);
				db.update(
						"table_user_publish_program", 
						values, 
						DatabaseHelper.COLUMN_USER_ID + " = ? and " + DatabaseHelper.COLUMN_PROGRAM_ID + " = ? ", 
						new String[]{ userId, program.getId()});
				
				// Flagging a program also flags every published audio row of the same user and
				// program, in the same transaction.
				db.update(
						"table_user_publish_audio", 
						values, 
						DatabaseHelper.COLUMN_USER_ID + " = ? and " + DatabaseHelper.COLUMN_PROGRAM_ID + " = ? ", 
						new String[]{ userId, program.getId()});
			}
			db.setTransactionSuccessful();
		} finally 
		{
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**此函数 相当于从数据库删除，只是标记为删除
	 * @param audios
	 */
	public static void markDelAudio(String userId, List<CardResource> audios)
	{
		if (audios == null || audios.size() == 0)
		{
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try 
		{
			for (CardResource audio : audios)
			{
				ContentValues values = new ContentValues();
				values.put(DatabaseHelper.COLUMN_DELETE, 1);
				// Only the one audio row that matches all three keys is flagged; its program row
				// is left as it is.
				db.update(
						"table_user_publish_audio", 
						values, 
						DatabaseHelper.COLUMN_USER_ID + " = ? and " + DatabaseHelper.COLUMN_AUDIO_ID + " = ? and " + DatabaseHelper.COLUMN_PROGRAM_ID + " = ? ", 
						new String[]{ userId, audio.getId(), audio.getProgramId()});
			}
			db.setTransactionSuccessful();
		} finally 
		{
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**以传入的list为准同步，删除更新数据库
	 * @param programs
	 */
	public static void syncProgram(final String userId, final List<CardProgram> programs)
	{
		// A null or empty list returns before anything is deleted, so this method never clears the
		// user's stored programs.
		if (programs == null || programs.size() == 0)
		{
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try
		{
			//删除
			Cursor cursor = null;
			try {
				// Phase one deletes every stored program id of this user that is not in the list.
				// Each row is checked by a linear scan of the list.
				cursor = db.query("table_user_publish_program",
                        new String[] { DatabaseHelper.COLUMN_PROGRAM_ID },
                        DatabaseHelper.COLUMN_USER_ID + " = ? ",
                        new String[] { userId }, null, null, null);
				if (cursor != null && cursor.moveToFirst())
				{
					do
					{
						String programId = cursor.getString(0);
						boolean isFound = false;
						for (CardProgram program : programs)
						{
							if (program.getId().equals(programId))
							{
								isFound = true;
								break;
							}
						}
						if (!isFound)
						{
							db.delete("table_user_publish_program",
									DatabaseHelper.COLUMN_USER_ID + " = ? and " + DatabaseHelper.COLUMN_PROGRAM_ID + " = ? ",
                                    new String[] { userId, programId });
						}
					}while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
				{
					cursor.close();
				}
			}
			
			//添加
			Iterator<CardProgram> it = programs.iterator();
			// Phase two uses the iterator so flagged programs can be removed from the caller's
			// list, which must therefore support Iterator.remove.
			while (it.hasNext())
			{
				CardProgram program = it.next();
				boolean isContains = false;
				cursor = null;
				try {
					cursor = db.query("table_user_publish_program",
							new String[] { DatabaseHelper.COLUMN_DELETE },
							DatabaseHelper.COLUMN_USER_ID + " = ? and " + DatabaseHelper.COLUMN_PROGRAM_ID + " = ? ",
							new String[] { userId, program.getId() }, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						isContains = true;
						int del = cursor.getInt(0);
						// Example: stored rows A and B, with B flagged, and the list [A, B, C].
						// Nothing is deleted, B is removed from the list, C is inserted, and the
						// caller is left with [A, C].
						if (del != 0)
						{
							it.remove();
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				if (!isContains)
				{
					ContentValues values = new ContentValues();
					values.put(DatabaseHelper.COLUMN_USER_ID, userId);
					values.put(DatabaseHelper.COLUMN_PROGRAM_ID, program.getId());
					// New rows carry only the key columns; the delete flag is not set here.
					db.insert("table_user_publish_program", null, values);
				}
			}
		
			db.setTransactionSuccessful();
		} finally 
		{
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * Same two-phase sync as syncProgram, for audio rows matched on both audio id and program id.
	 * One audio id under two programs is two separate rows.
	 */
	public static void sycAudio(String userId, List<CardResource> audios)
	{
		if (audios == null || audios.size() == 0)
		{
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try 
		{
			//删
			Cursor cursor = db.query("table_user_publish_audio", 
					new String[] { DatabaseHelper.COLUMN_PROGRAM_ID, DatabaseHelper.COLUMN_AUDIO_ID},
					DatabaseHelper.COLUMN_USER_ID + " = ? ", new String[] { userId }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					String programId = cursor.getString(0);
					String audioId = cursor.getString(1);
					boolean isFound = false;
					for (CardResource audio : audios)
					{
						if (audio.getId().equals(audioId) && audio.getProgramId().equals(programId))
						{
							isFound = true;
							break;
						}
					}
					if (!isFound)
					{
						db.delete("table_user_publish_audio", 
								DatabaseHelper.COLUMN_USER_ID + " = ? and " + DatabaseHelper.COLUMN_AUDIO_ID + " = ? and " + DatabaseHelper.COLUMN_PROGRAM_ID + " = ? ",
								new String[] { userId, audioId, programId });
					}
				}while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
			
			//添加
			Iterator<CardResource> it = audios.iterator();
			while (it.hasNext())
			{
				CardResource audio = it.next();
				boolean isContains = false;
				cursor = db.query("table_user_publish_audio", 
						new String[] { DatabaseHelper.COLUMN_DELETE },
						DatabaseHelper.COLUMN_USER_ID + " = ? and " + DatabaseHelper.COLUMN_PROGRAM_ID + " = ? and " + DatabaseHelper.COLUMN_AUDIO_ID + " = ? ",
						new String[] { userId, audio.getProgramId(), audio.getId() }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) 
				{
					isContains = true;
					int del = cursor.getInt(0);
					// A flagged audio is removed from the caller's list and not inserted again; it
					// stays flagged in the table.
					if (del != 0)
					{
						it.remove();
					}
				}
				if (cursor != null)
				{
					cursor.close();
				}
				
				
				if (!isContains)
				{
					ContentValues values = new ContentValues();
					values.put(DatabaseHelper.COLUMN_USER_ID, userId);
					values.put(DatabaseHelper.COLUMN_PROGRAM_ID, audio.getProgramId());
					values.put(DatabaseHelper.COLUMN_AUDIO_ID, audio.getId());
					db.insert("table_user_publish_audio", null, values);
				}
			}
		
			db.setTransactionSuccessful();
		} finally 
		{
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
}
