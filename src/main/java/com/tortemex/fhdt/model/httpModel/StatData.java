/*
 * Write-only statistics item. Every field has a setter and no getter, and an unset field stays 0,
 * which is none of the listed stateCat or statType codes.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * 统计数据 saveData：objId 对象ID，stateCat 对象类别（1点播 2直播），statNum 次数，statType 行为（1播放 3评论）
 */
public class StatData {
    private int objId;
    private int stateCat;
    private int statNum;
    private int statType;

    public void setObjId(int objId) {
        this.objId = objId;
    }

    public void setStateCat(int stateCat) {
        this.stateCat = stateCat;
    }

    public void setStatNum(int statNum) {
        this.statNum = statNum;
    }

    public void setStatType(int statType) {
        this.statType = statType;
    }
}
