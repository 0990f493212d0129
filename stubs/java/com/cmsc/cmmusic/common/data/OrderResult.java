// Stands in for the operator music SDK's answer to an order or paid download ("000000" is success).
package com.cmsc.cmmusic.common.data;

public class OrderResult {
    private final String resCode, resMsg, downUrl;

    public OrderResult(String resCode, String resMsg, String downUrl) {
        this.resCode = resCode;
        this.resMsg = resMsg;
        this.downUrl = downUrl;
    }

    public String getResCode() { return resCode; }

    public String getResMsg() { return resMsg; }

    public String getDownUrl() { return downUrl; }

    @Override
    public String toString() {
        return "OrderResult{resCode=" + resCode + ", resMsg=" + resMsg + ", downUrl=" + downUrl + "}";
    }
}
