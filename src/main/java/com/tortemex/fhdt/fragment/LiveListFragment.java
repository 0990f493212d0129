/*
 * Shows one tab of live radio channels, chosen by the "tag" argument. The recommended and hot tabs
 * load pages from the server through getLiveList and parseJson, and more pages are fetched on
 * scroll through onLoadMore. The favorites and history tabs read a local list straight away. Every
 * tab keeps its rows in mLiveAudioList, which MyAdapter reads directly. A row tap turns the whole
 * list into a live PlayList, starting at the tapped row, and hands it to the host LiveActivity
 * with the RecordV from the arguments. Paging state (mPage, programCount) is shared between the
 * request callbacks and onLoadMore, and each failed "more" request rolls mPage back.
 */
package com.tortemex.fhdt.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.activity.LiveActivity;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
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
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LiveListFragment extends Fragment implements LoadMoreListView.OnLoadMoreListener {
	public static String TAG = "LiveListFragment";
	
	private BaseAdapter mMyAdapter;
	private List<LiveAudio> mLiveAudioList;
	/**
	 * Next page to request, starting at 1; onLoadMore increments it before a "more" fetch and the
	 * failure paths decrement it.
	 */
	private int mPage = 1;

	private String mTag;
	private String mId;
	private RecordV mRecordV;

	/**
	 * The tag must be one of the LiveActivity tab tags; onCreate compares against it without a
	 * null check, so a missing tag throws there.
	 */
	public static LiveListFragment newInstance(String tag, RecordV recordV) {
		LiveListFragment fragment = new LiveListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("tag", tag);
		bundle.putParcelable("key_recordv", recordV);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "RecommandFragment onCreate");
		if (getArguments() != null) {
			mTag = getArguments().getString("tag");
			mRecordV = getArguments().getParcelable("key_recordv");
		}
		mLiveAudioList = new ArrayList<LiveAudio>();
		
		Log.e(TAG, "mTag = " + mTag);
		// Remote tabs start their first request here, before any view exists; a missing or unknown
		// tag leaves the list empty and mId unset.
		if (mTag.equals(LiveActivity.mRecommandTag)) {
			mId = Const.LiveType_Recommand;
			getLiveList("get");
		} else if (mTag.equals(LiveActivity.mHotTag)) {
			mId = Const.LiveType_Hot;
			getLiveList("get");
		} else if (mTag.equals(LiveActivity.mFavTag)) {
			mLiveAudioList = FavoriteAction.getLiveFavorite(AccountHelper.getUserId());
		} else if (mTag.equals(LiveActivity.mHistoryTag)) {
			mLiveAudioList = HistoryAction.getLiveHistory();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "RecommandFragment onCreateView, mTag = " + mTag);
		View v = inflater.inflate(R.layout.listview_common, container, false);
		mListView = (LoadMoreListView) v.findViewById(R.id.list);
		mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_empty, null));
		mListView.setOnLoadMoreListener(this);
		((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header view, so list index is position - 1 and positions
				// beyond the list size are ignored.
				if(position == 0) {
					return;
				}
				if (mLiveAudioList == null || mLiveAudioList.size() == 0) {
					return;
				}
				if (position > mLiveAudioList.size()) {
					return;
				}
				Log.e(TAG, "setOnItemClickListener position = " + position);
				if(mLiveAudioList == null || mLiveAudioList.size() <= 0) {
					return;
				}
				ArrayList<Audio> audioList = new ArrayList<Audio>();
				audioList.addAll(mLiveAudioList);
				// Copies every channel into the playlist, so playback can move on from the tapped
				// entry; mRecordV must be non-null here.
				PlayList playlist = new PlayList(PlayConst.PLAY_TYPE_LIVE, audioList, position - 1);
				mRecordV.setVid3(String.valueOf(playlist.getPlayAudio().getId()));
				((LiveActivity) getActivity()).onPlayClick(playlist, true, false, mRecordV);
			}
		});
		// Local tabs already have their data, so they bind now; remote tabs bind in parseJson when
		// the first response arrives.
		if (mTag.equals(LiveActivity.mHistoryTag) || mTag.equals(LiveActivity.mFavTag)) {
			mMyAdapter = new MyAdapter(getActivity());
			mListView.setAdapter(mMyAdapter);
		}
		return v;
	}

	private LoadMoreListView mListView;

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "ProgramListFragment onStart, mTag = " + mTag);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "ProgramListFragment onResume, mTag = " + mTag);
		// Re-draws rows so the playing indicator follows any playback change made while the
		// fragment was hidden.
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mListView = null;
		mMyAdapter = null;
		if(mLiveAudioList != null) {
			mLiveAudioList.clear();
			mLiveAudioList = null;
		}
		// Same tag as the one built in getLiveList, so each tab cancels only its own requests.
		FMApplication.getAppContext().cancelPendingRequests(LiveListFragment.class.getName() + mTag);
	}

	/**
	 * Total count reported by the server; onLoadMore compares it with the loaded size, and it
	 * stays 0 until a response parses.
	 */
	private int programCount;
	
	/**
	 * getType "more" marks a paging request. On every failure path (empty body, unparsable
	 * response, error code, failed token refresh, network error) a "more" request undoes
	 * onLoadMore's mPage increment and releases the load-more footer, so the same page is asked
	 * for again next time.
	 */
	private void getLiveList(final String getType) {
		Log.d(TAG, "getLiveList");
		Response.Listener<String> listener = new Response.Listener<String>() {
			public void onResponse(String response) {
				if (TextUtils.isEmpty(response)) {
					if ("more".equals(getType)) {
						mPage--;
						mListView.onLoadMoreComplete();
					}
					return;
				}
				final FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
				if (br != null) {
					int code = br.getCode();
					if (RequestTool.httpResponseSuccess(code)) {
						Log.d(TAG, "br.getData().toString() = " + br.getData().toString());
						parseJson(br.getData().toString(), getType);
					} else if (RequestTool.shouldRefreshToken(code)) {
						RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									// The retry uses the same getType and the current mPage, so a
									// refreshed "more" request fetches the same page.
									getLiveList(getType);
								} else {
									if ("more".equals(getType)) {
										mPage--;
										mListView.onLoadMoreComplete();
									}
								}
							}
						});
					} else {
						if ("more".equals(getType)) {
							mPage--;
							mListView.onLoadMoreComplete();
						}
					}
				} else {
					if ("more".equals(getType)) {
						mPage--;
						mListView.onLoadMoreComplete();
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				if ("more".equals(getType)) {
					mPage--;
					mListView.onLoadMoreComplete();
				} 
				ToastTool.showNetworkError(error);
			}
		};

		// The request tag combines class name and tab tag so that onDestroy can cancel this tab's
		// calls alone.
		RequestTool.getLiveList(listener, errorListener, LiveListFragment.class.getName() + mTag, String.valueOf(mPage),
				mId, "");
	}
	
	/**
	 * A non-"more" result replaces the list only when it has rows, so an empty first page keeps
	 * the old rows. An empty "more" page rolls mPage back, and so does a "more" page that fails to
	 * parse. If parsing throws, the list is left as it was, but the adapter is still created or
	 * refreshed.
	 */
	private void parseJson(String json, String getType) {
		Log.d(TAG, "parseJson");
		try {
			JSONObject object = new JSONObject(json);
			programCount = object.getInt("count");
			Log.d(TAG, "programCount = " + programCount);
			 Type type = new TypeToken<ArrayList<LiveAudio>>() {}.getType();
			 ArrayList<LiveAudio> tempList = JsonTool.parseArrayList(object.get("list").toString(), type);
			 if(tempList != null && tempList.size() > 0) {
				 if(!getType.equals("more")) {
					 mLiveAudioList.clear();
				 }
				 mLiveAudioList.addAll(tempList);
			 } else {
				// 无数据
				if(getType.equals("more")) {
					mPage--;
					mListView.onLoadMoreComplete();
				}
			 }
			 if ("more".equals(getType)) {
				 mListView.onLoadMoreComplete();
			 }
			 Log.d(TAG, "mLiveAudioList.size() = " + mLiveAudioList.size());
		} catch (Exception e) {
			if ("more".equals(getType)) {
				mPage--;
				mListView.onLoadMoreComplete();
			}
		}
		 
		// The adapter is created on the first response for remote tabs and only refreshed after
		// that.
		if (mMyAdapter == null) {
			mMyAdapter = new MyAdapter(getActivity());
			mListView.setAdapter(mMyAdapter);
		} else {
			mMyAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Redraws rows without reloading, e.g. to update the playing indicator.
	 */
	public void refresh() {
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Re-reads the current user's favorites, but only once the view exists, since the adapter is
	 * null before onCreateView binds it.
	 */
	public void reLoadData() {
		if (mMyAdapter != null) {
			mLiveAudioList = FavoriteAction.getLiveFavorite(AccountHelper.getUserId());
			mMyAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Like reLoadData but for history; it does nothing until an adapter exists.
	 */
	public void reLoadHistory() {
		if (mMyAdapter != null) {
			mLiveAudioList = HistoryAction.getLiveHistory();
			mMyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoadMore() {
		// Fetches another page only while the server's total exceeds what is loaded. Example:
		// count 45 with 20 rows requests the next page, while 45 rows, or a count still at 0,
		// marks the end.
		if (programCount > 0 && mLiveAudioList != null) {
			if (programCount > mLiveAudioList.size()) {
				mPage++;
				getLiveList("more");
			} else {
	        	mListView.setNoMoreToLoad();
			}
		} else {
        	mListView.setNoMoreToLoad();
		}
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// A null list (after onDestroy) gives zero rows.
			return ((mLiveAudioList == null) ? 0 : mLiveAudioList.size());
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.live_list_item, parent, false);

				holder.logo = (RoundedImageView) convertView.findViewById(R.id.logo);
				holder.liveName = (TextView) convertView.findViewById(R.id.name);
				holder.playingName = (TextView) convertView.findViewById(R.id.playing);
				holder.willPlayName = (TextView) convertView.findViewById(R.id.willplay);
				holder.play = (ImageView) convertView.findViewById(R.id.playingani);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LiveAudio live = mLiveAudioList.get(position);
			// Falls back to the channel's TV logo when there is no 100x100 image.
			if (TextUtils.isEmpty(live.getImg100_100())) {
				Picasso.with(mContext).load(live.getTvlogo()).into(holder.logo);
			} else {
				Picasso.with(mContext).load(live.getImg100_100()).into(holder.logo);
			}

			// Status 2 shows the indicator and runs its animation, 3 shows it stopped, and any
			// other value hides it. The indicator's background must be an AnimationDrawable for
			// these casts.
			int playStatus = ((MiniPlayBaseActivity) getActivity()).getPlayStatus(live.getId(), 2);
			Log.e(TAG, "playStatus = " + playStatus);
			if (playStatus == 2) {
				holder.play.setVisibility(View.VISIBLE);
				AnimationDrawable ani = (AnimationDrawable) holder.play.getBackground();
				ani.start();
			} else if (playStatus == 3) {
				holder.play.setVisibility(View.VISIBLE);
				AnimationDrawable ani = (AnimationDrawable) holder.play.getBackground();
				ani.stop();
			} else {
				AnimationDrawable ani = (AnimationDrawable) holder.play.getBackground();
				ani.stop();
				holder.play.setVisibility(View.GONE);
			}

			holder.liveName.setText(live.getTitle());
			holder.playingName.setText(live.getNowEpg());
			holder.willPlayName.setText(live.getNextEpg());
			
			return convertView;
		}

	}

	/**
	 * Caches the row's child views so recycled rows skip the view lookups.
	 */
	static class ViewHolder {
		RoundedImageView logo;
		TextView liveName;
		TextView playingName;
		TextView willPlayName;
		ImageView play;
	}
}
