/*
 * Read-only result. Both values are strings, so isCurrent is tested as text, and downloadurl only
 * matters when isCurrent is "2".
 */
package com.tortemex.fhdt.model;

/**
 * 版本检查结果：isCurrent "1" 已是最新，"2" 有新版本；downloadurl 新版本安装包地址
 */
public class Version {
    private String isCurrent;
    private String downloadurl;

    public String getIsCurrent() {
        return isCurrent;
    }

    public String getDownloadurl() {
        return downloadurl;
    }
}
