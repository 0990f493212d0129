/*
 * Write-only request item. pid has a setter but no getter, and it is a string even though it holds
 * a program ID.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * isResourceUpdate 请求 data 中的一项 {"pid":"节目ID"}
 */
public class ListenDynamicHttpRequest {
    private String pid;

    public void setPid(String pid) {
        this.pid = pid;
    }
}
