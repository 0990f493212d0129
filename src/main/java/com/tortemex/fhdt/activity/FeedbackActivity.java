/*
 * Shows feedback as two tabs in a ViewPager: a suggestion form at position 0 and a question page
 * at position 1, with a tab indicator bound to the pager. After recreation it reuses fragments the
 * fragment manager still holds under the tags "suggest" and "question"; otherwise it creates new
 * ones. The pager adapter returns these same instances. Selecting the question tab hides the soft
 * keyboard.
 */
package com.tortemex.fhdt.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.tortemex.fhdt.adapter.FragmentTagStatePagerAdapter;
import com.tortemex.fhdt.fragment.CustomFeedbackFragment;
import com.tortemex.fhdt.fragment.QuestionFragment;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.viewpagerindicator.CustomTabPageIndicator;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private static final String QUESTION = "question";
	private static final String SUGGEST = "suggest";

	private ViewPager mViewpager;

	private CustomFeedbackFragment mFeedbackFragment;
	private QuestionFragment mQuestionFragment;

	FeedbackAgent fb;
	String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initBackTopBar(R.string.title_activity_feedback);
		// Keeps the id of the default conversation from a newly created FeedbackAgent.
		id = new FeedbackAgent(this).getDefaultConversation().getId();
		// Must run before the adapter is set, because getItem returns the fields filled here.
		initFragments(savedInstanceState);
		mViewpager = (ViewPager) findViewById(R.id.activity_feedback_viewpager);
		mViewpager.setAdapter(new PublishPagerAdapter(getSupportFragmentManager()));
		CustomTabPageIndicator mIndicator = (CustomTabPageIndicator) findViewById(R.id.activity_feedback_indicator);
		mIndicator.setViewPager(mViewpager);
		mIndicator.setOnPageChangeListener(this);
	}

	private void initFragments(Bundle savedInstanceState) {
		Fragment fmfeedbackFragment = getSupportFragmentManager().findFragmentByTag(SUGGEST);
		// Without saved state, a new fragment is created even if the manager already holds one
		// under that tag.
		if (savedInstanceState == null || fmfeedbackFragment == null) {
			fmfeedbackFragment = new CustomFeedbackFragment();
		}
		mFeedbackFragment = (CustomFeedbackFragment) fmfeedbackFragment;
		Fragment fmQuestionFragment = getSupportFragmentManager().findFragmentByTag(QUESTION);
		if (savedInstanceState == null || fmQuestionFragment == null) {
			fmQuestionFragment = new QuestionFragment();
		}
		mQuestionFragment = (QuestionFragment) fmQuestionFragment;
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

	class PublishPagerAdapter extends FragmentTagStatePagerAdapter {

		PublishPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public String getTag(int position) {
			if (position == 0) {
				return SUGGEST;
			}
			if (position == 1) {
				return QUESTION;
			}
			// Positions other than 0 and 1 get an empty tag.
			return "";
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return mFeedbackFragment;
			}
			if (position == 1) {
				return mQuestionFragment;
			}
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Any position other than 0 gets the question title.
			return position == 0 ? getString(R.string.title_suggestion) : getString(R.string.title_question);
		}

		@Override
		public int getItemPosition(Object object) {
			// Tells the pager that no page keeps its position, so a data-set change drops and
			// re-requests every page.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return 2;
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Position 1 is the question page, which has no text input.
		if(position == 1){
			hideSoftInput(mViewpager);
		}
	}

}
