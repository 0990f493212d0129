/*
 * A read-only program entry. Its own fields describe the program, while resourceid, resourceTitle,
 * duration and audiolist describe one audio in it. convertToAudio builds a new DemandAudio from
 * both groups, so the program's name, logo and images travel with that audio.
 */
package com.tortemex.fhdt.model;

import java.util.List;

/**
 * 卡片 / 我的发布中的一个节目。resourceid 等为该节目最新一条音频，播放按钮播放它；updateTime 为秒
 */
public class CardProgram {
    private String id;
    private String programName;
    private String recProgramName;// 推荐名，优先显示
    private String programLogo;
    private String image;
    private String img194_194;
    private String img297_194;
    private String middlePictureUrl;
    private String isYss;
    private long updateTime;
    private int resourceid;
    private String resourceTitle;
    private int duration;
    private List<AudioStream> audiolist;

    public String getId() {
        return id;
    }

    public String getProgramName() {
        return programName;
    }

    public String getRecProgramName() {
        return recProgramName;
    }

    public String getProgramLogo() {
        return programLogo;
    }

    public String getImage() {
        return image;
    }

    public String getImg194_194() {
        return img194_194;
    }

    public String getImg297_194() {
        return img297_194;
    }

    public String getMiddlePictureUrl() {
        return middlePictureUrl;
    }

    public String getIsYss() {
        return isYss;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public int getResourceid() {
        return resourceid;
    }

    /**
     * 转为该节目最新音频的点播音频
     */
    public DemandAudio convertToAudio() {
        DemandAudio audio = new DemandAudio();
        // resourceid is already an int, so the audio's id is taken from it unchanged.
        audio.setId(resourceid);
        // The string id goes through CardResource.toInt. "42" becomes 42, while a null or
        // non-numeric id such as "abc" becomes 0 instead of throwing.
        audio.setProgramId(CardResource.toInt(id));
        audio.setTitle(resourceTitle);
        audio.setProgramName(programName);
        audio.setProgramLogo(programLogo);
        audio.setImg194_194(img194_194);
        audio.setImg297_194(img297_194);
        audio.setMiddlePictureUrl(middlePictureUrl);
        audio.setDuration(duration);
        // recProgramName, image, isYss and updateTime are not carried over. The built audio
        // therefore has programName even when a recommended name exists.
        audio.setAudiolist(audiolist);
        return audio;
    }
}
