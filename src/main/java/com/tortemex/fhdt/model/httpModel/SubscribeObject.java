/*
 * A mutable request item laid out like FavoriteObject. Cancelling uses statusSub 4, not 2. Unset
 * fields stay 0, which is none of the listed codes, so set all three.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * changeSub 的一项：objType 1节目，statusSub 1订阅 4取消订阅
 */
public class SubscribeObject {
    private int objType;
    private int objId;
    private int statusSub;

    public int getObjType() {
        return objType;
    }

    public void setObjType(int objType) {
        this.objType = objType;
    }

    public int getObjId() {
        return objId;
    }

    public void setObjId(int objId) {
        this.objId = objId;
    }

    public int getStatusSub() {
        return statusSub;
    }

    public void setStatusSub(int statusSub) {
        this.statusSub = statusSub;
    }
}
