/*
 * Carries a set of String, boolean and long values that Android can pass between components as a
 * Parcelable, and that Java serialization can write as a Serializable. writeToParcel and the
 * Parcel constructor must handle the fields in the same order with matching types, because a
 * Parcel holds values by position, not by name. CREATOR calls that constructor to rebuild each
 * object. mOrder starts at Const.PROGRAM_ORDER_TYPE_DEFAULT, but a parcel read overwrites it with
 * whatever string was written.
 */
package com.tortemex.fhdt.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tortemex.fhdt.toolbox.Const;

import java.io.Serializable;

public class RecordV implements Parcelable, Serializable {
    /**
     * Every field is a String, boolean or long, so default Java serialization handles them.
     * Changing this number makes forms written under the old number fail to load.
     */
    private static final long serialVersionUID = -2040100869726915475L;
    /**
     * Required by Parcelable. newArray returns an array of the given size whose slots are all
     * null.
     */
    public static final Creator<RecordV> CREATOR = new Creator<RecordV>() {
        public RecordV createFromParcel(Parcel source) {
            return new RecordV(source);
        }

        public RecordV[] newArray(int size) {
            return new RecordV[size];
        }
    };
    //mOrder 没数据传  1.倒叙 2.正叙  0. 默认
    private String mOrder = Const.PROGRAM_ORDER_TYPE_DEFAULT;

    private boolean fromSearch;

    public boolean isFromSearch() {
        return fromSearch;
    }

    public void setFromSearch(boolean fromSearch) {
        this.fromSearch = fromSearch;
    }

    private String specialId;

    public String getSpecialId() {
        return specialId;
    }

    public void setSpecialId(String specialId) {
        this.specialId = specialId;
    }

    private String ptype;

    public String getPtype() {
        return ptype;
    }

    public void setPtype(String ptype) {
        this.ptype = ptype;
    }

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private boolean yn;

    public boolean isYn() {
        return yn;
    }

    public void setYn(boolean yn) {
        this.yn = yn;
    }

    private long pdur;

    public long getPdur() {
        return pdur;
    }

    public void setPdur(long pdur) {
        this.pdur = pdur;
    }

    private String vid1;

    public String getVid1() {
        return vid1;
    }

    public void setVid1(String vid1) {
        this.vid1 = vid1;
    }


    private String vid2;

    public String getVid2() {
        return vid2;
    }

    public void setVid2(String vid2) {
        this.vid2 = vid2;
    }

    private String vid3;

    public String getVid3() {
        return vid3;
    }

    public void setVid3(String vid3) {
        this.vid3 = vid3;
    }

    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Leaves every field at its Java default, except mOrder, which keeps its initializer.
     */
    public RecordV() {

    }

    /**
     * Reads fromSearch and yn as one byte each, where nonzero means true, and reads pdur as a
     * long. A new field must be added at the same position here and in writeToParcel; otherwise
     * every later value is read from the wrong slot.
     */
    protected RecordV(Parcel in) {
        this.fromSearch = in.readByte() != 0;
        this.specialId = in.readString();
        this.ptype = in.readString();
        this.type = in.readString();
        this.vid1 = in.readString();
        this.vid2 = in.readString();
        this.vid3 = in.readString();
        this.tag = in.readString();
        this.ptime = in.readString();
        this.yn = in.readByte() != 0;
        this.pdur = in.readLong();
        this.mOrder = in.readString();
    }

    public String getmOrder() {
        return mOrder;
    }

    public void setmOrder(String mOrder) {
        this.mOrder = mOrder;
    }

    private String ptime;

    public String getPtime() {
        return ptime;
    }

    public void setPtime(String ptime) {
        this.ptime = ptime;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes ptime after tag and before yn, matching the read order above. The flags argument is
     * not read.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.fromSearch ? (byte) 1 : (byte) 0);
        dest.writeString(this.specialId);
        dest.writeString(this.ptype);
        dest.writeString(this.type);
        dest.writeString(this.vid1);
        dest.writeString(this.vid2);
        dest.writeString(this.vid3);
        dest.writeString(this.tag);
        dest.writeString(this.ptime);
        dest.writeByte(this.yn ? (byte) 1 : (byte) 0);
        dest.writeLong(this.pdur);
        dest.writeString(this.mOrder);
    }
}
