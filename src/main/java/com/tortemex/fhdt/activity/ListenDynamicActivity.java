/*
 * Shows program update items filtered by a view status (all, subscribed or downloaded), loaded on
 * a background thread through a support Loader and grouped under inserted date header rows. The
 * status can change from the top bar popup or from the adapter's showViewStatus callback. Either
 * way the action bar is retitled and the loader is restarted with the status in its args. Two
 * broadcast receivers push download progress and finish events into the adapter, or restart the
 * loader on a reload action. The onCreate flag makes the first onResume init the loader and every
 * later resume restart it.
 */
package com.tortemex.fhdt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.adapter.ListenDynamicAdapter;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.ListenDynamicItem;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.OnPlayClickListener;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.useraction.DownloadAction;
import com.tortemex.fhdt.useraction.DynamicAction;
import com.tortemex.fhdt.view.PinnedSectionListView;
import com.tortemex.fhdthy.R;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ListenDynamicActivity extends MiniPlayBaseActivity implements AdapterView.OnItemClickListener, OnPlayClickListener,
        ListenDynamicAdapter.ShowViewStatusListener, LoaderManager.LoaderCallbacks<List<ListenDynamicItem>> {
    /**
     * View status values passed to the adapter and, under the "viewStatus" key, to the loader
     * args; VIEW_ALL is the default.
     */
    public final static int VIEW_ALL = 0;
    public final static int VIEW_SUBSCRIBE = 1;
    public final static int VIEW_DOWNLOAD = 2;
    private ListenDynamicAdapter mAdapter;
    // 要展示的视图状态
    private int viewStatus = VIEW_ALL;
    /**
     * Same id is used to init, restart and destroy the one loader this screen owns.
     */
    private static final int DYNAMIC_LOADER_ID = 10;
    // actionbar相关控件
    private TextView actionbar_title;
    private PopupWindow popupWindow;
    private View popupView;
    private CheckedTextView ct_subscribe;
    private CheckedTextView ct_download;
    private View view_divider;
    private ImageView iv_empty;
    private DownloadReceiver downloadReceiver;
    private MyReceiver receiver;
    /**
     * True from onCreate until the first onResume, which uses it to choose initLoader over
     * reStartLoader.
     */
    private boolean onCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered before the adapter exists, so DownloadReceiver checks mAdapter
        // for null; both are unregistered in onDestroy.
        registerReceivers();
        // Runs before setContentView; the title and button views are then looked up with
        // findViewById after initTopBar gets the inflated bar.
        initActionBar();
        setContentView(R.layout.activity_listen_dynamic);
        View foot = getLayoutInflater().inflate(R.layout.empty_foot, null);
        PinnedSectionListView mListView = (PinnedSectionListView) findViewById(R.id.mListView);
        mListView.addFooterView(foot);
        // The list is marked as done loading with nothing more to fetch, so there is no paging;
        // each loader result replaces the whole list.
        mListView.onLoadMoreComplete();
        mListView.setNoMoreToLoad();
        iv_empty = (ImageView) findViewById(R.id.iv_empty);
        mListView.setShadowVisible(false);
        // Adapter starts with a null list and is filled in onLoadFinished.
        mAdapter = new ListenDynamicAdapter(null, this, viewStatus, this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        view_divider = findViewById(R.id.view_divider);
        // Lets list scrolling hide the mini player, offset by minus the default indicator height.
        setScrollHideMiniPlayer(mListView, null, -(int) getResources().getDimension(R.dimen.default_indicator_height));
        onCreate = true;
    }

    /**
     * initLoader reuses a loader already registered under this id and then ignores the new args;
     * it is called only on the first resume.
     */
    private void initLoader() {
        Bundle args = new Bundle();
        args.putInt("viewStatus", viewStatus);
        getSupportLoaderManager().initLoader(DYNAMIC_LOADER_ID, args, this);
    }

    private void registerReceivers() {
        downloadReceiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_finish");
        filter.addAction("update_progress");
        registerReceiver(downloadReceiver, filter);

        receiver = new MyReceiver();
        IntentFilter filter1 = new IntentFilter("action_reload_listen_dynamic");
        registerReceiver(receiver, filter1);
    }

    @Override
    public void updatePlayStatus(int playStatus) {
        super.updatePlayStatus(playStatus);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initActionBar() {
        View view = getLayoutInflater().inflate(R.layout.actionbar_listen_dynamic, null);
        initTopBar(view);
        actionbar_title = (TextView) findViewById(R.id.actionbar_title);
        findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ListenDynamicActivity.this.finish();
            }
        });
        findViewById(R.id.iv_category).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCategoryPopUp();
            }
        });
    }

    /**
     * Builds the popup and its listeners once, then reuses it on later calls.
     */
    private void showCategoryPopUp() {
        if (popupWindow == null) {
            if (popupView == null) {
                popupView = getLayoutInflater().inflate(R.layout.popup_listendynamic, null);

            }
            // ct_download is assigned below, before either listener can run, so both click
            // handlers may use it.
            ct_subscribe = (CheckedTextView) popupView.findViewById(R.id.ct_subscribe);
            View view_empty = popupView.findViewById(R.id.view_empty);
            // Tapping the empty area of the full-screen popup just closes it.
            view_empty.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissPopup();
                }
            });
            ct_subscribe.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Works as a toggle with ct_download kept unchecked: from VIEW_SUBSCRIBE a tap
                    // clears both and returns to VIEW_ALL, otherwise it checks only this box and
                    // selects VIEW_SUBSCRIBE.
                    if (ct_subscribe.isChecked()) {
                        ct_download.setChecked(false);
                        ct_subscribe.setChecked(false);
                        viewStatus = VIEW_ALL;
                    } else {
                        ct_download.setChecked(false);
                        ct_subscribe.setChecked(true);
                        viewStatus = VIEW_SUBSCRIBE;
                    }
                    dismissPopup();
                    changeViewStatus();
                }
            });
            ct_download = (CheckedTextView) popupView.findViewById(R.id.ct_download);
            ct_download.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Mirror of the subscribe toggle: a checked box returns to VIEW_ALL, an
                    // unchecked one selects VIEW_DOWNLOAD and clears the other box.
                    if (ct_download.isChecked()) {
                        ct_download.setChecked(false);
                        ct_subscribe.setChecked(false);
                        viewStatus = VIEW_ALL;
                    } else {
                        ct_download.setChecked(true);
                        ct_subscribe.setChecked(false);
                        viewStatus = VIEW_DOWNLOAD;
                    }
                    dismissPopup();
                    changeViewStatus();
                }
            });
            // Popup fills the screen; the background drawable tints the area around the options.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.listendynamic_popup_background));
            popupWindow.setBackgroundDrawable(cd);
        }
        // Check states are resynced on every show because showViewStatus can change viewStatus
        // while the popup is hidden.
        if (viewStatus == VIEW_SUBSCRIBE) {
            ct_subscribe.setChecked(true);
            ct_download.setChecked(false);
        } else if (viewStatus == VIEW_DOWNLOAD) {
            ct_subscribe.setChecked(false);
            ct_download.setChecked(true);
        } else {
            ct_subscribe.setChecked(false);
            ct_download.setChecked(false);
        }
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.ListenDynamicPopupStyle);
        // Anchored just below the top bar.
        popupWindow.showAsDropDown(getTopBar());
        popupWindow.update();
    }

    /**
     * A status other than the three constants keeps the current title but still restarts the
     * loader.
     */
    private void changeViewStatus() {
        if (viewStatus == VIEW_ALL) {
            actionbar_title.setText(R.string.title_listen_dynamic);
        } else if (viewStatus == VIEW_SUBSCRIBE) {
            actionbar_title.setText(R.string.title_listen_dynamic_subscribe);
        } else if (viewStatus == VIEW_DOWNLOAD) {
            actionbar_title.setText(R.string.title_listen_dynamic_download);
        }

        reStartLoader();
    }

    /**
     * restartLoader drops any existing loader, even one still running, and builds a new DataLoader
     * with the current status.
     */
    private void reStartLoader() {
        Bundle args = new Bundle();
        args.putInt("viewStatus", viewStatus);
        getSupportLoaderManager().restartLoader(DYNAMIC_LOADER_ID, args, this);
    }

    /**
     * Guarded so calling it with no popup, or one already dismissed, does nothing.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down in the reverse of setup: the loader, both receivers registered in onCreate,
        // requests tagged with this class name, then the adapter.
        getSupportLoaderManager().destroyLoader(DYNAMIC_LOADER_ID);
        unregisterReceiver(downloadReceiver);
        unregisterReceiver(receiver);
        FMApplication.getAppContext().cancelPendingRequests(ListenDynamicActivity.class.getName());
        if (mAdapter != null) {
            mAdapter.release();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter count, such as the footer row, are ignored.
        if (mAdapter == null || position >= mAdapter.getCount()) {
            return;
        }
        ListenDynamicItem item = (ListenDynamicItem) mAdapter.getItem(position);
        if (item != null) {
            int type = item.getType();
            // Type 1 opens program details unless there is a subscribe download audio, type 2
            // opens the download list unless downloads are running; any other type does nothing.
            if (type == 1) {
                DemandAudio subscribeDownloadAudio = item.getSubscribeDownloadAudio();
                if (subscribeDownloadAudio == null) {
                    // The RecordV carries fixed tags plus the program id as vid3, for example id
                    // 42 gives vid3 "42".
                    int programid = item.getId();
                    RecordV recordv = new RecordV();
                    recordv.setPtype("ra");
                    recordv.setType("other");
                    recordv.setVid1("other");
                    recordv.setVid2("hpage");
                    recordv.setTag("t4");
                    recordv.setVid3(String.valueOf(programid));
                    getProgramDetail(programid, recordv);
                } else {
                    ActivityHelper.toDownloadIng(this);
                }
            } else if (type == 2) {
                int downloadingcount = item.getDownloadingCount();
                if (downloadingcount == 0) {
                    int programid = item.getId();
                    // A cons value of 0 is set to 1 both on the item and in storage by program id,
                    // and the list redraws before leaving the screen.
                    if (item.getCons() == 0) {
                        item.setCons(1);
                        DownloadAction.updateDownloadConsWithProgramid(programid, 1);
                        mAdapter.notifyDataSetChanged();
                    }
                    String programName = item.getProgramName();
                    ActivityHelper.toDownloadAudio(this, programid, programName);
                } else {
                    ActivityHelper.toDownloadIng(this);
                }
            }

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
        // Later resumes restart the loader so data changed on other screens shows on return.
        if (onCreate) {
            onCreate = false;
            initLoader();
        } else {
            reStartLoader();
        }
        MobclickAgent.onResume(this);
    }

    @Override
    public void showViewStatus(int viewStatus) {
        this.viewStatus = viewStatus;
        changeViewStatus();
    }

    @Override
    public void onListenerPlayClick(PlayList playList, boolean startPlayerActivity, boolean pauseCurrent,
            RecordV record) {
        // pauseCurrent is ignored and true is always passed; the mini player is then moved back to
        // translation 0 in case scrolling hid it.
        onPlayClick(playList, startPlayerActivity, true, record);
        ViewHelper.setTranslationY(getMiniPlayView(), 0);

    }

    /**
     * This overload is left empty, so clicks routed through it do nothing here.
     */
    @Override
    public void onListenerPlayClick(PlayList playList, boolean startPlayerActivity, boolean pauseCurrent,
            RecordV record, int programid, String isYss) {

    }

    @Override
    public Loader<List<ListenDynamicItem>> onCreateLoader(int id, Bundle args) {

        // Status comes from args, not the field, so each loader keeps the status it was created
        // with; the application context keeps the activity out of the loader.
        return new ListenDynamicActivity.DataLoader(getApplicationContext(), args.getInt("viewStatus"));
    }

    @Override
    public void onLoadFinished(Loader<List<ListenDynamicItem>> loader, List<ListenDynamicItem> data) {

        // The empty image is handled only in VIEW_ALL; filtered views just hide the divider and
        // leave iv_empty as it was.
        if (viewStatus == VIEW_ALL) {
            if (data != null && data.size() > 0) {
                view_divider.setVisibility(View.VISIBLE);
                iv_empty.setVisibility(View.GONE);
            } else {
                iv_empty.setVisibility(View.VISIBLE);
                view_divider.setVisibility(View.INVISIBLE);
            }
        } else {
            view_divider.setVisibility(View.INVISIBLE);
        }
        mAdapter.setViewStatus(viewStatus);
        mAdapter.setList(data);
        mAdapter.notifyDataSetChanged();
        // A non-empty result stores the current time in seconds as the latest update time and
        // clears the update flag.
        if (data != null && data.size() > 0) {
            DynamicAction.setDynamicNewUpdateTime(System.currentTimeMillis() / 1000);
            DynamicAction.putDynamicUpdate(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ListenDynamicItem>> loader) {

    }

    /**
     * Static nested class, so a running load holds no reference to the activity.
     */
    private static class DataLoader extends AsyncTaskLoader<List<ListenDynamicItem>> {
        private int viewStatus = VIEW_ALL;

        public DataLoader(Context context, int viewStatus) {
            super(context);
            this.viewStatus = viewStatus;
        }

        @Override
        protected void onStartLoading() {
            // Forces a fresh load on every start with no cached result, so each start queries
            // again.
            forceLoad();
        }

        @Override
        public List<ListenDynamicItem> loadInBackground() {
            return buildHasDatelist(DynamicAction.getListenDynamic(viewStatus));
        }

        /**
         * Inserts a date header item before each new day, starting with the first item's day. Once
         * a header's time is neither in the current week nor yesterday, every remaining item goes
         * under that last header. Example, today Wednesday: items Wed, Wed, Mon, last month, older
         * become header Wed, Wed, Wed, header Mon, Mon, header last month, last month, older. Null
         * or empty input returns null.
         */
        private List<ListenDynamicItem> buildHasDatelist(List<ListenDynamicItem> list) {
            List<ListenDynamicItem> tempList = null;
            if (list != null && list.size() > 0) {
                tempList = new ArrayList<ListenDynamicItem>();
                boolean longAgoExists = false;
                // Current time in seconds, passed with item times to the TimeUtil checks.
                long todayTime = System.currentTimeMillis() / 1000;
                long targetTime = list.get(0).getDynamicUpdateTime();
                ListenDynamicItem dateItem = new ListenDynamicItem(0);
                dateItem.setDynamicUpdateTime(targetTime);
                tempList.add(dateItem);
                if (!TimeUtil.isSameWeek(todayTime, targetTime) && !TimeUtil.isYestoday(todayTime, targetTime)) {
                    longAgoExists = true;
                }
                // The loop starts at the first item again, which matches the first header's day
                // and lands right after it.
                for (ListenDynamicItem ldi : list) {
                    if (longAgoExists) {
                        tempList.add(ldi);
                    } else {
                        if (TimeUtil.isSameDay(targetTime, ldi.getDynamicUpdateTime())) {
                            tempList.add(ldi);
                        } else {
                            targetTime = ldi.getDynamicUpdateTime();
                            ListenDynamicItem dateLdi = new ListenDynamicItem(0);
                            dateLdi.setDynamicUpdateTime(targetTime);
                            tempList.add(dateLdi);
                            tempList.add(ldi);
                            if (!TimeUtil.isSameWeek(todayTime, targetTime)
                                    && !TimeUtil.isYestoday(todayTime, targetTime)) {
                                longAgoExists = true;
                            }
                        }
                    }
                }
            }

            return tempList;
        }

    }

    /**
     * Updates download rows in place from broadcasts, without reloading the list.
     */
    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Missing extras fall back to -1, so a finish event without a status never counts as
            // complete.
            long id = intent.getLongExtra("_id", -1);
            int finalStatus = intent.getIntExtra("status", -1);
            // Only a finish with status 200 is applied; other statuses are ignored.
            if (action.equals("update_finish") && finalStatus == 200) {
                if (mAdapter != null) {
                    mAdapter.downloadFinish(id);
                    mAdapter.notifyDataSetChanged();
                }

            } else if (action.equals("update_progress")) {
                if (mAdapter != null) {
                    // Missing current_bytes is reported as 0.
                    long currentByte = intent.getLongExtra("current_bytes", 0);
                    mAdapter.updateProgress(id, currentByte);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Every reload broadcast restarts the loader, also while the activity is paused, since it
     * stays registered until onDestroy.
     */
    class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reStartLoader();
        }
    }
}
