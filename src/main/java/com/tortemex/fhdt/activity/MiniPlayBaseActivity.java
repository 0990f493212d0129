/*
 * Hosts a mini player bar and an edit bar beneath each subclass screen, and keeps the bar in step
 * with the bound AudioPlayService. onCreate inflates the base layout, binds the service and
 * registers receivers. When the service connects with no audio loaded, a player is rebuilt from
 * the play list and RecordV stored on disk, and the bar's title, image and play button are then
 * filled in. List screens use the query methods to draw per-row play state. They start playback
 * through onPlayClick, which may show a confirm dialog and then either resumes or pauses the
 * current audio or starts a new play list. Subclasses must call super.onCreate before their own
 * setContentView, because the overridden setContentView needs the container found there.
 */
package com.tortemex.fhdt.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnScrollViewOnScrollChangedListener;
import com.etiennelawlor.quickreturn.library.views.NotifyingScrollView;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.AndroidMediaPlayer;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.FMMediaPlayer;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.VitamioMediaPlayer;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.GetProgramDetailListener;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.useraction.DownloadAction;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

public class MiniPlayBaseActivity extends BaseActivity implements GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Null until onServiceConnected runs and again after release, so every method that reads it
	 * first checks for null.
	 */
	private AudioPlayService mPlayService;
	private RelativeLayout rl_mini_play;
	private ImageView audioImage;
	private TextView title;
	private TextView subtitle;
	private ImageView playOrPause;
	/**
	 * Set only when updateAudioInfo hides the bar for lack of audio, so a later non-null audio
	 * re-shows the bar without undoing hides made for edit mode.
	 */
	private boolean hideBecauseNoContent;
	/**
	 * Taken from the disk record or from the service's current player on connect, and passed back
	 * to PlayController.start when the mini player's play button or a network dialog restarts
	 * playback.
	 */
	private RecordV mRecordV;
	private GestureDetectorCompat mGestureDetector;
	/**
	 * Root FrameLayout of the base layout; subclass layouts are inserted into it by
	 * setContentView.
	 */
	private FrameLayout container;//parent viewgroup
	private LinearLayout ll_edit;
	private TextView tv_select_all;
	private TextView tv_delete;
	
	/**
	 * Shared by the whole bar, the play button and the next button, and routed by view id.
	 */
	private View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_mini_play:
				UmengProxy.onEvent("click_miniplayer");
				// A null list makes toPlayerActivity open the screen for whatever play list the
				// service currently holds.
				toPlayerActivity(null);
				break;
			case R.id.iv_miniplayer_next:
				PlayController.toNext();
				break;
			case R.id.iv_miniplayer_play:
				// The status comes through PlayController, which receives the service that may
				// still be null before binding completes.
				int status = PlayController.getFMMediaPlayerStatus(mPlayService);
				// From idle, playback restarts only when the service already holds a player with a
				// play list; otherwise the tap does nothing.
				if (status == PlayConst.PLAYER_STATUS_IDLE) { // idle
					if(mPlayService != null && mPlayService.getFMMediaPlayer() != null){
						if(mPlayService.getFMMediaPlayer().getPlayList() != null){

							// When isPlayToast returns true for the current audio id, playback
							// waits for the user to confirm in a dialog; otherwise it starts at
							// once.
							if(isPlayToast(mPlayService.getFMMediaPlayer().getPlayList().getPlayAudio().getId())){
								new AlertDialog.Builder(MiniPlayBaseActivity.this)
								.setTitle(R.string.toast_title)
								.setMessage(R.string.play_open_sure_message)
								.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										UmengProxy.onPopplayClickEvent("2");
										dialog.dismiss();
									}
								})
								.setPositiveButton("继续播放", new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										UmengProxy.onPopplayClickEvent("1");
										dialog.dismiss();
										PlayController.start(null,mRecordV);
										// Recorded after the user confirms, so other code reading
										// this flag can skip asking again.
										Const.playNetAlertAlready = true;
									}
								}).create().show();
								// Logged when the dialog is shown, separately from the button
								// choice, which is logged with "1" for continue and "2" for
								// cancel.
								UmengProxy.onEvent("Pop_play");
							}else{
								PlayController.start(null,mRecordV);
							}
						}
					}
				} else if (status == PlayConst.PLAYER_STATUS_PAUSED) { // paused
					// Any status other than idle, paused or playing leaves the tap without effect.
					PlayController.play();
				} else if (status == PlayConst.PLAYER_STATUS_PLAYING) { // playing
					PlayController.pause();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base layout is set through super so that it does not reach the overridden
		// setContentView, which would throw while container is still null.
		super.setContentView(R.layout.activity_mini_play_base);
		findViews();
		// Gestures are detected only on the mini player bar; an upward fling there opens the full
		// player.
		mGestureDetector = new GestureDetectorCompat(this, this);
		rl_mini_play.setOnTouchListener(this);
		// Binding is asynchronous, so the bar shows nothing until onServiceConnected runs.
		bindService();
		registerReceiver();
	}

	private void findViews() {
		container = (FrameLayout) findViewById(R.id.fl_parent);
		rl_mini_play = (RelativeLayout) findViewById(R.id.rl_mini_play);
		rl_mini_play.setOnClickListener(myClickListener);
		title = (TextView) findViewById(R.id.tv_miniplayer_title);
		subtitle = (TextView) findViewById(R.id.tv_miniplayer_subtitle);
		audioImage = (ImageView) findViewById(R.id.iv_miniplayer_image);
		playOrPause = (ImageView) findViewById(R.id.iv_miniplayer_play);
		playOrPause.setOnClickListener(myClickListener);
		ImageView next = (ImageView) findViewById(R.id.iv_miniplayer_next);
		next.setOnClickListener(myClickListener);
		ll_edit = (LinearLayout)findViewById(R.id.ll_edit);
		tv_select_all = (TextView)findViewById(R.id.tv_select_all);
		tv_delete = (TextView)findViewById(R.id.tv_delete);
		// The label doubles as the mode: while it reads the select-all text a tap selects
		// everything; otherwise it clears the selection.
		tv_select_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getString(R.string.select_all).equals(tv_select_all.getText())){
					doSelectall();
				}else{
					doDeSelectall();
				}
				
			}
		});
		tv_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doDelete();
			}
		});
	}
	protected TextView getDeleteView(){
		return tv_delete;
	}
	/**
	 * Empty hook; subclasses with an editable list override this and the next two hooks to act on
	 * the edit bar's buttons.
	 */
	protected void doDeSelectall() {
		
	}
	protected void doSelectall() {
		
	}
	protected void doDelete() {
		
	}
	/**
	 * Edit mode swaps the mini player for the edit bar and resets the toggle label to select-all;
	 * leaving edit mode swaps them back.
	 */
	protected void showEditModeUi(boolean isedit){
		if(isedit){
			hideMiniPlayer();
			if(ll_edit.getVisibility()!= View.VISIBLE){
				ll_edit.setVisibility(View.VISIBLE);
			}
			tv_select_all.setText(R.string.select_all);
		}else{
			showMiniPlayer();
			if(ll_edit.getVisibility() != View.GONE){
				ll_edit.setVisibility(View.GONE);
			}
		}
	}
	protected void showDeSelectallUi(){
		tv_select_all.setText(R.string.select_all);
	}
	protected void showSelectallUi(){
		tv_select_all.setText(R.string.deSelect_all);
	}

	private void bindService() {
		Intent i_BindService = new Intent(this, AudioPlayService.class);
		bindService(i_BindService, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	public View getMiniPlayView(){
		return rl_mini_play;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// An upward swipe of more than 20 px with vertical speed above 20 opens the player: a
		// fling from raw y 500 to 460 gives 40, which counts, while a downward fling gives a
		// negative difference and never does.
		if (e1.getRawY() - e2.getRawY() > 20 && Math.abs(velocityY) > 20) {
			toPlayerActivity(null);
			return true;
		}
		return false;
	}

	/**
	 * Returns null when the service is unbound or has no player yet.
	 */
	private PlayList getCurrentPlayList() {
		if (mPlayService != null) {
			FMMediaPlayer mediaPlayer = mPlayService.getFMMediaPlayer();
			if (mediaPlayer != null) {
				return mediaPlayer.getPlayList();
			}
		}
		return null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// When the detector returns false, the view's own touch handling still runs, so ordinary
		// taps still reach the bar's click listener.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void setContentView(int layoutResID) {
		if (container == null) {
			throw new RuntimeException("must call super.onCreate first before invoke setContentView");
		}
		// Index 0 puts the subclass content first in the FrameLayout, so it is drawn under the
		// mini player and edit bar that the base layout already holds.
		container.addView(getLayoutInflater().inflate(layoutResID, null), 0);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// The cast works only for the in-process LocalBinder; any exception in this
				// callback is caught below and ignored, so a failure partway keeps whatever had
				// been applied up to that point.
				AudioPlayService.LocalBinder iBinder = (AudioPlayService.LocalBinder) service;
				if (iBinder != null) {
					mPlayService = iBinder.getService();
					if (mPlayService != null) {
						Audio audio = PlayController.getPlayAudio(mPlayService);
						// No audio in the service, for example after a process restart, so the
						// last play list and record are reloaded from disk.
						if (audio == null) {
							PlayList mPlayList = PlayController.getPlayListFromDisk();
							mRecordV = PlayController.getRecordVFromDisk();
							if (mPlayList != null) {
								// Demand play lists get an AndroidMediaPlayer and every other type
								// gets a VitamioMediaPlayer; in both cases the disk record is
								// attached before the player is handed to the service.
								if (mPlayList.getPlayType() == PlayConst.PLAY_TYPE_DEMAND) { // play audio
									AndroidMediaPlayer mMediaPlayer = new AndroidMediaPlayer(mPlayList);
									mMediaPlayer.setmRecordV(mRecordV);
									mPlayService.setFMMediaPlayer(mMediaPlayer);
								} else { // play live
									VitamioMediaPlayer mMediaPlayer = new VitamioMediaPlayer(mPlayList);
									mMediaPlayer.setmRecordV(mRecordV);
									mPlayService.setFMMediaPlayer(mMediaPlayer);
								}
								audio = mPlayList.getPlayAudio();
							}
						}
						// A null audio here, with nothing on disk either, hides the bar through
						// updateAudioInfo.
						updateAudioInfo(audio);
						FMMediaPlayer mMediaPlayer = mPlayService.getFMMediaPlayer();
						if (mMediaPlayer != null) {
							// The player's own record replaces the one read from disk, so later
							// restarts use the record the service actually holds.
							mRecordV = mMediaPlayer.getmRecordV();
							updatePlayStatus(mMediaPlayer.getPlayStatus());
						}
					}
				}
			} catch (Exception e) {

			}
		}
	};
	private BaseActivity.PlayStatusReceiver receiver;
	private WifiChangeBroadCast wifichange;

	@Override
	public void updateAudioInfo(final Audio audio) {
		// With no audio the bar shows the empty text and default image, drops the image click and
		// hides itself, marking the hide as caused by missing content.
		if(audio == null){
			title.setText(R.string.empty_play_audio);
			subtitle.setText("");
			Picasso.with(MiniPlayBaseActivity.this).load(R.drawable.ic_mini_player_default_image).into(audioImage);
			audioImage.setOnClickListener(null);
			hideMiniPlayer();
			hideBecauseNoContent = true;
		}else{
			if (hideBecauseNoContent) {
				hideBecauseNoContent = false;
				showMiniPlayer();
			}
			title.setText(audio.getTitle());
			subtitle.setText(audio.getMiniPlayerSubTitle());
			// The listener lets the image be set later: when program details arrive, the image is
			// read again if the program id still matches this audio's program.
			String imageUrl = audio.getMiniPlayerImage(new GetProgramDetailListener() {

				@Override
				public void onGetProgramDetail(Program program) {
					// The id check drops callbacks for a different program, so a late answer
					// cannot place another program's image in the bar.
					if (program != null && program.getId() == audio.getProgramId()) {
						String image = audio.getMiniPlayerImage(null);
						if (!TextUtils.isEmpty(image)) {
							Picasso.with(MiniPlayBaseActivity.this).load(image).into(audioImage);
						}
					}

				}


			});
			// An empty URL shows the default drawable; otherwise that drawable serves as
			// placeholder while loading and as the image on error.
			if (TextUtils.isEmpty(imageUrl)) {
				Picasso.with(MiniPlayBaseActivity.this).load(R.drawable.ic_mini_player_default_image).into(audioImage);
			} else {
				Picasso.with(MiniPlayBaseActivity.this).load(imageUrl).placeholder(R.drawable.ic_mini_player_default_image)
				.error(R.drawable.ic_mini_player_default_image).into(audioImage);
			}
			// Only demand audio makes the image open the program detail page; any other audio
			// clears the listener so an old one from a previous audio cannot fire.
			if (audio instanceof DemandAudio) {
				audioImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DemandAudio demandAudio = (DemandAudio) audio;
						demandAudio.getProgramDetail(new GetProgramDetailListener() {

							@Override
							public void onGetProgramDetail(Program program) {
								// Details come back asynchronously, so the service is checked
								// again because the activity may have been unbound in the
								// meantime.
								if (program != null && mPlayService != null) {
									ActivityHelper.toProgramDetail(MiniPlayBaseActivity.this, String.valueOf(program.getId()),
											String.valueOf(program.getIsYss()), mPlayService.getFMMediaPlayer().getmRecordV());
								}
							}


						});
					}


				});
			} else {
				audioImage.setOnClickListener(null);
			}
		}
	}

	@Override
	public void updatePlayStatus(int playStatus) {
		// Only the playing status shows the pause icon; idle, paused and any other status show the
		// play icon.
		if (playStatus == PlayConst.PLAYER_STATUS_PLAYING) { // playing
			playOrPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_mini_player_pause));
		} else {
			playOrPause.setImageDrawable(getResources().getDrawable(R.drawable.ic_mini_player_play));
		}
	}

	/**
	 * Both receivers stay registered for the activity's whole lifetime and are unregistered in
	 * release.
	 */
	private void registerReceiver() {
		receiver = new BaseActivity.PlayStatusReceiver();
		IntentFilter filter = new IntentFilter();
		// Play status and audio info broadcasts go to BaseActivity's PlayStatusReceiver, while
		// connectivity changes go to the nested WifiChangeBroadCast.
		filter.addAction("action_player_status_changed");
		filter.addAction("action_player_audio_info");
		registerReceiver(receiver, filter);
		wifichange = new WifiChangeBroadCast();
		IntentFilter filters = new IntentFilter();
		filters.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(wifichange, filters);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		release();
	}

	private void release() {
		// Unbinds and unregisters everything set up in onCreate, once per activity instance, as
		// onDestroy calls it.
		unbindService(serviceConnection);
		serviceConnection = null;
		mPlayService = null;
		unregisterReceiver(receiver);
		unregisterReceiver(wifichange);
		receiver = null;
	}


	/**
	 * True only when the service is playing demand audio from the given program and the download
	 * state fits type: 2 requires a completed download and 1 requires an incomplete one. For
	 * example, playing program 7 whose audio is fully downloaded gives true for (7, 2) and false
	 * for (7, 1); any other type, program or status gives false.
	 */
	public boolean dynamicIsPlaying(int programid,int type){
		if(mPlayService != null){
			FMMediaPlayer mediaPlayer = mPlayService.getFMMediaPlayer();
			if(mediaPlayer != null){
				int status = mediaPlayer.getPlayStatus();
				if(status == PlayConst.PLAYER_STATUS_PLAYING){//currently playing
					PlayList currenplayList = mediaPlayer.getPlayList();
					if(currenplayList != null){
						Audio audio =  currenplayList.getPlayAudio();					
						if(audio != null && audio instanceof DemandAudio){
							DemandAudio dm = (DemandAudio)audio;
							boolean result = dm.getProgramId()==programid;
							if(result){
								if(type==2){
									return DownloadAction.isAudioDownloadComplete(dm.getId());
								}else if(type==1){
									return !DownloadAction.isAudioDownloadComplete(dm.getId());
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * Same test as dynamicIsPlaying, but it needs the paused status instead of playing.
	 */
	public boolean dynamicIsPaused(int programid,int type){
		if(mPlayService != null){
			FMMediaPlayer mediaPlayer = mPlayService.getFMMediaPlayer();
			if(mediaPlayer != null){
				int status = mediaPlayer.getPlayStatus();
				if(status == PlayConst.PLAYER_STATUS_PAUSED){//currently paused
					PlayList currenplayList = mediaPlayer.getPlayList();
					if(currenplayList != null){
						Audio audio =  currenplayList.getPlayAudio();					
						if(audio != null && audio instanceof DemandAudio){
							DemandAudio dm = (DemandAudio)audio;
							boolean result = dm.getProgramId()==programid;
							if(result){
								if(type==2){
									return DownloadAction.isAudioDownloadComplete(dm.getId());
								}else if(type==1){
									return !DownloadAction.isAudioDownloadComplete(dm.getId());
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	/**
	 * The visibility check keeps the view from being reset when it already has the wanted state.
	 */
	protected  void hideMiniPlayer(){
		if(rl_mini_play.getVisibility() != View.GONE){
			rl_mini_play.setVisibility(View.GONE);
		}
	}
	protected void showMiniPlayer(){
		if(rl_mini_play.getVisibility() != View.VISIBLE){
			rl_mini_play.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both the audio id and the play type must match, so a live audio and a demand audio that
	 * share an id are not confused.
	 */
	public boolean isAudioCurrent(int playType, int audioid) {
		boolean result = false;
		if (mPlayService != null) {
			FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
			if (fmMediaPlayer != null) {
				PlayList list = fmMediaPlayer.getPlayList();
				if (list != null) {
					int currenttype = list.getPlayType();
					Audio audio = list.getPlayAudio();
					if (audio != null && audio.getId() == audioid && currenttype == playType) {
						result = true;
					}
				}

			}
		}
		return result;
	}

	/**
	 * Requires the player to report playing and the audio to be current; paused or idle gives
	 * false.
	 */
	public boolean isAudioPlaying(int playType, int audioid) {
		boolean result = false;
		if (mPlayService != null) {
			FMMediaPlayer mediaPlayer = mPlayService.getFMMediaPlayer();
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				if (isAudioCurrent(playType, audioid)) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Each overload passes the mini player's own height as the footer translation, so scrolling
	 * can slide the bar fully off screen. Setting the listener replaces any listener the list
	 * already had.
	 */
	public void setScrollHideMiniPlayer(final AbsListView listView) {
		int footerTranslation = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);
		QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.FOOTER)
		.footer(rl_mini_play).minFooterTranslation(footerTranslation).isSnappable(true).build();
		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * The extra listener is registered on the quick-return listener because the list keeps only
	 * one scroll listener, so this is how the caller's own listener still receives scroll events.
	 */
	public void setScrollHideMiniPlayer(final AbsListView listView, AbsListView.OnScrollListener l) {
		int footerTranslation = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);
		QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.FOOTER)
		.footer(rl_mini_play).minFooterTranslation(footerTranslation).isSnappable(true).build();
		scrollListener.registerExtraOnScrollListener(l);
		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * TWITTER mode moves a header and the mini player footer together; the header may slide by up
	 * to minHeaderTranslation.
	 */
	public void setScrollHideMiniPlayer(final AbsListView listView, View headerView, int minHeaderTranslation) {
		int footerTranslation = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);
		QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.TWITTER)
		.header(headerView).minHeaderTranslation(minHeaderTranslation).footer(rl_mini_play).minFooterTranslation(footerTranslation)
		.isSnappable(true).build();
		listView.setOnScrollListener(scrollListener);
	}

	public void setScrollHideMiniPlayer(final AbsListView listView, View headerView, int minHeaderTranslation,
			AbsListView.OnScrollListener l) {
		int footerTranslation = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);
		QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.TWITTER)
		.header(headerView).minHeaderTranslation(minHeaderTranslation).footer(rl_mini_play).minFooterTranslation(footerTranslation)
		.isSnappable(true).build();
		scrollListener.registerExtraOnScrollListener(l);
		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * Two headers share one translation limit and move together with the footer.
	 */
	public void setScrollHideMiniPlayer(final AbsListView listView, View headerView1, View headerView2, int minHeaderTranslation) {
		int footerTranslation = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);
		QuickReturnListViewOnScrollListener scrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.TWITTER)
		.header(headerView1).header2(headerView2).minHeaderTranslation(minHeaderTranslation).footer(rl_mini_play)
		.minFooterTranslation(footerTranslation).isSnappable(true).build();
		listView.setOnScrollListener(scrollListener);
	}

	/**
	 * For a NotifyingScrollView, BOTH mode moves the header and the footer; overscroll is turned
	 * off on every scroll-view overload.
	 */
	public void setScrollHideMiniPlayer(NotifyingScrollView scrollView, View headerView, int minHeaderTranslation) {
		int footerTranslation = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);
		QuickReturnScrollViewOnScrollChangedListener scrollListener = new QuickReturnScrollViewOnScrollChangedListener.Builder(
				QuickReturnViewType.BOTH).footer(rl_mini_play).header(headerView).minHeaderTranslation(minHeaderTranslation)
				.minFooterTranslation(footerTranslation).build();
		scrollView.setOnScrollChangedListener(scrollListener);
		scrollView.setOverScrollEnabled(false);
	}

	public void setScrollHideMiniPlayer(NotifyingScrollView scrollView, NotifyingScrollView.OnScrollChangedListener l) {
		int footerTranslation = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);
		QuickReturnScrollViewOnScrollChangedListener scrollListener = new QuickReturnScrollViewOnScrollChangedListener.Builder(
				QuickReturnViewType.FOOTER).footer(rl_mini_play).minFooterTranslation(footerTranslation).build();
		scrollListener.registerExtraOnScrollListener(l);
		scrollView.setOnScrollChangedListener(scrollListener);
		scrollView.setOverScrollEnabled(false);
	}

	public void setScrollHideMiniPlayer(NotifyingScrollView scrollView) {
		int footerTranslation = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);
		QuickReturnScrollViewOnScrollChangedListener scrollListener = new QuickReturnScrollViewOnScrollChangedListener.Builder(
				QuickReturnViewType.FOOTER).footer(rl_mini_play).minFooterTranslation(footerTranslation).build();
		scrollView.setOnScrollChangedListener(scrollListener);
		scrollView.setOverScrollEnabled(false);
	}
	protected void setDeleteNum(int num){
		// The delete label is a format string that takes the selected count, for example 3 for
		// three checked rows.
		tv_delete.setText(getString(R.string.delete, num));
	}

	/**
	 * Does nothing when the list, its current audio or the service is null; otherwise it may
	 * confirm through playToast and then plays without opening a program detail page.
	 */
	public void onPlayClick(PlayList playList, boolean isStartPlayActivity, boolean isPauseIfCurrent, RecordV mRecordV) {
		if (playList != null) {
			Audio audio = playList.getPlayAudio();
			if (audio != null && mPlayService != null) {
				int id = audio.getId();
				playToast(id,playList,isStartPlayActivity, isPauseIfCurrent,mRecordV);
			}
		}
	}
	/**
	 * Same as the four-argument form, but once playing it also opens the detail page for
	 * programid, provided programid is nonzero and isYss is not empty.
	 */
	public void onPlayClick(PlayList playList, boolean isStartPlayActivity, boolean isPauseIfCurrent, RecordV mRecordV,int programid,String isYss) {
		if (playList != null) {
			Audio audio = playList.getPlayAudio();
			if (audio != null && mPlayService != null) {
				int id = audio.getId();
				playToastDetail(id,playList,isStartPlayActivity, isPauseIfCurrent,mRecordV,true,programid,isYss);
			}
		}
	}
	/**
	 * Asks for confirmation when isPlayToast is true for the id, and otherwise plays at once; both
	 * paths pass no detail target (false, 0, empty).
	 */
	private void playToast(final int id,final PlayList playList, final boolean isStartPlayActivity,final boolean isPauseIfCurrent,final RecordV mRecordV) {
		if(isPlayToast(id)){
			new AlertDialog.Builder(MiniPlayBaseActivity.this)
			.setTitle(R.string.toast_title)
			.setMessage(R.string.play_open_sure_message)
			.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UmengProxy.onPopplayClickEvent("2");
					dialog.dismiss();
				}
			})
			.setPositiveButton("继续播放", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					UmengProxy.onPopplayClickEvent("1");
					dialog.dismiss();
					playInternal(playList, isStartPlayActivity, isPauseIfCurrent, mRecordV,false,0,"");
					Const.playNetAlertAlready = true;
				}
			}).create().show();
			UmengProxy.onEvent("Pop_play");
		}else{
			playInternal(playList, isStartPlayActivity, isPauseIfCurrent, mRecordV,false,0,"");
		}
	}
	/**
	 * Same dialog flow as playToast, but the detail target is passed on to playInternal.
	 */
	private void playToastDetail(final int id,final PlayList playList, final boolean isStartPlayActivity,final boolean isPauseIfCurrent,final RecordV mRecordV,final boolean toDetail,final int programid,final String isYss) {
		if(isPlayToast(id)){
			new AlertDialog.Builder(this)
			.setTitle(R.string.toast_title)
			.setMessage(R.string.play_open_sure_message)
			.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UmengProxy.onPopplayClickEvent("2");
					dialog.dismiss();
				}
			})
			.setPositiveButton("继续播放", new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					UmengProxy.onPopplayClickEvent("1");
					dialog.dismiss();
					playInternal(playList, isStartPlayActivity, isPauseIfCurrent, mRecordV,toDetail,programid,isYss);
					Const.playNetAlertAlready = true;
				}
			}).create().show();
			UmengProxy.onEvent("Pop_play");
		}else{
			playInternal(playList, isStartPlayActivity, isPauseIfCurrent, mRecordV,toDetail,programid,isYss);
		}
		
	}

	/**
	 * Starts a new play unless the service already holds a player, a play list and a current
	 * audio. A matching audio or an equal play list then goes to processWithStatus to pause,
	 * resume or navigate. For the same audio, a request whose record is "dload" restarts when the
	 * player's record is not "dload", so a downloaded copy replaces a streamed one.
	 */
	private void playInternal(PlayList playList, boolean isStartPlayActivity, boolean isPauseIfCurrent, RecordV mRecordV,boolean isToDetail,int programid,String isYss) {
		Audio fmPlayerAudio = PlayController.getPlayAudio(mPlayService);
		if (fmPlayerAudio == null) {//if there is no currently audio playing
			startNewPlay(playList, isStartPlayActivity,mRecordV,isToDetail,programid,isYss);
		} else {
			FMMediaPlayer mediaPlayer = mPlayService.getFMMediaPlayer();
			if (mediaPlayer == null) {
				startNewPlay(playList, isStartPlayActivity,mRecordV,isToDetail,programid,isYss);
			} else {
				PlayList fmPlayerList = mediaPlayer.getPlayList();
				if(fmPlayerList == null) {//play list is null
					startNewPlay(playList, isStartPlayActivity,mRecordV,isToDetail,programid,isYss);
				} else {
					// Reaching this branch means the service has an audio, but the requested list
					// must also have a current audio, as onPlayClick ensures.
					boolean isTheSameAudio = playList.getPlayAudio().equals(fmPlayerList.getPlayAudio());
					if (isTheSameAudio) {
						String isDownloadAudio = mRecordV.getVid2();
						if("dload".equals(isDownloadAudio)){//downloadaudio
							if(!isDownloadAudio.equals(mediaPlayer.getmRecordV().getVid2())){
								startNewPlay(playList, isStartPlayActivity,mRecordV,isToDetail,programid,isYss);
							}else{
								processWithStatus(playList, isStartPlayActivity, isPauseIfCurrent,mRecordV,isToDetail,programid,isYss, mediaPlayer);
							}
						}else{
							processWithStatus(playList, isStartPlayActivity, isPauseIfCurrent,mRecordV,isToDetail,programid,isYss,mediaPlayer);
						}
					} else {
						// A different audio from an equal play list keeps the running player and
						// is handled by its status, not by a restart.
						boolean isTheSameList = playList.equals(fmPlayerList);
						if(isTheSameList){//play list is the same
							processWithStatus(playList, isStartPlayActivity, isPauseIfCurrent,mRecordV,isToDetail,programid,isYss, mediaPlayer);
						}else{
							startNewPlay(playList, isStartPlayActivity,mRecordV,isToDetail,programid,isYss);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles a play request for the current audio according to the player's status:
	 * idle starts a new play, playing pauses or opens the player, paused resumes.
	 */
	private void processWithStatus(PlayList playList, boolean isStartPlayActivity, boolean isPauseIfCurrent, RecordV mRecordV,boolean isToDetail,int programid,String isYss,
			FMMediaPlayer mediaPlayer) {
		// Statuses other than idle, playing and paused do nothing.
		int status = mediaPlayer.getPlayStatus();
		switch (status) {
		case PlayConst.PLAYER_STATUS_IDLE: // idle
			startNewPlay(playList, isStartPlayActivity,mRecordV,isToDetail,programid,isYss);
			break;
		case PlayConst.PLAYER_STATUS_PLAYING: // playing
			// While playing, isPauseIfCurrent takes priority and only pauses; otherwise playback
			// continues and the player or detail screen may be opened.
			if (isPauseIfCurrent) {
				PlayController.pause();
			}else{
				if(isStartPlayActivity){
					toPlayerActivity(playList);
				}
				if(isToDetail){
					if(programid != 0 && !TextUtils.isEmpty(isYss)){
						ActivityHelper.toProgramDetail(MiniPlayBaseActivity.this, String.valueOf(programid),isYss,mRecordV);
					}
				}
			}
			break;
		case PlayConst.PLAYER_STATUS_PAUSED: // paused
			// Resuming from pause always happens first, and navigation follows only if requested.
			PlayController.play();
			if(isStartPlayActivity){
				toPlayerActivity(playList);
			}
			if(isToDetail){
				if(programid != 0 && !TextUtils.isEmpty(isYss)){
					ActivityHelper.toProgramDetail(MiniPlayBaseActivity.this, String.valueOf(programid),isYss,mRecordV);
				}
			}
			break;
		}
	}

	private void startNewPlay(PlayList playList, boolean isStartPlayActivity, RecordV mRecordV,boolean isToDetail,int programid,String isYss) {
		// Playback starts before any navigation, so the opened player or detail screen finds the
		// new list already loaded.
		PlayController.start(playList,mRecordV);
		if (isStartPlayActivity) {
			toPlayerActivity(playList);
		}
		if(isToDetail){
			// Detail navigation needs a nonzero program id and a non-empty isYss; otherwise it is
			// skipped without notice.
			if(programid != 0 && !TextUtils.isEmpty(isYss)){
				ActivityHelper.toProgramDetail(MiniPlayBaseActivity.this, String.valueOf(programid),isYss,mRecordV);
			}
		}
	}

	/**
	 * A null argument means the current service play list. Live lists open LiveAudioPlayActivity
	 * with the audio id as the key_tvid string extra, and every other type opens PlayerActivity.
	 * With no list at all nothing starts, but the transition below is still applied.
	 */
	private void toPlayerActivity(PlayList listenerList) {
		Intent intent = new Intent(this,LiveAudioPlayActivity.class);
		if (listenerList == null) {
			listenerList = getCurrentPlayList();
			if(listenerList != null){
				if (listenerList.getPlayType() == PlayConst.PLAY_TYPE_LIVE) {//live
					// The cast relies on a live play list holding LiveAudio items.
					LiveAudio playerAudio =  (LiveAudio) listenerList.getPlayAudio();
					Bundle extras = new Bundle();
					extras.putString("key_tvid", String.valueOf(playerAudio.getId()));
					intent.putExtras(extras);
					startActivity(intent);
				}else{
					startActivity(new Intent(this, PlayerActivity.class));
				}
			}
		} else {
			if (listenerList.getPlayType() == PlayConst.PLAY_TYPE_LIVE) {
				LiveAudio playerAudio = (LiveAudio) listenerList.getPlayAudio();
				Bundle extras = new Bundle();
				extras.putString("key_tvid", String.valueOf(playerAudio.getId()));
				intent.putExtras(extras);
				startActivity(intent);
			}else{
				startActivity(new Intent(this, PlayerActivity.class));
			}
		}
		overridePendingTransition(R.anim.audio_play_activity_anim_in,R.anim.anim_stay);
	}

	public int getAudioPlayImageDrawable(int audioid,int playtype){
		// Shows pause only when the given audio is both current and playing; paused, idle or other
		// audios show play.
		int resid = R.drawable.play;
		if(isAudioCurrent(playtype, audioid)){
			if(isAudioPlaying(playtype, audioid)){
				resid = R.drawable.pause;
			}
		}
		return resid;
	}

	/**
	 * Returns the player's real status only for the current audio of the given type and id; any
	 * mismatch or missing service, player or list reports idle.
	 */
	public int getPlayStatus(int audioid,int playtype){
		if(mPlayService != null){
			FMMediaPlayer fmMediaPlayer =  mPlayService.getFMMediaPlayer();
			if(fmMediaPlayer != null){
				PlayList list = fmMediaPlayer.getPlayList();
				if(list != null){
					int currenttype = list.getPlayType();
					if(currenttype==playtype){
						Audio audio = list.getPlayAudio();
						if(audio != null){
							if(audio.getId() == audioid){
								return fmMediaPlayer.getPlayStatus();
							}
						}
					}
				}
			}
		}
		return PlayConst.PLAYER_STATUS_IDLE;
	}
	/**
	 * @return 0 if nothing is playing or paused, 1 for a live play list, 2 for any other play list
	 */
	public int showPlayCompleteExit(){
		int result = 0;
		if(mPlayService != null){
			FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
			if(fmMediaPlayer != null){
				int status = fmMediaPlayer.getPlayStatus();
				// Only playing or paused counts, and a player without a play list still yields 0.
				if(status == PlayConst.PLAYER_STATUS_PLAYING || status == PlayConst.PLAYER_STATUS_PAUSED){
					PlayList list = fmMediaPlayer.getPlayList();
					if(list != null){
						int type = list.getPlayType();
						if(type == PlayConst.PLAY_TYPE_LIVE){//live
							result = 1;
						}else{
							result =  2;
						}
					}
				}
			}
		}
		return result;
	}
	/**
	 * Pauses streaming when the connection switches to mobile data and asks before going on. It
	 * acts only when the mobile_Play_tip setting is on and this activity's window has focus, so
	 * background activities with their own receivers show no dialog.
	 */
	public class WifiChangeBroadCast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
			{
				if(DictionaryUtils.getInstance().getBoolean("mobile_Play_tip") && hasWindowFocus()){
					ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
					if (netInfo != null && netInfo.isAvailable()) {   
						netInfo.getTypeName();
						// Wifi and ethernet never prompt, and among the other types only
						// TYPE_MOBILE does.
						if (netInfo.getType()!= ConnectivityManager.TYPE_WIFI && netInfo.getType() !=ConnectivityManager.TYPE_ETHERNET) {
							if (netInfo.getType() ==ConnectivityManager.TYPE_MOBILE) { //mobile network: pause streaming and ask before continuing
								int status = PlayController.getFMMediaPlayerStatus(mPlayService);
								if(status == PlayConst.PLAYER_STATUS_PLAYING){
									// Fully downloaded audio needs no network, so it keeps playing
									// without a prompt.
									if(!mPlayService.getFMMediaPlayer().getPlayList().getPlayAudio().isDownloadComplete()){
										// Once the user confirms, isshowwifibox stays true, and
										// later connectivity changes while playing no longer pause
										// or ask.
										if(!FMApplication.isshowwifibox){
											PlayController.pause();
											new AlertDialog.Builder(MiniPlayBaseActivity.this)
											.setTitle(R.string.toast_title)
											.setMessage(R.string.play_open_sure_message)
											.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													UmengProxy.onPopplayClickEvent("2");
													dialog.dismiss();
												}
											})
											.setPositiveButton("继续播放", new android.content.DialogInterface.OnClickListener() {
												
												@Override
												public void onClick(DialogInterface dialog, int which) {
													UmengProxy.onPopplayClickEvent("1");
													dialog.dismiss();
													// Resumes through PlayController.start with the
													// activity's stored record rather than the play
													// method used elsewhere.
													PlayController.start(null,mRecordV);
													FMApplication.isshowwifibox = true;
													UmengProxy.onEvent("Pop_goplay");
												}
											}).create().show();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
