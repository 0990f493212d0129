/*
 * Event object reporting that the given user was followed (true) or unfollowed (false).
 */
package com.tortemex.fhdt.event;

/**
 * 关注取消关注事件通知
 */
public class FollowEvent {
    public final String userId;
    public final boolean followed;
    public FollowEvent(String userId,boolean followed) {
        this.userId=userId;
        this.followed = followed;

    }
}
