/*
 * Gathers device and environment facts: a persistent device id, carrier code, network type, local
 * IPv4 address, screen sizes, a timestamp string, an upgrade flag and a one-shot province and city
 * lookup. The device id and the stored version code live in DictionaryUtils, so the first call
 * decides each value and later calls reuse it. Several methods read system services through
 * FMApplication's context and return fixed fallbacks such as "", "unknow" or 0 instead of
 * throwing.
 */
package com.tortemex.fhdt.toolbox;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdthy.R;

import io.vov.vitamio.utils.ContextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.conn.util.InetAddressUtils;

public class DeviceTool {
	
	/**
	 * Rejects ids that are empty, shorter than 8 characters, made of one repeated character, or
	 * containing the run 123456789. For example, "00000000" fails because it matches ^[0]+$, while
	 * a random 36-character UUID string with hyphens passes.
	 */
	private static boolean isValid(String deviceID){
		if (TextUtils.isEmpty(deviceID)) return false;
		if (deviceID.length() < 8) return false;
		String h = deviceID.substring(0, 1);
		return !deviceID.matches("^[" + h + "]+$") && !deviceID.contains("123456789");
	}
	
	/**
	 * Returns the cached id when it passes isValid. Otherwise it asks TelephonyManager and falls
	 * back to a random UUID when there is no manager, the call throws, or the answer is invalid.
	 * The result is written back under deviceid so later calls return the same value.
	 */
	public static String getDeviceId() {
		DictionaryUtils mDictionaryUtils = DictionaryUtils.getInstance();
        String deviceID = mDictionaryUtils.getString("deviceid");
        if (!isValid(deviceID)) {
        	deviceID = "";
        }

        /*获取设备ID*/
        if (TextUtils.isEmpty(deviceID)) {
            TelephonyManager tm = (TelephonyManager) FMApplication.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null){
            	deviceID = getUUID();
            }else{
            	try{
                	deviceID = tm.getDeviceId();
                }catch(Exception e){
                	e.printStackTrace();
                	deviceID = getUUID();
                }finally{
                	// Runs after both the normal path and the catch, so a null or rejected id from
                	// the manager is replaced as well.
                	if (!isValid(deviceID)) {
                    	deviceID = getUUID();
                    }
                }
            }
            mDictionaryUtils.putString("deviceid", deviceID);
        }
		return deviceID;
	}

	private static String getUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	public interface RequestLocationListener {
		void onRequestStart();

		void onRequestEnd(String[] location);
	}

	/**
	 * Each call makes a new LocationClient, and onRequestStart fires before start(). The first
	 * callback passes {province, city}, or null when no location came, and then stops the client.
	 * So although a 1000 ms scan span is set, only one result is delivered.
	 */
	public static void getLocation(final RequestLocationListener listener) {
		final LocationClient mLocationClient = new LocationClient(FMApplication.getAppContext());
		BDLocationListener bdLocationListener = new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				String[] address = null;
				if (location != null) {
					address = new String[] { location.getProvince(), location.getCity() }; // 省份和城市
				}
				listener.onRequestEnd(address);
				mLocationClient.stop();
			}

			@Override
			public void onConnectHotSpotMessage(String s, int i) {

			}
		};
		mLocationClient.registerLocationListener(bdLocationListener);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		option.setCoorType("gcj02");// 设置返回的定位结果坐标系
		option.setScanSpan(1000);// 设置发起定位请求的间隔
		option.setIsNeedAddress(true);// 需要地址信息
		mLocationClient.setLocOption(option);
		listener.onRequestStart();
		mLocationClient.start();
	}
	

	/**
	 * Lollipop and later get the silhouette drawable; earlier versions get the regular
	 * notification icon.
	 */
	public static int getNotificationIcon() {
		boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		return whiteIcon ? R.drawable.icon_silhouette : R.drawable.ic_notification;
	}

	/**
	 * 获取SIM卡运营商代码
	 */
	public static String getCarrier() {
		// Returns "unknow" when there is no TelephonyManager or the SIM operator string is empty.
		TelephonyManager telManager = (TelephonyManager) FMApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			String operator = telManager.getSimOperator();
			if (TextUtils.isEmpty(operator)) {
				return "unknow";
			}
			return operator;
		} else {
			return "unknow";
		}
	}

	/**
	 * 获取网络状态 0:没联网，1:WIFI，2:流量
	 */
	public static int getNetWork() {
		// Stays 0 when there is no ConnectivityManager, no active network, or an active network of
		// any type other than mobile or Wi-Fi.
		int ret = 0;
		ConnectivityManager connectivity = (ConnectivityManager) FMApplication.getAppContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// 获取网络连接管理的对象
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (null != info) {
				switch (info.getType()) {
				case ConnectivityManager.TYPE_MOBILE: {
					ret = 2;
				}
					break;
				case ConnectivityManager.TYPE_WIFI: {
					ret = 1;
				}
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * 获取统计时间 格式 2014-06-06+12:00:00
	 */
	public static String getIfengStatTime() {
		String dataStr = "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss", Locale.getDefault());
		Date curDate = new Date();
		dataStr = formatter.format(curDate);
		return dataStr;
	}

	/**
	 * Walks interfaces and their addresses in enumeration order and returns the text form of the
	 * first non-loopback IPv4 address. IPv6 addresses are skipped, and "" means none was found or
	 * the interfaces could not be listed.
	 */
	public static String getIpAdress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Compares Build.MANUFACTURER with one fixed maker name, exactly and case-sensitively.
	 */
	public static boolean isMiui() {
		return "Xiaomi".equals(android.os.Build.MANUFACTURER);
	}

	/**
	 * Display.getSize reports the area available to the app, which can exclude system decorations.
	 * The getReal* variants below use getRealSize on API 17 and later and fall back to these
	 * methods on older devices.
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static int getRealScreenWidth(Context context) {
		int w;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			w = size.x;
		} else {
			w = getScreenWidth(context);
		}
		return w;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static int getRealScreenHeight(Context context) {
		int h;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			h = size.y;
		} else {
			h = getScreenHeight(context);
		}
		return h;
	}

	/**
	 * Returns "1" when a version code stored earlier differs from the running one, else "0". The
	 * key is written only when absent, so the first call stores the current code and returns "0",
	 * and this method never overwrites a differing stored code.
	 */
	public static String getIsupdate() {
		String isUpdate = "0";
		int currentVersionCode = ContextUtils.getVersionCode(FMApplication.getAppContext());
		if (DictionaryUtils.getInstance().contains("key_version_code")) {
			int prefrenceVersionCode = DictionaryUtils.getInstance().getInt("key_version_code");
			isUpdate = (prefrenceVersionCode != currentVersionCode) ? "1" : "0";
		} else {
			DictionaryUtils.getInstance().putInt("key_version_code", currentVersionCode);
			isUpdate = "0";
		}
		return isUpdate;
	}

}
