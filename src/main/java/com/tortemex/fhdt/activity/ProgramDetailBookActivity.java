/*
 * Shows one program's detail screen: a stretchable header image, author and subscriber count, a
 * two-page info pager, and a grid of episode numbers split into 50-item pages chosen by range
 * tabs. onCreate wires the views and starts two requests: the program detail and the first page of
 * the audio list. The detail reply fills the header and builds the range tabs. A tab click goes
 * through getPageAndDisplay, which shows a cached page or requests it. mCurrentPage, the page
 * cache and mItemList are shared by the tab handler, the request callbacks and the grid adapter,
 * so a reply only reaches the grid while its page is still current.
 */
package com.tortemex.fhdt.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.views.NotifyingScrollView;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.util.CropSquareTransformation;
import com.tortemex.fhdt.view.NoScrollGridView;
import com.tortemex.fhdt.view.WrapperView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.quanqi.circularprogress.CircularProgressView;

public class ProgramDetailBookActivity extends TouchEventBaseActivity implements AdapterView.OnItemClickListener,
		NotifyingScrollView.OnScrollChangedListener {

	public static String TAG = "ProgramDetailBookActivity";
	private CircularProgressView loading;
	private RelativeLayout lay;
	private String mProgramId;// 节目Id
	private Program mProgram;
	/**
	 * Replies for the audio list, keyed by the 1-based page number they were requested for; filled
	 * only on a success code and never cleared, so each page is fetched at most once per screen
	 * unless its request fails.
	 */
	private SparseArray<JsonElement> mHashMap = new SparseArray<JsonElement>();

	/**
	 * Sort order passed with every audio-list request.
	 */
	private String mOrder = Const.PROGRAM_ORDER_TYPE_DEFAULT;

	private View mBar1;
	private ImageView mSubscribe;

	private ImageView mIcon;

	/**
	 * Holds the two info pages in order; MyViewPagerAdapter serves pages by index from this list.
	 */
	private ArrayList<RelativeLayout> mListViewPager = new ArrayList<RelativeLayout>(); // Tab页面列表
	/**
	 * Episodes of the page shown now; replaced as a whole by parseDataAndDisplaySingle and read by
	 * MyAdapter and onItemClick.
	 */
	private ArrayList<DemandAudio> mItemList = new ArrayList<DemandAudio>();

	private ImageView mLeftDot;// 左侧的小圆点图片
	private ImageView mRightDot;// 右侧的小圆点图片

	private TextView mTab1;
	private TextView mTab2;
	private TextView mMore;
	private View mDivider1;

	RelativeLayout view1, view2;// 各个页卡

	private TextView mAuthor;
	private TextView mSubscribeNumber;
	private TextView mContent;
	private TextView mContent2;

	private RelativeLayout mChangeView;
	/**
	 * Wraps the header so its height can be set, grown and shrunk by the touch handlers below.
	 */
	private WrapperView mWrapperChangeView;

	private NoScrollGridView mGridView;

	private MyAdapter mMyAdapter;
	private MyTabAdapter mMyTabAdapter;
	/**
	 * Episode count from the detail reply; it decides how many range tabs exist and the last
	 * number of the final range.
	 */
	private int mTotalNumber;
	private RecordV mRecordV;
	private ArrayList<TextView> mTabList = new ArrayList<TextView>();
	/**
	 * 1-based page of 50 episodes; tab tags use the same numbering, so tag 3 means episodes
	 * 101-150.
	 */
	private int mCurrentPage = 1;

	/**
	 * Alpha of the top bar from 0 (transparent) to 255 (opaque), driven by the scroll position.
	 */
	private int mAlpha = 0;
	private int mTabWidth;
	private int mTabDividerWidth;
	private int mTabHeight;
	private LinearLayout mTabsRoot;
	/**
	 * Tag for the next dynamically built range tab; the two fixed tabs hold tags 1 and 2.
	 */
	private int mTabIndex;

	private RelativeLayout mMoreContent;
	private ImageView mMore1;
	/**
	 * Both widths start at -1 meaning not known yet; the pre-draw listener sets the view width and
	 * the detail reply sets the text width, and whichever comes second decides whether the more
	 * button is shown.
	 */
	private int mContentWidth;
	private int mContentFullWidth;

	@Override
	public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
		Log.d("mingming", "onScrollChanged t = " + t);
		Log.d("mingming", "onScrollChanged oldt = " + oldt);
		Log.d("mingming", "mChangeView.getHeight() = " + mChangeView.getHeight());
		// Scroll offset as a fraction of the header height; for a 400px header at t = 200 this is
		// 0.5, giving alpha 127. The result is capped at 255 once the header has scrolled fully
		// away.
		float f = (float)t/mChangeView.getHeight() ;
		Log.d("mingming", "f = " + f);
		setBarAlpha(Math.min((int) (f * 255), 255));
	}

	/**
	 * Applies one alpha to both the bar background and the white title text, so the title fades in
	 * together with the bar.
	 */
	private void setBarAlpha(int alpha) {
		Log.d("mingming", "alpha = " + alpha);
		mAlpha = alpha;
		mBar1.getBackground().setAlpha(mAlpha);
		if (mActionBarTitle != null) {
			mActionBarTitle.setTextColor(Color.argb(mAlpha, 255, 255, 255));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_detail_book_main);
		// Reset to the -1 sentinel before either the layout pass or the detail reply can set them.
		mContentWidth = -1;
		mContentFullWidth = -1;
		// init
		mTabWidth = (int) getResources().getDimension(R.dimen.book_tab_width);
		mTabHeight = (int) getResources().getDimension(R.dimen.book_tab_height);
		mTabDividerWidth = (int) getResources().getDimension(
				R.dimen.book_tab_divider_width);
		Log.d(TAG, "mTabWidth = " + mTabWidth);
		Log.d(TAG, "mTabHeight = " + mTabHeight);

		lay = (RelativeLayout) findViewById(R.id.lay);
		loading = (CircularProgressView) findViewById(R.id.loading);

		mGridView = (NoScrollGridView) findViewById(R.id.gridview);
		mTabsRoot = (LinearLayout) findViewById(R.id.booktabsroot);

        NotifyingScrollView mScrollView = (NotifyingScrollView) findViewById(R.id.root);
		// The program id must be a numeric string, because the subscribe handlers and onResume
		// convert it with Integer.valueOf, which throws on anything else.
		mProgramId = getIntent().getStringExtra("id");
		getRecordV(getIntent());
		Log.d(TAG, "mProgramId = " + mProgramId);

		mBar1 = findViewById(R.id.bar1);
		// The bar starts with this solid color at alpha 0, so it is invisible until the user
		// scrolls.
		mBar1.setBackgroundColor(Color.parseColor("#e84842"));
		mBar1.getBackground().setAlpha(mAlpha);

		mActionBarBack = (ImageView) findViewById(R.id.back);
		mActionBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "mActionBarBack click");
				finish();
			}
		});
		mActionBarTitle = (TextView) findViewById(R.id.title);
		mActionBarTitle.setTextColor(Color.argb(mAlpha, 255, 255, 255));

		mActionBarShare = (ImageView) findViewById(R.id.share);
		mActionBarShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "mActionBarShare click");
				// Sharing needs the loaded program; before the detail reply arrives the button
				// does nothing. The image falls back from the 194px image to the program logo when
				// empty.
				if (mProgram != null) {
					String limgUrl = mProgram.getImg194_194();
					if (TextUtils.isEmpty(limgUrl)) {
						limgUrl = mProgram.getProgramLogo();
					}
					share("share_program", mProgram.getProgramName(),
							null, limgUrl, builderShareUrl(mProgramId), "",
							"", "");
				}
			}
		});
		mSubscribe = (ImageView) findViewById(R.id.subscribe);
		mSubscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon toggles between subscribed and not: the subscription store is updated
				// at once, while the icon picture is swapped only when the first animation ends.
				if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(),
								Integer.valueOf(mProgramId))) {
					SubscribeAction.deleteSubscribe(Integer
							.valueOf(mProgramId));
					// Slides the icon right by its own width in 300 ms, swaps the picture while it
					// is out of place, then slides it back in another 300 ms; the set chains anim2
					// after anim1.
					int width = mSubscribe.getWidth();
					ObjectAnimator anim1 = ObjectAnimator.ofFloat(mSubscribe,
							"translationX", 0, width);
					anim1.setDuration(300);
					anim1.addListener(new Animator.AnimatorListener() {
						public void onAnimationStart(Animator arg0) {
						}

						public void onAnimationRepeat(Animator arg0) {
						}

						public void onAnimationEnd(Animator arg0) {
							mSubscribe
									.setBackgroundResource(R.drawable.ic_player_subscribe_no);

						}

						public void onAnimationCancel(Animator arg0) {
						}
					});

					ObjectAnimator anim2 = ObjectAnimator.ofFloat(mSubscribe,
							"translationX", width, 0);
					anim2.setDuration(300);

					AnimatorSet animSet = new AnimatorSet();
					animSet.play(anim1);
					animSet.play(anim2).after(anim1);
					animSet.start();
				} else {
					// Uses mProgram, so nothing happens until the detail response arrives.
					if (mProgram == null) {
						return;
					}
					UmengProxy.onSubscribeEvent("节目详情");
					SubscribeAction.addSubscribe(mProgram);
					int width = mSubscribe.getWidth();
					ObjectAnimator anim1 = ObjectAnimator.ofFloat(mSubscribe,
							"translationX", 0, width);
					anim1.setDuration(300);
					anim1.addListener(new Animator.AnimatorListener() {
						public void onAnimationStart(Animator arg0) {
						}

						public void onAnimationRepeat(Animator arg0) {
						}

						public void onAnimationEnd(Animator arg0) {
							mSubscribe
									.setBackgroundResource(R.drawable.ic_player_subscribe_yes);
						}

						public void onAnimationCancel(Animator arg0) {
						}
					});

					ObjectAnimator anim2 = ObjectAnimator.ofFloat(mSubscribe,
							"translationX", width, 0);
					anim2.setDuration(300);

					AnimatorSet animSet = new AnimatorSet();
					animSet.play(anim1);
					animSet.play(anim2).after(anim1);
					animSet.start();
				}
			}
		});


		// Both requests are sent before the rest of the views are looked up; their replies update
		// views found later in this method, so they are expected to arrive after onCreate returns.
		hideTopBar();
		getProgramDetail();
		getProgramSingle();

		mIcon = (ImageView) findViewById(R.id.icon);

		ViewPager mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mChangeView = (RelativeLayout) findViewById(R.id.change);
		TextView mTotalDownload = (TextView) findViewById(R.id.totaldownload);
		mLeftDot = (ImageView) findViewById(R.id.left);
		mRightDot = (ImageView) findViewById(R.id.right);
		// The header starts at 0.65 of the screen width; the wrapper is given the screen width and
		// screenWidth * mScale as its reference sizes.
		mWrapperChangeView = new WrapperView(mChangeView, screenWidth,
				(int) (screenWidth * mScale));
		mWrapperChangeView.setHeight((int) (screenWidth * 0.65));
		mTotalDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "mTotalDownload click");
				// Only opens the download screen once the program detail has loaded.
				if (mProgram != null) {
					String limgUrl = mProgram.getImg100_100();
					if (TextUtils.isEmpty(limgUrl)) {
						limgUrl = mProgram.getProgramLogo();
					}
                    ActivityHelper.toMiGuDownload(ProgramDetailBookActivity.this);
				}
			}
		});

		// 将要分页显示的View装入数组中
		LayoutInflater mLi = LayoutInflater.from(this);

		view1 = (RelativeLayout) mLi.inflate(R.layout.program_detail_viewpage0, null);
		view2 = (RelativeLayout) mLi.inflate(R.layout.program_detail_viewpage1, null);
		// The first info page starts with a transparent background; the pager callback raises it
		// as the user swipes.
		view1.getBackground().setAlpha(0);

		mListViewPager.add(view1);
		mListViewPager.add(view2);

		mContent = (TextView) view2.findViewById(R.id.content);
		mContent2 = (TextView) findViewById(R.id.content2);

		mMoreContent = (RelativeLayout) findViewById(R.id.morecontent);
		mMore1 = (ImageView) view2.findViewById(R.id.more);
		ImageView mClose = (ImageView) findViewById(R.id.close);
		view2.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("mingming", "mMore click");
				mMoreContent
						.setVisibility(mMoreContent.getVisibility() == View.VISIBLE ? View.GONE
								: View.VISIBLE);
			}
		});

		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("mingming", "mMore click");
				mMoreContent.setVisibility(View.GONE);
			}
		});

		mMoreContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("mingming", "mMore click");
				mMoreContent.setVisibility(View.GONE);
			}
		});

		// Runs once, at the first draw, to learn the laid-out width of the description view, then
		// removes itself.
		mContent.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						Log.d("mingming",
								"onPreDraw, mContent.getWidth() = "
										+ mContent.getWidth());
						mContentWidth = mContent.getWidth();
						mContent.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						// Shows the more button if the measured text is longer than four widths of
						// the view, e.g. view 300px and text 1500px.
						if (mContentFullWidth != -1
								&& mContentFullWidth > mContentWidth * 4) {
							mMore1.setVisibility(View.VISIBLE);
						}
						return true;
					}
				});

		mAuthor = (TextView) view1.findViewById(R.id.author);
		mSubscribeNumber = (TextView) view1.findViewById(R.id.number);
		mContent = (TextView) view2.findViewById(R.id.content);

		// 填充ViewPager的数据适配器
		MyViewPagerAdapter mAdapter = new MyViewPagerAdapter(mListViewPager);
		mViewPager.setAdapter(mAdapter);
		// 监听ViewPager的滑动时间
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// While swiping away from page 0 both backgrounds follow the swipe, e.g. halfway
				// gives 170 * 0.5 = 85; any other position fixes them at 170.
				if (position == 0) {
					view2.getBackground().setAlpha((int) (170 * positionOffset));
					view1.getBackground().setAlpha((int) (170 * positionOffset));
				} else {
					view2.getBackground().setAlpha(170);
					view1.getBackground().setAlpha(170);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageSelected(int position) {
				// Marks the dot for the selected page red and the other white.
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

		mTab1 = (TextView) findViewById(R.id.page1);
		mTab2 = (TextView) findViewById(R.id.page2);
		mMore = (TextView) findViewById(R.id.more);
		mDivider1 = findViewById(R.id.divider1);
		// The tag is the page number read by onClickListener; the first tab starts highlighted
		// because page 1 is loaded first.
		mTab1.setTag(1);
		mTab1.setOnClickListener(onClickListener);
		mTab2.setTag(2);
		mTab2.setOnClickListener(onClickListener);
		mTab1.setTextColor(Color.parseColor("#ff8f3d"));
		mTabList.add(mTab1);
		mTabList.add(mTab2);
		// Shows or hides the rows of extra range tabs built for programs with more than 100
		// episodes.
		mMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "mMore click");
				mTabsRoot.setVisibility(mTabsRoot.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				Log.d(TAG,
						"mTabsRoot.getChildCount() = "
								+ mTabsRoot.getChildCount());

			}
		});


        setScrollHideMiniPlayer(mScrollView,this);
		// Dynamic range tabs start at page 3, after the two fixed tabs.
		mTabIndex = 3;
	}

    /**
     * Reads the optional parcelable passed in under key_recordv; it stays null when the intent or
     * its extras are missing, and it is forwarded with every play request.
     */
    private void getRecordV(final Intent intent) {
        if (intent != null) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mRecordV = bundle.getParcelable("key_recordv");
            }
        }
    }


	/**
	 * Shared by every range tab. mTabList is filled in tag order (fixed tabs 1 and 2, then dynamic
	 * tabs from 3), so tag i sits at list index i - 1 and is the one highlighted.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int i = (Integer) v.getTag();
			getPageAndDisplay(i);
			for (int j = 0; j < mTabList.size(); j++) {
				mTabList.get(j).setTextColor(Color.parseColor("#666666"));
			}
			mTabList.get(i - 1).setTextColor(Color.parseColor("#ff8f3d"));

		}
	};

	/**
	 * 获取新的数据，更新视图
	 * 
	 * @param page
	 */
	public void getPageAndDisplay(int page) {
		// Shows the cached reply for the page if there is one; otherwise requests it, and the
		// reply is shown only if this page is still current when it arrives.
		mCurrentPage = page;
		if (mHashMap.get(mCurrentPage) != null) {
			parseDataAndDisplaySingle(mHashMap.get(mCurrentPage));
		} else {
			// 重新加载数据
			getProgramSingle();
		}
		if (mMyTabAdapter != null) {
			mMyTabAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void touchUp() {
		Log.d(TAG, "ProgramDetailActivity --> touchUp");
		// On release, a header stretched above screenWidth * mScale springs back to that height
		// over 200 ms.
		if (mWrapperChangeView.getHeight() > (int) (screenWidth * mScale)) {
			ValueAnimator animator = ValueAnimator.ofFloat(
					mWrapperChangeView.getHeight(),
					(int) (screenWidth * mScale));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Float value = (Float) animation.getAnimatedValue();
					if (mWrapperChangeView != null) {
						mWrapperChangeView.setHeight(value.intValue());
					}
				}
			});
			animator.setDuration(200).start();
		}
	}

	@Override
	protected void scrollDown(float distanceY) {
		Log.d(TAG, "ProgramDetailActivity --> scrollDown");
		// Pulling down grows the header by the drag distance, but only while the header is at the
		// top and shorter than the screen width.
		if (mChangeView.getTop() == 0
				&& mWrapperChangeView.getHeight() < screenWidth) {
			mWrapperChangeView.addHeight((int) -distanceY);
		}
	}

	@Override
	protected void scrollUp(float distanceY) {
		Log.d(TAG, "ProgramDetailActivity --> scrollUp");
		// Pushing up shrinks a stretched header back toward screenWidth * mScale, pinning its top
		// at 0 first.
		if (mWrapperChangeView.getHeight() > screenWidth * mScale) {
			mChangeView.setTop(0);
			mWrapperChangeView.minusHeight((int) distanceY);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both network requests of this screen are sent under TAG, so this drops any reply still
		// pending once the activity is gone.
		FMApplication.getAppContext().cancelPendingRequests(TAG);
		FMApplication.getAppContext().cancelPendingRequests(TAG);
		mItemList.clear();
		mItemList = null;
		mListViewPager.clear();
		mListViewPager = null;
	}

	/**
	 * 获取节目详情
	 */
	private void getProgramDetail() {

		Log.d(TAG, "getProgramDetail");
		Response.Listener<String> mListner = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (TextUtils.isEmpty(response)) {
					return;
				}
				FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
				if (br != null) {
					int code = br.getCode();
					if (RequestTool.httpResponseSuccess(code)) {
						Log.d(TAG,
								"br.getData().toString() = "
										+ br.getData().toString());
						parseDataAndDisplay(br.getData().toString());
					} else if (RequestTool.shouldRefreshToken(code)) {
						RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {

							@Override
							public void onComplete(boolean result) {
								if (result) {
									getProgramDetail();
								}
							}
						});
					}
				}
			}
		};

		// The error listener is null, so a network failure leaves the header empty with no retry.
		RequestTool.getProgramDetail(mListner, null,
				TAG, mProgramId);
	}

	/**
	 * 加载当前页的音频列表
	 */
	private void getProgramSingle() {
		Log.d(TAG, "getProgramSingle");
		// The list stays hidden behind the spinner until this page's data, a failure code or a
		// network error arrives; an empty or unparsable reply leaves it hidden.
		lay.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		// The page is captured here so the callbacks know which page they answer, even if the user
		// switches tabs before the reply arrives.
		final int page = mCurrentPage;
		Response.Listener<String> mListner = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (TextUtils.isEmpty(response)) {
					return;
				}
				FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
				if (br != null) {
					int code = br.getCode();
					if (RequestTool.httpResponseSuccess(code)) {
						Log.d(TAG,
								"br.getData().toString() = "
										+ br.getData().toString());
						// The page is cached under the page number it was requested for.
						// getPageAndDisplay can then show it again without a request.
						mHashMap.put(page, br.getData());
						if (page == mCurrentPage) {
							parseDataAndDisplaySingle(br.getData());
						}
					} else if (RequestTool.shouldRefreshToken(code)) {
						// The retry reads mCurrentPage again, so after a tab switch it requests
						// the page now current rather than the captured one.
						RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {

							@Override
							public void onComplete(boolean result) {
								if (result) {
									getProgramSingle();
								}
							}
						});
					} else {
						showSingleListAfterFailure(page);
					}
				}
			}
		};
		RequestTool.getProgramAudioList_613(mListner,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showSingleListAfterFailure(page);
					}
				}, TAG, mProgramId, String.valueOf(mCurrentPage), mOrder);

	}

	/**
	 * Removes the spinner only when the failed page is still the current one, so a late failure
	 * for an old page cannot hide the loading of the new one.
	 */
	private void showSingleListAfterFailure(int page) {
		if (page == mCurrentPage) {
			lay.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
	}

	private void parseDataAndDisplay(String data) {
		Log.e(TAG, "parseDataAndDisplay");

		// A reply that does not parse to a Program leaves the whole screen as it was.
		mProgram = JsonTool.parseObject(data, Program.class);
		if (mProgram != null) {
			// 将其设置为已阅读
            int resourceNum = mProgram.getResourceNum();
            readedProgram(mProgram.getId(), resourceNum);
			// Image choice: the 640px image, else the program logo, else the built-in error
			// picture; the transform is scaled by screenWidth / 640, e.g. 1080 / 640 = 1.6875.
			String limgUrl = mProgram.getImg640_640();

			if (TextUtils.isEmpty(limgUrl)) {
				String imgUrl1 = mProgram.getProgramLogo();

				if (TextUtils.isEmpty(imgUrl1)) {
					Picasso
							.with(this)
							.load(R.drawable.program_detail_error_image)
							.transform(
									new CropSquareTransformation(
											screenWidth / (float) 640))
							.into(mIcon);
				} else {
					Picasso
							.with(this)
							.load(imgUrl1)
							.error(R.drawable.program_detail_error_image)
							.transform(
									new CropSquareTransformation(
											screenWidth / (float) 640))
							.into(mIcon);
				}
			} else {
				Picasso
						.with(this)
						.load(limgUrl)
						.error(R.drawable.program_detail_error_image)
						.transform(
								new CropSquareTransformation(screenWidth
										/ (float) 640)).into(mIcon);
			}

			mTotalNumber = resourceNum;
			Log.e(TAG, "mTotalNumber = " + mTotalNumber);
			mContent.setText(mProgram.getProgramDetails());
			mContent2.setText(mProgram.getProgramDetails());
			// Measures the description on one line in pixels, for comparison with the view width
			// recorded by the pre-draw listener.
			mContentFullWidth = (int) mContent.getPaint().measureText(
					mProgram.getProgramDetails());

			Log.d("mingming", "mContentFullWidth=" + mContentFullWidth);
			if (mContentWidth != -1 && mContentFullWidth > mContentWidth * 4) {
				mMore1.setVisibility(View.VISIBLE);
			}
			// Fixed tabs: fewer than 50 episodes labels tab 1 with the real count; 51 to 100 also
			// shows tab 2 ending at the count; above 100 both fixed tabs show and the more button
			// opens the extra rows.
			if (mTotalNumber < 50) {
				mTab1.setText(String.valueOf(1) + "-" + String.valueOf(mTotalNumber));
			}
			if (mTotalNumber > 50 && mTotalNumber <= 100) {
				mTab2.setVisibility(View.VISIBLE);
				mTab2.setText(String.valueOf(51) + "-" + String.valueOf(mTotalNumber));
				mDivider1.setVisibility(View.VISIBLE);
			}
			if (mTotalNumber > 100) {
				mTab2.setVisibility(View.VISIBLE);
				mDivider1.setVisibility(View.VISIBLE);
				mMore.setVisibility(View.VISIBLE);
			}

			// Builds one container row per 250 episodes beyond 100, since each row takes five tabs
			// of 50. For 420 episodes the loop runs for 320 and 70, giving two rows.
			int sum = mTotalNumber - 100;
			for (int i = sum; i > 0; i = i - 5 * 50) {
				LinearLayout view = (LinearLayout) LayoutInflater.from(this)
						.inflate(R.layout.adapter_program_detail_book_tab_container, null);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mTabHeight);
				mTabsRoot.addView(view, param);
			}

			int sum1 = mTotalNumber - 100;
			int count = mTabsRoot.getChildCount();
			for (int i = 0; i < count; i++) {
				LinearLayout view = (LinearLayout) mTabsRoot.getChildAt(i);
				// Fills each row with up to five tabs, adding a divider before every tab after the
				// first; the child count then goes 1, 3, 5, 7, 9 and 9 ends the row. The break
				// leaves sum1 unchanged, so the next row continues from the same range.
				for (; sum1 > 0; sum1 = sum1 - 50) {
					int count1 = view.getChildCount();
					if (count1 == 9) {
						break;
					}
					if (count1 == 1 || count1 == 3 || count1 == 5 || count1 == 7) {
						ImageView divider = (ImageView) LayoutInflater.from(this).inflate(
								R.layout.adapter_program_detail_book_tab_divider, null);
						LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(mTabDividerWidth,
								LinearLayout.LayoutParams.FILL_PARENT);
						view.addView(divider, param2);
					}
					TextView tab = (TextView) LayoutInflater.from(this).inflate(
							R.layout.adapter_program_detail_book_tab_item, null);
					tab.setTag(mTabIndex);
					tab.setOnClickListener(onClickListener);
					LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(mTabWidth, LinearLayout.LayoutParams.FILL_PARENT);
					view.addView(tab, param1);
					mTabList.add(tab);
					// The last tab ends at the real count. For 420 episodes tab 8 reads 351-400
					// because 400 < 420, and tab 9 reads 401-420.
					if (mTabIndex * 50 < mTotalNumber) {
						tab.setText(String.valueOf((mTabIndex - 1) * 50 + 1) + "-"
								+ String.valueOf((mTabIndex) * 50));
					} else {
						tab.setText(String.valueOf((mTabIndex - 1) * 50 + 1) + "-"
								+ String.valueOf(mTotalNumber));
					}
					mTabIndex++;
				}
			}

			mActionBarTitle.setText(mProgram.getProgramName());
			mContent.setText(mProgram.getProgramDetails());
			mAuthor.setText(mProgram.getCompere());
			int favnum = mProgram.getSubscribesNumShow();
			// Counts of 10000 or more are shown in ten-thousands with one decimal followed by a
			// string resource, e.g. 123456 gives 12.3.
			if (favnum < 10000) {
				mSubscribeNumber.setText("订阅 "
						+ mProgram.getSubscribesNumShow());
			} else {
				mSubscribeNumber.setText("订阅 "
						+ String.format("%.1f", favnum / 10000f) +getString(R.string.wan));
			}
		}

	}

	private void parseDataAndDisplaySingle(JsonElement data) {

		Log.e(TAG, "parseDataAndDisplaySingle");
		// The page reply must be a JSON object with a list array. If it cannot be parsed, the
		// previous page's episodes stay in mItemList.
		JsonElement list = data.getAsJsonObject().get("list");
		Type mType = new TypeToken<ArrayList<DemandAudio>>() {
		}.getType();
		ArrayList<DemandAudio> audioList = JsonTool.parseArrayList(list
				.toString(), mType);
		if (audioList != null) {
			mItemList.clear();
			mItemList.addAll(audioList);
		}

		Log.e(TAG, "mItemList.size()" + mItemList.size());
		// A fresh adapter is set for each page, so the grid redraws its numbers from the new
		// mCurrentPage.
		mMyAdapter = new MyAdapter(this);
		mGridView.setAdapter(mMyAdapter);
		mGridView.setOnItemClickListener(this);
		lay.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);

	}

	/**
	 * Serves the fixed info pages: adds the page view at a position and removes it when the pager
	 * discards it, and matches pages by object identity.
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
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * One holder type serves both adapters; each fills only the views its own layout uses.
	 */
	static class ViewHolder {
		ImageView comment;// 评论按钮
		ImageView download;
		TextView duration;// 时长
		TextView favnnum;
		TextView listennum;
		TextView tab;
		TextView updatetime;
		TextView bookitem;
		LinearLayout footer;
		RelativeLayout expand;
	}

	/**
	 * Lists the range tabs beyond episode 100 as adapter items.
	 */
	public class MyTabAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyTabAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One item per started block of 50 beyond 100, i.e. rounded up: 420 episodes leaves
			// 320, giving 7 items.
			int sum = mTotalNumber - 100;
			int count = 0;
			for (int i = sum; i > 0; i = i - 50) {
				count++;
			}
			return count;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.adapter_program_detail_book_tab_item, parent, false);
				holder.tab = (TextView) convertView.findViewById(R.id.tab);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Item n covers n * 50 + 101 to n * 50 + 150, and the last item ends at the real count
			// instead.
			if (position + 1 == getCount()) {
				holder.tab.setText(String.valueOf(position * 50 + 101) + "-" + String.valueOf(mTotalNumber));
			} else {
				holder.tab.setText(String.valueOf(position * 50 + 101) + "-"
						+ String.valueOf(position * 50 + 150));
			}
			return convertView;
		}

	}

	/**
	 * Draws one numbered cell per episode of the current page, colored by play history and play
	 * state.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.adapter_program_detail_book_item, parent, false);
				holder.bookitem = (TextView) convertView
						.findViewById(R.id.bookitem);
				// The cell's original background is kept in its tag at inflation, so a recycled
				// cell can get it back after being marked played.
				holder.bookitem.setTag(holder.bookitem.getBackground());
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Numbers run across pages: position 0 on page 3 shows 1 + 2 * 50 = 101.
			holder.bookitem.setText(String.valueOf(position + 1
					+ (mCurrentPage - 1) * 50));
			int aid = mItemList.get(position).getId();
			int audioImageId = getAudioPlayImageDrawable(aid, 1);
            // Episodes found in the play history get the played background; others get back the
            // original one.
            if(HistoryAction.audioInHistory(aid)) {
                holder.bookitem.setBackgroundResource(R.drawable.shape_rect_book_played);
            } else {
                holder.bookitem.setBackgroundDrawable((Drawable) holder.bookitem.getTag());
            }

			// The audio whose play icon would be pause is the one playing now; it gets the playing
			// background and white text, which overrides the played mark.
			if (audioImageId == R.drawable.pause) {
				holder.bookitem.setBackgroundResource(R.drawable.shape_rect_book_playing);
				holder.bookitem.setTextColor(Color.parseColor("#ffffff"));
			} else {
                holder.bookitem.setTextColor(Color.parseColor("#666666"));
			}
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Queues the whole current page as an on-demand playlist starting at the tapped cell.
		if (mItemList != null && mItemList.size() > 0) {
            ArrayList<Audio> playList = new ArrayList<Audio>();
            playList.addAll(mItemList);
            PlayList pl = new PlayList(PlayConst.PLAY_TYPE_DEMAND, playList, position);
			onPlayClick(pl, true, false, mRecordV);
			UmengProxy.onEvent("albumdetails_playsound");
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
        // Refreshes the subscribe icon on each return, since the subscription may have changed on
        // another screen.
        if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(),
				Integer.valueOf(mProgramId))) {
			mSubscribe
					.setBackgroundResource(R.drawable.ic_player_subscribe_yes);
		} else {
			mSubscribe
					.setBackgroundResource(R.drawable.ic_player_subscribe_no);
		}
        // Redraws the grid so played and playing marks reflect any playback that happened while
        // the screen was hidden.
        if(mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updatePlayStatus(int playStatus) {
        super.updatePlayStatus(playStatus);
        // Each play-state change redraws the grid so the playing mark moves to the right cell.
        if(mMyAdapter!=null)  {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    @Override
	public void onBackPressed() {
		// Back first closes the full description overlay when it is open and only then leaves the
		// screen.
		if (mMoreContent.getVisibility() == View.VISIBLE) {
			mMoreContent.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
