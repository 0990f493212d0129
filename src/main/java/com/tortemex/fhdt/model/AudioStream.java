/*
 * Holds one audio stream entry (default flag, file path, stream code and size) and can travel both
 * by Java serialization and by Android Parcel. The Parcel path writes and reads the four fields in
 * one fixed order through writeToParcel and the protected Parcel constructor that CREATOR calls.
 */
package com.tortemex.fhdt.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AudioStream implements Serializable, Parcelable {

    /**
     * A fixed version id keeps serialized instances readable when the class is recompiled.
     */
    private static final long serialVersionUID = -844724020979483363L;
    /**
     * These codes are strings "1" to "3", not numbers, so they compare with equals.
     */
    public static final String STREAM_MP3 = "1";
    public static final String STREAM_M4A32 = "2";
    public static final String STREAM_M4A64 = "3";
    /**
     * An int flag rather than a boolean; nothing here checks its range.
     */
    private int isDefault;
    private String filePath;
    private String audioStream;
    private long size;


    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAudioStream() {
        return audioStream;
    }

    public void setAudioStream(String audioStream) {
        this.audioStream = audioStream;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public AudioStream() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order int, string, string, long must match the Parcel constructor; changing one side
        // alone shifts every later field.
        dest.writeInt(this.isDefault);
        dest.writeString(this.filePath);
        dest.writeString(this.audioStream);
        dest.writeLong(this.size);
    }

    public static final Creator<AudioStream> CREATOR = new Creator<AudioStream>() {
        public AudioStream createFromParcel(Parcel source) {
            return new AudioStream(source);
        }

        public AudioStream[] newArray(int size) {
            return new AudioStream[size];
        }
    };


    /**
     * Reached only through CREATOR.createFromParcel.
     */
    protected AudioStream(Parcel in) {
        this.isDefault = in.readInt();
        this.filePath = in.readString();
        this.audioStream = in.readString();
        this.size = in.readLong();
    }
}
