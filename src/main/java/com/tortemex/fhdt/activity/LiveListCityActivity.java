/*
 * Lists the provinces that have their own live channels. It loads them once on create and turns
 * each entry into a Node. Tapping a row opens LiveListActivity with the city type, the province's
 * id as city id, its name as title, and the forwarded tracking record. Row positions index
 * mCityList directly, in server order.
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveListCityActivity extends MiniPlayBaseActivity {

	/**
	 * Debug
	 */
	public static String TAG = "LiveListCityActivity";

	private ListView mListView;
	/**
	 * Provinces in server order; a list position equals the index here.
	 */
	private ArrayList<Node> mCityList;
	/**
	 * Tracking record passed through unchanged to the channel list; it stays null when the intent
	 * has no extras.
	 */
	private RecordV mRecordV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCityList = new ArrayList<Node>();
		getRecordV(getIntent());
		setContentView(R.layout.activity_live_list);
		initActionBar(getResources().getString(R.string.shengshitai));
		
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Log.e(TAG, "setOnItemClickListener position = " + position);
				Intent intent = new Intent(LiveListCityActivity.this,
						LiveListActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("key_recordv", mRecordV);
		        intent.putExtras(mBundle);
				// These extras match what LiveListActivity reads. Because the city type is not the
				// native type, that screen loads channels directly with this id and skips province
				// matching.
				intent.putExtra("title", mCityList.get(position).provinceName);
				intent.putExtra("id", Const.LiveType_City);
				intent.putExtra("cityid", mCityList.get(position).id);
				startActivity(intent);
			}
		});

		getLiveCityList();

	}
	
	private void getRecordV(Intent mIntent) {
        Bundle mBundle = mIntent.getExtras();
        if(mBundle!=null){
        	mRecordV = mBundle.getParcelable("key_recordv");
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this the adapter's getCount returns 0 because the list is null.
		mCityList.clear();
		mCityList = null;
		// The tag matches the one given to the province request.
		FMApplication.getAppContext().cancelPendingRequests(
				LiveListCityActivity.class.getName());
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
							parseJson(br.getData().toString());
						} else if (RequestTool.shouldRefreshToken(code)) {
							RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
								@Override
								public void onComplete(boolean reflesh) {
									// Retries the whole request only when the token refresh
									// succeeded.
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

		RequestTool.getLiveCityList(listener, null, LiveListCityActivity.class.getName());
	}

	/**
	 * Each array element must carry "id" and "provinceName". A malformed element ends the loop
	 * through the catch, keeping the nodes already added, and the adapter is still set.
	 */
	private void parseJson(String json) {
		JSONArray obj;
		try {
			obj = new JSONArray(json);
			int length = obj.length();
			for (int i = 0; i < length; i++) {
				Node node = new Node();
				node.id = ((JSONObject) obj.get(i)).getString("id");
				node.provinceName = ((JSONObject) obj.get(i)).getString("provinceName");
				mCityList.add(node);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A fresh adapter is attached after every parse.
		MyAdapter mMyAdapter = new MyAdapter(this);
		mListView.setAdapter(mMyAdapter);


	}

	/**
	 * One province row: the id sent as the city filter and the displayed name.
	 */
	private static class Node {
		String id;
		String provinceName;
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
	}

	static class ViewHolder {
		TextView cityName;
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mCityList == null ? 0 : mCityList.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Always returns null; the click handler reads mCityList by position instead.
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
				convertView = mInflater.inflate(R.layout.live_list_city_item,
						parent, false);
				holder.cityName = (TextView) convertView
						.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Shows the province name only; the id is used only when the row is tapped.
			holder.cityName.setText(mCityList.get(position).provinceName);

			return convertView;
		}



	}

}
