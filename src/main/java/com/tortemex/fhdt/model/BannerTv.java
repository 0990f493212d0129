/*
 * Holds a TV banner's program guide and station info as two nested records and converts the
 * station part into a LiveAudio.
 */
package com.tortemex.fhdt.model;

public class BannerTv {
    public TvEpg tvepg;
    public TvInfo tvinfo;

    class TvEpg {
        public String nextEpg;
        public String nextStartTime;
        public String nowEpg;
        public String nowStartTime;
    }

    class TvInfo {
        public String androidstream;
        public String androidtvurl;
        public String collectNum;
        public String hotNum;
        public String id;
        public String iosstream;
        public String iostvurl;
        public String listenNum;
        public String pid;
        public String sortNum;
        public String tvlogo;
        public String tvname;
    }

    /**
     * Copies only name, stream, id and logo; tvinfo must be non-null and tvinfo.id a decimal
     * integer string such as "42", or Integer.valueOf throws.
     */
    public LiveAudio convertToTv() {
        LiveAudio liveAudio = new LiveAudio();
        liveAudio.setTvname(tvinfo.tvname);
        liveAudio.setAndroidstream(tvinfo.androidstream);
        liveAudio.setId(Integer.valueOf(tvinfo.id));
        liveAudio.setTvlogo(tvinfo.tvlogo);
        return liveAudio;
    }
}
