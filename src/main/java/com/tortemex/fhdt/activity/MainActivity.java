/*
 * Runs the app's three-page home screen. A ViewPager filled by MainPagerAdapter and linked to a
 * tab indicator opens on page 1. onCreate stores the first-launch time, resolves the page
 * fragments, asks for the start-page image, registers a receiver for "exit_timer" broadcasts and,
 * when logged in, reports a token; onDestroy undoes these registrations and clears the fields. A
 * new Intent can pick a page through KEY_INDEX or, with APP_EXIT, stop playback and finish.
 * Selecting page 0 refreshes the logged-in user's profile, and the overflow popup shows menu
 * entries plus a countdown that the exit-timer broadcast keeps current.
 */
package com.tortemex.fhdt.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FMRequest;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.lanrivan.migumusiclist.MiguPreferenceUtils;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.adapter.FragmentTagStatePagerAdapter;
import com.tortemex.fhdt.event.ShowMarketDialogEvent;
import com.tortemex.fhdt.fragment.CategoryFragment;
import com.tortemex.fhdt.fragment.MainFragment;
import com.tortemex.fhdt.fragment.MineFragment;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.model.Version;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.StartPage;
import com.tortemex.fhdt.service.DownloadIntentService;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.ExitTimer;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.MarketDialogHelper;
import com.tortemex.fhdt.toolbox.OnPlayClickListener;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.useraction.CommentAction;
import com.tortemex.fhdthy.R;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CustomTabPageIndicator;

import de.greenrobot.event.EventBus;

public class MainActivity extends MiniPlayBaseActivity implements IndicatorListener, OnPlayClickListener, View.OnClickListener {

    /**
     * Int Intent extra naming the page to show; setCurrentIndex treats a missing extra, read as
     * -1, as "keep the current page".
     */
    public static final String KEY_INDEX = "key_index";

    private static final String TAG = "MainActivity";
    /**
     * Boolean Intent extra; when true in onNewIntent, playback stops, the exit timer is cancelled,
     * local stats are sent and the activity finishes.
     */
    public static final String APP_EXIT = "appExit";
    private ViewPager mViewpager;
    private CustomTabPageIndicator mIndicator;

    /**
     * Fragment tags; getTag maps positions 0, 1 and 2 to MINE, MAIN and CATEGORY, and
     * initFragments looks them up to reuse fragments the FragmentManager restored.
     */
    private static final String MAIN = "main";
    private static final String CATEGORY = "category";
    private static final String MINE = "mine";

    /**
     * Page fragments for positions 0, 1 and 2; initFragments sets them and getItem returns them,
     * so they must be set before the adapter is attached.
     */
    private Fragment mine;
    private Fragment main;
    private Fragment category;
    /**
     * Built on the first showPopup call and reused on later calls; popupView is inflated only
     * once.
     */
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * Set on each showPopup and nulled by dismissPopup; notifyRemainTimer does nothing while it is
     * null.
     */
    private TextView remainTimer;
    private ExitBroadCast broadCast;

    /**
     * Held so getUserInfo can cancel a request still pending before starting a new one.
     */
    private FMRequest getUserInfoRequest;
    /**
     * Anchor view below which the overflow popup drops down.
     */
    private View popup_owner;

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        // Any swipe puts the indicator and the mini player back at translation 0, so a collapsed
        // header shows again while the user changes pages.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            ViewHelper.setTranslationY(mIndicator, 0);
            ViewHelper.setTranslationY(getMiniPlayView(), 0);
        }

        // Page 0 is the MINE page; each time it is selected the profile is fetched again from the
        // server.
        @Override
        public void onPageSelected(int index) {
            if(index == 0) {
                getUserInfo();
            }
        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // 指示器已完全收起时保持收起，否则复位
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
        // The indicator is seen as fully collapsed when it is moved up by its height minus a 3dp
        // strip that stays visible.
        int indicatorHeight = QuickReturnUtils.dp2px(this, 3);
        // Example: if the header is 96px and 3dp is 6px, headerTranslation is -96 + 6 = -90.
        int headerTranslation = -headerHeight + indicatorHeight;
        // The float translation is cut to int before the comparison, so only an exact collapsed
        // position, e.g. -90, is kept; any other value animates back to 0 over 100 ms.
        if(headerTranslation == (int) mIndicator.getTranslationY()) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(mIndicator, "translationY", mIndicator.getTranslationY(), headerTranslation);
            anim.setDuration(100);
            anim.start();
        } else {
            ObjectAnimator anim = ObjectAnimator.ofFloat(mIndicator, "translationY", mIndicator.getTranslationY(), 0);
            anim.setDuration(100);
            anim.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this Intent rather than the one that first
        // started the activity.
        setIntent(intent);
        if(intent.getBooleanExtra(APP_EXIT, false)) {
            // Exit order: stop the player service, cancel the exit timer, send local statistics,
            // clear the comment icon cache, then finish.
            PlayController.stopPlayService();
            ExitTimer.getInstance().cancelTimer(true);
            IfengStatistic.sendLocalStat();
            CommentAction.clearCommentUsericonCache();
            finish();
        }
        // This still runs on the exit path, after finish() has been called.
        setCurrentIndex(intent);
    }

    private void setCurrentIndex(Intent intent) {
        // -1 is the default when KEY_INDEX is absent; any other value is passed on to the
        // ViewPager unchanged.
        int index = intent.getIntExtra(KEY_INDEX, -1);
        if(index != -1) {
            mViewpager.setCurrentItem(index);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed for onEventMainThread to receive ShowMarketDialogEvent; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        MarketDialogHelper.addStartTimes();
        MiguPreferenceUtils.load(this);

        // 首次进入设置标示
        if(DictionaryUtils.getInstance().getLong(getString(R.string.key_first_in)) == 0) {
            // 把秒存下来
            DictionaryUtils.getInstance().putLong(getString(R.string.key_first_in), System.currentTimeMillis() / 1000);
        }
        initActionBar();
        setContentView(R.layout.activity_main);

        // Must run before setAdapter, because the adapter's getItem returns the fields this call
        // fills.
        initFragments(savedInstanceState);

        mViewpager = (ViewPager) findViewById(R.id.activity_main_viewpager);

        // With three pages, a limit of 2 keeps every page alive from any position, so switching
        // tabs does not recreate fragments.
        mViewpager.setOffscreenPageLimit(2);
        mViewpager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        mIndicator = (CustomTabPageIndicator) findViewById(R.id.activity_main_indicator);
        mIndicator.setViewPager(mViewpager);
        // Opens on page 1 (MAIN). The listener is attached only afterwards, so this first
        // selection does not trigger getUserInfo.
        mViewpager.setCurrentItem(1);
        mIndicator.setCurrentItem(1);
        mIndicator.setOnPageChangeListener(mPageChangeListener);

        // The start-page request and the receiver registration are paired with
        // cancelPendingRequests(TAG) and unregister in onDestroy.
        getStartPage();
        register();

        // 根据Intent切换到指定页
        setCurrentIndex(getIntent());

        reportingToken_610();

    }

    /**
     * Sent only when logged in; the reply is only logged and no error listener is given.
     */
    private void reportingToken_610() {
        if(AccountHelper.isLogined()) {
            RequestTool.reportingToken_610(new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d("reportingToken_610", "reportingToken_610 response is " + response);
                }

            }, null, "reportingToken_610");
        }
    }

    /**
     * Inflates the action bar layout, hands it to initTopBar, then wires the overflow and search
     * buttons to onClick and keeps the popup anchor.
     */
    private void initActionBar() {
        View customView = LayoutInflater.from(this).inflate(R.layout.actionbar_main, null);
        initTopBar(customView);
        findViewById(R.id.actionbar_more).setOnClickListener(this);
        popup_owner = findViewById(R.id.popup_owner);
        findViewById(R.id.actionbar_search).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // 右侧菜单
            case R.id.actionbar_more:
                showPopup();
                break;
            case R.id.actionbar_search:
                ActivityHelper.toSearch(this);
                break;
            default:
                break;
        }
    }

    /**
     * Serves the three fixed pages held in the activity's fields, tagged by getTag.
     */
    class MainPagerAdapter extends FragmentTagStatePagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public String getTag(int pos) {
            // getCount is 3, so only positions 0 to 2 are asked for; any other position would get
            // tag "" and a null fragment.
            return pos == 0 ? MINE : pos == 1 ? MAIN : pos == 2 ? CATEGORY : "";
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? mine : position == 1 ? main : position == 2 ? category : null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 gets the category title.
            return position == 0 ? getString(R.string.title_mine) : position == 1 ? getString(R.string.title_main) : getString(R.string.title_category);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every page as changed whenever
            // notifyDataSetChanged is called, so all pages are rebuilt.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    /**
     * After the activity is recreated, the FragmentManager already holds fragments under these
     * tags; reusing them keeps a second instance from being created. New ones are made only when
     * the lookup returns null.
     */
    private void initFragments(Bundle savedInstanceState) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(MINE);
        if(f == null) {
            f = new MineFragment();
        }
        mine = f;
        f = getSupportFragmentManager().findFragmentByTag(MAIN);
        if(f == null) {
            f = new MainFragment();
        }
        main = f;
        f = getSupportFragmentManager().findFragmentByTag(CATEGORY);
        if(f == null) {
            f = new CategoryFragment();
        }
        category = f;
    }

    /**
     * Returns the tab indicator to IndicatorListener callers.
     */
    @Override
    public View getIndicator() {
        return mIndicator;
    }

    /**
     * Does nothing when there is no user id. On success it copies the fresh profile onto the
     * stored login user, saves it and broadcasts "update_login_state" with login=true.
     */
    private void getUserInfo() {
        String userId = AccountHelper.getUserId();
        if(!TextUtils.isEmpty(userId)) {
            if(getUserInfoRequest != null) {
                getUserInfoRequest.cancel();
            }
            getUserInfoRequest = RequestTool.getHeaderDetail(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, " user info update response = " + response);
                    // An empty body is ignored, because parsing it would fail.
                    if(!TextUtils.isEmpty(response)) {
                        // 否则数据为空,会出错
                        FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                        if(br != null && RequestTool.httpResponseSuccess(br.getCode())) {
                            User temp = JsonTool.parseObject(br.getData().toString(), User.class);
                            if(temp != null) {
                                User loginUser = AccountHelper.getLoginUser();
                                if(loginUser != null) {
                                    loginUser.setFollowNum(temp.getFollowNum());
                                    loginUser.setHeadImgUrl(temp.getHeadImgUrl());
                                    loginUser.setUserIntro(temp.getUserIntro());
                                    loginUser.setIsVip(temp.getIsVip());
                                    // The nickname is copied only when it is non-empty, so an
                                    // empty server value keeps the stored name; every other field
                                    // is copied as received.
                                    String nickName = temp.getNickName();
                                    if(!TextUtils.isEmpty(nickName)) {
                                        loginUser.setNickName(nickName);
                                    }
                                    loginUser.setUserId(temp.getUserId());
                                    loginUser.setFansNum(temp.getFansNum());
                                    loginUser.setUserBackgroundUrl(temp.getUserBackgroundUrl());
                                    // Saving comes before the broadcast, so receivers that read
                                    // the stored user see the new values.
                                    loginUser.saveToPreference();
                                    Intent intent = new Intent("update_login_state");
                                    intent.putExtra("login", true);
                                    sendBroadcast(intent);
                                }
                            }
                        }
                    }
                }
            }, null, TAG, userId, userId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregister();
        // Cancels every request sent with TAG: user info, start page and version check. The token
        // report uses its own tag and is not cancelled here.
        FMApplication.getAppContext().cancelPendingRequests(TAG);
        FMApplication.isshowwifibox = false;
        mViewpager = null;
        mIndicator = null;
        main = null;
        mine = null;
        category = null;
        mPageChangeListener = null;
        // The handler is static and shared; this clears every pending runnable on it, including
        // delayed market-dialog posts.
        handler.removeCallbacksAndMessages(null);
        MiguPreferenceUtils.setMiguInit(false);
    }

    @SuppressWarnings("unused")
    private void checkUpdate() {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(!TextUtils.isEmpty(response)) {
                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    if(br != null && br.getCode() == 0) {
                        Version version = JsonTool.parseObject(br.getData().toString(), Version.class);
                        if(version != null && version.getIsCurrent().equals("2")) {
                            showUpdateDialog(version.getDownloadurl());
                            DictionaryUtils.getInstance().putBoolean("key_new_version", true);
                        }
                    } else if(br != null && RequestTool.shouldRefreshToken(br.getCode())) {
                        RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if(success) {
                                    checkUpdate();
                                }
                            }
                        };
                        RequestTool.refreshToken(tokenListener);
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
        RequestTool.checkVersion(listener, errorListener, TAG);
    }

    private void showUpdateDialog(final String downloadurl) {
        // The reply can arrive after the activity is gone; the dialog is skipped once isDestroy()
        // reports true.
        if(isDestroy()) {
            return;
        }

        new AlertDialog.Builder(this).setTitle(R.string.version_update_title).setMessage(R.string.version_is_update)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityHelper.startDownloadPackage(getApplicationContext(), downloadurl);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.wait, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void getStartPage() {
        // On success with an image URL, DownloadIntentService is started to cache it. On success
        // with an empty URL, or on a failure code, "last_start_ad_url" is removed. A null parsed
        // page or an empty response changes nothing.
        RequestTool.getStartPage(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(!TextUtils.isEmpty(response)) {
                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    if(br != null) {
                        int code = br.getCode();
                        if(RequestTool.httpResponseSuccess(code)) {
                            StartPage sp = JsonTool.parseObject(br.getData().toString(), StartPage.class);
                            // 不为空 成功则更新封面图片 缓存
                            if(sp != null && !TextUtils.isEmpty(sp.getImg1134_750())) {
                                Intent intent = new Intent(MainActivity.this, DownloadIntentService.class);
                                intent.putExtra("url", sp.getImg1134_750());
                                startService(intent);
                            } else if(sp != null && TextUtils.isEmpty(sp.getImg1134_750())) {
                                // 图片地址为空时，删掉旧的记录
                                DictionaryUtils.getInstance().remove("last_start_ad_url");
                            }
                        } else {
                            DictionaryUtils.getInstance().remove("last_start_ad_url");
                        }
                    }
                }
            }
        }, null, TAG);
    }

    @Override
    public void updatePlayStatus(int playStatus) {
        // Also forwards the status to the MAIN fragment, cast to MainFragment, when it is set.
        super.updatePlayStatus(playStatus);
        if(main != null) {
            ((MainFragment) main).updatePlayStatus(playStatus);
        }
    }

    @Override
    public void onBackPressed() {
        // 返回键改为后台运行
        moveTaskToBack(true);
    }

    private void showPopup() {
        boolean logined = AccountHelper.isLogined();

        // The login row is hidden when logged in, so the height drops from 288dp to 240dp; it is
        // applied on every call because the login state can change between showings.
        int heightdp = 288;
        if(logined) {
            heightdp = 240;
        }

        if(popupWindow == null) {
            if(popupView == null) {
                popupView = getLayoutInflater().inflate(R.layout.main_menu, null);
            }
            int height = QuickReturnUtils.dp2px(this, heightdp);
            int width = QuickReturnUtils.dp2px(this, 195);
            popupWindow = new PopupWindow(popupView, width, height);
            ColorDrawable cd = new ColorDrawable(getResources().getColor(io.vov.vitamio.R.color.transparent));
            popupWindow.setBackgroundDrawable(cd);
        }

        popupWindow.setHeight(QuickReturnUtils.dp2px(this, heightdp));

        TextView menu_login = (TextView) popupView.findViewById(R.id.menu_login);
        // The login row's visibility and every listener below are set again on each call, so a
        // reused popup reflects the current login state.
        if(logined) {
            menu_login.setVisibility(View.GONE);
        } else {
            menu_login.setVisibility(View.VISIBLE);
            menu_login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    ActivityHelper.login(MainActivity.this);
                }
            });
        }

        popupView.findViewById(R.id.menu_exit_timer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopup();
                UmengProxy.onExitEvent("我的FM");
                ActivityHelper.toExitTimer(MainActivity.this);
            }
        });

        popupView.findViewById(R.id.menu_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                ActivityHelper.toMessage(MainActivity.this);
            }
        });

        popupView.findViewById(R.id.menu_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                UmengProxy.onEvent("Feedback_click");
                ActivityHelper.toFeedBack(MainActivity.this);
            }
        });

        popupView.findViewById(R.id.menu_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                UmengProxy.onEvent("H_more_set");
                ActivityHelper.toSetting(MainActivity.this);
            }
        });

        popupView.findViewById(R.id.menu_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                UmengProxy.onEvent("H_more_exit");
                ActivityHelper.exit();
            }
        });

        // 设置剩余时间
        remainTimer = (TextView) popupView.findViewById(R.id.timer_remain);
        notifyRemainTimer();

        // 设置消息提示数字
        TextView messageNum = (TextView) popupView.findViewById(R.id.message_number);
        // A count of 0 uses INVISIBLE, which keeps the badge's space in the layout.
        int num = DictionaryUtils.getInstance().getInt("message_number");
        if(num == 0) {
            messageNum.setVisibility(View.INVISIBLE);
        } else {
            messageNum.setVisibility(View.VISIBLE);
            messageNum.setText(String.valueOf(num));
        }

        // Together with the background drawable set when the popup is created, outside-touchable
        // and focusable let a tap outside the popup dismiss it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAsDropDown(popup_owner);
        popupWindow.update();
    }

    /**
     * Shows the exit timer's remaining time, cut to int and formatted, when it is above 0;
     * otherwise it hides and empties the label.
     */
    private void notifyRemainTimer() {
        if(remainTimer != null) {
            if(ExitTimer.getInstance().getRemainTime() > 0) {
                remainTimer.setVisibility(View.VISIBLE);
                remainTimer.setText(TimeUtil.convertTimeToPlayerShow((int) ExitTimer.getInstance().getRemainTime()));
            } else {
                remainTimer.setVisibility(View.GONE);
                remainTimer.setText("");
            }
        }
    }

    /**
     * Dismisses the popup only if it is showing, then always drops remainTimer so later broadcasts
     * stop touching the label.
     */
    private void dismissPopup() {
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        remainTimer = null;
    }

    /**
     * Listens for "exit_timer" broadcasts so the popup's countdown label updates while it is set;
     * paired with unregister in onDestroy.
     */
    private void register() {
        broadCast = new ExitBroadCast();
        IntentFilter filter = new IntentFilter("exit_timer");
        registerReceiver(broadCast, filter);
    }

    private void unregister() {
        // broadCast must still be registered here; calling this twice would pass null the second
        // time.
        unregisterReceiver(broadCast);
        broadCast = null;
    }

    private class ExitBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            notifyRemainTimer();
        }

    }

    @Override
    public void onListenerPlayClick(PlayList playList, boolean startPlayerActivity, boolean pauseCurrent, RecordV record) {
        onPlayClick(playList, startPlayerActivity, pauseCurrent, record);
        ViewHelper.setTranslationY(mIndicator, 0);
        ViewHelper.setTranslationY(getMiniPlayView(), 0);
    }

    @Override
    public void onListenerPlayClick(PlayList playList, boolean startPlayerActivity, boolean pauseCurrent, RecordV record, int programid, String isYss) {
        onPlayClick(playList, startPlayerActivity, pauseCurrent, record, programid, isYss);
        ViewHelper.setTranslationY(mIndicator, 0);
        ViewHelper.setTranslationY(getMiniPlayView(), 0);
    }

    /**
     * EventBus calls this on the main thread. The market dialog is shown 10000 ms later, and only
     * if the activity has not been destroyed by then.
     */
    public void onEventMainThread(ShowMarketDialogEvent event) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!isDestroy()) {
                    MarketDialogHelper.showMarketDilaog(getSupportFragmentManager());
                }
            }
        }, 10000);
    }

    /**
     * Static, so it is shared by all instances of this activity; onDestroy removes all its pending
     * callbacks.
     */
    private static Handler handler = new Handler();

}
