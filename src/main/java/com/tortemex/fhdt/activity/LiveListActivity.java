/*
 * Shows a paged list of live channels for one category; tapping a row plays the whole loaded list
 * starting at that row. For the native type it first reads the stored province, fetches the
 * province list, and matches a name to get the city id; only then does it load channels. Other
 * types load page 1 at once with the intent's city id. A "more" request raises mPage first, and
 * every failure path lowers it again. The server's total count decides whether paging continues.
 * The row play indicators are redrawn on resume and on each play-status change.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveListActivity extends MiniPlayBaseActivity implements
		LoadMoreListView.OnLoadMoreListener {

	/**
	 * Debug
	 */
	public static String TAG = "LiveListActivity";

	/**
	 * City filter sent with every list request; it is an empty string when the intent has none,
	 * and parseCityJson replaces it after a province match.
	 */
	private String mCityId;
	/**
	 * Province name from the "location" preferences; parseCityJson matches it against server
	 * province names by containment.
	 */
	private String mLocation;
	private String mId;
	/**
	 * Page number of the latest request, starting at 1. onLoadMore increments it before asking,
	 * and failures roll it back so the same page is retried.
	 */
	private int mPage = 1;
	private LoadMoreListView mListView;
	private MyAdapter mMyAdapter;
	/**
	 * Backing list for the adapter; onDestroy clears it and sets it to null, which the adapter and
	 * the click handler both check for.
	 */
	private ArrayList<LiveAudio> mLiveAudioList;
	/**
	 * Tracking record forwarded to the player; its vid3 is set to the tapped channel's id.
	 */
	private RecordV mRecordV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_list);
		getRecordV(getIntent());
		mLiveAudioList = new ArrayList<LiveAudio>();
		
		String mTitle = getIntent().getStringExtra("title");
		mId = getIntent().getStringExtra("id");
		mCityId = getIntent().getStringExtra("cityid");
		if(mCityId==null){
			mCityId = "";
		}
		
		Log.d(TAG, "mId = " + mId);
		Log.d(TAG, "mCityId = " + mCityId);

		initActionBar(mTitle);

		mListView = (LoadMoreListView) findViewById(R.id.list);
		mListView.setOnLoadMoreListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Positions at or past the list size have no channel behind them and are ignored.
				if (mLiveAudioList != null && position < mLiveAudioList.size()) {
					Log.e(TAG, "setOnItemClickListener position = " + position);
					if (mLiveAudioList != null && mLiveAudioList.size() > 0) {
						// The channels are copied into a fresh ArrayList of Audio because an
						// ArrayList of LiveAudio is not one in Java generics. For example, tapping
						// row 3 of 20 builds a playlist of all 20 starting at index 3.
						ArrayList<Audio> audios = new ArrayList<Audio>();
						audios.addAll(mLiveAudioList);
						// play mode 2: live
						PlayList playList = new PlayList(PlayConst.PLAY_TYPE_LIVE, audios, position);
	                    // Records the id of the audio the playlist actually selects.
	                    mRecordV.setVid3(String.valueOf(playList.getPlayAudio().getId()));
	                    onPlayClick(playList, true, false, mRecordV);
					}
				}
			}
		});

		// For the native type nothing loads until a province is known; with no stored province the
		// list stays empty.
		if (mId.equals(Const.LiveType_Native)) {
			mLocation = getSharedPreferences("location", MODE_PRIVATE)
					.getString("province", "");
			Log.d(TAG, "mLocation = " + mLocation);
			if (!TextUtils.isEmpty(mLocation)) {
				getLiveCityList();
			}
		} else {
			getLiveList("get");
		}
		setScrollHideMiniPlayer(mListView);
	}

	private void getRecordV(Intent mIntent) {
        if (mIntent != null && mIntent.getExtras() != null) {
            mRecordV = mIntent.getExtras().getParcelable("key_recordv");
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLiveAudioList != null) {
			mLiveAudioList.clear();
			mLiveAudioList = null;
		}
		// Cancels both request groups; the tags match the ones passed by getLiveList and
		// getLiveCityList.
		FMApplication.getAppContext().cancelPendingRequests(
				LiveListActivity.class.getName());
		FMApplication.getAppContext().cancelPendingRequests(
				LiveListActivity.class.getName() + "city");
	}

	/**
	 * Total channel count reported by the server, used by onLoadMore to decide whether another
	 * page exists.
	 */
	private int programCount;

	/**
	 * "get" replaces the list and "more" appends to it. Every failure of a "more" request undoes
	 * the page increment and ends the footer's loading state so a later scroll can retry. For
	 * example, if the page 2 request fails, mPage goes back to 1.
	 */
	private void getLiveList(final String getType) {
		Log.d(TAG, "getLiveList");
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool
							.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						if (RequestTool.httpResponseSuccess(code)) {
							parseJson(br.getData().toString(), getType);
						} else if (RequestTool.shouldRefreshToken(code)) {
							// After a successful token refresh the same request is repeated with
							// the same mPage, which is not incremented again.
							RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
								@Override
								public void onComplete(boolean reflesh) {
									if (reflesh) {
										getLiveList(getType);
									} else if ("more".equals(getType)) {
										mPage--;
										mListView.onLoadMoreComplete();
									}
								}
							});
						} else if ("more".equals(getType)) {
							mPage--;
							mListView.onLoadMoreComplete();
						}
					} else if ("more".equals(getType)) {
						mPage--;
						mListView.onLoadMoreComplete();
					}
				} else if ("more".equals(getType)) {
					mPage--;
					mListView.onLoadMoreComplete();
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if ("more".equals(getType)) {
					mPage--;
					mListView.onLoadMoreComplete();
				}
				ToastTool.showNetworkError(error);
			}
		};

		// The request is tagged with the class name so onDestroy can cancel it.
		RequestTool.getLiveList(listener, errorListener,
				LiveListActivity.class.getName(), String.valueOf(mPage), mId,
				mCityId);
	}

	private void getLiveCityList() {
		Log.d(TAG, "getLiveCityList");
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool
							.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						if (RequestTool.httpResponseSuccess(code)) {
							Log.d(TAG, "br.getData().toString() = "
									+ br.getData().toString());
							parseCityJson(br.getData().toString());
						} else if (RequestTool.shouldRefreshToken(code)) {
							RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
								@Override
								public void onComplete(boolean reflesh) {
									if (reflesh) {
										getLiveCityList();
									}
								}
							});
						}
					}
				}
			}
		};

		// Uses a separate tag so the province request can be cancelled apart from the channel
		// requests.
		RequestTool.getLiveCityList(listener, null,
				LiveListActivity.class.getName() + "city");
	}

	/**
	 * Expects an object holding "count" and "list". An empty list on "more" rolls the page back.
	 * The adapter is created on the first call even when parsing fails, so the list view always
	 * gets an adapter once a response parses.
	 */
	private void parseJson(String json, String getType) {
		Log.d(TAG, "parseJson");
		try {
			JSONObject jsonObject = new JSONObject(json);
			programCount = jsonObject.getInt("count");
			Type type = new TypeToken<ArrayList<LiveAudio>>() {
			}.getType();
			ArrayList<LiveAudio> tempLiveAudios = JsonTool.parseArrayList(
					jsonObject.get("list").toString(), type);
			if (null != tempLiveAudios && tempLiveAudios.size() > 0) {
				// A "get" drops the old rows before adding the new page.
				if (!getType.equals("more")) {
					mLiveAudioList.clear();
				}
				mLiveAudioList.addAll(tempLiveAudios);
			} else if (getType.equals("more")) {
				mPage--;
				mListView.onLoadMoreComplete();
			}
			if ("more".equals(getType)) {
				mListView.onLoadMoreComplete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if ("more".equals(getType)) {
				mPage--;
				mListView.onLoadMoreComplete();
			}
		}
		if (mMyAdapter == null) {
			mMyAdapter = new MyAdapter(this);
			mListView.setAdapter(mMyAdapter);
		} else {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	private void parseCityJson(String json) {
		JSONArray obj;
		try {
			obj = new JSONArray(json);
			int length = obj.length();
			for (int i = 0; i < length; i++) {
				String provinceName;
				JSONObject pjson = (JSONObject) obj.get(i);
				provinceName = pjson.getString("provinceName");
				// The first province whose name occurs inside the stored location wins; for
				// example, a stored "Hubei Province" matches the entry "Hubei". Only that match
				// starts a channel load, and if no entry matches nothing is loaded.
				if (mLocation.contains(provinceName)) {
					mCityId = ((JSONObject) obj.get(i)).getString("id");
					getLiveList("get");
					break;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Refreshes the rows so their indicators reflect playback changed while this screen was
		// hidden.
		if (mMyAdapter != null)
			mMyAdapter.notifyDataSetChanged();
	}

	@Override
	public void updatePlayStatus(int status) {
		super.updatePlayStatus(status);
		if (mMyAdapter != null)
			mMyAdapter.notifyDataSetChanged();
	}

	/**
	 * Caches row views in the recycled view's tag so getView avoids repeated findViewById calls.
	 */
	static class ViewHolder {
		RoundedImageView logo;
		TextView liveName;
		ImageView play;
		TextView playingName;
		TextView willPlayName;
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Returns 0 after onDestroy has set the list to null.
			return mLiveAudioList == null ? 0 : mLiveAudioList.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Always returns null; the click handler reads mLiveAudioList directly instead.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			Log.e("daliu", "getView");
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.live_list_item, parent,
						false);
				holder.logo = (RoundedImageView) convertView
						.findViewById(R.id.logo);
				holder.liveName = (TextView) convertView.findViewById(R.id.name);
				holder.playingName = (TextView) convertView
						.findViewById(R.id.playing);
				holder.willPlayName = (TextView) convertView
						.findViewById(R.id.willplay);
				holder.play = (ImageView) convertView
						.findViewById(R.id.playingani);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LiveAudio liveAudio = mLiveAudioList.get(position);

			// Prefers the 100x100 image and falls back to the channel logo when that field is
			// empty.
			if (TextUtils.isEmpty(liveAudio.getImg100_100())) {
				Picasso.with(mContext).load(liveAudio.getTvlogo())
						.into(holder.logo);
			} else {
				Picasso.with(mContext).load(liveAudio.getImg100_100())
						.into(holder.logo);
			}

			holder.liveName.setText(liveAudio.getTitle());
			holder.playingName.setText(liveAudio.getNowEpg());
			holder.willPlayName.setText(liveAudio.getNextEpg());

			// play mode 2: live; status 2: playing, 3: paused
			int isPlay = getPlayStatus(liveAudio.getId(), 2);
			Log.e(TAG, "playStatus = " + isPlay);
			// The indicator background must be an AnimationDrawable. A playing row animates, a
			// paused row shows it frozen, and any other row stops and hides it. Stopping before
			// hiding keeps a recycled row from carrying a running animation.
			if (isPlay == 2) {
				holder.play.setVisibility(View.VISIBLE);
				AnimationDrawable ad = (AnimationDrawable) holder.play
						.getBackground();
				ad.start();
			} else if (isPlay == 3) {
				holder.play.setVisibility(View.VISIBLE);
				AnimationDrawable ad = (AnimationDrawable) holder.play
						.getBackground();
				ad.stop();
			} else {
				AnimationDrawable ad = (AnimationDrawable) holder.play
						.getBackground();
				ad.stop();
				holder.play.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	/**
	 * Asks for the next page only while the server count exceeds the loaded rows. For example,
	 * with count 45 and 20 loaded it asks for page 2; once all 45 are in, the footer is set to no
	 * more. A count of 0, as before the first response, also stops paging.
	 */
	@Override
	public void onLoadMore() {
		if (programCount > 0 && mLiveAudioList != null
				&& programCount > mLiveAudioList.size()) {
			mPage++;
			getLiveList("more");
		} else {
			mListView.setNoMoreToLoad();
		}
	}

}
