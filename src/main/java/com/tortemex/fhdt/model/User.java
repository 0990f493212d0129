/*
 * Holds an account's profile and session values, lets Android pass them between components as a
 * Parcelable, and stores or removes them through DictionaryUtils. saveToPreference writes the
 * whole object as Gson JSON under key_user and then copies selected fields under their own keys;
 * clearPreference removes those same keys. equals and hashCode both read getUserId(), so userId
 * must be set before either is used. writeToParcel and the Parcel constructor handle all 26 fields
 * in one shared order.
 */
package com.tortemex.fhdt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tortemex.fhdt.toolbox.DictionaryUtils;

public class User implements Parcelable {

    /**
     * 用户id
     */
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns true for the same reference before touching userId. Otherwise another User matches
     * when the two userIds are equal by String.equals. A null userId on this object throws
     * NullPointerException, while a null userId only on the other object gives false. Non-User
     * arguments, including null, give false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof User) {
            User p = (User) obj;
            return getUserId().equals(p.getUserId());
        } else {
            return false;
        }
    }

    /**
     * Uses String.hashCode of userId, in line with equals, so two Users with userId "42" share a
     * hash. A null userId throws NullPointerException.
     */
    @Override
    public int hashCode() {
        return getUserId().hashCode();
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public String getUserBackgroundUrl() {
        return userBackgroundUrl;
    }

    public void setUserBackgroundUrl(String userBackgroundUrl) {
        this.userBackgroundUrl = userBackgroundUrl;
    }

    private String fansNum;//粉丝数量

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getUserlogo() {
        return userlogo;
    }

    public void setUserlogo(String userlogo) {
        this.userlogo = userlogo;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getIfengname() {
        return ifengname;
    }

    public void setIfengname(String ifengname) {
        this.ifengname = ifengname;
    }

    public String getIfengsid() {
        return ifengsid;
    }

    public void setIfengsid(String ifengsid) {
        this.ifengsid = ifengsid;
    }

    public String getFmtype() {
        return fmtype;
    }

    public void setFmtype(String fmtype) {
        this.fmtype = fmtype;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIfengGuid() {
        return ifengGuid;
    }

    public void setIfengGuid(String ifengGuid) {
        this.ifengGuid = ifengGuid;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getFollowNum() {
        return followNum;
    }

    public void setFollowNum(String followNum) {
        this.followNum = followNum;
    }

    public String getResourceNum() {
        return resourceNum;
    }

    public void setResourceNum(String resourceNum) {
        this.resourceNum = resourceNum;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getUserIntro() {
        return userIntro;
    }

    public void setUserIntro(String userIntro) {
        this.userIntro = userIntro;
    }

    public String getIsVip() {
        return isVip;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public String getFansNum() {
        return fansNum;
    }

    public void setFansNum(String fansNum) {
        this.fansNum = fansNum;
    }

    private String userBackgroundUrl;//用户背景图

    private String userGender;//用户性别 0代表男 1代表女

    private String type;
    private String res;
    private String token;
    private String uid;
    private String nickName;
    private String uname;
    private String userlogo;
    private String expiresIn;
    private String ifengname;
    private String ifengsid;
    private String fmtype;//usertype 用户类型 0为普通用户 2为达人用户 3为明星用户
    private String password;
    private String sid;
    private String username;
    private String ifengGuid;
    private String headImgUrl;
    private String guid;
    private String followNum;//关注数量
    private String resourceNum;//节目数量
    private String relationType;//关注关系：1=互相关注，0=已关注，-1=未关注
    private String userIntro;//用户简介
    private String isVip;//用户是否为Vip用户 -1,0为非vip用户 1为vip用户

    /**
     * Every field starts null.
     */
    public User() {
    }

    /**
     * Writes the JSON first, then the single keys, both through the same DictionaryUtils instance.
     * By Gson's default settings, null fields are left out of the JSON, while password and token
     * are included whenever they are set.
     */
    public void saveToPreference() {
        DictionaryUtils.getInstance().putString("key_user", new Gson().toJson(this));
        saveInfo();
    }

    /**
     * The first five keys are written only when their field is non-empty, so a null or empty value
     * leaves any earlier stored value in place; for example, a User whose token is null keeps the
     * previously stored token. The last four keys are written unconditionally. Key names differ
     * from field names: ifengname goes under uname, ifengsid under sid, and sid under
     * user_session.
     */
    private void saveInfo() {
        if (!TextUtils.isEmpty(userlogo))
            DictionaryUtils.getInstance().putString("user_icon", userlogo);
        if (!TextUtils.isEmpty(token))
            DictionaryUtils.getInstance().putString("token", token);
        if (!TextUtils.isEmpty(nickName))
            DictionaryUtils.getInstance().putString("extra_nickname", nickName);
        if (!TextUtils.isEmpty(ifengname))
            DictionaryUtils.getInstance().putString("uname", ifengname);
        if (!TextUtils.isEmpty(ifengsid))
            DictionaryUtils.getInstance().putString("sid", ifengsid);


        DictionaryUtils.getInstance().putString("user_session", sid);
        DictionaryUtils.getInstance().putString("user_id", userId);
        DictionaryUtils.getInstance().putString("user_name", username);
        DictionaryUtils.getInstance().putString("ifeng_guid", ifengGuid);
    }

    /**
     * Static, so it needs no User object. It removes key_user and then the nine keys that saveInfo
     * writes.
     */
    public static void clearPreference() {
        DictionaryUtils.getInstance().remove("key_user");
        clear();
    }

    /**
     * This key list must stay in step with saveInfo; a key added there but not here survives
     * clearPreference.
     */
    private static void clear() {
        DictionaryUtils.getInstance().remove("user_icon");
        DictionaryUtils.getInstance().remove("token");
        DictionaryUtils.getInstance().remove("extra_nickname");
        DictionaryUtils.getInstance().remove("uname");
        DictionaryUtils.getInstance().remove("sid");

        DictionaryUtils.getInstance().remove("user_session");
        DictionaryUtils.getInstance().remove("user_id");
        DictionaryUtils.getInstance().remove("user_name");
        DictionaryUtils.getInstance().remove("ifeng_guid");
    }


    /**
     * Rebuilds a User through the Parcel constructor. newArray returns an array whose slots are
     * all null.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order differs from the field declaration order: nickName comes after expiresIn,
     * and fansNum, userBackgroundUrl and userGender come last. The Parcel constructor reads in
     * exactly this order. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.type);
        dest.writeString(this.res);
        dest.writeString(this.token);
        dest.writeString(this.uid);
        dest.writeString(this.uname);
        dest.writeString(this.userlogo);
        dest.writeString(this.expiresIn);
        dest.writeString(this.nickName);
        dest.writeString(this.ifengname);
        dest.writeString(this.ifengsid);
        dest.writeString(this.fmtype);
        dest.writeString(this.password);
        dest.writeString(this.sid);
        dest.writeString(this.username);
        dest.writeString(this.ifengGuid);
        dest.writeString(this.headImgUrl);
        dest.writeString(this.guid);
        dest.writeString(this.followNum);
        dest.writeString(this.resourceNum);
        dest.writeString(this.relationType);
        dest.writeString(this.userIntro);
        dest.writeString(this.isVip);
        dest.writeString(this.fansNum);
        dest.writeString(this.userBackgroundUrl);
        dest.writeString(this.userGender);
    }

    /**
     * Every field is read with readString. Adding or moving one write in writeToParcel without the
     * matching read here shifts all later values into the wrong fields.
     */
    protected User(Parcel in) {
        this.userId = in.readString();
        this.type = in.readString();
        this.res = in.readString();
        this.token = in.readString();
        this.uid = in.readString();
        this.uname = in.readString();
        this.userlogo = in.readString();
        this.expiresIn = in.readString();
        this.nickName = in.readString();
        this.ifengname = in.readString();
        this.ifengsid = in.readString();
        this.fmtype = in.readString();
        this.password = in.readString();
        this.sid = in.readString();
        this.username = in.readString();
        this.ifengGuid = in.readString();
        this.headImgUrl = in.readString();
        this.guid = in.readString();
        this.followNum = in.readString();
        this.resourceNum = in.readString();
        this.relationType = in.readString();
        this.userIntro = in.readString();
        this.isVip = in.readString();
        this.fansNum = in.readString();
        this.userBackgroundUrl = in.readString();
        this.userGender = in.readString();
    }
}
