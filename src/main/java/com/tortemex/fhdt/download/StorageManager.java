package com.tortemex.fhdt.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.toolbox.DictionaryUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Finds the storage directories usable for downloads, remembers the chosen one and checks the free space
 * available there before downloaded data is written.
 */
public class StorageManager {

	/**
	 * minimum number of bytes that have to be downloaded before the manager will check whether enough space is available in the storage partition. Declared as
	 * int instead of long because it represents 1M bytes.
	 */
	private static final int FREQUENCY_OF_CHECKS_ON_SPACE_AVAILABILITY = 1024 * 1024; // 1M bytes

	/** record the number of bytes downloaded between space checks */
	private int mBytesDownloadedSinceLastCheckOnSpace = 0;
	/**
	 * Set only by resetDir from the stored path. If nothing was stored it stays null, and
	 * verifySpace then throws IllegalStateException.
	 */
	private static File mExternalStorageDir;
	public static String DOWNLOAD_CURRENT_P_P_DIR = "/Android/data/com.tortemex.fhdt/";
	public static String DOWNLOAD_CURRENT_P_DIR = "/Android/data/com.tortemex.fhdt/files/";
	public static String DOWNLOAD_CURRENT_DIR = "/Android/data/com.tortemex.fhdt/files/Music/";

	public static ArrayList<String> list;

	public static String currentPath;

	public static String CURRENT_PATH = "current_path";

	/**
	 * Order matters: init stores a default path when none is saved, so that resetDir can read it
	 * back.
	 */
	public StorageManager(Context context) {
		init();
		resetDir();
	}

	/**
	 * Called before writing data into the temp file. Checks the available space once enough bytes have been downloaded since the last check.
	 * 
	 * @param file the file name to write to
	 * @param increment the number of bytes to write to the file
	 * @throws StopRequestException if there's not enough space available
	 */
	void verifySpaceBeforeWritingToFile(String file, long increment) throws StopRequestException {
		// Space is checked only once at least 1M has accumulated. For example, with 4096-byte
		// writes the check runs on the 256th write (256 * 4096 = 1048576).
		if (incrementBytesDownloadedSinceLastCheckOnSpace(increment) >= FREQUENCY_OF_CHECKS_ON_SPACE_AVAILABILITY) {
			verifySpace(file, increment);
		}

	}

	/**
	 * Check if there's enough space available in external storage.
	 * 
	 * @param file the file name to write to
	 * @param increment the number of bytes to write to the file
	 * @throws StopRequestException if there's not enough space available
	 */
	void verifySpace(String file, long increment) throws StopRequestException {
		// The counter is reset before validation, so the count restarts even when this method
		// throws.
		resetBytesDownloadedSinceLastCheckOnSpace();
		if (file == null) {
			throw new IllegalArgumentException("path can't be null");
		}
		File base = mExternalStorageDir;
		if (base == null) {
			throw new IllegalStateException("invalid combination of destination: " + ", path: " + file);
		}
		// Only the bytes of the current write must be free, not the remaining size of the file.
		findSpace(base, increment);
	}

	/**
	 * Find space in the specified filesystem. This targets only the disk in which the given file name rests. It doesn't guarantee that all filesystem that the given calling package can access have the required amount of
	 * free space.
	 * 
	 * @param root path to the filesystem that need to be checked for available free space
	 * @param targetBytes the amount of free space needed in bytes.
	 */
	private synchronized void findSpace(File root, long targetBytes) throws StopRequestException {
		// A zero-byte request returns before the mount state is checked.
		if (targetBytes == 0) {
			return;
		}
		if (!getSdCardState(root)) {
			throw new StopRequestException(199, "external media not mounted");
		}
		long bytesAvailable = getAvailableBytesInFileSystemAtGivenRoot(root);
		if (bytesAvailable < targetBytes) {
			throw new StopRequestException(198, "not enough free space in the filesystem rooted at: " + root + " and unable to free any more");
		}
		return;
	}

	/**
	 * Returns the number of bytes available in the filesystem rooted at the given directory.
	 * 
	 * @param root path of the filesystem to check
	 * @return the available bytes, less a margin of a few blocks
	 */
	private long getAvailableBytesInFileSystemAtGivenRoot(File root) {
		StatFs stat = new StatFs(root.getPath());
		// put a bit of margin (in case creating the file grows the system by a few blocks)
		long availableBlocks = (long) stat.getAvailableBlocks() - 4;
		// With 4096-byte blocks and 100 available, this gives 96 * 4096 = 393216. Fewer than 4
		// free blocks gives a negative value, so any nonzero request then fails.
		return stat.getBlockSize() * availableBlocks; // 当SDcard可用时，看剩余的可用空间
	}

	/**
	 * Locate the download directory, creating it if needed.
	 * 
	 * @return a File instance of the download directory
	 */
	public File locateDestinationDirectory() throws StopRequestException {
		if (mExternalStorageDir == null) {
			throw new StopRequestException(199, "external media not mounted");
		}
		File base = new File(mExternalStorageDir.getPath());
		// mkdir creates only the last path level, so the parent must already exist.
		if (!base.isDirectory() && !base.mkdir()) {
			// Can't create download directory, e.g. because a file with
			// the same name already exists, or the SD card
			// filesystem is read-only.
			throw new StopRequestException(492, "unable to create external downloads directory " + base.getPath());
		}

		return base;
	}

	/**
	 * increments the record of number of bytes downloaded since the last check on space
	 * 
	 * @param valueIncrement
	 * @return the new number of bytes downloaded since last check on space
	 */
	private synchronized int incrementBytesDownloadedSinceLastCheckOnSpace(long valueIncrement) {
		mBytesDownloadedSinceLastCheckOnSpace += valueIncrement;
		return mBytesDownloadedSinceLastCheckOnSpace;
	}

	/**
	 * reset the record of number of bytes downloaded since the last check on space
	 */
	private synchronized void resetBytesDownloadedSinceLastCheckOnSpace() {
		mBytesDownloadedSinceLastCheckOnSpace = 0;
	}

	@TargetApi(19)
	public static boolean getSdCardState(File path) {

		// Per-path storage state needs API 19; older versions always report mounted.
		if (Build.VERSION.SDK_INT < 19) {
			return true;
		} else {
			String storageState = Environment.getStorageState(path);
			return storageState.equals(Environment.MEDIA_MOUNTED);
		}

	}

	public static void resetDir() {
		String p = DictionaryUtils.getInstance().getString(CURRENT_PATH);
		// A missing or empty stored path leaves the previous directory in place.
		if (!TextUtils.isEmpty(p)) {
			mExternalStorageDir = new File(p);
		}
	}

	public static synchronized void init() {
		if (list != null) {
			// The old list is emptied before it is replaced, so code still holding the old
			// reference sees it empty.
			list.clear();
		}
		list = getAllExternalSDcard();
		initPath();

	}

	private static void initPath() {
		currentPath = DictionaryUtils.getInstance().getString(CURRENT_PATH);
		// A stored choice is kept. The first found directory becomes the default only when nothing
		// is stored; with no directories, currentPath stays empty.
		if (list.size() > 0 && TextUtils.isEmpty(currentPath)) {
			currentPath = list.get(0);
			DictionaryUtils.getInstance().putString(CURRENT_PATH, currentPath);
		}
	}

	private static ArrayList<String> getAllExternalSDcard() {
		ArrayList<String> subPath;
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			subPath = getAllExternalSDcardAfterKitkat();
			// On API 19+, addDir is the fallback only when getExternalFilesDirs yields no usable
			// entry.
			if (subPath.size() > 0) {
				return subPath;
			}
		} else {
			// The result is discarded; the call is made so Android creates the app's Music
			// directory on primary storage.
			FMApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
			subPath = new ArrayList<String>();
			ArrayList<String> path = getAllExternalSDcardBeforeKitkat();
			// 找到两个以上的挂载路径时，使用默认目录
			if (path.size() > 2) {
				addDir(subPath);
				return subPath;
			}
			for (String p : path) {

				// Each level is created in turn because mkdir makes only one level.
				if (!(new File(p + DOWNLOAD_CURRENT_P_P_DIR).exists())) {
					new File(p + DOWNLOAD_CURRENT_P_P_DIR).mkdir();
				}

				if (!(new File(p + DOWNLOAD_CURRENT_P_DIR).exists())) {
					new File(p + DOWNLOAD_CURRENT_P_DIR).mkdir();
				}

				if (!(new File(p + DOWNLOAD_CURRENT_DIR).exists())) {
					new File(p + DOWNLOAD_CURRENT_DIR).mkdir();
				}

				// Only paths whose Music directory exists after creation are returned.
				if ((new File(p + DOWNLOAD_CURRENT_DIR).exists())) {
					subPath.add(p + DOWNLOAD_CURRENT_DIR);
				}
			}

			if (subPath.size() > 0) {
				return subPath;
			}
		}

		subPath = new ArrayList<String>();
		addDir(subPath);
		return subPath;
	}

	private static void addDir(ArrayList<String> subPath) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dir = FMApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
			if (dir != null && dir.exists()) {
				// The trailing slash matches the form of the other returned paths.
				subPath.add(dir.getAbsolutePath() + "/");
			}
		}
	}

	@TargetApi(19)
	public static ArrayList<String> getAllExternalSDcardBeforeKitkat() {
		ArrayList<String> list = new ArrayList<String>();
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			list.add(Environment.getExternalStorageDirectory().getPath());
		}
		try {

			Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();

			// Parses the "mount" output, taking the second space-separated field of each line as
			// the mount point.
			process.waitFor();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line = "";

			while ((line = reader.readLine()) != null) {

				// Lines for asec, obb and secure mounts are skipped.
				if (!line.toLowerCase(Locale.US).contains("asec") && !line.toLowerCase(Locale.US).contains("obb") && !line.toLowerCase(Locale.US).contains("secure")) {

					String[] tmpStr = line.split(" ");

					if (tmpStr.length > 1) {
						// For example, "/dev/block/vold/179:1 /mnt/sdcard vfat ..." gives
						// "/mnt/sdcard".
						String path = tmpStr[1];
						if (path.startsWith("/") && new File(path).canWrite()) {
							// for kitkat
							if (path.equals("/storage/emulated/legacy") || path.equals("/mnt/shell/emulated/0") || path.equals("/mnt/shell/emulated/legacy") || path.equals("/mnt/shell/emulated")) {
								continue;
							}
							// 通过创建和删除文件判断是否可⽤
							if (isAvailable(path) && !isContains(path, list)) {
								list.add(path);
							}
						}
					}
				}

			}

		} catch (Exception e) {
			// On any failure, whatever was collected so far is returned, including primary storage
			// if it was mounted.
			e.printStackTrace();
		}

		return list;
	}

	public static boolean isAvailable(String path) {

		boolean enabled = false;
		if (new File(path).isDirectory()) {
			// A timestamp-named probe file is used; it is deleted in finally whatever happens.
			File tmp = new File(path, System.currentTimeMillis() + "");
			try {
				tmp.createNewFile();
				enabled = tmp.exists();
			} catch (IOException e) {
				enabled = false;
			} finally {
				tmp.delete();
			}
		}

		return enabled;
	}

	/**
	 *
	 * @param path
	 * @param list
	 * @return true 重复 false 不重复
	 */
	public static boolean isContains(String path, ArrayList<String> list) {
		// Paths count as the same storage when a probe file created under this path is visible
		// under a listed path. If the probe cannot be created, the path counts as not a duplicate.
		if (list.contains(path)) {
			return true;
		}
		boolean flag = false;
		String timestamp = System.currentTimeMillis() + "";
		File tmp = new File(path, timestamp);
		try {
			tmp.createNewFile();
		} catch (IOException e) {
			return flag;
		}
		for (String p : list) {
			File f = new File(p, timestamp);
			if (f.exists()) {
				flag = true;
			}
		}
		tmp.delete();
		return flag;
	}

	@TargetApi(19)
	public static ArrayList<String> getAllExternalSDcardAfterKitkat() {
		ArrayList<String> subPath = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= 19) {
			File[] dirs = FMApplication.getAppContext().getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
			if (null != dirs) {
				for (File dir : dirs) {
					// getExternalFilesDirs can return null entries for unavailable storage; those
					// are skipped.
					if (dir != null && !dir.getPath().equals("")) {
						subPath.add(dir.getAbsolutePath() + "/");
					}
				}
			}
		}
		return subPath;
	}

	/**
	 * 获取某个path的sd卡剩余空间
	 *
	 * @param dir
	 * @return
	 */
	@TargetApi(18)
	public static long getAvailableSize(String dir) {

		// An empty or nonexistent path reports 0 bytes.
		if (TextUtils.isEmpty(dir)) {
			return 0;
		}

		if (!new File(dir).exists())
			return 0;

		StatFs statFs = new StatFs(dir);
		long blockSize;
		long availableBlocks;
		// The long getters exist from API 18. Older int values are widened to long before
		// multiplying.
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			blockSize = statFs.getBlockSizeLong();
			availableBlocks = statFs.getAvailableBlocksLong();
		} else {
			blockSize = statFs.getBlockSize();
			availableBlocks = statFs.getAvailableBlocks();
		}
		return blockSize * availableBlocks;

	}

}
