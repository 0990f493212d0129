/*
 * Shows a bottom-anchored sharing dialog that turns the title, subtitle, link, image and
 * identifiers given to newInstance into share text and links for each platform. newInstance packs
 * the values into the arguments bundle, onCreate unpacks them into fields and initialises
 * ShareSDK, and onCreateView sizes the window and routes every button to onClick. For the
 * microblog and QQ targets, onClick hands the built text and URL to ActivityHelper.toShareContent.
 * The two WeChat targets share directly through ShareSDK and report back through this fragment's
 * PlatformActionListener callbacks, which show a toast and, for audio, send a statistic.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.Share;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdthy.R;

import java.util.HashMap;

public class ShareFragment extends DialogFragment implements View.OnClickListener, PlatformActionListener {

	private final static String TAG = "ShareFragment";
	/**
	 * Argument keys: newInstance writes with these constants and onCreate reads with the same
	 * ones, so each key string must stay distinct from the others.
	 */
	public final static String SHARE_TITLE = "title";
	public final static String SHARE_SUB_TITLE = "content";
	public final static String SHRRE_URL = "url";
	public final static String SHARE_IMAGE_URL = "image_url";
	/**
	 * The value stored under this key is expected to be one of the SHARE_TYPE_* values declared
	 * below.
	 */
	public final static String SHARE_TYPE = "share_type";
	private static final String SHARE_MUSIC_URL = "share_music_url";

	public final static String SHARE_PTYPE = "ptype";
	public final static String SHARE_VID = "vid";
	public final static String SHARE_CONTENT = "share_content";

	public final static String TYPE = "type";

	/**
	 * Values for the share_type argument. buildShareContent and builderShareUrl branch on them;
	 * any other value gets no lead-in, only the generic sentence and source tag.
	 */
	public final static String SHARE_TYPE_SPECIAL = "share_special";
	public final static String SHARE_TYPE_AUDIO = "share_audio";
	public final static String SHARE_TYPE_ACTIVITY = "share_activity";
	public final static String SHARE_TYPE_PROGRAM = "share_program";

	/**
	 * Platform codes passed to buildShareContent and appended by builderShareUrl as the s query
	 * parameter. The WeChat pair equals the literal codes that sendIfengShareStatistic reports.
	 */
	private String TYPE_QQ = "qqf";
	private String TYPE_QZONE = "qqzone";
	private String TYPE_WECHAT = "wxf";
	private String TYPE_WECHAT_MOMENTS = "wxc";
	private String TYPE_SINA = "sinawb";
	private String TYPE_TX_WEIBO = "qqwb";

	/**
	 * Filled from the arguments in onCreate and left null when there are none.
	 */
	private String title;
	private String imageUrl;
	private String shareType;
	private String url;
	private String subtitle;
	private String musicUrl;
	private String ptype;
	private String vid;

	/**
	 * The values travel in the arguments bundle rather than in constructor fields, so the
	 * framework can recreate the dialog with the same data.
	 */
	public static ShareFragment newInstance(String title, String subtitle, String url, String shareType, String imageUrl, String musicUrl, String ptype, String vid) {

		ShareFragment mShareFragment = new ShareFragment();
		Bundle bundle = new Bundle();
		bundle.putString(SHARE_TITLE, title);
		bundle.putString(SHARE_SUB_TITLE, subtitle);
		bundle.putString(SHARE_IMAGE_URL, imageUrl);
		bundle.putString(SHARE_TYPE, shareType);
		bundle.putString(SHRRE_URL, url);
		bundle.putString(SHARE_MUSIC_URL, musicUrl);
		bundle.putString(SHARE_PTYPE, ptype);
		bundle.putString(SHARE_VID, vid);
		mShareFragment.setArguments(bundle);

		return mShareFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		// The fields are assigned only when arguments were supplied.
		if (bundle != null) {
			title = bundle.getString(SHARE_TITLE);
			imageUrl = bundle.getString(SHARE_IMAGE_URL);
			shareType = bundle.getString(SHARE_TYPE);
			url = bundle.getString(SHRRE_URL);
			subtitle = bundle.getString(SHARE_SUB_TITLE);
			musicUrl = bundle.getString(SHARE_MUSIC_URL);
			ptype = bundle.getString(SHARE_PTYPE);
			vid = bundle.getString(SHARE_VID);

		}
		// Initialised here so that ShareSDK.getPlatform in shareWechat and shareWechatMoments runs
		// after setup, since no button exists before onCreateView.
		ShareSDK.initSDK(getActivity());

		// setStyle has to run before the dialog is created, which is why it sits in onCreate and
		// not in onCreateView.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomDialogTheme);
	}

	/**
	 * Builds the share text for one platform code. Activity shares get a fixed lead-in, the title
	 * and the url. Other types get a lead-in wrapped around the title, a fixed sentence, and a
	 * bracketed source tag chosen by platform, followed by the subtitle if it is non-empty. For
	 * example, a program titled News with code sinawb and an empty subtitle yields lead-in《News》,
	 * the sentence, then the microblog tag inside brackets.
	 */
	private String buildShareContent(String thirdPlatform) {

		StringBuilder shareContent = new StringBuilder();

		if (shareType.equals(SHARE_TYPE_ACTIVITY)) {
			shareContent.append("我刚刚在凤凰FM看到一个活动，太赞了！大家快来围观 ");
			shareContent.append(" ");
			shareContent.append(title);
			shareContent.append(" ");
			shareContent.append(url);

		} else {

			if (shareType.equals(SHARE_TYPE_AUDIO)) {

				// WeChat audio shares return the subtitle alone, because shareWechat and
				// shareWechatMoments pass the title separately through setTitle.
				if (thirdPlatform.equals(TYPE_WECHAT) || thirdPlatform.equals(TYPE_WECHAT_MOMENTS)) {
					return subtitle;
				}

				shareContent.append("我正在听");
				shareContent.append("“");
				shareContent.append(title);
				shareContent.append("”");

			} else if (shareType.equals(SHARE_TYPE_PROGRAM)) {
				shareContent.append("我很喜欢");
				shareContent.append("《");
				shareContent.append(title);
				shareContent.append("》");

			} else if (shareType.equals(SHARE_TYPE_SPECIAL)) {
				shareContent.append("我很喜欢");
				shareContent.append("《");
				shareContent.append(title);
				shareContent.append("》");
			}

			shareContent.append("内容很精彩，小伙伴们一起来听吧！");
			shareContent.append("（");
			// An unrecognised platform code adds no tag, so only the brackets and the optional
			// subtitle remain.
			if (thirdPlatform.equals(TYPE_QQ) || thirdPlatform.equals(TYPE_QZONE) || thirdPlatform.equals(TYPE_WECHAT) || thirdPlatform.equals(TYPE_WECHAT_MOMENTS)) {

				shareContent.append("来自凤凰FM");

			} else if (thirdPlatform.equals(TYPE_SINA)) {

				shareContent.append("@凤凰FM电台");

			} else if (thirdPlatform.equals(TYPE_TX_WEIBO)) {
				shareContent.append("@凤凰FM");
			}

			if (!TextUtils.isEmpty(subtitle)) {
				shareContent.append(" ");
				shareContent.append(subtitle);
			}
			shareContent.append("）");

		}
		return shareContent.toString();
	}

	/**
	 * Activity links come back unchanged. Any other link gets an s parameter naming the platform,
	 * so a url ending in ?id=1 shared with wxf ends in ?id=1&s=wxf. If parsing or building throws,
	 * the result is an empty string.
	 */
	private String builderShareUrl(String thirdPlatform) {
		String shareUrl = "";

		if (SHARE_TYPE_ACTIVITY.equals(shareType)) {
			shareUrl = url;
		} else {
			try {
				Uri uri = Uri.parse(url);
				Uri.Builder builder = uri.buildUpon();
				builder.appendQueryParameter("s", thirdPlatform);
				shareUrl = builder.toString();
				Log.d(TAG, "shareUrl = " + shareUrl);
			} catch (Exception e) {
				shareUrl = "";
			}
		}

		return shareUrl;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Window window = getDialog().getWindow();
		// The dialog sits at the bottom of the screen at full width. Its height is 340 dp
		// converted with the display density: at density 3.0 it is 1020 pixels.
		window.setGravity(Gravity.BOTTOM);

		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = WindowManager.LayoutParams.FILL_PARENT;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		wl.height = (int) (340 * density);

		View v = inflater.inflate(R.layout.fragment_share, container, false);

		// Every platform button and the cancel button go to the single onClick below.
		v.findViewById(R.id.sina).setOnClickListener(this);
		v.findViewById(R.id.wx_friends).setOnClickListener(this);
		v.findViewById(R.id.wx_session).setOnClickListener(this);
		v.findViewById(R.id.tx_weibo).setOnClickListener(this);
		v.findViewById(R.id.qzone).setOnClickListener(this);
		v.findViewById(R.id.qq).setOnClickListener(this);
		v.findViewById(R.id.share_cancel).setOnClickListener(this);

		return v;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

	}

	@Override
	public void onDetach() {

		super.onDetach();
	}

	@Override
	public void onClick(View v) {

		// The numeric second argument to toShareContent differs per platform and is passed through
		// as is. Each branch also records a Umeng share event keyed by shareType and a platform
		// label.
		switch (v.getId()) {
		case R.id.sina:

			// Text and URL are built with the same platform code, so the link's s parameter
			// matches the source tag in the text.
			ActivityHelper.toShareContent(getActivity(), 3, buildShareContent(TYPE_SINA), builderShareUrl(TYPE_SINA), shareType, imageUrl, ptype, vid);
			UmengProxy.onShareEvent(shareType, "微博");
			break;

		case R.id.wx_friends:

			shareWechatMoments();
			UmengProxy.onShareEvent(shareType, "朋友圈");
			break;

		case R.id.wx_session:
			shareWechat();
			UmengProxy.onShareEvent(shareType, "微信");
			break;

		case R.id.tx_weibo:
			ActivityHelper.toShareContent(getActivity(), 5, buildShareContent(TYPE_TX_WEIBO), builderShareUrl(TYPE_TX_WEIBO), shareType, imageUrl, ptype, vid);
			UmengProxy.onShareEvent(shareType, "腾讯微博");
			break;

		case R.id.qzone:
			ActivityHelper.toShareContent(getActivity(), 6, buildShareContent(TYPE_QZONE), builderShareUrl(TYPE_QZONE), shareType, imageUrl, ptype, vid);
			UmengProxy.onShareEvent(shareType, "QZone");
			break;

		case R.id.qq:
			ActivityHelper.toShareContent(getActivity(), 4, buildShareContent(TYPE_QQ), builderShareUrl(TYPE_QQ), shareType, imageUrl, ptype, vid);
			UmengProxy.onShareEvent(shareType, "QQ");
			break;

		case R.id.share_cancel:
			// Dismisses even if the activity has already saved its state, where a plain dismiss
			// would throw IllegalStateException.
			this.dismissAllowingStateLoss();
			break;

		default:
			break;

		}
	}

	/**
	 * Audio shares go out as music with musicUrl; every other type goes out as a webpage. The
	 * result arrives in onComplete, onError or onCancel, because this fragment is registered as
	 * the listener before share is called.
	 */
	public void shareWechat() {
		Wechat.ShareParams sp = new Wechat.ShareParams();

		if (SHARE_TYPE_AUDIO.equals(shareType)) {
			sp.setShareType(Platform.SHARE_MUSIC);
			sp.setMusicUrl(musicUrl);
		} else {
			sp.setShareType(Platform.SHARE_WEBPAGE);
		}

		sp.setTitle(title);
		sp.setText(buildShareContent(TYPE_WECHAT));
		sp.setImageUrl(imageUrl);
		sp.setUrl(builderShareUrl(TYPE_WECHAT));

		Platform weChat = ShareSDK.getPlatform(getActivity(), Wechat.NAME);
		weChat.setPlatformActionListener(this); // 设置分享事件回调

		weChat.share(sp);
	}

	/**
	 * Same as shareWechat but for the moments platform, so the text and link carry the wxc code.
	 */
	public void shareWechatMoments() {

		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		if (SHARE_TYPE_AUDIO.equals(shareType)) {
			sp.setShareType(Platform.SHARE_MUSIC);
			sp.setMusicUrl(musicUrl);
		} else {
			sp.setShareType(Platform.SHARE_WEBPAGE);
		}

		sp.setTitle(title);
		sp.setText(buildShareContent(TYPE_WECHAT_MOMENTS));
		sp.setImageUrl(imageUrl);
		sp.setUrl(builderShareUrl(TYPE_WECHAT_MOMENTS));

		Platform weChatMoments = ShareSDK.getPlatform(getActivity(), WechatMoments.NAME);
		weChatMoments.setPlatformActionListener(this);

		weChatMoments.share(sp);
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		// Only audio shares send the extra statistic. Every success shows a toast using the
		// application context, which stays valid after this dialog has gone.
		if (SHARE_TYPE_AUDIO.equals(shareType)) {
			sendIfengShareStatistic(plat);
		}
		ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), "分享成功");
	}

	/**
	 * Maps the platform name to wxf or wxc, and to an empty code for any other platform. It then
	 * builds a Share from ptype, vid and that code and reports the Share's session URL.
	 */
	private void sendIfengShareStatistic(Platform platform) {
		String s = "";
		if (Wechat.NAME.equals(platform.getName())) {
			s = "wxf";
		} else if (WechatMoments.NAME.equals(platform.getName())) {
			s = "wxc";
		}
		Share shareIfeng = new Share(ptype, vid, s);
		IfengStatistic.ifengStat(shareIfeng.buildSessionUrl());
	}

	@Override
	public void onError(Platform plat, int action, Throwable throwable) {
		String content = "分享失败";

		// Only a missing WeChat client gets its own message; every other error shows the generic
		// failure text.
		if (throwable != null && throwable instanceof WechatClientNotExistException) {
			content = "您未安装微信";
		}
		final String eventText = content;
		// The toast is posted to the main looper, so it shows no matter which thread delivered
		// this callback.
		Handler mhandler = new Handler(Looper.getMainLooper());
		mhandler.post(new Runnable() {

			@Override
			public void run() {
				ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), eventText);
			}
		});

	}

	@Override
	public void onCancel(Platform platform, int action) {

		ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), "取消分享");
	}
}
