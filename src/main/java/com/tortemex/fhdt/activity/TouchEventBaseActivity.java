/*
 * Routes every touch the activity receives through a GestureDetector and turns vertical scrolls
 * and flings into empty hooks (scrollDown, scrollUp, flingDown, flingUp), plus touchUp on finger
 * release, for subclasses to override. The detector is built in onCreate, so touch dispatch relies
 * on onCreate having run. On destroy it cancels queued requests tagged TAG_UPDATERESOURCE.
 */
package com.tortemex.fhdt.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.toolbox.DeviceTool;
import com.tortemex.fhdthy.R;

public class TouchEventBaseActivity extends MiniPlayBaseActivity {
    private GestureDetector mGesture;
    protected float mScale = 0.65f;// 内容页缩放比例
    protected int screenWidth;
    protected int actionBarHeight;
    /**
     * Tag whose pending requests in the application queue are cancelled in onDestroy.
     */
    private static final String TAG_UPDATERESOURCE = "tag_updateResource";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取屏幕宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Measured once at creation, in raw pixels of the default display.
        screenWidth = dm.widthPixels;

        // 注册手势
        mGesture = new GestureDetector(this, new GestureListener());

        // ActionBar高度
        actionBarHeight = (int) getResources().getDimension(
                R.dimen.default_actionbar_height);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FMApplication.getAppContext().cancelPendingRequests(TAG_UPDATERESOURCE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Compares the raw action without masking, so only a plain ACTION_UP reaches touchUp, and
        // it runs before the detector sees the event.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
            touchUp();
        }
        mGesture.onTouchEvent(ev);
        // The detector's result is ignored and the event always goes on to normal dispatch, so
        // gestures never consume touches.
        return super.dispatchTouchEvent(ev);
    }

    protected void touchUp() {
    }

    protected void scrollDown(float distanceY) {

    }

    protected void scrollUp(float distanceY) {

    }

    protected void flingDown(float velocityY) {
    }

    protected void flingUp(float velocityY) {
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            // distanceY is the previous Y minus the current Y, so a finger moving from y=100 to
            // y=120 gives -20 and calls scrollDown(-20); zero goes to scrollUp.
            if (distanceY < 0) {
                scrollDown(distanceY);
            } else {
                scrollUp(distanceY);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // Negative velocityY means the finger moved up; zero or positive goes to flingDown.
            if (velocityY < 0) {
                flingUp(velocityY);
            } else {
                flingDown(velocityY);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    protected boolean networkEnable() {
        // 判定网络是否可用
        int netWork = DeviceTool.getNetWork();
        // Any value other than 0 from getNetWork counts as connected.
        if (netWork == 0) {
            return false;
        } else {
            return true;
        }
    }

}
