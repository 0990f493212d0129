/*
 * Holds one queued upload: the file, session and metadata passed in by the caller, plus the getid
 * and status data that UploadManager fills in as the item moves through its steps.
 */
package com.tortemex.fhdt.upload;

import com.tortemex.fhdt.model.httpModel.UgcGetInfoData;
import com.tortemex.fhdt.model.httpModel.UgcGetidData;

public class UploadItem {

	public final long blockSize;
	public final String ifengsid;
	public final String localFilePath;
	public final String title;
	public final String desc;
	public final String tags;
	public final String addr;
	public final String rtype;//3图片
	/**
	 * Null until a getid response is parsed; UploadManager fetches an id only while it is null.
	 */
	public UgcGetidData data;
	public UgcGetInfoData infoData;
	public final int _id;
	
	public UploadItem(int _id,String localFilePath,long blockSize,String ifengsid,String title,String desc,String tags,String addr,String rtype) {
		this._id = _id;
		this.localFilePath = localFilePath;
		// A zero or negative block size falls back to 128000.
		if(blockSize <= 0){
			this.blockSize = DEFAULT_BLOCKSIZE;
		}else{
			this.blockSize = blockSize;
		}
		this.ifengsid = ifengsid;
		this.title = title;
		this.desc = desc;
		this.tags = tags;
		this.addr = addr;
		this.rtype = rtype;
	}
	
	private static final long DEFAULT_BLOCKSIZE = 128000;
}
