/*
 * Plain holder for a playlist in storage form: the play index, the play type and the audio list
 * kept as a raw Gson JsonElement instead of typed Audio objects.
 */
package com.tortemex.fhdt.model;

import com.google.gson.JsonElement;

public class PlayListDiskCache {

	private int playIndex;
	
	private int playType;

	private JsonElement audiolist;

	public int getPlayIndex() {
		return playIndex;
	}

	public void setPlayIndex(int playIndex) {
		this.playIndex = playIndex;
	}

	public int getPlayType() {
		return playType;
	}

	public void setPlayType(int playType) {
		this.playType = playType;
	}

	public JsonElement getAudiolist() {
		return audiolist;
	}

	public void setAudiolist(JsonElement audiolist) {
		this.audiolist = audiolist;
	}
	
}
