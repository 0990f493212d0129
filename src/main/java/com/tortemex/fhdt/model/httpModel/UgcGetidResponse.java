/*
 * Same shape as UgcGetInfoResponse. data stays a raw JsonElement until the caller parses it, and
 * it can be null when absent.
 */
package com.tortemex.fhdt.model.httpModel;

import com.google.gson.JsonElement;

/**
 * UGC 获取上传 ID 的返回 {code, message, data}
 */
public class UgcGetidResponse {
    private int code;
    private String message;
    private JsonElement data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }
}
