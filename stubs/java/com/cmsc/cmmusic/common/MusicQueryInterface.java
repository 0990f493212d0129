// Stands in for the operator music SDK's chart and song queries, answered from the catalogue file.
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.ChartInfo;
import com.cmsc.cmmusic.common.data.ChartListRsp;
import com.cmsc.cmmusic.common.data.MusicInfo;
import com.cmsc.cmmusic.common.data.MusicListRsp;

import java.util.ArrayList;
import java.util.List;

public class MusicQueryInterface {
    /** Blocking; pageNum counts from 1. */
    public static ChartListRsp getChartInfo(Context context, int pageNum, int numPerPage) {
        Sdk.Catalogue c = Sdk.catalogue();
        if (c == null || c.charts == null) return new ChartListRsp("300003", new ArrayList<ChartInfo>());
        List<ChartInfo> charts = new ArrayList<ChartInfo>();
        for (Sdk.Chart chart : Sdk.page(c.charts, pageNum, numPerPage)) {
            charts.add(new ChartInfo(chart.chartCode, chart.chartName));
        }
        return new ChartListRsp(Sdk.OK, charts);
    }

    public static MusicListRsp getMusicsByChartId(Context context, String chartId, int pageNum, int numPerPage) {
        Sdk.Chart chart = Sdk.chart(chartId);
        if (chart == null) return new MusicListRsp("300003", new ArrayList<MusicInfo>());
        return new MusicListRsp(Sdk.OK, new ArrayList<MusicInfo>(Sdk.page(chart.musics, pageNum, numPerPage)));
    }
}
