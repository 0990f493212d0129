/*
 * Adds the app id, message id and status byte that MsgConvertHelper writes between the frame
 * header and the trailing msg string of a feedback body. The header type comes from msgType, which
 * callers must still set.
 */
package com.tortemex.ipush.protocol.model;

/**
 * 反馈包（类型 2）：msgStatus 0 表示已收到，1 表示通知已被打开。
 */
public class FeedbackMsgPacket extends MsgPacket {
    private String appId;
    private long msgId;
    private byte msgStatus;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public byte getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(byte msgStatus) {
        this.msgStatus = msgStatus;
    }
}
