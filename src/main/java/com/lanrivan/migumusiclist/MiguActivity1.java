/*
 * Shows one chart's songs and lets the user play previews of them. onCreate builds the views in
 * code, reads the chart id from the launching Intent, shows a blocking dialog and starts
 * InitThread, which sets up the SDK environment and posts the result to UIHandler as message 0. If
 * that result parses with code 0, UIHandler queries the chart on another thread and receives the
 * songs as message 11, which fills mList and attaches a MiguAdapter wired to mCallback. A row's
 * play button fetches a preview URL off the main thread, and mHandler passes it to the single
 * shared MediaPlayer, whose listeners clear the rows' playing flags when playback ends or fails.
 */
package com.lanrivan.migumusiclist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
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

public class MiguActivity1 extends Activity {
	
	/**
	 * Extra key written by getIntent(Context, String) and read back in initData, so the two must
	 * stay in step.
	 */
	private static final String KEY_ID = "id";
	/**
	 * Rows behind the adapter; message 11 appends to it, and item clicks index it with position -
	 * 1 because of the header view.
	 */
	private List<MiguListItem> mList = new ArrayList<MiguListItem>();
	private ProgressDialog dialog;
	private ListView mListView;
	private MiguAdapter mAdapter;
	private LinearLayout mMainLayout;
	/**
	 * Built during field initialization, so it is bound to the main looper; worker threads post to
	 * it to reach the UI.
	 */
	private UIHandler mUIHandler = new UIHandler();
	/**
	 * Null means no progress dialog is showing; showProgressBar and hideProgressBar test this so
	 * that repeated calls do nothing.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * One player for all rows, so only one preview can sound at a time; onDestroy releases it and
	 * sets it to null.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private String listId = "";
	
	/**
	 * Callers should start this activity through this factory so that initData finds the chart id.
	 */
	public static Intent getIntent(Context activity, String id) {
		Intent intent = new Intent(activity, MiguActivity1.class);
		intent.putExtra(KEY_ID, id);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// initUI must run before setContentView because it creates mMainLayout, and initData must
		// run before the init thread so that listId is set when message 0 starts the chart query.
		InitCmmInterface.initSDK(this);
		initUI();
		initData();
		setContentView(mMainLayout);
		MiguPreferenceUtils.load(this);
		dialog = ProgressDialog.show(this, null, "请稍候……", true, false);
		new Thread(new InitThread()).start();
	}

	/**
	 * Posts to mUIHandler, so worker threads such as the one started in play can call it.
	 */
	void showProgressBar(final String msg) {
        mUIHandler.post (new Runnable()
        {
            @Override
			public void run() {
                if (mProgress != null)
                    return;
                mProgress = new ProgressDialog(MiguActivity1.this);
                mProgress.setMessage(msg);
                mProgress.setIndeterminate(false);
                mProgress.setCancelable(false);
                mProgress.show();
            }
        });
    }
	
	void hideProgressBar() {
        mUIHandler.post (new Runnable()
        {
            @Override
			public void run() {
                if (mProgress == null)
                    return;

                mProgress.dismiss();
                mProgress = null;
            }
        });
    }
	
	/**
	 * onCreate wraps it in a plain Thread, so only this run method is used.
	 */
	class InitThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// Waits three seconds before initializing; an interruption is only logged, and
				// initialization goes ahead anyway.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// This gives the thread a message queue. Looper.loop() below blocks until the quit
			// posted just before it runs.
			Looper.prepare();
			// UIHandler case 0 treats a null result as failure and otherwise parses
			// result.toString() as JSON.
			Hashtable<String, String> result = InitCmmInterface.initCmmEnv(MiguActivity1.this);
			Message msg = new Message();
			msg.what = 0;
			msg.obj = result;
			mUIHandler.sendMessage(msg);
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Looper.myLooper().quit();
				}
			});
			Looper.loop();
		}
	}
	
	
	private void initData() {
		// Requires the launching Intent to carry the KEY_ID extra, as getIntent(Context, String)
		// sets it.
		listId = getIntent().getExtras().getString(KEY_ID);
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// 播放错误时回调该方法
				Toast.makeText(MiguActivity1.this, "播放错误！",
								Toast.LENGTH_LONG).show();
				// Resets the player and clears every playing flag so all rows go back to the play
				// icon.
				mMediaPlayer.reset();
				List<MiguListItem> list = mAdapter.getData();
				pausePlaying(list);
				mAdapter.notifyDataSetChanged();
				// return true，表示自行处理错误
				// return false，表示不处理错误，这时onCompletion仍然会被调用
				return false;
			}
		});
		
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Runs after the prepareAsync call in playMusic finishes, so playback starts
				// without any other call.
				mMediaPlayer.start();
			}
		});
		
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clears every row's flag so the finished row shows the play icon again.
				pausePlaying(mAdapter.getData());
				mAdapter.notifyDataSetChanged();
			}
		});
		
		Log.d("tag", "listId result = "+ listId.toString());
	}
	
	private void initUI() {
		mListView = new ListView(this);
		mListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		mListView.setDividerHeight(1);
		mListView.setDivider(getResources().getDrawable(MResource.getIdByName(MiguActivity1.this, "drawable", "migu_divider")));
		LinearLayout header = new LinearLayout(this);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				dip2px(1)));
		header.setOrientation(LinearLayout.HORIZONTAL);

		Button top30 = new Button(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1;
		top30.setLayoutParams(layoutParams);
		top30.setText("30元音乐包月");
		top30.setTextSize(18);
		top30.setBackgroundColor(getResources().getColor(MResource.getIdByName(MiguActivity1.this, "color", "migu_item_down_bg")));
		top30.setGravity(Gravity.CENTER);
		top30.setTextColor(getResources().getColor(MResource.getIdByName(MiguActivity1.this, "color", "migu_title_bg")));
		top30.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCPMonth();
			}
		});
		
		View divider = new View(this);
		divider.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
		divider.setBackgroundColor(Color.WHITE);
		
		Button openRing = new Button(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		openRing.setLayoutParams(lp);
		openRing.setText("开通彩铃");
		openRing.setTextSize(18);
		openRing.setBackgroundColor(getResources().getColor(MResource.getIdByName(MiguActivity1.this, "color", "migu_item_down_bg")));
		openRing.setGravity(Gravity.CENTER);
		openRing.setTextColor(getResources().getColor(MResource.getIdByName(MiguActivity1.this, "color", "migu_title_bg")));
		openRing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			  openRing();
			}
		});

		// The header takes ListView position 0, which is why onItemClick skips 0 and subtracts
		// one.
		mListView.addHeaderView(header);
		
		mMainLayout = new LinearLayout(this);
		mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mMainLayout.setOrientation(LinearLayout.VERTICAL);
		mMainLayout.addView(initTitleView());
		mMainLayout.addView(mListView);
	}

	/**
	 * Runs on the main thread: what 0 carries the init result from InitThread, and what 11 carries
	 * the chart response.
	 */
	private class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 初始化
			case 0:
				if (msg.obj == null) {
					Toast.makeText(MiguActivity1.this, "咪咕初始化失败，请稍候再试！",
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				hideProgressBar();
				Log.d("tag", "migu sms init : " + msg.obj);
				JSONObject json = null;
				try {
					json = new JSONObject(msg.obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MiguActivity1.this, "咪咕初始化失败，请稍候再试！",
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				// optInt returns 0 when "code" is missing or not a number, so a response without a
				// code also counts as success.
				int code = json.optInt("code");
				if (code == 0) {
					Toast.makeText(MiguActivity1.this, "咪咕初始化成功！",
							Toast.LENGTH_SHORT).show();
					MiguPreferenceUtils.setMiguInit(true);
					
					// Queries the chart off the main thread with listId and the arguments 1 and
					// 30, then posts the response, which may be null, back as message 11.
					new Thread() {
						public void run() {
							MusicListRsp rsp = MusicQueryInterface
									.getMusicsByChartId(MiguActivity1.this,
											listId, 1, 30);
							mUIHandler
									.obtainMessage(
											11, rsp)
									.sendToTarget();
						}
					}.start();
				} else {
					Toast.makeText(MiguActivity1.this, "咪咕初始化失败，请稍候再试！",
							Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			// 获取歌曲列表
			case 11:
				if(dialog!= null)
					dialog.dismiss();
				if(msg.obj == null){
					hideProgressBar();
					Toast.makeText(MiguActivity1.this, "没有歌曲信息", Toast.LENGTH_SHORT).show();
					return;
				}
				MusicListRsp chartListRsp = (MusicListRsp) msg.obj;
				// Adds to the existing mList; when there are no songs, mList is replaced with an
				// empty list.
				if(chartListRsp != null && chartListRsp.getMusics().size()>0){
					for (MusicInfo info : chartListRsp.getMusics()) {
						MiguListItem item = new MiguListItem();
						item.setMusicId(info.getMusicId());
						item.setSongName(info.getSongName());
						item.setSongAuthor(info.getSingerName());
						mList.add(item);
					}
				}else{
					mList = new ArrayList<MiguListItem>();
				}
				
				if(dialog!= null)
					dialog.dismiss();
				
				// The adapter holds mList itself, so getData() and onItemClick read the same list.
				mAdapter = new MiguAdapter(MiguActivity1.this, mList, mCallback);
				mListView.setAdapter(mAdapter);
			
				// 设置Item点击事件，点击弹出对话框
				mListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (position == 0) {
									// 点击头部View不会弹出对话框，并返回
									return;
								}
								// Example: tapping the first song gives position 1, which maps to
								// mList index 0.
								MiguListItem item = mList.get(position - 1);
								MiguAlertPopupWindow.getInstance(MiguActivity1.this).setSongName(item.getSongName());
								MiguAlertPopupWindow.getInstance(MiguActivity1.this).setSongId(item.getMusicId());
								MiguAlertPopupWindow.getInstance(MiguActivity1.this).show();
							}
						});
				
				break;

			}
		}
	}
	
	/**
	 * Only clears the flags; it neither stops nor resets the player.
	 */
	private void pausePlaying(List<MiguListItem> list) {
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setPlaying(false);
		}
	}
	
	
	/**
	 * The positions passed in come from MiguAdapter.getView, so they index the adapter's list
	 * directly, with no header offset.
	 */
	private MiguAdapter.Callback mCallback = new MiguAdapter.Callback() {

		@Override
		public void play(final int position) {
			Log.d("tag", "play position = " + position);
			List<MiguListItem> list = mAdapter.getData();
			pausePlaying(list);
			// Clears the other rows first so that only this row shows the pause icon while its URL
			// is fetched.
			list.get(position).setPlaying(true);
			mAdapter.notifyDataSetChanged();
			
			new Thread(){
				public void run() {
					Log.e("tag", "start getring per listen");
					showProgressBar("正在获取音乐地址，请稍候。。。");
					DownloadResult result = VibrateRingManagerInterface
							.getRingPrelisten(MiguActivity1.this, mAdapter.getData().get(position).getMusicId());
					// Hands the result to mHandler on the main thread, because MediaPlayer and
					// dialog work happens there.
					mHandler.obtainMessage(0, result).sendToTarget();
				};
			}.start();
		}

		@Override
		public void pause(int position) {
			Log.d("tag", "pause position = " + position);
			List<MiguListItem> list = mAdapter.getData();
			list.get(position).setPlaying(false);
			mAdapter.notifyDataSetChanged();
			// reset() is allowed in every state, also while the preview is still preparing.
			mMediaPlayer.reset();
		}
	};
	
	/**
	 * Main-thread handler for preview lookups; only what 0 is handled.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				hideProgressBar();
				DownloadResult res = (DownloadResult) msg.obj;
				String url = res.getDownUrl();
				// A null or empty URL shows an alert in place of playback.
				if (url == null || url.equals("")) {
					new AlertDialog.Builder(MiguActivity1.this)
					.setTitle("试听歌曲")
					.setMessage("未找到该歌曲")
					.setPositiveButton("确认", null).show();
				} else {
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
				}
				break;
			}
		}
	};
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 and truncating. Example: at density 2.0,
	 * dip2px(60) = (int) 120.5 = 120; at density 1.5, dip2px(45) = (int) 68.0 = 68.
	 */
	public int dip2px(float dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
	
	/**
	 * Stops any current playback and resets to the idle state, since setDataSource is only valid
	 * there, then prepares asynchronously; the OnPreparedListener starts it.
	 */
	private void playMusic(String url) throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		// Null after onDestroy, so a late URL result does nothing.
		if (mMediaPlayer == null) {
			return;
		}
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		mMediaPlayer.reset();
		mMediaPlayer.setDataSource(url);
		mMediaPlayer.prepareAsync();
	}
	
	/**
	 * In dp; dip2px turns it into pixels for the title bar height.
	 */
	private static final float TITLE_HEIGHT = 60;
	private RelativeLayout initTitleView() {
		RelativeLayout titleLayout = new RelativeLayout(this);
		titleLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				dip2px(TITLE_HEIGHT)));
		Log.d("tag", "dip2px(60) = " + dip2px(TITLE_HEIGHT));
		titleLayout.setBackgroundColor(getResources().getColor(MResource.getIdByName(MiguActivity1.this, "color", "migu_title_bg")));

		TextView title = new TextView(this);
		RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The title is centered, and back is added after it so it draws on top at the left edge.
		titleParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.setLayoutParams(titleParam);
		title.setText("咪咕专区");
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		title.setGravity(Gravity.CENTER);

		ImageView back = new ImageView(this);
		RelativeLayout.LayoutParams backParam = new RelativeLayout.LayoutParams(dip2px(45),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		backParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		back.setLayoutParams(backParam);
		back.setPadding(dip2px(8), dip2px(15), 0, dip2px(15));
		Log.d("tag", "dip2px(10) = " + dip2px(10));
		back.setImageResource(MResource.getIdByName(MiguActivity1.this, "drawable", "migu_back"));
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onDestroy();
				finish();
			}
		});
		titleLayout.addView(title);
		titleLayout.addView(back);
		return titleLayout;
	}
	
	private void openRing() {
		
	}
	
	private void openCPMonth() {
	}
	
	/**
	 * The null check means the player release, the preference reset and the SDK exit happen only
	 * on the first call; later calls run only super.onDestroy().
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
			
			MiguPreferenceUtils.setMiguInit(false);
			InitCmmInterface.exitApp(this);
		}
	}
	
}
