// Stands in for Umeng feedback's Reply: one message of the conversation.
package com.umeng.fb.model;

public class Reply {
    public String content, type, status;
    public long created_at;

    Reply(String content, String type, String status) {
        this.content = content;
        this.type = type;
        this.status = status;
        this.created_at = System.currentTimeMillis();
    }
}
