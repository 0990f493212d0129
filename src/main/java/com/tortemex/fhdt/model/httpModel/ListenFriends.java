/*
 * A listener entry from the response, plus a type that only the app sets. relationType is the only
 * response field with a setter, so the follow state can be changed in place. fansNum and
 * resourceNum are strings, so showing them needs no parse, but arithmetic on them does.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * 听友（认识的听友 / 推荐播客）。type 不来自接口：0 认识的听友，1 推荐
 */
public class ListenFriends {
    private String userId;
    private String nickName;
    private String headImgUrl;
    private String isVip;// 1为vip用户
    private String relationType;// "1"、"3" 为已关注，其他为未关注
    private String fansNum;
    private String resourceNum;
    /**
     * Stays 0 unless setType is called, and 0 reads as a known listener.
     */
    private int type;

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public String getIsVip() {
        return isVip;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getFansNum() {
        return fansNum;
    }

    public String getResourceNum() {
        return resourceNum;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
