// Stands in for the operator music SDK's chart query answer.
package com.cmsc.cmmusic.common.data;

import java.util.List;

public class ChartListRsp {
    private final String resCode;
    private final List<ChartInfo> chartInfos;

    public ChartListRsp(String resCode, List<ChartInfo> chartInfos) {
        this.resCode = resCode;
        this.chartInfos = chartInfos;
    }

    public String getResCode() { return resCode; }

    public List<ChartInfo> getChartInfos() { return chartInfos; }
}
