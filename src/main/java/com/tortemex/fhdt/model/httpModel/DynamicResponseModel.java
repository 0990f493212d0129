/*
 * A read-only update item. resourceList is declared as ArrayList rather than List, and operateTime
 * is a long whose unit is not fixed here.
 */
package com.tortemex.fhdt.model.httpModel;

import com.tortemex.fhdt.model.DemandAudio;

import java.util.ArrayList;

/**
 * getUpdateResourceList 返回的一项：节目ID、更新时间与更新的音频
 */
public class DynamicResponseModel {
    private int programId;
    private long operateTime;
    private ArrayList<DemandAudio> resourceList;

    public int getProgramId() {
        return programId;
    }

    public long getOperateTime() {
        return operateTime;
    }

    public ArrayList<DemandAudio> getResourceList() {
        return resourceList;
    }
}
