/*
 * Same shape as ListenDynamicHttpRequest, but the field is named id rather than pid, so the two
 * classes cannot stand in for each other.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * getUpdateResourceList 请求 data 中的一项 {"id":"节目ID"}
 */
public class ListenDynamicHttpRequestPara {
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
