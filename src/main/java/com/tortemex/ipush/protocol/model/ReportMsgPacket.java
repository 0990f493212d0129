/*
 * Holds the device id, system version, tag string and app list that MsgConvertHelper writes, in
 * that order, ahead of the msg string of a report body. Tags are a single string, so callers join
 * them before setting it. A null app list is encoded as a count of zero, while decoding always
 * yields a list, empty when the count is zero.
 */
package com.tortemex.ipush.protocol.model;

import java.util.List;

/**
 * 上报包（类型 1）：连接建立后向服务器上报设备、应用和标签。
 */
public class ReportMsgPacket extends MsgPacket {
    private String deviceId;
    private String sysVersion;
    private String tags;
    private List<AppInfo> appInfos;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public List<AppInfo> getAppInfos() {
        return appInfos;
    }

    public void setAppInfos(List<AppInfo> appInfos) {
        this.appInfos = appInfos;
    }
}
