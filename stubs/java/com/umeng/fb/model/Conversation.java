// Stands in for Umeng feedback's Conversation, kept in memory: a sync marks the user's replies
// sent; no developer replies arrive.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Conversation {
    private final String id = UUID.randomUUID().toString();
    private final List<Reply> replies = new ArrayList<Reply>();

    public String getId() {
        return id;
    }

    public List<Reply> getReplyList() {
        return replies;
    }

    public void addUserReply(String content) {
        replies.add(new Reply(content, "user_reply", "sending"));
    }

    public void sync(final SyncListener listener) {
        final List<Reply> sent = new ArrayList<Reply>();
        for (Reply r : replies) {
            if ("sending".equals(r.status)) {
                r.status = "sent";
                sent.add(r);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onSendUserReply(sent);
                listener.onReceiveDevReply(new ArrayList<Reply>());
            }
        });
    }
}
