/*
 * Locates the folder that holds downloaded songs and turns a download URL into a file path inside
 * it. getCacheDir is used both for single paths and by the downloads page to list what has been
 * saved.
 */
package com.lanrivan.migumusiclist;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * 咪咕下载的歌曲统一存放在应用的 migu 目录下，文件名取自下载地址。
 */
public class MiguFileCacheUtils {

    private static final String DIR_NAME = "migu";

    public static File getCacheDir(Context context) {
        // This returns null when external storage is not available, so the app-private internal
        // files directory is used instead.
        File dir = context.getExternalFilesDir(DIR_NAME);
        if (dir == null) {
            dir = new File(context.getFilesDir(), DIR_NAME);
        }
        // The directory is created on demand, so callers can write into it or list it right away.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 地址路径的最后一段作文件名（去掉查询参数），没有时用地址的 hash。
     */
    public static String getLocalPath(Context context, String url) {
        // getLastPathSegment ignores the query, so a URL whose path ends in /song.mp3 followed by
        // ?t=1 gives song.mp3.
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            // Fallback name for a URL without a path. String.hashCode can be negative, which
            // yields names such as -12345.
            name = String.valueOf(url.hashCode());
        }
        return new File(getCacheDir(context), name).getPath();
    }
}
