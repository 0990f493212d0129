// Not an SDK class: shared state of the operator music SDK stand-in (catalogue file
// <stubs.dir>/cmmusic-catalogue.json, billing answer, main-thread delivery of callbacks).
package com.cmsc.cmmusic.common;

import android.os.Handler;
import android.os.Looper;

import com.cmsc.cmmusic.common.data.MusicInfo;
import com.cmsc.cmmusic.common.data.OrderResult;
import com.google.gson.Gson;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Sdk {
    static final String OK = "000000";
    private static volatile boolean paid;
    private static final Set<String> ORDERED = Collections.synchronizedSet(new HashSet<String>());

    static class Chart {
        String chartCode, chartName;
        List<MusicInfo> musics;
    }

    static class Catalogue {
        String base;
        List<Chart> charts;
    }

    private Sdk() {
    }

    /** Only a test calls this. Orders and paid downloads answer unpaid until it is set. */
    public static void setPaid(boolean p) {
        paid = p;
        ORDERED.clear();
    }

    /** The catalogue, or null when the file is missing or unreadable. */
    public static Catalogue catalogue() {
        File f = new File(System.getProperty("stubs.dir", "stubs"), "cmmusic-catalogue.json");
        try (Reader in = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Catalogue.class);
        } catch (Exception e) {
            return null;
        }
    }

    static Chart chart(String chartCode) {
        Catalogue c = catalogue();
        if (c != null && c.charts != null) {
            for (Chart chart : c.charts) {
                if (chart.chartCode.equals(chartCode)) return chart;
            }
        }
        return null;
    }

    /** The file's URL of a song (kind: preview, full, ring), or null when the catalogue lacks the song. */
    static String url(String kind, String musicId) {
        Catalogue c = catalogue();
        if (c != null && c.charts != null) {
            for (Chart chart : c.charts) {
                for (MusicInfo m : chart.musics) {
                    if (m.getMusicId().equals(musicId)) return c.base + "/" + kind + "/" + musicId + ".mp3";
                }
            }
        }
        return null;
    }

    static <T> List<T> page(List<T> all, int pageNum, int perPage) {
        int from = Math.max(0, (pageNum - 1) * perPage);
        return from >= all.size() ? Collections.<T>emptyList() : all.subList(from, Math.min(all.size(), from + perPage));
    }

    /** An order under key: unpaid, or done once ("2000" when the key was already ordered). */
    static OrderResult order(String key) {
        if (!paid) return unpaid();
        return ORDERED.add(key) ? new OrderResult(OK, "订购成功", null) : new OrderResult("2000", "已订购", null);
    }

    static OrderResult download(String kind, String musicId) {
        if (!paid) return unpaid();
        String u = url(kind, musicId);
        return u == null ? new OrderResult("300002", "歌曲不存在", null) : new OrderResult(OK, "成功", u);
    }

    private static OrderResult unpaid() {
        return new OrderResult("300001", "未完成支付", null);
    }

    static void answer(final CMMusicCallback<OrderResult> callback, final OrderResult result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.operationResult(result);
            }
        });
    }
}
