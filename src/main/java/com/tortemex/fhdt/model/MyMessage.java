/*
 * One message. Setters exist for the name, content and time, and headImgBig has a getter only.
 * createTime is text, so turning it into a time needs a parse, and that parse fails on null or
 * non-digit input.
 */
package com.tortemex.fhdt.model;

/**
 * 我的消息。createTime 为秒数的十进制字符串，msgContent 可含 HTML 链接
 */
public class MyMessage {
    private String userName;
    private String headImgBig;
    private String msgContent;
    private String createTime;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getHeadImgBig() {
        return headImgBig;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
