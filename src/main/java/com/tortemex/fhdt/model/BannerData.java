/*
 * Holds one banner from the response. Every field is private and has only a getter, so the rest of
 * the program can read these values but not change them. redirectType and recommandType are
 * strings, so a check for type 2 must compare against "2", not the number 2.
 */
package com.tortemex.fhdt.model;

/**
 * 首页轮播图。redirectType：1 音频(resourceInfo)，2 节目，3 直播(tvDetails)，4 专题，5 分类，6 网页(activityUrl)；
 * 2、4、5 跳转到 redirectId
 */
public class BannerData {
    private String redirectType;
    private String redirectId;
    private String bannerTitle;
    private String img640_292;
    private String activityUrl;
    private String categoryType;
    private String recommandType;// 专题："1" 专题详情，其他为专题节目
    private DemandAudio resourceInfo;
    private BannerTv tvDetails;

    public String getRedirectType() {
        return redirectType;
    }

    public String getRedirectId() {
        return redirectId;
    }

    public String getBannerTitle() {
        return bannerTitle;
    }

    public String getImg640_292() {
        return img640_292;
    }

    public String getActivityUrl() {
        return activityUrl;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public String getRecommandType() {
        return recommandType;
    }

    public DemandAudio getResourceInfo() {
        return resourceInfo;
    }

    public BannerTv getTvDetails() {
        return tvDetails;
    }
}
