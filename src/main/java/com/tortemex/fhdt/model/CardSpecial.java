/*
 * A read-only special (topic) entry with titles, descriptions, a type switch and images in several
 * sizes. Nothing in this class chooses between the plain and "re" variants or between image sizes,
 * so the caller decides.
 */
package com.tortemex.fhdt.model;

/**
 * 卡片中的一个专题。recommandType "1" 打开专题详情，其他打开专题节目；updateTime 为秒
 */
public class CardSpecial {
    private String id;
    private String specialTitle;
    /**
     * reSpecialTitle and reSpecialDesc are alternatives to specialTitle and specialDesc. Either
     * can be null if absent, so a caller that prefers one must fall back to the other.
     */
    private String reSpecialTitle;
    private String specialSubTitle;
    private String specialDesc;
    private String reSpecialDesc;
    /**
     * This is a string, so it is compared against the text "1".
     */
    private String recommandType;
    /**
     * Each image field may be null when the response omits it.
     */
    private String androidLogo;
    private String recommendLogo;
    private String img194_194;
    private String img640_292;
    private String img640_640;
    private long updateTime;

    public String getId() {
        return id;
    }

    public String getSpecialTitle() {
        return specialTitle;
    }

    public String getReSpecialTitle() {
        return reSpecialTitle;
    }

    public String getSpecialSubTitle() {
        return specialSubTitle;
    }

    public String getSpecialDesc() {
        return specialDesc;
    }

    public String getReSpecialDesc() {
        return reSpecialDesc;
    }

    public String getRecommandType() {
        return recommandType;
    }

    public String getAndroidLogo() {
        return androidLogo;
    }

    public String getRecommendLogo() {
        return recommendLogo;
    }

    public String getImg194_194() {
        return img194_194;
    }

    public String getImg640_292() {
        return img640_292;
    }

    public String getImg640_640() {
        return img640_640;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
