/*
 * One row of the listen-dynamic feed, built on Program with a row kind and per-kind data. type is
 * final and set only in the constructor, so a row cannot change kind. Every other field has a
 * setter and starts as null or 0. None of them is checked against type, so whoever builds a row
 * must fill the fields its kind needs.
 */
package com.tortemex.fhdt.model;

import java.util.List;

/**
 * 听单动态的一行。type：0 日期标题，1 订阅节目更新，2 下载节目
 */
public class ListenDynamicItem extends Program {

	private final int type;

	private long dynamicUpdateTime;// 秒

	private String title;

	private List<DemandAudio> operatorAudioList;// 订阅节目的更新音频

	private DemandAudio subscribeDownloadAudio;// 正在下载的唯一更新音频

	private List<DownloadAudio> downloadingAudioList;

	private List<DownloadAudio> downloadedAudioList;

	/**
	 * downloadingCount and downloadedCount are stored separately and are never derived from the
	 * sizes of the two lists. Whoever sets a list must set its count as well.
	 */
	private int downloadingCount;

	private int downloadedCount;

	public ListenDynamicItem(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public long getDynamicUpdateTime() {
		return dynamicUpdateTime;
	}

	public void setDynamicUpdateTime(long dynamicUpdateTime) {
		this.dynamicUpdateTime = dynamicUpdateTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<DemandAudio> getOperatorAudioList() {
		return operatorAudioList;
	}

	public void setOperatorAudioList(List<DemandAudio> operatorAudioList) {
		this.operatorAudioList = operatorAudioList;
	}

	public DemandAudio getSubscribeDownloadAudio() {
		return subscribeDownloadAudio;
	}

	public void setSubscribeDownloadAudio(DemandAudio subscribeDownloadAudio) {
		this.subscribeDownloadAudio = subscribeDownloadAudio;
	}

	public List<DownloadAudio> getDownloadingAudioList() {
		return downloadingAudioList;
	}

	public void setDownloadingAudioList(List<DownloadAudio> downloadingAudioList) {
		this.downloadingAudioList = downloadingAudioList;
	}

	public List<DownloadAudio> getDownloadedAudioList() {
		return downloadedAudioList;
	}

	public void setDownloadedAudioList(List<DownloadAudio> downloadedAudioList) {
		this.downloadedAudioList = downloadedAudioList;
	}

	public int getDownloadingCount() {
		return downloadingCount;
	}

	public void setDownloadingCount(int downloadingCount) {
		this.downloadingCount = downloadingCount;
	}

	public int getDownloadedCount() {
		return downloadedCount;
	}

	public void setDownloadedCount(int downloadedCount) {
		this.downloadedCount = downloadedCount;
	}
}
