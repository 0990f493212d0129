/*
 * Launch screen that either shows a one-time guide pager with third-party login or waits three
 * seconds and then hands off to the main screen, a player, a programme page or a web page,
 * depending on push extras in the launching intent. onCreate runs one-time preference migrations,
 * push tag registration, shortcut creation, a friend-count request and the splash image. Login is
 * a chain of asynchronous steps linked through StartActivityHandler messages: ShareSDK
 * authorization, then checktrdptybind, then trdptyreg or doLogin, then loginFM, then start().
 * Every step posts to mHandler rather than calling the next step directly, and the handler drops
 * messages once its owner is gone.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.ListenFriends;
import com.tortemex.fhdt.service.GetMyMessageService;
import com.tortemex.fhdt.service.UpdateDatabaseIntentService;
import com.tortemex.fhdt.service.UploadUserIconService;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.ChannelUtil;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.FileUtil;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.MarketDialogHelper;
import com.tortemex.fhdt.toolbox.NetDataTask;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.useraction.UserAction;
import com.tortemex.fhdthy.R;
import com.tortemex.ipush.client.Ipush;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements View.OnClickListener,
		PlatformActionListener {
	private static final String TAG = "StartActivity";
	/**
	 * Message codes handled by StartActivityHandler; handleMessage switches on msg.what, so every
	 * value in this set must stay distinct (currently 1 to 7 and 9 to 11).
	 */
	private static final int MSG_AUTH_COMPLETE = 3;
	private static final int MSG_AUTH_CANCEL = 1;
	private static final int MSG_AUTH_ERROR = 2;
	private static final int MSG_WEIXINNOTINSTALL_ERROR = 4;
	private static final int TRDPTY_REG = 6;
	private static final int DO_LOGIN = 5;
	private static final int UPLOAD_USER_INFO = 7;
	private static final int UPLOAD_USER_INFO_SUCCESS = 9;
	private static final int UPLOAD_USER_INFO_FAIL = 10;
	/**
	 * Created at field initialisation, so it already exists when any login callback or the delayed
	 * START message arrives.
	 */
	private final StartActivityHandler mHandler = new StartActivityHandler(this);
	private static final int START = 11;

	/**
	 * Values of the "type" field inside a push message's "extra" object, dispatched in
	 * parsePushBundle; any other value falls through to the main screen.
	 */
	private static final int PUSH_TYPE_AUDIO = 1;
	private static final int PUSH_TYPE_PROGRAMME = 2;
	private static final int PUSH_TYPE_WEB = 6;
	private static final int PUSH_TYPE_LIVE = 5;

	/**
	 * Splash image view filled by setImage; cleared in onDestroy.
	 */
	private ImageView start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketDialogHelper.clearTimesWhenUpdate();
		// The key_logined_user_update flag makes LogoutBefore610 run at most once per install: the
		// first launch while logged in sets the flag and then calls it, and a launch while logged
		// out sets the flag without calling it, so a later login never triggers it.
		if (AccountHelper.isLogined()) {// 如果登录了FM，需要注销一下登陆信息
			if (!DictionaryUtils.getInstance().getBoolean(
					"key_logined_user_update", false)) {
				DictionaryUtils.getInstance().putBoolean(
						"key_logined_user_update", true);
				AccountHelper.LogoutBefore610();
			}
		} else {
			DictionaryUtils.getInstance().putBoolean(
					"key_logined_user_update", true);
		}
		String name = ChannelUtil.getChannelName(getApplicationContext());
		AnalyticsConfig.setChannel(name);
		// Must run before any playback or download code reads these tip settings, so both keys
		// already hold a value.
		initPlayAndDownloadTipSetting();

		hideTopBar();
		// The layout must be set before findViewById below and before the guide ViewStub is
		// inflated.
		setContentView(R.layout.activity_start);
		createShortcutIcon();
		start = (ImageView) findViewById(R.id.start);
		initIpush();
		final String id = AccountHelper.getUserId();
		// Fires the friend-count request now; its result lands in preferences later and nothing in
		// this method waits for it.
		getFamiliarFriends(id);

		boolean isFirst604 = DictionaryUtils.getInstance().getBoolean("isFirst604",
				true);
		boolean isFirst612 = DictionaryUtils.getInstance().getBoolean("isFirst612",
				true);
		// The guide is shown if isFirst604 is still true, or if isFirst612 is true and no account
		// is logged in. Both flags are cleared together, so the guide appears at most once.
		// Example: isFirst604 false, isFirst612 true, logged in gives the timed path; the same
		// flags while logged out give the guide.
		if (isFirst604 || (isFirst612 && !AccountHelper.isLogined())) {
			DictionaryUtils.getInstance().putBoolean("isFirst604", false);
			DictionaryUtils.getInstance().putBoolean("isFirst612", false);
			// No START message is queued on this path, so the screen stays until a guide button, a
			// finished login or the back key calls start().
			ViewStub s = (ViewStub) findViewById(R.id.viewstub_guide);
			s.inflate();
			mViewPager = (ViewPager) findViewById(R.id.viewpager);
			imageAdapter = new ImageAdapter(getSupportFragmentManager());
			mViewPager.setAdapter(imageAdapter);

			// ShareSDK is initialised only here because the login buttons that need it exist only
			// on the guide's last page.
			ShareSDK.initSDK(this);

		} else {
			Log.d("devlog","not first enter");
			// After 3000 ms the handler's START case calls start(); onDestroy removes this message
			// if the activity goes first.
			mHandler.sendEmptyMessageDelayed(START, 3000L);
		}

		setImage();
		
		TimeUtil.getStartTime();
		DownloadManager.initState(this);
		// Failures in the local stat upload or the user data sync are swallowed so that startup
		// continues.
		try {
			IfengStatistic.sendLocalStat();
			UserAction.syncUserData(id);
		} catch (Exception e) {

		}
		// 数据库的升级
		int version = DictionaryUtils.getInstance()
				.getInt("update_value");
		// A nonzero update_value starts UpdateDatabaseIntentService through the application
		// context; zero skips it.
		if (version != 0) {
			// 更新数据库
			Intent intent = new Intent(FMApplication.getAppContext(),
					UpdateDatabaseIntentService.class);
			FMApplication.getAppContext().startService(intent);
		}
	}

	/**
	 * Writes a default of true only when a key is absent, so a value the user already chose is
	 * never overwritten.
	 */
	private void initPlayAndDownloadTipSetting() {
		if (!DictionaryUtils.getInstance().contains(
				"mobile_Play_tip")) {
			DictionaryUtils.getInstance().putBoolean(
					"mobile_Play_tip", true);
		}
		if (!DictionaryUtils.getInstance().contains(
				"mobile_download_tip")) {
			DictionaryUtils.getInstance().putBoolean(
					"mobile_download_tip", true);
		}
	}

	/**
	 * Uses the cached ad image at FileUtil.getAdPath only when last_start_ad_url is non-empty and
	 * the file exists, otherwise the bundled start_logo. The background is cleared so the ad is
	 * not drawn over it, fit() scales the file to the view's size, and error() falls back to
	 * start_logo if the file cannot be decoded.
	 */
	private void setImage() {
		String currentUrl = DictionaryUtils.getInstance().getString(
				"last_start_ad_url");
		if (!TextUtils.isEmpty(currentUrl)) {
			String localPath = FileUtil.getAdPath();
			File file = new File(localPath);
			if (file.exists()) {
				start.setBackgroundDrawable(null);
				Picasso.with(this).load(file)
				.error(R.drawable.start_logo)
				.fit().into(start);
			} else {
				start.setImageResource(R.drawable.start_logo);
			}
		} else {
			start.setImageResource(R.drawable.start_logo);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing START stops start() from firing after the activity is destroyed.
		if (mHandler.hasMessages(START)) {
			mHandler.removeMessages(START);
		}
		imageAdapter = null;
		start = null;
		mViewPager = null;
	}

	/**
	 * Logs an analytics event, then requests the user's friend list. On a success code it parses
	 * data.list into ListenFriends objects and stores the list size under
	 * GetListenerActivity.FAMILIARFRIENDSNUMNEW. Any exception while parsing is caught and
	 * printed, leaving the stored count unchanged; a network error only shows a toast.
	 */
	private void getFamiliarFriends(String id) {
		UmengProxy.onEvent("ifenghuyu");
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {
					// 数据处理
					if (!TextUtils.isEmpty(response)) {
						FMHttpResponse br = RequestTool
								.parseBaseHttpResponse(response);
						if (br != null) {
							int code = br.getCode();
							if (RequestTool.httpResponseSuccess(code)) {
								// 数据转化
								JsonObject jsonObject = br.getData()
										.getAsJsonObject();
								JsonElement oCount = jsonObject.get("count");
								// 查询到的数据List
								JsonElement jsonList = jsonObject.get("list");
								// The anonymous TypeToken subclass keeps the generic type
								// ArrayList<ListenFriends> at runtime, so Gson can build typed
								// elements.
								Type type = new TypeToken<ArrayList<ListenFriends>>() {
								}.getType();

								ArrayList<ListenFriends> friendList = JsonTool
										.parseArrayList(jsonList.toString(),
												type);
								// 结果返回
								DictionaryUtils.getInstance()
										.putInt(GetListenerActivity.FAMILIARFRIENDSNUMNEW,
												friendList.size());
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				ToastTool.showDefaultSuperToast(getApplicationContext(), "当前网络不稳定，稍后再试");
			}
		};

		RequestTool.getFamiliarFriends(listener, errorListener,
				"StartActivity", id);
	}

	/**
	 * Sends an open-event stat of the form time + "#in#type=" + type + "$status=" + status, where
	 * status is "off" when there is no sid. Example: a push launch without a sid sends
	 * "...#in#type=push$status=off"; a normal launch passes an empty type.
	 */
	private void IfengRecordOpen(String type) {
		String status = "on";
		String ifengsid = AccountHelper.getSid();
		if (TextUtils.isEmpty(ifengsid)) {
			status = "off";
		}
		String sessionUrl = TimeUtil.getIfengStatTime() + "#in#type=" + type
				+ "$status=" + status;
		IfengStatistic.ifengStat(sessionUrl);
	}

	/**
	 * The bundle's "Msg" string holds the push JSON, and extra.type picks the target screen. Every
	 * matched case calls finish(). If extra is absent or Msg does not parse, no case runs and the
	 * activity stays open.
	 */
	private void parsePushBundle(Bundle b) {
		String msg = b.getString("Msg");
		try {
			JSONObject Msg = new JSONObject(msg);
			JSONObject extra = Msg.optJSONObject("extra");
			if (extra != null) {
				int type = extra.optInt("type");
				switch (type) {
				case PUSH_TYPE_AUDIO:
					// The audio object travels as a parcelable under "resource"; without it the
					// push falls back to the main screen.
					DemandAudio demandAudio = (DemandAudio) b.getParcelable("resource");
					if (demandAudio != null) {
						ArrayList<Audio> arrayList = new ArrayList<Audio>(1);
						arrayList.add(demandAudio);
						// A one-item list starting at index 0; RecordV marks this playback as
						// coming from a push, with the programme id as vid3.
						PlayList playList = new PlayList(
								1, arrayList, 0);
						RecordV r = new RecordV();
						r.setPtype("ra");
						r.setType("other");
						r.setVid1("other");
						r.setVid2("push");
						r.setVid3(String.valueOf(demandAudio.getProgramId()));
						PlayController.start(playList, r);
						toPlayerActivity(playList);
						String audioId = String.valueOf(demandAudio.getId());
						String programmeId = String.valueOf(demandAudio
								.getProgramId());
						// After playback starts and the player opens, the programme context is
						// requested with the audio and programme ids.
						PlayController.getPlayListByDirection(audioId,
								programmeId);
						finish();
					} else {
						ActivityHelper.animToMain(this);
						finish();
					}
					break;
				case PUSH_TYPE_PROGRAMME:
					// optString returns an empty string when programid or isYss is missing, so the
					// detail screen may receive empty ids.
					String programmeid = extra.optString("programid");
					RecordV recordV = new RecordV();
					recordV.setPtype("ra");
					recordV.setType("other");
					recordV.setVid1("other");
					recordV.setVid2("push");
					recordV.setVid3(String.valueOf(programmeid));
					ActivityHelper.toProgramDetail(this, programmeid,
							extra.optString("isYss"), recordV);
					finish();
					break;
				case PUSH_TYPE_LIVE:
					// Live pushes carry their channel as a parcelable under "tv"; the list is
					// built with type 2, and the RecordV uses ptype "la" with the live id as vid3.
					LiveAudio liveAudio = (LiveAudio) b.getParcelable("tv");
					if (liveAudio != null) {
						ArrayList<Audio> arrayList = new ArrayList<Audio>(1);
						arrayList.add(liveAudio);
						final PlayList playList = new PlayList(
								2, arrayList, 0);
						RecordV recordV1 = new RecordV();
						recordV1.setPtype("la");
						recordV1.setType("other");
						recordV1.setVid1("other");
						recordV1.setVid2("push");
						recordV1.setVid3(String.valueOf(liveAudio.getId()));
						PlayController.start(playList, recordV1);
						toPlayerActivity(playList);
						finish();
					} else {
						ActivityHelper.animToMain(this);
						finish();
					}
					break;
				case PUSH_TYPE_WEB:
					// Opens a web view with the message's top-level content and the URL from
					// extra.
					ActivityHelper.toWebView(this,Msg.optString("content"),extra.optString("url"),false);
					finish();
					break;
				default:
					ActivityHelper.animToMain(this);
					finish();
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Live lists open LiveAudioPlayActivity with the channel id as key_tvid; every other type
	 * opens PlayerActivity. Both carry push=true. The cast to LiveAudio relies on live lists
	 * holding a LiveAudio, as parsePushBundle builds them.
	 */
	private void toPlayerActivity(PlayList p) {
		Intent liveIntent = new Intent(StartActivity.this,
				LiveAudioPlayActivity.class);

		if (p.getPlayType() == PlayConst.PLAY_TYPE_LIVE) {
			LiveAudio live = (LiveAudio) p.getPlayAudio();
			Bundle extras = new Bundle();
			extras.putString("key_tvid", String.valueOf(live.getId()));
			extras.putBoolean("push", true);
			liveIntent.putExtras(extras);
			startActivity(liveIntent);
		} else {
			Intent playerIntent = new Intent(StartActivity.this, PlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("push", true);
			playerIntent.putExtras(bundle);
			startActivity(playerIntent);
		}

	}

	/**
	 * Single exit point of this screen, reached from the START timer, the back key, the guide's
	 * just_listen and just_login buttons, and a completed login. A push intent with a "message"
	 * bundle records the push id and dispatches the push; every other case goes to the main screen
	 * and finishes. IfengRecordOpen always runs last, with type "push" or "".
	 */
	private void start() {
		String type = "";
		Intent i = getIntent();
		if (i != null && i.hasExtra("push")) {
			type = "push";
			Bundle b = i.getBundleExtra("message");
			if (b != null) {
				String sessionUrl = TimeUtil.getIfengStatTime() + "#openpush#"
						+ "pushid=" + parseMsid(b);
				IfengStatistic.ifengStat(sessionUrl);
				parsePushBundle(b);
			} else {
				ActivityHelper.animToMain(this);
				finish();
			}
		} else {
			ActivityHelper.animToMain(this);
			finish();
		}
		IfengRecordOpen(type);
	}

	/**
	 * Umeng sessions need onResume and onPause called in pairs, so both are kept.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	/*
	 * 统计推送id
	 */
	private int parseMsid(Bundle b) {
		// Returns 0 when Msg is empty, when extra is missing, or when the key named by
		// R.string.key_msid is absent or not an int (getInt then throws JSONException, which is
		// caught).
		int msid = 0;
		String msg = b.getString("Msg");
		if (!TextUtils.isEmpty(msg)) {
			try {
				JSONObject Msg = new JSONObject(msg);
				JSONObject extra = Msg.optJSONObject("extra");
				if (extra != null) {
					msid = extra.getInt(getString(R.string.key_msid));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return msid;
	}

	/**
	 * Registers the push client, then replaces its tags with one tag derived from the version
	 * name.
	 */
	private void initIpush() {
		Ipush.init(getApplicationContext());
		String tag = "";
		tag = getAlias(getString(R.string.version_name));
		String[] tags = new String[] { tag };
		Ipush.setTags(getApplicationContext(), tags);
	}

	/**
	 * Strips every dot and pads a two-character result with "0". Example: "5.2" becomes "52" and
	 * then "520"; "5.2.1" becomes "521" unchanged; an empty or null name gives "".
	 */
	private String getAlias(String _s) {
		String s;
		if (TextUtils.isEmpty(_s)) {
			s = "";
		} else {
			s = _s.replaceAll("\\.", "");
			if (s == null) {
				s = "";
			} else if (s.length() == 2) {
				s = s + "0";
			}
		}
		return s;
	}

	/**
	 * Back does not simply close this screen: it runs start(), so it also leaves the guide for the
	 * main screen or the push target.
	 */
	@Override
	public void onBackPressed() {
		start();
	}

	/**
	 * Runs once per install, guarded by key_shortcut_install. It broadcasts the launcher's
	 * INSTALL_SHORTCUT action with duplicate=false and a shortcut that reopens StartActivity with
	 * NEW_TASK and CLEAR_TOP. The flag is set right after sending, whatever the launcher does with
	 * the broadcast.
	 */
	private void createShortcutIcon() {
		if (!DictionaryUtils.getInstance().getBoolean(
				"key_shortcut_install")) {
			Intent shortcut = new Intent(getApplicationContext(),
					StartActivity.class);
			shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Intent i = new Intent();
			i.putExtra("duplicate", false);
			i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
			i.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			i.putExtra(
					Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(
							getApplicationContext(),
							io.vov.vitamio.R.drawable.ic_launcher));
			i.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			getApplicationContext().sendBroadcast(i);
			DictionaryUtils.getInstance().putBoolean(
					"key_shortcut_install", true);
			alert("凤凰FM快捷方式已创建");
		}
	}

	/**
	 * Decodes a raw drawable resource as RGB_565, which uses two bytes per pixel instead of four
	 * for ARGB_8888, with purgeable and shareable input to lower memory use for the full-screen
	 * guide images.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		android.content.res.Resources r = context.getResources();
		InputStream is = r.openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * The guide's final page shows the last resources image together with the login buttons. Every
	 * click listener is the host activity cast to View.OnClickListener, which StartActivity
	 * implements. A logged-in user sees only just_login; otherwise the Weibo, QQ and just_listen
	 * buttons show and just_login is hidden. The WeChat button's visibility is left as the layout
	 * sets it.
	 */
	public static class LastImageFragment extends Fragment {

		static LastImageFragment newInstance() {
			return new LastImageFragment();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.login_picture_adapter,
					container, false);
			Bitmap bt = StartActivity.readBitMap(getActivity(),
					resources[resources.length - 1]);

			ImageView loginPictureImage = (ImageView) v
					.findViewById(R.id.picture_login);
			ImageView loginWeibo = (ImageView) v.findViewById(R.id.weibo_login);
			ImageView loginQQ = (ImageView) v.findViewById(R.id.qq_login);
			Button justLogin = (Button) v.findViewById(R.id.just_login);
			ImageView loginWeixin = (ImageView) v
					.findViewById(R.id.weixin_login);
			ImageView justListen = (ImageView) v.findViewById(R.id.just_listen);
			loginPictureImage.setImageBitmap(bt);
			loginPictureImage.setOnClickListener((View.OnClickListener) getActivity());

			loginWeibo.setOnClickListener((View.OnClickListener) getActivity());
			loginQQ.setOnClickListener((View.OnClickListener) getActivity());

			justLogin.setOnClickListener((View.OnClickListener) getActivity());
			loginWeixin.setOnClickListener((View.OnClickListener) getActivity());
			justListen.setOnClickListener((View.OnClickListener) getActivity());

			if (AccountHelper.isLogined()) {
				loginWeibo.setVisibility(View.GONE);
				loginQQ.setVisibility(View.GONE);
				justListen.setVisibility(View.GONE);
				justLogin.setVisibility(View.VISIBLE);
			} else {
				loginWeibo.setVisibility(View.VISIBLE);
				loginQQ.setVisibility(View.VISIBLE);
				justListen.setVisibility(View.VISIBLE);
				justLogin.setVisibility(View.GONE);
			}
			return v;
		}
	}

	/**
	 * A guide page that shows resources[i]. The index is stored in the arguments rather than
	 * passed to a constructor, so it survives when the FragmentManager recreates the fragment with
	 * its no-argument constructor; without arguments it defaults to 0.
	 */
	public static class ImageFragment extends Fragment {
		private ImageView mImageView;
		int i;

		static ImageFragment newInstance(int num) {
			ImageFragment f = new ImageFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("index", num);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			i = getArguments() != null ? getArguments().getInt("index") : 0;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mImageView = (ImageView) inflater.inflate(
					R.layout.picture_adapter, container, false);
			Bitmap bt = StartActivity.readBitMap(getActivity(), resources[i]);

			mImageView.setImageBitmap(bt);
			mImageView.setOnClickListener((View.OnClickListener) getActivity());
			return mImageView;
		}
	}

	private ViewPager mViewPager;

	private ImageAdapter imageAdapter;

	/**
	 * The page count equals resources.length. With four images, positions 0 to 2 are
	 * ImageFragments and position 3 is the LastImageFragment.
	 */
	public class ImageAdapter extends FragmentStatePagerAdapter {
		public ImageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return position == getCount() - 1 ? LastImageFragment
					.newInstance() : ImageFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return resources.length;
		}
	}

	/**
	 * Array order sets the page order; the last entry is always the login page's image, so a new
	 * page added at the end becomes the login page.
	 */
	private static int[] resources = new int[] { R.drawable.guide0,
			R.drawable.guide1, R.drawable.guide2, R.drawable.guide3 };

	/**
	 * The three social buttons record a login event and start authorization; just_listen and
	 * just_login both leave through start(). Ids not listed here, such as those on the plain guide
	 * images, do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.weibo_login:
			// 微博登录
			String weiboId = "微博";
			UmengProxy.onLogin(weiboId);
			authorize(new SinaWeibo(this));
			break;
		case R.id.qq_login:
			String qqId = "QQ";
			UmengProxy.onLogin(qqId);
			authorize(new QQ(this));
			// 登陆QQ
			break;
		case R.id.weixin_login:
			String weixinId = "微信";
			UmengProxy.onLogin(weixinId);
			authorize(new Wechat(this));
			break;
		case R.id.just_listen:
			start();
			break;
		case R.id.just_login:
			start();
			break;
		}
	}

	/**
	 * Registers this activity for the result, then asks the platform for the current account's
	 * profile; the result comes back through onComplete, onError or onCancel.
	 */
	private void authorize(Platform plat) {
		if (plat != null) {
			plat.setPlatformActionListener(this);
			// 回调信息，可以在这里获取基本的授权返回的信息，但是注意如果做提示和UI操作要传到主线程handler里去执行
			plat.showUser(null);
		}
	}

	/**
	 * Handles only ACTION_USER_INFOR. The avatar is chosen as QQ figureurl_qq_2, then
	 * figureurl_qq_1, or Weibo avatar_large, then the platform's stored icon. The nickname falls
	 * back to the stored user name and then to a default label, where any platform other than QQ,
	 * including WeChat, gets the Weibo label. The filled User is posted as MSG_AUTH_COMPLETE, and
	 * the handler starts login from there.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		if (action == Platform.ACTION_USER_INFOR) {
			String userlogo = "";
			String nickName = "";
			if (QQ.NAME.equals(platform.getName())) {
				userlogo = (String) res.get("figureurl_qq_2");
				if (TextUtils.isEmpty(userlogo)) {
					userlogo = (String) res.get("figureurl_qq_1");
				}
				nickName = (String) res.get("nickname");// 昵称
			} else if (SinaWeibo.NAME.equals(platform.getName())) {
				userlogo = (String) res.get("avatar_large");
				nickName = (String) res.get("screen_name");// 昵称
			}
			if (TextUtils.isEmpty(userlogo)) {
				userlogo = platform.getDb().getUserIcon();
			}
			if (TextUtils.isEmpty(nickName)) {
				nickName = platform.getDb().getUserName();
			}
			if (TextUtils.isEmpty(nickName)) {
				if (QQ.NAME.equals(platform.getName())) {
					nickName = "QQ网友";
				} else {
					nickName = "微博网友";
				}
			}
			User user = new User();
			user.setType(getSns(platform));
			user.setFmtype(StartActivity.getType(platform));
			user.setRes(new JSONObject(res).toString());
			user.setToken(platform.getDb().getToken());
			user.setUid(platform.getDb().getUserId());
			user.setUserlogo(userlogo);
			user.setUserGender(platform.getDb().getUserGender());
			user.setNickName(nickName);
			user.setExpiresIn(String.valueOf(platform.getDb().getExpiresIn()));
			Message msg = new Message();
			msg.obj = user;
			msg.what = MSG_AUTH_COMPLETE;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Gives the sns value sent to the bind, register and login requests. It differs from getType
	 * only for QQ ("qzone" against "qq"); unmatched platforms give "unknow".
	 */
	public static String getSns(Platform plat) {
		String sns = "unknow";
		if (SinaWeibo.NAME.equals(plat.getName())) {
			sns = "sina";
		} else if (QQ.NAME.equals(plat.getName())) {
			sns = "qzone";
		} else if (Wechat.NAME.equals(plat.getName())) {
			sns = "weixin";
		}
		return sns;
	}

	public static String getType(Platform plat) {
		String type = "unknow";
		if (SinaWeibo.NAME.equals(plat.getName())) {
			type = "sina";
		} else if (QQ.NAME.equals(plat.getName())) {
			type = "qq";
		} else if (Wechat.NAME.equals(plat.getName())) {
			type = "weixin";
		}
		return type;
	}

	/**
	 * The WeChat client-missing case is detected by comparing the throwable's toString with the
	 * class name; any other throwable gives the generic authorization error.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onError(Platform plat, int action, Throwable t) {
		if (t.toString().equals(
				"cn.sharesdk.wechat.utils.WechatClientNotExistException")) {
			mHandler.sendEmptyMessage(MSG_WEIXINNOTINSTALL_ERROR);
		} else {
			mHandler.sendEmptyMessage(MSG_AUTH_ERROR);
		}
		t.printStackTrace();
	}

	@SuppressWarnings("unused")
	@Override
	public void onCancel(Platform plat, int action) {
		// Cancels of other actions are ignored, so no toast appears for them.
		if (action == Platform.ACTION_USER_INFOR) {
			mHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
		}
	}

	/**
	 * Shows the logging-in toast and starts the bind check. For a Weibo login it also records
	 * login_sina, and on the first such login (followAndShare defaults to true) it clears the flag
	 * before following the account and posting a share, so both happen once per install.
	 */
	private void login(User user) {
		alert(R.string.logining);
		checktrdptybind(user);

		if (user != null && user.getType().equals("sina")) {
			boolean followAndShare = DictionaryUtils.getInstance().getBoolean(
					"followAndShare", true);
			DictionaryUtils.getInstance().putBoolean("login_sina", true);
			if (followAndShare) {
				DictionaryUtils.getInstance().putBoolean("followAndShare",
						false);
				followFMWeibo();
				shareWeibo("手机新安装了“凤凰FM”音频客户端。推荐大家也下载一个试试，节目内容非常丰富有趣，路上听听不再无聊，睡前听听不再失眠。（@凤凰FM电台）");
			}
		}
	}

	/**
	 * 第三方账号是否绑定
	 * 
	 * @param user
	 *            用户
	 */
	private void checktrdptybind(final User user) {
		// Sends sns and uid. Response code 1 means the account is already bound and goes straight
		// to DO_LOGIN; code 0 goes to TRDPTY_REG to register first; any other code or unparsable
		// JSON shows login_fail, and an empty result shows network_error. Results that arrive
		// after the activity is destroyed are ignored.
		final List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
		bnvpList.add(new BasicNameValuePair("sns", user.getType()));
		bnvpList.add(new BasicNameValuePair("uid", user.getUid()));
		NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener() {
			@Override
			public void onPreExecute() {
				if (isDestroy()) {
					return;
				}
			}

			@Override
			public void onPostExecute(Bundle b) {
				if (isDestroy()) {
					return;
				}
				String json = b.getString("result");
				if (TextUtils.isEmpty(json)) {
					alert(R.string.network_error);
				} else {
					try {
						JSONObject jsono = new JSONObject(json);
						int code = jsono.optInt("code");
						if (code == 1) {
							Message msg = new Message();
							msg.obj = user;
							msg.what = DO_LOGIN;
							mHandler.sendMessage(msg);
						} else if (code == 0) {
							Message msg = new Message();
							msg.obj = user;
							msg.what = TRDPTY_REG;
							mHandler.sendMessage(msg);
						} else {
							alert(R.string.login_fail);
						}
					} catch (JSONException e) {
						alert(R.string.login_fail);
						e.printStackTrace();
					}
				}
			}
		};
		new NetDataTask(listener, bnvpList, false, false)
				.execute(getString(R.string.checktrdptybind));
	}

	/**
	 * 
	 * @param user
	 *            用户
	 */
	private void trdptyreg(final User user) {
		// Registers a new account named "fm_" + sns + "_" + current milliseconds, for example
		// "fm_sina_" followed by the clock value, so repeated registrations get distinct names.
		// Code 1 continues to DO_LOGIN; any other code shows the server's message text.
		final List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
		bnvpList.add(new BasicNameValuePair("n", "fm_" + user.getType() + "_"
				+ System.currentTimeMillis()));
		bnvpList.add(new BasicNameValuePair("uid", user.getUid()));
		bnvpList.add(new BasicNameValuePair("sns", user.getType()));
		bnvpList.add(new BasicNameValuePair("cf", "16"));
		bnvpList.add(new BasicNameValuePair("pf", "2"));
		NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener() {
			@Override
			public void onPreExecute() {
				if (isDestroy()) {
					return;
				}
			}

			@Override
			public void onPostExecute(Bundle b) {
				if (isDestroy()) {
					return;
				}
				String json = b.getString("result");
				if (TextUtils.isEmpty(json)) {
					alert(R.string.network_error);
				} else {
					try {
						JSONObject jsono = new JSONObject(json);
						if (jsono.optInt("code") == 1) {
							Message msg = new Message();
							msg.obj = user;
							msg.what = DO_LOGIN;
							mHandler.sendMessage(msg);
						} else {
							alert(jsono.optString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						alert(R.string.login_fail);
					}
				}
			}
		};
		new NetDataTask(listener, bnvpList, false, false)
				.execute(getString(R.string.trdptyreg));
	}

	/**
	 * 
	 * @param user
	 *            用户信息
	 */
	private void doLogin(final User user) {
		// On code 1 with a data object, stores the returned username, token and guid on the user,
		// posts UPLOAD_USER_INFO to run loginFM, and starts getuserinfo at the same time; the two
		// requests are not ordered. A missing data object or any other code shows network_error.
		final List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
		bnvpList.add(new BasicNameValuePair("uid", user.getUid()));
		bnvpList.add(new BasicNameValuePair("sns", user.getType()));
		bnvpList.add(new BasicNameValuePair("cf", "16"));
		bnvpList.add(new BasicNameValuePair("pf", "2"));
		NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener() {
			@Override
			public void onPreExecute() {
				if (isDestroy()) {
					return;
				}
			}

			@Override
			public void onPostExecute(Bundle b) {
				if (isDestroy()) {
					return;
				}
				String json = b.getString("result");
				if (TextUtils.isEmpty(json)) {
					alert(R.string.network_error);
				} else {
					try {
						JSONObject jsono = new JSONObject(json);
						if (jsono.optInt("code") == 1) {
							JSONObject data = jsono.optJSONObject("data");
							if (data != null) {
								user.setIfengname(data.optString("username"));
								user.setIfengsid(data.optString("token"));
								user.setIfengGuid(data.optString("guid"));
								Message msg = new Message();
								msg.obj = user;
								msg.what = UPLOAD_USER_INFO;
								mHandler.sendMessage(msg);
								getuserinfo(user);
							} else {
								alert(R.string.network_error);
							}
						} else {
							alert(R.string.network_error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						alert(R.string.network_error);
					}

				}
			}
		};
		new NetDataTask(listener, bnvpList, false, false)
				.execute(getString(R.string.trdptylogin));
	}

	/**
	 * 
	 * @param user
	 *            用户信息
	 */
	private void loginFM(final User user) {
		// This API signals success with code 0, unlike the code 1 used by the NetDataTask steps.
		// Server profile fields are copied onto the SNS user, keeping the SNS nickname when the
		// server's is empty and using "0" for null fans. The user is saved to preferences before
		// UPLOAD_USER_INFO_SUCCESS is posted, because that case reads the id back through
		// AccountHelper.
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// 结果返回
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool
							.parseBaseHttpResponse(response);
					if (br != null && br.getCode() == 0) {
						User u = JsonTool.parseObject(
								br.getData().toString(), User.class);
						if (u != null) {
							user.setFollowNum(u.getFollowNum());
							user.setHeadImgUrl(u.getHeadImgUrl());
							user.setGuid(u.getGuid());
							user.setSid(u.getSid());
							user.setUsername(u.getUsername());
							user.setUserIntro(u.getUserIntro());
							user.setIsVip(u.getIsVip());
							final String nick = u.getNickName();
							if (!TextUtils.isEmpty(nick)) {
								user.setNickName(nick);
							}
							user.setUserId(u.getUserId());
							if (u.getFansNum() == null) {
								user.setFansNum("0");
							} else {
								user.setFansNum(u.getFansNum());
							}

							user.setUserBackgroundUrl(u.getUserBackgroundUrl());
							user.saveToPreference();
							mHandler.sendEmptyMessage(UPLOAD_USER_INFO_SUCCESS);
							// 登录统计
							String type = "qzone";
							// Login stat type mapping: sina gives "swb", weixin gives "wx", and
							// every other type keeps "qzone".
							if (user.getType().equals("sina")) {
								type = "swb";
							}
							if (user.getType().equals("weixin")) {
								type = "wx";
							}
							String sessionUrl = TimeUtil.getIfengStatTime()
									+ "#login" + "#type=" + type;
							IfengStatistic.ifengStat(sessionUrl);
						} else {
							mHandler.sendEmptyMessage(UPLOAD_USER_INFO_FAIL);
						}
					} else {
						// When the code asks for a token refresh, loginFM is retried only after a
						// successful refresh; a failed refresh posts nothing.
						if (br != null
								&& RequestTool.shouldRefreshToken(br.getCode())) {
							// 刷新token
							RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {

								@Override
								public void onComplete(boolean succ) {
									// 刷新token成功后，重新登录
									if (succ) {
										loginFM(user);
									}
								}
							};
							RequestTool.refreshToken(tokenListener);
						} else {
							mHandler.sendEmptyMessage(UPLOAD_USER_INFO_FAIL);
						}
					}
				} else {
					mHandler.sendEmptyMessage(UPLOAD_USER_INFO_FAIL);
				}

			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// 失败
				mHandler.sendEmptyMessage(UPLOAD_USER_INFO_FAIL);
				error.printStackTrace();
			}
		};

		RequestTool.login(listener, errorListener, user, "StartActivity");
	}

	/**
	 * Fetches the account's profile with the sid from doLogin. Only when the server has no image
	 * does it start UploadUserIconService: with key_type 10 and the SNS avatar URL when one
	 * exists, otherwise with key_type 11 and the sid alone.
	 */
	private void getuserinfo(final User user) {
		final List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
		bnvpList.add(new BasicNameValuePair("sid", user.getIfengsid()));
		NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void onPostExecute(Bundle b) {
				if (isDestroy()) {
					return;
				}
				String json = b.getString("result");
				if (!TextUtils.isEmpty(json)) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.optInt("code") == 1) {
							JSONObject data = jsonObject.optJSONObject("data");
							if (data != null) {
								String image = data.optString("image");
								if (TextUtils.isEmpty(image)) {
									if (!TextUtils.isEmpty(user.getUserlogo())) {
										Intent intent = new Intent(
												StartActivity.this,
												UploadUserIconService.class);
										intent.putExtra(
												"key_type",
												10);
										intent.putExtra(
												"key_ifeng_sid",
												user.getIfengsid());
										intent.putExtra(
												"key_image_url",
												user.getUserlogo());
										startService(intent);
									} else {
										Intent intent = new Intent(
												StartActivity.this,
												UploadUserIconService.class);
										intent.putExtra(
												"key_type",
												11);
										intent.putExtra(
												"key_ifeng_sid",
												user.getIfengsid());
										startService(intent);
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		};
		new NetDataTask(listener, bnvpList, false, false)
				.execute(getString(R.string.getuserinfo));
	}

	/*
	 * 微博关注
	 */
	private void followFMWeibo() {
		// Follows the account named by R.string.fm_weibo on Weibo; the listener only prints
		// errors, so success and cancel have no effect.
		Platform weibo = ShareSDK.getPlatform(getApplicationContext(),
				SinaWeibo.NAME);
		PlatformActionListener paListener = new PlatformActionListener() {
			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				arg2.printStackTrace();
			}

			@Override
			public void onComplete(Platform arg0, int arg1,
					HashMap<String, Object> arg2) {
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {

			}
		};
		weibo.setPlatformActionListener(paListener);
		weibo.followFriend(getString(R.string.fm_weibo));
	}

	/**
	 * Runs the login chain in order: MSG_AUTH_COMPLETE calls login, the bind check posts
	 * TRDPTY_REG or DO_LOGIN, doLogin posts UPLOAD_USER_INFO, and loginFM posts SUCCESS or FAIL.
	 * Each message carries the same User object in msg.obj. Nothing is handled once getOwner
	 * returns null.
	 */
	private static class StartActivityHandler extends WeakHandler<StartActivity> {

		public StartActivityHandler(StartActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			StartActivity activity = getOwner();
			if (activity != null) {
				switch (msg.what) {
				case MSG_AUTH_CANCEL:
					activity.alert(R.string.auth_cancel);
					break;
				case MSG_AUTH_ERROR:
					activity.alert(R.string.auth_error);
					break;
				case MSG_AUTH_COMPLETE:
					activity.alert(R.string.auth_complete);
					User user = (User) msg.obj;
					activity.login(user);
					break;
				case MSG_WEIXINNOTINSTALL_ERROR:
					activity.alert("未安装微信");
					break;
				case TRDPTY_REG:
					User u = (User) msg.obj;
					activity.trdptyreg(u);
					break;
				case DO_LOGIN:
					User u1 = (User) msg.obj;
					activity.doLogin(u1);
					break;
				case UPLOAD_USER_INFO:
					User u2 = (User) msg.obj;
					activity.loginFM(u2);
					break;
				case UPLOAD_USER_INFO_SUCCESS:
					// The user id is read back from AccountHelper after loginFM saved the user.
					// Local data is added and synced before start() leaves the screen, and the
					// message service is started afterwards.
					String id = AccountHelper.getUserId();
					UserAction.addLocalData(id);
					UserAction.syncUserData(id);
					activity.start();
					activity.alert(R.string.login_success);

					// 启动服务异步启动
					Intent cmIntent = new Intent(activity,
							GetMyMessageService.class);
					activity.startService(cmIntent);

					break;
				case UPLOAD_USER_INFO_FAIL:
					activity.alert(R.string.login_fail);
					break;
				case START:
					activity.start();
					break;
				}
			}
		}
	}

}
