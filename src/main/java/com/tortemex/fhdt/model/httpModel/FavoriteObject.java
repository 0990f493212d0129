/*
 * A mutable request item. All three fields are ints, so an unset field stays 0, which is none of
 * the listed objType or statusCol codes. Set every field before the item is used.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * changeCollect 的一项：objType 1音频 2直播，statusCol 1收藏 2取消收藏
 */
public class FavoriteObject {
    private int objType;
    private int objId;
    private int statusCol;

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

    public int getStatusCol() {
        return statusCol;
    }

    public void setStatusCol(int statusCol) {
        this.statusCol = statusCol;
    }
}
