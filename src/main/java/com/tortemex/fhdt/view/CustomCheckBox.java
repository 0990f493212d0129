/*
 * A CheckBox made non-focusable so that a list row containing it still gets row clicks.
 */
package com.tortemex.fhdt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 列表行里的选择框：点击时切换选中状态，但不抢焦点，所以所在行的点击仍然有效。
 */
public class CustomCheckBox extends CheckBox {

	public CustomCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
	}
}
