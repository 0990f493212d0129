/*
 * Keeps data as an unparsed JsonElement so that one class can serve every endpoint. Each caller
 * then parses data into its own type, and data may be null, a JSON null, an object or an array.
 */
package com.tortemex.fhdt.model.httpModel;

import com.google.gson.JsonElement;

/**
 * 接口统一返回格式 {code, msg, data}，data 保留原始 JSON，由调用方再解析
 */
public class FMHttpResponse {
    private int code;
    private String msg;
    private JsonElement data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JsonElement getData() {
        return data;
    }
}
