/*
 * Lists the song files saved in the Migu cache folder and plays them with a single MediaPlayer.
 * onCreate builds the whole view in code. mList and mFiles are filled in the same order, so the
 * position that MiguAdapter passes to play or pause indexes both lists. mPrepared records which
 * file the player currently holds, so pausing and pressing play again resumes instead of
 * reloading. onDestroy releases the player.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrivan.migumusiclist.MResource;
import com.lanrivan.migumusiclist.MiguAdapter;
import com.lanrivan.migumusiclist.MiguFileCacheUtils;
import com.lanrivan.migumusiclist.MiguListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我的咪咕下载：列出 MiguDownloadManager 存下的歌曲文件，点按钮播放本地文件。
 */
public class MiGuDownloadActivity extends Activity implements MiguAdapter.Callback {

	/**
	 * Display rows, one per file. Entry i always describes the file at index i of mFiles.
	 */
	private final List<MiguListItem> mList = new ArrayList<MiguListItem>();
	private final List<File> mFiles = new ArrayList<File>();
	private MiguAdapter mAdapter;
	private MediaPlayer mMediaPlayer;
	/** 播放器里已准备好的那一首，暂停后再点同一首接着播 */
	private int mPrepared = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which happens at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = getResources().getDisplayMetrics().density;

		LinearLayout main = new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("我的咪咕下载");
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		title.setGravity(Gravity.CENTER);
		// The color is looked up by name, so the app must define a color resource called
		// migu_title_bg.
		title.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "migu_title_bg")));
		// 60 dp is converted to pixels. At density 2.0 this gives 120 px.
		main.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, (int) (60 * density));

		File[] files = MiguFileCacheUtils.getCacheDir(this).listFiles();
		if (files != null) {
			// Sorting the File objects by path gives a stable alphabetical order.
			Arrays.sort(files);
			for (File file : files) {
				// Subdirectories are skipped, so only regular files get a row.
				if (file.isFile()) {
					MiguListItem item = new MiguListItem();
					item.setSongName(file.getName());
					// The file size is shown in the artist slot. For example, 5,242,880 bytes /
					// 1,048,576 gives "5.00MB".
					item.setSongAuthor(String.format("%.2fMB", file.length() / 1048576f));
					mList.add(item);
					mFiles.add(file);
				}
			}
		}
		if (mList.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText("还没有下载的歌曲");
			empty.setGravity(Gravity.CENTER);
			main.addView(empty, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			ListView listView = new ListView(this);
			mAdapter = new MiguAdapter(this, mList, this);
			listView.setAdapter(mAdapter);
			main.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		setContentView(main);
	}

	@Override
	public void play(int position) {
		// Clearing every flag first means at most one row shows as playing. If playback fails,
		// none does.
		for (MiguListItem item : mList) {
			item.setPlaying(false);
		}
		try {
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			// Pressing play on the file already prepared skips reset and prepare, so playback
			// resumes from where it was paused.
			if (position != mPrepared) {
				// Cleared before reset, so if setDataSource or prepare throws, no position is
				// marked prepared and the next press tries again.
				mPrepared = -1;
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(mFiles.get(position).getPath());
				// prepare is synchronous, so start can follow directly.
				mMediaPlayer.prepare();
				mPrepared = position;
			}
			mMediaPlayer.start();
			mList.get(position).setPlaying(true);
		} catch (Exception e) {
			Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void pause(int position) {
		// pause is called only while the player is actually playing.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		mList.get(position).setPlaying(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			// release frees the player's native resources. The field is set to null so no later
			// call uses a released player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
