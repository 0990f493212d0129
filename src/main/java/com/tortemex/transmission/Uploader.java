/*
 * Thin facade: adding a task forwards the handler and context to makeBlockUploadTasks, and
 * stopping forwards to shutdown.
 */
package com.tortemex.transmission;

import android.content.Context;

import com.tortemex.transmission.event.IEventHandler;
import com.tortemex.transmission.task.UploadTask;

public class Uploader {

	/** 
	 * 添加一个上传任务 
	 */  
	public void add(Context ctx, UploadTask uploadTask, IEventHandler handler) {
		uploadTask.makeBlockUploadTasks(handler, ctx);
	}
	
	/**
	 * 停止该上传任务的执行
	 */
	public void stop(Context ctx, UploadTask uploadTask) {
		uploadTask.shutdown(ctx);
	}
}
