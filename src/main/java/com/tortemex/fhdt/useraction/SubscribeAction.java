/*
 * Keeps a user's program subscriptions in step between a local SQLite store and the server. Each
 * subscription is a row in table_user_subscribe that points to a cached program row in
 * table_program through programtableid; a cancel only marks the row with status 4, so the row
 * stays. The public add and delete actions write the local database first, then send the change to
 * the server when a user id is present, then broadcast reload intents. syncSubscribe fetches the
 * server list and merges it with the local rows on a worker thread, then recounts updates. Update
 * counts are requested in batches of at most 20 programs, and the results are written back into
 * table_program.
 */
package com.tortemex.fhdt.useraction;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.model.ListenDynamicItem;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.ResourceNumResponse;
import com.tortemex.fhdt.model.httpModel.SubscribeObject;
import com.tortemex.fhdt.toolbox.DbTool;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户操作：订阅相关操作
 *
 */
public class SubscribeAction {

	public final static String TAG_SYNC_SUBSCRIBE = "tag_sync_subscribe";
	public static final String TAG_CHANGESUB = "tag_changesub";
	/**
	 * Broadcast action sent after a local add or delete, and after a batch delete, so that
	 * receivers reload their subscription lists.
	 */
	public static final String ACTION_RELOAD_SUBSCRIBE = "action_reload_subscribe";
	public static final String KEY_SUBSCRIBE_NEW_UPDATE_TIME = "key_subscribe_new_update_time";
	private static final String KEY_SUBSCRIBE_NEW_UPDATE = "key_subscribe_new_update";
	/**
	 * These codes are written to the subStatus column and also sent to the server in
	 * SubscribeObject, so the local and server values must stay the same.
	 */
	private final static int SUBSCRIBE_OBJTYPE_PROGRAM = 1; // 订阅类型-节目
	private final static int SUBSCRIBE_STATUS_ADD = 1;// 添加订阅
	private final static int SUBSCRIBE_STATUS_DELETE = 4;// 取消订阅

	/**
	 * 批量添加订阅
	 *
	 * @param userid
	 * @param programs
	 */
	public static void batchAddSubscribe(String userid,
			List<Program> programs) {
		// Returning before openDatabase means an empty call never opens the database and so needs
		// no matching closeDatabase.
		if (programs == null || programs.size() == 0) {
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// All inserts and updates share one transaction. If any step throws, endTransaction runs
		// without setTransactionSuccessful and every change in the batch is rolled back.
		db.beginTransaction();
		try {
			for (Program program : programs) {
				// Only programs whose status is 1 are written. Programs with any other status are
				// skipped, and a local row that already exists for them is left unchanged.
				if (program.getSubStatus() == SUBSCRIBE_STATUS_ADD) {
					boolean exists = false;
					Cursor cursor = null;
					try {
						// Looks up the program and user pair to decide between insert and update.
						// Any row counts as found, whatever its status.
						cursor = db.query(
								"table_user_subscribe",
								new String[] { "_id" },
								" programid = ? and userid = ? ",
								new String[] {
										String.valueOf(program.getId()),
										userid }, null, null, null);
						if (cursor != null && cursor.getCount() > 0) {
							exists = true;
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					ContentValues values = new ContentValues();
					values.put("subCreateTime",
							System.currentTimeMillis() / 1000);
					values.put("subStatus",
							SUBSCRIBE_STATUS_ADD);
					// The program row is inserted first so that its generated row id can be stored
					// as programtableid. If that insert returns -1, no subscription row is written
					// for the program.
					if (!exists) {
						long programTableid = db.insert(
								"table_program", null,
								DbTool.programToCV(program));
						if (programTableid != -1) {
							values.put("userid", userid);
							values.put(
									"programtableid",
									programTableid);
							values.put("programid",
									program.getId());
							db.insert("table_user_subscribe",
									null, values);
						}

					} else {
						// For an existing link, only the time and the status are refreshed. The
						// cached table_program row is not rewritten, so stored program fields keep
						// their old values.
						db.update("table_user_subscribe",
								values, " userid = ? and  programid = ? ",
								new String[] { userid,
										String.valueOf(program.getId()) });
					}
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Called only after the transaction has ended, and pairs with the openDatabase call above.
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * 添加节目至未登录用户（userid为空）的订阅表：已存在则更新，不存在则插入
	 */
	public static void addOldSubscribe(List<Program> programs) {
		// Works like batchAddSubscribe, but the rows belong to the empty user id and every program
		// in the list is stored whatever its own status is.
		if (programs == null || programs.size() == 0) {
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try {
			for (Program program : programs) {
				boolean exists = false;
				Cursor cursor = null;
				try {
					cursor = db.query("table_user_subscribe",
							new String[] { "_id" },
							" programid = ? and userid = ? ",
							new String[] { String.valueOf(program.getId()),
									"" }, null, null, null);
					if (cursor != null && cursor.getCount() > 0) {
						exists = true;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				ContentValues values = new ContentValues();
				values.put("subCreateTime",
						System.currentTimeMillis() / 1000);
				values.put("subStatus",
						SUBSCRIBE_STATUS_ADD);
				if (!exists) {
					long programTableid = db.insert("table_program", null,
							DbTool.programToCV(program));
					if (programTableid != -1) {
						values.put("userid", "");
						values.put("programtableid",
								programTableid);
						values.put("programid",
								program.getId());
						db.insert("table_user_subscribe", null, values);
					}

				} else {
					db.update("table_user_subscribe", values,
							" userid = ? and  programid = ? ", new String[] { "",
									String.valueOf(program.getId()) });
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * 获取订阅的节目列表
	 *
	 * @param userid
	 * @return
	 */
	public static List<Program> getSubscribePrograms(String userid) {
		// Stays null when the query finds no rows or fails before the first row, so callers must
		// check for null as well as for an empty list.
		List<Program> tempList = null;
		String sql = " select * from "
				+ "table_program"
				+ " inner join "
				+ "table_user_subscribe"
				+ " on "
				+ "table_program"
				+ "."
				+ "_id"
				+ "="
				+ "table_user_subscribe"
				+ "."
				+ "programtableid"
				+ " where "
				+ "table_user_subscribe"
				+ "."
				+ "userid"
				+ " = ? and "
				+ "table_user_subscribe"
				+ "."
				+ "subStatus"
				+ " = ?"
				+ " order by "
				+ "table_program"+"."+"resourceCreateTime"+" desc ";
		// Only links with status 1 for this user are joined to their program rows, newest
		// resourceCreateTime first.
		String[] selectionArgs = { userid,
				String.valueOf(SUBSCRIBE_STATUS_ADD) };
		Cursor cursor = null;
		try {
			cursor = DbTool.rawQuery(sql, selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				tempList = new ArrayList<Program>();
				do {
					Program program = DbTool.cursorToProgram(cursor);
					tempList.add(program);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// 查询失败时返回已读取的部分
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return tempList;
	}

	/**
	 * 获取订阅列表-包含状态：未订阅与已订阅（已订阅列表需要根据状态过滤）
	 *
	 * @param userid
	 * @return
	 */
	public static List<Program> getAllSubscribePrograms(String userid) {
		// Returns null, not an empty list, when there are no rows.
		List<Program> tempList = null;
		String sql = " select * from "
				+ "table_program"
				+ " inner join "
				+ "table_user_subscribe"
				+ " on "
				+ "table_program"
				+ "."
				+ "_id"
				+ "="
				+ "table_user_subscribe"
				+ "."
				+ "programtableid"
				+ " where " + "table_user_subscribe" + "."
				+ "userid" + " = ? order by "
				+ "table_user_subscribe" + "."
				+ "_id" + " desc ";
		// There is no status filter, so rows with status 4 are included. combineList needs them to
		// compare timestamps against the server's deletes.
		String[] selectionArgs = { userid };
		Cursor cursor = null;
		try {
			cursor = DbTool.rawQuery(sql, selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				tempList = new ArrayList<Program>();
				do {
					Program program = DbTool.cursorToProgram(cursor);
					tempList.add(program);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return tempList;
	}

	
	/**
	 * 节目是否订阅
	 * @param userid
	 * @param programid
	 * @return
	 */
	public static boolean isProgramSubscribed(String userid, int programid) {
		boolean bool = false;
		Cursor cursor = null;
		try {
			cursor = DbTool.query(false, "table_user_subscribe",
					new String[] { "subStatus" },
					"userid" + " = ? and "
							+ "programid" + " = ? and "
							+ "subStatus" + " = ? ",
					new String[] { userid, String.valueOf(programid),
							String.valueOf(SUBSCRIBE_STATUS_ADD) }, null, null,
					null, null);

			// A single matching row is enough. The column read is never checked because the where
			// clause already fixes the status to 1.
			if (cursor != null && cursor.moveToFirst()) {
				bool = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return bool;
	}

	/**
	 * 增加订阅到本地数据库
	 *
	 * @param userid
	 * @param program
	 */
	private static long addSubscribeToDb(String userid, Program program) {
		// Stays -1 unless a new subscription row is inserted. The update path and the
		// already-subscribed path also return -1.
		long id = -1;
		if (program != null) {
			int programid = program.getId();
				// A program that is already active is left as it is, so adding it again does not
				// refresh its subCreateTime.
				boolean success = isProgramSubscribed(userid, programid);
				if (!success) { // 尚未处于订阅状态
					ContentValues values = new ContentValues();
					values.put("subCreateTime",
							System.currentTimeMillis() / 1000);
					values.put("subStatus",
							SUBSCRIBE_STATUS_ADD);
					// A row that exists here has a status other than 1, for example 4 after a
					// cancel. It is switched back to 1 in place, and no second table_program row
					// is created.
					if (subscribeExists(userid, programid)) {
						DbTool.update("table_user_subscribe",
								values, " userid = ? and  programid = ? ",
								new String[] { userid,
										String.valueOf(program.getId()) });
					} else {
						long programTableid = DbTool.insert(
								"table_program",
								null,
								DbTool.programToCV(program));
						if (programTableid != -1) {
							values.put("userid", userid);
							values.put(
									"programtableid",
									programTableid);
							values.put("programid",
									programid);
							id = DbTool.insert(
									"table_user_subscribe", null,
									values);
						}
					}
				}
		}
		return id;
	}

	/**
	 * 订阅是否存在
	 * @param userid
	 * @param programid
	 * @return
	 */
	private static boolean subscribeExists(String userid, int programid) {
		Cursor cursor = null;
		try {
			cursor = DbTool.query(false, "table_user_subscribe",
					new String[] { "_id" }, "userid"
							+ " = ? and " + "programid"
							+ " = ?", new String[] { userid,
							String.valueOf(programid) }, null, null, null, null);

			// Both return paths call closeDatabase, once here and once after the finally block on
			// the false path.
			if (cursor != null && cursor.moveToFirst()) {
				DatabaseManager.getInstance().closeDatabase();
				return true;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return false;
	}

	/**
	 * 添加订阅到服务器
	 *
	 * @param programid
	 * @param userid
	 */
	private static void addSubscribeToServier(String userid, int programid) {
		// Builds a one-item change list: the object is the program, with status 1 (add).
		SubscribeObject subscribeObject = new SubscribeObject();
		subscribeObject.setObjId(programid);
		subscribeObject.setObjType(SUBSCRIBE_OBJTYPE_PROGRAM);
		subscribeObject.setStatusSub(SUBSCRIBE_STATUS_ADD);
		final List<SubscribeObject> subscribeList = new ArrayList<SubscribeObject>(1);
		subscribeList.add(subscribeObject);
		changSubscribeToServer(userid, subscribeList);
	}

	/**
	 * 变更订阅信息
	 *
	 * @param subscribeList
	 */
	private static void changSubscribeToServer(final String userid,
			final List<SubscribeObject> subscribeList) {
		// The listener acts only on a code that asks for a token refresh. After a successful
		// refresh it sends the same user id and list again; any other response is ignored.
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				FMHttpResponse data = RequestTool.parseBaseHttpResponse(response);
				if (data != null && RequestTool.shouldRefreshToken(data.getCode())) {
					RequestTool.TokenRefreshListener tokenrefreshListener = new RequestTool.TokenRefreshListener() {
						@Override
						public void onComplete(boolean result) {
							if (result) {
								changSubscribeToServer(userid,subscribeList);
							}
						}
					};
					RequestTool.refreshToken(tokenrefreshListener);
				}
				
			}
		};
		// The error listener is null, so network failures are dropped and the local database keeps
		// the change without a retry.
		RequestTool.changeSub(userid, subscribeList, listener, null, TAG_CHANGESUB);
	}

	/**
	 * 本地数据库标记为取消订阅
	 *
	 * @param userid
	 * @param programid
	 */
	private static void deleteSubscribeTodb(String userid, int programid) {
		// A cancel keeps the row and sets status 4 with a new time in seconds, so a later merge
		// can compare it against the server's subCreateTime.
		String whereClause = " userid=? and programid = ?";
		String[] whereArgs = { userid, String.valueOf(programid) };
		ContentValues values = new ContentValues();
		values.put("subStatus", SUBSCRIBE_STATUS_DELETE);
		values.put("subCreateTime",
				System.currentTimeMillis() / 1000);
		DbTool.update("table_user_subscribe", values,
				whereClause, whereArgs);
		
		// Removes the cached update-audio rows for the program. This filters on programId only, so
		// it applies to every user id.
		DbTool.delete("table_program_update_audio", " programId = ? ",
				new String[] { String.valueOf(programid) });

	}

	/**
	 * 取消订阅同步到服务器
	 *
	 * @param programid
	 * @param userid
	 */
	private static void deleteSubscribeToServer(String userid, int programid) {
		final List<SubscribeObject> subscribeList = new ArrayList<SubscribeObject>(
				1);
		SubscribeObject subscribeObject = new SubscribeObject();
		subscribeObject.setObjId(programid);
		subscribeObject.setObjType(SUBSCRIBE_OBJTYPE_PROGRAM);
		subscribeObject.setStatusSub(SUBSCRIBE_STATUS_DELETE);
		subscribeList.add(subscribeObject);

		changSubscribeToServer(userid, subscribeList);
	}
	/**
	 * 登录后同步服务器数据
	 *
	 * @param userid
	 */
	public static void syncSubscribe(final String userid) {
		// With no user id there is no server list to fetch, so the local rows stay as they are.
		if (TextUtils.isEmpty(userid)) {
			return;
		}
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				FMHttpResponse data = RequestTool.parseBaseHttpResponse(response);
				if (data != null) {
					if (RequestTool.httpResponseSuccess(data.getCode())) {
						JsonElement arrayStr = data.getData();
						if (arrayStr != null) {
							// The TypeToken keeps the generic element type, which Gson needs to
							// build Program objects and not generic maps.
							Type type = new TypeToken<ArrayList<Program>>() {}.getType();
							ArrayList<Program> networkList = JsonTool.parseArrayList(arrayStr.toString(),type);
							// The merge is passed to handleResponse, which runs the database work
							// on a new thread and not in this callback.
							handleResponse(userid, networkList);
						}
					} else if (RequestTool.shouldRefreshToken(data.getCode())) {
						RequestTool.TokenRefreshListener listener = new RequestTool.TokenRefreshListener() {
							@Override
							public void onComplete(boolean result) {
								if (result) {
									syncSubscribe(userid);
								} 
							}
						};
						RequestTool.refreshToken(listener);
					}
					
				}
			}
		};
		RequestTool.getMySubscription(userid, listener, null, TAG_SYNC_SUBSCRIBE);

	}

	/**
	 * 合并服务端与本地订阅列表；服务端为空时，添加本地订阅到服务器
	 *
	 * @param networkList
	 * @param localPrograms
	 * @param userid
	 */
	private static void combineList(ArrayList<Program> networkList,
			List<Program> localPrograms, String userid) {
		// When the server has nothing, local rows with status 1 are pushed as adds in one request.
		// If every local row has status 4, an empty list is still sent.
		if (networkList == null || networkList.size() == 0) {
			if (localPrograms != null && localPrograms.size() > 0) {
				final List<SubscribeObject> subscribeList = new ArrayList<SubscribeObject>();
				for (Program program : localPrograms) {
					if (program.getSubStatus() == SUBSCRIBE_STATUS_ADD) {
						SubscribeObject so = new SubscribeObject();
						so.setObjId(program.getId());
						so.setObjType(SUBSCRIBE_OBJTYPE_PROGRAM);
						so.setStatusSub(SUBSCRIBE_STATUS_ADD);
						subscribeList.add(so);
					}
				}
				changSubscribeToServer(userid, subscribeList);
			}
		} else {
			// When there are no local rows, the server list is copied in wholesale, again keeping
			// only entries with status 1.
			if (localPrograms == null || localPrograms.size() == 0) {
				batchAddSubscribe(userid, networkList); // 批量添加订阅到数据库
			} else {
				for (Program program : networkList) {
					// contains and indexOf depend on Program.equals to match a server entry with
					// its local copy.
					if (localPrograms.contains(program)) { // 订阅节目本地是否存在
						Program localProgram = localPrograms.get(localPrograms.indexOf(program)); // 相同的节目-用于判断冲突时的处理

						// The newer time wins. For example, local 100 and server 150 means the
						// server status is applied. With local 150 and server 100 nothing changes,
						// and the local change is not pushed back to the server.
						if (localProgram.getSubCreateTime() < program
								.getSubCreateTime()) { // 相同节目，本地updatetime小于服务端，以服务端为准
							if (program.getSubStatus() == SUBSCRIBE_STATUS_ADD
									|| program.getSubStatus() == 2) { // 服务端为添加订阅,本地以添加处理
								addSubscribeToDb(userid, program);
							} else { // 本地以删除订阅处理
								deleteSubscribeTodb(userid, program.getId());
							}
						}

					} else { // 本地不存在，直接插入本地数据库
						// A program that is new locally is stored only when it is active on the
						// server. Server deletes for unknown programs are ignored.
						if (program.getSubStatus() == SUBSCRIBE_STATUS_ADD
								|| program.getSubStatus() == 2)
							addSubscribeToDb(userid, program);
					}

				}

			}
		}
	}

	/**
	 * 处理订阅结果
	 *
	 * @param userid
	 * @param networkList
	 */
	private static void handleResponse(final String userid, final ArrayList<Program> networkList) {
		// The database reads, the merge, and the recount run in this order on a new thread, so the
		// recount sees the merged rows.
		new Thread() {
			@Override
			public void run() {
				// Local rows are read before merging so that status-4 rows take part in the
				// timestamp comparison.
				List<Program> localPrograms = getAllSubscribePrograms(userid);
				combineList(networkList, localPrograms, userid);
				// 重置listenDynamic，条件过滤重新计算
				DynamicAction.syncListenDynamic();
				// 获取更新数量
				getSubscribeUpdateCount();
			}
		}.start();
	}


	/**
	 * 添加订阅
	 *
	 * @param program
	 */
	public static void addSubscribe(Program program) {
		if (program == null)
			return;

		// When no user is signed in, the user id may be empty. The row is then stored under that
		// id, and the server step below is skipped.
		String userid = AccountHelper.getUserId();
		addSubscribeToDb(userid, program);

		if (!TextUtils.isEmpty(userid)) {
			addSubscribeToServier(userid, program.getId());
		}
		FMApplication.getAppContext().sendBroadcast(new Intent(ACTION_RELOAD_SUBSCRIBE));
		FMApplication.getAppContext().sendBroadcast(
				new Intent("action_reload_listen_dynamic"));
		// Builds a one-item dynamic entry from the program's own fields, so the new subscription
		// can be passed to DynamicAction straight away.
		List<ListenDynamicItem> list = buildDynamicList(program);
		DynamicAction.getUpdateResourceList(list);

		// 更新订阅节目更新数量
		List<Program> pList = new ArrayList<Program>(1);
		pList.add(program);
		// Requests the resource count for just this program. One item stays well under the 20-item
		// limit of getResourceNum.
		getResourceNum(pList);

		// 订阅更新提示
		List<ListenDynamicItem> listenDynamic = DynamicAction
				.getListenDynamicSubscribe();
		// A null result ends the method, and an empty list skips the update request.
		if (listenDynamic == null)
			return;
		if (listenDynamic.size() > 0) {
			DynamicAction.getResourceUpdate(listenDynamic);
		}
	}

	/**
	 * 构建听单动态item
	 *
	 * @param p
	 */
	private static List<ListenDynamicItem> buildDynamicList(Program p) {
		ListenDynamicItem item = new ListenDynamicItem(1);
		item.setProgramName(p.getProgramName());
		item.setId(p.getId());
		String resourceCreateTime = p.getResourceCreateTime();
		// An empty time becomes 0. A non-numeric string makes Long.valueOf throw
		// NumberFormatException, which is not caught here.
		if (TextUtils.isEmpty(resourceCreateTime)) {
			item.setDynamicUpdateTime(Long.valueOf(0));
		} else {
			item.setDynamicUpdateTime(Long.valueOf(resourceCreateTime));
		}
		item.setImg100_100(p.getImg100_100());
		List<ListenDynamicItem> list = new ArrayList<ListenDynamicItem>(1);
		list.add(item);

		return list;
	}

	/**
	 * 取消订阅
	 *
	 * @param programid
	 */
	public static void deleteSubscribe(int programid) {
		String userid = AccountHelper.getUserId();
		// The local cancel runs even when no user is signed in; only the server call depends on a
		// user id.
		deleteSubscribeTodb(userid, programid);

		if (!TextUtils.isEmpty(userid)) {
			deleteSubscribeToServer(userid, programid);
		}
		FMApplication.getAppContext().sendBroadcast(new Intent(ACTION_RELOAD_SUBSCRIBE));
		FMApplication.getAppContext().sendBroadcast(
				new Intent("action_reload_listen_dynamic"));

	}

	/**
	 * 获取订阅最新更新时间
	 *
	 * @return
	 */
	public static String getSubscribeUpdateTime() {
		// The stored long is returned as a decimal string.
		return String.valueOf(DictionaryUtils.getInstance().getLong(
				KEY_SUBSCRIBE_NEW_UPDATE_TIME));
	}

	/**
	 * 存储更新最新时间
	 *
	 * @param time
	 */
	public static void setSubscribeNewUpdateTime(long time) {
		DictionaryUtils.getInstance().putLong(KEY_SUBSCRIBE_NEW_UPDATE_TIME,
				time);
	}

	/**
	 * 订阅节目是否有更新
	 *
	 * @return
	 */
	public static boolean getSubscribeUpate() {
		return DictionaryUtils.getInstance().getBoolean(KEY_SUBSCRIBE_NEW_UPDATE);
	}

	/**
	 * 设置更新
	 *
	 * @param update
	 */
	public static void putSubscribeUpdate(boolean update) {
		// Each write also broadcasts an intent, so any receiver can refresh its new-content
		// marker.
		DictionaryUtils.getInstance().putBoolean(KEY_SUBSCRIBE_NEW_UPDATE,
				update);
		FMApplication.getAppContext()
				.sendBroadcast(new Intent("action_update_mine_subscribe"));
	}

	/**
	 * 更新订阅节目更新信息
	 *
	 */
	public static void getSubscribeProgramUpdate(final List<Program> subscribePrograms) {
		if (subscribePrograms != null && subscribePrograms.size() > 0) {

			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					FMHttpResponse data = RequestTool.parseBaseHttpResponse(response);
					int hasUpdate;
					if (data != null) {
						if (RequestTool.httpResponseSuccess(data.getCode())) {
							// Only the value 1 sets the flag to true; any other integer sets it to
							// false.
							hasUpdate = data.getData().getAsInt();
							// 有新内容
							if (hasUpdate == 1) {
								putSubscribeUpdate(true);
							} else {
								putSubscribeUpdate(false);
							}
						} else if (RequestTool.shouldRefreshToken(data.getCode())) {
							RequestTool.TokenRefreshListener listener = new RequestTool.TokenRefreshListener() {
								@Override
								public void onComplete(boolean result) {
									if (result) {
										getSubscribeProgramUpdate(subscribePrograms);
									}
								}
							};
							RequestTool.refreshToken(listener);
						}
					}

				}
			};
			// The whole list is sent in one request, with no batching.
			RequestTool.isSubscribeUpdate(listener, null, null,subscribePrograms);
		}
	}

	/**
	 * 获取订阅节目是否更新
	 */
	public static void isSubscribeUpdate() {
		List<Program> subscribePrograms = getSubscribePrograms(AccountHelper
				.getUserId());
		if (subscribePrograms != null && subscribePrograms.size() > 0) {
			getSubscribeProgramUpdate(subscribePrograms);
		}
	}

	/**
	 * 分批（每批最多20个）获取订阅节目的更新数量
	 */
	public static void getSubscribeUpdateCount() {
		List<Program> subscribePrograms = getSubscribePrograms(AccountHelper.getUserId());
		if (subscribePrograms == null || subscribePrograms.size() == 0) {
			return;
		}

		// Splits into chunks of 20 to respect the limit in getResourceNum. For example, 45
		// programs give requests of 20, 20 and 5.
		if (subscribePrograms.size() <= 20) {
			getResourceNum(subscribePrograms);
		} else {
			while (subscribePrograms.size() > 20) {
				List<Program> subList = subscribePrograms.subList(0, 20);
				getResourceNum(subList);
				// subList returns views, so each step narrows a view of the original list and
				// copies nothing.
				subscribePrograms = subscribePrograms.subList(20, subscribePrograms.size());
			}
			// 剩余的
			if (subscribePrograms.size() > 0) {
				getResourceNum(subscribePrograms);
			}

		}
	}

	/**
	 * 更新节目更新数据
	 *
	 * @param pList
	 */
	public static void getResourceNum(final List<Program> pList) {
		if (pList == null || pList.size() == 0) {
			return;
		}
		// Lists longer than 20 are dropped without a request, so callers must batch, as
		// getSubscribeUpdateCount does.
		if (pList.size() > 20) {
			return;
		}
		String pids = "";
		JSONArray array = new JSONArray();
		for (Program program : pList) {
			JSONObject jsonObject = new JSONObject();
			// A program whose pid cannot be put into the JSON object is skipped, and the rest of
			// the batch is still sent.
			try {
				jsonObject.put("pid", program.getId());
			} catch (JSONException e1) {
				e1.printStackTrace();
				continue;
			}
			array.put(jsonObject);
		}
		if(array.length() == 0) {
			return;
		}
		// The request body is a JSON array of objects that each hold a pid, for example
		// [{"pid":7},{"pid":9}].
		pids = array.toString();
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {
				FMHttpResponse data = RequestTool.parseBaseHttpResponse(result);
				ArrayList<ResourceNumResponse> resList;
				if (data != null) {
					int code = data.getCode();
					if (RequestTool.httpResponseSuccess(code)) {
						JsonElement responseStr = data.getData();
						if (responseStr != null) {
							Type type = new TypeToken<ArrayList<ResourceNumResponse>>() {}.getType();
							// Counts are processed only when the parsed list is non-null and not
							// empty.
							resList = JsonTool.parseArrayList(responseStr.toString(),type);
							if (resList != null && resList.size() > 0) {
								setProgramUpdateCount(resList);
							}
						}
					} else if (RequestTool.shouldRefreshToken(code)) {
						RequestTool.TokenRefreshListener listener = new RequestTool.TokenRefreshListener() {
							@Override
							public void onComplete(boolean result) {
								if (result) {
									getResourceNum(pList);
								}
							}
						};

						RequestTool.refreshToken(listener);
					}
				}

			}
		};
		RequestTool.getResourceNum(listener, null, null, pids);

	}

	/**
	 * 小标记处理
	 *
	 * @param resList
	 */
	private static void setProgramUpdateCount(final ArrayList<ResourceNumResponse> resList) {
		new Thread() {
			@Override
			public void run() {
				// hasUpdate becomes true when at least one program in this batch gained resources
				// since its stored count.
				boolean hasUpdate = false;
				int pid;
				int netCount;
				int localCount;
				int updateCount;
				for (ResourceNumResponse respons : resList) {
					pid = respons.getRealProgramid();
					netCount = respons.getRealCount();
					localCount = getlocalResourceCount(pid);
					// A stored count of 0 is treated as the first sighting. The server count
					// becomes the baseline, and no update badge is set.
					if (localCount == 0) {
						setCountsOfProgram(pid, netCount, 0);
					} else if (netCount > localCount) {
						hasUpdate = true;
						updateCount = netCount - localCount;
						setCountsOfProgram(pid, netCount, updateCount);
					}
				}
				// When any program gained resources, isSubscribeUpdate asks the server to refresh
				// the new-content flag.
				if (hasUpdate) {
					isSubscribeUpdate();
				}

			}
		}.start();

	}

	/**
	 * 设置节目各种数量
	 *
	 * @param pid
	 * @param localCount
	 * @param updateCount
	 */
	public static void setCountsOfProgram(int pid, int localCount,
			int updateCount) {
		// Callers pass the server count as localCount, so the value written becomes the baseline
		// for the next comparison.
		ContentValues values = new ContentValues();
		values.put("localResourceCount", localCount);
		values.put("subscribeUpdateCount", updateCount);
		// Every table_program row with this programid is updated, including any duplicate rows for
		// the same program.
		DbTool.update("table_program", values,
				" programid = ? ",
				new String[] { String.valueOf(pid) });
		FMApplication.getAppContext().sendBroadcast(new Intent("read_program"));
	}

	/**
	 * 获取节目数量
	 *
	 * @param pid
	 * @return
	 */
	public static int getlocalResourceCount(int pid) {
		Cursor cursor = null;
		int count = 0;
		try {
			// Sorting descending with a limit of 1 reads the largest count when several rows share
			// the programid. The result is 0 when there is no row or the query fails.
			cursor = DbTool.query(false, "table_program",
					new String[] { "localResourceCount" },
					" programid = ? ",
					new String[] { String.valueOf(pid) }, null, null,
					" localResourceCount desc ", "1");
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/**
	 * 获取节目更新数量
	 *
	 * @param pid
	 * @return
	 */
	public static int getProgramUpdateCount(int pid) {
		Cursor cursor = null;
		int count = 0;
		try {
			// Uses the same ordering as getlocalResourceCount, so the update count is read from
			// the row that holds the largest stored count.
			cursor = DbTool.query(false, "table_program",
					new String[] { "subscribeUpdateCount" },
					" programid = ? ",
					new String[] { String.valueOf(pid) }, null, null,
					" localResourceCount desc ", "1");
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return count;
	}

	/**
	 * 批量删除订阅
	 *
	 * @param mSelectSet
	 */
	public static void batchDeleteSubscribe(List<Program> mSelectSet) {
		// Runs the local batch cancel first, then the server batch cancel only when a user id is
		// present.
		String userid = AccountHelper.getUserId();
		batchDeleteSubscribeFromDb(userid, mSelectSet);

		if (!TextUtils.isEmpty(userid)) {
			batchdeleteSubscribeFromServer(userid, mSelectSet);
		}
	}

	/**
	 * 批量删除订阅到服务器
	 *
	 * @param userid
	 * @param programList
	 */
	private static void batchdeleteSubscribeFromServer(String userid,
			List<Program> programList) {
		if (programList == null || programList.size() == 0) {
			return;
		}
		List<SubscribeObject> subscribeList = new ArrayList<SubscribeObject>(
				programList.size());
		SubscribeObject subscribeObject = null;
		for (Program program : programList) {
			subscribeObject = new SubscribeObject();
			subscribeObject.setObjId(program.getId());
			subscribeObject.setObjType(SUBSCRIBE_OBJTYPE_PROGRAM);
			subscribeObject.setStatusSub(SUBSCRIBE_STATUS_DELETE);
			subscribeList.add(subscribeObject);
		}

		changSubscribeToServer(userid, subscribeList);
	}

	/**
	 * 批量删除订阅到本地数据库
	 *
	 * @param userid
	 * @param programList
	 */
	private static void batchDeleteSubscribeFromDb(String userid,
			List<Program> programList) {
		if (programList == null || programList.size() == 0) {
			return;
		}

		// The single-row updates and deletes in deleteSubscribeTodb run between beginTransaction
		// and endTransaction on this handle.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		db.beginTransaction();
		try {
			for (Program program : programList) {
				deleteSubscribeTodb(userid, program.getId());
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
		// Only the subscription reload is broadcast here. deleteSubscribe also sends the
		// listen-dynamic reload.
		FMApplication.getAppContext().sendBroadcast(new Intent(ACTION_RELOAD_SUBSCRIBE));

	}
}
