/*
 * Builds the listen-dynamic feed, which merges subscribed programs that have new audio with
 * downloaded programs, and keeps it in step with the server. Server results land in
 * table_program_update_audio, which links each program to at most two rows it inserts into
 * table_demand_audio; getProgramUpdateAudio reads those links back for the feed builders.
 * syncListenDynamic starts two requests: one stores a persisted has-update flag and broadcasts it,
 * the other fetches new audio in batches of 20 and rewrites the tables on a background thread
 * before broadcasting reload intents. The feed is sorted newest first by dynamic update time.
 */
package com.tortemex.fhdt.useraction;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.DownloadAudio;
import com.tortemex.fhdt.model.DownloadProgram;
import com.tortemex.fhdt.model.ListenDynamicItem;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.httpModel.DynamicResponseModel;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.DbTool;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DynamicAction {

	/**
	 * Preference key for the boolean written by putDynamicUpdate and read by getDynamicUpate.
	 */
	private static final String KEY_DYNAMIC_NEW_UPDATE = "key_dynamic_new_update";

	public static final String KEY_DYNAMIC_NEW_UPDATE_TIME = "key_dynamic_new_update_time";

	/**
	 * Broadcast after handleResponse rewrites update rows, so listeners rebuild the feed.
	 */
	public static final String ACTION_RELOAD_LISTEN_DYNAMIC = "action_reload_listen_dynamic";

	/**
	 * Joins each link row to its audio row and returns the audios in link insertion order; returns
	 * null rather than an empty list when the program has no links.
	 */
	public static List<DemandAudio> getProgramUpdateAudio(int programId) {
		Cursor c = null;
		/*
		 * 按audiotableid查询DemandAudio
		 */
		String sql = " select * from table_demand_audio inner join table_program_update_audio on table_demand_audio._id=table_program_update_audio.audiotableid where  table_program_update_audio.programId = ? order by table_program_update_audio._id asc ";
		String[] selectionArgs = new String[] { String.valueOf(programId) };
		List<DemandAudio> tempList = null;
		try {
			c = DbTool.rawQuery(sql, selectionArgs);
			if (c != null) {
				if (c.moveToFirst()) {
					tempList = new ArrayList<DemandAudio>();
					do {
						DemandAudio audio = DbTool.getDemandAudioFromCursor(c);
						tempList.add(audio);
					} while (c.moveToNext());
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return tempList;
	}

	/**
	 * Replaces a program's update audio: old linked audio rows and their links are deleted, then
	 * at most the first two audios are inserted with new links. For example, five incoming audios
	 * store only items 0 and 1. The whole rewrite runs in one transaction, so a failure leaves the
	 * previous rows in place.
	 */
	public static void updateProgramUpdateAudio(int programId, ArrayList<DemandAudio> audios, long operateTime) {
		if (audios == null || audios.size() == 0) {
			return;
		}
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		db.beginTransaction();
		Cursor c = null;
		try {
			/*
			 * 查询出已订阅节目对应的音频表中的所有数据，根据_ID外键来删除Demandaudio表中的数据。然后删除更新表中的数据。
			 */
			try {
				String selection = " programId = ?  ";
				String[] selectionArgs = new String[] { String.valueOf(programId) };
				c = db.query("table_program_update_audio", new String[] { "audiotableid" }, selection, selectionArgs,
						null, null, null);
				if (c != null && c.moveToFirst()) {
					do {
						int audiotableid = c.getInt(0);
						// Audio rows are deleted through the link ids first, because once the
						// links are gone nothing records which table_demand_audio rows belonged to
						// this program.
						db.delete("table_demand_audio", "_id = ?", new String[] { String.valueOf(audiotableid) });
					} while (c.moveToNext());
				}
				db.delete("table_program_update_audio", "programId = ?", new String[] { String.valueOf(programId) });
			} finally {
				if (c != null)
					c.close();
			}
			for (int i = 0; i < 2; i++) {
				if (i >= audios.size()) {
					break;
				}
				DemandAudio audio = audios.get(i);
				long index = db.insert("table_demand_audio", null, DbTool.demandAudioToCV(audio));
				// insert returns -1 on failure; the link row is then skipped so no link points at
				// a missing audio row.
				if (index != -1) {
					ContentValues cv = new ContentValues();
					cv.put("programId", programId);
					// The new row id is what getProgramUpdateAudio joins on to find this audio
					// again.
					cv.put("audiotableid", index);
					cv.put("audioid", audio.getId());
					cv.put("operateTime", operateTime);
					cv.put("audioTitle", audio.getTitle());
					db.insert("table_program_update_audio", null, cv);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * viewStatus 0 merges subscribed and downloaded items, 1 gives only subscribed ones, 2 only
	 * downloads; any other value yields an empty list.
	 */
	public static List<ListenDynamicItem> getListenDynamic(int viewStatus) {
		List<ListenDynamicItem> tempList = new ArrayList<>();
		switch (viewStatus) {
		case 0:
			tempList = getListenDynamicActivitySubscribe();
			// Download items are appended to the ArrayList the subscribe builder returned, so both
			// kinds are sorted together.
			getListenDynamicDownload(tempList);
			break;
		case 1:
			tempList = getListenDynamicActivitySubscribe();
			break;
		case 2:
			getListenDynamicDownload(tempList);
			break;
		}
		if (tempList.size() > 0) {
			sortDynamicList(tempList);
		}
		return tempList;
	}

	/**
	 * Adds one type-2 item per program DownloadAction reports, carrying its downloading and
	 * downloaded audio lists and their counts.
	 */
	private static void getListenDynamicDownload(List<ListenDynamicItem> tempList) {
		ArrayList<DownloadProgram> downloadProgram = DownloadAction.getDynamicDownloadProgram();
		if (downloadProgram != null) {
			for (DownloadProgram program : downloadProgram) {
				ListenDynamicItem item = new ListenDynamicItem(2);
				item.setProgramName(program.name);
				item.setId((int) (program.id));
				item.setDynamicUpdateTime(program.createTime);
				item.setImg100_100(program.logo);
				item.setCons(program.cons);
				ArrayList<DownloadAudio> downloadingAudios = DownloadAction.getDownloadingAudios(item.getId());
				ArrayList<DownloadAudio> downloadedAudio = DownloadAction.getDownloadedAudio(item.getId());
				if (downloadingAudios != null) {
					item.setDownloadingAudioList(downloadingAudios);
					item.setDownloadingCount(downloadingAudios.size());
				}
				if (downloadedAudio != null) {
					item.setDownloadedAudioList(downloadedAudio);
					item.setDownloadedCount(downloadedAudio.size());
				}
				// When a subscribed program has exactly one update audio and it is among the
				// downloading audios, that audio is dropped here, since
				// getListenDynamicActivitySubscribe attaches a single unfinished update audio to
				// the subscribe item. If nothing is left downloading, the whole download item is
				// skipped, even if it has downloaded audios.
				if (downloadingAudios != null && downloadingAudios.size() > 0) {
					boolean isProgramSubscribed = SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(),
							item.getId());
					if (isProgramSubscribed) {
						/*
						 * 如果下载的节目是订阅的且只有一条音频更新。就去掉正在下载的音频。
						 */
						List<DemandAudio> programUpdateAudio = getProgramUpdateAudio(item.getId());
						if (programUpdateAudio != null && programUpdateAudio.size() == 1) {
							Iterator<DownloadAudio> iterator = downloadingAudios.iterator();
							while (iterator.hasNext()) {
								DownloadAudio downloadAudio = iterator.next();
								DemandAudio demandAudio = programUpdateAudio.get(0);
								// Only the first matching id is removed, then the scan stops.
								if (downloadAudio.id == demandAudio.getId()) {
									iterator.remove();
									break;
								}
							}
							if (downloadingAudios.size() == 0) {
								continue;
							}
						}
					}
				}
				tempList.add(item);
			}
		}
	}

	/**
	 * Lists every subscribed program with no update-audio filter; syncListenDynamic sends this
	 * list to the server. An empty resourceCreateTime becomes time 0.
	 */
	public static List<ListenDynamicItem> getListenDynamicSubscribe() {
		List<ListenDynamicItem> tempList = new ArrayList<>();
		List<Program> subscribeList = SubscribeAction.getSubscribePrograms(AccountHelper.getUserId());
		if (subscribeList != null) {
			for (Program program : subscribeList) {
				ListenDynamicItem item = new ListenDynamicItem(1);
				item.setProgramName(program.getProgramName());
				item.setId(program.getId());
				String resourceCreateTime = program.getResourceCreateTime();
				if (TextUtils.isEmpty(resourceCreateTime)) {
					item.setDynamicUpdateTime(0);
				} else {
					item.setDynamicUpdateTime(Long.valueOf(resourceCreateTime));
				}
				item.setImg100_100(program.getImg100_100());
				tempList.add(item);
			}
		}
		return tempList;
	}

	/**
	 * Keeps only subscribed programs that have stored update audio. With exactly one update audio,
	 * a completed download drops the program, an unfinished download attaches the audio as the
	 * subscribe download audio, and an audio not downloaded gets the item's image as its logo. The
	 * item title is the first update audio's title.
	 */
	public static List<ListenDynamicItem> getListenDynamicActivitySubscribe() {
		List<ListenDynamicItem> tempList = new ArrayList<>();
		List<Program> subscribeList = SubscribeAction.getSubscribePrograms(AccountHelper.getUserId());
		if (subscribeList != null) {
			for (Program program : subscribeList) {
				ListenDynamicItem item = new ListenDynamicItem(1);
				item.setProgramName(program.getProgramName());
				item.setProgramLogo(program.getProgramLogo());
				item.setId(program.getId());
				String resourceCreateTime = program.getResourceCreateTime();
				if (TextUtils.isEmpty(resourceCreateTime)) {
					item.setDynamicUpdateTime(0);
				} else {
					item.setDynamicUpdateTime(Long.valueOf(resourceCreateTime));
				}
				// Falls back to the program logo when the 100x100 image is empty.
				item.setImg100_100(TextUtils.isEmpty(program.getImg100_100()) ? program.getProgramLogo() : program
						.getImg100_100());
				List<DemandAudio> programUpdateAudio = getProgramUpdateAudio(item.getId());
				if (programUpdateAudio != null && programUpdateAudio.size() > 0) {
					if (programUpdateAudio.size() == 1) {
						DemandAudio demandAudio = programUpdateAudio.get(0);
						boolean audioDownload = DownloadAction.isAudioDownload(demandAudio.getId());
						if (audioDownload) {
							if (DownloadAction.isAudioDownloadComplete(demandAudio.getId())) {
								continue;
							} else {
								if (item.getSubscribeDownloadAudio() == null) {
									item.setSubscribeDownloadAudio(demandAudio);
								}
							}
						} else {
							demandAudio.setProgramLogo(item.getImg100_100());
						}
					}
					item.setOperatorAudioList(programUpdateAudio);
					item.setTitle(programUpdateAudio.get(0).getTitle());
					tempList.add(item);
				}
			}
		}
		return tempList;
	}

	public static String getDynamicNewUpdateTime() {
		// The time is kept as a long and handed back in its decimal string form.
		return String.valueOf(DictionaryUtils.getInstance().getLong(KEY_DYNAMIC_NEW_UPDATE_TIME));
	}

	public static void setDynamicNewUpdateTime(long operateTime) {
		DictionaryUtils.getInstance().putLong(KEY_DYNAMIC_NEW_UPDATE_TIME, operateTime);
	}

	/**
	 * 保存动态更新标记并通知主界面
	 */
	public static void putDynamicUpdate(boolean updated) {
		DictionaryUtils.getInstance().putBoolean(KEY_DYNAMIC_NEW_UPDATE, updated);
		// The broadcast follows the write, so receivers that call getDynamicUpate see the new
		// value.
		FMApplication.getAppContext().sendBroadcast(new Intent("action_update_main_dynamic"));
	}

	public static boolean getDynamicUpate() {
		return DictionaryUtils.getInstance().getBoolean(KEY_DYNAMIC_NEW_UPDATE);
	}

	public static void updateProgramResourceCreateTime(int programId, long operateTime) {
		ContentValues cv = new ContentValues();
		cv.put("resourceCreateTime", operateTime);
		// Stores the server's operate time as resourceCreateTime, which the feed builders later
		// read as the item's update time.
		DbTool.update("table_program", cv, "programid=?", new String[] { String.valueOf(programId) });
	}

	private static void sortDynamicList(List<ListenDynamicItem> list) {
		Collections.sort(list, comparator);
	}

	/**
	 * Orders by dynamic update time descending: items at 300 and 100 sort as 300 then 100, and
	 * equal times keep their order because Collections.sort is stable.
	 */
	private static Comparator<ListenDynamicItem> comparator = new Comparator<ListenDynamicItem>() {

		@Override
		public int compare(ListenDynamicItem lhs, ListenDynamicItem rhs) {
			long time1 = lhs.getDynamicUpdateTime();
			long time2 = rhs.getDynamicUpdateTime();
			if (time1 > time2) {
				return -1;
			} else if (time1 < time2) {
				return 1;
			}
			return 0;
		}
	};

	/**
	 * 检测更新
	 */
	public static void getResourceUpdate(final List<ListenDynamicItem> listenDynamic) {
		// Asks the server whether any listed program has new resources; data 1 stores the flag as
		// true, any other value as false. A null or empty list sends nothing.
		if (listenDynamic != null && listenDynamic.size() > 0) {
			Response.Listener<String> listener = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					FMHttpResponse baseHttpResponse = RequestTool.parseBaseHttpResponse(response);
					if (baseHttpResponse != null) {
						if (RequestTool.httpResponseSuccess(baseHttpResponse.getCode())) {
							JsonElement jsonElement = baseHttpResponse.getData();
							int data = jsonElement.getAsInt();
							if (data == 1) {
								DynamicAction.putDynamicUpdate(true);
							} else {
								DynamicAction.putDynamicUpdate(false);
							}
						} else if (RequestTool.shouldRefreshToken(baseHttpResponse.getCode())) {
							// On an expired token, the token is refreshed and the same list is
							// requested again only if the refresh completed.
							RequestTool.TokenRefreshListener loginListener = new RequestTool.TokenRefreshListener() {

								@Override
								public void onComplete(boolean completed) {
									if (completed) {
										getResourceUpdate(listenDynamic);
									}
								}
							};
							RequestTool.refreshToken(loginListener);
						}
					}
				}
			};
			Response.ErrorListener errorListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Network errors are only printed; the stored flag keeps its previous value.
					error.printStackTrace();
				}
			};
			RequestTool.isListenDynamicUpdate(listenDynamic, listener, errorListener, null);
		}
	}

	/**
	 * 更新订阅的动态。
	 */
	public static void getUpdateResourceList(List<ListenDynamicItem> listenDynamic) {
		// Splits the list into requests of at most 20 items, so 45 items go out as 20, 20 and 5.
		// Each chunk is a subList view of the caller's list.
		if (listenDynamic == null || listenDynamic.size() == 0) {
			return;
		}
		if (listenDynamic.size() <= 20) {
			getUpdateResourceListMax20(listenDynamic);
		} else {
			// 每次请求最多20条
			while (listenDynamic.size() > 20) {
				List<ListenDynamicItem> subList = listenDynamic.subList(0, 20);
				List<ListenDynamicItem> temp = listenDynamic.subList(20, listenDynamic.size());
				getUpdateResourceListMax20(subList);
				listenDynamic = temp;
			}
			if (listenDynamic.size() > 0) {
				getUpdateResourceListMax20(listenDynamic);
			}
		}
	}

	/**
	 * 订阅资源更新
	 */
	private static void getUpdateResourceListMax20(final List<ListenDynamicItem> listenDynamic) {
		// Enforces the 20-item cap, so a direct call cannot send a larger batch.
		if (listenDynamic == null || listenDynamic.size() == 0 || listenDynamic.size() > 20) {
			return;
		}
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				FMHttpResponse baseHttpResponse = RequestTool.parseBaseHttpResponse(response);
				if (baseHttpResponse != null) {
					if (RequestTool.httpResponseSuccess(baseHttpResponse.getCode())) {
						JsonElement jsonElement = baseHttpResponse.getData();
						Type type = new TypeToken<ArrayList<DynamicResponseModel>>() {
						}.getType();
						ArrayList<DynamicResponseModel> parseArrayList = JsonTool.parseArrayList(
								jsonElement.toString(), type);
						// An empty or unparsable array changes nothing and sends no reload
						// broadcast.
						if (parseArrayList != null && parseArrayList.size() > 0) {
							handleResponse(parseArrayList);
						}
					} else if (RequestTool.shouldRefreshToken(baseHttpResponse.getCode())) {
						RequestTool.TokenRefreshListener loginListener = new RequestTool.TokenRefreshListener() {

							@Override
							public void onComplete(boolean completed) {
								if (completed) {
									// After a token refresh, only this chunk is requested again.
									getUpdateResourceList(listenDynamic);
								}
							}
						};
						RequestTool.refreshToken(loginListener);
					}
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
		RequestTool.getUpdateResourceList(listenDynamic, listener, errorListener, null);
	}

	/**
	 * 开始同步订阅
	 */
	public static void syncListenDynamic() {
		// Syncs against all subscribed programs, not only those already holding update audio.
		List<ListenDynamicItem> listenDynamic = getListenDynamicSubscribe();
		if (listenDynamic != null && listenDynamic.size() > 0) {
			getResourceUpdate(listenDynamic);
			getUpdateResourceList(listenDynamic);
		}
	}

	private static void handleResponse(final ArrayList<DynamicResponseModel> responseList) {
		// Database rewrites run off the calling thread; each program with non-empty resources has
		// its update audio replaced and its resourceCreateTime set to the operate time.
		Thread thread = new Thread() {

			@Override
			public void run() {
				for (DynamicResponseModel drm : responseList) {
					int programId = drm.getProgramId();
					long operateTime = drm.getOperateTime();
					ArrayList<DemandAudio> resourceList = drm.getResourceList();
					if (resourceList != null && resourceList.size() > 0) {
						updateProgramUpdateAudio(programId, resourceList, operateTime);
						updateProgramResourceCreateTime(programId, operateTime);
					}
				}
				// Both reload broadcasts are sent after the loop, even when no program had
				// resources.
				FMApplication.getAppContext().sendBroadcast(new Intent(ACTION_RELOAD_LISTEN_DYNAMIC));
				FMApplication.getAppContext().sendBroadcast(new Intent("action_reload_subscribe"));
			}
		};
		thread.start();
	}
}
