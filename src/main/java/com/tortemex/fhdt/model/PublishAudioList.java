/*
 * count is the total across all pages, so it may exceed list.size(). list is null if absent.
 */
package com.tortemex.fhdt.model;

import java.util.List;

/**
 * 发布节目下的音频一页：count 为总数
 */
public class PublishAudioList {
    private int count;
    private List<CardResource> list;

    public int getCount() {
        return count;
    }

    public List<CardResource> getList() {
        return list;
    }
}
