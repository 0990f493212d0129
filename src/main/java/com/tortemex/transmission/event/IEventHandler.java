/*
 * Callback through which upload code reports each Event to the caller.
 */
package com.tortemex.transmission.event;

public interface IEventHandler {
	void handle(Event event);
}
