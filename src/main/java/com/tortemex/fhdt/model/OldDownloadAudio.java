/*
 * Parcelable pair of a programme id and its downloaded file name. The private Parcel constructor
 * reads the int and then the string, in the same order writeToParcel writes them, so both must
 * change together. CREATOR is the only way other code can rebuild an instance from a Parcel.
 */
package com.tortemex.fhdt.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OldDownloadAudio implements Parcelable {
	private int audioid; // 节目id
	private String audiofilename; // 对应的文件名

	public OldDownloadAudio() {
	}

	public int getAudioid() {
		return audioid;
	}

	public void setAudioid(int audioid) {
		this.audioid = audioid;
	}

	public String getAudiofilename() {
		return audiofilename;
	}

	public void setAudiofilename(String audiofilename) {
		this.audiofilename = audiofilename;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(audioid);
		dest.writeString(audiofilename);
	}

	private OldDownloadAudio(Parcel source) {
		audioid = source.readInt();
		audiofilename = source.readString();
	}

	public static final Parcelable.Creator<OldDownloadAudio> CREATOR = new Parcelable.Creator<OldDownloadAudio>() {
		public OldDownloadAudio createFromParcel(Parcel source) {
			return new OldDownloadAudio(source);
		}

		public OldDownloadAudio[] newArray(int size) {
			return new OldDownloadAudio[size];
		}
	};

}
