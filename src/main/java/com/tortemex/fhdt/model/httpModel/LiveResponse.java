/*
 * A read-only pair of station info and programme guide. Either one is null if the response lacks
 * it.
 */
package com.tortemex.fhdt.model.httpModel;

import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.LiveEpg;

/**
 * getTvDetails 返回的 data：电台信息和当前/下一节目
 */
public class LiveResponse {
    private LiveAudio tvinfo;
    private LiveEpg tvepg;

    public LiveAudio getTvinfo() {
        return tvinfo;
    }

    public LiveEpg getTvepg() {
        return tvepg;
    }
}
