/*
 * Carries one upload notification to an IEventHandler: a message, the UploadTask it concerns, its
 * EventType and an upload rate.
 */
package com.tortemex.transmission.event;

import com.tortemex.transmission.task.UploadTask;

public class Event {

	public enum EventType {
		/** 查询状态成功 */
		QUERY_SUCCESS,

		/** 查询文件状态失败 */
		QUERY_FAIL,

		/** 分块上传成功 */
		BLOCK_SUCCESS,

		/** 分块上传失败 */
		BLOCK_FAIL,

		/** 文件上传成功 */
		FILE_SUCCESS;
	}

	private String msg;
	private UploadTask eventSource;
	private EventType type;
	private double uploadRate = 0d;
	
	public Event(String msg, UploadTask eventSource, EventType type, double uploadRate) {
		this.msg = msg;
		this.eventSource = eventSource;
		this.type = type;
		this.uploadRate = uploadRate;
	}

	/**
	 * Used for events with no progress figure, so the rate is 0; BlockTaskHandler passes 1 for
	 * file success and a computed progress for block success.
	 */
	public Event(String msg, UploadTask eventSource, EventType type) {
		this(msg,eventSource,type,0d);
	}
	
	public String getMsg() {
		return msg;
	}

	public UploadTask getEventSource() {
		return eventSource;
	}

	public EventType getType() {
		return type;
	}
	
	public double getUploadRate() {
		return uploadRate;
	}
}
