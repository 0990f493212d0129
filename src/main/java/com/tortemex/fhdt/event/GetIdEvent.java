/*
 * Upload event that carries an integer id along with the inherited success flag, error message and
 * rtype.
 */
package com.tortemex.fhdt.event;

public class GetIdEvent extends UploadBaseEvent {

    public int _id;

    public GetIdEvent(int _id,boolean success,String errorMsg,String rtype){
        this._id=_id;
        this.success=success;
        this.errorMsg=errorMsg;
        this.rtype=rtype;
    }
}
