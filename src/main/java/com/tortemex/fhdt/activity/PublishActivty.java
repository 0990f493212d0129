/*
 * Runs a two-page pager screen. Page 0 holds a program list fragment and page 1 an audio list
 * fragment, and both are built with the user id read from DictionaryUtils. The action bar's edit
 * button toggles an edit mode: the mini player gives way to edit controls, and edit, select-all,
 * deselect-all and delete go to whichever fragment `position` names. Any page scroll drops edit
 * mode and resets the indicator and mini player translations. On recreation the fragments are
 * looked up under the same tags the adapter's getTag returns.
 */
package com.tortemex.fhdt.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdt.adapter.FragmentTagStatePagerAdapter;
import com.tortemex.fhdt.fragment.PublishAudioFragment;
import com.tortemex.fhdt.fragment.PublishProgramFragment;
import com.tortemex.fhdt.model.CardProgram;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdthy.R;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CustomTabPageIndicator;

import java.util.List;

public class PublishActivty extends MiniPlayBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, IndicatorListener {
    /**
     * Tags must stay equal to the values getTag returns, because initFragments looks restored
     * fragments up by them.
     */
    private static final String AUDIO = "mAudioFragment";
    private static final String PROGRAM = "mProgramFragment";
    private String userId;
    private TextView edit;

    private CustomTabPageIndicator mIndicator;
    private PublishAudioFragment mAudioFragment;
    private PublishProgramFragment mProgramFragment;

    /**
     * Last page index reported by onPageSelected; it starts at 0, the program page, and routes
     * every edit action.
     */
    private int position;
    private boolean isShowEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        initActionBar();
        // Read before initFragments, because both newInstance calls take this id.
        userId = DictionaryUtils.getInstance().getString("user_id");
        initFragments(savedInstanceState);
        ViewPager mViewpager = (ViewPager) findViewById(R.id.activity_publish_viewpager);
        mViewpager.setAdapter(new PublishPagerAdapter(getSupportFragmentManager()));
        mIndicator = (CustomTabPageIndicator) findViewById(R.id.activity_publish_indicator);
        mIndicator.setViewPager(mViewpager);
        mIndicator.setOnPageChangeListener(this);
    }

    private void initActionBar() {
        View view = getLayoutInflater().inflate(R.layout.actionbar_edit, null);
        initTopBar(view);
        TextView title = (TextView) view.findViewById(R.id.actionbar_title);
        title.setText(R.string.title_activity_publish_activty);
        ImageView back = (ImageView) view.findViewById(R.id.actionbar_back);
        back.setOnClickListener(this);
        edit = (TextView) view.findViewById(R.id.actionbar_edit);
        edit.setOnClickListener(this);
        edit.setVisibility(View.GONE);
    }

    private void initFragments(Bundle savedInstanceState) {
        Fragment audioFragment = getSupportFragmentManager().findFragmentByTag(AUDIO);
        // A fresh start always builds new fragments; on recreation the one the manager still holds
        // under the tag is reused, and a new one is built only if none is found.
        if (savedInstanceState == null || audioFragment == null) {
            audioFragment = PublishAudioFragment.newInstance(userId);
        }
        mAudioFragment = (PublishAudioFragment) audioFragment;

        Fragment programFragment = getSupportFragmentManager().findFragmentByTag(PROGRAM);
        if (savedInstanceState == null || programFragment == null) {
            programFragment = PublishProgramFragment.newInstance(userId);
        }
        mProgramFragment = (PublishProgramFragment) programFragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // This runs on every scroll callback, not once per swipe. Each call leaves edit mode and
        // sends doEdit(false) to the page in `position`, which onPageSelected may not yet have
        // updated.
        hide();
        // Clears any vertical offset left on the indicator and mini player, so both are fully in
        // place while paging.
        ViewHelper.setTranslationY(mIndicator, 0);
        ViewHelper.setTranslationY(getMiniPlayView(), 0);
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    public String getUserId_2() {
        return userId;
    }

    @Override
    public View getIndicator() {
        return mIndicator;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back:
                finish();
                break;
            case R.id.actionbar_edit:
                toggle();
                break;
        }
    }

    private void hide() {
        showEditModeUi(false);
        showMiniPlayer();
        isShowEdit = false;
        edit.setText(R.string.category_edit);
        doEdit(false);
    }

    private void show() {
        showEditModeUi(true);
        hideMiniPlayer();
        isShowEdit = true;
        // While editing, the edit button's label becomes the cancel text, so the same button
        // leaves edit mode through toggle.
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

    @Override
    protected void doDeSelectall() {
        // Does nothing outside edit mode. Index 0 maps to the program fragment and 1 to the audio
        // fragment, matching getItem.
        if (isShowEdit) {
            if (position == 0) {
                mProgramFragment.doDeSelectall();
            } else if (position == 1) {
                mAudioFragment.doDeSelectall();
            }
        }
    }

    @Override
    protected void doSelectall() {
        if (isShowEdit) {
            if (position == 0) {
                mProgramFragment.doSelectall();
            } else if (position == 1) {
                mAudioFragment.doSelectall();
            }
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

    /**
     * Unlike the select-all pair, this is not gated on isShowEdit.
     */
    @Override
    protected void doDelete() {
        if (position == 0) {
            mProgramFragment.doDelete();
        } else if (position == 1) {
            mAudioFragment.doDelete();
        }
    }

    /**
     * Only the current page's fragment is told. The other page keeps whatever edit state it last
     * received.
     */
    private void doEdit(boolean isEdit) {
        if (position == 0) {
            mProgramFragment.doEdit(isEdit);
        } else if (position == 1) {
            mAudioFragment.doEdit(isEdit);
        }
    }

    @Override
    public void updatePlayStatus(int playStatus) {
        super.updatePlayStatus(playStatus);
        // Null check guards against play status updates that arrive before initFragments has run.
        if (mAudioFragment != null) {
            mAudioFragment.notifyDataSetChanged();
        }
    }

    class PublishPagerAdapter extends FragmentTagStatePagerAdapter {

        PublishPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public String getTag(int position) {
            // getCount is 2, so only 0 and 1 are ever asked for; the empty tag is never used.
            return position == 0 ? PROGRAM : position == 1 ? AUDIO : "";
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fields set in initFragments, so a restored fragment is handed back
            // instead of a duplicate being built.
            return position == 0 ? mProgramFragment : position == 1 ? mAudioFragment : null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any index other than 0 gets the audio title.
            return position == 0 ? getString(R.string.title_program) : getString(R.string.title_audio);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed whenever the adapter is
            // notified, so both pages are rebuilt.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 2;
        }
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

    /**
     * Only the audio fragment takes program info. The call is dropped if it has not been created
     * yet.
     */
    public void setProgramInfo(List<CardProgram> mPrograms) {
        if (mAudioFragment != null) {
            mAudioFragment.setProgramInfo(mPrograms);
        }
    }
}
