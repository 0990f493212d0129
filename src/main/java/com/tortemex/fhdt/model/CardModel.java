/*
 * All fields are public and have no accessors. Object fields that are never set stay null, and
 * updateTime stays 0.
 */
package com.tortemex.fhdt.model;

/**
 * 推荐列表的一行，按卡片来源 type（1 节目，2 直播，3 专题，5 音频）只填对应的一项
 */
public class CardModel {
    public String type;
    public long updateTime;// 秒
    public String picUrl;
    public String title;
    public String subTitle;
    public CardProgram program;
    public CardTv tv;
    public CardSpecial special;
    public DemandAudio audio;
}
