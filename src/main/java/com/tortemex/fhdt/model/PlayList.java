/*
 * A list of Audio items with the index of the current one and a fixed play type. It can be passed
 * in an Intent as a Parcelable or stored as a Serializable. FMMediaPlayer reads the current item
 * and moves the index. getPlayList returns the live list, so callers' changes affect this object
 * directly.
 */
package com.tortemex.fhdt.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayList implements Serializable, Parcelable {

    private static final long serialVersionUID = 2804410462216254260L;

    private ArrayList<Audio> playList;

    private int playIndex;

    /**
     * Final, so it can be set only through a constructor; FMMediaPlayer merges playlists only when
     * this value matches.
     */
    private final int playType;

    public PlayList(int playType, ArrayList<Audio> playList, int playIndex) {
        this.playList = playList;
        this.playIndex = playIndex;
        this.playType = playType;
    }

    /**
     * Reads the list, then the index, then the type, matching the write order; the Audio class
     * loader lets the list items be rebuilt.
     */
    public PlayList(Parcel source) {
        playList = new ArrayList<Audio>();
        source.readList(playList, Audio.class.getClassLoader());
        playIndex = source.readInt();
        playType = source.readInt();
    }

    public ArrayList<Audio> getPlayList() {
        return playList;
    }


    public int getPlayIndex() {
        return playIndex;
    }

    /**
     * No bounds check; an out-of-range index simply makes getPlayAudio return null.
     */
    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }

    /**
     * Returns null for a null or empty list or an index outside the list; for example, with 2
     * items an index of 2 gives null.
     */
    public Audio getPlayAudio() {

        return playList != null && playList.size() > 0 && playIndex >= 0 && playIndex < playList.size() ? playList
                .get(playIndex) : null;
    }



    /**
     * Clears the shared list object, which any caller holding it also sees, and then drops it.
     * After this, getPlayList and getPlayAudio both return null.
     */
    public void clearData() {
        if (playList != null) {
            playList.clear();
            playList = null;
        }
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(playList);
        dest.writeInt(playIndex);
        dest.writeInt(playType);
    }

    public int getPlayType() {
        return playType;
    }

    /**
     * Includes the index, so the same list at different positions gives a different hash and is
     * not equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + playIndex;
        result = prime * result + ((playList == null) ? 0 : playList.hashCode());
        result = prime * result + playType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PlayList other = (PlayList) obj;
        if (playIndex != other.playIndex)
            return false;
        if (playList == null) {
            if (other.playList != null)
                return false;
        } else if (!playList.equals(other.playList))
            return false;
        if (playType != other.playType)
            return false;
        return true;
    }

    public static final Parcelable.Creator<PlayList> CREATOR = new Parcelable.Creator<PlayList>() {
        public PlayList[] newArray(int size) {
            return new PlayList[size];
        }

        public PlayList createFromParcel(Parcel source) {
            return new PlayList(source);
        }
    };

}
