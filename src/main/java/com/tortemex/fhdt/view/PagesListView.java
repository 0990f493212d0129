/*
 * A ListView whose header holds a banner image, a ViewPager of profile pages and page dots;
 * pulling down stretches the banner and releasing springs it back. Touches pass through
 * dispatchTouchEvent, which logs them, animates the banner and pager back to mHeight on ACTION_UP,
 * and feeds a GestureDetector whose onScroll grows or shrinks both between mHeight and
 * mMaxdHeight. initView chooses between loginSuccess, which shows two pages of user data loaded
 * through Picasso, and logout, which shows a single sign-in page. Separately, setHeaderView and
 * setFooterView register two outside views that resetView snaps to shown or hidden positions.
 */
package com.tortemex.fhdt.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdthy.R;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PagesListView extends ListView implements ViewPager.OnPageChangeListener {

	public static String TAG = "PagesListView";
	private View header;
	private WrapperView mWrapperChangeView;
	private RoundedImageView mLogin;
	private TextView mTextView;
	private ImageView mIcon;
	private ViewPager viewpager;
	private View layout_dot;
	private ImageView left, right, vip_tip;
	private TextView tv_intro, tv_fensi;
	private View leftView, rightView;
	private GestureDetector mGesture = null;


	/**
	 * Drops references to header parts and helpers; since dispatchTouchEvent uses
	 * mWrapperChangeView and mGesture, no further touches may reach the view afterwards.
	 */
	public void release() {
		mIcon = null;
		mLogin = null;
		header = null;
		mWrapperChangeView = null;
		mGesture = null;
		footerView = null;
		headerView = null;
	}

	private int headerTranslation;
	private int footerTranslation;
	private View headerView;
	private View footerView;
	/**
	 * Pixel height of the mini play view; half of it is the snap threshold in resetView.
	 */
	private int mid;

	/**
	 * Resting banner height from banner_height: the lower bound when shrinking and the target of
	 * the spring-back.
	 */
	private int mHeight;

	/**
	 * Upper bound on the stretched banner, 73% of screen width rounded; for example, 1080 px gives
	 * (int)(788.4 + 0.5) = 788.
	 */
	private int mMaxdHeight;

	/**
	 * Header and footer offsets that resetView compares against its thresholds and then overwrites
	 * with the position it snapped to.
	 */
	private int mHeaderDiffTotal = 0;
	private int mFooterDiffTotal = 0;

	public PagesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxdHeight = (int) ((getResources().getDisplayMetrics().widthPixels * 0.73f) + 0.5f);
		mHeight = (int) context.getResources().getDimension(R.dimen.banner_height);

		initheader(context);
		mGesture = new GestureDetector(context, new GestureListener());
		mid = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);

	}

	private void initheader(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.header, null);
		layout_dot = header.findViewById(R.id.layout_dot);
		viewpager = (ViewPager) header.findViewById(R.id.viewpager);
		leftView = LayoutInflater.from(context).inflate(R.layout.mine_login_view, null);
		rightView = LayoutInflater.from(context).inflate(R.layout.mine_info_view, null);
		ArrayList<View> views = new ArrayList<View>(2);
		views.add(leftView);
		views.add(rightView);
		// Initial two-page adapter; initView at the end of this method replaces it according to
		// login state.
		viewpager.setAdapter(new MyViewPagerAdapter(views));
		viewpager.setOnPageChangeListener(this);
		tv_intro = (TextView) rightView.findViewById(R.id.tv_intro);
		tv_fensi = (TextView) leftView.findViewById(R.id.tv_fensi);
		vip_tip = (ImageView) leftView.findViewById(R.id.vip_tip);
		mIcon = (ImageView) header.findViewById(R.id.icon);
		mLogin = (RoundedImageView) leftView.findViewById(R.id.login_icon);
		left = (ImageView) header.findViewById(R.id.left);
		right = (ImageView) header.findViewById(R.id.right);
		mTextView = (TextView) leftView.findViewById(R.id.login_name);
		// The banner's height is driven through this WrapperView and starts at the resting height.
		mWrapperChangeView = new WrapperView(mIcon, mMaxdHeight, mHeight);
		mWrapperChangeView.setHeight(mHeight);
		addHeaderView(header);
		// Shared by the avatar and the name: a logged-in user opens profile editing, and anyone
		// else is sent to login.
		OnClickListener loginClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AccountHelper.isLogined()) {
					UmengProxy.onEvent("M_edit");
					ActivityHelper.toEditUserDataActivity((Activity) getContext(), AccountHelper.getLoginUser());
				} else {
					ActivityHelper.login(getContext());
				}
			}
		};
		mLogin.setOnClickListener(loginClickListener);
		mTextView.setOnClickListener(loginClickListener);
		initView();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the dots in step with the pager by making the current page's dot red; only
		// positions 0 and 1 are handled, so any other value changes nothing.
		switch (position) {

		case 0:
			left.setBackgroundResource(R.drawable.dot_red);
			right.setBackgroundResource(R.drawable.dot_white);
			break;
		case 1:
			left.setBackgroundResource(R.drawable.dot_white);
			right.setBackgroundResource(R.drawable.dot_red);
			UmengProxy.onEvent("M_introduce");
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}


	public void updateUserInfo() {
	}

	public static class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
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

	public void initView() {
		if (AccountHelper.isLogined()) {
			loginSuccess();
		} else {
			logout();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			Log.d(TAG, "dispatchTouchEvent action:ACTION_CANCEL");
			break;
		case MotionEvent.ACTION_DOWN:
			Log.d(TAG, "dispatchTouchEvent action:ACTION_DOWN");
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d(TAG, "dispatchTouchEvent action:ACTION_MOVE");
			break;
		case MotionEvent.ACTION_UP:
			Log.d(TAG, "dispatchTouchEvent action:ACTION_UP");
			// spring the stretched banner back to its normal height
			if (mWrapperChangeView.getHeight() > mHeight) {
				// Animates from the current stretched height down to mHeight over 200 ms, writing
				// each frame's value back through setHeight.
				ValueAnimator anim = ValueAnimator.ofFloat(mWrapperChangeView.getHeight(), mHeight);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						Float value = (Float) animation.getAnimatedValue();
						mWrapperChangeView.setHeight(value.intValue());
					}
				});
				anim.setDuration(200).start();

				if (viewpager != null) {
					// The pager is animated from its own current height so that it and the banner
					// both end at mHeight.
					ValueAnimator anim2 = ValueAnimator.ofFloat(viewpager.getHeight(), mHeight);
					anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							Float value = (Float) animation.getAnimatedValue();
							viewpager.getLayoutParams().height = value.intValue();
							viewpager.requestLayout();
						}
					});
					anim2.setDuration(200).start();
				}
			}
			break;

		}

		// The gesture detector sees every event before normal dispatch, so onScroll can resize the
		// banner while the list still scrolls.
		mGesture.onTouchEvent(ev);

		return super.dispatchTouchEvent(ev);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.i(TAG, "onScroll:distanceX = " + distanceX + " distanceY = " + distanceY);
			// distanceY is the previous position minus the current one, so a negative value means
			// the finger moved down.
			if (distanceY < 0) {
				Log.d(TAG, "down");
				// Stretching starts only when the header is at the very top of the list and the
				// banner is still below its maximum.
				if (header.getTop() == 0 && mWrapperChangeView.getHeight() < mMaxdHeight) {
					mWrapperChangeView.addHeight((int) -distanceY);

					if (viewpager != null) {
						// Example: with mMaxdHeight 788 and a pager at 780, a 20 px pull gives
						// 800, which is clamped to 788.
						viewpager.getLayoutParams().height += ((int) -distanceY);
						if (viewpager.getLayoutParams().height > mMaxdHeight) {
							viewpager.getLayoutParams().height = mMaxdHeight;
						}
						viewpager.requestLayout();
					}

				}
			} else {
				Log.d(TAG, "up");
				if (mWrapperChangeView.getHeight() > mHeight) {
					// Pins the header at the top while the banner shrinks, so an upward drag
					// shortens the banner instead of scrolling the header away.
					header.setTop(0);
					mWrapperChangeView.minusHeight((int) (distanceY));
					if (viewpager != null) {
						viewpager.getLayoutParams().height -= ((int) distanceY);
						// Clamped at the resting height so the pager never shrinks below mHeight.
						if (viewpager.getLayoutParams().height < mHeight) {
							viewpager.getLayoutParams().height = mHeight;
						}
						viewpager.requestLayout();
					}
				}
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	public void loginSuccess() {
		User userInfo = AccountHelper.getLoginUser();
		// With no stored user the view keeps whatever it showed before.
		if (userInfo != null) {

			int defaultIcon = AccountHelper.getDefaultIcon(userInfo);
			layout_dot.setVisibility(View.VISIBLE);
			ArrayList<View> views = new ArrayList<View>(2);
			rightView.setBackgroundColor(Color.parseColor("#33000000"));
			leftView.setBackgroundColor(Color.parseColor("#11000000"));
			views.add(leftView);
			views.add(rightView);
			// Each call installs a fresh two-page adapter; logout installs a one-page adapter the
			// same way.
			viewpager.setAdapter(new MyViewPagerAdapter(views));
			String logo = userInfo.getHeadImgUrl();
			// Falls back to the logo kept by AccountHelper when the profile has no head image; if
			// both are empty, the default icon is loaded.
			if (TextUtils.isEmpty(logo)) {
				logo = AccountHelper.getUserLogo();
			}
			if (!TextUtils.isEmpty(logo))
				Picasso.with(getContext()).load(logo).placeholder(defaultIcon).error(defaultIcon).into(mLogin);
			else
				Picasso.with(getContext()).load(defaultIcon).into(mLogin);
			String userBackgroundUrl = userInfo.getUserBackgroundUrl();
			// Without a background URL the banner keeps its current image.
			if (!TextUtils.isEmpty(userBackgroundUrl)) {
				Picasso.with(getContext()).load(userBackgroundUrl).placeholder(R.drawable.banner_mine)
						.error(R.drawable.banner_mine).into(mIcon);
			}
			String name = AccountHelper.getNickName();
			mTextView.setText(name);
			tv_fensi.setVisibility(View.VISIBLE);
			// A null fan count is shown as zero.
			if (userInfo.getFansNum() == null) {
				tv_fensi.setText("粉丝 0");
			} else {

				tv_fensi.setText("粉丝 " + userInfo.getFansNum());
			}

			tv_fensi.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					UmengProxy.onEvent("M_fans");
					ActivityHelper.toFansActivity((Activity) getContext(), userInfo.getUserId(), "我的粉丝", "您还没有粉丝");
				}
			});
			leftView.setPadding(0, 0, 0, QuickReturnUtils.dp2px(getContext(), 40));
			// Only the exact string "1" counts as VIP; anything else, including null, hides the
			// tip.
			if ("1".equals(userInfo.getIsVip()))
				vip_tip.setVisibility(View.VISIBLE);
			else
				vip_tip.setVisibility(View.GONE);
			String userIntro = userInfo.getUserIntro();
			// An empty introduction is replaced by a fixed placeholder text.
			if (TextUtils.isEmpty(userIntro)) {
				userIntro = "这个家伙很懒，什么都没有留下…";
			}
			tv_intro.setText(userIntro);
		}
	}

	public void logout() {
		layout_dot.setVisibility(View.GONE);
		leftView.setBackgroundColor(Color.parseColor("#22000000"));
		ArrayList<View> views = new ArrayList<View>(1);
		views.add(leftView);
		viewpager.setAdapter(new MyViewPagerAdapter(views));
		int defaultIcon = AccountHelper.getDefaultIcon(null);
		Picasso.with(getContext()).load(defaultIcon).into(mLogin);

		mTextView.setText(R.string.login_or_register);
		tv_fensi.setVisibility(View.GONE);
		leftView.setPadding(0, 0, 0, QuickReturnUtils.dp2px(getContext(), 40));
		vip_tip.setVisibility(View.GONE);
		// Puts the stock banner image back in place of any user background.
		Picasso.with(getContext()).load(R.drawable.banner_mine).into(mIcon);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * headerTranslation is the fully hidden offset used by resetView, which animates headerView
	 * and so needs it set first.
	 */
	public void setHeaderView(View indicator, int headerTranslation) {
		headerView = indicator;
		this.headerTranslation = headerTranslation;
	}

	/**
	 * footerView is animated only when the footer offset falls in one of resetView's two ranges.
	 */
	public void setFooterView(View miniPlayView, int footerTranslation) {
		this.footerView = miniPlayView;
		this.footerTranslation = footerTranslation;

	}

	// snaps header and footer to fully shown or fully hidden, whichever is nearer
	public void resetView() {
		// Example: mid 100 gives a 50 px threshold; with headerTranslation 120, an offset of −70
		// lies past 50, so the header animates to 120 over 100 ms, while −30 sends it back to 0.
		int midHeader = mid / 2;
		int midFooter = mid / 2;
		if (-mHeaderDiffTotal < headerTranslation && -mHeaderDiffTotal > midHeader) {
			final ObjectAnimator anim = ObjectAnimator.ofFloat(headerView, "translationY", headerView.getTranslationY(),
					headerTranslation);
			anim.setDuration(100);
			anim.start();
			mHeaderDiffTotal = headerTranslation;
		} else if (-mHeaderDiffTotal < midHeader && -mHeaderDiffTotal >= 0) {
			final ObjectAnimator anim = ObjectAnimator.ofFloat(headerView, "translationY", headerView.getTranslationY(),
					0);
			anim.setDuration(100);
			anim.start();
			mHeaderDiffTotal = 0;
		}
		// The footer uses the same threshold: magnitudes from 1 up to midFooter − 1 return to 0,
		// and magnitudes from midFooter up to footerTranslation move to footerTranslation, with
		// the stored total set to its negative.
		if (-mFooterDiffTotal > 0 && -mFooterDiffTotal < midFooter) {
			final ObjectAnimator anim = ObjectAnimator.ofFloat(footerView, "translationY", footerView.getTranslationY(),
					0);
			anim.setDuration(100);
			anim.start();
			mFooterDiffTotal = 0;
		} else if (-mFooterDiffTotal < footerTranslation && -mFooterDiffTotal >= midFooter) {
			final ObjectAnimator anim = ObjectAnimator.ofFloat(footerView, "translationY", footerView.getTranslationY(),
					footerTranslation);
			anim.setDuration(100);
			anim.start();
			mFooterDiffTotal = -footerTranslation;
		}
	}

}
