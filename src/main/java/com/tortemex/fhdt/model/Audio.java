/*
 * Base audio model whose methods return fixed defaults (empty strings, zero, "0" counts, and null
 * from getVid3, toStatData and the notification images) and whose setters and addToListenHistory
 * do nothing, so real data comes only from subclasses that override them. The two download checks
 * are the only methods with logic; they ask DownloadAction about getId(), which is 0 here unless
 * overridden.
 */
package com.tortemex.fhdt.model;

import com.tortemex.fhdt.model.httpModel.StatData;
import com.tortemex.fhdt.toolbox.GetProgramDetailListener;
import com.tortemex.fhdt.useraction.DownloadAction;

public class Audio {

    public int getProgramId() {
        return 0;
    }

    public String builderShareUrl() {
        return "";
    }

    public String getPlayUrl() {
        return "";
    }

    public String getTitle() {
        return "";
    }

    public String getMiniPlayerImage(GetProgramDetailListener listener) {
        return "";
    }

    /**
     * A no-op here; AndroidMediaPlayer calls it with the current position before
     * addToListenHistory, so history is kept only where a subclass overrides both.
     */
    public void setListenPosition(int listenPosition) {

    }

    public void setDuration(int duration) {

    }

    public void addToListenHistory() {

    }


    public int getListenPosition() {
        return 0;
    }


    public int getId() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    public String getMiniPlayerSubTitle() {
        return "";
    }


    public String getPlayerBg() {
        return "";
    }

    public String getListenNumShow() {
        return "0";
    }

    public String getCollectNumShow() {
        return "0";
    }


    public boolean isDownloaded() {
        return DownloadAction.isAudioDownload(getId());
    }


    /**
     * AndroidMediaPlayer.prepare relies on this check to choose a local file over the play URL.
     */
    public boolean isDownloadComplete() {
        return DownloadAction.isAudioDownloadComplete(getId());
    }


    public String getLocalFilePath() {
        return "";
    }

    public String getFirstTitle() {
        return "";
    }


    public String getSecondTitle() {
        return "";
    }

    public String getCompere() {
        return "";
    }

    public String getRemoteClientCompere() {
        return "";
    }

    public boolean hasVideo() {
        return false;
    }

    public String getVideoUrl() {
        return "";
    }

    /**
     * Returns null rather than an empty object, so callers must check before use.
     */
    public StatData toStatData(int from) {
        return null;
    }

    public String getcommentUrl() {
        return "";
    }

    public String getVid3() {
        return null;
    }

    public String getProgramName() {
        return "";
    }

    public boolean hasReport() {
        return false;
    }

    public String getBigScreenPicture() {
        return "";
    }

    public int getMillisDuration() {
        return 0;
    }

    public void setMillisDuration(int duration) {
    }

    /**
     * Both notification image getters return null, unlike the other string getters, which return
     * "".
     */
    public String getNotificationBigImage() {
        return null;
    }

    public String getNotificationSmallImage() {
        return null;
    }
}
