/*
 * Event object that carries a single ListenFriends entry that has been added.
 */
package com.tortemex.fhdt.event;

import com.tortemex.fhdt.model.httpModel.ListenFriends;

public class AddListenFriendEvent {
	public final ListenFriends friend;
	public AddListenFriendEvent(ListenFriends friend) {
		this.friend = friend;
	}
}
