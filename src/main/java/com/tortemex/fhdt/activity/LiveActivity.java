/*
 * Builds the live screen: four category buttons that open list screens, and a tabbed ViewPager
 * holding four LiveListFragment pages. The statistics record read from the launching Intent is
 * passed to every screen opened here and to each page fragment. Page fragments are kept in fields,
 * and instantiateItem may replace them. onResume and updatePlayStatus use those fields to reload
 * or refresh each page. A receiver for the favourite reload action lives from onCreate to
 * onDestroy.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortemex.fhdt.fragment.LiveListFragment;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdthy.R;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CustomTabPageIndicator;

/**
 * 直播
 */
public class LiveActivity extends MiniPlayBaseActivity {
	public static String TAG = "LiveActivity";
	/**
	 * Tags passed to LiveListFragment.newInstance, one per pager page, in position order 0 to 3.
	 */
	public static String mRecommandTag = "1";
	public static String mHotTag = "2";
	public static String mFavTag = "3";
	public static String mHistoryTag = "4";
	private ViewPager mViewpager;
	private CustomTabPageIndicator mIndicator;
	private LiveListFragment recommand, hot, fav, history;
	private RecordV mRecordV;
	private ReLoadUserActionReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the fragments are created below so each page receives the record. It stays
		// null when the Intent has no extras.
		getRecordV(getIntent());

		receiver = new ReLoadUserActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_reload_favorite");
		registerReceiver(receiver, filter);

		setContentView(R.layout.activity_live);
		initActionBar(getResources().getString(R.string.live));

		TextView mNative = (TextView) findViewById(R.id.bendi);
		// Each of the four buttons logs an analytics event and passes mRecordV along. mNative,
		// mNation and mNetwork open LiveListActivity with a title and a Const type id; mCity opens
		// LiveListCityActivity with neither.
		mNative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengProxy.onEvent("broadcast_local");
				Intent intent = new Intent(LiveActivity.this,
						LiveListActivity.class);
				Bundle extras = new Bundle();
				extras.putParcelable("key_recordv", mRecordV);
				intent.putExtras(extras);
				intent.putExtra("title",
						getResources().getString(R.string.bendi));
				intent.putExtra("id", Const.LiveType_Native);
				startActivity(intent);
			}
		});

		TextView mNation = (TextView) findViewById(R.id.guojiatai);
		mNation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengProxy.onEvent("broadcast_country");
				Intent intent = new Intent(LiveActivity.this,
						LiveListActivity.class);
				Bundle extras = new Bundle();
				extras.putParcelable("key_recordv", mRecordV);
				intent.putExtras(extras);
				intent.putExtra("title",
						getResources().getString(R.string.guojiatai));
				intent.putExtra("id", Const.LiveType_Nation);
				startActivity(intent);
			}
		});

		TextView mCity = (TextView) findViewById(R.id.shengshitai);
		mCity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengProxy.onEvent("broadcast_province");
				Intent intent = new Intent(LiveActivity.this,
						LiveListCityActivity.class);
				Bundle extras = new Bundle();
				extras.putParcelable("key_recordv", mRecordV);
				intent.putExtras(extras);
				startActivity(intent);
			}
		});

		TextView mNetwork = (TextView) findViewById(R.id.wangluotai);
		mNetwork.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengProxy.onEvent("broadcast_network");
				Intent intent = new Intent(LiveActivity.this,
						LiveListActivity.class);
				Bundle extras = new Bundle();
				extras.putParcelable("key_recordv", mRecordV);
				intent.putExtras(extras);
				intent.putExtra("title",
						getResources().getString(R.string.wangluotai));
				intent.putExtra("id", Const.LiveType_Network);
				startActivity(intent);
			}
		});

		// These instances are only a first choice. instantiateItem overwrites the fields when the
		// FragmentManager hands back fragments it already holds.
		recommand = LiveListFragment.newInstance(mRecommandTag, mRecordV);
		hot = LiveListFragment.newInstance(mHotTag, mRecordV);
		fav = LiveListFragment.newInstance(mFavTag, mRecordV);
		history = LiveListFragment.newInstance(mHistoryTag, mRecordV);

		mViewpager = (ViewPager) findViewById(R.id.activity_main_viewpager);
		mViewpager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		// A limit of 4 on a four-page pager keeps every page alive, so the refresh calls in
		// onResume and updatePlayStatus reach created fragments.
		mViewpager.setOffscreenPageLimit(4);
		mIndicator = (CustomTabPageIndicator) findViewById(R.id.activity_main_indicator);
		mIndicator.setViewPager(mViewpager);
		mIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						// Any swipe resets the vertical offset of the indicator and the mini
						// player to zero, bringing back views that scrolling had shifted away.
						ViewHelper.setTranslationY(mIndicator, 0f);
						ViewHelper.setTranslationY(getMiniPlayView(), 0f);
					}

					@Override
					public void onPageSelected(int position) {

						// Logs the title of the selected tab; a position outside 0 to 3 logs an
						// empty title.
						String title = "";
						switch (position) {
						case 0:
							title = LiveActivity.this
									.getString(R.string.title_recommand);
							break;
						case 1:
							title = LiveActivity.this
									.getString(R.string.title_hot);
							break;
						case 2:
							title = LiveActivity.this
									.getString(R.string.title_activity_favorite);
							break;
						case 3:
							title = LiveActivity.this
									.getString(R.string.history);
							break;
						}
						UmengProxy.onLiveEvent(title);

					}
				});
	}

	/**
	 * 从 Intent 中读取统计参数
	 * 
	 * @param intent
	 */
	private void getRecordV(Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mRecordV = extras.getParcelable("key_recordv");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);

		mViewpager = null;
		mIndicator = null;
		recommand = null;
		hot = null;
		fav = null;
		history = null;
	}

	public View getIndicator() {
		return mIndicator;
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
		// Favourite and history pages reload their data on every resume, while the first two pages
		// only refresh.
		loadFavorite();
		loadHistory();
		if (recommand != null) {
			recommand.refresh();
		}
		if (hot != null) {
			hot.refresh();
		}
	}

	@Override
	protected void loadFavorite() {
		if (fav != null) {
			fav.reLoadData();
		}
	}

	protected void loadHistory() {
		if (history != null) {
			history.reLoadHistory();
		}
	}

	/**
	 * Serves the four page fragments held in the activity fields, with titles from resources.
	 */
	class MainPagerAdapter extends FragmentPagerAdapter {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
			case 0:
				title = LiveActivity.this.getString(R.string.title_recommand);
				break;
			case 1:
				title = LiveActivity.this.getString(R.string.title_hot);
				break;
			case 2:
				title = LiveActivity.this
						.getString(R.string.title_activity_favorite);
				break;
			case 3:
				title = LiveActivity.this.getString(R.string.history);
				break;
			}
			return title;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment current = null;
			switch (position) {
			case 0:
				current = recommand;
				break;
			case 1:
				current = hot;
				break;
			case 2:
				current = fav;
				break;
			case 3:
				current = history;
				break;
			}
			return current;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter returns the fragment already in the FragmentManager when one
			// exists, for example after the activity is recreated. Updating the field keeps later
			// refresh calls on the fragment actually shown, not on the unused instance from
			// onCreate.
			LiveListFragment f = (LiveListFragment) super.instantiateItem(container, position);
			switch (position) {
			case 0:
				recommand = f;
				break;
			case 1:
				hot = f;
				break;
			case 2:
				fav = f;
				break;
			case 3:
				history = f;
				break;
			}
			return f;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed whenever
			// notifyDataSetChanged is called.
			return POSITION_NONE;
		}

	}

	@Override
	public void updatePlayStatus(int playStatus) {
		super.updatePlayStatus(playStatus);
		// Every page that exists is refreshed after a play status change, so each list can redraw
		// for the new state.
		if (fav != null) {
			fav.refresh();
		}

		if (hot != null) {
			hot.refresh();
		}

		if (recommand != null) {
			recommand.refresh();
		}

		if (history != null) {
			history.refresh();
		}
	}

}
