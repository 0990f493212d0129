/*
 * Carries the app id, message id and notify type of a notify body. msgId is a boxed Long that
 * starts at 0, and a null set later is encoded as 0. notifyType is held as an int but sent as one
 * byte, so only its low 8 bits survive encoding.
 */
package com.tortemex.ipush.protocol.model;

/**
 * 服务器下发的消息包（类型 4）。notifyType：1 通知，2 透传消息，3 控制消息；msg 为 JSON 字符串。
 */
public class NotifyMsgPacket extends MsgPacket {
    private String appId;
    private Long msgId = 0L;
    private int notifyType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }
}
