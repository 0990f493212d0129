/*
 * Runs audio playback as a started and bound Android service. onStartCommand turns an integer
 * command in each intent into a call on the shared mPlayer field. That player is built per
 * playlist: AndroidMediaPlayer for demand playlists, VitamioMediaPlayer for any other type. The
 * player reports back through the RemoteListener callbacks. onCreate takes Wi-Fi and CPU locks,
 * registers the headset and noisy-audio receivers, and requests audio focus and media-button
 * routing; on MIUI devices it also registers a RemoteControlClient, which receives lock-screen
 * status and metadata. onDestroy undoes this setup, stops playback and writes the playlist and
 * RecordV to disk before dropping the player.
 */
package com.tortemex.fhdt.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;

import com.android.volley.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.event.PlayListChangeEvent;
import com.tortemex.fhdt.model.AndroidMediaPlayer;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.FMMediaPlayer;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.VitamioMediaPlayer;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.notification.FMNotification;
import com.tortemex.fhdt.receiver.MediaButtonReceiver;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.DeviceTool;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Implements RemoteListener so the player can call onStatusChanged and onAudioChanged back;
 * startPlay registers this service as that listener before each prepare.
 */
public class AudioPlayService extends Service implements FMMediaPlayer.RemoteListener {


    /**
     * Same id is used by startForeground; stopForeground(true) in stopForegroundPlay removes this
     * notification.
     */
    private static final int PLAY_NOTIFICATION_ID = 1331;
    /**
     * Created only on MIUI devices in registerReceivers; when null, sendRemoteInfo and
     * sendRemoteStatus do nothing and unregisterReceivers skips it.
     */
    private RemoteControlClient myRemoteControlClient;

    // Strong reference to the pending lock-screen artwork target.
    private PicassoTarget mPicassoTarget;

    /**
     * Checked by the RemoteListener callbacks so player events arriving after onDestroy push no
     * lock-screen updates.
     */
    private boolean mDestroy; //是否已经销毁服务


    /**
     * Receives the asynchronous artwork load started in onAudioChanged and then pushes the current
     * audio's metadata to the lock-screen client; a null bitmap or a failed load uses the bundled
     * default picture instead.
     */
    private class PicassoTarget implements Target {
        /**
         * The audio, index and size are read from this playlist when the callback fires, not when
         * the load was started.
         */
        private final PlayList playlist;

        public PicassoTarget(PlayList playlist){
            this.playlist = playlist;
        }
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            Audio audio = playlist.getPlayAudio();

            if(bitmap == null){
                sendRemoteInfo(audio.getTitle(), audio.getSecondTitle(), audio.getCompere(),
                        audio.getDuration(), playlist.getPlayIndex(), playlist.getPlayList().size(),
                        BitmapFactory.decodeResource(
                                getResources(), R.drawable.player_default_640));
            }else{
                sendRemoteInfo(audio.getTitle(), audio.getSecondTitle(), audio.getCompere(),
                        audio.getDuration(), playlist.getPlayIndex(), playlist.getPlayList().size(), bitmap);
            }
        }
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

            Audio audio = playlist.getPlayAudio();
            sendRemoteInfo(audio.getTitle(), audio.getSecondTitle(), audio.getCompere(),
                    audio.getDuration(), playlist.getPlayIndex(), playlist.getPlayList().size(),
                    BitmapFactory.decodeResource(
                            getResources(), R.drawable.player_default_640));


        }
        /**
         * Nothing is sent while loading; lock-screen metadata changes only when the load succeeds
         * or fails.
         */
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

    /**
     * Returned to every binder; LocalBinder.getService gives clients in the same process direct
     * access to this instance's public methods.
     */
    private final IBinder mBinder = new LocalBinder(); //绑定用的Binder

    /**
     * Null before any playlist is started and after saveCacheAndClearData; nearly every control
     * method checks it first and does nothing when it is null.
     */
    private FMMediaPlayer mPlayer;	//音频播放类

    // 处理WiFI网络时锁屏持有的锁
    private WifiManager.WifiLock mWifiLock;

    // 处理暂停广播的接收器
    private PlayEventReceiver mReceiver;

    // 获取系统声音控制类
    private AudioManager mAudioManager;

    // 媒体按键接收器组件
    private ComponentName mRemoteControlResponder;

    // 处理休眠状态下CPU锁的持有实例
    private PowerManager.WakeLock mWakeLock;

    public FMMediaPlayer getFMMediaPlayer(){
        return mPlayer;
    }

    /**
     * Plain assignment: the previous player is neither stopped nor released here.
     */
    public void setFMMediaPlayer(FMMediaPlayer fmMediaPlayer){
        mPlayer = fmMediaPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Locks, receivers and audio focus are set up once per service instance, not per playback,
        // and are held until onDestroy.
        super.onCreate();
        mDestroy = false;
        acquireWifiLock();
        acquireWakeLock();
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels loadPlayList requests still in flight so their responses are not delivered to a
        // destroyed service.
        FMApplication.getAppContext().cancelPendingRequests("tag_get_more_playlist");
        mDestroy = true;
        if (mPicassoTarget != null) {
            Picasso.with(this).cancelRequest(mPicassoTarget);
        }
        releaseAudioFocus();
        releaseWifiLock();
        releaseWakeLock();
        unregisterReceivers();
        // stopPlay must come before saveCacheAndClearData, which nulls mPlayer and would turn the
        // stop into a no-op.
        stopPlay();
        saveCacheAndClearData();
    }

    /**
     * Persists the state, then clears and drops the player; after this, every mPlayer-guarded
     * method does nothing.
     */
    private void saveCacheAndClearData() {
        if(mPlayer != null){
            savePlayList();
            mPlayer.clearData();
            mPlayer=null;
        }
    }

    /**
     * Called on destroy and on memory pressure, so the latest playlist and RecordV are on disk
     * before the system may kill the process.
     */
    private void savePlayList(){
        if(mPlayer != null){
            PlayController.savePlayerToDisk(mPlayer.getPlayList());
            PlayController.saveRecordVToDisk(mPlayer.getmRecordV());
        }

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The four listed levels fall through to one save; all other levels are ignored.
        switch(level){
            case TRIM_MEMORY_RUNNING_MODERATE: //系统基本内存运行在一个中等压力
            case TRIM_MEMORY_RUNNING_LOW: //内存不足
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_UI_HIDDEN://刚刚失去“UI”的焦点。
                savePlayList();
                break;
            default:
                break;
        }
    }

    protected void deleteFavoriteClick(Audio audio){
        FavoriteAction.deleteFavorite(audio.getId());
    }

    protected void addFavoriteClick(Audio audio){
        // Casts to DemandAudio; case 109 calls this only after an instanceof DemandAudio check.
        FavoriteAction.addFavorite((DemandAudio)audio);
    }

    protected void deleteLiveFavoriteClick(Audio audio){
        FavoriteAction.deleteLiveFavorite(audio.getId());
    }

    protected void addFavoriteLiveClick(Audio audio){
        // Casts to LiveAudio, so any audio that reaches this in case 109 and is not a DemandAudio
        // must be a LiveAudio or the cast throws.
        FavoriteAction.addLiveFavorite((LiveAudio)audio);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Returns START_STICKY on every path, so after a kill the system can restart the service
        // with a null intent, which this check absorbs.
        if (intent == null || !"action_play_command".equals(intent.getAction())) {
            return Service.START_STICKY;
        }

        Bundle extras = intent.getExtras();

        // Runs for every matching intent, before the extras check.
        ShareSDK.initSDK(this);//是为了分享
        if (extras == null) return Service.START_STICKY;

        // A missing key gives 0, which no case matches, so the default branch does nothing.
        int command = extras.getInt("key_play_command");
        switch (command) {
            case 101: // 开始播放
                PlayList playList = extras.getParcelable("key_play_fmplayer");
                RecordV recordV = extras.getParcelable("key_recordv");
                // With no playlist in the intent, the existing player is resumed: idle restarts
                // with the given RecordV, paused toggles to playing, any other state is left
                // alone.
                if (playList == null){
                    if (mPlayer != null){
                        if (mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_IDLE){
                            startPlay(recordV);
                        } else if (mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_PAUSED){
                            playOrPause();
                        }
                    }
                    return Service.START_STICKY;
                }

                if(mPlayer == null){
                    startNewPlayList(playList, recordV);
                    return Service.START_STICKY;
                }

                // A different playlist, judged by equals, first stops the current one so its
                // playback and foreground notification end before mPlayer is replaced.
                if(!playList.equals(mPlayer.getPlayList())){ // 更换播放列表

                    stopPlay(); // 停止当前的播放,这样确保释放当前播放资源

                    startNewPlayList(playList,recordV);
                } else {
                    // For the same playlist only a live stream that went idle is restarted; a
                    // demand playlist that is already loaded is left as it is.
                    if(playList.getPlayType() == PlayConst.PLAY_TYPE_LIVE){
                        if (mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_IDLE){
                            startPlay(recordV);
                        }
                    }
                }
                break;

            case 104: // 停止播放;
                stopPlay();
                break;

            case 102: // 暂停
                pausePlay();
                break;

            case 103: // 播放或暂停
                playOrPause();
                break;


            case 105: // 下一首
                toNext();
                break;

            case 106: // 上一首
                toPrevious();
                break;

            case 107: // 跳转到指定位置
                // Read straight from the intent, defaulting to 0 when absent.
                int position = intent.getIntExtra("key_seek_position", 0);
                seekTo(position);
                break;
            case 108: { // 加载更多播放列表
                // The "rid" extra becomes the request tag and the "pid" extra the direction
                // argument of loadPlayList.
                String tag = extras.getString("rid");
                String direction = extras.getString("pid");
                loadPlayList(tag, direction);
            }
            break;
            case 109: // 收藏
                // Favorites the audio now playing: DemandAudio goes to demand favorites, anything
                // else to live favorites; the broadcast carries its id with type 1, and case 110
                // sends type 0.
                if(mPlayer != null){
                    PlayList p = mPlayer.getPlayList();
                    if(p != null){
                        Audio audio = p.getPlayAudio();
                        if(audio instanceof DemandAudio){
                            addFavoriteClick(audio);
                        } else {
                            addFavoriteLiveClick(audio);
                        }
                        UmengProxy.onEvent("Not-like");
                        Intent it = new Intent("action_player_fav_command");
                        it.putExtra("id", audio.getId());
                        it.putExtra("type", 1);
                        FMApplication.getAppContext().sendBroadcast(it);
                    }
                }
                break;

            case 110: // 取消收藏
                if(mPlayer != null){
                    PlayList p = mPlayer.getPlayList();
                    if(p != null){
                        Audio audios = p.getPlayAudio();
                        if(audios instanceof DemandAudio){
                            deleteFavoriteClick(audios);
                        } else {
                            deleteLiveFavoriteClick(audios);
                        }
                        Intent it = new Intent("action_player_fav_command");
                        it.putExtra("id", audios.getId());
                        it.putExtra("type", 0);
                        UmengProxy.onEvent("Not-unlike");
                        FMApplication.getAppContext().sendBroadcast(it);
                    }
                }
                break;

            default:
                break;
        }
        return Service.START_STICKY;
    }

    /**
     * Requests more items for the playlist and parses "resourceList" into DemandAudio objects,
     * which are wrapped as a demand PlayList starting at index 0. The player's rePlacePlayList is
     * then called with rid, and PlayListChangeEvent is posted only if that returns true. Empty or
     * malformed responses are ignored; a token-expired code refreshes the token and repeats the
     * same request only if the refresh succeeds.
     */
    private void loadPlayList(final String rid, final String pid) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                FMHttpResponse httpResponse = RequestTool.parseBaseHttpResponse(response);
                if(httpResponse != null){
                    if(RequestTool.httpResponseSuccess(httpResponse.getCode())){
                        JsonElement data = httpResponse.getData();

                        if(data != null && !data.isJsonNull() && !data.isJsonPrimitive() && data.isJsonObject()){
                            JsonObject object = data.getAsJsonObject();

                            JsonElement resourceElement = object.get("resourceList");
                            if(resourceElement != null && !resourceElement.isJsonNull() && !resourceElement.isJsonPrimitive()){

                                Type listType = new TypeToken<ArrayList<DemandAudio>>() {}.getType();
                                ArrayList<DemandAudio> result = JsonTool.parseArrayList(resourceElement.toString(), listType);

                                if(result != null && result.size() > 0){
                                    ArrayList<Audio> tempList = new ArrayList<Audio>();
                                    tempList.addAll(result);
                                    PlayList newPlayList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, tempList, 0);

                                    if(mPlayer != null && mPlayer.rePlacePlayList(newPlayList, rid)){
                                        EventBus.getDefault().post(new PlayListChangeEvent());
                                    }
                                }
                            }
                        }
                    } else if(RequestTool.shouldRefreshToken(httpResponse.getCode())){ // token超时，原地尝试刷新token  ，本操作无进度条显示之类的操作
                        RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener(){
                            @Override
                            public void onComplete(boolean success) {
                                if(success){
                                    loadPlayList(rid, pid);
                                }
                            }
                        };
                        RequestTool.refreshToken(tokenListener);
                    }
                }
            }
        };
        // The error listener is null, so network failures get no callback here; the tag lets
        // onDestroy cancel the request.
        RequestTool.getPlayListByDirection(listener, null, "tag_get_more_playlist", rid, "2", pid, "20");
    }

    /**
     * The engine depends on the type: demand uses AndroidMediaPlayer and every other type uses
     * VitamioMediaPlayer. mPlayer is overwritten without stopping the old player, so callers that
     * switch playlists stop first, as case 101 does.
     */
    public void startNewPlayList(PlayList playList, RecordV recordV){

        if(playList.getPlayType() == PlayConst.PLAY_TYPE_DEMAND){
            mPlayer = new AndroidMediaPlayer(playList);
            startPlay(recordV);
        } else {
            mPlayer = new VitamioMediaPlayer(playList);
            startPlay(recordV);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The super call exists only from API 14; stopSelf then runs onDestroy, which saves and
        // releases everything.
        if (Build.VERSION.SDK_INT >= 14) {
            super.onTaskRemoved(rootIntent);
        }
        stopSelf();
    }

    /**
     * 获取WiFi的锁，防止锁屏后WiFi网络不流畅造成抖动
     */
    private void acquireWifiLock() {
        // Taken in onCreate and held for the whole service lifetime, whether or not audio is
        // playing.
        mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "fm_wifi_lock");
        if (mWifiLock != null) {
            mWifiLock.acquire();
        }
    }

    /**
     * 释放WiFi的锁
     */
    private void releaseWifiLock() {
        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }

    /**
     * 获取休眠状态下CPU运行锁，当前实现为锁屏后不睡眠
     */
    private void acquireWakeLock() {
        PowerManager pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        if (pm != null) {
            // A partial wake lock keeps the CPU running with the screen off; like the Wi-Fi lock,
            // it is held from onCreate to onDestroy.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fm_wake_lock");
            mWakeLock.acquire();
        }
    }

    /**
     * 释放休眠状态下CPU运行锁
     */
    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * 注册广播接受器，拔出耳机时暂停播放
     */
    private void registerReceivers() {
        mReceiver = new PlayEventReceiver();

        IntentFilter filter = new IntentFilter();
        // Plug-in events also arrive; PlayEventReceiver pauses only on the unplug state.
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mReceiver, filter);

        // 初始化系统声音播放控制接收器
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once at creation; playOrPause requests it again when resuming from
        // pause, for example after a permanent focus loss.
        mAudioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                //音量流类型，此处使用音乐流类型
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                //永久获得焦点
                AudioManager.AUDIOFOCUS_GAIN);


        // 初始化媒体按键接收器
        mRemoteControlResponder = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());

        // 注册媒体按键响应
        // 使用广播接收的方式，接收远程控制事件
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);


        // 如果为米系列手机，使用新的锁屏控制
        if (DeviceTool.isMiui() ) {

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mRemoteControlResponder);
            // The lock-screen buttons fire this broadcast, so they reach the same
            // MediaButtonReceiver as the hardware keys.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                    getApplicationContext(), 0, mediaButtonIntent, 0);
            myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
            // 注册锁屏播放控制
            mAudioManager.registerRemoteControlClient(myRemoteControlClient);

            // Declares which transport buttons the lock screen may show for this client.
            int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PLAY;

            // 设置锁屏控制支持的操作
            myRemoteControlClient.setTransportControlFlags(flags);

            // 锁屏点击事件，仅4.3以上系统支持
            if (Build.VERSION.SDK_INT >= 18) {

                myRemoteControlClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener() {
                    @Override
                    public long onGetPlaybackPosition() {
                        // Reports 0 when no player exists, such as after onDestroy.
                        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
                    }
                });
            }
            // 锁屏拖动事件
            if (Build.VERSION.SDK_INT >= 18) {
                myRemoteControlClient
                        .setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                            @Override
                            public void onPlaybackPositionUpdate(long newPositionMs) {
                                if (mPlayer != null) {
                                    // The millisecond position from the lock-screen drag is cast
                                    // to int for the player.
                                    mPlayer.seekTo((int) newPositionMs);
                                }
                            }
                        });
            }
        }
    }

    /**
     * 销毁广播接受器
     */
    private void unregisterReceivers() {
        // Relies on mAudioManager having been set by registerReceivers in onCreate.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mRemoteControlResponder != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        }
        if (myRemoteControlClient != null) {
            mAudioManager.unregisterRemoteControlClient(myRemoteControlClient);
        }
    }

    // 播放操作
    public void startPlay(RecordV recordV) {

        if(mPlayer != null){
            // The listener is set before initMediaPlayer and prepare so status and audio-change
            // callbacks raised during them reach this service.
            mPlayer.setRemoteListener(this);
            PlayList playList = mPlayer.getPlayList();
            mPlayer.initMediaPlayer(recordV);
            mPlayer.prepare();

            if(playList != null){
                Audio playAudio= playList.getPlayAudio();
                if(playAudio != null){
                    // The status passed to the notification is read right after prepare, so it
                    // reflects the player state at that moment.
                    startForegroundPlay(
                            playAudio.getNotificationBigImage(), playAudio.getNotificationSmallImage(),
                            playAudio.getFirstTitle(), playAudio.getSecondTitle(), playList.getPlayType(),
                            mPlayer.getPlayStatus(), playAudio.getId());
                }
            }
        }
    }

    private void startForegroundPlay(String bigImageUrl, String smallImageUrl,
                                     String firstTitle, String secondTitle,
                                     int playType, int playStatus, int id) {
        // The notification must be built first, because startForeground takes whatever the same
        // FMNotification instance holds.
        FMNotification.getInstance(AudioPlayService.this).createPlayNotification(this ,bigImageUrl, smallImageUrl,
                firstTitle, secondTitle, playType, playStatus, id);

        startForeground(PLAY_NOTIFICATION_ID, FMNotification.getInstance(this).getNotification());
    }


    public void toNext() {
        if(mPlayer != null)
            mPlayer.toNext(false);
    }

    public void stopPlay() {
        // Also removes foreground state and the notification; does nothing when there is no
        // player.
        if(mPlayer != null){
            mPlayer.stop();
            stopForegroundPlay();
        }
    }

    private void stopForegroundPlay() {
        FMNotification.getInstance(getApplicationContext()).release();
        stopForeground(true);
    }

    /**
     * Toggles by state: playing pauses; paused requests focus again and then plays; idle or any
     * other status is ignored.
     */
    public void playOrPause() {

        if(mPlayer != null){
            if (mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_PLAYING) { // 播放中
                mPlayer.pause();
            } else if(mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_PAUSED){ // 已暂停
                mAudioManager.requestAudioFocus(afChangeListener,
                        // Use the music stream.
                        //音量流类型，此处使用音乐流类型
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        //永久获得焦点
                        AudioManager.AUDIOFOCUS_GAIN);
                mPlayer.play();
            }
        }

    }

    /**
     * Pauses only while playing, so repeated triggers from receivers or focus loss change nothing.
     */
    public void pausePlay(){
        if(mPlayer != null){
            if(mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_PLAYING){
                mPlayer.pause();
            }
        }
    }

    public void toPrevious() {
        if(mPlayer != null){
            mPlayer.toPrevious();
        }
    }

    public void seekTo(int position) {
        if(mPlayer != null)
            mPlayer.seekTo(position);
    }

    /**
     * Pauses on headset unplug (state extra 0) or when the system reports audio becoming noisy;
     * both events are logged through UmengProxy.onPlayError first.
     */
    public class PlayEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if(!TextUtils.isEmpty(action)){
                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        // A missing state extra is ignored rather than treated as an unplug.
                        if(intent.hasExtra("state") && intent.getIntExtra("state", 0) == 0){

                            //耳机拔出 暂停播放
                            UmengProxy.onPlayError("\u8033\u673a\u62d4\u6389\u81ea\u52a8\u6682\u505c");
                            pausePlay();
                        }
                    } else if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                        UmengProxy.onPlayError("\u7cfb\u7edf\u8ba4\u4e3a\u6211\u4eec\u662f\u566a\u97f3\u81ea\u52a8\u6682\u505c");
                        pausePlay();
                    }
                }
            }
        }
    }


    public class LocalBinder extends Binder{
        public AudioPlayService getService(){
            return AudioPlayService.this;
        }
    }

    @Override
    public void onStatusChanged(int status,int currentPosition) {
        // Forwards player status to the lock screen only on MIUI devices and only while the
        // service is alive.
        if (DeviceTool.isMiui() && !mDestroy) {
            sendRemoteStatus(status, currentPosition);
        }
    }

    @Override
    public void onAudioChanged(PlayList playlist) {
        // With a big-screen picture URL, the artwork loads asynchronously, skipping the memory
        // cache, and the metadata is sent when it finishes. Without a URL, the metadata is sent at
        // once with the default picture. Each change replaces mPicassoTarget, so onDestroy cancels
        // only the latest load.
        if (DeviceTool.isMiui() && !mDestroy) {
            if(playlist != null && playlist.getPlayList() != null ){
                Audio audio = playlist.getPlayAudio();
                if(audio != null){
                    int index = playlist.getPlayIndex();
                    int playListSize = playlist.getPlayList().size();
                    if(!TextUtils.isEmpty(audio.getBigScreenPicture())){
                        mPicassoTarget = new PicassoTarget(playlist);
                        Picasso.with(AudioPlayService.this).load(audio.getBigScreenPicture()).skipMemoryCache()
                                .into(mPicassoTarget);

                    }else {

                        sendRemoteInfo(audio.getTitle(), audio.getSecondTitle(),
                                audio.getCompere(), audio.getDuration(), index, playListSize,
                                BitmapFactory.decodeResource(
                                        getResources(), R.drawable.player_default_640));
                    }
                }
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void sendRemoteStatus(int status, long currentPosition) {

        // The client is used for playback state only from API 18, even though it is registered
        // earlier.
        if ( myRemoteControlClient != null  && Build.VERSION.SDK_INT >= 18) {
            int playBackState;
            // Status 0 maps to stopped, 1 and 4 to buffering, 2 and 5 to playing, 3 to paused; any
            // other value returns without an update.
            switch (status) {
                case 0:
                    playBackState = RemoteControlClient.PLAYSTATE_STOPPED;
                    break;
                case 1:
                    playBackState = RemoteControlClient.PLAYSTATE_BUFFERING;
                    break;
                case 2:
                    playBackState = RemoteControlClient.PLAYSTATE_PLAYING;
                    break;
                case 3:
                    playBackState = RemoteControlClient.PLAYSTATE_PAUSED;
                    break;
                case 4:
                    playBackState = RemoteControlClient.PLAYSTATE_BUFFERING;
                    break;
                case 5:
                    playBackState = RemoteControlClient.PLAYSTATE_PLAYING;
                    break;
                default:
                    return;
            }
            // Position is reported in the player's units, with normal playback speed 1.0.
            myRemoteControlClient.setPlaybackState(playBackState, currentPosition, 1.0f);
        }
    }

    // 监听系统丢失焦点操作事件，如接纳电话，则暂停播放
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        // Set only when a transient loss paused audio that was playing; the next AUDIOFOCUS_GAIN
        // resumes through playOrPause and clears it. A permanent loss pauses without setting it,
        // so regaining focus afterwards does not resume.
        private boolean isContinue; //监听AUDIOFOCUS_LOSS_TRANSIENT类型可是丢失焦点，这种操作下面要回复焦点时候要继续播放

        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    if(isContinue){
                        playOrPause();
                        isContinue = false;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:// 临时丢失焦点，如QQ在焦点, 一般表现为接电话、信息、闹钟等，暂时防锁屏mediaplayer被销毁
                    if( mPlayer != null && mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_PLAYING) {
                        mPlayer.pause();
                        isContinue = true;
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS://丢失焦点，如个人FM在焦点, 一般表现为接电话、信息、闹钟等
                    pausePlay();
                    break;
            }
        }
    };

    // 丢掉系统焦点操作
    private void releaseAudioFocus() {
        // The listener is nulled after abandoning, so a second call skips the abandon.
        if (afChangeListener != null) {
            mAudioManager.abandonAudioFocus(afChangeListener);
            afChangeListener = null;
        }
    }

    private void sendRemoteInfo(String title, String programName,
                                String compere, long duration, long index,
                                long playListSize, Bitmap img640) {
        if (myRemoteControlClient != null) {

            // Passing true starts from empty metadata, so values from the previous audio do not
            // carry over.
            RemoteControlClient.MetadataEditor ed = myRemoteControlClient.editMetadata(true);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, programName);
            ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, compere);
            // Duration is multiplied to milliseconds for the metadata key; for example 245 becomes
            // 245000.
            ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration * 1000);
            ed.putLong(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, index);
            // An IllegalArgumentException from the track-count key is swallowed so the artwork and
            // apply still run.
            try {
                ed.putLong(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS,
                        playListSize);
            } catch (IllegalArgumentException ex) {
            }

            ed.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, img640);
            ed.apply();
        }
    }
}
