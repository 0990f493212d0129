/*
 * Event of type BROKEN_PIPE that carries only the object that raised it.
 */
package com.tortemex.ipush.client.event;

/** 连接断开事件 */
public class BrokenPipeEvent implements IEvent {
    private final Object source;

    public BrokenPipeEvent(Object source) {
        this.source = source;
    }

    @Override
    public int getEventType() {
        return BROKEN_PIPE;
    }

    @Override
    public Object getSource() {
        return source;
    }
}
