/*
 * Parcelable pair of a programme id and its last play position, stored as two ints. The private
 * Parcel constructor reads them in the same order writeToParcel writes them, so both must change
 * together. A new instance starts with both values at 0.
 */
package com.tortemex.fhdt.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OldListenHistory implements Parcelable {
	private int audioid; // 节目id
	private int lastPlayPosition; // 节目最后一次播放位置
	
	public int getAudioid() {
		return audioid;
	}

	public void setAudioid(int audioid) {
		this.audioid = audioid;
	}

	
	public int getLastPlayPosition() {
		return lastPlayPosition;
	}

	public void setLastPlayPosition(int lastPlayPosition) {
		this.lastPlayPosition = lastPlayPosition;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(audioid);
		dest.writeInt(lastPlayPosition); 
	}

	private OldListenHistory(Parcel source) {
		audioid = source.readInt();
		lastPlayPosition = source.readInt();
	}
	
	public static final Parcelable.Creator<OldListenHistory> CREATOR = new Parcelable.Creator<OldListenHistory>() {
		public OldListenHistory createFromParcel(Parcel source) {
			return new OldListenHistory(source);
		}

		public OldListenHistory[] newArray(int size) {
			return new OldListenHistory[size];
		}
	};

	public OldListenHistory() {
	}
}
