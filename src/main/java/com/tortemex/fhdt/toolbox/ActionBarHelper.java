/*
 * Replaces the support action bar's standard content with an inflated custom layout that shows the
 * given title and a back image whose click finishes the activity.
 */
package com.tortemex.fhdt.toolbox;

import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdthy.R;

public class ActionBarHelper {
    public static void initBackActionBar(ActionBarActivity activity, String title) {
        // Final copy so the anonymous click listener can capture the activity.
        final ActionBarActivity  mActivity = activity;
        ActionBar mActionBar = mActivity.getSupportActionBar();
        if (mActionBar != null) {
            // The mask also covers title, home, up and logo, so those four are switched off while
            // only the custom view is switched on.
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO);
            // Inflated with no parent, so the explicit MATCH_PARENT params passed to setCustomView
            // set its size.
            View mActionBarView = LayoutInflater.from(mActivity).inflate(R.layout.actionbar_back, null);
            mActionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            TextView tv = (TextView) mActionBarView.findViewById(R.id.actionbar_title);
            tv.setText(title);
            ImageView back = (ImageView) mActionBarView.findViewById(R.id.actionbar_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.finish();
                }
            });
        }
    }
}
