/*
 * Holds the integer codes and string keys the player module uses: play types, stream quality
 * choices, player states, playback commands, broadcast actions and their extra keys, lock names,
 * playlist paging values, cache file names and source labels. Nothing here computes anything. The
 * values matter only because each code is distinct within its group, so any change must keep it
 * unique there and the same for every reader and writer.
 */
package com.tortemex.fhdt.toolbox;

/**
 * 播放器模块使用的常量
 */
public class PlayConst {

	public static final int PLAY_TYPE_LIVE = 2;
	public static final int PLAY_TYPE_DEMAND = 1;
	public static final int DEFAULT_PLAY = 0;

	/**
	 * The download pair uses 0 and 1 while the play pair uses 1 and 2. GOOD_DOWNLOAD and FAST_PLAY
	 * are therefore both 1, and a value means something only together with the pair it came from.
	 */
	public static final int GOOD_DOWNLOAD = 1;
	public static final int GOOD_PLAY = 2;
	public static final int FAST_DOWNLOAD = 0;
	public static final int FAST_PLAY = 1;

	public static final int PLAYER_STATUS_IDLE = 0; // 闲置
	public static final int PLAYER_STATUS_PREPAREING = 1;
	public static final int PLAYER_STATUS_PLAYING = 2;
	public static final int PLAYER_STATUS_PAUSED = 3;
	public static final int PLAYER_STATUS_BUFFERING_BEGIN = 4;
	public static final int PLAYER_STATUS_BUFFERING_END = 5;

	/**
	 * -1 lies outside the range of any real duration or playback position, so it marks a value
	 * that is not known.
	 */
	public static final int INVALID_DURATION = -1;
	public static final int INVALID_CURRENT_POSITION = -1;

	public static final String KEY_PLAYER_STATUS = "key_player_status";
	public static final String KEY_PLAYER_CURRENT_POSITION = "key_player_current_position";

	/**
	 * Commands run from 101 to 110 without gaps, so none of them shares a value with the player
	 * states 0 to 5.
	 */
	public static final int PLAY_COMMAND_START = 101; // 开始播放
	public static final int PLAY_COMMAND_PAUSE = 102; // 暂停播放
	public static final int PLAY_COMMAND_CONTINUE = 103; // 继续播放
	public static final int PLAY_COMMAND_STOP = 104; // 停止
	public static final int PLAY_COMMAND_TO_NEXT = 105; // 播放下一首
	public static final int PLAY_COMMAND_TO_PREVIOUS = 106; // 播放前一首
	public static final int PLAY_COMMAND_SEEKTO = 107; // 修改播放进度
	public static final int PLAY_COMMAND_GET_PLAYLIST = 108; // 请求新的播放列表
	public static final int PLAY_FAVRIATE = 109; // 添加到收藏
	public static final int PLAY_DELFAVRIATE = 110; // 取消收藏

	public static final String KEY_PLAY_COMMAND = "key_play_command";

	public static final String KEY_PLAY_STREAM_SELECT = "key_play_stream_select"; // 播放的码流选择
	public static final String KEY_DOWNLOAD_STREAM_SELECT = "key_download_stream_select";

	public static final String KEY_VIDEO_URL = "key_video_url";
	public static final String KEY_VIDEO_TITLE = "key_video_title";
	public static final String KEY_RECORDV = "key_recordv";
	/**
	 * The stored key string is "key_play_fmplayer", not one built from the constant's name, so
	 * code must refer to the constant itself.
	 */
	public static final String KEY_PLAY_LIST = "key_play_fmplayer"; // 播放列表

	/**
	 * 播放器相关的广播action
	 */
	public static final String ACTION_PLAYER_STATUS_CHANGED = "action_player_status_changed"; // 播放状态发生变化or播放时间发生变化后广播的消息
	public static final String ACTION_PLAYER_AUDIO_INFO = "action_player_audio_info"; // 播放时音频属性发生变化后发出的广播
	public static final String ACTION_PLAY_COMMAND = "action_play_command"; // 前段向后台传数据的广播命令
	public static final String ACTION_PLAYER_FAVCOMMAND = "action_player_fav_command"; // 收藏状态变化的广播

	public static final String KEY_SEEK_POSITION = "key_seek_position"; // 将要跳转到的位置

	public static final String KEY_AUDIO = "key_audio"; // 当前音频

	// WackLock和WiFilock常量
	public static final String FM_WACKLOCK_NAME = "fm_wake_lock"; // wackLock的name
	public static final String FM_WIFILOCK_NAME = "fm_wifi_lock"; // wifiLock的name

	/**
	 * 播放列表请求参数
	 */
	public static final String PLAY_LIST_NUM = "20";
	/**
	 * Paging values are strings rather than ints: direction "2" is down and "1" is up, and
	 * PLAY_LIST_NUM is fixed at "20".
	 */
	public static final String PLAY_LIST_DIR_DOWN = "2";
	public static final String PLAY_LIST_DIR_UP = "1";

	public static final String FMPLAYER_CACHE_FILE_NAME = "fmplayer_cache_file_name";
	public static final String FMPLAYER_RECORDV_CACHE_FILE_NAME = "FMPLAYER_RECORDV_CACHE_FILE_NAME";

	public static final String TAG_GET_MORE_PLAYLIST = "tag_get_more_playlist";

	public static final String PTYPE_RV = "rv";
	public static final String PTYPE_LV = "lv";
	public static final String PTYPE_LA = "la";
	public static final String PTYPE_RA = "ra";

	/**
	 * 来源
	 */
	public static final String TYPE_SCENE = "scene";
	public static final String TYPE_STYLE = "style";
	public static final String TYPE_CONTENT = "content";
	public static final String TYPE_OTHER = "other";

	/**
	 * 搜索页
	 */
	public static final String OTHER_SEATCH = "search";
	/**
	 * 首页
	 */
	public static final String OTHER_HPAGE = "hpage";
	/**
	 * 推送
	 */
	public static final String OTHER_PUSH = "push";
	/**
	 * 喜好页
	 */
	public static final String OTHER_LOVE = "love";
	/**
	 * 个人中心
	 */
	public static final String OTHER_PERSONAL_PAGE = "personal";

	/**
	 * 上传
	 */
	public static final String OTHER_UPLOAD = "upload";

	/**
	 * 我的下载
	 */
	public static final String OTHER_DLOAD = "dload";

	/**
	 * 订阅
	 */
	public static final String OTHER_SUB = "sub";

	/**
	 * 历史
	 */
	public static final String OTHER_HIS = "his";
}
