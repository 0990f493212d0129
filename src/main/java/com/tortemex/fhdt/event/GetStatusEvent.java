/*
 * Upload status event. Each constructor fills a different subset of fields, and the fields it
 * skips keep Java defaults (null or 0).
 */
package com.tortemex.fhdt.event;

import com.google.gson.JsonElement;

public class GetStatusEvent extends UploadBaseEvent {

    public String localPath;
    public int _id;
    public int status;
    public String url;
    public JsonElement transcoding;

    /**
     * Error form: sets errorMsg but leaves status, url, localPath and transcoding unset.
     */
    public GetStatusEvent(int _id,boolean success,String errorMsg,String rtype) {

        this._id=_id;
        this.success=success;
        this.errorMsg=errorMsg;
        this.rtype=rtype;
    }

    /**
     * Status with a remote url and a local path; errorMsg stays null.
     */
    public GetStatusEvent(int _id,boolean success,String rtype,int status,String url,String localPath){
        this._id=_id;
        this.success=success;
        this.rtype=rtype;
        this.status=status;
        this.url=url;
        this.localPath=localPath;

    }

    /**
     * Status with a raw JSON transcoding element; url and localPath stay null.
     */
    public GetStatusEvent(int _id,boolean success,String rtype,int status,JsonElement transcoding){
        this._id=_id;
        this.success=success;
        this.rtype=rtype;
        this.status=status;
        this.transcoding=transcoding;

    }

}
