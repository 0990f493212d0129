/*
 * One app's entry in a report packet. MsgConvertHelper writes its id, version and change flag in
 * that order for each app. The fields are not checked here; a null string is encoded as an empty
 * one.
 */
package com.tortemex.ipush.protocol.model;

/**
 * 上报包中的一个应用：包名、版本号，以及是否有变化。
 */
public class AppInfo {
    private String appId;
    private String appVersion;
    private boolean changeFlag;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public boolean isChangeFlag() {
        return changeFlag;
    }

    public void setChangeFlag(boolean changeFlag) {
        this.changeFlag = changeFlag;
    }
}
