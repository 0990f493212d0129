/*
 * Declares a single method that supplies an indicator View.
 */
package com.tortemex.fhdt.activity;

import android.view.View;

public interface IndicatorListener
{
	public View getIndicator();
}
