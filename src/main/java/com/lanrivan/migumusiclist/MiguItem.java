/*
 * Plain holder for one song of the list: name, artist and id, each set through its own setter.
 */
package com.lanrivan.migumusiclist;

/**
 * MiguMusicList 里的一首歌：歌名、歌手、歌曲 id。
 */
public class MiguItem {

    private String songName;
    private String songAuthor;
    private String songId;

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public void setSongAuthor(String songAuthor) {
        this.songAuthor = songAuthor;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }
}
