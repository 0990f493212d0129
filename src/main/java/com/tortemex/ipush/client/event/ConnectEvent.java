/*
 * Event of type CONNECT that carries only the object that raised it.
 */
package com.tortemex.ipush.client.event;

/** 连接成功事件 */
public class ConnectEvent implements IEvent {
    private final Object source;

    public ConnectEvent(Object source) {
        this.source = source;
    }

    @Override
    public int getEventType() {
        return CONNECT;
    }

    @Override
    public Object getSource() {
        return source;
    }
}
