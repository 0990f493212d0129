/*
 * Shows another user's profile page: a swipeable header with their avatar, name, follow counts and
 * intro, a horizontal strip of their albums, and a paged list of their single audios. onCreate
 * rejects a missing target id or the logged-in user's own id, then starts three requests (header
 * detail, first album page, first audio page). Their responses fill the shared lists and swap the
 * adapters on the list view. Gestures from the base activity stretch the header image, and list
 * scrolling fades in the top bar. The expanded row is tracked in the static mOpenItem and animated
 * through a weak handler, while broadcast receivers redraw the rows when downloads or favorites
 * change.
 */
package com.tortemex.fhdt.activity;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.animation.ViewExpandAnimation;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.event.FollowEvent;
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
import com.tortemex.fhdt.util.CropSquareTransformation;
import com.tortemex.fhdt.view.DrawableCenterTextView;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdt.view.WrapperView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quanqi.circularprogress.CircularProgressView;

/**
 * Receives row clicks from the audio list and load-more calls when that list is scrolled to its
 * end.
 */
public class OtherPersonalPageActivity extends TouchEventBaseActivity implements AdapterView.OnItemClickListener,
		LoadMoreListView.OnLoadMoreListener {
	/**
	 * Also used as the tag on every request sent from this page, so onDestroy can cancel all of
	 * them by this value.
	 */
	public static String TAG = "OterPersonalPageActivity";

	/**
	 * Index into mSingleList of the row whose footer is open, or -1 for none. Being static, it is
	 * shared by every instance of this page, so onDestroy puts it back to -1.
	 */
	private static int mOpenItem = -1;

	/**
	 * Message codes handled by myHandler: EXPAND toggles a row footer passed as msg.obj, and
	 * PLAYANI starts the frame animation on an ImageView's background.
	 */
	private static final int EXPAND = 99;
	private static final int PLAYANI = 100;

	private RecyclerView mRecyclerView;
	private String targetId;
	private TextView personal_name;
	private LoadMoreListView mListView;
	private View header1;
	private ViewPager mViewPager;
	private CircularProgressView loading;

	private MyAdapter mSingleAdapter;
	private RecyclerViewAdapter mAdapter;
	private EmptyAdapter mEmptyAdapter;

	private Program mProgram;

	private int totalCount;
	/**
	 * Page number sent with the next album request, starting at 1. It advances only when a
	 * response carries items, and page 1 is what triggers adding the album header.
	 */
	private int nextProgramPage = 1;
	/**
	 * Guards getMyProgram against overlapping requests. It is set just before sending and cleared
	 * in both the success and error listeners.
	 */
	private boolean mProgramLoading;
	/**
	 * Page number for the next audio request; it advances only when a page carries at least one
	 * audio.
	 */
	private int nextSinglePage = 1;

	/**
	 * Follower count parsed from the header response, or -1 when that text is not a number.
	 * FollowHe adjusts the shown count only when this value is usable.
	 */
	private int fansCount;
	private boolean isFollow;
	private DrawableCenterTextView personalattention;
	/**
	 * Set when the follow button is tapped while logged out. onResume replays the follow or
	 * unfollow once a login has happened.
	 */
	private boolean isGotoLogin;

	/**
	 * The same list instance is handed to RecyclerViewAdapter, so pages appended here appear after
	 * notifyDataSetChanged. mSingleList backs MyAdapter and every playlist built on this page.
	 */
	private ArrayList<Program> mProgramList = new ArrayList<Program>();
	private ArrayList<DemandAudio> mSingleList = new ArrayList<DemandAudio>();

	/**
	 * Pages of the header pager, in order: view1 (avatar, name, follow controls) and view2 (intro
	 * text).
	 */
	private ArrayList<RelativeLayout> mListViewPager = new ArrayList<RelativeLayout>();
	RelativeLayout view1;
	RelativeLayout view2;

	private TextView otherfollow;
	private TextView otherfollowers;
	private TextView othersubcriblenum;
	private TextView otherfavoritenum;
	private TextView mContent;
	private TextView mContent2;
	/**
	 * Both widths start at -1, meaning unknown. The intro's more button is shown only when the
	 * full width is known and exceeds four times the measured width.
	 */
	private int mContentWidth;
	private int mContentFullWidth;
	private RelativeLayout mMoreContent;
	RoundedImageView roundedImageView;
	private ImageView ImageIsV;
	private ImageView mMore;
	private ImageView mClose;

	private View header;

	private View mBar1;
	private View mBar2;

	/**
	 * Current alpha of the top bar and its title, 0 to 255. It starts at 0, so the bar is fully
	 * transparent.
	 */
	private int mAlpha = 0;

	private RelativeLayout mChangeView;

	private WrapperView mWrapperChangeView;
	private int mCurrentPage = 1;

	private ImageView mIcon;
	private TextView mSortCopy;
	private TextView mTotalDownloadCopy;
	private TextView mTotalNumberCopy;

	private ImageView mLeftDot;
	private ImageView mRightDot;
	public static int FROMPERSONAL = 1;
	/**
	 * Source record read from the launching intent. It may stay null and is passed along when a
	 * list row starts playback.
	 */
	private RecordV mRecordV;

	/**
	 * A single favorite flag for all rows, not one per audio. Every bound row's heart icon uses
	 * it, and it is refreshed when a row is expanded or its favorite toggled, or from the player
	 * broadcast.
	 */
	private boolean audioFavorited;

	/**
	 * Holds the activity only weakly; handleMessage does nothing once getOwner returns null.
	 */
	private final OterPersonalPageActivityHandler myHandler = new OterPersonalPageActivityHandler(
			OtherPersonalPageActivity.this);

	private AbsListView.OnScrollListener scrollListener;

	private ReLoadUserActionReceiver receiver;
	private AddDownloadReceiver adReceiver;
	private DownloadReceiver download;

	/**
	 * Total number of audios reported by the server. onLoadMore compares it with
	 * mSingleList.size() to decide whether another page exists.
	 */
	private int mSingleCount;

	/**
	 * Total number of albums reported by the server. When the last album card is bound, the next
	 * page is requested only while fewer than this many are loaded.
	 */
	private int mProgramCount;
	/**
	 * Number of audios in the most recent page response.
	 */
	private int mOnceCatchSingleData;

	private String mOrder = Const.PROGRAM_ORDER_TYPE_DEFAULT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_detail_main);
		// Marks both intro widths as unknown until the pre-draw listener measures the intro.
		mContentWidth = -1;
		mContentFullWidth = -1;
		// All three receivers are registered before the target-id checks. A page that finishes
		// early therefore still has them registered when onDestroy unregisters all three.
		receiver = new ReLoadUserActionReceiver();
		IntentFilter filter = new IntentFilter("action_reload_favorite");
		registerReceiver(receiver, filter);
		adReceiver = new BaseActivity.AddDownloadReceiver();
		IntentFilter filter1 = new IntentFilter("action_add_download");
		registerReceiver(adReceiver, filter1);

		// Redraws the rows when a download finishes or the player reports a favorite change.
		download = new DownloadReceiver();
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("action_player_fav_command");
		filter2.addAction("update_finish");
		registerReceiver(download, filter2);

		hideTopBar();

		// The target user comes from the intent. A missing or empty id, or the logged-in user's
		// own id, closes the page at once.
		targetId = getIntent().getStringExtra("key_target_userid");
		if (targetId == null || targetId.equals("")) {
			finish();
			return;
		}

		if (targetId.equals(AccountHelper.getUserId())) {
			finish();
			return;
		}

		mActionBarBack = (ImageView) findViewById(R.id.back);

		mActionBarBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "mActionBarBack click");
				OtherPersonalPageActivity.this.finish();
			}
		});

		mActionBarTitle = (TextView) findViewById(R.id.title);
		mActionBarShare = (ImageView) findViewById(R.id.share);
		mActionBarShare.setVisibility(View.INVISIBLE);

		mBar1 = findViewById(R.id.bar1);
		// The bar colour is applied with mAlpha still 0, so both the bar and its white title start
		// invisible until the scroll listener raises the alpha.
		mBar1.setBackgroundColor(Color.parseColor("#e84842"));
		mBar1.getBackground().setAlpha(mAlpha);
		mActionBarTitle.setTextColor(Color.argb(mAlpha, 255, 255, 255));

		mBar2 = findViewById(R.id.bar2);

		// The requests start before the views their listeners fill are looked up below. This
		// relies on the responses being delivered after onCreate has finished.
		getRecordV(getIntent());
		getHeaderDetail();
		getMyProgram();
		getMySingle();

		loading = (CircularProgressView) findViewById(R.id.loading);
		// The spinner stays visible until one of the three requests answers; each success or error
		// listener hides it.
		loading.setVisibility(View.VISIBLE);

		mListView = (LoadMoreListView) findViewById(R.id.listview);
		mListView.setOnLoadMoreListener(this);

		header1 = LayoutInflater.from(this).inflate(R.layout.program_otherpersonalheader, null);
		header1.setTag("header1");
		mIcon = (ImageView) header1.findViewById(R.id.icon);

		mViewPager = (ViewPager) header1.findViewById(R.id.viewpager);
		mChangeView = (RelativeLayout) header1.findViewById(R.id.change);

		RelativeLayout mRoot = (RelativeLayout) findViewById(R.id.root);
		mRoot.setBackgroundColor(0xececec);

		mLeftDot = (ImageView) header1.findViewById(R.id.left);
		mRightDot = (ImageView) header1.findViewById(R.id.right);

		mSortCopy = (TextView) mBar2.findViewById(R.id.sort);
		mTotalDownloadCopy = (TextView) mBar2.findViewById(R.id.totaldownload);
		mTotalNumberCopy = (TextView) mBar2.findViewById(R.id.totalnum);

		// Wraps the stretchable header area with a resting height of screenWidth * mScale, then
		// gives it 0.65 of the screen width. On a 1080 px wide screen that is 702 px.
		mWrapperChangeView = new WrapperView(mChangeView, screenWidth, (int) (screenWidth * mScale));
		mWrapperChangeView.setHeight((int) (screenWidth * 0.65));

		// Headers: header1 at position 0, view3 at 1, and the album header added later at 2.
		// onItemClick subtracts however many headers are present.
		mListView.addHeaderView(header1);

		view1 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.otherperson_viewpaper0, null);
		// Page 0 starts with a transparent background so the pager's own background, faded in
		// while swiping, shows through.
		view1.getBackground().setAlpha(0);

		roundedImageView = (RoundedImageView) view1.findViewById(R.id.otherheaderImage);
		ImageIsV = (ImageView) view1.findViewById(R.id.ImageIsV);
		personalattention = (DrawableCenterTextView) view1.findViewById(R.id.personalattention);
		// While logged in, the button sends status "2" when its label shows the followed state and
		// "1" otherwise. When logged out, it opens login and leaves isGotoLogin set for onResume.
		personalattention.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AccountHelper.isLogined()) {
					if (personalattention.getText().equals("已关注")) {
						FollowHe("2");
					} else {
						UmengProxy.onFollowEvent("他人主页");
						FollowHe("1");
					}
				} else {
					isGotoLogin = true;
					ActivityHelper.toLogin(OtherPersonalPageActivity.this);
				}

			}
		});
		personal_name = (TextView) view1.findViewById(R.id.personal_name);
		otherfollow = (TextView) view1.findViewById(R.id.otherfollow);
		otherfollowers = (TextView) view1.findViewById(R.id.otherfollowers);

		// Page 1 of the pager holds the intro text and its more button.
		view2 = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.otherperson_viewpage1, null);

		// Row with the album and favorite counts. It becomes the second list header, and each half
		// opens the matching list for targetId.
		View view3 = LayoutInflater.from(this).inflate(R.layout.personfavorite_item, null);
		mListView.addHeaderView(view3);

		mListViewPager.add(view1);
		mListViewPager.add(view2);

		// Album strip header. It is added to the list only when the first non-empty album page
		// arrives, so it may never be added.
		header = LayoutInflater.from(this).inflate(R.layout.mysingle_personal_header, null);

		mListView.setOnItemClickListener(this);
		mRecyclerView = (RecyclerView) header.findViewById(R.id.horizontallistview);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);

		othersubcriblenum = (TextView) view3.findViewById(R.id.othersubcriblenum);
		otherfavoritenum = (TextView) view3.findViewById(R.id.otherfavoritenum);

		mContent = (TextView) view2.findViewById(R.id.content);
		// The expanded intro overlay lives in the activity layout, not in the pager. It is opened
		// or closed by mMore, and closed by mClose, by tapping the overlay itself, or by back.
		mContent2 = (TextView) findViewById(R.id.content2);
		mMoreContent = (RelativeLayout) findViewById(R.id.morecontent);

		RelativeLayout subcribe = (RelativeLayout) view3.findViewById(R.id.subcribe);

		subcribe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengProxy.onEvent("Oth_subscribe");
				Intent it = new Intent(OtherPersonalPageActivity.this, SubscribeActivity.class);
				it.putExtra("from", FROMPERSONAL);
				it.putExtra("userId", targetId);
				startActivity(it);
			}
		});

		RelativeLayout favoritecontent = (RelativeLayout) view3.findViewById(R.id.favoritecontent);
		favoritecontent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengProxy.onEvent("Oth_like");
				Intent it = new Intent(OtherPersonalPageActivity.this, FavoriteActivity.class);
				it.putExtra("from", FROMPERSONAL);
				it.putExtra("userId", targetId);
				startActivity(it);
			}
		});

		mMore = (ImageView) view2.findViewById(R.id.more);
		mClose = (ImageView) findViewById(R.id.close);

		mMore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMoreContent.setVisibility(mMoreContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		mClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMoreContent.setVisibility(View.GONE);
			}
		});

		mMoreContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mMoreContent.setVisibility(View.GONE);
			}
		});

		// Measures the intro's width once on its first draw and then removes itself. Returning
		// true lets that draw go ahead.
		mContent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				Log.d("kestrel", "onPreDraw, mContent.getWidth() = " + mContent.getWidth());
				mContentWidth = mContent.getWidth();
				mContent.getViewTreeObserver().removeOnPreDrawListener(this);

				if (mContentFullWidth != -1 && mContentFullWidth > mContentWidth * 4) {
					mMore.setVisibility(View.VISIBLE);
				}

				return true;
			}
		});

		// The pager adapter keeps the mListViewPager list itself, which onDestroy later empties.
		MyViewPagerAdapter mAdapters = new MyViewPagerAdapter(mListViewPager);
		mViewPager.setAdapter(mAdapters);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Log.d("heron", "onPageScrolled, position = " + position);
				Log.d("heron", "onPageScrolled, positionOffset = " + positionOffset);
				Log.d("heron", "onPageScrolled, positionOffsetPixels = " + positionOffsetPixels);

				// While swiping away from page 0, the background alpha follows the offset:
				// halfway, 0.5 * 170 = 85. From page 1 onward it stays at 170.
				if (position == 0) {
					mViewPager.getBackground().setAlpha((int) (positionOffset * 170));
				} else {
					mViewPager.getBackground().setAlpha(170);
				}
			}

			@Override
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

		// While header1 is the first visible item, its bottom edge drives the bar alpha. With a
		// bar height of 150, a header 750 high and its bottom at 450, the ratio is
		// (450-150)/(750-150) = 0.5, giving 255 - 127 = 128. A bottom above the bar height gives
		// 255, and any later first item also gives 255.
		scrollListener = new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView v, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0) {
					int maxheight = actionBarHeight;
					if (header1.getBottom() > 0 && header1.getBottom() < maxheight) {
						setBarAlpha(255);
					} else if (header1.getBottom() > 0) {
						setBarAlpha(255 - (int) (((float) (header1.getBottom() - maxheight) / (header1.getHeight() - maxheight)) * 255));
					}
				} else {
					setBarAlpha(255);
				}
			}
		};

		// Installed through the base helper, which also hides the mini player while scrolling.
		setScrollHideMiniPlayer(mListView, scrollListener);
	}

	/**
	 * Reads the parcelable "key_recordv" when the intent has extras; otherwise mRecordV stays
	 * null.
	 */
	private void getRecordV(Intent intent) {
		if (intent != null) {
			Bundle b = intent.getExtras();

			if (b != null) {
				mRecordV = b.getParcelable("key_recordv");
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mMoreContent.getVisibility() == View.VISIBLE) {
			mMoreContent.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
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

		Log.d(TAG, "onResume");
		if (mSingleAdapter != null) {
			mSingleAdapter.notifyDataSetChanged();
		}

		// isGotoLogin is cleared before the request so the pending follow runs only once. The
		// current label decides between follow and unfollow, as in the button's own click handler.
		if (isGotoLogin && AccountHelper.isLogined()) {
			isGotoLogin = false;
			if (personalattention.getText().equals("已关注")) {
				FollowHe("2");
			} else {
				UmengProxy.onFollowEvent("他人主页");
				FollowHe("1");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		unregisterReceiver(adReceiver);
		unregisterReceiver(download);
		FMApplication.getAppContext().cancelPendingRequests(TAG);
		if (mSingleList != null) {
			mSingleList.clear();
		}

		if (mListViewPager != null) {
			mListViewPager.clear();
		}

		mOpenItem = -1;

		myHandler.removeCallbacksAndMessages(null);

		view1 = null;
		view2 = null;
		scrollListener = null;
		mAdapter = null;
		mMoreContent = null;
		mTotalNumberCopy = null;
		mTotalDownloadCopy = null;
		mSortCopy = null;
		mClose = null;
		mMore = null;
		mRightDot = null;
		mLeftDot = null;
		mContent2 = null;
		mContent = null;
		mViewPager = null;
		mWrapperChangeView = null;
		mChangeView = null;
		mIcon = null;
		header1 = null;
		mListView = null;
		loading = null;

		mBar2 = null;
		mBar1 = null;
	}

	@Override
	protected void touchUp() {
		Log.d(TAG, "ProgramDetailActivity --> touchUp");
		mViewPager.setPadding(0, 0, 0, 0);
		if (mWrapperChangeView.getHeight() > (int) (screenWidth * mScale)) {
			ValueAnimator animator = ValueAnimator.ofFloat(mWrapperChangeView.getHeight(),
					(int) (screenWidth * mScale));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					Float value = (Float) animation.getAnimatedValue();
					// onDestroy can null the wrapper while the animation is still running, so each
					// update checks it first.
					if (mWrapperChangeView != null) {
						mWrapperChangeView.setHeight(value.intValue());
					}
				}
			});
			animator.setDuration(200).start();

			if (mViewPager != null) {
				ValueAnimator anim = ValueAnimator.ofFloat(mViewPager.getHeight(), (int) (screenWidth * mScale));
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						Float value = (Float) animation.getAnimatedValue();
						mViewPager.setPadding(0, (int) (value - screenWidth * mScale), 0, 0);
					}
				});
				anim.setDuration(200).start();
			}
		}
	}

	@Override
	protected void scrollDown(float distanceY) {
		if (header1.getTop() == 0) {
			if (mWrapperChangeView.getHeight() < screenWidth) {
				mWrapperChangeView.addHeight((int) -distanceY);
			}
			int distance = (int) -distanceY;
			mViewPager.getPaddingTop();
			if (mViewPager.getHeight() < screenWidth) {
				mViewPager.setPadding(0, mViewPager.getPaddingTop() + distance, 0, 0);
			}
		}
	}

	@Override
	protected void scrollUp(float distanceY) {
		Log.d(TAG, "ProgramDetailActivity --> scrollUp");
		if (mWrapperChangeView.getHeight() > screenWidth * mScale) {
			header1.setTop(0);
			mWrapperChangeView.minusHeight((int) distanceY);

			int distance = (int) distanceY;
			mViewPager.getPaddingTop();
			mViewPager.setPadding(0, mViewPager.getPaddingTop() - distance, 0, 0);

		} else {
			mViewPager.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Applies the alpha to both the bar background and the white title text, and keeps it in
	 * mAlpha.
	 */
	private void setBarAlpha(int alpha) {
		Log.d(TAG, "alpha = " + alpha);
		mAlpha = alpha;
		mBar1.getBackground().setAlpha(mAlpha);
		if (mActionBarTitle != null)
			mActionBarTitle.setTextColor(Color.argb(mAlpha, 255, 255, 255));
	}

	/**
	 * Sends the follow status to the server. On success, the button's current label, not the
	 * status sent, decides the new state: the unfollowed label switches to followed, posts
	 * FollowEvent true and adds one follower unless the count is -1. Otherwise it reverses,
	 * removing one follower only above zero.
	 */
	private void FollowHe(String status) {
		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "getProgramDetail" + response);
				// Empty responses, failure codes and network errors leave the button and counts
				// unchanged.
				if (TextUtils.isEmpty(response)) {
					return;
				} else {
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						if (RequestTool.httpResponseSuccess(code)) {
							if (personalattention.getText().equals("关注")) {
								personalattention.setBackgroundResource(R.drawable.personareadyfoucs);
								personalattention.setText("已关注");
								Drawable img = getResources().getDrawable(R.drawable.personalafocus);
								img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
								personalattention.setCompoundDrawables(img, null, null, null);
								isFollow = false;
								EventBus.getDefault().post(new FollowEvent(targetId, true));
								if (fansCount != -1) {
									fansCount++;
									otherfollowers.setText("粉丝 " + fansCount);
								}
							} else {
								personalattention.setBackgroundResource(R.drawable.personalfocus);
								personalattention.setText("关注");
								Drawable img = getResources().getDrawable(R.drawable.personalplus);
								img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
								personalattention.setCompoundDrawables(img, null, null, null);
								isFollow = true;
								EventBus.getDefault().post(new FollowEvent(targetId, false));
								if (fansCount > 0) {
									fansCount--;
									otherfollowers.setText("粉丝 " + fansCount);
								}

							}

							// Padding is set again after the background change, because a
							// background drawable with its own padding replaces the view's
							// padding. 3 dp is 9 px at density 3.
							int height = QuickReturnUtils.dp2px(getApplicationContext(), 3);
							personalattention.setPadding(10, height, 3, height);
						}
					}
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};

		RequestTool.Followl610(listener, errorListener, TAG, AccountHelper.getUserId(), targetId, status);
	}

	/**
	 * Every outcome hides the spinner, but only a success code passes the data to
	 * parseHeaderDataAndDisplay.
	 */
	private void getHeaderDetail() {
		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				loading.setVisibility(View.GONE);
				if (TextUtils.isEmpty(response)) {
					return;
				} else {
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						if (RequestTool.httpResponseSuccess(code)) {
							Log.d(TAG, "br.getData().toString() = " + br.getData().toString());
							parseHeaderDataAndDisplay(br.getData().toString());

						}
					}
				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loading.setVisibility(View.GONE);
			}
		};

		RequestTool.getHeaderDetail(listener, errorListener, TAG, AccountHelper.getUserId(), targetId);
	}

	/**
	 * Missing keys come back from optString as empty strings, so the count labels then show their
	 * prefix with nothing after it. Any exception is logged and leaves the fields that follow it
	 * unchanged.
	 */
	private void parseHeaderDataAndDisplay(String data) {
		try {
			JSONObject json = new JSONObject(data);

			final String nickName = json.optString("nickName");
			String followNum = json.optString("followNum");
			otherfollow.setText("关注 " + followNum);
			String fansNum = json.optString("fansNum");
			// A follower count that is not a number turns into -1, and the raw text is still shown
			// below.
			try {
				fansCount = Integer.valueOf(fansNum);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				fansCount = -1;
			}

			otherfollowers.setText("粉丝 " + fansNum);

			// The click handlers capture nickName, which builds the titles and empty-state texts
			// of the follow and fan lists.
			otherfollow.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UmengProxy.onEvent("Oth_follower");
					ActivityHelper.toFollowActivity(OtherPersonalPageActivity.this, targetId, nickName + "的关注",
							nickName + "还没有关注任何人");
				}
			});

			otherfollowers.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UmengProxy.onEvent("Oth_fans");
					ActivityHelper.toFansActivity(OtherPersonalPageActivity.this, targetId, nickName + "的粉丝",
							nickName + "还没有粉丝");
				}
			});

			String img = json.optString("headImgUrl");

			String userBackgroundUrl = json.optString("userBackgroundUrl");

			// An empty intro shows fixed placeholder text instead.
			if (json.optString("userIntro") != null && json.optString("userIntro").length() > 0) {
				mContent.setText(json.optString("userIntro"));
			} else {
				mContent.setText("这家伙很懒什么也没留下...");
			}

			othersubcriblenum.setText("专辑 " + json.optString("subscribesNum"));
			otherfavoritenum.setText("节目 " + json.optString("collectionNum"));
			String relationType = json.optString("relationType");
			// relationType "1" or "3" shows the followed label and icon; any other value,
			// including a missing one, shows the follow label.
			if (relationType.equals("1") || relationType.equals("3")) {
				personalattention.setBackgroundResource(R.drawable.personareadyfoucs);
				personalattention.setText("已关注");
				Drawable img1 = getResources().getDrawable(R.drawable.personalafocus);
				img1.setBounds(0, 0, img1.getMinimumWidth(), img1.getMinimumHeight());
				personalattention.setCompoundDrawables(img1, null, null, null);
				isFollow = true;
			} else {
				personalattention.setBackgroundResource(R.drawable.personalfocus);
				personalattention.setText("关注");
				Drawable img1 = getResources().getDrawable(R.drawable.personalplus);
				img1.setBounds(0, 0, img1.getMinimumWidth(), img1.getMinimumHeight());
				personalattention.setCompoundDrawables(img1, null, null, null);
				isFollow = false;
			}

			int height = QuickReturnUtils.dp2px(getApplicationContext(), 3);
			personalattention.setPadding(10, height, 3, height);

			// Empty avatar and background URLs load a bundled image. All loads crop with a factor
			// of screenWidth / 640, for example 1080 / 640 = 1.6875.
			if (TextUtils.isEmpty(img)) {
				if (TextUtils.isEmpty(img)) {
					Picasso.with(this).load(R.drawable.other_user_bg)
							.transform(new CropSquareTransformation(screenWidth / 640f)).into(roundedImageView);
				} else {
					Picasso.with(this).load(img).transform(new CropSquareTransformation(screenWidth / 640f))
							.error(R.drawable.other_user_bg).into(roundedImageView);
				}
			} else {
				Picasso.with(this).load(img).error(R.drawable.other_user_bg)
						.transform(new CropSquareTransformation(screenWidth / 640f)).into(roundedImageView);
			}

			if (TextUtils.isEmpty(userBackgroundUrl)) {
				if (TextUtils.isEmpty(userBackgroundUrl)) {
					Picasso.with(this).load(R.drawable.other_user_bg)
							.transform(new CropSquareTransformation(screenWidth / 640f)).into(mIcon);
				} else {
					Picasso.with(this).load(userBackgroundUrl)
							.transform(new CropSquareTransformation(screenWidth / 640f)).error(R.drawable.other_user_bg)
							.into(mIcon);
				}
			} else {
				Picasso.with(this).load(userBackgroundUrl).error(R.drawable.other_user_bg)
						.transform(new CropSquareTransformation(screenWidth / 640f)).into(mIcon);
			}

			// The badge is shown only when isVip is exactly "1".
			if (json.optString("isVip").equals("1")) {
				ImageIsV.setVisibility(View.VISIBLE);
			} else {
				ImageIsV.setVisibility(View.GONE);
			}

			personal_name.setText(nickName);
			mActionBarTitle.setText(nickName);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the audio's download logo before queuing. When isDownloadToast is true, the download
	 * waits for the dialog's confirm button, which also sets Const.downloadNetAlertAlready;
	 * otherwise it is queued at once.
	 */
	private void download(final DemandAudio demandAudio) {
		demandAudio.setDownloadLogo(null);
		if (isDownloadToast()) {
			showDownloadToast(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					UmengProxy.onPopdownloadClickEvent("1");
					setUrl(demandAudio);
					DownloadManager.download(OtherPersonalPageActivity.this, demandAudio);
					ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
					Const.downloadNetAlertAlready = true;
				}

			});
		} else {
			setUrl(demandAudio);
			DownloadManager.download(OtherPersonalPageActivity.this, demandAudio);
			ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
		}
	}

	/**
	 * Gives the download the album logo, preferring the 100x100 image and falling back to the
	 * program logo. When both are null it uses an empty string, and when mProgram is null nothing
	 * is set.
	 */
	private void setUrl(DemandAudio demandAudio) {
		if (mProgram != null) {
			String logoUrl = mProgram.getImg100_100();
			if (TextUtils.isEmpty(logoUrl)) {
				logoUrl = mProgram.getProgramLogo();
			}

			if (logoUrl == null) {
				logoUrl = "";
			}
			demandAudio.setProgramLogo(logoUrl);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.e(TAG, "onItemClick, position = " + position);
		// the first rows of the list are header views
		int headerCount = mListView.getHeaderViewsCount();
		// Clicks on header rows, and on anything past the last audio row such as the load-more
		// footer, do nothing.
		if (position < headerCount) {

		} else if (mSingleList == null || position >= mSingleList.size() + headerCount) {

		} else if (mSingleList != null && mSingleList.size() > 0) {
			PlayList list;
			ArrayList<Audio> audios = new ArrayList<Audio>();

			if (mProgram != null && mProgram.getPlayOrder() == 2) {
				// The first positions are the header views, so position - headerCount is the index
				// in mSingleList. With play order 2 the list is handed to the player reversed. The
				// start index is found again in the reversed list: with 3 headers and 5 items,
				// position 4 selects index 1, which becomes index 3.
				DemandAudio demandAudio = mSingleList.get(position - headerCount);
				for (int i = mSingleList.size() - 1; i >= 0; i--) {
					audios.add(mSingleList.get(i));
				}

				list = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audios, audios.indexOf(demandAudio));

			} else {
				audios.addAll(mSingleList);
				// In normal order the playlist start index is position - headerCount. With 3
				// headers, position 3 plays the first audio.
				list = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audios, position - headerCount);
			}

			// Row clicks pass the recordV from the intent, while the play button in each row
			// builds its own.
			onPlayClick(list, true, false, mRecordV);

			UmengProxy.onEvent("Oth_playsound");
		}
	}

	@Override
	public void updatePlayStatus(int status) {
		super.updatePlayStatus(status);
		if (mSingleAdapter != null) {
			mSingleAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void loadFavorite() {
		if (mSingleAdapter != null) {
			mSingleAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoadMore() {

		if (mSingleCount > 0 && mSingleList != null && mSingleCount > mSingleList.size()) {
			getMySingle();
		} else {
			mListView.setNoMoreToLoad();
		}

	}

	@Override
	public void onDownloadAdded() {
		if (mSingleAdapter != null) {
			mSingleAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Requests audio page nextSinglePage for the target user with type "2". The response appends
	 * to mSingleList and picks between the empty adapter and MyAdapter.
	 */
	private void getMySingle() {
		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				loading.setVisibility(View.GONE);
				if (TextUtils.isEmpty(response)) {

				} else {
					// A load-more completes for a non-empty response or an error; an empty
					// response leaves it loading.
					mListView.onLoadMoreComplete();
					try {
						final JSONObject object = new JSONObject(response);
						String code = object.getString("code");
						Log.d(TAG, "code = " + code);
						// Only code "0" is handled. A non-numeric count or a missing field throws
						// and is caught below, leaving the list as it was.
						if (code.equals("0")) {
							JSONObject data = object.getJSONObject("data");
							mSingleCount = Integer.valueOf(data.getString("listResourceCount"));
							Log.d(TAG, "mSingleCount = " + mSingleCount);

							JSONArray array = data.getJSONArray("listResource");
							mOnceCatchSingleData = array.length();
							Log.d(TAG, "mOnceCatchSingleData = " + mOnceCatchSingleData);
							Type type = new TypeToken<ArrayList<DemandAudio>>() {
							}.getType();
							ArrayList<DemandAudio> list1 = JsonTool.parseArrayList(array.toString(), type);
							if (list1 != null && list1.size() > 0) {
								mSingleList.addAll(list1);
								nextSinglePage++;
							}

							// A total of 0 shows the empty adapter in audio mode. Otherwise
							// MyAdapter is created once, replacing any empty adapter already set
							// by the album request, and later pages only notify it.
							if (mSingleCount == 0) {
								if (mEmptyAdapter == null) {
									mEmptyAdapter = new EmptyAdapter(OtherPersonalPageActivity.this, 0);
									mListView.setAdapter(mEmptyAdapter);
									mListView.setDivider(null);
								} else {
									mEmptyAdapter.notifyDataSetChanged();
								}
							} else {
								if (mSingleAdapter == null) {
									mSingleAdapter = new MyAdapter(OtherPersonalPageActivity.this);
									mListView.setAdapter(mSingleAdapter);
								} else {
									mSingleAdapter.notifyDataSetChanged();
								}
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loading.setVisibility(View.GONE);
				mListView.onLoadMoreComplete();
			}
		};

		RequestTool.getPersonProgram(listener, errorListener, TAG, AccountHelper.getUserId(), targetId,
				String.valueOf(nextSinglePage), "2");
	}

	/**
	 * Opens the full album list for the target user with from set to 1.
	 */
	public void moreClick(View v) {
		Log.d(TAG, "moreClick");
		UmengProxy.onEvent("Oth_album");
		Intent intent = new Intent(OtherPersonalPageActivity.this, MyProgramActivity.class);
		intent.putExtra("userId", targetId);
		intent.putExtra("from", 1);
		startActivity(intent);

	}

	/**
	 * Requests album page nextProgramPage with type "1". Results go to mProgramList, which the
	 * horizontal strip's adapter shares.
	 */
	private void getMyProgram() {
		if (mProgramLoading) {
			return;
		}
		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {
				mProgramLoading = false;
				loading.setVisibility(View.GONE);
				if (TextUtils.isEmpty(response)) {

				} else {
					Log.d(TAG, "getMyProgram,response = " + response);
					try {
						final JSONObject object = new JSONObject(response);
						String code = object.optString("code");
						Log.d(TAG, "code = " + code);

						if (code.equals("0")) {

							JSONObject data = object.getJSONObject("data");
							mProgramCount = Integer.valueOf(data.optString("listProgramCount"));
							Log.d(TAG, "mProgramCount = " + mProgramCount);
							JSONArray array = data.optJSONArray("listProgram");
							Type type = new TypeToken<ArrayList<Program>>() {
							}.getType();
							ArrayList<Program> list = JsonTool.parseArrayList(array.toString(), type);

							if (list != null && list.size() > 0) {
								// Only the first non-empty page clears the list and adds the
								// horizontal album header. That header becomes the third list
								// header, which onItemClick counts among the headers.
								if (nextProgramPage == 1) {
									resetList();
									mListView.addHeaderView(header);
								}
								mProgramList.addAll(list);
								nextProgramPage++;
							}
							// With no albums at all, the empty adapter in album mode is shown only
							// when no audio adapter is on the list yet.
							if (mProgramList.size() <= 0) {
								if (mSingleAdapter != null) {
									// Audios are already shown; keep their list.
								} else if (mEmptyAdapter == null) {
									mEmptyAdapter = new EmptyAdapter(OtherPersonalPageActivity.this, 1);
									mListView.setAdapter(mEmptyAdapter);
									mListView.setDivider(null);
								} else {
									mEmptyAdapter.notifyDataSetChanged();
								}
							} else {
								// The strip adapter is created once with mProgramList itself, so
								// later pages only need notifyDataSetChanged. A card tap builds a
								// record carrying the album id and opens its detail page.
								if (mAdapter == null) {
									mAdapter = new RecyclerViewAdapter(OtherPersonalPageActivity.this, mProgramList);
									mAdapter.setOnItemClickLitener(new OnItemClickLitener() {
										public void onItemClick(View view, int position) {
											Log.d(TAG, "mAdapter.onItemClick, position = " + position);
											UmengProxy.onEvent("Oth_album");
											Program program = mProgramList.get(position);
											RecordV recordV = new RecordV();
											recordV.setPtype("ra");
											recordV.setType("other");
											recordV.setVid1("other");
											recordV.setVid2("upload");
											recordV.setVid3(String.valueOf(program.getId()));
											ActivityHelper.toProgramDetail(OtherPersonalPageActivity.this,
													String.valueOf(program.getId()), String.valueOf(program.getIsYss()),
													recordV);
										}

										@Override
										public void onItemLongClick(View view, int position) {
											Log.d(TAG, "mAdapter.onItemLongClick, position = " + position);
										}
									});
									mRecyclerView.setAdapter(mAdapter);
								} else {
									mAdapter.notifyDataSetChanged();
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						Log.d(TAG, "Exception e = " + e);
					}

				}
			}
		};

		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mProgramLoading = false;
				loading.setVisibility(View.GONE);
				// Of the three requests, only the album request shows a no-connection toast on
				// error.
				ToastTool.showDefaultNoConnectionError(getApplicationContext());
			}
		};

		// The flag is raised just before the request is sent, so a repeat call made while binding
		// the last album card returns at once.
		mProgramLoading = true;
		RequestTool.getPersonProgram(listener, errorListener, TAG, AccountHelper.getUserId(), targetId,
				String.valueOf(nextProgramPage), "1");
	}

	/**
	 * Empties the album list before the first page is added.
	 */
	private void resetList() {
		mProgramList.clear();
		Program p = new Program();
		p.setId(-1);
	}

	/**
	 * Serves the pre-inflated profile pages. instantiateItem adds a page at index 0 and returns
	 * the view itself as its key, which is why isViewFromObject compares identity.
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
	 * Row view cache for MyAdapter, stored as the row's tag. EmptyAdapter stores an empty one.
	 */
	static class ViewHolder {
		ImageView status;
		RoundedImageView logo;
		TextView programname;
		TextView listennum;
		TextView favnnum;
		TextView duration;
		TextView updatetime;
		RelativeLayout expand;
		ImageView expandHint;

		ImageView download;
		ImageView favorite;
		ImageView share;
		ImageView comment;

		RelativeLayout header;
		LinearLayout footer;
	}

	/**
	 * One row per audio in mSingleList. getItem returns null, so click handlers read mSingleList
	 * directly. The collapsed bottom margin is read from resources once, in the constructor.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;
		private final float program_detail_list_item_bottom_margin;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			program_detail_list_item_bottom_margin = mContext.getResources().getDimension(
					R.dimen.program_detail_list_item_bottom_margin);
		}

		public int getCount() {
			return mSingleList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row and its holder when convertView is given, then rebinds every field and
		 * listener, since a recycled row may have shown another audio.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.e(TAG, "position = " + position);
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_my_personal_item, parent, false);
				holder.programname = (TextView) convertView.findViewById(R.id.name);
				holder.listennum = (TextView) convertView.findViewById(R.id.listen);
				holder.favnnum = (TextView) convertView.findViewById(R.id.fav);
				holder.duration = (TextView) convertView.findViewById(R.id.duration);
				holder.updatetime = (TextView) convertView.findViewById(R.id.updatetime);
				holder.expand = (RelativeLayout) convertView.findViewById(R.id.expand);
				holder.header = (RelativeLayout) convertView.findViewById(R.id.header);
				holder.header.setBackgroundResource(R.drawable.mine_item_white_selector);
				holder.comment = (ImageView) convertView.findViewById(R.id.comment);
				holder.footer = (LinearLayout) convertView.findViewById(R.id.footer);
				holder.download = (ImageView) convertView.findViewById(R.id.download);
				holder.favorite = (ImageView) convertView.findViewById(R.id.favorite);
				holder.share = (ImageView) convertView.findViewById(R.id.share);
				holder.expandHint = (ImageView) convertView.findViewById(R.id.expandhint);
				holder.logo = (RoundedImageView) convertView.findViewById(R.id.logo);

				holder.status = (ImageView) convertView.findViewById(R.id.status);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final DemandAudio demandAudio = mSingleList.get(position);
			String logo = demandAudio.getMiniPlayerImage(null);
			Log.d("finch", "imageUrl" + logo);

			if (TextUtils.isEmpty(logo)) {
				Picasso.with(OtherPersonalPageActivity.this).load(R.drawable.ic_mini_player_default_image)
						.into(holder.logo);
			} else {
				Picasso.with(OtherPersonalPageActivity.this).load(logo).into(holder.logo);
			}

			// The heart icon comes from the shared audioFavorited flag. The play status uses 2 for
			// playing, which shows the pause icon and also updates the notification when the
			// favorite changes.
			int res = audioFavorited ? R.drawable.ic_fav_yes : R.drawable.favbig;
			final int playStatus = getPlayStatus(demandAudio.getId(), 1);

			holder.favorite.setImageResource(res);
			holder.favorite.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles the favorite and then reads the state back from the store instead of
					// flipping the flag, then redraws all rows.
					if (audioFavorited) {
						FavoriteAction.deleteFavorite(demandAudio.getId());
					} else {
						FavoriteAction.addFavorite(demandAudio);
					}
					audioFavorited = FavoriteAction.isAudioFavorited(AccountHelper.getUserId(), demandAudio.getId());
					notifyDataSetChanged();
					// 友盟统计
					UmengProxy
							.onSoundOpenLikeEvent("他人主页");
					if (playStatus == 2) {
						FMNotification.getInstance(OtherPersonalPageActivity.this).setFavoriteStatus(demandAudio.getId());
					}
				}
			});

			final String title = demandAudio.getTitle();
			holder.share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Without a 100x100 image, the program detail is fetched first. Sharing runs
					// only when the returned program matches this audio's program id.
					String logo = demandAudio.getImg100_100();
					if (TextUtils.isEmpty(logo)) {
						demandAudio.getMiniPlayerImage(new GetProgramDetailListener() {
							public void onGetProgramDetail(Program program) {
								if (program != null && program.getId() == demandAudio.getProgramId()) {
									share("share_audio", title, demandAudio.getProgramName(),
											demandAudio.getMiniPlayerImage(null), demandAudio.builderShareUrl(),
											demandAudio.getPlayUrl(), "ra", String.valueOf(demandAudio.getId()));
								}
							}
						});
					} else {
						share("share_audio", title, null, logo, demandAudio.builderShareUrl(), demandAudio.getPlayUrl(), "ra",
								String.valueOf(demandAudio.getId()));
						UmengProxy
								.onSoundOpenShareEvent("他人主页");
					}
				}
			});

			// Counts below 10000 are shown as they are. Larger ones are divided by 10000 with one
			// decimal and get the R.string.wan suffix: 123456 becomes "12.3" plus the suffix. The
			// collect count falls back to 0 when it is not a number.
			int num = Integer.valueOf(demandAudio.getListenNumShow());
			if (num < 10000) {
				holder.listennum.setText(demandAudio.getListenNumShow());
			} else {
				holder.listennum
						.setText(String.format("%.1f", (float) (num) / 10000) + mContext.getResources().getString(R.string.wan));
			}

			num = 0;
			try {
				num = Integer.valueOf(demandAudio.getCollectNumShow());
			} catch (NumberFormatException e) {
			}
			if (num < 10000) {
				holder.favnnum.setText(String.valueOf(num));
			} else {
				holder.favnnum
						.setText(String.format("%.1f", (float) (num) / 10000) + mContext.getResources().getString(R.string.wan));
			}
			// Duration is in seconds and shown as whole minutes: 185 becomes 3.
			holder.duration.setText(demandAudio.getDuration() / 60 + mContext.getResources().getString(R.string.min));
			holder.updatetime.setText(TimeUtil.showUpdateTime(demandAudio.getCreateTime())
					+ mContext.getResources().getString(R.string.update));

			// The expand area carries its row's footer as tag and the row position as id. Its
			// click handler sends both to the handler as the EXPAND message and mOpenItem.
			holder.expand.setTag(holder.footer);
			holder.expand.setId(position);
			final View view = convertView;
			holder.expand.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Taps are ignored while an expand animation is running. Otherwise the
					// favorite flag is read for this audio before the footer opens.
					if (!ViewExpandAnimation.isPlay) {
						audioFavorited = FavoriteAction.isAudioFavorited(AccountHelper.getUserId(), demandAudio.getId());
						ImageView expandHint_ite = (ImageView) view.findViewById(R.id.expandhint);
						expandHint_ite.setImageResource(R.drawable.expand_red);

						Message m = new Message();
						m.what = EXPAND;
						m.obj = v.getTag();

						mOpenItem = v.getId();
						Log.e(TAG, "mOpenItem = " + mOpenItem);
						myHandler.sendMessage(m);

						UmengProxy.onEvent("soundopen");
					}
				}
			});

			holder.comment.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					RecordV recordV = new RecordV();
					recordV.setPtype("ra");
					recordV.setType("other");
					recordV.setVid1("other");
					recordV.setVid2("upload");
					ActivityHelper.toCommentActivity(OtherPersonalPageActivity.this, demandAudio.getcommentUrl(), title,
							String.valueOf(demandAudio.getProgramId()), demandAudio.getId(), "", recordV,
							demandAudio.getMiniPlayerImage(null), demandAudio.builderShareUrl(),
							demandAudio.getProgramName(), demandAudio.getPlayUrl());
					Log.e("heron", "builderShareUrl = " + demandAudio.builderShareUrl());
					UmengProxy.onEvent("soundopen_comment");
				}
			});

			// A finished download shows the done icon with the button disabled. An audio that
			// isDownloaded but not finished keeps the plain icon, still disabled. Only the
			// remaining case gets a click handler.
			if (demandAudio.isDownloadComplete()) {
				holder.programname.setText(title);
				holder.download.setImageResource(R.drawable.audio_downloaded);
				holder.download.setEnabled(false);
				holder.download.setOnClickListener(null);
			} else if (demandAudio.isDownloaded()) {
				holder.download.setEnabled(false);
				holder.download.setImageResource(R.drawable.download);
				holder.programname.setText(title);
			} else {
				holder.download.setEnabled(true);
				holder.download.setImageResource(R.drawable.download);
				holder.download.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						download(demandAudio);
						UmengProxy.onEvent("soundopen_download");
					}
				});

				holder.programname.setText(title);
			}

			// Audios found in the listening history are drawn in the played text colour.
			if (HistoryAction.audioInHistory(demandAudio.getId())) {
				holder.programname.setTextColor(getResources().getColor(R.color.played_text_color));
			} else {
				holder.programname.setTextColor(getResources().getColor(R.color.main_program_text_color));
			}
			LinearLayout.LayoutParams lp;
			// Only the row at mOpenItem shows its footer, with no bottom margin. Every other row
			// hides it and uses the collapsed margin, so recycled views do not keep another row's
			// open footer.
			if (position == mOpenItem) {
				lp = (LinearLayout.LayoutParams) holder.footer.getLayoutParams();
				lp.bottomMargin = 0;
				holder.footer.requestLayout();
				holder.footer.setVisibility(View.VISIBLE);
				holder.expandHint.setImageResource(R.drawable.expand_red);
			} else {
				lp = (LinearLayout.LayoutParams) holder.footer.getLayoutParams();
				lp.bottomMargin = (int) program_detail_list_item_bottom_margin;
				holder.footer.requestLayout();
				holder.footer.setVisibility(View.GONE);
				holder.expandHint.setImageResource(R.drawable.expand);
			}

			Log.e(TAG, "playStatus = " + playStatus);
			if (playStatus == 2) {
				holder.status.setImageResource(R.drawable.pause);
			} else if (playStatus == 3) {
				holder.status.setImageResource(R.drawable.play);
			} else {
				holder.status.setImageResource(R.drawable.play);
			}

			// Plays mSingleList in list order from this row, with a record built here and flags
			// opposite to those used by a row click.
			holder.status.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.d(TAG, "v.getId() = " + v.getId());
					ArrayList<Audio> audios = new ArrayList<Audio>();
					audios.addAll(mSingleList);
					PlayList list = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audios, position);
					RecordV recordV = new RecordV();
					recordV.setVid1("other");
					recordV.setVid2("personal");
					recordV.setVid3(String.valueOf(demandAudio.getProgramId()));
					onPlayClick(list, false, true, recordV);
				}
			});

			return convertView;
		}
	}

	/**
	 * Binds album cards in the horizontal strip. The first card gets 12 dp on both sides and the
	 * others only on the right, so the gaps come out equal.
	 */
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
		private Context mContext;
		private ArrayList<Program> mList;

		public RecyclerViewAdapter(Context mContext, ArrayList<Program> mList) {
			this.mContext = mContext;
			this.mList = mList;
		}

		public int getItemCount() {
			return mList.size();
		}

		public RecyclerViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {

			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontallistview_item, viewGroup,
					false);

			return new RecyclerViewHolder(v);
		}

		public void onBindViewHolder(final RecyclerViewHolder viewHolder, final int position) {
			RecyclerView.LayoutParams para = (RecyclerView.LayoutParams) viewHolder.convertView.getLayoutParams();

			int margin = QuickReturnUtils.dp2px(getApplicationContext(), 12);
			if (position == 0) {
				para.setMargins(margin, 0, margin, 0);
			} else {
				para.setMargins(0, 0, margin, 0);
			}

			// Binding the last card requests the next album page while fewer than mProgramCount
			// are loaded. getMyProgram's loading flag stops repeats while a request is in flight.
			if (position == mList.size() - 1) {
				Log.d(TAG, "RecyclerView scroll to the last one");
				if (mList.size() >= mProgramCount) {
					Log.d(TAG, "do not load more");
				} else {
					getMyProgram();
				}

			}

			Program program = mList.get(position);

			// A program with id -1 is drawn as an add button with no logo, name or count.
			if (program.getId() == -1) {
				viewHolder.iv_shadow.setVisibility(View.GONE);
				viewHolder.item.setImageResource(R.drawable.edit_add);
				viewHolder.logo.setImageDrawable(null);
			} else {
				viewHolder.iv_shadow.setVisibility(View.VISIBLE);
				viewHolder.item.setImageDrawable(null);
				viewHolder.name.setText(program.getProgramName());
				viewHolder.subscribeNumber.setText(mContext.getString(R.string.subscribe) + " "
						+ program.getSubscribesNumShow());

				if (TextUtils.isEmpty(program.getImg370_370())) {
					viewHolder.logo.setImageResource(R.drawable.other_user_bg);
				} else {
					Picasso.with(mContext).load(program.getImg370_370()).into(viewHolder.logo);
				}
			}

			if (mOnItemClickLitener != null) {

				viewHolder.item.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The position is read at click time with getLayoutPosition, not taken
						// from the bind, so it stays correct after items shift.
						mOnItemClickLitener.onItemClick(viewHolder.item, viewHolder.getLayoutPosition());
					}
				});

				viewHolder.item.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						mOnItemClickLitener.onItemLongClick(viewHolder.item, viewHolder.getLayoutPosition());
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});
			}
		}

		private OnItemClickLitener mOnItemClickLitener;

		public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
			this.mOnItemClickLitener = mOnItemClickLitener;
		}

	}

	/**
	 * Click and long-click callbacks for album cards, taking the card's current position.
	 */
	public interface OnItemClickLitener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}

	/**
	 * Static, so it holds no reference to the activity. It caches the card's views, and
	 * convertView gives onBindViewHolder access to the layout params.
	 */
	public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
		private ImageView logo, iv_shadow;
		private ImageButton item;
		private TextView name;
		private TextView subscribeNumber;
		private View convertView;

		public RecyclerViewHolder(View v) {
			super(v);
			convertView = v;
			logo = (ImageView) v.findViewById(R.id.logo);
			item = (ImageButton) v.findViewById(R.id.item);
			name = (TextView) v.findViewById(R.id.name);
			subscribeNumber = (TextView) v.findViewById(R.id.subscribenumber);
			iv_shadow = (ImageView) v.findViewById(R.id.iv_shadow);
		}
	}

	/**
	 * Shows a single message row. Type 1 always shows the no-albums text, while type 0 shows the
	 * no-audios text only when albums were loaded. The text is chosen once, when the row is first
	 * inflated.
	 */
	public class EmptyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int type;

		public EmptyAdapter(Context context, int type) {
			this.type = type;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return 1;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.e(TAG, "position = " + position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_mysingle_empty, parent, false);
				ImageView view = (ImageView) convertView.findViewById(R.id.empty);
				TextView emptytext = (TextView) convertView.findViewById(R.id.emptytext);
				view.setVisibility(View.GONE);
				emptytext.setVisibility(View.VISIBLE);
				if (type == 1) {
					emptytext.setText("此用户还没有自己的专辑");
				} else {
					if (mProgramList.size() > 0) {
						emptytext.setText("此用户还没有自己的节目");
					} else {
						emptytext.setText("此用户还没有自己的专辑");
					}
				}
				convertView.setBackgroundColor(getResources().getColor(R.color.white));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			return convertView;
		}
	}

	private static class OterPersonalPageActivityHandler extends WeakHandler<OtherPersonalPageActivity> {
		public OterPersonalPageActivityHandler(OtherPersonalPageActivity owner) {
			super(owner);
		}

		/**
		 * EXPAND first collapses every visible open footer, then toggles the clicked one. If the
		 * clicked footer was visible (value 0 is View.VISIBLE), no row stays open. Otherwise its
		 * row is found at child mOpenItem - firstVisible + headerCount: with mOpenItem 4, first
		 * visible 2 and 3 headers, that is child 5, and its icons are refreshed. Any exception is
		 * swallowed.
		 */
		public void handleMessage(Message msg) {
			OtherPersonalPageActivity owner = getOwner();

			if (owner != null) {
				switch (msg.what) {
				case EXPAND:
					try {
						for (int i = 0; i < owner.mListView.getChildCount(); i++) {
							Log.d("childcount", owner.mListView.getChildCount() + "");
							View view = owner.mListView.getChildAt(i);
							View footer = (View) view.findViewById(R.id.footer);
							ImageView expandHint = (ImageView) view.findViewById(R.id.expandhint);
							if (footer != null) {
								if (footer.getVisibility() == View.VISIBLE) {
									footer.startAnimation(new ViewExpandAnimation(footer));
									expandHint.setImageResource(R.drawable.expand);
								}
							}
						}

						View footer = (View) msg.obj;
						if (footer.getVisibility() == 0) {
							mOpenItem = -1;
						} else {
							boolean isAudioFavorited = owner.audioFavorited;
							int firstVisibleItemPosition = owner.mListView.getFirstVisiblePosition();
							View view = owner.mListView.getChildAt(mOpenItem - firstVisibleItemPosition
									+ owner.mListView.getHeaderViewsCount());

							ImageView expandHint_ite = (ImageView) view.findViewById(R.id.expandhint);
							ImageView favorite = (ImageView) view.findViewById(R.id.favorite);
							int res = isAudioFavorited ? R.drawable.ic_fav_yes : R.drawable.favbig;
							favorite.setImageResource(res);

							expandHint_ite.setImageResource(R.drawable.expand_red);
						}

						footer.startAnimation(new ViewExpandAnimation(footer));
					} catch (Exception e) {
					}
					break;

				case PLAYANI:
					// Assumes the passed view's background is an AnimationDrawable and starts it.
					ImageView play = (ImageView) msg.obj;

					AnimationDrawable ani = (AnimationDrawable) play.getBackground();
					ani.start();
					break;
				}
			}
		}
	}

	private class DownloadReceiver extends BroadcastReceiver {

		/**
		 * "update_finish" with an "_id" extra redraws the rows. "action_player_fav_command" sets
		 * the shared favorite flag from a non-zero "type" and redraws, but only once the audio
		 * adapter exists.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			long id = intent.getLongExtra("_id", -1);
			if (action.equals("update_finish")) {
				if (id != -1) {
					if (mSingleAdapter != null) {
						mSingleAdapter.notifyDataSetChanged();
					}
				}
			} else if (action.equals("action_player_fav_command")) {
				if (mSingleAdapter != null) {
					int type = intent.getIntExtra("type", 0);
					audioFavorited = type != 0;
					mSingleAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
