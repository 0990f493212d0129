/*
 * Base of every packet. msgType becomes the frame's first byte and msg the last string of its
 * body, and MsgConvertHelper decodes frames of any unlisted type into this class.
 */
package com.tortemex.ipush.protocol.model;

/**
 * 消息包基类：类型字节和消息内容。心跳包（类型 3）只用到这两项。
 */
public class MsgPacket {
    private byte msgType;
    private String msg;

    public byte getMsgType() {
        return msgType;
    }

    public void setMsgType(byte msgType) {
        this.msgType = msgType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
