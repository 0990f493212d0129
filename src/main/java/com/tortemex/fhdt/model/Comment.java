/*
 * Holds one comment from the response. Setters exist for the contents, time, doc_url, uname and
 * faceurl. The ids, realUname and parent have getters only. parent carries the comments that
 * replies point at, and getShownContents links the two by matching quote_id against each parent's
 * comment_id.
 */
package com.tortemex.fhdt.model;

import java.util.List;

/**
 * 一条评论。create_time 为秒数的十进制字符串；quote_id 为被回复评论的 comment_id，
 * 被回复的评论在 parent 中
 */
public class Comment {
    private String comment_id;
    private String comment_contents;
    private String create_time;
    private String doc_url;
    private String uname;
    private String realUname;
    private String user_id;
    private String faceurl;
    private String quote_id;
    private List<Comment> parent;

    public String getComment_id() {
        return comment_id;
    }

    public String getComment_contents() {
        return comment_contents;
    }

    public void setComment_contents(String comment_contents) {
        this.comment_contents = comment_contents;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getDoc_url() {
        return doc_url;
    }

    public void setDoc_url(String doc_url) {
        this.doc_url = doc_url;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getRealUname() {
        return realUname;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getFaceurl() {
        return faceurl;
    }

    public void setFaceurl(String faceurl) {
        this.faceurl = faceurl;
    }

    public String getQuote_id() {
        return quote_id;
    }

    public List<Comment> getParent() {
        return parent;
    }

    /**
     * 列表中显示的内容：quote_id 对应 parent 中的评论时，前加"回复@某人:"
     */
    public String getShownContents() {
        // All three guards are needed. A null or empty quote_id means there is nothing to match,
        // and a null parent list would make the loop throw.
        if (quote_id != null && quote_id.length() > 0 && parent != null) {
            for (Comment parentComment : parent) {
                // quote_id is the receiver of equals, so a parent with a null comment_id is simply
                // skipped. If ids repeat, the first match wins.
                if (quote_id.equals(parentComment.getComment_id())) {
                    // Example: quote_id "7", a parent with comment_id "7" and uname "A", and
                    // contents "hi" give "回复@A:hi". A null uname or null contents would appear as
                    // the text "null".
                    return "回复@" + parentComment.getUname() + ":" + comment_contents;
                }
            }
        }
        // Also reached when no parent matches, so a reply whose quoted comment is missing shows
        // its bare text. The result is null if comment_contents is null.
        return comment_contents;
    }
}
