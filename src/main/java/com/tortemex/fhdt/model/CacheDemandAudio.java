/*
 * Mutable holder of a single int id, which is 0 until setId is called.
 */
package com.tortemex.fhdt.model;

/**
 * 缓存中的点播音频，只以 id 与 DemandAudio 比较是否相同
 */
public class CacheDemandAudio {
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
