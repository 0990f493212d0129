/*
 * Runs an auto-scrolling carousel: a ViewPager whose view list carries one extra page at each end,
 * plus a row of indicator dots, one per real page. A delayed handler message moves the pager one
 * page forward every five seconds. onPageSelected folds the extra end positions back to real ones
 * and flags the change; once scrolling goes idle, the listener jumps there without animation and
 * re-arms the timer. Touch down pauses the timer, and lift or cancel re-arms it. setList needs the
 * children found in onFinishInflate, and release empties the handler queue and drops the
 * references.
 */
package com.tortemex.fhdt.banner;

import android.content.Context;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdthy.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Banner extends RelativeLayout {

    public static String TAG = "Banner";
    private ViewPager mViewPager;
    private ArrayList<View> views = null;
    /**
     * Set by onPageSelected and cleared at the next idle state, so the jump-back and timer restart
     * happen once per page change rather than on every idle report.
     */
    private boolean mIsChanged = false;
    /**
     * What value of the auto-advance message; BannerHandler switches on the literal 1, so the two
     * must stay equal.
     */
    private final int SHOWNEXT = 1;

    private Context mContext;

    /**
     * Pager index of the page shown, kept within 1..size-2 by onPageSelected; being static, the
     * static handler class reads and increments it directly.
     */
    public static int mCurrentPagePosition = 1;

    private LinearLayout mPointViewGroup;

    public static final int FIRST_ITEM_INDEX = 1;

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.d(TAG, "Banner");
        mContext = context;
        // 改变其scroller的值，重新调节其滑动速度
        try {
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(),
                    new AccelerateInterpolator());
            mField.set(Banner.this, scroller);
            scroller.setmDuration(300);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Log.e(TAG, "onFinishInflate");
        // Both children must exist in the inflated layout with ids vp and point_layout; setList
        // and setCurrentDot dereference them without checks.
        mViewPager = (ViewPager) findViewById(R.id.vp);
        mViewPager.setOnPageChangeListener(listener);
        mPointViewGroup = (LinearLayout) findViewById(R.id.point_layout);

    }

    /**
     * Expects the real pages plus one extra view at each end: 5 views give 3 dots and real
     * positions 1 to 3, while fewer than three views give no dots at all.
     */
    public void setList(ArrayList<View> aList) {
        Log.d("liuming", "setList,  size = " + aList.size());

        views = aList;
        mViewPager.setAdapter(new CustomPagerAdapter(views));

        Log.d("liuming", "views.size() = " + views.size());

        // Old dots are cleared so that calling setList again doesn't stack a second row.
        mPointViewGroup.removeAllViews();
        for (int i = 0; i < views.size() - 2; i++) {
            addPoint(i);
        }

        // Jumps without animation to the stored position, then starts the five-second countdown.
        mViewPager.setCurrentItem(mCurrentPagePosition, false);
        startMove();
    }

    /**
     * 开始移动到下一页
     */
    public void startMove() {
        Log.d("liuming", "startMove");
        // Removing first keeps at most one advance pending, so repeated calls restart the delay
        // instead of queuing several jumps.
        myHandler.removeMessages(SHOWNEXT);
        myHandler.sendEmptyMessageDelayed(SHOWNEXT, 5000);
    }

    /**
     * 停止移动到下一页
     */
    public void stopMove() {
        Log.d("liuming", "stopMove");
        myHandler.removeMessages(SHOWNEXT);
    }

    private class CustomPagerAdapter extends PagerAdapter {
        private ArrayList<View> mViewList;

        /**
         * 构造方法,参数是数据源
         *
         * @param pArrayList
         */
        public CustomPagerAdapter(ArrayList<View> pArrayList) {
            mViewList = pArrayList;
        }

        @Override
        public int getCount() {
            return mViewList != null ? mViewList.size() : 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = null;
            try {
                view = mViewList.get(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            if (view != null) {
                container.removeView(view);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int pPosition) {
            container.addView(mViewList.get(pPosition), 0,
                    new RelativeLayout.LayoutParams(
                            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            return mViewList.get(pPosition);

        }

        @Override
        public boolean isViewFromObject(View pView, Object pObject) {
            return pView == pObject;
        }
    }

    private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int pState) {
            Log.i("liuming", "pState = " + pState);
            // State 0 is ViewPager's idle state. With 5 views, an advance from 3 selects 4, which
            // onPageSelected maps to 1; when the slide settles, the pager snaps from 4 to 1
            // unanimated, so the loop appears seamless.
            if (pState == 0 && mIsChanged) {
                mIsChanged = false;
                // 在首尾的过渡页面处无动画地跳回对应的真实页面
                mViewPager.setCurrentItem(mCurrentPagePosition, false);
                // 有一段时间用户或停在某个位置，这时我们需要重新开始自动滑动了
                startMove();
            }
        }

        @Override
        public void onPageScrolled(int pPosition, float pPositionOffset,
                                   int pPositionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int pPosition) {
            Log.i("liuming", "onPageSelected, pPosition = " + pPosition);
            mIsChanged = true;
            // Position size-1 is the extra page at the end and maps to the first real page, 1;
            // position 0 is the extra page at the start and maps to the last real page, size-2.
            if (pPosition >= views.size() - 1) {
                mCurrentPagePosition = 1;
            } else if (pPosition < 1) {
                mCurrentPagePosition = views.size() - 2;
            } else {
                mCurrentPagePosition = pPosition;
            }
            setCurrentDot(mCurrentPagePosition);
        }
    };

    private static class BannerHandler extends WeakHandler<Banner> {

        public BannerHandler(Banner owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            Banner owner = getOwner();
            // When getOwner returns null, the message is simply dropped.
            if(owner == null){
                return;
            }

            switch (msg.what) {
                case 1:
                    // Pre-increments the shared position and animates one page forward. No new
                    // message is posted here; the next one comes from the idle-state callback
                    // after the slide ends.
                    owner.mViewPager.setCurrentItem(++mCurrentPagePosition,true);
                    break;
                default:
                    break;
            }
        }
    }
    private final BannerHandler myHandler = new BannerHandler(this);

    /**
     * 添加底部小点
     *
     * @param pIndex
     */
    private void addPoint(int pIndex) {
        Log.d("liuming", "addPoint");
        // Each dot starts disabled, and setCurrentDot enables only the dot for the current page,
        // so the enabled state is what marks it.
        ImageView pointImageView = (ImageView) inflate(mContext,
                R.layout.banner_point, null);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        lp.leftMargin = 10;
        lp.rightMargin = 10;

        pointImageView.setLayoutParams(lp);

        pointImageView.setEnabled(false);
        mPointViewGroup.addView(pointImageView);
        Log.d("liuming",
                "mPointViewGroup.getChildCount() = "
                        + mPointViewGroup.getChildCount());
    }

    /**
     * 改变底部小点
     *
     * @param positon
     */
    private void setCurrentDot(int positon) {
        Log.d("liuming", "positon = " + positon);
        Log.d("liuming",
                "mPointViewGroup.getChildCount() = "
                        + mPointViewGroup.getChildCount());
        if (mViewPager.getAdapter().getCount() == 0) {
            return;
        }
        for (int index = 0; index < mPointViewGroup.getChildCount(); index++) {
            mPointViewGroup.getChildAt(index).setEnabled(false);
        }

        // Maps a pager position to a dot index: with 3 dots, positions 1..3 give 0..2, position 0
        // gives the last dot, 2, and position 4 gives 0. Because onPageSelected already folds the
        // end positions, calls normally take the last branch.
        if (positon == 0) {
            positon = mPointViewGroup.getChildCount() - 1;
        } else if (positon == mPointViewGroup.getChildCount() + 1) {
            positon = 0;
        } else {
            positon = positon - 1;
        }
        Log.d("liuming", "positon = " + positon);
        mPointViewGroup.getChildAt(positon).setEnabled(true);
    }

    /**
     * 该代码不会屏蔽滑动事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Down pauses auto-advance, and up or cancel re-arms the full five-second delay. The event
        // is still passed to super, so the pager keeps receiving swipes.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("liuming", "dispatchTouchEvent action:ACTION_DOWN");
                stopMove();
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("liuming", "dispatchTouchEvent action:ACTION_MOVE");
                break;
            case MotionEvent.ACTION_UP:
                Log.d("liuming", "dispatchTouchEvent action:ACTION_UP");
                startMove();
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d("liuming", "dispatchTouchEvent action:ACTION_CANCEL");
                startMove();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 该代码会屏蔽滑动事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every event that reaches this layout's own handler, so none of them propagate
        // to the parent.
        return true;
    }

    public void release() {
        stopMove();
        //移除handler中的所有消息
        myHandler.removeCallbacksAndMessages(null);
        views = null;
        mViewPager = null;
        mContext = null;
        mPointViewGroup = null;
    }

    public  class FixedSpeedScroller extends Scroller {

        /**
         * Applies to every scroll until setmDuration changes it.
         */
        private int mDuration = 400;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy,
                                int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setmDuration(int time) {
            mDuration = time;
        }

        public int getmDuration() {
            return mDuration;
        }
    }
}
