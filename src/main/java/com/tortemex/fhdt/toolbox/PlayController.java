/*
 * Gives the rest of the app static entry points for driving AudioPlayService. Simple controls
 * (play, pause, stop, next, previous, seek and the neighbouring-list request) send an Intent
 * carrying an int command code through startService. start, getCurrentPlayAudio and getPlayStatus
 * instead bind to the service once, act on its FMMediaPlayer through the local binder, and unbind
 * from inside the connection callback. The playlist and the RecordV are also serialized with Gson
 * into DictionaryUtils under two fixed keys and read back, with the playlist's element class
 * picked from its saved play type.
 */
package com.tortemex.fhdt.toolbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.FMMediaPlayer;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.PlayListDiskCache;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.service.AudioPlayService;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 播放控制器，处理对播放器的外部控制
 */
public class PlayController {
    private static final String TAG = "PlayController";
    /**
     * Key under which savePlayerToDisk writes the playlist JSON and getPlayListFromDisk reads it,
     * so both must use this same string.
     */
    private static final String PLAY_LIST="play_list_cache";
    /**
     * Key shared by saveRecordVToDisk and getRecordVFromDisk for the RecordV JSON.
     */
    private static final String RECORDV="recordv_cache";

    /**
     * 建造用于AudioPlayService的通信Intent，并配置command
     * 
     * @param command 命令字
     * @return 用于AudioPlayService通信的Intent
     */
    public static Intent buildIntent(int command) {
       // An explicit intent for AudioPlayService with the shared action string; the command code
       // travels as an int extra under key_play_command, and callers may add more extras to the
       // returned intent, as seekTo does.
       Intent intent = new Intent(FMApplication.getAppContext(), AudioPlayService.class);
       intent.setAction("action_play_command");
       Bundle bundle = new Bundle();
       bundle.putInt("key_play_command", command);
       intent.putExtras(bundle);
       return intent;
    }
    
    /**
     * 根据即将播放的playlist启动播放，如果有正在播放的playlist，则先停止当前playlist的播放，再启动
     * @param playList
     */
    public static void start(final PlayList playList, final RecordV recordV) {
        // A fresh one-shot connection on every call. The decision is taken in onServiceConnected,
        // which Android runs on the main thread after the bind, so start returns before anything
        // happens to the player.
        ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast relies on the service handing back its LocalBinder, which works only
                // when the service runs in this process.
                AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
                if (binder != null) {
                    AudioPlayService mPlayService = binder.getService();
                    if (mPlayService != null) {
                        FMMediaPlayer mPlayer = mPlayService.getFMMediaPlayer();

                        // A null list means resume: an idle player gets startPlay with the given
                        // RecordV and a paused one is toggled back by playOrPause, while any other
                        // status or a missing player leaves playback untouched.
                        if (playList == null) {
                            if (mPlayer != null) {                                
                                if (mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_IDLE) {//无播放内容
                                    mPlayService.startPlay(recordV);
                                } else if (mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_PAUSED) {//暂停状态
                                    mPlayService.playOrPause();//恢复播放
                                }

                            }                          
                        } else {
                            // When a list is given, a missing player or a list that differs by
                            // equals from the loaded one gets startNewPlayList; in the second case
                            // stopPlay runs first so the old list halts before the new one begins.
                            if (mPlayer == null) {
                                mPlayService.startNewPlayList(playList, recordV);
                            } else if (!playList.equals(mPlayer.getPlayList())) {                              
                                mPlayService.stopPlay();
                                mPlayService.startNewPlayList(playList, recordV);

                            } else {       
                                // The same list already loaded is left alone, except that a live
                                // list whose player has gone idle is restarted from the RecordV.
                                if (playList.getPlayType() == PlayConst.PLAY_TYPE_LIVE&&mPlayer.getPlayStatus() == PlayConst.PLAYER_STATUS_IDLE) {
                                    mPlayService.startPlay(recordV);
                                }
                            }

                        }
                    }

                }
                // Unbinding here, whatever happened above, limits the binding to this one command;
                // Android can destroy a service that is only bound, not started, when its last
                // client unbinds.
                FMApplication.getAppContext().unbindService(this);

            }
        };

        Intent i_BindService = new Intent(FMApplication.getAppContext(), AudioPlayService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, so this works whether or not
        // playback has started before.
        FMApplication.getAppContext().bindService(i_BindService, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * 获取播放单前后列表(播放状态下)
     */
    public static void getPlayListByDirection(String rid, String pid) {
        // Built by hand with the same action and extra key as buildIntent; besides command code
        // 108 it carries the rid and pid strings.
        Intent intent = new Intent(FMApplication.getAppContext(), AudioPlayService.class);
        intent.setAction("action_play_command");
        Bundle bundle = new Bundle();
        bundle.putInt("key_play_command", 108);
        bundle.putString("rid", rid);
        bundle.putString("pid", pid);
        intent.putExtras(bundle);
        // startService delivers the intent, creating the service first if needed, and returns at
        // once with no result.
        FMApplication.getAppContext().startService(intent);
    }    
    
    /**
     * 暂停播放
     */
    public static void pause() {
        // This and the next four methods follow one pattern: build the command intent with a fixed
        // code (102 here, then 104, 103, 105 and 106) and hand it to startService without checking
        // the player state.
        Intent intent = buildIntent(102);
        FMApplication.getAppContext().startService(intent);
    }    
    
    /**
     * 停止播放
     *
     */
    public static void stop() {
        Intent intent = buildIntent(104);
        FMApplication.getAppContext().startService(intent);
    }    
    
    /**
     * 播放
     */
    public static void play() {
        Intent intent = buildIntent(103);
        FMApplication.getAppContext().startService(intent);
    }    

    /**
     * 下一个
     */
    public static void toNext() {
        Intent intent = buildIntent(105);
        FMApplication.getAppContext().startService(intent);
    }    

    /**
     * 上一个
     */
    public static void toPrevious() {
        Intent intent = buildIntent(106);
        FMApplication.getAppContext().startService(intent);
    }

    /**
     * Saves only the play type, the current index and the audio list. A null playList writes
     * nothing and keeps any earlier cache, and the list is stored as a JSON tree so the reader can
     * later choose its element class.
     */
    public static void savePlayerToDisk(PlayList playList){
    	if(playList != null){
    		Gson gson = new Gson();
    		PlayListDiskCache playListCache = new PlayListDiskCache();
    		playListCache.setPlayType(playList.getPlayType());
    		playListCache.setPlayIndex(playList.getPlayIndex());
    		playListCache.setAudiolist(gson.toJsonTree(playList.getPlayList()));
    		String json = gson.toJson(playListCache);
    		// Overwrites any playlist stored earlier under the same key.
    		DictionaryUtils.getInstance().putString(PLAY_LIST, json);
    	}
    }
    
    /**
     * Stores the whole RecordV as JSON; a null argument is ignored, so an earlier value stays.
     */
    public static void saveRecordVToDisk(RecordV recordV){
    	if(recordV != null){
    		Gson gson = new Gson();
    		String json = gson.toJson(recordV);
			DictionaryUtils.getInstance().putString(RECORDV, json);
    	}
    }
    
    /**
     * Returns null when nothing is stored, when the cache or its audio list is null, or when
     * JsonTool yields null; otherwise it returns a new PlayList with the saved type, elements and
     * index.
     */
    public static PlayList getPlayListFromDisk(){
    	String json = DictionaryUtils.getInstance().getString(PLAY_LIST);
    	PlayList playList = null;
		ArrayList<Audio> audioList;
		if(!TextUtils.isEmpty(json)){
    		Gson gson = new Gson();
    		// Malformed stored JSON makes Gson throw a JsonSyntaxException, which is not caught
    		// here.
    		PlayListDiskCache playListCache = gson.fromJson(json, PlayListDiskCache.class);
    		if(playListCache != null){
    			JsonElement je = playListCache.getAudiolist();
        		if(je != null){
        			audioList = new ArrayList<Audio>();
            		// The saved play type decides the element class: a cache saved with
            		// PLAY_TYPE_LIVE comes back as LiveAudio objects, and every other type as
            		// DemandAudio.
            		if(playListCache.getPlayType() == PlayConst.PLAY_TYPE_LIVE){
                		Type listType1 = new TypeToken<ArrayList<LiveAudio>>(){}.getType();  
                		// je.toString() turns the tree back into JSON text for JsonTool.
                		ArrayList<LiveAudio> mlist = JsonTool.parseArrayList(je.toString(), listType1);
                		if(mlist == null)
                			return null;
                		audioList.addAll(mlist);
                	}else{
                		Type listType1 = new TypeToken<ArrayList<DemandAudio>>(){}.getType();  
                		ArrayList<DemandAudio> mlist = JsonTool.parseArrayList(je.toString(), listType1);
                		if(mlist == null)
                			return null;
                		audioList.addAll(mlist);
                	}
            		// The index is restored as saved and is not checked against the list size
            		// here.
            		playList = new PlayList(playListCache.getPlayType(), audioList, playListCache.getPlayIndex());
        		}
    		}
    	}
    	return playList;
    }
    
    /**
     * Returns null when no RecordV is stored; otherwise Gson rebuilds it from the stored JSON.
     */
    public static RecordV getRecordVFromDisk(){
    	String json = DictionaryUtils.getInstance().getString(RECORDV);
    	RecordV recordV = null;
    	if(!TextUtils.isEmpty(json)){
    		Gson gson = new Gson();
    		recordV = gson.fromJson(json, RecordV.class);
    	}
    	return recordV;
    }
    
    /**
     * 停止PlayService
     */
    public static void stopPlayService(){
        Intent intent = new Intent(FMApplication.getAppContext(), AudioPlayService.class);
        // While a binding from start or one of the queries is still open, the service keeps
        // running until that binding is released.
        FMApplication.getAppContext().stopService(intent);	
    }
    /**
     * 获取{@linkplain Audio}
     * @param mPlayService
     *            PlayService的句柄
     * @return 当前正在播放的{@linkplain Audio}
     */
   public static Audio getPlayAudio(AudioPlayService mPlayService){
       // mPlayService is used without a null check, so callers must pass a real service; a missing
       // player or playlist yields null.
       Audio audio = null;
        FMMediaPlayer fmMediaPlayer;
        fmMediaPlayer = mPlayService.getFMMediaPlayer();
        if (fmMediaPlayer != null){
            PlayList playList = fmMediaPlayer.getPlayList();
            if (playList != null){
                audio = playList.getPlayAudio();  
            }   
        }
        return audio;
    }
    
    
    /**
     * 
     * 获取当前播放的{@linkplain Audio}
     * 
     * @param listener OnAudioGetListener
     *            当获取{@linkplain Audio}后的回调
     */
    public static void getCurrentPlayAudio(final OnAudioGetListener listener) {
        // The same one-shot bind and unbind as start; the listener runs on the main thread after
        // this method has returned.
        ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
                if (binder != null) {
                    AudioPlayService mPlayService = binder.getService();
                    Audio audio = null;
                    if (mPlayService != null) {
                        // audio may be null when the player has no list, and the listener still
                        // receives it; a null binder or service means no callback at all.
                        audio=getPlayAudio(mPlayService);
                        if (listener != null) {                           
                            listener.onAudioget(audio);
                        }
                    }

                }
                FMApplication.getAppContext().unbindService(this);

            }
        };

        Intent i_BindService = new Intent(FMApplication.getAppContext(), AudioPlayService.class);
        FMApplication.getAppContext().bindService(i_BindService, mConnection,
                Context.BIND_AUTO_CREATE);
    }

    public static int getFMMediaPlayerStatus(AudioPlayService playService) {
        // IDLE is the fallback, so a null service or a missing player reads the same as an idle
        // player.
        int status = PlayConst.PLAYER_STATUS_IDLE;
        if (playService != null){
            FMMediaPlayer fmMediaPlayer = playService.getFMMediaPlayer();            
            if (fmMediaPlayer != null){
                status = fmMediaPlayer.getPlayStatus();
            }
        }
        return status;
    }    
    
    public static void getPlayStatus(final OnPlayStatusGetListener listener) {
        // A one-shot query like getCurrentPlayAudio, except the status reaches the listener only
        // when a player exists; otherwise no callback is made.
        ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
                if (binder != null) {
                    AudioPlayService mPlayService = binder.getService();
                    int status=PlayConst.PLAYER_STATUS_IDLE;
                    FMMediaPlayer player;
                    if (mPlayService != null) {
                        player = mPlayService.getFMMediaPlayer();
                        if (player != null){
                            status = player.getPlayStatus();            
                            if (listener != null) {                           
                                listener.onPlayStatusGet(status);
                            }
                        }
                    }

                }
                FMApplication.getAppContext().unbindService(this);

            }
        };

        Intent i_BindService = new Intent(FMApplication.getAppContext(), AudioPlayService.class);
        FMApplication.getAppContext().bindService(i_BindService, mConnection,
                Context.BIND_AUTO_CREATE);        
    }    
    
    /**
     * Callback for getCurrentPlayAudio; the audio passed in may be null.
     */
    public interface OnAudioGetListener {
        void onAudioget(Audio audio);
    }    
    
    /**
     * Callback for getPlayStatus, receiving a PlayConst player status.
     */
    public interface OnPlayStatusGetListener {
        void onPlayStatusGet(int status);
    }    
    
    public static void seekTo(int position) {
        Intent intent = buildIntent(107);
        // putExtra places the position beside the command code 107 that buildIntent already set.
        intent.putExtra("key_seek_position", position);
        FMApplication.getAppContext().startService(intent);
    }      
    
}
