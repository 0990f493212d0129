/*
 * Builds a song-list screen entirely in code: a title bar with a back image, and a list with a
 * header row. It reads a chart list id from the launching intent and fetches up to 30 songs on a
 * background thread. Each row can also play a preview of its song. Background threads return
 * results through two main-thread handlers: mUIHandler takes what 0 (init result) and what 11
 * (song list), and mHandler takes what 0 (preview URL). initData must run before the first fetch
 * thread starts, because that thread reads listId. mList, mAdapter, mMediaPlayer and mProgress are
 * shared between the callbacks and the handlers.
 */
package com.lanrivan.migumusiclist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmsc.cmmusic.common.MusicQueryInterface;
import com.cmsc.cmmusic.common.VibrateRingManagerInterface;
import com.cmsc.cmmusic.common.data.DownloadResult;
import com.cmsc.cmmusic.common.data.MusicInfo;
import com.cmsc.cmmusic.common.data.MusicListRsp;
import com.cmsc.cmmusic.init.InitCmmInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咪咕专区页面
 */

public class MiguActivity extends Activity {

	private ListView mListView;//列表
	private LinearLayout mMainLayout;
	
	/** 列表ID的键 */
	private static final String KEY_ID = "id";
	private ProgressDialog dialog;
	private MiguAdapter mAdapter;
	
	/**
	 * Backs the adapter's rows. List position p maps to index p-1, because the header view takes
	 * position 0.
	 */
	private List<MiguListItem> mList = new ArrayList<MiguListItem>();
	
	/**
	 * A Handler built with no Looper argument binds to the thread that creates it, so this one
	 * handles messages on the main thread.
	 */
	private UIHandler mUIHandler = new UIHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initUI();
		initData();
		setContentView(mMainLayout);

		// 初始化获取SharedPreference
		MiguPreferenceUtils.load(this);
		
		// The song query blocks, so it runs off the main thread. Its result, possibly null, is
		// posted as what 11 for UIHandler to render.
		new Thread() {
			public void run() {
				MusicListRsp musicList= MusicQueryInterface.getMusicsByChartId(MiguActivity.this, listId, 1, 30);
				mUIHandler.obtainMessage(11, musicList).sendToTarget();
			}
		}.start();
	}

	// 构建启动咪咕专区页面的Intent，传入列表ID
	public static Intent getIntent(Context activity,String id) {
		Intent intent = new Intent(activity, MiguActivity.class);
		intent.putExtra(KEY_ID, id);
		return intent;
	}
	
	/**
	 * Touched only inside posted runnables, so it changes only on the main thread. Null means no
	 * dialog is showing.
	 */
	private ProgressDialog mProgress = null;		
	void showProgressBar(final String msg) {
		// Posting lets background threads call this, as the preview thread does. The null check
		// keeps a second call from stacking another dialog, and that second message is ignored.
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgress == null) {
					mProgress = new ProgressDialog(MiguActivity.this);
					mProgress.setMessage(msg);
					mProgress.setIndeterminate(false);
					mProgress.setCancelable(false);
					mProgress.show();
				}
			}
		});
	}

	void hideProgressBar() {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}
			}
		});
	}

	/**
	 * One player is shared by every row's preview. onDestroy sets it to null, which is why later
	 * code checks for null.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	/**
	 * 试听部分
	 */
	private MiguAdapter.Callback mCallback = new MiguAdapter.Callback() {

		@Override
		public void play(final int position) {
			Log.d("tag", "play position = " + position);
			List<MiguListItem> list = mAdapter.getData();
			// Clears every row's playing flag before marking this one, so at most one row shows as
			// playing.
			pausePlaying(list);
			list.get(position).setPlaying(true);
			mAdapter.notifyDataSetChanged();

			// Looking up the preview URL blocks, so it runs here. The progress dialog shown now is
			// hidden by mHandler when the what 0 result arrives.
			new Thread() {
				public void run() {
					Log.e("tag", "start getring per listen");
					showProgressBar("正在获取音乐地址，请稍候。。。");
					DownloadResult result = VibrateRingManagerInterface.getRingPrelisten(MiguActivity.this, mAdapter.getData().get(position).getMusicId());
					mHandler.obtainMessage(0, result).sendToTarget();
				}
			}.start();
		}

		@Override
		public void pause(int position) {
			Log.d("tag", "pause position = " + position);
			List<MiguListItem> list = mAdapter.getData();
			// reset() stops playback and returns the player to its idle state, so the next
			// setDataSource call is allowed.
			list.get(position).setPlaying(false);
			mAdapter.notifyDataSetChanged();

			if (mMediaPlayer != null)
				mMediaPlayer.reset();
		}
	};
	
	/**
	 * Field-initialised on the main thread, so playMusic and the dialogs run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				hideProgressBar();

				// get prelisten 
				DownloadResult res = (DownloadResult) msg.obj;
				String url = res.getDownUrl();
				// A null or empty URL shows a not-found dialog and skips playback entirely.
				if (url == null || url.equals("")) {
					new AlertDialog.Builder(MiguActivity.this)
							.setTitle("试听歌曲")
							.setMessage("未找到该歌曲")
							.setPositiveButton("确认",null).show();
					break;
				}

				// Exceptions from setDataSource or prepareAsync are only printed. No dialog or row
				// reset follows.
				try {
					playMusic(url);
					Log.d("tag", "music is satarted");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Stays empty until initData copies the id from the intent.
	 */
	private String listId = "";
	private void initData() {
		// The launch intent must carry extras, as the static getIntent builder provides; otherwise
		// getExtras() returns null here.
		listId = getIntent().getExtras().getString(KEY_ID);
		mMediaPlayer.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(MiguActivity.this, "播放错误！", Toast.LENGTH_LONG).show();
				mMediaPlayer.reset();
				List<MiguListItem> list = mAdapter.getData();
				pausePlaying(list);
				mAdapter.notifyDataSetChanged();
				return false;
			}
		});
		mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts here and not in playMusic, because prepareAsync returns before
				// the source is ready.
				mMediaPlayer.start();
			}
		});
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				pausePlaying(mAdapter.getData());
				mAdapter.notifyDataSetChanged();
			}
		});
		Log.d("tag", "listId result = " + listId.toString());
	}

	private void initUI() {
		mListView = new ListView(this);
		mListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.MATCH_PARENT));
		mListView.setDividerHeight(1);
		// Drawables and colours are looked up by resource name through MResource rather than
		// through generated ids.
		mListView.setDivider(getResources().getDrawable(MResource.getIdByName(MiguActivity.this, "drawable", "migu_divider")));
		
		LinearLayout header = new LinearLayout(this);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,dip2px(1)));
		header.setOrientation(LinearLayout.HORIZONTAL);

		Button monthButton = new Button(this);
		// A width of 0 with weight 1 on each button makes the buttons split the row's width
		// equally.
		LinearLayout.LayoutParams paramsMonthButton = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
		paramsMonthButton.weight = 1;
		monthButton.setLayoutParams(paramsMonthButton);
		monthButton.setText("30元音乐包月");
		monthButton.setTextSize(18);
		monthButton.setBackgroundColor(getResources().getColor(MResource.getIdByName(MiguActivity.this, "color", "migu_item_down_bg")));
		monthButton.setGravity(Gravity.CENTER);
		monthButton.setTextColor(getResources().getColor(MResource.getIdByName(MiguActivity.this, "color", "migu_title_bg")));
		monthButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openCPMonth();
			}
		});

		View division = new View(this);
		division.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
		division.setBackgroundColor(Color.WHITE);
		
		Button ringButton = new Button(this);
		LinearLayout.LayoutParams paramsRingButton = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
		paramsRingButton.weight = 1;
		ringButton.setLayoutParams(paramsRingButton);
		ringButton.setText("开通彩铃");
		ringButton.setTextSize(18);
		ringButton.setBackgroundColor(getResources().getColor(MResource.getIdByName(MiguActivity.this, "color", "migu_item_down_bg")));
		ringButton.setGravity(Gravity.CENTER);
		ringButton.setTextColor(getResources().getColor(MResource.getIdByName(MiguActivity.this, "color", "migu_title_bg")));
		ringButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openRing();
			}
		});
		
		// Adds the header before any adapter is set, since setAdapter happens later, in the what
		// 11 handler. The header shifts every row's list position up by one.
		mListView.addHeaderView(header);
		
		mMainLayout = new LinearLayout(this);
		mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		mMainLayout.setOrientation(LinearLayout.VERTICAL);
		// The vertical layout puts the title bar on top and gives the list the remaining space.
		mMainLayout.addView(initTitleView());
		mMainLayout.addView(mListView);

	
	}

	private RelativeLayout initTitleView() {
		RelativeLayout titleLayout = new RelativeLayout(this);
		// Height is converted from dp, for example 60 dp at density 1.5 gives 90 px.
		titleLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dip2px(60)));
		Log.d("tag", "dip2px(60) = " + dip2px(60));
		titleLayout.setBackgroundColor(getResources().getColor(MResource.getIdByName(MiguActivity.this, "color", "migu_title_bg")));
		
		TextView title = new TextView(this);
		RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		titleParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.setLayoutParams(titleParam);
		title.setText("咪咕专区");
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		title.setGravity(Gravity.CENTER);
		
		ImageView back = new ImageView(this);
		RelativeLayout.LayoutParams backParam = new RelativeLayout.LayoutParams(dip2px(45),LinearLayout.LayoutParams.MATCH_PARENT);
		backParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back.setLayoutParams(backParam);
		back.setPadding(dip2px(8), dip2px(15), 0, dip2px(15));
		Log.d("tag", "dip2px(10) = " + dip2px(10));
		back.setImageResource(MResource.getIdByName(MiguActivity.this, "drawable", "migu_back"));
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Releases the media player at once through onDestroy, then closes the screen.
				onDestroy();
				finish();
			}
		});
		
		titleLayout.addView(title);
		titleLayout.addView(back);
		return titleLayout;
	}
	
	/**
	 * Changes only the item flags. Callers must call notifyDataSetChanged for the rows to redraw.
	 */
	private void pausePlaying(List<MiguListItem> list) {
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setPlaying(false);
		}
	}
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 1 dp at density 2.0
	 * gives 2.5, which becomes 2, and 45 dp at 1.5 gives 68.0, which becomes 68.
	 */
	public int dip2px(float dipValue) {  
		final float scale = getResources().getDisplayMetrics().density;  
		return (int) (dipValue * scale + 0.5f);  
	}
	
	private void playMusic(String url) throws IllegalArgumentException,SecurityException, IllegalStateException, IOException {
		if (mMediaPlayer == null)
			return;
		// A player that has already been used must be reset to idle before setDataSource, and
		// stopping first ends any current preview.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.reset();
		mMediaPlayer.setDataSource(url);
		mMediaPlayer.prepareAsync();
		//播放MediaPlayer.start()放到回调函数setOnPreparedListener中
		
	}
	
	private void openRing() {
	}
	
	private void openCPMonth() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing and then nulling the player makes the later null checks in pause and playMusic
		// skip it.
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	/**休眠初始化的线程*/
	class InitThread extends Thread{

		/**
		 * Waits three seconds, prepares a Looper for this thread, runs the environment init and
		 * posts its result to UIHandler as what 0. Looper.loop() then keeps this thread processing
		 * its own queue.
		 */
		@Override
		public void run() {
			super.run();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Looper.prepare();

			Hashtable<String, String> initResult = InitCmmInterface.initCmmEnv(MiguActivity.this);
			Message message = new Message();
			message.what = 0;
			message.obj = initResult;
			mUIHandler.sendMessage(message);
			Looper.loop();
		}
	}
	
	private class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				// A null init result counts as failure and closes the screen.
				if (msg.obj == null) {
					Toast.makeText(MiguActivity.this, "咪咕初始化失败，请稍候再试！", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if (dialog != null)
						dialog.dismiss();
					hideProgressBar();
					Log.d("tag", "migu sms init : " + msg.obj);
					JSONObject json = null;
					try {
						// The result's toString() is parsed as JSON, and its code field decides
						// between success and failure.
						json = new JSONObject(msg.obj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int code = json.optInt("code");
					//code值的说明，成功返回0，其他值均为失败
					if (code != 0) {
						Toast.makeText(MiguActivity.this, "咪咕初始化失败，请稍候再试！", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(MiguActivity.this, "咪咕初始化成功！", Toast.LENGTH_SHORT).show();
						
						// Records the successful init, then starts the same song query as
						// onCreate, whose result also arrives as what 11.
						MiguPreferenceUtils.setMiguInit(true);
						new Thread() {
							public void run() {
								MusicListRsp musicList= MusicQueryInterface.getMusicsByChartId(MiguActivity.this, listId, 1, 30);
								mUIHandler.obtainMessage(11, musicList).sendToTarget();
							};
						}.start();
					}
				}
				break;
			case 11:
				if (dialog != null)
					dialog.dismiss();
				// With no result at all, the list gets no adapter and only a toast is shown.
				if (msg.obj == null) {
					hideProgressBar();
					Toast.makeText(MiguActivity.this, "没有歌曲信息", Toast.LENGTH_SHORT).show();
				} else {
					MusicListRsp musicListRsp= null;
					
					musicListRsp = (MusicListRsp) msg.obj;
					// Songs are appended to mList, so a second what 11 delivery adds rows after
					// the existing ones. An empty response replaces mList with a fresh empty list.
					if(musicListRsp != null && musicListRsp.getMusics().size() > 0){
						for(MusicInfo info : musicListRsp.getMusics()){
							MiguListItem item = new MiguListItem();
							item.setMusicId(info.getMusicId());
							item.setSongName(info.getSongName());
							item.setSongAuthor(info.getSingerName());
							mList.add(item);
						}
					}else{
						mList = new ArrayList<MiguListItem>();
					}
					
					if (dialog != null)
						dialog.dismiss();
					// A new adapter is built on each delivery, bound to the current mList and to
					// the preview callback.
					mAdapter = new MiguAdapter(MiguActivity.this, mList, mCallback);
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Position 0 is the header and is ignored. Position 3, for example,
							// opens the song at mList index 2.
							if(position != 0){
								MiguListItem item = mList.get(position-1);
								// The popup is reached through getInstance each time. It is
								// dismissed before the song is set, so it reopens showing the
								// clicked song.
								MiguAlertPopupWindow.getInstance(MiguActivity.this).dismiss();
								MiguAlertPopupWindow.getInstance(MiguActivity.this).setSongName(item.getSongName());
								MiguAlertPopupWindow.getInstance(MiguActivity.this).setSongId(item.getMusicId());
								MiguAlertPopupWindow.getInstance(MiguActivity.this).show();
							}
						}
					});
				}
				break;
			}
		}
	}
}
