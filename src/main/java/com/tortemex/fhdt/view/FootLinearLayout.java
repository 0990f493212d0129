/*
 * Wraps an inflated footer layout and works only through its inner RelativeLayout, changing that
 * view's height and bottom margin. hide, show and isHidden all treat a height of 0 as the hidden
 * marker, and the margin methods adjust the same RelativeLayout.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tortemex.fhdthy.R;


public class FootLinearLayout extends LinearLayout {
	private RelativeLayout rl;

	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;

	public FootLinearLayout(Context c) {
		super(c);
		initialize(c);

	}

	public FootLinearLayout(Context c, AttributeSet as) {
		super(c, as);
		initialize(c);
	}

	private void initialize(Context c) {
		LayoutInflater lInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout) lInflater.inflate(R.layout.view_foot_linearlayout, null);
		rl = (RelativeLayout) ll.findViewById(R.id.foot_rl);
		this.addView(ll);
		// Full width and natural height, so the inflated footer stretches across this layout.
		LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lLayoutParams);
	}

	public int getBottomMargin() {
		// The cast to LinearLayout.LayoutParams relies on foot_rl sitting directly inside a
		// LinearLayout in the inflated layout.
		LayoutParams param = (LayoutParams) rl.getLayoutParams();

		return param.bottomMargin;
	}


	public void setBottomMargin(int height) {
		// Negative margins are ignored, and the previous value stays in place.
		if (height < 0)
			return;
		LayoutParams lp = (LayoutParams) rl.getLayoutParams();
		lp.bottomMargin = height;
		rl.setLayoutParams(lp);
	}

	public void hide() {
		LayoutParams lp = (LayoutParams) rl.getLayoutParams();
		// A zero height collapses the footer while keeping it in the hierarchy; isHidden tests for
		// exactly this value.
		lp.height = 0;
		rl.setLayoutParams(lp);
	}

	public void show() {
		LayoutParams lp = (LayoutParams) rl.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		rl.setLayoutParams(lp);
	}

	public boolean isHidden() {
		LayoutParams lp = (LayoutParams) rl.getLayoutParams();
		if (lp.height == 0) {
			return true;
		}
		return false;
	}

}
