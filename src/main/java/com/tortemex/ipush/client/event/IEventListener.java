/*
 * Single callback through which listeners receive IEvent instances.
 */
package com.tortemex.ipush.client.event;

public interface IEventListener {
    void handleEvent(IEvent event);
}
