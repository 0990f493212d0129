/*
 * Shows a list of hot programs in two sections under a banner header that can be stretched by
 * pulling down. getHotPlay fetches the data; if the server asks for a token refresh, it calls
 * itself again once the refresh succeeds. parseJson flattens both sections into mHotPlayList,
 * putting a placeholder node with id "-1" in front of each section, and then sets a new MyAdapter.
 * The adapter draws placeholders as pinned section titles and all other nodes as program rows, and
 * tapping a program opens its detail screen. The touch and scroll hooks from the base activity
 * resize the banner icon through mWrapperChangeView, between bannerHeight and mMaxdHeight.
 */
package com.tortemex.fhdt.activity;

import android.animation.ValueAnimator;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.view.PinnedSectionListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdt.view.WrapperView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热播节目
 */
public class HotPlayActivity extends TouchEventBaseActivity {

	public static String TAG = "HotPlayActivity";

	/**
	 * Flattened rows: index 0 is the first section's placeholder, followed by its programs, then
	 * the second placeholder and its programs; with 3 and 2 programs the size is 7 and the second
	 * placeholder sits at index 4.
	 */
	private ArrayList<Node> mHotPlayList;
	private PinnedSectionListView listview;
	private LinearLayout header;
	/**
	 * Section names read from "bdName"; the pinned title rows show them.
	 */
	private String title1, title2;
	private MyAdapter mMyAdapter;

	/**
	 * TYPE0 marks section title rows and TYPE1 marks program rows; the adapter reports both as its
	 * two view types.
	 */
	public static final int TYPE0 = 0;
	public static final int TYPE1 = 1;

	private WrapperView mWrapperChangeView;

	/**
	 * bannerHeight is the resting height of the banner, and mMaxdHeight the most it may be
	 * stretched to.
	 */
	private int bannerHeight;
	private int mMaxdHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The scale must be set before the stretch limit is computed: with a 1080-pixel-wide
		// screen, 1080 * 0.733 + 0.5 = 792.14, so the limit is 792.
		mScale = 0.733f;
		Log.i(TAG, "onCreate called.");
		setContentView(R.layout.hot_play_main);
		mMaxdHeight = (int) (screenWidth * mScale + 0.5f);
		listview = (PinnedSectionListView) findViewById(R.id.listview);
		listview.setNoMoreToLoad();
		listview.setDividerHeight(1);
		listview.setShadowVisible(false);
		header = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.hotplay_header, null);
		ImageView mIcon = (ImageView) header.findViewById(R.id.icon);

		bannerHeight = (int) getResources().getDimension(R.dimen.banner_height);

		mWrapperChangeView = new WrapperView(mIcon, mMaxdHeight, bannerHeight);
		// The banner icon starts at its resting height.
		mWrapperChangeView.setHeight(bannerHeight);
		listview.addHeaderView(header);
		initActionBar(getResources().getString(R.string.hotplaytitle));

		// 设置点击 侦听器
		mHotPlayList = new ArrayList<Node>();
		getHotPlay();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e(TAG, "setOnItemClickListener position = " + position);
				// Position 0 is the header view, so list positions are one ahead of mHotPlayList:
				// position 1 is index 0, the first placeholder. Placeholder rows have id "-1" and
				// are skipped, so tapping a section title opens nothing.
				if (position != 0) {
					String currentId = mHotPlayList.get(position - 1).id;
					String currentTitle = mHotPlayList.get(position - 1).title;
					if (!currentId.equals("-1")) {
						Intent intent = new Intent(HotPlayActivity.this, HotPlayDetailActivity.class);
						intent.putExtra("id", currentId);
						intent.putExtra("title", currentTitle);
						startActivity(intent);
					}
				}
			}
		});

		setScrollHideMiniPlayer(listview, null, -(int) getResources().getDimension(R.dimen.default_indicator_height));

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (null != mMyAdapter) {
			// Returning to the screen rebinds the rows that are already shown.
			mMyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHotPlayList.clear();
		mHotPlayList = null;
		// Uses the same tag that getHotPlay passes with its request, so a response still in flight
		// is dropped instead of reaching parseJson after the list is gone.
		FMApplication.getAppContext().cancelPendingRequests(HotPlayActivity.class.getName());
	}

	/**
	 * On release, any stretched banner animates back to its resting height over 200 ms, for
	 * example from 792 down to bannerHeight.
	 */
	@Override
	protected void touchUp() {
		Log.d(TAG, "ProgramDetailActivity --> touchUp");
		if (mWrapperChangeView.getHeight() > bannerHeight) {
			ValueAnimator animator = ValueAnimator.ofFloat(mWrapperChangeView.getHeight(), bannerHeight);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Float value = (Float) animation.getAnimatedValue();
					mWrapperChangeView.setHeight(value.intValue());
				}

			});
			animator.setDuration(200).start();
		}
	}

	@Override
	protected void scrollDown(float distanceY) {
		Log.d(TAG, "ProgramDetailActivity --> scrollDown");
		// Stretching happens only while the header's top is at 0 (the list is scrolled fully to
		// the top) and the banner is below its limit.
		if ((header.getTop() == 0) && (mWrapperChangeView.getHeight() < mMaxdHeight)) {
			mWrapperChangeView.addHeight((int) -distanceY);
		}
	}

	@Override
	protected void scrollUp(float distanceY) {
		Log.d(TAG, "ProgramDetailActivity --> scrollUp");
		// While the banner is taller than its resting height, an upward scroll shrinks it and
		// keeps the header at top 0.
		if (mWrapperChangeView.getHeight() > bannerHeight) {
			header.setTop(0);
			mWrapperChangeView.minusHeight((int) distanceY);
		}
	}

	private void getHotPlay() {
		Log.d(TAG, "getHotPlay");
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// An empty or unparseable response, or any code that is neither success nor token
				// refresh, is ignored and leaves the list empty.
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						if (RequestTool.httpResponseSuccess(code)) {
							Log.d(TAG, "br.getData().toString() = " + br.getData().toString());
							parseJson(br.getData().toString());
						} else if (RequestTool.shouldRefreshToken(code)) {
							// A successful refresh repeats the whole request; if the refresh
							// fails, nothing more is done.
							RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
								@Override
								public void onComplete(boolean success) {
									if (success) {
										getHotPlay();
									}
								}
							});
						}
					}
				}
			}
		};
		// The class name serves as the request tag that onDestroy uses to cancel it.
		RequestTool.getHotPlay(listener, null, HotPlayActivity.class.getName());
	}

	private void parseJson(String response) {

		try {
			// The data must hold at least two objects, each with "bdName" and "bdList"; bad JSON
			// or a missing field jumps to the catch, which keeps any nodes already added, and the
			// adapter is still set.
			JSONArray rootArray = new JSONArray(response);
			title1 = ((JSONObject) rootArray.get(0)).getString("bdName");
			JSONArray tempArray1 = ((JSONObject) rootArray.get(0)).getJSONArray("bdList");
			title2 = ((JSONObject) rootArray.get(1)).getString("bdName");
			JSONArray tempArray2 = ((JSONObject) rootArray.get(1)).getJSONArray("bdList");
			Node virNode1 = new Node();
			virNode1.id = "-1";
			mHotPlayList.add(virNode1);
			int size1 = tempArray1.length();
			int i;
			for (i = 0; i < size1; i++) {
				Node node = new Node();
				JSONObject json2 = (JSONObject) tempArray1.get(i);
				node.id = json2.getString("id");
				// The first section prefers "img100_100" and falls back to "androidLogo" when that
				// is empty; the second section reads only "androidLogo".
				String logo = json2.getString("img100_100");
				if (TextUtils.isEmpty(logo)) {
					logo = json2.getString("androidLogo");
				}
				node.logo = logo;
				node.title = json2.getString("topTitle");
				node.content = json2.getString("topDesc");
				mHotPlayList.add(node);
			}
			Node virNode2 = new Node();
			virNode2.id = "-1";
			mHotPlayList.add(virNode2);
			int size2 = tempArray2.length();
			for (i = 0; i < size2; i++) {
				Node node = new Node();
				node.id = ((JSONObject) tempArray2.get(i)).getString("id");
				node.logo = ((JSONObject) tempArray2.get(i)).getString("androidLogo");
				node.title = ((JSONObject) tempArray2.get(i)).getString("topTitle");
				node.content = ((JSONObject) tempArray2.get(i)).getString("topDesc");
				mHotPlayList.add(node);
			}
		} catch (Exception e) {
		}
		// The adapter holds mHotPlayList itself, not a copy, so a later change to the list shows
		// after notifyDataSetChanged.
		mMyAdapter = new MyAdapter(this, mHotPlayList);
		listview.setAdapter(mMyAdapter);
	}

	public class MyAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

		private ArrayList<Node> mList;

		private LayoutInflater mInflater;

		public MyAdapter(Context context, ArrayList<Node> list) {
			mInflater = LayoutInflater.from(context);
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 本例中只有两种类型的row：section row 和 list row.
		 * */
		@Override
		public int getItemViewType(int position) {
			// Section rows are the placeholder nodes with id "-1".
			return "-1".equals(mList.get(position).id) ? TYPE0 : TYPE1;
		}

		/**
		 * two different layout files.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Section rows are pinned.
		 * */
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == TYPE0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e(TAG, "getView");
			int type = getItemViewType(position);
			// Only the holder that matches this row's type gets set; the other one stays null.
			ViewHolder0 holder0 = null;
			ViewHolder1 holder1 = null;
			View view = convertView;
			if (view == null) {
				// Now create a new view
				switch (type) {
				case TYPE0:
					holder0 = new ViewHolder0();
					view = getLayoutInflater().inflate(R.layout.adapter_hotplay_listitem_type0, parent, false);
					holder0.title = (TextView) view.findViewById(R.id.title);
					view.setTag(holder0);
					break;
				case TYPE1:
					holder1 = new ViewHolder1();
					view = mInflater.inflate(R.layout.adapter_hotplay_listitem_type1, parent, false);
					holder1.logo = (RoundedImageView) view.findViewById(R.id.logo);
					holder1.name = (TextView) view.findViewById(R.id.title);
					holder1.content = (TextView) view.findViewById(R.id.content);
					view.setTag(holder1);
					break;
				default:
					break;
				}
			} else {
				// through the ViewHolder pattern you prevent Java from
				// repetitively perform findViewById()
				if (type == TYPE0) {
					holder0 = (ViewHolder0) view.getTag();
				} else {
					holder1 = (ViewHolder1) view.getTag();
				}
			}
			switch (type) {
			case TYPE0:
				// The first placeholder is always at position 0, so every other title row belongs
				// to the second section.
				if (position == 0) {
					holder0.title.setText(title1);
					holder0.title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.hotplay_1), null, null, null);
				} else {
					holder0.title.setText(title2);
					holder0.title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.hotplay_2), null, null, null);
				}

				break;
			case TYPE1:
				// When a program has no logo, a bundled launcher drawable is shown in its place.
				if (TextUtils.isEmpty(mList.get(position).logo)) {
					assert holder1 != null;
					Picasso.with(HotPlayActivity.this).load(io.vov.vitamio.R.drawable.ic_launcher).into(holder1.logo);
				} else {
					assert holder1 != null;
					Picasso.with(HotPlayActivity.this).load(mList.get(position).logo).into(holder1.logo);
				}
				holder1.name.setText(mList.get(position).title);
				holder1.content.setText(mList.get(position).content);
				break;
			}
			return view;
		}

	}

	static class ViewHolder1 {
		public RoundedImageView logo;
		public TextView name;
		public TextView content;
	}

	/**
	 * One row of the list: id "-1" marks a section placeholder; otherwise it holds the program's
	 * id, logo URL, title and description.
	 */
	private static class Node {
		String id;
		String logo;
		String title;
		String content;
		public Node() {
		}
	}

	static class ViewHolder0 {
		public TextView title;
	}

}
