/*
 * Public fields. count is the total across pages, so it may exceed list.size().
 */
package com.tortemex.fhdt.model.httpModel;

import com.tortemex.fhdt.model.DemandAudio;

import java.util.List;

/**
 * 节目音频列表一页：count 音频总数，list 当前页音频
 */
public class ProgramAudioList {
    public int count;
    public List<DemandAudio> list;
}
