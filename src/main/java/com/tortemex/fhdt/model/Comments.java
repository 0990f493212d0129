/*
 * A mutable page of comments. count and join_count describe the whole thread, so count can exceed
 * the size of comments. comments stays null until it is set or filled from the response.
 */
package com.tortemex.fhdt.model;

import java.util.List;

/**
 * 评论列表一页：count 评论总数，join_count 参与人数，comments 当前页评论
 */
public class Comments {
    private int count;
    private int join_count;
    private List<Comment> comments;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getJoin_count() {
        return join_count;
    }

    public void setJoin_count(int join_count) {
        this.join_count = join_count;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }
}
