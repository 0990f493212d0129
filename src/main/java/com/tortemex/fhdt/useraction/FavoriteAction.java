/*
 * Keeps a user's favorites of on-demand and live audio in two local SQLite link tables and mirrors
 * each change to a server. Each favorite row holds userid, the item id, a favStatus of add or
 * delete and a favCreateTime in seconds, and it links through audiotableid or liveaudiotableid to
 * a copied audio row. Removing a favorite only flips favStatus, so the read queries filter on that
 * column. User actions write the local row first, post the change to the server only when a user
 * id is present, then broadcast ACTION_RELOAD_FAVORITE. syncFavorites fetches the server list and,
 * on a background thread, merges it with all local rows, and the later favCreateTime wins.
 */
package com.tortemex.fhdt.useraction;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.android.volley.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.FavoriteObject;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.toolbox.DbTool;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 用来处理喜欢的逻辑
 */
public class FavoriteAction {

	/**
	 * Volley request tag attached to every favorite-change request sent through
	 * RequestTool.changeCollect.
	 */
	public static final String TAG_CHANGEFAVORITE = "tag_changefavorite";
	/**
	 * Tag for the request in syncFavorites that downloads the server favorite list.
	 */
	public static final String TAG_SYNC_FAVORITES = "tag_sync_favorites";
	/**
	 * Broadcast action sent after local favorite rows change.
	 */
	public static final String ACTION_RELOAD_FAVORITE  = "action_reload_favorite";
	
	/**
	 * 从数据库取出当前喜欢状态的点播列表
	 * @param userid
	 * @return
	 */
	public static List<DemandAudio> getFavoriteAudios(String userid) {
		// Stays null, not empty, when the join returns no rows, so callers must check for null.
		List<DemandAudio> tempList = null;
		// Joins each favorite row to its copied audio row through audiotableid, with the highest
		// table_user_favorite _id first.
		String sql = " select * from table_demand_audio inner join table_user_favorite on table_demand_audio._id=table_user_favorite.audiotableid " +
				" where table_user_favorite.userid = ? and table_user_favorite.favStatus = ? order by table_user_favorite._id desc ";
		String[] selectionArgs = new String[] {userid, String.valueOf(FAVORITE_STATUS_ADD)};
		Cursor cursor = null;
		try {
			cursor = DbTool.rawQuery(sql, selectionArgs);
			// A false moveToFirst means an empty result, which leaves tempList null.
			if (cursor != null && cursor.moveToFirst()) {
				tempList = new ArrayList<DemandAudio>();
				do {
					DemandAudio audio = DbTool.getDemandAudioFromCursor(cursor);
					tempList.add(audio);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// closeDatabase runs only when the query and the reading finish without throwing. The
		// cursor is closed either way.
		DatabaseManager.getInstance().closeDatabase();
		return tempList;
	}

	/**
	 * Same join as getFavoriteAudios but with no favStatus filter, so rows marked
	 * FAVORITE_STATUS_DELETE come back too. handleResponse passes this list to compareFavList so
	 * server entries can be matched against deleted local rows. Returns null when nothing matches.
	 */
	public static List<DemandAudio> getAllFavoriteAudios(String userid) {
		List<DemandAudio> tempList = null;
		String sql = " select * from table_demand_audio inner join table_user_favorite on table_demand_audio._id=table_user_favorite.audiotableid " +
				" where table_user_favorite.userid = ?  order by table_user_favorite._id desc ";
		String[] selectionArgs = new String[] { userid };
		Cursor cursor = null;
		try {
			cursor = DbTool.rawQuery(sql, selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				tempList = new ArrayList<DemandAudio>();
				do {
					DemandAudio audio = DbTool.getDemandAudioFromCursor(cursor);
					tempList.add(audio);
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
	 * Returns null when nothing matches. Only live rows with favStatus ADD are returned.
	 */
	public static List<LiveAudio> getLiveFavorite(String userid) {
		List<LiveAudio> tempList = null;
		String sql = " select * from table_live_audio inner join table_user_live_favorite on table_live_audio._id=table_user_live_favorite.liveaudiotableid " +
				" where table_user_live_favorite.userid = ? and table_user_live_favorite.favStatus = ?  order by table_user_live_favorite._id desc ";
		String[] selectionArgs = new String[] {userid, String.valueOf(FAVORITE_STATUS_ADD)};
		Cursor cursor = null;
		try {
			cursor = DbTool.rawQuery(sql, selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				tempList = new ArrayList<LiveAudio>();
				do {
					LiveAudio audio = DbTool.getLiveAudioFromCursor(cursor);
					tempList.add(audio);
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
	 * Like getLiveFavorite but without the favStatus filter, so soft-deleted live rows come back too,
	 * each with its favStatus and favCreateTime for the merge.
	 */
	private static List<LiveAudio> getAllLiveFavorite(String userid) {
		List<LiveAudio> tempList = null;
		String sql = " select * from table_live_audio inner join table_user_live_favorite on table_live_audio._id=table_user_live_favorite.liveaudiotableid " +
				" where table_user_live_favorite.userid = ?  order by table_user_live_favorite._id desc ";
		String[] selectionArgs = new String[] { userid };
		Cursor cursor = null;
		try {
			cursor = DbTool.rawQuery(sql, selectionArgs);
			if (cursor != null && cursor.moveToFirst()) {
				tempList = new ArrayList<LiveAudio>();
				do {
					LiveAudio audio = DbTool.getLiveAudioFromCursor(cursor);
					// The link row's own time and status are copied onto the audio object because
					// compareLiveFavList compares them with the server's values.
					audio.setFavCreateTime(cursor.getLong(cursor.getColumnIndex("favCreateTime")));
					audio.setFavStatus(cursor.getInt(cursor.getColumnIndex("favStatus")));
					tempList.add(audio);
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
	 * 判断是否以前喜欢过
	 * 
	 * @param userid
	 * @param audioid
	 * @return
	 */
	private static boolean isFavAudioExists(String userid, int audioid) {
		// Matches a row for this user and audio in any favStatus, so a soft-deleted favorite
		// counts as existing. addFavoriteToDb then updates that row instead of inserting a new
		// one.
		Cursor cursor = null;
		try {
			cursor = DbTool.query(false, "table_user_favorite",
					new String[] { "_id" }, "userid = ? and audioid = ?  ",
					new String[] { userid, String.valueOf(audioid) }, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				DatabaseManager.getInstance().closeDatabase();
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return false;
	}

	/**
	 * 判断是否喜欢过
	 * 
	 * @param userid
	 * @param audioid
	 * @return
	 */
	public static boolean isAudioFavorited(String userid, int audioid) {
		// Unlike isFavAudioExists, only rows still in FAVORITE_STATUS_ADD count.
		Cursor cursor = null;
		try {
			cursor = DbTool.query(false, "table_user_favorite",
					new String[] { "_id" }, "userid = ? and audioid = ? and favStatus = ? ",
					new String[] { userid, String.valueOf(audioid), String.valueOf(FAVORITE_STATUS_ADD) },
					null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				DatabaseManager.getInstance().closeDatabase();
				return true;
			}
		} catch (Exception e) {
			// Any exception from the query ends here, and the method falls through to return
			// false.
			e.toString();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return false;
	}

	/**
	 * 把喜欢的状态变为true
	 * 判断在fav表格里面存在不存在
	 * 如果不在把列表表格插入
	 * 如果存在则只更新一下
	 * 
	 * @param userid
	 * @param audio
	 */
	private static long addFavoriteToDb(String userid, DemandAudio audio) {
		// Returns -1 when audio is null, when it is already favorited, when an existing deleted
		// row is revived, or when an insert fails. Only a fresh insert returns the new
		// table_user_favorite row id.
		long l = -1;
		if (audio == null) {
			return l;
		}

		int audioid = audio.getId();

		// Skips the write for an item already in ADD status, so its existing favCreateTime is
		// kept.
		if (isAudioFavorited(userid, audioid)) {
			return l;
		}

		ContentValues values = new ContentValues();
		values.put("userid", userid);
		values.put("audioid", audioid);
		// Stored in whole seconds: 1700000000999 ms becomes 1700000000.
		values.put("favCreateTime",
				System.currentTimeMillis() / 1000L);
		values.put("favStatus", FAVORITE_STATUS_ADD);

		// A row from an earlier, now deleted favorite is revived in place, and its audiotableid
		// link stays as it was.
		if (isFavAudioExists(userid, audioid)) {
			DbTool.update("table_user_favorite", values,
					" userid = ? and audioid = ? ", new String[] { userid,
							String.valueOf(audioid) });
		} else {
			// A fresh favorite first copies the audio into table_demand_audio, and the new row id
			// becomes audiotableid, the key that the read queries join on. If that copy fails with
			// -1, no favorite row is written.
			long _id = DbTool.insert("table_demand_audio", null,
					DbTool.demandAudioToCV(audio));
			if (_id != -1) {
				values.put("audiotableid", _id);
				l = DbTool.insert("table_user_favorite", null, values);
			}
		}
		return l;
	}

	/**
	 * 把server上取回的喜欢列表插入到数据库
	 * @param userid
	 * @param audios
	 */
	public static void batchAddFavorite(String userid, List<DemandAudio> audios) {
		// A null or empty list does nothing and never opens the database.
		if (audios != null && audios.size() != 0) {
			SQLiteDatabase database = DatabaseManager.getInstance()
					.openDatabase();
			// One transaction covers the whole list. Any exception skips setTransactionSuccessful,
			// so endTransaction rolls back every row written in this call.
			database.beginTransaction();
			try {
				for (DemandAudio audio : audios) {
					// Entries the server marks as deleted are not stored at all.
					if (audio.getFavStatus() != FAVORITE_STATUS_ADD) {
						continue;
					}
					boolean exists = false;
					Cursor c = null;
					try {
						c = database.query("table_user_favorite",
								new String[] { "_id" },
								" audioid = ? and userid = ? ",
								new String[] { String.valueOf(audio.getId()),
										userid }, null, null, null);
						if (c != null && c.getCount() > 0) {
							exists = true;
						}
					} finally {
						if (c != null) {
							c.close();
						}
					}
					ContentValues values = new ContentValues();
					values.put("userid", userid);
					values.put("audioid",
							audio.getId());
					// Each row gets the current time, not the server's favCreateTime.
					values.put("favCreateTime",
							System.currentTimeMillis() / 1000L);
					values.put("favStatus",
							FAVORITE_STATUS_ADD);
					if (!exists) {
						long _id = database.insert(
								"table_demand_audio", null,
								DbTool.demandAudioToCV(audio));
						if (_id != -1) {
							values.put(
									"audiotableid",
									_id);
							database.insert("table_user_favorite",
									null, values);
						}
					} else {
						// An existing row for this user is set back to ADD and restamped, and its
						// audiotableid link is kept.
						database.update("table_user_favorite", values,
								" audioid = ? and userid = ? ", new String[] {
										String.valueOf(audio.getId()), userid });
					}
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			DatabaseManager.getInstance().closeDatabase();			
		}
	}
	
	/**
	 * 把未登录用户(userid为空)的喜欢列表写入数据库
	 * @param audios
	 */
	public static void addOldFavorite(List<DemandAudio> audios) {
		if (audios != null && audios.size() != 0) {
			SQLiteDatabase database = DatabaseManager.getInstance()
					.openDatabase();
			database.beginTransaction();
			try {
				// Unlike batchAddFavorite, no favStatus filter is applied here, so every entry in
				// the list is stored as ADD.
				for (DemandAudio audio : audios) {
					boolean exists = false;
					Cursor c = null;
					try {
						c = database.query("table_user_favorite",
								new String[] { "_id" },
								" audioid = ? and userid = ? ",
								new String[] { String.valueOf(audio.getId()),
										"" }, null, null, null);
						if (c != null && c.getCount() > 0) {
							exists = true;
						}
					} finally {
						if (c != null) {
							c.close();
						}
					}
					ContentValues values = new ContentValues();
					values.put("userid", "");
					values.put("audioid",
							audio.getId());
					values.put("favCreateTime",
							System.currentTimeMillis() / 1000L);
					values.put("favStatus",
							FAVORITE_STATUS_ADD);
					if (!exists) {
						long _id = database.insert(
								"table_demand_audio", null,
								DbTool.demandAudioToCV(audio));
						if (_id != -1) {
							values.put(
									"audiotableid",
									_id);
							database.insert("table_user_favorite",
									null, values);
						}
					} else {
						database.update("table_user_favorite", values,
								" audioid = ? and userid = ? ", new String[] {
										String.valueOf(audio.getId()), "" });
					}
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Live counterpart of batchAddFavorite: one transaction, entries not in ADD skipped, live
	 * items copied into table_live_audio and linked through liveaudiotableid, and existing link
	 * rows revived. compareLiveFavList calls it when the user has no local live favorites.
	 */
	public static void batchAddLiveFavorite(String userid, List<LiveAudio> audios) {
		if (audios != null && audios.size() != 0) {
			SQLiteDatabase database = DatabaseManager.getInstance()
					.openDatabase();
			database.beginTransaction();
			try {
				for (LiveAudio audio : audios) {
					if (audio.getFavStatus() != FAVORITE_STATUS_ADD) {
						continue;
					}
					boolean exists = false;
					Cursor c = null;
					try {
						c = database.query("table_user_live_favorite",
								new String[] { "_id" },
								" liveaudioid = ? and userid = ? ",
								new String[] { String.valueOf(audio.getId()),
										userid }, null, null, null);
						if (c != null && c.getCount() > 0) {
							exists = true;
						}
					} finally {
						if (c != null) {
							c.close();
						}
					}
					ContentValues values = new ContentValues();
					values.put("userid", userid);
					values.put("liveaudioid",
							audio.getId());
					values.put("favCreateTime",
							System.currentTimeMillis() / 1000L);
					values.put("favStatus",
							FAVORITE_STATUS_ADD);
					if (!exists) {
						long _id = database.insert(
								"table_live_audio", null,
								DbTool.liveAudioToCV(audio));
						if (_id != -1) {
							values.put(
									"liveaudiotableid",
									_id);
							database.insert( "table_user_live_favorite", null, values);
						}
					} else {
						database.update("table_user_live_favorite", values,
								" liveaudioid = ? and userid = ? ", new String[] {
										String.valueOf(audio.getId()), userid });
					}
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Object type codes sent to the server in FavoriteObject. handleResponse checks objectType
	 * against the same values 1 and 2.
	 */
	private static final int FAVORITE_OBJTYPE_AUDIO = 1;
	private static final int FAVORITE_OBJTYPE_LIVETV = 2;
	/**
	 * Status codes stored in the favStatus column and sent to the server. Favorite rows are not
	 * deleted anywhere in this class, only switched between these two values.
	 */
	private static final int FAVORITE_STATUS_ADD = 1;
	private static final int FAVORITE_STATUS_DELETE = 2;

	/**
	 * Runs in this order: local row, server post when userId is not empty, reload broadcast,
	 * optional Sina Weibo share, then the statistics call. The local write also happens for an
	 * empty userId, and the row is stored under that id.
	 */
	public static void addFavorite(DemandAudio audio) {
		if (audio != null) {
			String userId = AccountHelper.getUserId();
			
			addFavoriteToDb(userId, audio);
			if(!TextUtils.isEmpty(userId))
				addFavoriteToServer(userId, audio.getId());
			FMApplication.getAppContext().sendBroadcast(new Intent(FavoriteAction.ACTION_RELOAD_FAVORITE));
			// Sharing defaults to on. With it on and no user logged in, the method returns here,
			// so the statistics call below is skipped.
			if (DictionaryUtils.getInstance().getBoolean("share_weibo_when_fav", true)) {
				if (!AccountHelper.isLogined()) {
					return;
				}
				// The share is posted only when the stored login_sina flag is true, and that flag
				// defaults to false.
				if (DictionaryUtils.getInstance().getBoolean("login_sina", false)) {
					String title = audio.getTitle();
					String programName = audio.getProgramName();
					String builderShareUrl = audio.builderShareUrl();
					String prex = "我很喜欢“";
					String label = "”内容很精彩，小伙伴们一起来听吧！（@ExampleRadio ";
					// The text is prefix + title + label + program name + a closing parenthesis,
					// followed by the share URL tagged with s=weibo.
					String shareContent = prex + title + label + programName + ")";
					shareContent += buildSinaShareUrl(builderShareUrl);

					shareWeibo(shareContent);
				}
			}
			
			String sessionUrl = TimeUtil.getIfengStatTime() + "#action#type=like";
			IfengStatistic.ifengStat(sessionUrl);
		}
	}

	/**
	 * Appends s=weibo to any query the URL already has, so a URL ending in ?id=7 ends in
	 * ?id=7&s=weibo. The caller concatenates the returned Builder, and Uri.Builder.toString
	 * renders the built URI.
	 */
	private static Uri.Builder buildSinaShareUrl(String builderShareUrl) {
		Uri uri = Uri.parse(builderShareUrl);
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("s", "weibo");
		
		return builder;
	}

	private static void shareWeibo(String shareContent) {
		// 新浪微博分享
		Platform weibo = ShareSDK.getPlatform(FMApplication.getAppContext(), SinaWeibo.NAME);
		// The listener acts only on errors, by printing the stack trace. Completion and cancel are
		// ignored, so callers get no result from the share.
		PlatformActionListener paListener = new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				t.printStackTrace();
			}
			
			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
			}
		};
		weibo.setPlatformActionListener(paListener);
		SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();

		sp.text = shareContent;
		weibo.share(sp);
	}

	/**
	 * Soft-deletes locally first and tells the server only when a user id is present.
	 * deleteFavoriteToDb already broadcasts ACTION_RELOAD_FAVORITE, and this method broadcasts
	 * again.
	 */
	public static void deleteFavorite(int audioid) {
		String userid = AccountHelper.getUserId();

		deleteFavoriteToDb(userid, audioid);
		if(!TextUtils.isEmpty(userid))
			deleteFavoriteToServer(userid, audioid);
		Intent intent = new Intent(FavoriteAction.ACTION_RELOAD_FAVORITE);
		FMApplication.getAppContext().sendBroadcast(intent);
	}
	
	/**
	 * Copies the list into a List<Audio> because batchDeleteFavoriteFromDb handles both on-demand
	 * and live items. An empty list skips the local write and its broadcast, but with a non-empty
	 * user id an empty change list is still sent.
	 */
	public static void batchDeleteFavorite(List<DemandAudio> audios) {
		String userid = AccountHelper.getUserId();
		List<Audio> audioList = new ArrayList<Audio>();
		audioList.addAll(audios);
		batchDeleteFavoriteFromDb(userid, audioList);
		if(!TextUtils.isEmpty(userid))
			batchDeleteFavoriteFromServer(userid, audios);
	}


	/**
	 * Builds one delete entry per audio and sends them all in a single request.
	 */
	private static void batchDeleteFavoriteFromServer(String userid, List<DemandAudio> audios) {
		List<FavoriteObject> favList = new ArrayList<FavoriteObject>();
		for(DemandAudio audio : audios) {
			FavoriteObject fo = new FavoriteObject();
			fo.setObjId(audio.getId());
			fo.setObjType(FAVORITE_OBJTYPE_AUDIO);
			fo.setStatusCol(FAVORITE_STATUS_DELETE);
			favList.add(fo);
		}
		changeFavoriteToServer(userid, favList);
	}
	
	private static void batchDeleteFavoriteFromDb(String userid, List<Audio> audios) {
		if(audios == null || audios.size() == 0) {
			return;
		}
		SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
		database.beginTransaction();
		try {
			for (Audio audio : audios) {
				// Each item goes to the on-demand or live table by its runtime type, and any other
				// Audio subclass is skipped. An update that matches no row changes nothing, and no
				// row is inserted.
				if(audio instanceof DemandAudio) {
					ContentValues values = new ContentValues();
					values.put("userid", userid);
					values.put("audioid", audio.getId());
					values.put("favCreateTime", System.currentTimeMillis() / 1000L);
					values.put("favStatus", FAVORITE_STATUS_DELETE);
					database.update("table_user_favorite", values, 
							" audioid = ? and userid = ? ", new String[] {String.valueOf(audio.getId()), userid});
			} else if(audio instanceof LiveAudio) {
					ContentValues values = new ContentValues();
					values.put("userid", userid);
					values.put("liveaudioid", audio.getId());
					values.put("favCreateTime", System.currentTimeMillis() / 1000L);
					values.put("favStatus", FAVORITE_STATUS_DELETE);
					database.update("table_user_live_favorite", values, 
							" liveaudioid=? and userid = ? ", new String[] {String.valueOf(audio.getId()), userid});					
				}
			}
			// Any exception before this point rolls back every update in the batch.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
		// The broadcast is sent only after the transaction has ended.
		FMApplication.getAppContext().sendBroadcast(new Intent(FavoriteAction.ACTION_RELOAD_FAVORITE));
	}

	/**
	 * 向服务器传喜欢列表
	 * @param userid
	 * @param favList
	 */
	private static void changeFavoriteToServer(String userid, List<FavoriteObject> favList) {
		// Only token-expiry responses are handled. After a successful refresh, the same userid and
		// favList are resent with a new listener, and this repeats each time the server asks for
		// another refresh. Other responses, and network errors (the error listener is null), are
		// ignored.
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
				if (res != null && RequestTool.shouldRefreshToken(res.getCode())) {
					RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
						
						@Override
						public void onComplete(boolean success) {
							if(success) {
								changeFavoriteToServer(userid, favList);
							}
						}
					});
					return;
				}
			}
		};
		RequestTool.changeCollect(userid, favList, listener, null, TAG_CHANGEFAVORITE);
	}

	/**
	 * Wraps one on-demand add as a single-entry change list.
	 */
	private static void addFavoriteToServer(String userid, int audioid) {
		FavoriteObject fav = new FavoriteObject();
		fav.setObjId(audioid);
		fav.setObjType(FAVORITE_OBJTYPE_AUDIO);
		fav.setStatusCol(FAVORITE_STATUS_ADD);
		List<FavoriteObject> favList = new ArrayList<FavoriteObject>();
		favList.add(fav);
		changeFavoriteToServer(userid, favList);
	}

	/**
	 * Soft delete: the row and its audiotableid stay, favStatus switches to DELETE, and
	 * favCreateTime is restamped so a later merge compares against the delete time. If no row
	 * matches, nothing changes.
	 */
	private static void deleteFavoriteToDb(String userid, int audioid) {
		String whereClause = " userid=? and audioid = ?";
		String[] whereArgs = new String[] {userid, String.valueOf(audioid)};
		ContentValues values = new ContentValues();
		values.put("userid", userid);
		values.put("audioid", audioid);
		values.put("favCreateTime", System.currentTimeMillis() / 1000L);
		values.put("favStatus", FAVORITE_STATUS_DELETE);
		DbTool.update("table_user_favorite", values, whereClause, whereArgs);
		FMApplication.getAppContext().sendBroadcast(new Intent(FavoriteAction.ACTION_RELOAD_FAVORITE));
	}

	private static void deleteFavoriteToServer(String userid, int audioid) {
		FavoriteObject fav = new FavoriteObject();
		fav.setObjId(audioid);
		fav.setObjType(FAVORITE_OBJTYPE_AUDIO);
		fav.setStatusCol(FAVORITE_STATUS_DELETE);
		List<FavoriteObject> favList = new ArrayList<FavoriteObject>();
		favList.add(fav);
		changeFavoriteToServer(userid, favList);
	}
	
	public static void syncFavorites(final String userid) {
		// Does nothing for an empty user id. An empty data array reaches handleResponse too, so
		// local favorites are pushed to a server that has none.
		if (!TextUtils.isEmpty(userid)) {
			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
					if (res != null) {
						// Only a success code with data present starts the merge. Gson's
						// getAsJsonArray throws if data is some other JSON type.
						if (RequestTool.httpResponseSuccess(res.getCode())) {
							JsonElement je = res.getData();
							if(je != null) {
								JsonArray ja = je.getAsJsonArray();
								if(ja != null) {
									handleResponse(userid, ja);
								}
							}
						} else if (RequestTool.shouldRefreshToken(res.getCode())) {
							// On token expiry the whole sync restarts after a successful refresh,
							// and a failed refresh ends it.
							RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
								
								@Override
								public void onComplete(boolean success) {
									if(success) {
										syncFavorites(userid);
									}
								}
							});
						}
					}
				}
			};
			RequestTool.getMyFavorites(userid, listener, null, TAG_SYNC_FAVORITES);
		}
	}
	
	private static void handleResponse(final String userid, final JsonArray ja) {
		// Parsing and the database merge run on a new thread rather than inside the response
		// callback.
		new Thread() {
			public void run() {
				int size = ja.size();
				List<DemandAudio> serverList = new ArrayList<DemandAudio>(size);
				List<LiveAudio> liveServerList = new ArrayList<LiveAudio>();
				for(int i = 0; i < size; i++) {
			        JsonObject jo = ja.get(i).getAsJsonObject();					
					if(jo != null) {
						// objectType 1 goes to the on-demand list and 2 to the live list, and any
						// other value is dropped.
						int objectType =jo.get("objectType").getAsInt();
						if(objectType == 1) {//点播
							DemandAudio audio = JsonTool.parseObject(jo.toString(), DemandAudio.class);
							if(audio != null) {
								serverList.add(audio);
							}
						} else if(objectType == 2) {//直播
							LiveAudio live = JsonTool.parseObject(jo.toString(), LiveAudio.class);
							if(live != null){
								liveServerList.add(live);
							}
							
						}
					}
				}
				//与db中的favorite相比
				List<DemandAudio> dbList = getAllFavoriteAudios(userid);
				// On-demand items merge first, then live items, and the reload broadcast is sent
				// once after both.
				compareFavList(serverList, dbList);
				//与db live中的favorite相比
				List<LiveAudio> dbLiveList = getAllLiveFavorite(userid);
				compareLiveFavList(liveServerList,dbLiveList);
				FMApplication.getAppContext().sendBroadcast(new Intent(FavoriteAction.ACTION_RELOAD_FAVORITE));
			}
		}.start();
	}
	/**
	 * The user id is read again here rather than taken from syncFavorites. dbLiveList includes
	 * deleted rows. Matching relies on LiveAudio.equals through contains and indexOf.
	 */
	protected static void compareLiveFavList(List<LiveAudio> serverList,List<LiveAudio> dbLiveList) {
		String userid = AccountHelper.getUserId();
		// With no live favorites on the server, every local live favorite in ADD status is uploaded.
		if (serverList == null || serverList.size() == 0) {
			//一个直播都没在服务器上
			if (dbLiveList != null && dbLiveList.size() > 0) {
				List<FavoriteObject> favList = new ArrayList<FavoriteObject>();
				for (LiveAudio liveAudio : dbLiveList) {
					if (liveAudio.getFavStatus() != FAVORITE_STATUS_ADD) {
						continue;
					}
					FavoriteObject fav = new FavoriteObject();
					fav.setObjId(liveAudio.getId());
					fav.setObjType(FAVORITE_OBJTYPE_LIVETV);
					fav.setStatusCol(FAVORITE_STATUS_ADD);
					favList.add(fav);
				}
				if (favList.size() > 0) {
					changeFavoriteToServer(userid, favList);
				}
			} else {
				//空空如也
			}
		} else {
			//有直播在服务器上
			if (dbLiveList != null && dbLiveList.size() != 0) {
				//db里也有直播
				//开始一个个比
				for (LiveAudio serverLive : serverList) {
					//先看db里有没有这个喜欢
					if (dbLiveList.contains(serverLive)) {
						//如果有,以新的为凖
						LiveAudio dbLive = dbLiveList.get(dbLiveList.indexOf(serverLive));
						// The later favCreateTime wins. For example, server 1700000500 against
						// local 1700000000 applies the server's status, while an equal or older
						// server time leaves the local row as it is. The local row that is written
						// gets the current time, not the server's.
						if (serverLive.getFavCreateTime() > dbLive.getFavCreateTime()) {
							if(serverLive.getFavStatus() == FAVORITE_STATUS_ADD) {
								addLiveFavoriteToDb(serverLive, userid);
							} else {
								deleteLiveFavoriteToDb(serverLive.getId(),userid);
							}
						} else {
							//两个一样新不需做处理
						}
					} else {
						//如果没有
						if (serverLive.getFavStatus() == FAVORITE_STATUS_ADD) {
							//如果是喜欢的,则加入db信息
							addLiveFavoriteToDb(serverLive,userid);
						} else {
							//如果不是喜欢的,则不做处理
						}
					}
				}
			} else {
				//db里没有直播
				batchAddLiveFavorite(userid, serverList);
			}
		}
	}
	
	/**
	 * 服务器上取回的数据与db中的喜欢列表比较
	 * @param serverList
	 * @param dbList
	 */
	private static void compareFavList(List<DemandAudio> serverList, List<DemandAudio> dbList) {
		// Mirror of compareLiveFavList for on-demand items. An empty server list uploads local ADD
		// rows, an empty local list stores the server list through batchAddFavorite, and otherwise
		// each server item is matched through DemandAudio.equals via contains and indexOf.
		String userId = AccountHelper.getUserId();
		if (serverList == null || serverList.size() == 0) {
			//一个喜欢都没在服务器上
			if (dbList != null && dbList.size() > 0) {
				List<FavoriteObject> favList = new ArrayList<FavoriteObject>();
				for (DemandAudio demandAudio : dbList) {
					// Local rows in DELETE status are left out of the upload, so this branch sends
					// only adds.
					if (demandAudio.getFavStatus() == FAVORITE_STATUS_ADD) {//只加喜欢的列表
						FavoriteObject fo = new FavoriteObject();
						fo.setObjId(demandAudio.getId());
						fo.setStatusCol(FAVORITE_STATUS_ADD);
						fo.setObjType(FAVORITE_OBJTYPE_AUDIO);
						favList.add(fo);
					}
				}
				if (favList.size() > 0) {
					changeFavoriteToServer(userId, favList);
				}
			} else {
				//空空如也 
			}
		} else {
			//有点播录音在服务器上
			if (dbList != null && dbList.size() != 0) {
				//db里也有点播录音
				//开始一个个比
				for (DemandAudio serverAudio : serverList) {
					//先看db里有没有这个喜欢
					if (dbList.contains(serverAudio)) {
						//如果有,以新的为凖
						DemandAudio dbdemandAudio = dbList.get(dbList.indexOf(serverAudio));
						// With server 300 against local 200 the server wins. An ADD status revives
						// the row through addFavoriteToDb, and any other status soft-deletes it
						// through deleteFavoriteToDb, which also broadcasts. With 200 against 200
						// nothing happens.
						if (serverAudio.getFavCreateTime() > dbdemandAudio.getFavCreateTime()) {
							if(serverAudio.getFavStatus() == FAVORITE_STATUS_ADD) {
								addFavoriteToDb(userId, serverAudio);
							} else {
								deleteFavoriteToDb(userId, serverAudio.getId());
							}
						} else {
							//两个一样新不需做处理
						}
					} else {
						//如果没有
						if (serverAudio.getFavStatus() == FAVORITE_STATUS_ADD) {
							//如果是喜欢的,则加入db信息
							addFavoriteToDb(userId, serverAudio);
						} else {
							//如果不是喜欢的,则不做处理
						}
					}
				}
			} else {
				//db里没有点播录音
				batchAddFavorite(userId, serverList);
			}
		}
	}

	/**
	 * 把直播加入数据库
	 * @param audio
	 * @param userid
	 */
	private static void addLiveFavoriteToDb(LiveAudio audio, String userid) {
		// Returns early when the live item is already in ADD, which keeps its time. Otherwise it
		// revives an existing row, or copies the live audio into table_live_audio and links the
		// new row through liveaudiotableid. If that copy fails, nothing is written.
		int tvid = audio.getId();
		if (isLiveFavorite(userid,tvid)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("userid", userid);
		values.put("liveaudioid", tvid);
		values.put("favCreateTime", System.currentTimeMillis() / 1000L);
		values.put("favStatus", FAVORITE_STATUS_ADD);
		if (isLiveFavoriteExists(userid, tvid)) {
			DbTool.update("table_user_live_favorite", values, 
					"userid = ? and liveaudioid = ?", new String[]{userid,String.valueOf(tvid)});
		} else {
			long _id = DbTool.insert("table_live_audio", null, DbTool.liveAudioToCV(audio));
			if (_id != -1) {
				values.put("liveaudiotableid", _id);
				DbTool.insert("table_user_live_favorite", null, values);
			}
		}
		
	}

	/**
	 * Wraps one live add as a single-entry change list.
	 */
	private static void addLiveFavoriteToServer(int tvid, String userid) {
		FavoriteObject fav = new FavoriteObject();
		fav.setObjId(tvid);
		fav.setObjType(FAVORITE_OBJTYPE_LIVETV);
		fav.setStatusCol(FAVORITE_STATUS_ADD);
		List<FavoriteObject> favList = new ArrayList<FavoriteObject>();
		favList.add(fav);
		changeFavoriteToServer(userid, favList);
	}
	
	/**
	 * Follows the same order as addFavorite, using the live table and object type. The share text
	 * has no program name, and the share URL is appended without the s=weibo tag.
	 */
	public static void addLiveFavorite(LiveAudio audio) {
		if (audio != null) {
			String userId = AccountHelper.getUserId();
			
			addLiveFavoriteToDb(audio, userId);
			if(!TextUtils.isEmpty(userId))
				addLiveFavoriteToServer(audio.getId(), userId);
			FMApplication.getAppContext().sendBroadcast(new Intent(FavoriteAction.ACTION_RELOAD_FAVORITE));
			if (DictionaryUtils.getInstance().getBoolean("share_weibo_when_fav", true)) {
				// With sharing on and no login, this return also skips the statistics call below.
				if (!AccountHelper.isLogined()) {
					return;
				}
				if (DictionaryUtils.getInstance().getBoolean("login_sina", false)) {
					String builderShareUrl = audio.builderShareUrl();
					String prex = "我很喜欢“";
					String label = "”小伙伴们一起来听吧！（@ExampleRadio";
					String shareContent = prex + audio.getTitle() + label;
					shareContent += ")" + builderShareUrl;
					shareWeibo(shareContent);
				}
			}
			
			String sessionUrl = TimeUtil.getIfengStatTime() + "#action#type=like";
			IfengStatistic.ifengStat(sessionUrl);
		}
	}

	/**
	 * The DB helper here sends no broadcast, so this method's broadcast is the only one for a live
	 * delete.
	 */
	public static void deleteLiveFavorite(int tvid) {
		String userId = AccountHelper.getUserId();
		deleteLiveFavoriteToDb(tvid, userId);
		if(!TextUtils.isEmpty(userId))
			deleteLiveFavoriteToServer(tvid,userId);
		FMApplication.getAppContext().sendBroadcast(new Intent(FavoriteAction.ACTION_RELOAD_FAVORITE));
	}
	/**判断是否在直播喜欢表里面
	 * @param userid
	 * @param tvid
	 * @return
	 */
	public static boolean isLiveFavoriteExists(String userid,int tvid) {
		// Counts rows in any favStatus. addLiveFavoriteToDb uses it to choose an update over an
		// insert.
		Cursor cursor = null;
		try {
			cursor = DbTool.query(false, "table_user_live_favorite",
					new String[] { "_id" }, "userid = ? and liveaudioid = ?  ",
					new String[] { userid, String.valueOf(tvid) }, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				DatabaseManager.getInstance().closeDatabase();
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return false;
	}
	/**
	 * 判断是否直播喜欢过
	 * @param userid
	 * @param tvid
	 * @return
	 */
	public static boolean isLiveFavorite(String userid,int tvid) {
		// Only ADD rows count. addLiveFavoriteToDb uses it to skip items that are already
		// favorited.
		Cursor cursor = null;
		try {
			cursor = DbTool.query(false, "table_user_live_favorite",
					new String[] { "_id" }, "userid = ? and liveaudioid = ? and favStatus = ? ",
					new String[] { userid, String.valueOf(tvid),String.valueOf(FAVORITE_STATUS_ADD)}, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				DatabaseManager.getInstance().closeDatabase();
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
		return false;
	}
	/**
	 * Soft-deletes the live row for this user by switching favStatus and restamping the time. It
	 * sends no broadcast itself.
	 */
	private static void deleteLiveFavoriteToDb(int tvid, String userid) {
		String whereClause = " userid=? and liveaudioid = ?";
		String[] whereArgs = new String[] {userid, String.valueOf(tvid)};
		ContentValues values = new ContentValues();
		values.put("userid", userid);
		values.put("liveaudioid", tvid);
		values.put("favCreateTime", System.currentTimeMillis() / 1000L);
		values.put("favStatus", FAVORITE_STATUS_DELETE);
		DbTool.update("table_user_live_favorite", values, whereClause, whereArgs);
	}

	/**
	 * Wraps one live delete as a single-entry change list.
	 */
	private static void deleteLiveFavoriteToServer(int tvid, String userid) {
		FavoriteObject fav = new FavoriteObject();
		fav.setObjId(tvid);
		fav.setObjType(FAVORITE_OBJTYPE_LIVETV);
		fav.setStatusCol(FAVORITE_STATUS_DELETE);
		List<FavoriteObject> favList = new ArrayList<FavoriteObject>();
		favList.add(fav);
		changeFavoriteToServer(userid, favList);
	}
	
}
