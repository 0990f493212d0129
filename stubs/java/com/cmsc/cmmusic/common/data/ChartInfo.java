// Stands in for the operator music SDK's chart entry.
package com.cmsc.cmmusic.common.data;

public class ChartInfo {
    private final String chartCode, chartName;

    public ChartInfo(String chartCode, String chartName) {
        this.chartCode = chartCode;
        this.chartName = chartName;
    }

    public String getChartCode() { return chartCode; }

    public String getChartName() { return chartName; }
}
