/*
 * Hosts two download lists, finished and in progress, as pages of a ViewPager with a tab
 * indicator. initFragments either reuses fragments the FragmentManager restored under the two tags
 * or creates new ones, and DownloadAdapter hands out exactly those two instances. The edit button
 * toggles an edit mode that hides the mini player and tells the fragment on the current page, and
 * any page scroll turns edit mode off. Select-all, deselect, delete and edit go only to the
 * fragment at the page index tracked by onPageSelected. DownloadReceiver, registered in onCreate
 * and unregistered in onDestroy, refreshes one or both lists depending on the broadcast action.
 */
package com.tortemex.fhdt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdt.adapter.FragmentTagStatePagerAdapter;
import com.tortemex.fhdt.fragment.DownloadedFragment;
import com.tortemex.fhdt.fragment.DownloadingFragment;
import com.tortemex.fhdthy.R;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CustomTabPageIndicator;

public class DownloadActivity extends MiniPlayBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, IndicatorListener {

    /**
     * Used both as the adapter tag and in findFragmentByTag, so restored fragments are found under
     * the same name.
     */
    private static final String DOWNLOADED = "downloaded";

    private static final String DOWNLOADING = "downloading";

    private ImageView back;

    private TextView edit;

    private ViewPager mViewpager;

    private CustomTabPageIndicator mIndicator;

    private DownloadedFragment downloaded;

    private DownloadingFragment downloading;

    private DownloadReceiver mReceiver;

    /**
     * True while edit mode is shown; select-all and deselect are forwarded only in this state.
     */
    private boolean isShowEdit = false;

    /**
     * Index of the current page; it starts at 0 and changes only in onPageSelected.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Page to open first, defaulting to 0, the finished list.
        int currentPosition = getIntent().getIntExtra("currentPosition", 0);

        setContentView(R.layout.activity_download);

        // Must come before setAdapter, because getItem returns these fragment fields and would
        // otherwise return null.
        initFragments(savedInstanceState);

        initActionBar();

        mViewpager = (ViewPager) findViewById(R.id.activity_download_viewpager);
        mViewpager.setAdapter(new DownloadAdapter(getSupportFragmentManager()));

        mIndicator = (CustomTabPageIndicator) findViewById(R.id.activity_download_indicator);

        mIndicator.setViewPager(mViewpager);
        mIndicator.setOnPageChangeListener(this);

        mViewpager.setCurrentItem(currentPosition);

        // The five actions registered here are the ones DownloadReceiver handles; the receiver is
        // unregistered in onDestroy.
        mReceiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update");
        intentFilter.addAction("update_finish");
        intentFilter.addAction("update_progress");
        intentFilter.addAction("update_total");
        intentFilter.addAction("update_delete");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);

        // 尽早释放一些资源
        super.onDestroy();
        mViewpager = null;
        mIndicator = null;
        downloaded = null;
        downloading = null;
        back = null;
        edit = null;
    }

    /** 编辑、删除等操作全部交给对应的两个fragment处理 */
    private void initActionBar() {
        LayoutInflater mLayoutInflater = getLayoutInflater();
        View mView = mLayoutInflater.inflate(R.layout.actionbar_edit, null);
        initTopBar(mView);
        ((TextView) mView.findViewById(R.id.actionbar_title)).setText(R.string.title_activity_download);
        back = (ImageView) mView.findViewById(R.id.actionbar_back);
        back.setOnClickListener(this);
        edit = (TextView) mView.findViewById(R.id.actionbar_edit);
        edit.setOnClickListener(this);
    }

    /**
     * 必须先注册fragment
     */
    private void initFragments(Bundle savedInstanceState) {
        // Reused only when there is saved state and the tag lookup succeeds, so the field and the
        // fragment the pager shows are the same object.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DOWNLOADED);

        if (savedInstanceState == null || fragment == null) {
            fragment = new DownloadedFragment();
        }

        downloaded = (DownloadedFragment) fragment;

        Fragment fragmenting = getSupportFragmentManager().findFragmentByTag(DOWNLOADING);

        if (savedInstanceState == null || fragmenting == null) {
            fragmenting = new DownloadingFragment();
        }

        downloading = (DownloadingFragment) fragmenting;
    }
    
    @Override
    protected void doDeSelectall() {
    	if(isShowEdit){
	    	if (position == 0) {
	            downloaded.doDeSelectall();
	        } else if (position == 1) {
	        	downloading.doDeSelectall();
	        }
    	}
    }
    @Override
    protected void doSelectall() {
    	if(isShowEdit){
	    	if (position == 0) {
	            downloaded.doSelectall();
	        } else if (position == 1) {
	        	downloading.doSelectall();
	        }
    	}
    }
    @Override
    protected void doDelete() {
        // Unlike the select-all calls, delete is forwarded whether or not edit mode is shown.
        if (position == 0) {
            downloaded.doDelete();
        } else if (position == 1) {
        	downloading.doDelete();
        }
    }

    /**
     * Passes the edit state to the fragment on the current page only; the other page is not told.
     */
    private void doEdit(boolean b) {
        if (position == 0) {
            downloaded.doEdit(b);
        } else if (position == 1) {
        	downloading.doEdit(b);
        }
    }

    class DownloadAdapter extends FragmentTagStatePagerAdapter {

        DownloadAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public String getTag(int position) {
            if (position == 0) {
                return DOWNLOADED;
            } else if (position == 1) {
                return DOWNLOADING;
            }

            // getCount is 2, so only positions 0 and 1 are normally requested.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return downloaded;
            } else if (position == 1) {
                return downloading;
            }

            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 gets the in-progress title.
            return position == 0 ? getString(R.string.title_downloaded) : getString(R.string.title_downloading);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager drop and re-create every page on
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void showSelectallUi() {
        super.showSelectallUi();
    }
    @Override
    public void showDeSelectallUi() {
        super.showDeSelectallUi();
    }

    @Override
    public void setDeleteNum(int num) {
        super.setDeleteNum(num);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back: {
                finish();
                break;
            }

            case R.id.actionbar_edit: {
                toggle();
                break;
            }
            default:
            	break;
        }
    }

    /**
     * Leaves edit mode: restores the normal bar and mini player, resets the button label and tells
     * the current fragment.
     */
    private void hide() {
        showEditModeUi(false);
        showMiniPlayer();
        isShowEdit = false;
        edit.setText(R.string.category_edit);

        doEdit(false);
    }

    /**
     * Enters edit mode; the mini player is hidden while the edit bar is shown.
     */
    private void show() {
        showEditModeUi(true);
        hideMiniPlayer();
        isShowEdit = true;
        edit.setText(R.string.button_cancel_download);

        doEdit(true);
    }

    private void toggle() {
        if (isShowEdit) {
            hide();
        } else {
            show();
        }
    }

    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Stays -1 when the broadcast carries no "_id"; only the row-level updates use it.
            long _id = 0;

            try {
                _id = intent.getLongExtra("_id", -1);
            } catch (Exception e) {
            }

            // update_total and update_progress refresh only the row with _id in the in-progress
            // list; update refreshes that whole list; update_delete refreshes only the finished
            // list.
            if (action.equals("update_finish")) {
				// 处理下载完成
				// 两个列表都需要更新
				if (downloaded != null) {

					downloaded.allUpdate();
				}
				if (downloading != null) {
					downloading.allUpdate();
				}
			} else if (action.equals("update_total")) {
				// 处理初始化到total
				if (downloading != null)
					downloading.update(_id);
			} else if (action.equals("update_progress")) {

				if (downloading != null)
					downloading.update(_id);
				// 处理当前进度的记录
			} else if (action.equals("update")) {
				// 只需要更新下载中列表
				if (downloading != null)
					downloading.allUpdate();
			} else if (action.equals("update_delete")) {
				
				if(downloaded != null)
					downloaded.allUpdate();
			}
        }

    }

    /**
     * Runs repeatedly during a swipe, so edit mode always ends when the page moves, and the
     * indicator and mini player are shifted back to zero translation.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // 滑动过程中隐藏
        hide();
        ViewHelper.setTranslationY(mIndicator, 0);
        ViewHelper.setTranslationY(getMiniPlayView(), 0);
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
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

    @Override
    public View getIndicator() {
        return mIndicator;
    }
}
