/*
 * Queues audio downloads: download inserts rows through DownloadAction, and onAdded broadcasts and
 * submits a DownloadTask to a single daemon thread. Pause, resume and remove only change the row;
 * the task notices because every write it makes requires the row to still be pending or running,
 * and a zero-row update becomes a StopRequestException with the paused status. run reads the row,
 * fetch streams the HTTP body to the file while reportProgress records progress, and run then
 * writes and broadcasts the outcome.
 */
package com.tortemex.fhdt.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.AudioStream;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.DownloadAudio;
import com.tortemex.fhdt.model.DownloadProgram;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.useraction.DownloadAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 音频下载：记录存在 downloads 表（DownloadAction），文件写到 StorageManager 的目录，
 * 一次下载一个（单线程池），暂停或中断后按磁盘上已有的长度用 Range 续传。
 * 状态码沿用表里的原始值：190 等待，192 下载中，193 暂停，200 完成，其余为失败。
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";

	private static final int STATUS_PENDING = 190;
	private static final int STATUS_RUNNING = 192;
	private static final int STATUS_PAUSED = 193;
	private static final int STATUS_SUCCESS = 200;
	private static final int STATUS_UNHANDLED_HTTP_CODE = 494;
	private static final int STATUS_HTTP_DATA_ERROR = 495;
	private static final int STATUS_FILE_ERROR = 492;
	private static final int STATUS_UNKNOWN_ERROR = 491;

	/** 进度写库和广播的最小间隔，写库时顺便发现暂停或删除 */
	private static final long PROGRESS_INTERVAL = 500;

	/** 只匹配等待中或下载中的行，暂停、删除后的行不会被下载线程改写 */
	private static final String ACTIVE_WHERE = "status = ? OR status = ?";
	private static final String[] ACTIVE_ARGS = {String.valueOf(STATUS_PENDING), String.valueOf(STATUS_RUNNING)};

	private static DownloadManager sInstance;

	private final SystemFacade mSystemFacade;
	/**
	 * With one worker thread, queued tasks run one after another; as a daemon it does not keep the
	 * process alive.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});
	private final Context mContext;
	/** 只在下载线程里使用 */
	private StorageManager mStorageManager;

	private DownloadManager(Context context) {
		mContext = context.getApplicationContext();
		mSystemFacade = new RealSystemFacade(mContext);
	}

	public static DownloadManager getInstance() {
		return getInstance(FMApplication.getAppContext());
	}

	private static synchronized DownloadManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadManager(context);
		}
		return sInstance;
	}

	public static class Request {
		/**
		 * onAdded skips a request whose id is still -1 after the insert call.
		 */
		public long id = -1;
		public long mAudioTableId = -1;
		public DemandAudio mAudio;
		public Uri mUri;
		public boolean mRoamingAllowed = true;
		public boolean mMeteredAllowed = true;
		public int mAllowedNetworkTypes = -1;

		public Request(DemandAudio audio) {
			mAudio = audio;
			// With no usable URL, mUri stays null.
			String url = getStreamUrl(audio);
			if (!TextUtils.isEmpty(url)) {
				mUri = Uri.parse(url);
			}
		}
	}

	/**
	 * 按设置里的下载音质选流：0 标准取最小的流，1 高品质取最大的流；没有可选的流时用默认地址。
	 */
	private static String getStreamUrl(DemandAudio audio) {
		boolean high = DictionaryUtils.getInstance().getInt("key_download_stream_select") == 1;
		AudioStream best = null;
		List<AudioStream> streams = audio.getAudiolist();
		if (streams != null) {
			for (AudioStream s : streams) {
				if (s == null || TextUtils.isEmpty(s.getFilePath())) {
					continue;
				}
				// For example, sizes 3, 8 and 5: standard keeps 3 and high quality keeps 8; with
				// equal sizes the earlier stream stays, because the comparison is strict.
				if (best == null || (high ? s.getSize() > best.getSize() : s.getSize() < best.getSize())) {
					best = s;
				}
			}
		}
		return best != null ? best.getFilePath() : audio.getDownloadUrl();
	}

	public static void download(Context context, DemandAudio audio) {
		if (audio == null) {
			return;
		}
		Request req = new Request(audio);
		DownloadAction.addDownloadAudio(req);
		// onAdded runs after the insert so that the task finds the row.
		getInstance(context).onAdded(req.id);
	}

	public static void download(Context context, List<DemandAudio> audios) {
		if (audios == null || audios.size() == 0) {
			return;
		}
		List<Request> requests = new ArrayList<Request>();
		for (DemandAudio audio : audios) {
			if (audio != null) {
				requests.add(new Request(audio));
			}
		}
		// All rows are inserted before any task is queued.
		DownloadAction.batchDownloadAudios(requests);
		DownloadManager dm = getInstance(context);
		for (Request req : requests) {
			dm.onAdded(req.id);
		}
	}

	private void onAdded(long id) {
		if (id == -1) {
			return;
		}
		sendBroadcast("action_add_download", id);
		// A task is queued for each request even while another is downloading; it waits its turn
		// on the single thread.
		mExecutor.execute(new DownloadTask(id));
	}

	public static void pauseDownload(Context context, long id) {
		pauseDownload(context, new long[] {id});
	}

	public static void pauseDownload(Context context, long[] ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("status", STATUS_PAUSED);
		DownloadManager dm = getInstance(context);
		for (long id : ids) {
			// Only pending or running rows are paused, and the broadcast fires only when a row
			// changed; a running task stops at its next progress write.
			if (DownloadAction.update(id, values, ACTIVE_WHERE, ACTIVE_ARGS) > 0) {
				dm.sendBroadcast("update", id);
			}
		}
	}

	public static void resumeDownload(Context context, long id) {
		resumeDownload(context, new long[] {id});
	}

	/**
	 * 只有暂停或失败的行重新排队；等待中、下载中和已完成的行不动。
	 */
	public static void resumeDownload(Context context, long[] ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("status", STATUS_PENDING);
		values.putNull("errorMsg");
		String[] args = {String.valueOf(STATUS_PENDING), String.valueOf(STATUS_RUNNING), String.valueOf(STATUS_SUCCESS)};
		DownloadManager dm = getInstance(context);
		for (long id : ids) {
			// Clearing errorMsg and queuing only when a row changed means a row that is already
			// pending or running never gets a second task.
			if (DownloadAction.update(id, values, "status != ? AND status != ? AND status != ?", args) > 0) {
				dm.sendBroadcast("update", id);
				dm.mExecutor.execute(dm.new DownloadTask(id));
			}
		}
	}

	/**
	 * 删除记录和文件；正在下载的那条在下次写进度时发现行已不在而停止。
	 */
	public static void remove(Context context, long[] ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		DownloadAction.delete(ids);
		DownloadManager dm = getInstance(context);
		for (long id : ids) {
			dm.sendBroadcast("update_delete", id);
		}
	}

	/**
	 * 删除这些节目下已下载完成的音频。
	 */
	public static void removeProgram(Context context, long[] programIds) {
		if (programIds == null || programIds.length == 0) {
			return;
		}
		ArrayList<Long> ids = new ArrayList<Long>();
		for (long pid : programIds) {
			for (DownloadAudio audio : DownloadAction.getDownloadedAudio(pid)) {
				ids.add(audio._id);
			}
		}
		// Unboxes the collected ids for remove; when none are found, remove returns at once.
		long[] array = new long[ids.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = ids.get(i);
		}
		remove(context, array);
	}

	public static ArrayList<DownloadProgram> getDownloadProgram() {
		return DownloadAction.getDownloadProgram();
	}

	public static ArrayList<DownloadAudio> getDownloadAudio(long programId) {
		return DownloadAction.getDownloadedAudio(programId);
	}

	public static ArrayList<DownloadAudio> getDownloadingAudio() {
		return DownloadAction.getDownloadingAudio();
	}

	public static DownloadAudio getDownloadingAudio(long id) {
		return DownloadAction.getDownloadingAudio(id);
	}

	/**
	 * 启动时调用：上次进程里等待或下载中的记录已没有线程在跑，一律置为暂停。
	 */
	public static void initState(Context context) {
		DownloadAction.initPause();
	}

	/**
	 * @return 0 下载中，1 等待，2 暂停，3 完成，4 失败
	 */
	public int translateStatus(int status) {
		// Several raw codes fall into the same UI bucket; anything not listed, including every
		// failure code above, is reported as 4.
		switch (status) {
		case STATUS_RUNNING:
			return 0;
		case STATUS_PENDING:
			return 1;
		case STATUS_PAUSED:
		case 194:
		case 195:
		case 196:
			return 2;
		case STATUS_SUCCESS:
			return 3;
		default:
			return 4;
		}
	}

	public String translateError(int status) {
		switch (status) {
		case 198:
			return "存储空间不足";
		case 199:
			return "存储卡不可用";
		case STATUS_FILE_ERROR:
			return "文件写入失败";
		case STATUS_HTTP_DATA_ERROR:
			return "网络异常，下载中断";
		default:
			return "下载失败";
		}
	}

	/**
	 * Every action sent from here carries just the row id under "_id".
	 */
	private void sendBroadcast(String action, long id) {
		Intent intent = new Intent(action);
		intent.putExtra("_id", id);
		mSystemFacade.sendBroadcast(intent);
	}

	private class DownloadTask implements Runnable {
		private final long mId;

		DownloadTask(long id) {
			mId = id;
		}

		@Override
		public void run() {
			DownloadAudio row = DownloadAction.getDownloadingAudio(mId);
			// 已删除、已暂停或已完成（同一条可能被重复排队）
			if (row == null || row.status != STATUS_PENDING) {
				return;
			}
			// status is set by exactly one outcome: success when fetch returns, the exception's
			// own status, or the unknown-error code.
			int status;
			String error = null;
			try {
				fetch(row);
				status = STATUS_SUCCESS;
			} catch (StopRequestException e) {
				status = e.getFinalStatus();
				error = e.getMessage();
			} catch (Exception e) {
				status = STATUS_UNKNOWN_ERROR;
				error = e.toString();
			}
			// The paused status also covers a deleted row, because the conditioned update fails
			// either way; no final record or broadcast is written then, leaving the row as pause
			// or remove set it.
			if (status == STATUS_PAUSED) {
				// 行被删掉时，下载线程可能又建了文件
				if (DownloadAction.getDownloadingAudio(mId) == null && row.filename != null) {
					new File(row.filename).delete();
				}
				return;
			}
			Log.d(TAG, "download " + mId + " ends with " + status + (error == null ? "" : ": " + error));
			ContentValues values = new ContentValues();
			values.put("status", status);
			values.put("lastmod", mSystemFacade.currentTimeMillis());
			// On success both byte counts become the file length, which also fills in a total the
			// server never sent.
			if (status == STATUS_SUCCESS) {
				values.put("current_bytes", row.currentByte);
				values.put("total_bytes", row.currentByte);
			} else {
				values.put("errorMsg", error);
			}
			// The same condition keeps a pause or delete that raced the end of the download from
			// being overwritten.
			if (DownloadAction.update(mId, values, ACTIVE_WHERE, ACTIVE_ARGS) > 0) {
				Intent intent = new Intent(status == STATUS_SUCCESS ? "update_finish" : "update");
				intent.putExtra("_id", mId);
				intent.putExtra("status", status);
				mSystemFacade.sendBroadcast(intent);
			}
		}

		/**
		 * 下载到 row.filename；文件已有部分时续传。结束时 row.currentByte 为文件长度。
		 */
		private void fetch(DownloadAudio row) throws StopRequestException {
			if (TextUtils.isEmpty(row.uri)) {
				throw new StopRequestException(STATUS_UNKNOWN_ERROR, "no uri");
			}
			if (mStorageManager == null) {
				mStorageManager = new StorageManager(mContext);
			}
			if (TextUtils.isEmpty(row.filename)) {
				// The file is named by row id plus the URL's extension inside the storage
				// directory; for example, row 42 and a path ending in a.m4a give 42.m4a.
				row.filename = new File(mStorageManager.locateDestinationDirectory(), row.id + extension(row.uri)).getPath();
			}
			File file = new File(row.filename);
			// Bytes already on disk set the resume offset.
			long start = file.exists() ? file.length() : 0;
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				conn = (HttpURLConnection) new URL(row.uri).openConnection();
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
				// For example, 1000 bytes on disk sends "bytes=1000-".
				if (start > 0) {
					conn.setRequestProperty("Range", "bytes=" + start + "-");
				}
				int code = conn.getResponseCode();
				if (code == 416 && start > 0) {
					// 磁盘上的文件已是完整的
					row.currentByte = start;
					return;
				}
				// A full body with 200 restarts from zero, and the file is then opened without
				// append below; 206 is accepted only when a range was requested.
				if (code == HttpURLConnection.HTTP_OK) {
					// 服务器不支持断点续传，从头下载
					start = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL || start == 0) {
					// HTTP error codes become the final status as they are; any other code,
					// including 206 to a request without Range, maps to the unhandled-code status.
					throw new StopRequestException(code >= 400 && code < 600 ? code : STATUS_UNHANDLED_HTTP_CODE, "http " + code);
				}
				long length = conn.getContentLength();
				// For example, 1000 bytes on disk and a 4000-byte partial body give a total of
				// 5000; an unknown length gives -1, which skips the final length check.
				long total = length < 0 ? -1 : start + length;
				ContentValues values = new ContentValues();
				values.put("status", STATUS_RUNNING);
				values.put("file_name", row.filename);
				values.put("total_bytes", total);
				values.put("current_bytes", start);
				values.put("lastmod", mSystemFacade.currentTimeMillis());
				// This first conditioned write moves the row from pending to running and stores
				// the file name, so a resumed row reuses the same file.
				if (DownloadAction.update(mId, values, ACTIVE_WHERE, ACTIVE_ARGS) == 0) {
					throw new StopRequestException(STATUS_PAUSED, "paused");
				}
				sendBroadcast("update_total", mId);
				try {
					// Appends only when resuming; a fresh or restarted download truncates the
					// file.
					out = new FileOutputStream(file, start > 0);
				} catch (IOException e) {
					throw new StopRequestException(STATUS_FILE_ERROR, e.toString());
				}
				in = conn.getInputStream();
				byte[] buffer = new byte[8192];
				long current = start;
				long last = mSystemFacade.currentTimeMillis();
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Space is checked for each chunk before it is written.
					mStorageManager.verifySpaceBeforeWritingToFile(row.filename, n);
					out.write(buffer, 0, n);
					current += n;
					long now = mSystemFacade.currentTimeMillis();
					// Progress is written at most about twice a second rather than once per
					// 8192-byte chunk; bytes read since the last report are only in the file until
					// the next one.
					if (now - last >= PROGRESS_INTERVAL) {
						last = now;
						reportProgress(current);
					}
				}
				out.flush();
				// A stream that ends short of a known total counts as a network failure, and the
				// bytes already written stay on disk for a later resume.
				if (total != -1 && current != total) {
					throw new StopRequestException(STATUS_HTTP_DATA_ERROR, "closed at " + current + " of " + total);
				}
				row.currentByte = current;
			} catch (IOException e) {
				// Any other I/O failure, including a 20-second connect or read timeout, is
				// recorded as a network failure.
				throw new StopRequestException(STATUS_HTTP_DATA_ERROR, e.toString());
			} finally {
				// Streams are closed and the connection is disconnected on every path, including
				// the early return on 416.
				close(in);
				close(out);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private void reportProgress(long current) throws StopRequestException {
			ContentValues values = new ContentValues();
			values.put("current_bytes", current);
			values.put("lastmod", mSystemFacade.currentTimeMillis());
			// A zero-row update means the row was paused or deleted; throwing the paused status
			// unwinds fetch, and run then skips the final write.
			if (DownloadAction.update(mId, values, ACTIVE_WHERE, ACTIVE_ARGS) == 0) {
				throw new StopRequestException(STATUS_PAUSED, "paused");
			}
			Intent intent = new Intent("update_progress");
			intent.putExtra("_id", mId);
			intent.putExtra("current_bytes", current);
			mSystemFacade.sendBroadcast(intent);
		}
	}

	/** 取地址路径里的扩展名，如 ".mp3"，没有时为 ".mp3" */
	private static String extension(String url) {
		String path = Uri.parse(url).getLastPathSegment();
		int dot = path == null ? -1 : path.lastIndexOf('.');
		// For example, song.mp3 gives dot 4 and length 8, and 8 - 4 = 4 ≤ 5, so the result is
		// .mp3; a name that starts with its only dot, or a suffix of more than four characters,
		// falls back to .mp3.
		return dot > 0 && path.length() - dot <= 5 ? path.substring(dot) : ".mp3";
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}
}
