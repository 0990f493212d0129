/*
 * Holds a string constant that names the user-info update event.
 */
package com.tortemex.fhdt.event;

public interface SimpleEvent {
	public static final String EVENT_UPDATE_USER_INFO = "event_update_user_info";
}
