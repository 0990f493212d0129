// Stands in for the operator music SDK's song entry (read from the catalogue file by Gson).
package com.cmsc.cmmusic.common.data;

public class MusicInfo {
    private String musicId, songName, singerName;

    public String getMusicId() { return musicId; }

    public String getSongName() { return songName; }

    public String getSingerName() { return singerName; }
}
