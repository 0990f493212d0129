/*
 * A read-only audio entry whose numbers arrive as text. convertToAudio turns it into a new
 * DemandAudio, parsing both ids with toInt and copying titles, images, duration and the stream
 * list across.
 */
package com.tortemex.fhdt.model;

import java.util.List;

/**
 * 卡片 / 我的发布中的一条音频。id、programId 为数字字符串，updateTime 为秒数字符串
 */
public class CardResource {
    private String id;
    private String programId;
    private String title;
    private String reTitle;// 推荐标题，优先显示
    private String programName;
    private String img100_100;
    private String img194_194;
    private String img297_194;
    private String middlePictureUrl;
    private String isYss;
    private String updateTime;
    private int duration;
    private List<AudioStream> audiolist;

    public String getId() {
        return id;
    }

    public String getProgramId() {
        return programId;
    }

    public String getTitle() {
        return title;
    }

    public String getReTitle() {
        return reTitle;
    }

    public String getProgramName() {
        return programName;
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

    public String getUpdateTime() {
        return updateTime;
    }

    /**
     * 转为可播放的点播音频，非数字的 id 记为 0
     */
    public DemandAudio convertToAudio() {
        DemandAudio audio = new DemandAudio();
        // Both ids are parsed, so an unparseable id silently becomes 0. updateTime and isYss are
        // not copied.
        audio.setId(toInt(id));
        audio.setProgramId(toInt(programId));
        audio.setTitle(title);
        // Both title and reTitle are copied, so the choice between them is left to whoever shows
        // the audio.
        audio.setReTitle(reTitle);
        audio.setProgramName(programName);
        audio.setImg100_100(img100_100);
        audio.setImg194_194(img194_194);
        audio.setImg297_194(img297_194);
        audio.setMiddlePictureUrl(middlePictureUrl);
        audio.setDuration(duration);
        audio.setAudiolist(audiolist);
        return audio;
    }

    /**
     * Package-private so that CardProgram can share it. Integer.parseInt throws
     * NumberFormatException for null, for "", for "12a" and for values past Integer.MAX_VALUE such
     * as "3000000000". Each of these returns 0, so a result of 0 cannot be told apart from a real
     * id of 0.
     */
    static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
