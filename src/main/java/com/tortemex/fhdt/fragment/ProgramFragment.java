/*
 * Shows paged program search results inside a SearchActivity. search() sends a request for the
 * current keyword and page, and its listener reads programCount and the program array from the
 * reply. setData then either replaces the list (a "get" request) or appends to it (a "more"
 * request), and refreshes the adapter or creates it. onLoadMore moves pagenum forward only while
 * programCount is larger than the number of loaded items. Each failed "more" request steps pagenum
 * back and ends the list's load-more state, so the same page is asked for again next time.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.activity.SearchActivity;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quanqi.circularprogress.CircularProgressView;

public class ProgramFragment extends Fragment implements AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {
	public static String TAG = "ProgramFragment";
	
    private LoadMoreListView mListView;
    private MyAdapter mMyAdapter;
    ArrayList<Program> mList;
    private CircularProgressView mProgress;
    private TextView empty;
    
    private SearchActivity mActivity;
    
	/**
	 * Total number of results reported by the server; onLoadMore compares it with mList.size() to
	 * decide whether another page exists.
	 */
	private int programCount;
	/**
	 * One-based page index sent with every request; onLoadMore raises it before the request and
	 * the failure paths lower it again.
	 */
	private int pagenum = 1;
	
	private String keyWord;
	
	 
	public ProgramFragment() {
		Log.e(TAG, "ProgramFragment");
		Log.e("daliu", "ProgramFragment");
		mList = new ArrayList<Program>();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws if the host is not a SearchActivity; the response listener and
		// onItemClick depend on this reference.
		mActivity = (SearchActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	/**
	 * Starts a new search from page 1 with an empty list; the null checks let this run before
	 * onCreateView has created the views.
	 */
	public void clear() {
		pagenum = 1;
		this.mList.clear();
		if (empty != null)
			empty.setVisibility(View.GONE);
		if (mMyAdapter != null)
			mMyAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only a first-page ("get") request touches the spinner and list visibility; "more" requests
	 * leave both views as they are.
	 */
	private void progressGone(String getType ){
		if(getType.equals("get"))
		{
			if (mProgress != null) {
				mProgress.setVisibility(View.GONE);
			}
			if (mListView != null) {
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * getType is "get" for a fresh search or "more" for the next page; pagenum must already hold
	 * the page to fetch.
	 */
	public void search(final String keyWord, final String getType) {
		this.keyWord = keyWord;
		
		if (mProgress!=null && mListView!=null && getType.equals("get")) {
			mProgress.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Hidden on every answer; a search sent again after a token refresh shows it again.
				progressGone(getType);
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse baseResponse = RequestTool.parseBaseHttpResponse(response);
					if (baseResponse != null) {
						int statusCode = baseResponse.getCode();
						if (RequestTool.httpResponseSuccess(statusCode)) {
							try {
								JSONObject obj = new JSONObject(baseResponse.getData().toString());
								programCount = obj.getInt("programCount");
								setData(obj.getJSONArray("program"),getType);
								mActivity.setPageVisiable(View.GONE,View.VISIBLE);
								mActivity.changeSearchRecord();
								Log.e(TAG, "notifyDataSetChanged");
								mActivity.showResult();
							} catch (Exception e) {
								e.printStackTrace();
							}
							progressGone(getType);	//请求完成。隐藏spin转圈效果
						} else {
							// For a status that calls for a new token, the token is refreshed and
							// the same search is sent again with the same pagenum; if the refresh
							// fails, a "more" request is rolled back.
							if (RequestTool.shouldRefreshToken(statusCode)) {
								RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
									@Override
									public void onComplete(boolean success) {
										if (success) {
											search(keyWord, getType);
										} else if ("more".equals(getType)) {
											pagenum--;
											if (mListView != null) {
												mListView.onLoadMoreComplete();
											}
										}
									}
								});
							} else if ("more".equals(getType)) {
								pagenum--;
								if (mListView != null) {
									mListView.onLoadMoreComplete();
								}
							}
						}
					} else if ("more".equals(getType)) {
						pagenum--;
						if (mListView != null) {
							mListView.onLoadMoreComplete();
						}
					}
				} else if ("more".equals(getType)) {
					pagenum--;
					if (mListView != null) {
						mListView.onLoadMoreComplete();
					}
				}
			}
		};
		// On a network error a "more" request gives its page back, so the next scroll to the
		// bottom asks for the same page.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if ("more".equals(getType)) {
					pagenum--;
					if (mListView != null) {
						mListView.onLoadMoreComplete();
					}
				}
				progressGone(getType);
				ToastTool.showNetworkError(error);
			}
		};
		// The class name is the request tag that onDestroy uses to cancel pending searches.
		RequestTool.search(listener, errorListener, ProgramFragment.class.getName(), keyWord, String.valueOf(pagenum), "1");
	}
	
	/**
	 * Example: a "more" call for page 3 that returns an empty array sets pagenum back to 2 and
	 * ends the load-more state.
	 */
	public void setData(final JSONArray array, final String getType) {
		Log.e(TAG, "setData data = " + array);
		
		Type type = new TypeToken<ArrayList<Program>>() {}.getType();
		ArrayList<Program> tempList = JsonTool.parseArrayList(array.toString(), type);
			
		// A non-empty "get" result replaces the current items and a non-empty "more" result is
		// appended; an empty "get" result leaves mList unchanged.
		if (tempList != null && tempList.size() > 0) {
			if (!getType.equals("more")) {
				mList.clear();
			}
			mList.addAll(tempList);			
		} else if(getType.equals("more")){
			pagenum--;
			mListView.onLoadMoreComplete();
		}

		// The empty message appears only when no items are loaded at all.
		if (mList.size() == 0) {
			empty.setVisibility(View.VISIBLE);
			mActivity.scroll();
		}
		if ("more".equals(getType)) {
			mListView.onLoadMoreComplete();
		}
		
		// The adapter is created on the first data that arrives and bound to the list then; later
		// results only notify it.
		if (mMyAdapter == null ) {
			mMyAdapter = new MyAdapter(getActivity());
			mListView.setAdapter(mMyAdapter);
		} else {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView logo;
		TextView programname, subscribenumber;
	}

	/**
	 * Reads the fragment's mList directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;		
		private Context mContext;
		
		public MyAdapter(Context context) {
			this.mContext = context;
			mInflater = (LayoutInflater) FMApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every position; onItemClick reads mList instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_list_item0, parent, false);
				
				viewHolder.logo = (ImageView) convertView.findViewById(R.id.logo);
				viewHolder.programname = (TextView) convertView.findViewById(R.id.programname);
				viewHolder.subscribenumber = (TextView) convertView.findViewById(R.id.subscribenumber);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			Program program = mList.get(position);
			// Image choice order: the 100x100 image, then programLogo, and if both are empty the
			// launcher icon.
			if (TextUtils.isEmpty(program.getImg100_100())) {
				if (TextUtils.isEmpty(program.getProgramLogo())) {
					Picasso.with(mContext).load(io.vov.vitamio.R.drawable.ic_launcher).into(viewHolder.logo);
				} else {
					Picasso.with(mContext).load(program.getProgramLogo()).into(viewHolder.logo);
				}
			} else {
				Picasso.with(mContext).load(program.getImg100_100()).into(viewHolder.logo);
			}
			
			viewHolder.programname.setText(program.getProgramName());
			int subscribenum = program.getSubscribesNumShow();
			// Counts below 11000 are shown as they are. From 11000 up, the count is divided by
			// 10000, shown with one decimal and followed by the R.string.wan text. Example: 10999
			// stays "10999", while 25340 becomes "2.5" plus that suffix.
			if (subscribenum < 11000) {
				viewHolder.subscribenumber.setText(mContext.getResources().getString(R.string.subscribe) + " " + subscribenum);
			} else {
				viewHolder.subscribenumber.setText(mContext.getResources().getString(R.string.subscribe) + " " + String.format("%.1f", (float) subscribenum / 10000) + mContext.getResources().getString(R.string.wan));
			}
			return convertView;
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.e(TAG, "ProgramFragment onCreate");
		Log.e("daliu", "ProgramFragment onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "ProgramFragment onCreateView");
		Log.e("daliu", "ProgramFragment onCreateView");
		View v = inflater.inflate(R.layout.fragment_hot, container, false);
		mListView = (LoadMoreListView) v.findViewById(R.id.list);
		// This header takes list position 0, which is why onItemClick subtracts one before
		// indexing mList.
		mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_empty, null));
		mProgress = (CircularProgressView)v.findViewById(R.id.search_hot_progressBar);
		((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(mListView, ((SearchActivity)getActivity()).getIndicator(), -(int) getActivity().getResources().getDimension(R.dimen.default_indicator_height) + QuickReturnUtils.dp2px(getActivity(), 3));
		mListView.setOnItemClickListener(this);
		mListView.setOnLoadMoreListener(this);
		empty = (TextView) v.findViewById(R.id.empty);
		empty.setText(R.string.nosearchprogramresult);		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "ProgramFragment onResume");
		Log.e("daliu", "ProgramFragment onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "ProgramFragment onPause");
		Log.e("daliu", "ProgramFragment onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "ProgramFragment onStop");
		Log.e("daliu", "ProgramFragment onStop");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any search still queued under this fragment's tag, so no listener runs after this
		// point.
		FMApplication.getAppContext().cancelPendingRequests(ProgramFragment.class.getName());
		mMyAdapter = null;
		mListView = null;
		mList.clear();
		// mList is null from here on; onItemClick and onLoadMore check for that.
		mList = null;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Valid rows are positions 1 to mList.size(). Example: with 5 items, positions 1 to 5 map
		// to indices 0 to 4, and position 0 (the header) is ignored.
		if (position == 0 || mList == null || mList.size() == 0 || position >= mList.size()+1) {
			return;
		}
		Program program = mList.get(position -1);
		if (program != null) {
			// Programs of the book type get isYss 1 and all others get 2; the value is passed as a
			// string to the detail screen.
			if (!TextUtils.isEmpty(program.getProgramType()) && Const.programType_Book.equals(program.getProgramType())) {
				program.setIsYss(1);
			} else {
				program.setIsYss(2);
			}
			// Marks the detail view as opened from search, together with the program id.
			RecordV recordV = new RecordV();
			recordV.setPtype("ra");
			recordV.setType("other");
			recordV.setVid1("other");
			recordV.setVid2("search");
			recordV.setVid3(String.valueOf(program.getId()));
			ActivityHelper.toProgramDetail(mActivity, String.valueOf(program.getId()), String.valueOf(program.getIsYss()), recordV);
		}
	}

	@Override
	public void onLoadMore() {
		 // Example: with programCount 45 and 20 items loaded, pagenum goes from 1 to 2 and page 2
		 // is requested. Once 45 items are loaded, the list is told there is nothing more to load.
		 if (programCount > 0 && mList != null && programCount > mList.size()) {
	           pagenum++;
	           search(keyWord, "more");
		 }else{
			 mListView.setNoMoreToLoad();
		 }
	}

}
