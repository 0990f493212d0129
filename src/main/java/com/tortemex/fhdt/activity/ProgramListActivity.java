/*
 * Shows one category's programs in three swipeable tabs (hot, recommended, latest), each a
 * ProgramListFragment built in onCreate from the intent's "id", "name" and "type" extras and an
 * optional RecordV. The pager adapter hands out these three fragments in the same order the tab
 * titles and page-change analytics use. Selecting a page reports a category event through
 * UmengProxy, and scrolling resets the indicator and mini player translation. An optional "page"
 * extra opens a later tab.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.tortemex.fhdt.fragment.ProgramListFragment;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdthy.R;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CustomTabPageIndicator;

public class ProgramListActivity extends MiniPlayBaseActivity {

	public static String TAG = ProgramListActivity.class.getSimpleName();
	/**
	 * Tags passed to ProgramListFragment.newInstance to pick which list each tab loads.
	 */
	public static String mRecommandTag = "1";
	public static String mLastestTag = "2";
	public static String mHotTag = "3";
	private ViewPager mViewpager;
	/**
	 * Static, so every instance of this activity shares one value, overwritten by each onCreate
	 * from the "type" extra.
	 */
	public static String sType;
	private CustomTabPageIndicator mIndicator;

	private ProgramListFragment hot;
	private ProgramListFragment recommand;
	private ProgramListFragment latest;

	private RecordV mRecordV;

	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {

		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_list_main);

		String id = getIntent().getStringExtra("id");
		String name = getIntent().getStringExtra("name");
		sType = getIntent().getStringExtra("type");
		// Defaults to -1; only values above 0 change the tab, so a missing extra or 0 both keep
		// the first tab.
		int oldPage = getIntent().getIntExtra("page", -1);
		getRecordV(getIntent());

		Log.e(TAG, "sType = " + sType);

		initActionBarWithSearch(name);

		hot = ProgramListFragment.newInstance(mHotTag, id, mRecordV);
		recommand = ProgramListFragment.newInstance(mRecommandTag, id, mRecordV);
		latest = ProgramListFragment.newInstance(mLastestTag, id, mRecordV);

		mViewpager = (ViewPager) findViewById(R.id.activity_main_viewpager);
		mViewpager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		// With exactly three pages, a limit of 3 keeps every tab's fragment alive while switching.
		mViewpager.setOffscreenPageLimit(3);
		mIndicator = (CustomTabPageIndicator) findViewById(R.id.activity_main_indicator);
		mIndicator.setViewPager(mViewpager);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				String viewName = null;

				if (position == 0) {
					viewName = getString(R.string.title_hot);
				} else if (position == 1) {
					viewName = getString(R.string.title_recommand);
				} else {
					viewName = getString(R.string.title_latest);
				}

				UmengProxy.onCategoryEvent(viewName);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

				// Sets the indicator and mini player back to zero vertical translation while
				// swiping between tabs.
				ViewHelper.setTranslationY(mIndicator, 0);
				ViewHelper.setTranslationY(getMiniPlayView(), 0);

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		if (oldPage > 0) {
			mIndicator.setCurrentItem(oldPage);
		}
	}

	/**
	 * 获取recordv数据
	 * 
	 * @param intent
	 */
	private void getRecordV(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// mRecordV stays null when the intent has no extras, and that null is passed on to
			// every fragment.
			mRecordV = (RecordV) bundle.getParcelable("key_recordv");
		}
	}

	/** 获取指示器 **/
	public View getIndicator() {
		return mIndicator;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mViewpager = null;
		mIndicator = null;
		hot = null;
		recommand = null;
		latest = null;
	}

	class MainPagerAdapter extends FragmentPagerAdapter {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must match the three fragments returned by getItem and the titles in getPageTitle.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return (position == 0) ? getString(R.string.title_hot) : ((position == 1 ? getString(R.string.title_recommand) : getString(R.string.title_latest)));
		}

		@Override
		public Fragment getItem(int position) {

			// Logged with a fixed tag instead of TAG.
			Log.e("daliu", "getItem, position = " + position);

			if (position == 0) {
				return hot;
			} else if (position == 1) {
				return recommand;
			} else if (position == 2) {
				return latest;
			}
			// Not reached while getCount returns 3.
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed whenever the adapter is
			// notified.
			return POSITION_NONE;
		}
	}
}
