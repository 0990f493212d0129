/*
 * Migrates four kinds of old local data, listening history, downloads, favorites and
 * subscriptions, into the current data layer. Pending work is kept as bit flags in the stored
 * UPDATE_VALUE. Each part of onHandleIntent checks its flag and its old file, then either sends a
 * request built from the old ids or clears the flag at once when there is nothing to migrate. Each
 * response listener saves the returned items, deletes the old file and clears its flag, so later
 * runs skip finished parts, and UPDATE_COUNT counts runs to stop the migration after too many.
 */
package com.tortemex.fhdt.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.OldDownloadAudio;
import com.tortemex.fhdt.model.OldListenHistory;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.useraction.DownloadAction;
import com.tortemex.fhdt.useraction.DynamicAction;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdt.useraction.SubscribeAction;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;

public class UpdateDatabaseIntentService extends IntentService {
	private static final String TAG = "UpdateDatabaseIntentService";

	public static final String UPDATE_VALUE = "update_value";
	/**
	 * 0x01111 sets bits 0, 4, 8 and 12, exactly the four flags below, so it marks every part as
	 * pending.
	 */
	public static final int UPDATE_VALUE_MASK = 0x01111;
	/**
	 * Each flag is one bit: history 1, favorites 1 << 4 = 16, downloads 1 << 8 = 256,
	 * subscriptions 1 << 12 = 4096.
	 */
	public static final int HISTORY_UPDATE_VALUE = 1;
	public static final int DOWNLOAD_UPDATE_VALUE = 1 << 8;
	public static final int FAV_UPDATE_VALUE = 1 << 4;
	public static final int SUBSCRIBE_UPDATE_VALUE = 1 << 12;
	public static final String UPDATE_COUNT = "update_count";
	/**
	 * A run that reads a stored count above 5, for example after six counted runs from zero,
	 * clears all flags and the count instead of migrating.
	 */
	public static final int MAX_RETRY = 5;

	/**
	 * Names of the old app-private files read through openFileInput and removed with deleteFile
	 * after a part succeeds.
	 */
	public static final String HISTORY_FILE = "history_file";
	public static final String DOWNLOAD_FILE = "download_file";
	public static final String FAV_FILE = "fav_file";
	public static final String SUBSCRIBE_FILE = "subscribe_file";
	public static final String OLD_HISTORY_AUDIOS = "old_history_audios";
	public static final String OLD_DOWNLOAD_AUDIOS = "old_download_audios";
	public static final String OLD_FAVORITE_IDS = "old_favorite_ids";
	
	public UpdateDatabaseIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			// Counted on every run before any request is sent, whether or not the requests later
			// succeed.
			int count = DictionaryUtils.getInstance().getInt(UPDATE_COUNT);
			if(count > MAX_RETRY) {
				// Putting 0 clears every flag, so no part is attempted again until UPDATE_VALUE is
				// set again.
				DictionaryUtils.getInstance().putInt(UPDATE_VALUE, 0);
				DictionaryUtils.getInstance().putInt(UPDATE_COUNT, 0);
			}
			else {
				DictionaryUtils.getInstance().putInt(UPDATE_COUNT, count + 1);
				ArrayList<OldListenHistory> oldHistory = getOldHistory();
				// A set flag with a non-empty old list starts the request; a cleared flag, a
				// missing or empty file, or an empty list clears the flag, which is a no-op when
				// it is already clear.
				if(isContains(HISTORY_UPDATE_VALUE) && oldHistory != null && oldHistory.size() > 0) {
					getNewHistory(oldHistory);
				}
				else {
					updateValue(HISTORY_UPDATE_VALUE);
				}
				
				ArrayList<OldDownloadAudio> oldDownloadIds = getOldDownloadAudio();
				if(isContains(DOWNLOAD_UPDATE_VALUE) && oldDownloadIds != null && oldDownloadIds.size() > 0) {
					getNewDownload(oldDownloadIds);
				}
				else {
					updateValue(DOWNLOAD_UPDATE_VALUE);
				}
				
				ArrayList<Integer> oldFavoriteIds = getOldFavoriteIds();
				if(isContains(FAV_UPDATE_VALUE) && oldFavoriteIds != null && oldFavoriteIds.size() > 0) {
					getNewFavorite(oldFavoriteIds);
				}
				else {
					updateValue(FAV_UPDATE_VALUE);
				}
				
				// Subscriptions have no id list: the old file only has to contain exactly "1".
				if(isContains(SUBSCRIBE_UPDATE_VALUE) && isGetOldSubscribe()) {
					getOldSubscribe();
				}
				else {
					updateValue(SUBSCRIBE_UPDATE_VALUE);
				}
			}
		}
	}
	
	/**
	 * Reads the whole file as UTF-8, sized by available(); any failure, such as a missing file, is
	 * printed and yields the empty string, which the callers treat as nothing to migrate.
	 */
	private String readFile(String fileName) {
		FileInputStream fin = null;
		String res = "";
		try {
			fin = openFileInput(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(fin != null) {
				try {
					fin.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	
	private ArrayList<OldListenHistory> getOldHistory() {
		String s = readFile(HISTORY_FILE);
		if(TextUtils.isEmpty(s)) {
			return null;
		}
		// The TypeToken keeps the generic element type so the JSON array parses into
		// OldListenHistory objects.
		Type type = new TypeToken<ArrayList<OldListenHistory>>() {}.getType();
		return JsonTool.parseArrayList(s, type);
	}
	
	private ArrayList<OldDownloadAudio> getOldDownloadAudio() {
		String s = readFile(DOWNLOAD_FILE);
		if(TextUtils.isEmpty(s)) {
			return null;
		}
		Type type = new TypeToken<ArrayList<OldDownloadAudio>>() {}.getType();
		return JsonTool.parseArrayList(s, type);
	}
	
	private ArrayList<Integer> getOldFavoriteIds() {
		String s = readFile(FAV_FILE);
		if(TextUtils.isEmpty(s)) {
			return null;
		}
		Type type = new TypeToken<ArrayList<Integer>>() {}.getType();
		return JsonTool.parseArrayList(s, type);
	}
	
	private boolean isGetOldSubscribe() {
		String s = readFile(SUBSCRIBE_FILE);
		if(TextUtils.isEmpty(s)) {
			return false;
		}
		return s.equals("1");
	}
	
	private void getNewHistory(final ArrayList<OldListenHistory> oldHistory) {
		// Builds a JSON-style id list: ids 7 and 9 give "[7," then "[7,9,", the last comma is cut
		// and "]" added for "[7,9]". Callers only pass a non-empty list, since an empty one would
		// leave just "]".
		String rid = "[";
		for(OldListenHistory oldHistoryAudio : oldHistory) {
			rid += oldHistoryAudio.getAudioid() + ",";
		}
		rid = rid.substring(0, rid.length() - 1);
		rid += "]";
		
		Response.Listener<String> listener = new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
				if (res != null) {
					if (RequestTool.httpResponseSuccess(res.getCode())) {
						Type type = new TypeToken<ArrayList<DemandAudio>>() {}.getType();
						ArrayList<DemandAudio> audioList = JsonTool.parseArrayList(res.getData().toString(), type);
						if(audioList != null && audioList.size() > 0) {
							for(DemandAudio demandAudio : audioList) {
								for(OldListenHistory oldHistoryAudio : oldHistory) {
									// Old and new items are matched on the old resource id, and
									// the old play position is carried over; each returned item is
									// added at most once, for the first matching old entry.
									if(oldHistoryAudio.getAudioid() == demandAudio.getOldResourceId()) {
										demandAudio.setListenPosition(oldHistoryAudio.getLastPlayPosition());
										HistoryAction.addListenHistory(demandAudio);
										break;
									}
								}
							}
						}
						// The file and flag are cleared after any successful response, even an
						// empty list, so the part is not retried.
						deleteFile(HISTORY_FILE);
						updateValue(HISTORY_UPDATE_VALUE);
					} 
					else if (RequestTool.shouldRefreshToken(res.getCode())) {
						RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									getNewHistory(oldHistory);
								}
							}
						};
						RequestTool.refreshToken(tokenListener);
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
		
		RequestTool.getResourceDetailsOld(listener, errorListener, TAG, rid);
	}
	
	private void getNewDownload(final ArrayList<OldDownloadAudio> oldDownloadIds) {
		String rid = "[";
		for(OldDownloadAudio oldDownloadAudio : oldDownloadIds) {
			rid += oldDownloadAudio.getAudioid() + ",";
		}
		rid = rid.substring(0, rid.length() -1);
		rid += "]";
		
		Response.Listener<String> listener = new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
				if (res != null) {
					if (RequestTool.httpResponseSuccess(res.getCode())) {
						Type type = new TypeToken<ArrayList<DemandAudio>>() {}.getType();
						ArrayList<DemandAudio> audioList = JsonTool.parseArrayList(res.getData().toString(), type);
						if(audioList != null && audioList.size() > 0) {
							Iterator<DemandAudio> iterator = audioList.iterator();
							while(iterator.hasNext()) {
								DemandAudio demandAudio = iterator.next();
								boolean has = false;
								// Returned items with no matching old download are dropped, and
								// matches take the old file name, so only items matching an old
								// download record are added in one batch.
								for(OldDownloadAudio oldDownloadAudio : oldDownloadIds) {
									if(oldDownloadAudio.getAudioid() == demandAudio.getOldResourceId()) {
										has = true;
										demandAudio.setAudiofilename(oldDownloadAudio.getAudiofilename());
										break;
									}
								}
								if(!has) {
									iterator.remove();
								}
							}
							
							if(audioList.size() > 0) {
								DownloadAction.batchAddDownloadCompleteAudios(audioList);
							}
						}
						deleteFile(DOWNLOAD_FILE);
						updateValue(DOWNLOAD_UPDATE_VALUE);
					} 
					else if (RequestTool.shouldRefreshToken(res.getCode())) {
						RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									getNewDownload(oldDownloadIds);
								}
							}
						};
						RequestTool.refreshToken(tokenListener);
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
		
		RequestTool.getResourceDetailsOld(listener, errorListener, TAG, rid);
	}
	
	private void getNewFavorite(final ArrayList<Integer> oldFavoriteIds) {
		String rid = "[";
		// Favorites are stored as plain ids, so they are joined directly, e.g. [3,5].
		for(Integer ids : oldFavoriteIds) {
			rid += ids + ",";
		}
		rid = rid.substring(0, rid.length() - 1);
		rid += "]";
		
		Response.Listener<String> listener = new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
				if (res != null) {
					if (RequestTool.httpResponseSuccess(res.getCode())) {
						Type type = new TypeToken<ArrayList<DemandAudio>>() {}.getType();
						ArrayList<DemandAudio> audioList = JsonTool.parseArrayList(res.getData().toString(), type);
						if(audioList != null && audioList.size() > 0) {
							// Unlike history and downloads, the returned items are saved without
							// matching them to the old ids.
							FavoriteAction.addOldFavorite(audioList);
						}
						deleteFile(FAV_FILE);
						updateValue(FAV_UPDATE_VALUE);
					} 
					else if (RequestTool.shouldRefreshToken(res.getCode())) {
						RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									getNewFavorite(oldFavoriteIds);
								}
							}
						};
						RequestTool.refreshToken(tokenListener);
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
		
		RequestTool.getResourceDetailsOld(listener, errorListener, TAG, rid);
	}
	
	private void getOldSubscribe() {
		// The server, not a local file, supplies the old subscription list; the error listener is
		// null here.
		RequestTool.getSubListByDevicename(new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
				if (res != null) {
					if (RequestTool.httpResponseSuccess(res.getCode())) {
						JsonElement data = res.getData();
						if (data != null) {
							JsonObject asJsonObject = data.getAsJsonObject();
							if (asJsonObject != null) {
								// Expects data to be an object holding a list array of programs;
								// after saving them, listen dynamics and update counts are synced.
								JsonElement jsonElement = asJsonObject.get("list");
								if (jsonElement != null) {
									Type type = new TypeToken<ArrayList<Program>>() {}.getType();
									ArrayList<Program> oldSubscribeList = JsonTool.parseArrayList(jsonElement.toString(), type);
									if (oldSubscribeList != null && oldSubscribeList.size() > 0) {
										SubscribeAction.addOldSubscribe(oldSubscribeList);
										DynamicAction.syncListenDynamic();
										SubscribeAction.getSubscribeUpdateCount();
									}
								}
							}
						}
						// As in the other parts, a missing or empty list still counts as done.
						deleteFile(SUBSCRIBE_FILE);
						updateValue(SUBSCRIBE_UPDATE_VALUE);
					}
					else if (RequestTool.shouldRefreshToken(res.getCode())) {
						RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									getOldSubscribe();
								}
							}
						};
						RequestTool.refreshToken(tokenListener);
					}
				}
			}

		}, null, TAG);
	}
	
	/**
	 * E.g. stored 0x1111 and FAV 16: 0x1111 & 0x10 = 0x10, above zero, so favorites are pending.
	 */
	private boolean isContains(int value) {
		int old = DictionaryUtils.getInstance().getInt(UPDATE_VALUE);
		return (old & value) > 0;
	}
	
	/**
	 * Clears only the given bit, e.g. 0x1111 with DOWNLOAD 256 becomes 0x1011; the other parts
	 * keep their state.
	 */
	private void updateValue(int value) {
		int old = DictionaryUtils.getInstance().getInt(UPDATE_VALUE);
		DictionaryUtils.getInstance().putInt(UPDATE_VALUE, old & (~value));
	}
}
