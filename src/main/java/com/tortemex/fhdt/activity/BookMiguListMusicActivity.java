/*
 * Shows a fixed list of eleven tracks, plays a short preview of one track at a time through a
 * single shared MediaPlayer, and opens a popup for the track the user taps. onCreate builds the
 * views, then initData shows a blocking dialog, wires the player listeners and builds the list on
 * a worker thread, which posts it to mUIHandler; that handler installs the adapter. Tapping play
 * marks the item, fetches a preview URL on a worker thread and posts it to mHandler, which calls
 * playMusic; the prepared listener then starts playback. The error and completion listeners clear
 * the playing flags. mUIHandler also takes the result of environment init, where code 0 or 5
 * counts as success.
 */
package com.tortemex.fhdt.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cmsc.cmmusic.common.VibrateRingManagerInterface;
import com.cmsc.cmmusic.common.data.DownloadResult;
import com.cmsc.cmmusic.init.InitCmmInterface;
import com.lanrivan.migumusiclist.MiguAdapter;
import com.lanrivan.migumusiclist.MiguListItem;
import com.lanrivan.migumusiclist.MiguPreferenceUtils;
import com.tortemex.fhdt.DebugLog;
import com.tortemex.fhdt.util.GsonUtils;
import com.tortemex.fhdthy.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMiguListMusicActivity extends BookMiguBaseActivity {

	// Message codes; mHandler and mUIHandler each use their own set
	private static final int msg_getMusicUrl = 0;
	private static final int msg_initCmmEnv = 0;
	private static final int msg_getMusic = 11;

	/**
	 * The one player every preview goes through; onDestroy releases it and sets it to null, and
	 * playMusic checks for null because handler messages can still arrive after that.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private List<MiguListItem> mMusicList = new ArrayList<MiguListItem>();
	private ImageView mImgBack;
	/**
	 * Created while the activity is constructed on the main thread, so it binds to the main
	 * looper; posts from worker threads run on the UI thread.
	 */
	private UIHandler mUIHandler = new UIHandler();
	private ListView mListView;
	private MiguAdapter mAdapter;
	/**
	 * dialog is the blocking dialog shown while the list loads; mProgress is the URL-fetch dialog,
	 * and null means none is showing.
	 */
	private ProgressDialog dialog;
	private ProgressDialog mProgress;
	private LinearLayout mLayoutMain;
	private static final String KEY_ID = "id";
	private String serviceId = "";

	/**
	 * Static helper that starts this screen with the id extra; its parameter list differs from
	 * Activity.getIntent(), so initData still calls the instance method.
	 */
	public static void getIntent(Context activity, String id) {
		Intent intent = new Intent(activity, BookMiguListMusicActivity.class);
		intent.putExtra(KEY_ID, id);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_book_migu_music_list);
		initUI();
		initData();
		MiguPreferenceUtils.load(this);
	}

	private void initUI() {
		mLayoutMain = (LinearLayout) findViewById(R.id.ll_layout_main);
		mListView = (ListView) findViewById(R.id.lv_music);
		mImgBack = (ImageView) findViewById(R.id.book_detail_back);

		mImgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData() {
		dialog = ProgressDialog.show(this, null, "请稍候……", true, false);
		// Precondition: the launching intent carries extras, as the static helper ensures; without
		// them getExtras() returns null and this throws.
		serviceId = getIntent().getExtras().getString(KEY_ID);

		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false makes MediaPlayer also call the completion listener, so the
				// flags are cleared a second time, which changes nothing.
				Toast.makeText(BookMiguListMusicActivity.this, "播放错误！",
						Toast.LENGTH_LONG).show();
				mMediaPlayer.reset();
				List<MiguListItem> musicList = mAdapter.getData();
				pausePlaying(musicList);
				mAdapter.notifyDataSetChanged();
				return false;
			}
		});

		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// playMusic prepares asynchronously, so this fires once the stream is ready.
				mMediaPlayer.start();
			}
		});

		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				List<MiguListItem> musicList = mAdapter.getData();
				pausePlaying(musicList);
				mAdapter.notifyDataSetChanged();
			}
		});

		DebugLog.v(TAG, "listId result = " + serviceId.toString());

		// Builds the list off the main thread; the list object goes to mUIHandler as msg.obj.
		new Thread() {
			@Override
			public void run() {
				ArrayList<MiguListItem> startServiceResult = new ArrayList<MiguListItem>();
				addMusicInfo(startServiceResult);
				mUIHandler.obtainMessage(msg_getMusic, startServiceResult)
						.sendToTarget();
			}
		}.start();
	}

	/**
	 * Posts to the UI thread so worker threads can call it; if a dialog is already showing, no new
	 * one is made and msg is ignored.
	 */
	void showProgressBar(final String msg) {
		mUIHandler.post(new Runnable() {

			@Override
			public void run() {
				if (null == mProgress) {
					mProgress = new ProgressDialog(BookMiguListMusicActivity.this);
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
				if (null != mProgress) {
					mProgress.dismiss();
					mProgress = null;
				}
			}
		});
	}

	/**
	 * Clears the list first, so calling it again does not add duplicates; a null list is left
	 * alone. The order is fixed, with ids counting down from the first item to the last.
	 */
	private void addMusicInfo(List<MiguListItem> musicList) {
		if (musicList != null) {
			musicList.clear();
			MiguListItem item1 = new MiguListItem();
			item1.setMusicId("69549200011");
			item1.setSongName("昨夜的雨");
			item1.setSongAuthor("姚贝娜");
			MiguListItem item2 = new MiguListItem();
			item2.setMusicId("69549200010");
			item2.setSongName("一笔勾销");
			item2.setSongAuthor("姚贝娜");
			MiguListItem item3 = new MiguListItem();
			item3.setMusicId("69549200009");
			item3.setSongName("雾");
			item3.setSongAuthor("姚贝娜");
			MiguListItem item4 = new MiguListItem();
			item4.setMusicId("69549200008");
			item4.setSongName("无奈的四季");
			item4.setSongAuthor("姚贝娜");
			MiguListItem item5 = new MiguListItem();
			item5.setMusicId("69549200007");
			item5.setSongName("所以才");
			item5.setSongAuthor("姚贝娜");
			MiguListItem item6 = new MiguListItem();
			item6.setMusicId("69549200006");
			item6.setSongName("念你");
			item6.setSongAuthor("姚贝娜");
			MiguListItem item7 = new MiguListItem();
			item7.setMusicId("69549200005");
			item7.setSongName("你真酷");
			item7.setSongAuthor("姚贝娜");
			MiguListItem item8 = new MiguListItem();
			item8.setMusicId("69549200004");
			item8.setSongName("靠自己");
			item8.setSongAuthor("姚贝娜");
			MiguListItem item9 = new MiguListItem();
			item9.setMusicId("69549200003");
			item9.setSongName("开瓶");
			item9.setSongAuthor("姚贝娜");
			MiguListItem item10 = new MiguListItem();
			item10.setMusicId("69549200002");
			item10.setSongName("慈恩");
			item10.setSongAuthor("姚贝娜");
			MiguListItem item11 = new MiguListItem();
			item11.setMusicId("69549200001");
			item11.setSongName("坦诚");
			item11.setSongAuthor("姚贝娜");
			musicList.add(item1);
			musicList.add(item2);
			musicList.add(item3);
			musicList.add(item4);
			musicList.add(item5);
			musicList.add(item6);
			musicList.add(item7);
			musicList.add(item8);
			musicList.add(item9);
			musicList.add(item10);
			musicList.add(item11);
		}
	}

	private MiguAdapter.Callback mCallback = new MiguAdapter.Callback() {
		@Override
		public void play(final int position) {
			// pausePlaying first clears every flag, so at most one row shows as playing; the
			// chosen row is marked before its URL is known.
			final int i = position;
			DebugLog.v(TAG, "play position = " + i);
			List<MiguListItem> musicList = mAdapter.getData();
			pausePlaying(musicList);
			MiguListItem item = musicList.get(i);
			item.setPlaying(true);
			mAdapter.notifyDataSetChanged();
			new Thread() {
				@Override
				public void run() {
					DebugLog.v(TAG, "start getRingPrelisten");
					showProgressBar("正在获取音乐地址，请稍候。。。");
					// Blocking library call, kept off the main thread; its DownloadResult is
					// handed to mHandler for the UI thread.
					DownloadResult result = VibrateRingManagerInterface
							.getRingPrelisten(
									BookMiguListMusicActivity.this,
									mAdapter.getData()
											.get(i).getMusicId());
					mHandler.obtainMessage(msg_getMusicUrl, result).sendToTarget();
				}
			}.start();
		}

		@Override
		public void pause(int position) {
			DebugLog.v(TAG, "pause position = " + position);
			List<MiguListItem> musicList = mAdapter.getData();
			MiguListItem item = musicList.get(position);
			item.setPlaying(false);
			mAdapter.notifyDataSetChanged();

			// reset() returns the player to the idle state and stops any stream; playMusic will
			// set the next source.
			mMediaPlayer.reset();
		}
	};

	private Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msg_getMusicUrl:
				// The fetch dialog is hidden whether or not a URL came back.
				hideProgressBar();
				DownloadResult res = (DownloadResult) msg.obj;
				// 获取下载地址;
				String url = res.getDownUrl();
				// A null or empty URL shows a "not found" alert instead of playing.
				if (url != null && !url.equals("")) {
					try {
						playMusic(url);
						DebugLog.v(TAG, "music is satarted");
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					new AlertDialog.Builder(BookMiguListMusicActivity.this)
							.setTitle("试听歌曲").setMessage("未找到该歌曲")
							.setPositiveButton("确认", null).show();
				}
			}
		}
	};

	private class UIHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// mAdapter is null until this branch runs; the player only starts through adapter
			// callbacks, so the player listeners that use mAdapter run after it is set.
			case msg_getMusic:
				if (msg.obj == null) {
					hideProgressBar();
					Toast.makeText(BookMiguListMusicActivity.this, "没有歌曲信息",
							Toast.LENGTH_SHORT).show();
				} else {
					mMusicList = (ArrayList<MiguListItem>) msg.obj;
					if (dialog != null)
						dialog.dismiss();

					mAdapter = new MiguAdapter(BookMiguListMusicActivity.this,
							mMusicList, mCallback);
					mListView.setAdapter(mAdapter);
					// Each tap sets up the shared popup instance with the song name, song id,
					// serviceId and mUIHandler, so the popup can send messages back, then shows
					// it.
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							MiguListItem item = mMusicList.get(position);
							MiguPopupWindow
									.getInstance(BookMiguListMusicActivity.this)
									.setSongName(item.getSongName());
							MiguPopupWindow
									.getInstance(BookMiguListMusicActivity.this)
									.setSongId(item.getMusicId());
							MiguPopupWindow
									.getInstance(BookMiguListMusicActivity.this)
									.setServiceId(serviceId);
							MiguPopupWindow
									.getInstance(BookMiguListMusicActivity.this)
									.setHandler(mUIHandler);
							MiguPopupWindow
									.getInstance(BookMiguListMusicActivity.this)
									.show();
						}
					});
				}
				break;

			// msg.obj is the init result; null means init failed and the screen closes.
			case msg_initCmmEnv:
				if (null == msg.obj) {
					Toast.makeText(BookMiguListMusicActivity.this,
							"咪咕初始化失败，请稍候再试！", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					if (dialog != null)
						dialog.dismiss();
					hideProgressBar();

					DebugLog.v(TAG, "migu sms init : " + msg.obj);
					JSONObject json = null;
					try {
						json = new JSONObject(msg.obj.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// optInt returns 0 when the key is missing, so a result without "code" counts
					// as success; code 5 is also accepted and sets the init flag, while code 3,
					// for example, closes the screen.
					int code = json.optInt("code");
					if (code != 0 && code != 5) {
						Toast.makeText(BookMiguListMusicActivity.this,
								"咪咕初始化失败，请稍候再试！", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(BookMiguListMusicActivity.this,
								"咪咕初始化成功！", Toast.LENGTH_SHORT).show();
						MiguPreferenceUtils.setMiguInit(true);
					}
				}
				break;

			}
		}
	}

	/**
	 * 停止正在播放的列表项
	 * 
	 * @param musicList
	 */
	private void pausePlaying(List<MiguListItem> musicList) {
		// This only clears flags. The player is reset elsewhere.
		for (int i = 0; i < musicList.size(); i++) {
			musicList.get(i).setPlaying(false);
		}
	}

	/**
	 * Stops any current stream, resets to idle (setDataSource is only legal there), sets the URL
	 * and prepares in the background; onPrepared starts playback.
	 */
	private void playMusic(String url) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		if (mMediaPlayer == null) {
			return;
		}
		if (mMediaPlayer.isPlaying()) {
			DebugLog.v(TAG, "mMediaPlayer isPlaying");
			mMediaPlayer.stop();
		} else {
			DebugLog.v(TAG, "mMediaPlayer is not Playing");
		}
		mMediaPlayer.reset();
		mMediaPlayer.setDataSource(url);
		mMediaPlayer.prepareAsync();
	}

	private void openRing() {
	}

	private void openCPMonth() {
	}

	/**
	 * Stops and releases the player's native resources; setting the field to null makes later
	 * playMusic calls return early.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();

			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Waits three seconds, gives this thread a Looper so code run on it can create Handlers, runs
	 * environment init, and sends the Hashtable to mUIHandler as msg_initCmmEnv. Looper.loop()
	 * then blocks this thread until its looper quits.
	 */
	class InitCmmEnvThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Looper.prepare();
			Hashtable<String, String> envs = InitCmmInterface
					.initCmmEnv(BookMiguListMusicActivity.this);
			DebugLog.v(TAG, "initCmmEnv Hashtable" + GsonUtils.toJson(envs));
			Message m = new Message();
			m.what = msg_initCmmEnv;
			m.obj = envs;
			mUIHandler.sendMessage(m);

			Looper.loop();
		}
	}
}
