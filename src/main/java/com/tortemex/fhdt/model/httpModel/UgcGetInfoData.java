/*
 * Read-only. status is an int, so a missing value reads as 0, the same as the normal state.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * 转码状态：0正常 1处理中 2未审核 3审核未通过 4已删除；url 为图片地址
 */
public class UgcGetInfoData {
    private int status;
    private String url;

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
