/*
 * Shows one paged list of audio search results inside SearchActivity. The activity calls search
 * with a keyword. The response listener parses the data object, stores resourceCount, and passes
 * the resource array to setData, which replaces mList for a fresh "get" load or extends it for a
 * "more" load and then refreshes MyAdapter. onLoadMore raises pagenum and asks for the next page
 * while resourceCount exceeds the loaded count, and loadMoreFailed lowers it again when that
 * request fails. Tapping a row builds a PlayList from every loaded item and hands it, with a
 * RecordV, to the activity.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.activity.SearchActivity;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quanqi.circularprogress.CircularProgressView;

/**
 * The host must be a SearchActivity: onAttach casts to it, and onCreateView also casts the
 * activity to MiniPlayBaseActivity.
 */
public class SingleFragment extends Fragment implements AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {

	public static String TAG = "SingleFragment";

	/**
	 * Total result count reported by the server; onLoadMore compares it with the number of items
	 * loaded.
	 */
	private int resourceCount;
	private String keyWord;

	private MyAdapter mMyAdapter;
	private LoadMoreListView mListView;
	private CircularProgressView mProgress;
	private SearchActivity mActivity;

	/**
	 * One-based page number sent with each request. It is raised before a "more" request, lowered
	 * when that request fails, and reset by clear.
	 */
	private int pagenum = 1;
	/**
	 * Read directly by MyAdapter and onItemClick; onDestroy sets it to null.
	 */
	ArrayList<DemandAudio> mList = new ArrayList<>();

	private TextView empty;

	public SingleFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (SearchActivity) activity;
	}

	/**
	 * Resets paging and results for a new search. The view and adapter checks cover calls made
	 * before onCreateView or before the first data arrives.
	 */
	public void clear() {
		pagenum = 1;
		mList.clear();
		if (empty != null) {
			empty.setVisibility(View.GONE);
		}
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only "get" loads swap the spinner for the list; "more" loads finish through
	 * onLoadMoreComplete instead.
	 */
	private void progressGone(final String getType) {
		if (getType.equals("get")) {
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
			if (mListView != null) {
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * getType is "get" for a fresh search and "more" for a following page. Only "get" hides the
	 * list behind the spinner while the request runs. The keyword is stored so onLoadMore can ask
	 * for later pages.
	 */
	public void search(final String keyWord, final String getType) {
		this.keyWord = keyWord;
		if (mProgress != null && mListView != null && getType.equals("get")) {
			mProgress.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						if (RequestTool.httpResponseSuccess(code)) {
							Log.d(TAG, "br.getData().toString() = " + br.getData().toString());
							try {
								JSONObject dataBean = new JSONObject(br.getData().toString());
								// A missing resourceCount or resource key throws into the catch
								// below. That skips setData and the activity updates, but
								// progressGone still runs.
								resourceCount = dataBean.getInt("resourceCount");
								setData(dataBean.getJSONArray("resource"), getType);
								mActivity.setPageVisiable(View.GONE, View.VISIBLE);
								mActivity.changeSearchRecord();
								mActivity.showResult();
							} catch (Exception e) {
								e.printStackTrace();
							}
							progressGone(getType);
						} else if (RequestTool.shouldRefreshToken(code)) {
							// After a successful token refresh the same search runs again with the
							// same page and type; a failed refresh is handled like any other
							// failed load.
							RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
								@Override
								public void onComplete(boolean success) {
									if (success) {
										search(keyWord, getType);
									} else {
										loadMoreFailed(getType);
									}
								}
							});
						} else {
							loadMoreFailed(getType);
						}

					} else {
						loadMoreFailed(getType);
					}
				} else {
					loadMoreFailed(getType);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loadMoreFailed(getType);
			}

		};
		// pagenum is read at the moment the request is sent, so onLoadMore must raise it before
		// calling search.
		RequestTool.search(listener, errorListener, ProgramFragment.class.getName(), keyWord, String.valueOf(pagenum), "2");
	}

	/**
	 * A "more" result is appended and any other type replaces the list. An empty or unparsable
	 * page leaves mList unchanged and goes through loadMoreFailed, which rolls pagenum back for
	 * "more" loads.
	 */
	public void setData(JSONArray data, final String getType) {
		Log.e(TAG, "SingleFragment data = " + data);
		Type type = new TypeToken<ArrayList<DemandAudio>>() {
		}.getType();
		ArrayList<DemandAudio> tempList = JsonTool.parseArrayList(data.toString(), type);
		if (tempList != null && tempList.size() > 0) {
			if (!getType.equals("more")) {
				mList.clear();
			}
			mList.addAll(tempList);
		} else {
			loadMoreFailed(getType);
		}

		// The empty-result text appears only when nothing at all has been loaded.
		if (mList.size() == 0) {
			empty.setVisibility(View.VISIBLE);
		}
		if (getType.equals("more")) {
			mListView.onLoadMoreComplete();
		}

		// The adapter is created on the first data and only notified after that.
		if (mMyAdapter == null) {
			mMyAdapter = new MyAdapter();
			mListView.setAdapter(mMyAdapter);
		} else {
			mMyAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "SingleFragment onCreate");
		Log.e("devtag", "SingleFragment onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "SingleFragment onCreateView");
		Log.e("devtag", "SingleFragment onCreateView");
		View v = inflater.inflate(R.layout.fragment_hot, container, false);

		mListView = (LoadMoreListView) v.findViewById(R.id.list);
		// The header makes list positions one greater than mList indices, and onItemClick
		// subtracts one to correct for it.
		mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_empty, null));
		mProgress = (CircularProgressView) v.findViewById(R.id.search_hot_progressBar);

		((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(mListView, ((SearchActivity) getActivity()).getIndicator(), -(int) getActivity().getResources().getDimension(R.dimen.default_indicator_height)
				+ QuickReturnUtils.dp2px(getActivity(), 3));

		mListView.setOnItemClickListener(this);
		mListView.setOnLoadMoreListener(this);
		empty = (TextView) v.findViewById(R.id.empty);
		empty.setText(R.string.nosearchsingleresult);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "SingleFragment onResume");
		Log.e("devtag", "SingleFragment onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "SingleFragment onPause");
		Log.e("devtag", "SingleFragment onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "SingleFragment onStop");
		Log.e("devtag", "SingleFragment onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "SingleFragment onDestroy");
		Log.e("devtag", "SingleFragment onDestroy");
		// Once mList is null, onItemClick and onLoadMore check for null before using it.
		mMyAdapter = null;
		mListView = null;
		mList.clear();
		mList = null;
	}

	/**
	 * Reads mList directly, so every change to the list must be followed by notifyDataSetChanged.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) FMApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mList.size();
		}

		/**
		 * Rows are read from mList by index in getView and onItemClick, not through this method.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflated rows keep their TextViews in a ViewHolder tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_list_item1, parent, false);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.listennum = (TextView) convertView.findViewById(R.id.listennum);
				holder.updatetime = (TextView) convertView.findViewById(R.id.updatetime);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DemandAudio item = mList.get(position);

			holder.name.setText(item.getTitle());
			// The listen count string must parse as an integer. Counts up to 10000 show as-is with
			// one suffix; larger counts are divided by 10000 and shown with one decimal and
			// another suffix, so 23456 shows as 2.3.
			if (Integer.valueOf(item.getListenNumShow()) <= 10000) {

				holder.listennum.setText(item.getListenNumShow() + getResources().getString(R.string.bofang));
			} else {
				holder.listennum.setText(String.format("%.1f", Double.valueOf(item.getListenNumShow()) / 10000.0) + getResources().getString(R.string.wanbofang));
			}

			holder.updatetime.setText(TimeUtil.showUpdateTime(item.getCreateTime()) + getResources().getString(R.string.update));
			return convertView;
		}
	}

	static class ViewHolder {
		TextView name;
		TextView listennum;
		TextView updatetime;
	}

	/**
	 * Every loaded item becomes the playlist, and the tapped row sets the start index: position 3
	 * starts at mList index 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the list header
		if (position == 0 || mList == null || mList.size() == 0) {
			return;
		}
		// Positions past the last result row are ignored.
		if (position < mList.size() + 1) {
			ArrayList<Audio> audioList = new ArrayList<>();
			audioList.addAll(mList);
			PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, position - 1);
			RecordV recordV = new RecordV();
			recordV.setPtype("ra");
			recordV.setType("other");
			recordV.setVid1("other");
			recordV.setVid2("search");
			recordV.setFromSearch(true);
			// vid3 takes the program id of the audio at the start index.
			recordV.setVid3(String.valueOf(playList.getPlayAudio().getProgramId()));

			mActivity.onPlayClick(playList, true, false, recordV);

		}
	}

	/**
	 * With resourceCount 45 and 20 items loaded, page 2 is requested. Once 45 items are loaded, or
	 * when the count is 0, the list is told there is nothing more to load.
	 */
	@Override
	public void onLoadMore() {
		if (resourceCount != 0 && mList != null && resourceCount > mList.size()) {
			pagenum++;
			search(keyWord, "more");
		} else {
			mListView.setNoMoreToLoad();
		}
	}

	/**
	 * Undoes the increment from onLoadMore, so the same page is requested again on the next
	 * attempt. A failed "get" load only hides the spinner.
	 */
	private void loadMoreFailed(final String getType) {
		if (getType.equals("more")) {
			pagenum--;
			if (mListView != null) {
				mListView.onLoadMoreComplete();
			}
		}
		progressGone(getType);
	}
}
