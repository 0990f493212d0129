/*
 * Reports whether the device runs API 16 or newer.
 */
package com.tortemex.fhdt.toolbox;

import android.os.Build;

public class SdkUtil {

	/** 系统版本是否为 Android 4.1 (API 16) 或更高 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
