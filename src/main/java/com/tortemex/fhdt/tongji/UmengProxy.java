package com.tortemex.fhdt.tongji;

import com.tortemex.fhdt.FMApplication;
import com.umeng.analytics.MobclickAgent;

/**
 * 
 * 友盟事件统计
 *
 */
public class UmengProxy {
	/**
	 * 点击事件
	 * 
	 * @param str
	 * 事件id
	 */
	public static void onEvent(final String str) {
		// Always uses the application context, so callers need no Context of their own. The id
		// strings are the keys events are reported under, so changing one reports under a
		// different event.
		MobclickAgent.onEvent(FMApplication.getAppContext(), str);
	}

	/**
	 * Records value as the value of event eventId. Every single-argument helper below goes through
	 * here.
	 */
	public static void onEvent(String eventId, String value) {
		MobclickAgent.onEvent(FMApplication.getAppContext(), eventId, value);
	}

	/**
	 * 主页模块点击
	 * 
	 * @param str
	 * 各个模块名字
	 */
	public static void onMainEvent(final String str) {
		UmengProxy.onEvent("H_more_content", str);
	}

	/**
	 * 分类模块一级分类点击
	 * 
	 * @param str
	 * 一级分类名字
	 */
	public static void onFirstCategoryEvent(final String str) {
		UmengProxy.onEvent("First_category", str);
	}

	/**
	 * 分类模块二级分类点击
	 * 
	 * @param str
	 * 二级分类名字
	 */
	public static void onSecondCategoryEvent(final String str) {
		UmengProxy.onEvent("Second_category", str);
	}
	
	/**
	 * 分类模块开启凤凰fm二级分类点击
	 * 
	 * @param str
	 * 二级分类名字
	 */
	public static void onCategoryEvent(final String str) {
		UmengProxy.onEvent("Category_connect", str);
	}

	/**
	 * 添加编辑卡片点击
	 * 
	 * @param str
	 * 点击添加卡片的名字
	 */
	public static void onEditAddEvent(final String str) {
		UmengProxy.onEvent("H_page_addcard", str);
	}

	/**
	 * 删除编辑卡片点击
	 * 
	 * @param str
	 * 点击删除卡片的名字
	 */
	public static void onEditDelEvent(final String str) {
		UmengProxy.onEvent("H_page_deletecard", str);
	}

	/**
	 * 各个模块分享点击事件
	 * 
	 * @param scene
	 * 场景
	 * @param platform
	 * 事件内容
	 */
	public static void onShareEvent(final String scene, final String platform) {
		// scene must be non-null. A scene other than the three listed sends nothing.
		if (scene.equals("share_audio")) {
			UmengProxy.onEvent("Nowplaying_share", platform);
		} else if (scene.equals("share_program")) {
			UmengProxy.onEvent("albumdetails_share", platform);
		} else if (scene.equals("share_special")) {
			UmengProxy.onEvent("special_share", platform);
		}
	}

	/**
	 * 批量下载
	 * 
	 * @param n
	 * 统计数值
	 */
	public static void onBatchEvent(final int n) {
		// n is passed as the event's numeric value, with no attribute map.
		MobclickAgent.onEventValue(FMApplication.getAppContext(), "albumdetails_batchdownload", null, n);
	}

	/**
	 * 开屏页分享统计
	 * 
	 * @param str
	 * 事件内容
	 */
	public static void onSoundOpenShareEvent(final String str) {
		UmengProxy.onEvent("soundopen_share", str);
	}

	/**
	 * 开屏页点赞统计
	 * 
	 * @param str
	 * 事件内容
	 */
	public static void onSoundOpenLikeEvent(final String str) {
		UmengProxy.onEvent("soundopen_like", str);
	}

	/**
	 * 设置分享统计
	 * 
	 * @param str
	 * 开关状态
	 */
	public static void onSetShareEvent(final String str) {
		UmengProxy.onEvent("set_shareswitch", str);
	}

	/**
	 * 设置推送统计
	 * 
	 * @param str
	 * 开关状态
	 */
	public static void onSetPushEvent(final String str) {
		UmengProxy.onEvent("set_pushswitch", str);
	}

	/**
	 * 设置2G/3G网络统计事件
	 * 
	 * @param str
	 * 开关状态
	 */
	public static void onsetMobileEvent(String str) {
		UmengProxy.onEvent("set_playswitch", str);
	}

	/**
	 * 设置下载完成统计
	 * 
	 * @param str
	 * 开关状态
	 */
	public static void onSetDownloadEvent(String str) {
		UmengProxy.onEvent("set_downloadswitch", str);
	}

	/**
	 * 设置播放界面控制事件
	 * 
	 * @param str
	 * 开关状态
	 */
	public static void onSetPlayEvent(String str) {
		UmengProxy.onEvent("set_playswitch", str);
	}
	
	/**
	 * 邀请好友事件统计
	 */
	public static void onInviteFriendsEvent(String str){
		UmengProxy.onEvent("inviteFriends", str);
	}
	
	/**
	 * 广播按钮及所在tab点击统计
	 */
	public static void onLiveEvent(String str) {
		UmengProxy.onEvent("broadcast_tab", str);
	}

	public static void onLogin(String str) {
		UmengProxy.onEvent("landapp", str);
	}
	
	/**
	 * 定时关闭事件
	 */
	public static void onExitEvent(String str){
		UmengProxy.onEvent("timeout_click", str);
	}
	
	public static void onTimeoutTime(String str){
		UmengProxy.onEvent("timeout_time", str);
	}

	public static void onSubscribeEvent(String str){
		UmengProxy.onEvent("subscribe_Album", str);
	}
	
	public static void onFollowEvent(String str){
		UmengProxy.onEvent("followPresenter", str);
	}
	
	public static void onCancelFollowEvent(String str){
		UmengProxy.onEvent("unfollowPresenter", str);
	}
	
	/**
	 * 专辑页面对于选项点击事件
	 */
	public static void onPopplayClickEvent(String str){
		UmengProxy.onEvent("Pop_play_option", str);
	}
	
	public static void onPopdownloadClickEvent(String str){
		UmengProxy.onEvent("Pop_download_option", str);
	}
	
	public static void onPlayError(String str){
		UmengProxy.onEvent("Play_error", str);
	}
}
