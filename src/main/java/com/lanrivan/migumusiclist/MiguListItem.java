/*
 * Row model for the song lists. The playing flag marks the row that is playing now;
 * MiGuDownloadActivity clears it on every row before setting it on one, and the adapter redraws
 * from it.
 */
package com.lanrivan.migumusiclist;

/**
 * 歌曲列表的一行：歌曲 id、歌名、歌手，以及是否正在试听。
 */
public class MiguListItem {

    private String musicId;
    private String songName;
    private String songAuthor;
    /**
     * Starts false. MiGuDownloadActivity sets it only on the row that started playing
     * successfully.
     */
    private boolean playing;

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSongAuthor() {
        return songAuthor;
    }

    public void setSongAuthor(String songAuthor) {
        this.songAuthor = songAuthor;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
