/*
 * Decides when to show the market dialog: each app start bumps a stored counter, and on certain
 * counts a ShowMarketDialogEvent is posted on the default EventBus unless the user has opted out.
 * The counter, the opt-out flag and the last seen version code are all kept in DictionaryUtils
 * storage. clearTimesWhenUpdate resets the counter and the flag when the version code changes, so
 * the prompts start over after an upgrade.
 */
package com.tortemex.fhdt.toolbox;

import android.support.v4.app.FragmentManager;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.event.ShowMarketDialogEvent;
import com.tortemex.fhdt.fragment.MarketFragment;

import de.greenrobot.event.EventBus;

import io.vov.vitamio.utils.ContextUtils;

public class MarketDialogHelper {
	private static final String KEY_APP_START_TIME = "key_app_start_time";
	private static final String KEY_VERSION_CODE_FOR_MARKET_DIALOG = "KEY_VERSION_CODE_FOR_MARKET_DIALOG";
	private static final String KEY_NEVER_SHOW_MARKET_DIALOG = "key_never_show_market_dialog";
	
	public static void setNeverShowMarketDialog() {
		
		DictionaryUtils.getInstance().putBoolean(KEY_NEVER_SHOW_MARKET_DIALOG, true);
		
	}
	
	public static void showMarketDilaog(FragmentManager fragmentManger) {
		
		MarketFragment.showMarketDialog(fragmentManger);
		
	}
	
	public static void addStartTimes() {
		long times = DictionaryUtils.getInstance().getLong(KEY_APP_START_TIME);
		
		times++;

		DictionaryUtils.getInstance().putLong(KEY_APP_START_TIME, times);
		// The count is checked after the increment: a stored count of 12 becomes 13, which
		// matches, so the event is posted. Once past 93, no count matches again until the counter
		// is reset.
		if(times == 3 || times == 13 || times == 23 || times == 43  || times == 63 || times == 93 ) {
			
			if(!DictionaryUtils.getInstance().getBoolean(KEY_NEVER_SHOW_MARKET_DIALOG, false)) {
				
				EventBus.getDefault().post(new ShowMarketDialogEvent());
				
			}
			
		}
		
	}
	
	public static void clearTimesWhenUpdate() {

		if(isUpdate()) {
			DictionaryUtils.getInstance().putLong(KEY_APP_START_TIME, 0L);
			DictionaryUtils.getInstance().putBoolean(KEY_NEVER_SHOW_MARKET_DIALOG, false);
		}
	}
	
	/**
	 * Stores the current version code as a side effect, so only the first call after a version
	 * change returns true. On a first run with no stored code, the result is true only when
	 * DeviceTool.getIsupdate() returns "1".
	 */
	private static boolean isUpdate() {
		boolean flag = false;
		
		int currentVersionCode = ContextUtils.getVersionCode(FMApplication.getAppContext());
		if (DictionaryUtils.getInstance().contains(KEY_VERSION_CODE_FOR_MARKET_DIALOG)) {
			int prefrenceVersionCode = DictionaryUtils.getInstance().getInt(KEY_VERSION_CODE_FOR_MARKET_DIALOG);
			
			if(prefrenceVersionCode != currentVersionCode) {
				flag =  true;
				DictionaryUtils.getInstance().putInt(KEY_VERSION_CODE_FOR_MARKET_DIALOG, currentVersionCode);
			}
		} else {
			DictionaryUtils.getInstance().putInt(KEY_VERSION_CODE_FOR_MARKET_DIALOG, currentVersionCode);
			if("1".equals(DeviceTool.getIsupdate())) {
				flag = true;
			}
		}
		
		return flag;
	}
}
