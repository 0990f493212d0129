/*
 * Plain data holder for a card node's detail: titles, program fields, picture strings in several
 * sizes, counts and a list of AudioStream entries. No constructor sets anything, so every String
 * and the list start null and every int starts 0 until a setter runs. Nothing here validates or
 * converts values, and the class is neither Parcelable nor Serializable, unlike the AudioStream
 * items it holds.
 */
package com.tortemex.fhdt.model;

import java.util.List;

public class CardNodeDetail {
    private String downloadNumShow;
    private String compere;
    /**
     * Stored by reference: the setter keeps the caller's list and the getter returns that same
     * list, so changes made through either side are shared.
     */
    private List<AudioStream> audiolist;
    private String middlePictureUrl;
    private String videoUrl;
    private String smallPictureUrl;
    private String bigPictureUrl;
    private String id;
    /**
     * Each imgNNN_NNN field is set and read on its own; no getter falls back to another size when
     * one is null.
     */
    private String img100_100;
    private String img180_240;
    private String img297_194;
    private String img194_194;
    private String img640_640;
    private String playerBackground;
    private String programDetails;
    private String programName;
    /**
     * int fields read 0 when never set, which callers cannot tell apart from an explicit 0.
     */
    private int sourceSort;
    /**
     * isVideo is an int, not a boolean, and videoUrl is held separately; nothing here ties the two
     * together.
     */
    private int isVideo;
    /**
     * collectNumShow and downloadNumShow are display strings, while watchingNum is an int.
     */
    private String collectNumShow;
    private String title;
    private int watchingNum;
    /**
     * duration is kept as a String, so any arithmetic needs parsing by the caller.
     */
    private String duration;
    private String reTitle;
    private String reProgram;
    /**
     * programId is a String here while Audio.getProgramId returns an int; converting between them
     * is up to the caller.
     */
    private String programId;
    private String img370_370;

    public String getReTitle() {
        return reTitle;
    }

    public void setReTitle(String reTitle) {
        this.reTitle = reTitle;
    }

    public String getReProgram() {
        return reProgram;
    }

    public void setReProgram(String reProgram) {
        this.reProgram = reProgram;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getSmallPictureUrl() {
        return smallPictureUrl;
    }

    public void setSmallPictureUrl(String smallPictureUrl) {
        this.smallPictureUrl = smallPictureUrl;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public void setBigPictureUrl(String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImg100_100() {
        return img100_100;
    }

    public void setImg100_100(String img100_100) {
        this.img100_100 = img100_100;
    }

    public String getImg640_640() {
        return img640_640;
    }

    public void setImg640_640(String img640_640) {
        this.img640_640 = img640_640;
    }

    public String getCompere() {
        return compere;
    }

    public void setCompere(String compere) {
        this.compere = compere;
    }

    public String getProgramDetails() {
        return programDetails;
    }

    public void setProgramDetails(String programDetails) {
        this.programDetails = programDetails;
    }

    public String getImg180_240() {
        return img180_240;
    }

    public void setImg180_240(String img180_240) {
        this.img180_240 = img180_240;
    }

    public String getImg370_370() {
        return img370_370;
    }

    public void setImg370_370(String img370_370) {
        this.img370_370 = img370_370;
    }

    public String getImg297_194() {
        return img297_194;
    }

    public void setImg297_194(String img297_194) {
        this.img297_194 = img297_194;
    }

    public String getImg194_194() {
        return img194_194;
    }

    public void setImg194_194(String img194_194) {
        this.img194_194 = img194_194;
    }

    public String getPlayerBackground() {
        return playerBackground;
    }

    public void setPlayerBackground(String playerBackground) {
        this.playerBackground = playerBackground;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * Returns the stored list itself, which is null until setAudiolist runs.
     */
    public List<AudioStream> getAudiolist() {
        return audiolist;
    }

    public void setAudiolist(List<AudioStream> audiolist) {
        this.audiolist = audiolist;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getDownloadNumShow() {
        return downloadNumShow;
    }

    public void setDownloadNumShow(String downloadNumShow) {
        this.downloadNumShow = downloadNumShow;
    }

    public String getMiddlePictureUrl() {
        return middlePictureUrl;
    }

    public void setMiddlePictureUrl(String middlePictureUrl) {
        this.middlePictureUrl = middlePictureUrl;
    }

    public int getSourceSort() {
        return sourceSort;
    }

    public void setSourceSort(int sourceSort) {
        this.sourceSort = sourceSort;
    }

    public int getIsVideo() {
        return isVideo;
    }

    public void setIsVideo(int isVideo) {
        this.isVideo = isVideo;
    }

    public String getCollectNumShow() {
        return collectNumShow;
    }

    /**
     * Returned as stored, unparsed and possibly null.
     */
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setCollectNumShow(String collectNumShow) {
        this.collectNumShow = collectNumShow;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unlike the other counts this is numeric, so it can be compared or summed without parsing.
     */
    public int getWatchingNum() {
        return watchingNum;
    }

    public void setWatchingNum(int watchingNum) {
        this.watchingNum = watchingNum;
    }

}
