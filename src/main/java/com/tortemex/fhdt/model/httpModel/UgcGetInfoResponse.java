/*
 * Same {code, message, data} shape as UgcGetidResponse. The text field is named message here,
 * where FMHttpResponse uses msg. data stays raw JSON for the caller to parse.
 */
package com.tortemex.fhdt.model.httpModel;

import com.google.gson.JsonElement;

/**
 * UGC 查询转码状态的返回 {code, message, data}
 */
public class UgcGetInfoResponse {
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
