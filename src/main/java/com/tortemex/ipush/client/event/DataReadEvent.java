/*
 * Event of type DATA_READ that carries the received MsgPacket and the object that raised it;
 * getData returns the packet as it was given.
 */
package com.tortemex.ipush.client.event;

import com.tortemex.ipush.protocol.model.MsgPacket;

/** 读到数据包事件 */
public class DataReadEvent implements IEvent {
    private final MsgPacket data;
    private final Object source;

    public DataReadEvent(MsgPacket data, Object source) {
        this.data = data;
        this.source = source;
    }

    public MsgPacket getData() {
        return data;
    }

    @Override
    public int getEventType() {
        return DATA_READ;
    }

    @Override
    public Object getSource() {
        return source;
    }
}
