/*
 * Runs HTTP GET downloads on a pool of five threads, one task per URL, and reports progress,
 * result and cancellation to an OnProgressListener through the Handler made when the manager is
 * built. downloadUrl is the entry point: for a new url it creates a DownloadTask, stores it in
 * taskList under that url and submits it; for a known url it rebinds the listener and replays the
 * task's last progress and end state. Each task writes to its given path or to one from
 * MiguFileCacheUtils.getLocalPath, and deletes that file when an exception occurs or the task is
 * cancelled. The cancel methods set the isCancel flag that the read loop polls and drop the task
 * from the map, so a later downloadUrl for that url starts afresh.
 */
package com.lanrivan.migumusiclist;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MiguDownloadManager {
    /**
     * Single shared instance: the first getInstante call fixes its Context, and later calls ignore
     * their argument until free() clears it.
     */
    private static MiguDownloadManager mInstance;
    /**
     * 保存路径的文件夹名称
     */
    public static final String FOLDER_NAME = "DynamicVideo";
    /**
     * Prefix of the file names that getCustomDownloadPath builds.
     */
    public static final String CUSTOM_DOWN_FLAG = "CID_";
    /**
     * At most five downloads run at once; further tasks wait in the pool's queue.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(5);// 可用线程池服务呢
    private static final String TAG = MiguDownloadManager.class.getSimpleName();
    /**
     * Connect and read timeouts in milliseconds, set on each connection in doDownloadRes.
     */
    private final int mConnTimeOut = 5000;
    private final int mSocketTimeOut = 10000;
    private Context mContext;
    private Handler mHandler;

    /**
     * Entries stay after a task finishes or fails, which lets downloadUrl replay the outcome; only
     * the cancel methods remove them.
     */
    private Map<String, DownloadTask> taskList = new HashMap<String, DownloadTask>();// 任务列表

    private MiguDownloadManager(Context context) {
        // Binds to the Looper of the thread that first calls getInstante, so that thread must have
        // one; every listener callback is posted through it.
        mHandler = new Handler();
        mContext = context;
    }

    public synchronized static MiguDownloadManager getInstante(Context context) {

        if (null == mInstance) {
            mInstance = new MiguDownloadManager(context);
        }
        return mInstance;
    }

    /**
     * 获取保存路径
     */
    public String getCustomDownloadPath() {
        String ret = null;

        // Returns null when external storage is not mounted or the folder cannot be created.
        if ((Environment.getExternalStorageState()).equalsIgnoreCase("mounted")) {
            // 文件路径
            File mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    FOLDER_NAME);
            if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                // The timestamp has second precision, so two calls within the same second return
                // the same path.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date());
                // 文件名称
                File mediaFile = new File(mediaStorageDir.getPath()
                        + File.separator + CUSTOM_DOWN_FLAG + timeStamp + ".mp4");
                ret = mediaFile.toString();
            }

        }

        return ret;
    }

    // 取消全部下载任务
    public void cancelAllTask() {
        // Flags every task, empties the map, then shuts the pool down. shutdownNow interrupts
        // running threads, and a fresh pool takes its place so this instance can start further
        // downloads.
        Set<Entry<String, DownloadTask>> sets = taskList.entrySet();
        Iterator<Entry<String, DownloadTask>> iterator = sets.iterator();

        while (iterator.hasNext()) {
            DownloadTask task = iterator.next().getValue();
            task.isCancel = true;
        }

        taskList.clear();
        mExecutor.shutdownNow();
        mExecutor = Executors.newFixedThreadPool(5);
    }

    /**
     * Removes the task whatever its state: a finished task just loses its entry, while a running
     * one stops after its next write and then reports onCancel.
     */
    public synchronized void cancelTask(String url) {
        DownloadTask task = taskList.get(url);

        if (task != null) {
            task.isCancel = true;
            taskList.remove(url);
        }
    }

    /**
     * Like cancelTask, but a done task stays in the map so a later downloadUrl can still report
     * its file.
     */
    public synchronized void cancelDoingTask(String url) {
        DownloadTask task = taskList.get(url);

        if (task != null) {
            if (task.state != State.done) {
                task.isCancel = true;
                taskList.remove(url);
            }
        }
    }

    /**
     * Drops the singleton without cancelling its tasks; the next getInstante builds a manager with
     * a new pool and an empty map.
     */
    public static void free() {
        mInstance = null;

    }

    public interface OnProgressListener {
        public void onProgress(int progress, String url);

        public void onResult(boolean result, String resultPath, String url);

        public void onCancel(String url);
    }

    /**
     * A task is ready until run starts, going while it downloads, then done, failed or canceled.
     */
    enum State {
        ready, going, done, failed, canceled
    }

    class DownloadTask implements Runnable {
        private State state = State.ready;
        private OnProgressListener mListener;
        private String url;
        private int progress = 0;
        private boolean isShowInNotification = false;
        private int notifyId = 1;
        /**
         * Polled after each chunk is written; the cancel methods set it from other threads.
         */
        private boolean isCancel = false;//取消当前下载
        private String path;

        /**
         * Puts a done task back to ready before downloadUrl submits it again.
         */
        private void resetState() {
            this.state = State.ready;
        }

        public void setOnProgressListener(OnProgressListener onProgressListener) {
            this.mListener = onProgressListener;
        }

        private OnProgressListener getOnprogressListener() {
            return mListener;
        }

        // 开始执行的任务
        @Override
        public void run() {
            state = State.going;
            doDownloadRes();
        }

        public void doDownloadRes() {
            InputStream in = null;
            FileOutputStream out = null;
            HttpURLConnection urlConnection = null;
            try {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getOnprogressListener() != null) {
                            getOnprogressListener().onProgress(0, url);
                        }
                    }
                });

                URL uploadUrl = new URL(url);
                urlConnection = (HttpURLConnection) uploadUrl
                        .openConnection();

                urlConnection.setConnectTimeout(mConnTimeOut);
                urlConnection.setReadTimeout(mSocketTimeOut);
                urlConnection.setRequestMethod("GET");
                int rspCode = urlConnection.getResponseCode();

                if (rspCode == HttpURLConnection.HTTP_OK) {
                    // 设置文件存储目录
                    if (TextUtils.isEmpty(this.path)) {
                        // A null or empty path is filled in here and kept on the task, so a re-run
                        // writes to the same file.
                        path = MiguFileCacheUtils.getLocalPath(mContext, url);
                    }

                    File saveFile = new File(path);

                    if (!saveFile.exists())
                        saveFile.createNewFile();

                    out = new FileOutputStream(saveFile);

                    long totalLen = urlConnection.getContentLength();
                    in = urlConnection.getInputStream();

                    // 1 MiB buffer; each read may return fewer bytes than that.
                    byte[] buff = new byte[1024 * 1024];
                    int len = -1;
                    double totalReadLen = 0;

                    // start download
                    while ((len = in.read(buff)) > -1) {
                        out.write(buff, 0, len);
                        totalReadLen += len;
                        // Percent of the Content-Length read so far, e.g. 3 MiB read of a 12 MiB
                        // body gives 3 / 12 * 100 = 25.
                        progress = (int) (totalReadLen / totalLen * 100);

                        // Checked after the write, so the last chunk is already on disk when the
                        // loop stops; the cancel branch below deletes the file.
                        if (isCancel) {
                            break;
                        }

                        // Each posted runnable reads the progress field when it runs, not when it
                        // was posted, so several can report the same later value.
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (getOnprogressListener() != null) {
                                    getOnprogressListener().onProgress(progress, url);
                                }

                                if (isShowInNotification) {
                                    if (progress % 5 == 0) {

                                    }
                                }
                            }

                        });

                    }

                    // Also reached when the loop broke on cancel; the isCancel branch below then
                    // replaces this state.
                    state = State.done;
                } else {
                    state = State.failed;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, such as a timeout or a failed write, removes the partly written
                // file.
                state = State.failed;
                if (isShowInNotification) {

                }

                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            if (isShowInNotification) {
            }

            // A cancelled task deletes its file and calls onCancel instead of onResult, ending in
            // canceled.
            if (isCancel) {
                state = State.failed;
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (getOnprogressListener() != null) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            getOnprogressListener().onCancel(url);
                        }
                    });
                }

                state = State.canceled;
            } else {
                // Success is reported only for done; path is still null if the server answered
                // with a status other than 200 and no path was given.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getOnprogressListener() != null) {
                            getOnprogressListener().onResult(state == State.done,
                                    path, url);
                        }
                    }
                });
            }
        }
    }


    public void downloadUrl(String url, OnProgressListener listener) {
        downloadUrl(url, null, listener, false);
    }

    /**
     * @param path               保存文件的文件全路径，传null则使用MiguFileCacheUtils.getLocalPath生成的路径
     * @param isShowNotification 是否在通知栏显示进度
     */
    public synchronized void downloadUrl(String url, String path, OnProgressListener listener, boolean isShowNotification) {
        // A null or empty url is ignored, and no callback is made.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Tasks are keyed by url, matching how they are stored and cancelled.
        final DownloadTask task = taskList.get(url);

        if (task == null) {
            //不存在，加入后台队列执行
            DownloadTask _task = new DownloadTask();
            _task.url = url;
            _task.path = path;
            _task.isShowInNotification = isShowNotification;
            _task.notifyId = url.hashCode();

            _task.setOnProgressListener(listener);
            taskList.put(url, _task);
            mExecutor.execute(_task);
        } else {
            // On the handler thread, the new listener replaces the old one and gets the last
            // progress, then the end state if there is one; a ready or going task keeps reporting
            // to the new listener.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    task.setOnProgressListener(listener);
                    if (listener != null)
                        listener.onProgress(task.progress, url);
                    //已完成，验证本地文件是否存在
                    if (task.state == State.done) {
                        File file = new File(task.path);
                        if (file.exists()) {
                            if (listener != null)
                                listener.onResult(true, task.path, url);
                        } else {
                            // The finished file has vanished, so the same task runs again and
                            // writes to its stored path.
                            task.resetState();//重新下载
                            mExecutor.execute(task);
                        }
                    } else if (task.state == State.failed) {
                        //下载失败
                        if (listener != null)
                            listener.onResult(false, task.path, url);
                    } else if (task.state == State.canceled) {
                        if (listener != null)
                            listener.onCancel(url);
                    }
                }
            });
        }
    }


}
