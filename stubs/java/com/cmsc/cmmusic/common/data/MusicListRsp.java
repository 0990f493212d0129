// Stands in for the operator music SDK's song query answer.
package com.cmsc.cmmusic.common.data;

import java.util.List;

public class MusicListRsp {
    private final String resCode;
    private final List<MusicInfo> musics;

    public MusicListRsp(String resCode, List<MusicInfo> musics) {
        this.resCode = resCode;
        this.musics = musics;
    }

    public String getResCode() { return resCode; }

    public List<MusicInfo> getMusics() { return musics; }
}
