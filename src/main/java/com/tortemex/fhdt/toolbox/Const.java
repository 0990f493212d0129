/*
 * Holds constants shared across the app: string keys, result and status codes, type codes, integer
 * ids and two mutable flags. ChannelUtil uses KEY_CHANNEL_ID and KEY_CHANNEL_NAME as its cache
 * keys. Fields declared without final are ordinary static variables, so any code in the process
 * can reassign them and every reader sees the change.
 */
package com.tortemex.fhdt.toolbox;

public class Const {

	/**
	 * Both flags start false and live only in memory, so their values reset whenever the process
	 * restarts.
	 */
	public static boolean playNetAlertAlready = false;
	public static boolean downloadNetAlertAlready = false;

	public final static String LOGIN = "login";
	public final static String LOGOUT = "logout";
	public static final String EDIT_INTRODUCTION = "edit_introduction";

	public final static String DEFAULT_ENCODE_KEY = "64_mp3_mp3";

	public static final String UDPATE_LOGIN_STATE = "update_login_state";
	public static final String KEY_VOLUME_GUIDE = "key_volume_guide";
	public static final String KEY_USER = "key_user";
	public static final String KEY_NEW_VERSION = "key_new_version";
	public static final String KEY_PLAY_INDEX = "key_play_index";
	public static final String KEY_PLAY_LIST_SIZE = "key_play_list_size";
	public static final String KEY_SHORTCUT_INSTALL = "key_shortcut_install";
	public static final String KEY_LOGINED_USER_UPDATE = "key_logined_user_update";
	public static final String KEY_VERSION_CODE = "key_version_code";
	public static final String KEY_VERSION_603 = "key_version_603";
	public static final String IFENG_GUID = "ifeng_guid";

	/**
	 * Unlike the keys above, these record keys are not final, so reassigning one elsewhere would
	 * change the key that later reads and writes use.
	 */
	public static String KEY_RECORD_DRAFT = "draft";
	public static String KEY_RECORD_NAME = "key_record_name";
	public static String KEY_RECORD_PATH = "key_record_path";
	public static String KEY_RECORD_WAVE_PATH = "key_record_wave_path";

	/**
	 * The codes 1, 2, 3 and -1001 are all distinct, so a single int can carry any of them without
	 * ambiguity.
	 */
	public final static int GET_DATA_SUCCESS = 1;
	public final static int GET_DATA_FAIL = 2;
	public final static int TOKEN_WRONG = 3;
	public final static int NO_CONNECTION = -1001;

	public final static String LISTVIEW_TYPE_GET = "get";// [获取]
	public final static String LISTVIEW_TYPE_REFRESH = "refresh";// [刷新]
	public final static String LISTVIEW_TYPE_MORE = "more";// [加载更多]

	/**
	 * These status codes are strings, so comparisons must use equals rather than ==, and "3" is
	 * not part of this set.
	 */
	public final static String STATUS_NORMAL = "1";
	public final static String STATUS_STOP = "2";
	public final static String STATUS_DELETE = "4";
	public final static String STATUS_NOT_EXISTS = "5";

	/**
	 * Type codes are strings as well; image is "3" and audio is "1".
	 */
	public final static String RTYPE_IMAGE = "3";
	public final static String RTYPE_AUDIO = "1";
	public final static String SOURCE = "source";
	public final static String SOURCE_PUSH = "push";

	public final static String LAST_STARTAD_URL_KEY = "last_start_ad_url";
	public final static String MAIN_CARD_DATA = "main_local_card";
	public final static String MAIN_CARD_LIST = "local_card";
	public final static String MOBILE_PLAY_TIP = "mobile_Play_tip";
	public final static String MOBILE_DOWNLOAD_TIP = "mobile_download_tip";

	/**
	 * The four ids run consecutively from 1331 to 1334, so no two of them share a value.
	 */
	public final static int PLAYERSERVICE_FORENGROUND_ID = 1331;
	public final static int PUSH_NOTIFICATION_ID = 1332;
	public final static int RECORD_NOTIFICATION = 1333;
	public static final int MY_MESSAGE_PUSH_NOTIFICATION_ID = 1334;
	public static final String USER_TOKEN = "token";
	public static final String USER_ID = "user_id";
	public static final String USER_ICON = "user_icon";
	public static final String USER_NAME = "user_name";
	public static final String USER_EXTRA_NICKNAME = "extra_nickname";
	public static final String USER_SESSION = "user_session";
	public static final String USER_IFENG_NAME = "uname";
	public static final String USER_IFENG_SID = "sid";

	public static final String MESSAGE_FILTER = "message_filter";
	public static final String MESSAGE_NUMBER = "message_number";
	public static final String RECORD_HELP = "record_help";
	public static final String HELP_1 = "help_1";
	public static final String HELP_2 = "help_2";
	public static final String HELP_3 = "help_3";
	public static final String CARD_NEW = "card_new";
	public static final String EXIT_TIMER = "exit_timer";
	public static final String ACTION_UPDATE_MINE_SUBSCRIBE = "action_update_mine_subscribe";
	public static final String ACTION_UDPATE_MAIN_DYNAMIC = "action_update_main_dynamic";
	public static final String HTTP_DEBUG_TAG = "http_debug_tag";
	/**
	 * STATUS_UPLOADING and UPLOAD_ID_IMAGE both equal -1, so a stored -1 cannot by itself show
	 * which of the two is meant.
	 */
	public static final int STATUS_UPLOADING = -1;
	public static final int UPLOAD_ID_IMAGE = -1;
	public static final String FOLLOW_AND_SHARE = "followAndShare";
	public static final String KEY_PROGRAMID = "key_programid";
	public static final String KEY_PROGRAMLOGO = "key_programlogo";
	public static final String KEY_PROGRAMNAME = "key_programname";
	public static final String KEY_PUSH = "push";

	// 主页分栏状态码start
	public static final int CACHE_OPERATOR_TYPE_EDIT = 0;
	/**
	 * Edit is 0 and delete is 1.
	 */
	public static final int CACHE_OPERATOR_TYPE_DELETE = 1;
	// end

	// 判断是否有子分类
	public static String categoryHasChild = "1";
	/**
	 * These category flags, like the order, program and live type codes below, are non-final
	 * strings and are compared by value.
	 */
	public static String categoryNoChild = "2";

	// 判断节目的订购状态
	public static String PROGRAM_ORDER_TYPE_DEFAULT = "1";
	public static String PROGRAM_ORDER_TYPE_RESERVE = "2";

	// 判断节目的类型
	public static String programType_Book = "1";
	/**
	 * Program types use "1" to "4".
	 */
	public static String programType_Special = "2";
	public static String programType_Live = "3";
	public static String programType_Normal = "4";

	// 判断直播的类型
	public static String LiveType_Recommand = "1";
	/**
	 * Live types use "1" to "6" and so overlap with the program type values; a code only has
	 * meaning together with the set it came from.
	 */
	public static String LiveType_Hot = "2";
	public static String LiveType_Native = "3";
	public static String LiveType_Nation = "4";
	public static String LiveType_City = "5";
	public static String LiveType_Network = "6";

	// 主页标签栏key
	public static final String MAIN_BANNER_KEY = "main_banner";

	public static final String TIME_KEY = "time_key";

	public static final String SHARE_WEIBO_WHEN_FAV = "share_weibo_when_fav";

	/**
	 * ChannelUtil reads and writes the channel id and name under these two keys, so renaming them
	 * leaves any value stored under the old key unread and forces a fresh APK scan.
	 */
	public static final String KEY_CHANNEL_ID = "key_channel_id";
	public static final String KEY_CHANNEL_NAME = "key_channel_name";

	/**
	 * Unlike the keys just above, these three names have no KEY_ prefix.
	 */
	public static final String PROGRAM_READ_CHANGED = "read_program";
	public static final String LOCAL_MP3_CHANGED = "local_mp3_changed";
	public static final String LOCAL_MP3_RESULT = "local_mp3_result";
}
