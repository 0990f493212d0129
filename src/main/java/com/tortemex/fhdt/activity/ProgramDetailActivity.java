/*
 * Shows one program's detail page: a cover header with a two-page pager for the subscriber count
 * and the description, a compere row, and a paged list of the program's audios under a top bar
 * that fades in as the header scrolls away. onCreate registers three broadcast receivers, builds
 * the headers and starts two independent requests. getProgramDetail fills mProgram and the header
 * through parseDataAndDisplay, while getProgramSingle fetches page mCurrentPage in mOrder and
 * parseDataAndDisplaySingle merges it into mItemList, which MyAdapter renders. Row taps build a
 * PlayList for onPlayClick, and expand taps go through myHandler to animate row footers. onDestroy
 * unregisters the receivers, cancels requests tagged TAG and clears pending handler messages.
 */
package com.tortemex.fhdt.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.animation.ViewExpandAnimation;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.notification.FMNotification;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.GetProgramDetailListener;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.util.CropSquareTransformation;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdt.view.WrapperView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.quanqi.circularprogress.CircularProgressView;

/**
 * 专辑详情
 */
public class ProgramDetailActivity extends TouchEventBaseActivity implements
        AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {
    /**
     * Both receivers are registered in onCreate, for "action_reload_favorite" and
     * "action_add_download", and unregistered in onDestroy.
     */
    private BaseActivity.ReLoadUserActionReceiver receiver;
    private BaseActivity.AddDownloadReceiver adReceiver;
    /**
     * Handles "update_finish" and "action_player_fav_command"; see DownloadReceiver at the end of
     * this class.
     */
    private DownloadReceiver download;
    private static final String TAG = "ProgramDetailActivity";
    /**
     * One favorite flag shared by every row's heart icon, not one per audio. It is refreshed from
     * FavoriteAction when a row's expand or heart is tapped, and set from the player broadcast in
     * DownloadReceiver.
     */
    private boolean audioFavorited;
    private AbsListView.OnScrollListener scrollListener;
    /**
     * Current alpha of the top bar background and title, 0 to 255. It starts at 0 so the bar is
     * invisible over the cover. setBarAlpha writes views only when this value changes.
     */
    private int mAlpha = 0;

    private ViewPager mViewPager;
    private MyViewPagerAdapter mAdapter;
    /**
     * mBar1 is the bar whose background alpha fades. mBar2 holds copies of the header2 controls
     * and is shown only while the bar is fully opaque.
     */
    private View mBar1;
    private View mBar2;
    private RelativeLayout mMoreContent;
    private ImageView mClose;
    private RelativeLayout mChangeView;
    /**
     * Wraps mChangeView so its height can be set directly; scrollDown, scrollUp and touchUp
     * stretch it and shrink it back.
     */
    private WrapperView mWrapperChangeView;
    /**
     * The two pager pages; onPageScrolled ties their background alpha to the swipe offset.
     */
    RelativeLayout view1;
    RelativeLayout view2;
    private TextView mSubscribeNumber;
    private ImageView mIcon;
    private TextView mContent;
    private TextView mTotalNumber;
    private TextView mTotalDownload;
    private TextView mSort;
    private TextView ugc_user;
    private TextView tv_ugcUser;
    private LoadMoreListView mListView;
    private MyAdapter mMyAdapter;
    private ImageView mLeftDot;
    private ImageView mRightDot;
    private ImageView mSubscribe;
    private CircularProgressView loading;

    /**
     * Width of mContent in pixels, or -1 until the first pre-draw measures it. It is compared with
     * mContentFullWidth to decide whether to show mMore.
     */
    private int mContentWidth;
    private TextView mContent2;

    /**
     * Pixel width of the whole description drawn on one line, or -1 until the detail response is
     * parsed.
     */
    private int mContentFullWidth;
    private ImageView mMore;

    /**
     * Copies inside mBar2 that mirror the header2 sort, download and count views; each pair gets
     * the same text and the same click behavior.
     */
    private TextView mSortCopy;
    private TextView mTotalDownloadCopy;
    private TextView mTotalNumberCopy;

    private RoundedImageView compere_icon;
    private TextView compere_name;
    private View horizontal_divider;

    private View header1;
    private View header2;

    /**
     * 1-based page of the audio list. onLoadMore increments it before a "more" request, each
     * failed "more" request decrements it again, and any other request type resets it to 1.
     */
    private int mCurrentPage = 1;
    private String mProgramId;
    /**
     * Sort order sent with the list request; the sort buttons switch it between the DEFAULT and
     * RESERVE constants.
     */
    private String mOrder = Const.PROGRAM_ORDER_TYPE_DEFAULT;

    /**
     * Index in mItemList of the row whose footer is open, or -1 for none. It is static, so all
     * instances share it, and onDestroy resets it so the next page opens with every row closed.
     */
    private static int mOpenItem = -1;
    /**
     * Audios loaded so far, in the order the server returned for mOrder. MyAdapter reads this list
     * directly, and ListView position = index + 2 because of the two header views.
     */
    private ArrayList<DemandAudio> mItemList = new ArrayList<DemandAudio>();

    /**
     * Pager pages in fixed order: index 0 is view1 with the subscriber count, index 1 is view2
     * with the description. onPageSelected relies on this order.
     */
    private ArrayList<RelativeLayout> mListViewPager = new ArrayList<RelativeLayout>();

    private RelativeLayout layout_compere;

    /**
     * Message codes for myHandler: EXPAND toggles a row footer, PLAYANI starts a row's playing
     * animation.
     */
    private static final int EXPAND = 99;
    private static final int PLAYANI = 100;
    private Program mProgram;
    /**
     * RecordV taken from the "key_recordv" extra. onItemClick calls setmOrder on it and the
     * comment button passes it on, so a row tap needs the extra to have been supplied.
     */
    private RecordV mRecordV;
    /**
     * handleMessage returns without work once getOwner yields null, so delayed messages do not
     * touch a finished activity.
     */
    private final ProgramDetailActivityHandler myHandler = new ProgramDetailActivityHandler(this);

    /**
     * Runs row footer toggles and playing animations on the main thread for the list views.
     */
    private static class ProgramDetailActivityHandler extends WeakHandler<ProgramDetailActivity> {
        public ProgramDetailActivityHandler(ProgramDetailActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgramDetailActivity owner = getOwner();
            if (owner == null) {
                return;
            }

            // EXPAND first closes every footer that is visible on screen and resets its hint
            // arrow, so at most one row is open after the tap.
            switch (msg.what) {
                case EXPAND:
                    for (int i = 0; i < owner.mListView.getChildCount(); i++) {
                        View item = owner.mListView.getChildAt(i);
                        View footer = item.findViewById(R.id.footer);
                        ImageView expandHint = (ImageView) item
                                .findViewById(R.id.expandhint);
                        if (footer != null && footer.getVisibility() == View.VISIBLE) {
                            footer.startAnimation(new ViewExpandAnimation(footer));
                            expandHint.setImageResource(R.drawable.expand);

                        }
                    }
                    // msg.obj is the tapped row's footer. If it was visible, this tap closes the
                    // open row, so no row stays marked open.
                    View view = (View) msg.obj;
                    if (view.getVisibility() == View.VISIBLE) {
                        mOpenItem = -1;
                    } else {
                        // Opening a row: its child index is mOpenItem - first + 2, the 2 covering
                        // the header views. For example, with mOpenItem 5 and first visible
                        // position 3, child 4 is ListView position 7, which is item 5 + 2 headers.
                        int first = owner.mListView.getFirstVisiblePosition();
                        View item = owner.mListView.getChildAt(mOpenItem - first + 2);
                        ImageView expandHint = (ImageView) item
                                .findViewById(R.id.expandhint);
                        ImageView favorite = (ImageView) item.findViewById(R.id.favorite);
                        // audioFavorited was refreshed for this audio by the expand click just
                        // before the message was sent.
                        int res = owner.audioFavorited ? R.drawable.ic_fav_yes : R.drawable.favbig;
                        favorite.setImageResource(res);
                        expandHint.setImageResource(R.drawable.expand_red);
                    }

                    // The tapped footer is animated in both the opening and the closing case.
                    view.startAnimation(new ViewExpandAnimation(view));
                    break;
                // The playing indicator's frame animation is started here, from a message posted
                // by getView, so it starts after getView has returned the row.
                case PLAYANI:
                    ImageView play = (ImageView) msg.obj;
                    AnimationDrawable ani = (AnimationDrawable) play.getBackground();
                    ani.start();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Pause and resume are reported to the analytics agent in pairs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_detail_main);
        // -1 marks both widths as not yet known; the first pre-draw and the detail response fill
        // them in either order.
        mContentWidth = -1;
        mContentFullWidth = -1;
        receiver = new BaseActivity.ReLoadUserActionReceiver();
        IntentFilter filter = new IntentFilter("action_reload_favorite");
        registerReceiver(receiver, filter);
        adReceiver = new BaseActivity.AddDownloadReceiver();
        IntentFilter filter1 = new IntentFilter("action_add_download");
        registerReceiver(adReceiver, filter1);

        download = new DownloadReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("update_finish");
        filter2.addAction("action_player_fav_command");
        registerReceiver(download, filter2);

        // The base top bar is hidden; this layout's own back, title and share views are bound to
        // the inherited fields instead.
        hideTopBar();
        mActionBarBack = (ImageView) findViewById(R.id.back);
        mActionBarBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mActionBarBack click");
                finish();
            }
        });

        // The share SDK is initialized here, before any share button can be tapped.
        ShareSDK.initSDK(this);

        mActionBarTitle = (TextView) findViewById(R.id.title);
        mActionBarShare = (ImageView) findViewById(R.id.share);
        // Taps are ignored until the detail response has set mProgram. The 194 px image is
        // preferred, with the program logo as the fallback.
        mActionBarShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mActionBarShare click");
                if (null == mProgram) {
                    return;
                }
                String imageurl = mProgram.getImg194_194();
                if (TextUtils.isEmpty(imageurl)) {
                    imageurl = mProgram.getProgramLogo();
                }
                share("share_program", mProgram.getProgramName(), null,
                        imageurl, builderShareUrl(mProgramId), "", "", "");
            }
        });

        mBar1 = (View) findViewById(R.id.bar1);
        // The bar background and title text start at alpha mAlpha, which is 0, so both are
        // transparent over the cover.
        mBar1.setBackgroundColor(Color.parseColor("#e84842"));
        mBar1.getBackground().setAlpha(mAlpha);
        mActionBarTitle.setTextColor(Color.argb(mAlpha, 255, 255, 255));
        mBar2 = (View) findViewById(R.id.bar2);

        // mRecordV is read before the requests start so later row taps can pass it to the player.
        getRecordV(getIntent());

        // The "id" extra is sent as a string in both requests and parsed with Integer.valueOf for
        // subscription checks, so those checks need it to be numeric.
        mProgramId = getIntent().getStringExtra("id");
        Log.d(TAG, "mProgramId = " + mProgramId);

        // Both requests run in parallel and may complete in any order, which is why later handlers
        // check mProgram and the measured widths. The list response hides the loading spinner.
        getProgramDetail();
        getProgramSingle("get");

        loading = (CircularProgressView) findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        mListView = (LoadMoreListView) findViewById(R.id.listview);
        mListView.setOnLoadMoreListener(this);
        // Both headers are inflated without a parent; they become list headers below.
        header1 = LayoutInflater.from(this).inflate(
                R.layout.program_detail_header1, null);

        header2 = LayoutInflater.from(this).inflate(
                R.layout.program_detail_header2, null);

        header1.setTag("header1");
        mIcon = (ImageView) header1.findViewById(R.id.icon);

        mViewPager = (ViewPager) header1.findViewById(R.id.viewpager);
        mChangeView = (RelativeLayout) header1.findViewById(R.id.change);
        mLeftDot = (ImageView) header1.findViewById(R.id.left);
        mRightDot = (ImageView) header1.findViewById(R.id.right);
        mSubscribe = (ImageView) header1.findViewById(R.id.subscribe);
        // Toggles the subscription for the current user. In both branches the button slides out by
        // its own width over 300 ms, swaps its image at the end of the slide-out, then slides back
        // in over 300 ms. Unsubscribing needs only mProgramId; subscribing needs the loaded
        // mProgram.
        mSubscribe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SubscribeAction.isProgramSubscribed(
                        AccountHelper.getUserId(),
                        Integer.valueOf(mProgramId))) {
                    SubscribeAction.deleteSubscribe(Integer
                            .valueOf(mProgramId));
                    // The width is read at click time, so the button must already be laid out for
                    // the slide to move it.
                    int width = mSubscribe.getWidth();
                    ObjectAnimator in = ObjectAnimator.ofFloat(mSubscribe,
                            "translationX", 0, width);
                    in.setDuration(300);
                    // The image is swapped only when the slide-out ends, while the button is out
                    // of place.
                    in.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            mSubscribe
                                    .setBackgroundResource(R.drawable.ic_player_subscribe_no);
                        }

                        @Override
                        public void onAnimationCancel(final Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(final Animator animation) {
                        }
                    });
                    ObjectAnimator out = ObjectAnimator.ofFloat(mSubscribe,
                            "translationX", width, 0);
                    out.setDuration(300);
                    // play(out).after(in) makes the return slide start when the slide-out ends.
                    AnimatorSet as = new AnimatorSet();
                    as.play(in);
                    as.play(out).after(in);
                    as.start();
                } else {
                    // Uses mProgram, so nothing happens until the detail response arrives.
                    if (mProgram == null) {
                        return;
                    }
                    // Analytics event, then the subscription is stored from the full Program
                    // object.
                    UmengProxy.onSubscribeEvent("节目详情");
                    SubscribeAction.addSubscribe(mProgram);
                    int width = mSubscribe.getWidth();
                    ObjectAnimator in = ObjectAnimator.ofFloat(mSubscribe,
                            "translationX", 0, width);
                    in.setDuration(300);
                    in.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            mSubscribe
                                    .setBackgroundResource(R.drawable.ic_player_subscribe_yes);
                        }

                        @Override
                        public void onAnimationCancel(final Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(final Animator animation) {
                        }
                    });
                    ObjectAnimator out = ObjectAnimator.ofFloat(mSubscribe,
                            "translationX", width, 0);
                    out.setDuration(300);
                    AnimatorSet as = new AnimatorSet();
                    as.play(in);
                    as.play(out).after(in);
                    as.start();
                }

            }
        });

        // header2 and mBar2 use the same view ids, so the same lookups find each original and its
        // copy.
        mSort = (TextView) header2.findViewById(R.id.sort);
        mTotalDownload = (TextView) header2.findViewById(R.id.totaldownload);
        mTotalNumber = (TextView) header2.findViewById(R.id.totalnum);
        horizontal_divider = header2.findViewById(R.id.horizontal_divider);
        layout_compere = (RelativeLayout) header2
                .findViewById(R.id.layout_compere);
        compere_icon = (RoundedImageView) header2
                .findViewById(R.id.compere_icon);
        compere_name = (TextView) header2.findViewById(R.id.compere_name);
        mSortCopy = (TextView) mBar2.findViewById(R.id.sort);
        mTotalDownloadCopy = (TextView) mBar2.findViewById(R.id.totaldownload);
        mTotalNumberCopy = (TextView) mBar2.findViewById(R.id.totalnum);

        // The wrapper starts from a resting height of screenWidth * mScale, and the view is then
        // set to 0.65 of the screen width. touchUp animates back to the resting height whenever
        // the view is taller.
        mWrapperChangeView = new WrapperView(mChangeView, screenWidth,
                (int) (screenWidth * mScale));
        mWrapperChangeView.setHeight((int) (screenWidth * 0.65));

        // The headers are added before any adapter is set; older ListView versions accept
        // addHeaderView only before setAdapter, and the adapter is attached later in
        // parseDataAndDisplaySingle.
        mListView.addHeaderView(header1);
        mListView.addHeaderView(header2);

        // Both download-all views, in header2 and in the sticky bar copy, run the same
        // batchDownlaod.
        mTotalDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mTotalDownload click");
                batchDownlaod();
            }
        });
        mTotalDownloadCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mTotalDownload click");
                batchDownlaod();
            }
        });

        // Flips mOrder and puts the matching arrow drawable on both sort views. setBounds is
        // needed because setCompoundDrawables draws with the drawable's own bounds. The list is
        // then reloaded from page 1 with "get", which replaces mItemList on success.
        mSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mSort click");
                if (mOrder.equals(Const.PROGRAM_ORDER_TYPE_RESERVE)) {
                    mOrder = Const.PROGRAM_ORDER_TYPE_DEFAULT;

                    Drawable drawable = getResources().getDrawable(
                            R.drawable.order_down);
                    assert drawable != null;
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight()); //设置边界
                    mSort.setCompoundDrawables(drawable, null, null, null); //画在左边
                    mSortCopy.setCompoundDrawables(drawable, null, null, null);

                } else {
                    mOrder = Const.PROGRAM_ORDER_TYPE_RESERVE;
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.order_up);
                    assert drawable != null;
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight()); //设置边界
                    mSort.setCompoundDrawables(drawable, null, null, null); //画在左边
                    mSortCopy.setCompoundDrawables(drawable, null, null, null);

                }
                getProgramSingle("get");
                UmengProxy.onEvent("albumdetails_sort");
            }
        });
        // Same behavior as mSort's listener; both copies must stay in step so the header and the
        // bar show the same order.
        mSortCopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mSort click");
                if (mOrder.equals(Const.PROGRAM_ORDER_TYPE_RESERVE)) {
                    mOrder = Const.PROGRAM_ORDER_TYPE_DEFAULT;

                    Drawable drawable = getResources().getDrawable(
                            R.drawable.order_down);
                    assert drawable != null;
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight()); //设置边界
                    mSort.setCompoundDrawables(drawable, null, null, null); //画在左边
                    mSortCopy.setCompoundDrawables(drawable, null, null, null);

                } else {
                    mOrder = Const.PROGRAM_ORDER_TYPE_RESERVE;
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.order_up);
                    assert drawable != null;
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight()); //设置边界
                    mSort.setCompoundDrawables(drawable, null, null, null); //画在左边
                    mSortCopy.setCompoundDrawables(drawable, null, null, null);

                }
                getProgramSingle("get");
                UmengProxy.onEvent("albumdetails_sort");
            }
        });

        view1 = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.program_detail_viewpage0, null);

        // view1's background starts fully transparent, matching onPageScrolled at offset 0 on page
        // 0.
        view1.getBackground().setAlpha(0);

        view2 = (RelativeLayout) LayoutInflater.from(this).inflate(
                R.layout.program_detail_viewpage1, null);

        mListViewPager.add(view1);
        mListViewPager.add(view2);

        mSubscribeNumber = (TextView) view1.findViewById(R.id.number);
        mContent = (TextView) view2.findViewById(R.id.content);

        // mContent2, mMoreContent, tv_ugcUser and mClose live in the activity layout as a
        // full-description overlay. mMore toggles it, and mClose, a tap on the overlay or the back
        // key hides it.
        mContent2 = (TextView) findViewById(R.id.content2);

        mMoreContent = (RelativeLayout) findViewById(R.id.morecontent);

        tv_ugcUser = (TextView) findViewById(R.id.tv_ugcUser);
        ugc_user = (TextView) view2.findViewById(R.id.ugc_user);

        mMore = (ImageView) view2.findViewById(R.id.more);

        mClose = (ImageView) findViewById(R.id.close);

        mMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMoreContent
                        .setVisibility(mMoreContent.getVisibility() == View.VISIBLE ? View.GONE
                                : View.VISIBLE);
            }
        });
        mClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMoreContent.setVisibility(View.GONE);
            }
        });
        mMoreContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMoreContent.setVisibility(View.GONE);
            }
        });

        // Measures mContent once on its first pre-draw, then removes itself. If the detail
        // response has already been parsed, text wider than three times the view shows mMore. For
        // example, a width of 300 and text of 1000 px gives 1000 > 900, so the button appears.
        // Otherwise parseDataAndDisplay makes the same check later.
        mContent.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        Log.d("mingming", "onPreDraw, mContent.getWidth() = "
                                + mContent.getWidth());
                        mContentWidth = mContent.getWidth();
                        mContent.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        if (mContentFullWidth != -1
                                && mContentFullWidth > mContentWidth * 3) {
                            mMore.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                });

        mAdapter = new MyViewPagerAdapter(mListViewPager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                Log.d("daliu", "onPageScrolled, position = " + position);
                Log.d("daliu", "onPageScrolled, positionOffset = "
                        + positionOffset);
                Log.d("daliu", "onPageScrolled, positionOffsetPixels = "
                        + positionOffsetPixels);
                // While swiping away from page 0, both page backgrounds go from 0 to 170 alpha
                // with the offset; for example, offset 0.5 gives 85. From page 1 onward they stay
                // at 170.
                if (position == 0) {
                    view2.getBackground().setAlpha(
                            (int) ((positionOffset) * 170));
                    view1.getBackground().setAlpha(
                            (int) ((positionOffset) * 170));
                } else {
                    view2.getBackground().setAlpha(170);
                    view1.getBackground().setAlpha(170);
                }
            }

            // The two dots mark the selected page; only positions 0 and 1 exist.
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mLeftDot.setBackgroundResource(R.drawable.dot_red);
                        mRightDot.setBackgroundResource(R.drawable.dot_white);
                        break;
                    case 1:
                        mLeftDot.setBackgroundResource(R.drawable.dot_white);
                        mRightDot.setBackgroundResource(R.drawable.dot_red);
                        break;
                }
            }
        });

        scrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The bar alpha is driven only when more than 5 audios are loaded; with fewer, it
                // stays where it was.
                if (mItemList.size() > 5) {
                    // Position 0 is header1. maxheight is the action bar height, reduced by the
                    // compere row's height while that row is visible.
                    if (firstVisibleItem == 0) {
                        int maxheight = actionBarHeight;
                        if (layout_compere != null
                                && layout_compere.getVisibility() == View.VISIBLE) {
                            maxheight -= layout_compere.getHeight();
                        }

                        // When header1's bottom is already above maxheight, the bar is fully
                        // opaque.
                        if (header1.getBottom() > 0
                                && header1.getBottom() < maxheight) {
                            setBarAlpha(255);

                        } else if (header1.getBottom() > 0) {
                            // Otherwise the bar fades with how much of header1 remains. For
                            // example, with a height of 600, maxheight 100 and bottom 350, toAlpha
                            // = 250 / 500 * 255 = 127, so the bar alpha is 128.
                            int toAlpha = (int) ((float) (header1.getBottom() - maxheight)
                                    / (float) (header1.getHeight() - maxheight) * 255);
                            setBarAlpha(255 - toAlpha);

                        }
                    } else {
                        // Once header1 has scrolled off, the bar stays fully opaque.
                        setBarAlpha(255);
                    }
                }

            }
        };

        // The listener is handed to the inherited setScrollHideMiniPlayer instead of being set on
        // the list directly.
        setScrollHideMiniPlayer(mListView, scrollListener);

    }

    /**
     * Leaves mRecordV null when the intent or its extras are missing.
     */
    private void getRecordV(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mRecordV = bundle.getParcelable("key_recordv");
            }
        }
    }

    /**
     * The description overlay takes the back key first; only when it is hidden does back leave the
     * page. Exceptions from either path are swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (mMoreContent.getVisibility() == View.VISIBLE) {
                mMoreContent.setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing until the detail response has set mProgram; after that it opens the download
     * screen through ActivityHelper.
     */
    private void batchDownlaod() {
        if (mProgram != null) {
            String imageurl = mProgram.getImg100_100();
            if (TextUtils.isEmpty(imageurl)) {
                imageurl = mProgram.getProgramLogo();
            }
            ActivityHelper.toMiGuDownload(this);
        }
    }

    @Override
    protected void onResume() {
        // Rows are rebound because play, download and history state may have changed while the
        // page was hidden. The subscribe button is then resynced from the stored subscription
        // state.
        super.onResume();
        MobclickAgent.onResume(this);
        Log.d(TAG, "onResume");

        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }

        if (mProgramId != null) {
            if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(),
                    Integer.valueOf(mProgramId))) {
                mSubscribe.setBackgroundResource(R.drawable.ic_player_subscribe_yes);
            } else {
                mSubscribe
                        .setBackgroundResource(R.drawable.ic_player_subscribe_no);
            }
        }

    }

    @Override
    protected void onDestroy() {
        // The three receivers registered in onCreate are unregistered here. Requests tagged TAG
        // are cancelled before the view fields are nulled, so late responses do not reach the
        // cleared views.
        super.onDestroy();
        unregisterReceiver(receiver);
        unregisterReceiver(adReceiver);
        unregisterReceiver(download);
        FMApplication.getAppContext().cancelPendingRequests(TAG);

        if (mItemList != null) {
            mItemList.clear();
        }

        if (mListViewPager != null) {
            mListViewPager.clear();
        }

        // mOpenItem is static, so it is reset for the next instance of this page.
        mOpenItem = -1;

        // Queued EXPAND and PLAYANI messages still hold row views and are removed.
        myHandler.removeCallbacksAndMessages(null);
        view1 = null;
        view2 = null;
        scrollListener = null;
        mAdapter = null;
        mMoreContent = null;
        mTotalNumberCopy = null;
        mTotalDownloadCopy = null;
        mSortCopy = null;
        mTotalNumber = null;
        mTotalDownload = null;
        mSort = null;
        mClose = null;
        mMore = null;
        mSubscribe = null;
        mRightDot = null;
        mLeftDot = null;
        mContent2 = null;
        mContent = null;
        mSubscribeNumber = null;
        mViewPager = null;
        mWrapperChangeView = null;
        mChangeView = null;
        mIcon = null;
        header1 = null;
        header2 = null;
        mMyAdapter = null;
        mListView = null;
        loading = null;
        mBar2 = null;
        mBar1 = null;
    }

    /**
     * Gesture hook from the base class on finger up. If the header is stretched above its resting
     * height, it animates back down over 200 ms; for example, a resting height of 702 and a
     * current height of 900 animate 900 to 702.
     */
    @Override
    protected void touchUp() {
        Log.d(TAG, "ProgramDetailActivity --> touchUp");
        if (mWrapperChangeView.getHeight() > (int) (screenWidth * mScale)) {
            ValueAnimator animator = ValueAnimator.ofFloat(
                    mWrapperChangeView.getHeight(), (int) (screenWidth * mScale));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float animationValue = (Float) animation.getAnimatedValue();
                    // The wrapper is checked because onDestroy may null it while the animation is
                    // still running.
                    if (mWrapperChangeView != null) {
                        mWrapperChangeView.setHeight(animationValue.intValue());
                    }
                }
            });
            animator.setDuration(200).start();
        }
    }

    /**
     * Stretches the header only while header1 is at the very top of the list and shorter than the
     * screen width; the height grows by -distanceY.
     */
    @Override
    protected void scrollDown(float distanceY) {
        Log.d(TAG, "ProgramDetailActivity --> scrollDown");
        if (header1.getTop() == 0 && mWrapperChangeView.getHeight() < screenWidth) {
            mWrapperChangeView.addHeight((int) -distanceY);
        }
    }

    /**
     * While the header is taller than its resting height, scrolling up shrinks it first and pins
     * header1's top at 0.
     */
    @Override
    protected void scrollUp(float distanceY) {
        Log.d(TAG, "ProgramDetailActivity --> scrollUp");
        if (mWrapperChangeView.getHeight() > screenWidth * mScale) {
            header1.setTop(0);
            mWrapperChangeView.minusHeight((int) distanceY);
        }
    }

    /**
     * Writes only on change. mBar2 with its sticky copies is shown exactly at alpha 255 and hidden
     * below it.
     */
    private void setBarAlpha(int alpha) {
        if (mAlpha != alpha) {
            mAlpha = alpha;
            mBar1.getBackground().setAlpha(mAlpha);
            if (mActionBarTitle != null) {
                mActionBarTitle.setTextColor(Color.argb(mAlpha, 255, 255, 255));
            }
            if (mAlpha == 255) {
                mBar2.setVisibility(View.VISIBLE);
            } else {
                mBar2.setVisibility(View.GONE);
            }
            Log.d(TAG, "setBarAlpha = " + mAlpha);
        }
    }

    /**
     * Fetches the program detail with Volley under TAG. A success code goes to
     * parseDataAndDisplay. An expired token is refreshed, and the request is re-sent only if the
     * refresh succeeds. Other codes and network errors are only logged, so the header stays
     * unfilled.
     */
    private void getProgramDetail() {
        Log.d(TAG, "getProgramDetail");
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, " getProgramDetail onResponse, response = " + response);
                if (!TextUtils.isEmpty(response)) {
                    FMHttpResponse br = RequestTool
                            .parseBaseHttpResponse(response);
                    if (br != null) {
                        int code = br.getCode();
                        if (RequestTool.httpResponseSuccess(code)) {
                            Log.d(TAG, "br.getData().toString() = " + br.getData().toString());
                            parseDataAndDisplay(br.getData().toString());
                        } else if (RequestTool.shouldRefreshToken(code)) {
                            // token过期
                            RequestTool
                                    .refreshToken(new RequestTool.TokenRefreshListener() {

                                        @Override
                                        public void onComplete(boolean success) {
                                            if (success) {
                                                getProgramDetail();
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "getprogramdetail error = " + error.toString());
            }
        };
        RequestTool.getProgramDetail(listener, errorListener, TAG, mProgramId);
    }

    /**
     * "more" fetches the page that onLoadMore has already incremented; any other type resets to
     * page 1 and replaces the list. Every failed "more" path decrements mCurrentPage and ends the
     * load-more state, so the next scroll retries the same page. For example, if page 2 fails,
     * mCurrentPage goes back to 1 and the next onLoadMore asks for 2 again.
     */
    private void getProgramSingle(final String getType) {

        if (!getType.equals("more")) {
            mCurrentPage = 1;
        }

        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The spinner shown in onCreate is hidden by the first list response of any kind.
                if (loading != null && loading.getVisibility() != View.GONE) {
                    loading.setVisibility(View.GONE);
                }
                Log.d(TAG, "getProgramSingle response is " + response);
                if (!TextUtils.isEmpty(response)) {
                    // For "more", the load-more footer is released before the body is parsed.
                    if (getType.equals("more")) {
                        mListView.onLoadMoreComplete();
                    }

                    FMHttpResponse br = RequestTool
                            .parseBaseHttpResponse(response);
                    if (br != null) {
                        int code = br.getCode();
                        if (RequestTool.httpResponseSuccess(code)) {
                            parseDataAndDisplaySingle(br.getData(), getType);
                        } else if (RequestTool.shouldRefreshToken(code)) {
                            // token过期
                            RequestTool
                                    .refreshToken(new RequestTool.TokenRefreshListener() {

                                        // After a token refresh the same request type is re-sent;
                                        // if the refresh fails, a "more" request rolls its page
                                        // back.
                                        @Override
                                        public void onComplete(boolean success) {
                                            if (success) {
                                                getProgramSingle(getType);
                                            } else {
                                                if (getType
                                                        .equals("more")) {
                                                    mCurrentPage--;
                                                    mListView
                                                            .onLoadMoreComplete();
                                                }
                                            }
                                        }
                                    });
                        } else {
                            // A non-success code also rolls back a "more" page, then refreshes the
                            // current rows, or clears the adapter when no rows were ever shown.
                            if (getType.equals("more")) {
                                mCurrentPage--;
                                mListView.onLoadMoreComplete();
                            }

                            if (mMyAdapter != null) {
                                mMyAdapter.notifyDataSetChanged();
                            } else {
                                mListView.setAdapter(null);
                            }
                        }
                    } else {
                        if (getType.equals("more")) {
                            mCurrentPage--;
                            mListView.onLoadMoreComplete();
                        }
                    }
                } else {
                    if (getType.equals("more")) {
                        mCurrentPage--;
                        mListView.onLoadMoreComplete();
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors roll back a "more" page and show a network error toast for any
                // request type.
                if (getType.equals("more")) {
                    mCurrentPage--;
                    mListView.onLoadMoreComplete();
                }
                ToastTool.showNetworkError(error);
            }
        };
        // The page number and sort order are sent as strings, tagged TAG so onDestroy can cancel
        // them.
        RequestTool.getProgramAudioList_613(listener, errorListener, TAG,
                mProgramId, String.valueOf(mCurrentPage), mOrder);
    }

    /**
     * Total number of audios reported by the list response under "count"; onLoadMore compares it
     * with mItemList.size().
     */
    private int totalCount;


    /**
     * Parses the detail JSON into mProgram and fills the header. Nothing changes if parsing yields
     * null. The compere row appears only when the program has a user id, and a tap on its icon
     * opens that user's page.
     */
    private void parseDataAndDisplay(String data) {
        mProgram = JsonTool.parseObject(data, Program.class);
        if (mProgram != null) {
            final String userId = mProgram.getUserId();
            if (TextUtils.isEmpty(userId)) {
                layout_compere.setVisibility(View.GONE);
                horizontal_divider.setVisibility(View.GONE);
            } else {
                horizontal_divider.setVisibility(View.VISIBLE);
                layout_compere.setVisibility(View.VISIBLE);
                compere_name.setText(mProgram.getUgcUser());
                // AccountHelper's default icon is the placeholder and error image, and it is also
                // loaded directly when there is no head image URL.
                int placeresid = AccountHelper.getDefaultIcon(null);
                if (!TextUtils.isEmpty(mProgram.getHeadImgUrl())) {
                    Picasso.with(getApplicationContext())
                            .load(mProgram.getHeadImgUrl())
                            .placeholder(placeresid).error(placeresid)
                            .into(compere_icon);
                } else {
                    Picasso.with(getApplicationContext()).load(placeresid)
                            .into(compere_icon);
                }

                compere_icon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UmengProxy.onEvent("A_Presenter");
                        ActivityHelper
                                .toOtherPersonalPage(ProgramDetailActivity.this,
                                        userId);
                    }
                });

            }

            // The uploader line is set on both description views only when comfrom is non-empty.
            String comfrom = mProgram.getComfrom();
            if (!TextUtils.isEmpty(comfrom)) {
                ugc_user.setText("上传人：" + comfrom);
                tv_ugcUser.setText("上传人：" + comfrom);
            }

            // readedProgram from the base class receives the program id and its resource count.
            int total = mProgram.getResourceNum();
            readedProgram(mProgram.getId(), total);

            // Cover preference is the 640 image, then the logo, then the bundled error image. Each
            // one goes through CropSquareTransformation with a factor of screenWidth / 640; for
            // example, 1.6875 on a 1080 px screen.
            String imageurl = mProgram.getImg640_640();
            if (TextUtils.isEmpty(imageurl)) {
                imageurl = mProgram.getProgramLogo();
                if (TextUtils.isEmpty(imageurl)) {
                    Picasso.with(this)
                            .load(R.drawable.program_detail_error_image)
                            .transform(new CropSquareTransformation(screenWidth
                                            / 640f)).into(mIcon);
                } else {
                    Picasso.with(this).load(imageurl)
                            .transform(new CropSquareTransformation(screenWidth
                                            / 640f))
                            .error(R.drawable.program_detail_error_image)
                            .into(mIcon);
                }
            } else {
                Picasso.with(this)
                        .load(imageurl)
                        .error(R.drawable.program_detail_error_image)
                        .transform(new CropSquareTransformation(screenWidth / 640f))
                        .into(mIcon);
            }
            mActionBarTitle.setText(mProgram.getProgramName());
            mContent.setText(mProgram.getProgramDetails());
            mContent2.setText(mProgram.getProgramDetails());

            // Measured with mContent's own paint so it is comparable with mContentWidth. Whichever
            // of this code and the pre-draw listener runs second shows mMore when the text is
            // wider than three view widths.
            mContentFullWidth = (int) mContent.getPaint().measureText(
                    mProgram.getProgramDetails());
            Log.d("mingming", "mContentFullWidth=" + mContentFullWidth);
            if (mContentWidth != -1 && mContentFullWidth > mContentWidth * 3) {
                mMore.setVisibility(View.VISIBLE);
            }

            mTotalNumber.setText("节目 " + total);
            mTotalNumberCopy.setText("节目 " + total);

            // Counts of 10000 and above are shown in units of 10000 with one decimal and the wan
            // string; for example, 12345 shows 1.2 followed by that string.
            int favnum = mProgram.getSubscribesNumShow();
            if (favnum < 10000) {
                mSubscribeNumber.setText("订阅 "
                        + mProgram.getSubscribesNumShow());
            } else {
                mSubscribeNumber.setText("订阅 "
                        + String.format("%.1f", favnum / 10000f)
                        + getString(R.string.wan));
            }
        }
    }

    /**
     * Expects an object with "count" and "list"; if either is missing, the lookups below throw.
     * "get" replaces mItemList and "more" appends to it. A null parse leaves the list unchanged
     * but still refreshes the rows.
     */
    private void parseDataAndDisplaySingle(JsonElement data, String getType) {

        Log.e(TAG, "parseDataAndDisplaySingle");
        JsonObject jo = data.getAsJsonObject();
        JsonElement je = jo.get("count");
        totalCount = je.getAsInt();
        je = jo.get("list");
        Type type = new TypeToken<ArrayList<DemandAudio>>() {
        }.getType();
        ArrayList<DemandAudio> itemList = JsonTool.parseArrayList(
                je.toString(), type);

        if (itemList != null) {

            if (!getType.equals("more")) {
                mItemList.clear();
            }
            mItemList.addAll(itemList);
        }

        // The adapter is created once, on the first list response, and only notified after that;
        // this is also where the list first gets an adapter.
        if (mMyAdapter == null) {
            mMyAdapter = new MyAdapter(this);
            mListView.setAdapter(mMyAdapter);
        } else {
            mMyAdapter.notifyDataSetChanged();
        }
        mListView.setOnItemClickListener(this);

    }

    /**
     * Sets the download logo from mProgram, then queues the audio. When isDownloadToast asks for
     * confirmation, the audio is queued only after the user accepts, and
     * Const.downloadNetAlertAlready is set.
     */
    private void download(final DemandAudio demandAudio) {
        demandAudio.setDownloadLogo(mProgram);
        if (isDownloadToast()) {
            showDownloadToast(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UmengProxy.onPopdownloadClickEvent("1");
                    setUrl(demandAudio);
                    DownloadManager.download(ProgramDetailActivity.this, demandAudio);
                    ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
                    Const.downloadNetAlertAlready = true;
                }
            });
        } else {
            setUrl(demandAudio);
            DownloadManager.download(this, demandAudio);
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
        }
    }

    /**
     * programLogo is the 100 px image, then the program logo, then an empty string, so it is never
     * set to null. Nothing is set while mProgram is null.
     */
    private void setUrl(DemandAudio demandAudio) {
        if (mProgram != null) {
            String imageurl = mProgram.getImg100_100();
            if (TextUtils.isEmpty(imageurl)) {
                imageurl = mProgram.getProgramLogo();
            }
            if (imageurl == null) {
                imageurl = "";
            }
            demandAudio.setProgramLogo(imageurl);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Log.e(TAG, "onItemClick, position = " + position);
        // Positions 0 and 1 are the headers, and positions from mItemList.size() + 2 on belong to
        // the load-more footer, so only audio rows pass. Item index = position - 2.
        if (position != 0 && position != 1 && position < mItemList.size() + 2) {
            if (mItemList != null && mItemList.size() > 0) {
                ArrayList<Audio> playList = new ArrayList<Audio>();
                PlayList mPlayList;
                // For a program with play order 2 that is listed in default order, the queue is
                // built reversed. The start index is then found with indexOf, not position - 2.
                // For example, with [a, b, c] and b tapped (position 3), the queue is [c, b, a]
                // and the index is 1. The queue's order is kept in the local order, so the RecordV
                // below carries it while the page's mOrder stays as the sort button set it.
                String order = mOrder;
                if (mProgram != null && mProgram.getPlayOrder() == 2 &&
                        Const.PROGRAM_ORDER_TYPE_DEFAULT.equals(mOrder)) {
                    order = Const.PROGRAM_ORDER_TYPE_RESERVE;
                    DemandAudio demandAudio = mItemList.get(position - 2);
                    for (int i = mItemList.size() - 1; i >= 0; i--) {
                        playList.add(mItemList.get(i));
                    }


                    mPlayList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, playList, playList.indexOf(demandAudio));
                } else {
                    // Default case: the queue is in displayed order and starts at the tapped item;
                    // for example, position 4 starts at index 2.
                    playList.addAll(mItemList);
                    mPlayList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, playList,
                            position - 2);
                }


                mRecordV.setmOrder(order);

                onPlayClick(mPlayList, true, false, mRecordV);

                // The tapped row's indicator is shown and animated at once instead of waiting for
                // the next play status refresh.
                ImageView play = (ImageView) view.findViewById(R.id.playing);
                play.setVisibility(View.VISIBLE);

                AnimationDrawable ani = (AnimationDrawable) play
                        .getBackground();
                ani.start();

                UmengProxy.onEvent("albumdetails_playsound");
            }

        }

    }

    /**
     * Rebinds the rows so each row's play indicator follows the new player status.
     */
    @Override
    public void updatePlayStatus(int status) {
        super.updatePlayStatus(status);
        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Base-class hook for favorite changes; rebinding rereads download, history and play state for
     * every row.
     */
    @Override
    protected void loadFavorite() {
        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the next page only while the server total exceeds what is loaded. For example, with
     * a count of 45 and 20 loaded, page 2 is fetched; once all 45 are loaded, the list is told
     * there is no more. Before the first response totalCount is 0, so nothing is requested.
     */
    @Override
    public void onLoadMore() {
        if (totalCount > 0 && mItemList != null && totalCount > mItemList.size()) {
            mCurrentPage++;
            getProgramSingle("more");
        } else {
            mListView.setNoMoreToLoad();
        }
    }

    /**
     * A download was queued elsewhere, so the rows rebind to update their download icons.
     */
    @Override
    public void onDownloadAdded() {
        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Child views of one list row, looked up once and kept in the row's tag for reuse.
     */
    static class ViewHolder {
        TextView programname;
        TextView listennum;
        TextView favnnum;
        TextView duration;
        TextView updatetime;
        RelativeLayout expand;
        ImageView comment;
        LinearLayout footer;
        ImageView download;
        ImageView play;
        ImageView favorite;
        ImageView share;
        ImageView expandHint;
    }

    /**
     * Backs the pager with the prebuilt page views. Each view is its own key object, so
     * isViewFromObject compares identities, and destroyItem only detaches the view.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private List<RelativeLayout> mListViews;

        public MyViewPagerAdapter(List<RelativeLayout> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is added at child index 0 and returned as its key.
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }


        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Renders mItemList directly. getItem returns null, so callers index mItemList themselves, and
     * getItemId is the position.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private final float program_detail_list_item_bottom_margin;

        public MyAdapter(Context ctx) {
            mContext = ctx;
            mInflater = LayoutInflater.from(mContext);

            // The closed-row bottom margin is read once here and reused for every row.
            program_detail_list_item_bottom_margin = mContext.getResources().getDimension(R.dimen.program_detail_list_item_bottom_margin);
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows keep their holder in the tag; every bind below must reset each state
            // it sets, because a reused view carries the previous row's state.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_program_detail_item, parent, false);
                holder.programname = (TextView) convertView.findViewById(R.id.name);
                holder.listennum = (TextView) convertView.findViewById(R.id.listen);
                holder.favnnum = (TextView) convertView.findViewById(R.id.fav);
                holder.duration = (TextView) convertView.findViewById(R.id.duration);
                holder.updatetime = (TextView) convertView.findViewById(R.id.updatetime);
                holder.expand = (RelativeLayout) convertView.findViewById(R.id.expand);
                holder.comment = (ImageView) convertView.findViewById(R.id.comment);
                holder.footer = (LinearLayout) convertView.findViewById(R.id.footer);
                holder.download = (ImageView) convertView.findViewById(R.id.download);
                holder.play = (ImageView) convertView.findViewById(R.id.playing);
                holder.favorite = (ImageView) convertView.findViewById(R.id.favorite);
                holder.share = (ImageView) convertView.findViewById(R.id.share);
                holder.expandHint = (ImageView) convertView.findViewById(R.id.expandhint);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DemandAudio demandAudio = mItemList.get(position);
            // Status from the base class: 2 shows and animates the indicator, 3 shows it stopped,
            // and any other value hides it.
            final int playStatus = getPlayStatus(demandAudio.getId(), 1);
            // Every row's heart follows the shared audioFavorited flag.
            int res = audioFavorited ? R.drawable.ic_fav_yes : R.drawable.favbig;
            holder.favorite.setImageResource(res);
            holder.favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adds or removes this audio as a favorite based on the shared flag, then
                    // rereads the real state for this audio and rebinds all rows, so every heart
                    // shows this audio's state. The notification is updated only when this audio
                    // has status 2.
                    if (audioFavorited) {
                        FavoriteAction.deleteFavorite(demandAudio.getId());
                    } else {
                        FavoriteAction.addFavorite(demandAudio);
                    }

                    UmengProxy.onSoundOpenLikeEvent("专辑详情");

                    audioFavorited = FavoriteAction.isAudioFavorited(AccountHelper.getUserId(), demandAudio.getId());

                    notifyDataSetChanged();
                    if (playStatus == 2) {
                        FMNotification.getInstance(ProgramDetailActivity.this).setFavoriteStatus(demandAudio.getId());
                    }
                }
            });

            final String title = demandAudio.getTitle();
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share image is the audio's 100 px image, or else the program's 100 px
                    // image or logo. If the program is not loaded yet, the audio fetches its
                    // program asynchronously, shares only when the returned program id matches,
                    // and returns early without the analytics event.
                    String imageurl = demandAudio.getImg100_100();
                    if (TextUtils.isEmpty(imageurl)) {
                        if (mProgram == null) {
                            demandAudio.getMiniPlayerImage(new GetProgramDetailListener() {
                                @Override
                                public void onGetProgramDetail(Program program) {
                                    if (program != null && program.getId() == demandAudio.getProgramId()) {
                                        String iconUrl = demandAudio.getMiniPlayerImage(null);

                                        share("share_audio", title, demandAudio.getProgramName(), iconUrl,
                                                demandAudio.builderShareUrl(), demandAudio.getPlayUrl(), "ra", String.valueOf(demandAudio.getId()));
                                    }
                                }
                            });
                            return;
                        }

                        if (TextUtils.isEmpty(mProgram.getImg100_100())) {
                            imageurl = mProgram.getProgramLogo();
                        } else {
                            imageurl = mProgram.getImg100_100();
                        }
                    }

                    share("share_audio", title, null, imageurl, demandAudio.builderShareUrl(), demandAudio.getPlayUrl(), "ra", String.valueOf(demandAudio.getId()));
                    UmengProxy.onSoundOpenShareEvent("专辑详情");
                }
            });

            // The counts arrive as strings and are parsed with Integer.valueOf, which throws on
            // non-numeric text. Values of 10000 and above become one decimal plus the wan string;
            // for example, 25300 shows 2.5.
            int listenum = Integer.valueOf(demandAudio.getListenNumShow());
            if (listenum < 10000) {
                holder.listennum.setText(demandAudio.getListenNumShow());
            } else {
                holder.listennum.setText(String.format("%.1f", listenum / 10000f)
                        + mContext.getResources().getString(R.string.wan));
            }

            int favnum = Integer.valueOf(demandAudio.getCollectNumShow());
            if (favnum < 10000) {
                holder.favnnum.setText(demandAudio.getCollectNumShow());
            } else {
                holder.favnnum.setText(String.format("%.1f", favnum / 10000f)
                        + mContext.getResources().getString(R.string.wan));
            }

            // Integer division by 60 drops the remainder; for example, 299 shows 4.
            holder.duration.setText(demandAudio.getDuration() / 60
                    + mContext.getResources().getString(R.string.min));

            holder.updatetime.setText(TimeUtil.showUpdateTime(demandAudio.getCreateTime())
                    + mContext.getResources().getString(R.string.update));

            // The expand view carries its row's footer as tag and the position as id. On a tap,
            // the shared favorite flag is refreshed, and unless an expand animation is running,
            // mOpenItem is set before EXPAND is sent, because the handler uses mOpenItem to find
            // the row.
            holder.expand.setTag(holder.footer);
            holder.expand.setId(position);
            holder.expand.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    audioFavorited = FavoriteAction.isAudioFavorited(AccountHelper.getUserId(), demandAudio.getId());
                    if (!ViewExpandAnimation.isPlay) {
                        Message msg = new Message();
                        msg.what = EXPAND;
                        msg.obj = v.getTag();
                        mOpenItem = v.getId();
                        myHandler.sendMessage(msg);
                        UmengProxy.onEvent("soundopen");
                    }
                }
            });

            holder.comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Before the detail response arrives, mProgram is null and the default 0 is sent.
                    ActivityHelper.toCommentActivity(ProgramDetailActivity.this,
                            demandAudio.getcommentUrl(), title,
                            String.valueOf(demandAudio.getProgramId()), demandAudio.getId(),
                            String.valueOf(mProgram != null ? mProgram.getIsYss() : 0), mRecordV,
                            demandAudio.getMiniPlayerImage(null),demandAudio.builderShareUrl(),demandAudio.getProgramName(),demandAudio.getPlayUrl());
                    Log.e("daliu","builderShareUrl = "+demandAudio.builderShareUrl());
                    UmengProxy.onEvent("soundopen_comment");
                }
            });

            // Three download states: complete disables the button, shows the downloaded icon and
            // drops the listener; isDownloaded only disables it; otherwise it is enabled with a
            // click that queues the download.
            if (demandAudio.isDownloadComplete()) {
                holder.programname.setText(title);
                holder.download
                        .setImageResource(R.drawable.audio_downloaded);
                holder.download.setEnabled(false);
                holder.download.setOnClickListener(null);
            } else if (demandAudio.isDownloaded()) {
                holder.download.setEnabled(false);
                holder.download.setImageResource(R.drawable.download);
                holder.programname.setText(title);
            } else {
                holder.download.setEnabled(true);
                holder.download.setImageResource(R.drawable.download);
                holder.download.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        download(demandAudio);
                        UmengProxy.onEvent("soundopen_download");
                    }
                });
                holder.programname.setText(title);
            }

            // Titles of audios in history get the played color; the play status block below
            // overrides it for statuses 2 and 3.
            if (HistoryAction.audioInHistory(demandAudio.getId())) {
                holder.programname.setTextColor(getResources().getColor(
                        R.color.played_text_color));
            } else {
                holder.programname.setTextColor(getResources().getColor(
                        R.color.main_program_text_color));
            }

            // Only the open row shows its footer, with no bottom margin. Other rows hide the
            // footer and take the dimension margin instead. Both branches are needed because rows
            // are recycled.
            if (position == mOpenItem) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.footer.getLayoutParams();
                params.bottomMargin = 0;
                holder.footer.requestLayout();
                holder.footer.setVisibility(View.VISIBLE);
                holder.expandHint.setImageResource(R.drawable.expand_red);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.footer.getLayoutParams();
                params.bottomMargin = (int) program_detail_list_item_bottom_margin;
                holder.footer.requestLayout();
                holder.footer.setVisibility(View.GONE);
                holder.expandHint.setImageResource(R.drawable.expand);
            }

            // Status 2 posts PLAYANI so the indicator starts after binding; 3 stops it but keeps
            // it visible. Other statuses stop and hide it.
            if (playStatus == 2) {
                holder.programname.setTextColor(getResources().getColor(R.color.main_program_text_color));
                holder.play.setVisibility(View.VISIBLE);
                Message msg = new Message();
                msg.what = PLAYANI;
                msg.obj = holder.play;
                myHandler.sendMessage(msg);
            } else if (playStatus == 3) {
                holder.programname.setTextColor(getResources().getColor(R.color.main_program_text_color));
                holder.play.setVisibility(View.VISIBLE);
                AnimationDrawable ani = (AnimationDrawable) holder.play.getBackground();
                ani.stop();
            } else {
                AnimationDrawable ani = (AnimationDrawable) holder.play.getBackground();
                ani.stop();
                holder.play.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    /**
     * Ignores both actions until the adapter exists. "update_finish" rebinds only when it carries
     * an "_id". The player's favorite command sets the shared flag from "type", where any non-zero
     * value means favorited.
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            long id = intent.getLongExtra("_id", -1L);

            if (action.equals("update_finish")) {
                if (id != -1L && mMyAdapter != null) {
                    mMyAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("action_player_fav_command")) {
                if (mMyAdapter != null) {
                    int type = intent.getIntExtra("type", 0);
                    audioFavorited = type != 0;
                    mMyAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
