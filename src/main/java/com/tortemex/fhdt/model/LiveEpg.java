/*
 * One class for two response shapes. A parsed item fills only the fields of its own shape, and the
 * rest stay null. All times are kept as unparsed strings.
 */
package com.tortemex.fhdt.model;

/**
 * 直播节目单。getTvDetails 的 tvepg 给当前/下一节目（nowEpg、nextEpg 及开始时间）；
 * getTvInfo 的 tvepg 是全天列表，每项给 pname、beginTime、endTime，正在播放的 playing 为 "1"
 */
public class LiveEpg {
    private String nowEpg;
    private String nowStartTime;
    private String nextEpg;
    private String nextStartTime;
    private String pname;
    private String beginTime;
    private String endTime;
    /**
     * This is a string, so test it with "1".equals(playing). That test also copes with null.
     */
    private String playing;

    public String getNowEpg() {
        return nowEpg;
    }

    public String getNowStartTime() {
        return nowStartTime;
    }

    public String getNextEpg() {
        return nextEpg;
    }

    public String getNextStartTime() {
        return nextStartTime;
    }

    public String getPname() {
        return pname;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPlaying() {
        return playing;
    }
}
