/*
 * A read-only live station entry from a card. convertToTv turns it into a LiveAudio for playback
 * code.
 */
package com.tortemex.fhdt.model;

/**
 * 卡片中的一个直播台；updateTime 为秒
 */
public class CardTv {
    private int id;
    private String tvName;
    private String reTvName;// 推荐名，优先显示
    private String tvLogo;
    private String androidstream;
    private String img194_194;
    private String img297_194;
    private long updateTime;

    public int getId() {
        return id;
    }

    public String getTvName() {
        return tvName;
    }

    public String getReTvName() {
        return reTvName;
    }

    public String getTvLogo() {
        return tvLogo;
    }

    public String getImg194_194() {
        return img194_194;
    }

    public String getImg297_194() {
        return img297_194;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Copies only id, tvName, tvLogo and androidstream. reTvName, the images and updateTime are
     * dropped. androidstream has no getter in this class, so this method is its only way out.
     */
    public LiveAudio convertToTv() {
        LiveAudio liveAudio = new LiveAudio();
        liveAudio.setId(id);
        liveAudio.setTvname(tvName);
        liveAudio.setTvlogo(tvLogo);
        liveAudio.setAndroidstream(androidstream);
        return liveAudio;
    }
}
