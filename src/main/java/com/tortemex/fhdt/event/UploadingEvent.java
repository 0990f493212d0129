/*
 * Upload progress event for the item identified by _id.
 */
package com.tortemex.fhdt.event;

public class UploadingEvent extends UploadBaseEvent {
    public int _id;
    public double uploadRate;

    /**
     * Outcome form with an error message; uploadRate stays 0.
     */
    public UploadingEvent(int _id,boolean success,String errorMsg,String rtype){
        this._id=_id;
        this.success=success;
        this.errorMsg=errorMsg;
        this.rtype=rtype;

    }

    /**
     * Progress form carrying the upload rate; errorMsg stays null.
     */
    public UploadingEvent(int _id,String rtype,double uploadRate,boolean success){
        this._id=_id;
        this.rtype=rtype;
        this.uploadRate=uploadRate;
        this.success=success;
    }
}
