/*
 * Unlike FMHttpResponse, data here is a plain string, so the token comes straight from getData
 * with no second parse.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * refreshToken 的返回，data 即新的 token
 */
public class RefreshTokenResponse {
    private int code;
    private String msg;
    private String data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
