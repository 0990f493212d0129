/*
 * Shows a grid of sub-categories for the parent category whose id and name arrive in the launching
 * Intent. onCreate builds the action bar and grid, reads the id, name and a RecordV from the
 * extras, and then getCategorySecond sends a request tagged with this class name. On a success
 * code the response data goes to parseJson, which puts an "all" entry carrying the parent id
 * before the server's nodes, sorts them by nodeSort and attaches MyAdapter. Tapping a cell stores
 * vid2 on the RecordV and opens the program list for that node.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.views.NotifyingScrollView;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategorySecondActivity extends MiniPlayBaseActivity{

	public static String TAG = "CategorySecondActivity";

	private GridView mGridview;
	private MyAdapter mMyAdapter;
	/**
	 * Backing list for MyAdapter and the click listener. After sorting, the "all" entry (nodeSort
	 * -10000) stays at index 0 unless a server node sorts below it.
	 */
	private ArrayList<Node> mNodeList = new ArrayList<Node>();

	/**
	 * Parent category id from the Intent; sent with the request and given to the "all" entry.
	 */
	private String id;
	private ImageView mBack;
	private TextView mTitle;
	private ImageView mSearch;
	private NotifyingScrollView mScrollView;
	/**
	 * Read from the extras under "key_recordv"; its vid2 is overwritten before each navigation.
	 */
	private RecordV mRecordV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secondcategory_main);
		initActionBar();
		
		mScrollView = (NotifyingScrollView) findViewById(R.id.root);
		mGridview = (GridView) findViewById(R.id.gridview);
		setScrollHideMiniPlayer(mGridview);
		mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(TAG, "mGridview, position = " + position);
				
				Node node = mNodeList.get(position);
				
				String vid2 = node.id;
				// The "all" cell carries the parent id, so it records vid2 "0", while any other
				// cell records its own id.
				if(node.id.equals(CategorySecondActivity.this.id))vid2 = "0";
				
				mRecordV.setVid2(vid2);
				
				UmengProxy.onEvent("Second_category");
				
				ActivityHelper.toProgramList(CategorySecondActivity.this, node.id, node.name, node.type, mRecordV);

			}
		});

		String name = getIntent().getStringExtra("name");
		id = getIntent().getStringExtra("id");
		
		getRecordV(getIntent());

		// mTitle is only set by initActionBar, so that call must come before this line.
		mTitle.setText(name);
		Log.d(TAG, "name = " + name);
		Log.d(TAG, "id = " + id);
		// Runs after id is read, because id is sent with the request.
		getCategorySecond();
		
		setScrollHideMiniPlayer(mScrollView);
	}

	private void getRecordV(Intent intent){
		Bundle bundle = intent.getExtras();
	    if (bundle != null) {
	    	mRecordV = bundle.getParcelable("key_recordv");
	    }
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the same tag that getCategorySecond passes to RequestTool, so Volley drops pending
		// responses before the fields below are nulled.
		FMApplication.getAppContext().cancelPendingRequests(
				CategorySecondActivity.class.getName());
		mNodeList.clear();
		mNodeList = null;
		mGridview = null;
		mMyAdapter = null;
		mBack = null;
		mTitle = null;
		mSearch = null;
		mScrollView = null;
		comparator = null;
	}

	private void initActionBar() {
		View mView = LayoutInflater.from(this).inflate(R.layout.common_actionbar_withsearch, null);
		initTopBar(mView);
		mBack = (ImageView) mView.findViewById(R.id.back);
		mTitle = (TextView) mView.findViewById(R.id.title);
		mSearch = (ImageView) mView.findViewById(R.id.search);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.toSearch(CategorySecondActivity.this);
			}
		});

	}

	private void getCategorySecond() {
		Log.d(TAG, "getCategorySecond");

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// An empty body, an unparsable body or a non-success code leaves the grid
				// untouched; only network errors reach errorListener and show a toast.
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool
							.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						if (RequestTool.httpResponseSuccess(code)) {
							Log.d(TAG, "br.getData().toString() = "
									+ br.getData().toString());
							parseJson(br.getData().toString());
						}
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastTool.showNetworkError(error);
			}
		};

		RequestTool.getCategorySecond(listener, errorListener,
				CategorySecondActivity.class.getName(), id);
	}

	/**
	 * Ascending by nodeSort; for example sorts 5, -10000, 2 become -10000, 2, 5. Collections.sort
	 * is stable, so equal values keep their parse order.
	 */
	private Comparator<Node> comparator = new Comparator<Node>(){

		@Override
		public int compare(Node lhs, Node rhs) {
			return Integer.compare(lhs.nodeSort, rhs.nodeSort);
		}};
	private void parseJson(String text) {

		try {
			JSONArray array = new JSONArray(text);

			// Synthetic first entry that stands for the whole parent category; its type is copied
			// from the first server node after the loop.
			Node node = new Node();
			node.name = getResources().getString(R.string.all);
			node.logoUrl = "";
			node.id = id;
			node.nodeSort = -10000;
			mNodeList.add(node);

			// With an empty array, reading index 1 to copy the type throws, so the catch runs and
			// the sort and adapter are skipped.
			int len = array.length();
			for (int i = 0; i < len; ++i) {
				node = new Node();
				JSONObject obj = (JSONObject) array.get(i);
				node.name = obj.getString("nodeName");
				node.logoUrl = obj.getString("nodeLogo");
				node.id = obj.getString("id");
				node.type = obj.getString("categoryType");
				// optInt yields 0 when nodeSort is missing, whereas a missing string field makes
				// getString throw and ends parsing in the catch.
				node.nodeSort = obj.optInt("nodeSort");
				mNodeList.add(node);
			}
			//第一项目type错误,在此修正
			mNodeList.get(0).type = mNodeList.get(1).type;
			
			// The sort happens after the type copy, which reads position 1 in parse order, not in
			// sorted order.
			Collections.sort(mNodeList,comparator);
			mMyAdapter = new MyAdapter(this);
			mGridview.setAdapter(mMyAdapter);

		} catch (Exception e) {
			// An adapter exists only if an earlier parse succeeded; on a first failure the grid
			// stays empty.
			if(mMyAdapter != null)
				mMyAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Cached on each recycled cell through setTag, so getView skips findViewById on reuse.
	 */
	static class ViewHolder {
		RoundedImageView logo;
		TextView name;
	}

	private static class Node {
		String id;
		String name;
		String logoUrl;
		String type;
		int nodeSort;
	}

	private class MyAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;

		public MyAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return mNodeList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; callers index mNodeList directly by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.adapter_category_roundlistitem, parent, false);
				holder.logo = (RoundedImageView) convertView
						.findViewById(R.id.logo);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 加载logo
			if (TextUtils.isEmpty(mNodeList.get(position).logoUrl)) {
				// An empty logoUrl, as the "all" entry has, falls back to the launcher icon from
				// the vitamio resources.
				holder.logo.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
			} else {
				Picasso.with(mContext).load(mNodeList.get(position).logoUrl)
						.into(holder.logo);
			}

			// Cell 0 replaces any logo with a red rounded background and shows its name; other
			// cells hide the name, and a recycled view needs the GONE reset.
			if (position == 0) {
				holder.logo.setImageResource(R.drawable.corners_red_bg);
				holder.name.setVisibility(View.VISIBLE);
				holder.name.setText(mNodeList.get(position).name);

			} else {
				holder.name.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume so Umeng can measure time spent on this screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
