/*
 * Shows a paged list of special-topic entries fetched from the server, each drawn as a banner
 * image, and opens one of two screens when an entry is tapped. onCreate wires the list, its
 * adapter and the click handler to the shared mList, then requests page 1. Each response goes to
 * parseJson, which replaces mList on a first load or appends to it on a "more" load, then
 * refreshes the adapter. onLoadMore advances mPage only while the server's specialCount exceeds
 * the rows held, and a failed "more" request steps mPage back so the same page is asked for next
 * time.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialActivity extends MiniPlayBaseActivity implements LoadMoreListView.OnLoadMoreListener{

	public static String TAG = "SpecialActivity";
	private LoadMoreListView mListView;
	private MyAdapter mMyAdapter;
	private ArrayList<Node> mList;
	/**
	 * The 1-based page sent with each request; it is incremented before a "more" request and
	 * decremented when that request fails, so after a failure it again names the last page loaded.
	 */
	private int mPage = 1;
	/**
	 * Total entries reported by the server; it stays 0 until a response parses, and onLoadMore
	 * treats 0 as nothing more to load.
	 */
	private int specialCount ;
	private RecordV mRecordV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getRecordV(getIntent());
		setContentView(R.layout.activity_special);
		initActionBar(getResources().getString(R.string.zhuantiliebiao));
		mList = new ArrayList<Node>();
		mListView = (LoadMoreListView)findViewById(R.id.list);
		mListView.setOnLoadMoreListener(this);
		mMyAdapter = new MyAdapter(this, mList);
		mListView.setAdapter(mMyAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Ignores clicks on positions past the end of mList, or when the list is empty or
				// cleared.
				if (mList == null||mList.size() == 0|| position>=mList.size()) {
					return;
				}
				Intent intent;
				// recommandType "1" opens SpecialDetailActivity; any other value opens
				// SpecialProgramActivity. Both receive the incoming RecordV and the entry id.
				if (mList.get(position).recommandType.equals("1")) {
					intent = new Intent(SpecialActivity.this, SpecialDetailActivity.class); 
					UmengProxy.onEvent("click_special", "节目类");
				}else {
					intent = new Intent(SpecialActivity.this, SpecialProgramActivity.class);
					UmengProxy.onEvent("click_special", "专题类");
				}
				Bundle bundle = new Bundle();
				bundle.putParcelable("key_recordv", mRecordV);
				intent.putExtras(bundle);
				intent.putExtra("id", mList.get(position).id);
				startActivity(intent);
			}
		});
		setScrollHideMiniPlayer(mListView);
		// "get" marks a first load, which replaces the list rather than appending to it.
		getSpecial("get");
	}

	private void getRecordV(Intent intent) {
		Bundle extras = intent.getExtras();
        if (extras != null) {
        	mRecordV = extras.getParcelable("key_recordv");
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests tagged with this class name so their listeners do not run after the
		// fields below are set to null.
		FMApplication.getAppContext().cancelPendingRequests(
				SpecialActivity.class.getName());
		mList.clear();
		mList = null;
		mListView = null;
		mMyAdapter=null;
	}

	private void getSpecial(final String getType) {
		
		Response.Listener<String> listener1 = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				// On an empty body, a "more" load undoes its page increment and tells the list its
				// load-more attempt is over; a first load just stops.
				if (TextUtils.isEmpty(response)) {
					if (getType.equals("more")) {
						mPage--;
						mListView.onLoadMoreComplete();
					}
					return;
				}
				FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
				if (br != null) {

					int responseCode = br.getCode();
					if (RequestTool.httpResponseSuccess(responseCode)) {
						Log.d(TAG, "br.getData().toString() = "
								+ br.getData().toString());
						if (getType.equals("more")) {
							mListView.onLoadMoreComplete();
						}
						parseJson(br.getData().toString(), getType);
					} else if (RequestTool.shouldRefreshToken(responseCode)) {
						// Refreshes the token and, if that succeeds, re-sends the same request
						// with the unchanged mPage; if it fails, only the page rollback applies.
						RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
							
							@Override
							public void onComplete(boolean isSuccess) {
								if (isSuccess) {
									getSpecial(getType);
								}else {
									if (getType.equals("more")) {
										mPage--;
										mListView.onLoadMoreComplete();
									}
								}
							}
						});
					} else {
						if (getType.equals("more")) {
							mPage--;
							mListView.onLoadMoreComplete();
						}
					}
				}else {
					if (getType.equals("more")) {
						mPage--;
						mListView.onLoadMoreComplete();
					}
				}
			}

		};
		Response.ErrorListener errorListener1 = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				
				if (getType.equals("more")) {
					mPage--;
					mListView.onLoadMoreComplete();
				}
				ToastTool.showNetworkError(error);
			}
		};
		// The class-name tag lets onDestroy cancel this request; mPage is read here, after any
		// increment by onLoadMore.
		RequestTool.getSpecial(listener1, errorListener1,
				SpecialActivity.class.getName(), String.valueOf(mPage));
	}

	private void parseJson(String response, String getType) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				specialCount = jsonObject.getInt("specialCount");
				JSONArray specialList = jsonObject.getJSONArray("specialList");
				// A first load replaces the rows, while "more" appends, so page 2's entries follow
				// page 1's.
				if (!getType.equals("more")) {
					mList.clear();
				}
				int size = specialList.length();
				for (int i = 0; i < size; i++) {
					Node node = new Node();
					node.id = ((JSONObject) specialList.get(i)).getString("id");
					node.logoUrl = ((JSONObject) specialList.get(i))
							.getString("img640_292");
					// Falls back to androidLogo when img640_292 is empty. getString throws when a
					// key is absent, which ends the loop and keeps the rows added so far.
					if (TextUtils.isEmpty(node.logoUrl)) {
						node.logoUrl = ((JSONObject) specialList.get(i))
								.getString("androidLogo");
					}
					node.recommandType = ((JSONObject) specialList.get(i))
							.getString("recommandType");
					mList.add(node);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even after a parse error, so rows added before the failure still show. The
				// null check covers the adapter being cleared in onDestroy.
				if (mMyAdapter!=null) {
					mMyAdapter.notifyDataSetChanged();
				}
			}
	}
	
	@Override
	public void onLoadMore() {
		// Stops paging when the count is unknown, zero or already covered. For example, with
		// specialCount 25, holding 20 rows requests the next page, and holding 25 rows marks the
		// end.
		if (specialCount <= 0||mList==null||specialCount<=mList.size()) {
			mListView.setNoMoreToLoad();
		}else {
			mPage++;
			getSpecial("more");
		}
	}

	/**
	 * One list entry: the id passed to the next screen, the banner URL, and the type that chooses
	 * which screen opens.
	 */
	private static class Node {
		public String id;
		public String logoUrl;
		public String recommandType;
	}

	/**
	 * Holds the same mList instance as the activity, so rows that parseJson adds appear after
	 * notifyDataSetChanged. getItem returns null, so row data is read from mList by position.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<Node> mList;
		private LayoutInflater mInflater;

		public MyAdapter(Context context, ArrayList<Node> list) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses recycled row views and their ViewHolder, so the view lookups run only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.special_list_item,
						parent, false);
				holder.root = (RelativeLayout) convertView
						.findViewById(R.id.root);
				holder.logo = (RoundedImageView) convertView
						.findViewById(R.id.logo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// alternate row backgrounds
			if ((position & 1) == 1) {
				holder.root.setBackgroundResource(R.drawable.purewhite_bg);
			} else {
				holder.root.setBackgroundResource(R.drawable.purebackground_bg);
			}
			// An empty URL shows the launcher icon from the vitamio resources instead of loading
			// an image.
			if (TextUtils.isEmpty(mList.get(position).logoUrl)) {
				holder.logo
						.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
			} else {
					Picasso.with(mContext).load(mList.get(position).logoUrl)
							.into(holder.logo);
			}
			return convertView;
		}
	}
	
	/**
	 * The cached child views of one row, stored as that row view's tag.
	 */
	static class ViewHolder {
		RelativeLayout root;
		RoundedImageView logo;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Umeng session tracking pairs this pause with the call in onResume.
		MobclickAgent.onPause(this);	
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
