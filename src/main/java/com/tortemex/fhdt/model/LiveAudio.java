/*
 * A live radio channel as a playable Audio. Playback uses androidstream, video uses androidtvurl,
 * titles come from tvname and the current programme nowEpg, and every image getter returns tvlogo.
 * Equality and hash use only id, and id also feeds statistics, the comment URL, vid3 and the share
 * link. The Parcel constructor reads fields in exactly the order writeToParcel writes them.
 */
package com.tortemex.fhdt.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.httpModel.StatData;
import com.tortemex.fhdt.toolbox.GetProgramDetailListener;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdthy.R;

import java.io.Serializable;

/**
 * img100_100, favStatus and favCreateTime are not written to the parcel, so a copy made through
 * the parcel has them at their defaults.
 */
public class LiveAudio extends Audio implements Serializable, Parcelable {

    private static final long serialVersionUID = 1413910787656002173L;
    private String tvname; // 直播频道名称
    private String tvlogo;
    private int id;
    private int pid;
    private String androidstream; // 真实地址
    private String androidtvurl;
    private String listenNumShow;
    private String collectNumShow;
    private int hotNum;

    private String img100_100;
    private String img194_194;

    private String sortNum;
    private String nextStartTime;
    private String nowStartTime;
    private String nowEpg;
    private String nextEpg;
    private String img297_194;

    private int favStatus;
    private long favCreateTime;

    public int getFavStatus() {
        return favStatus;
    }

    public void setFavStatus(int favStatus) {
        this.favStatus = favStatus;
    }

    public long getFavCreateTime() {
        return favCreateTime;
    }

    public void setFavCreateTime(long favCreateTime) {
        this.favCreateTime = favCreateTime;
    }

    public String getImg100_100() {
        return img100_100;
    }

    public void setImg100_100(String img100_100) {
        this.img100_100 = img100_100;
    }

    public String getSortNum() {
        return sortNum;
    }

    public void setSortNum(String sortNum) {
        this.sortNum = sortNum;
    }

    public String getTvlogo() {
        return tvlogo;
    }

    public void setTvlogo(String tvlogo) {
        this.tvlogo = tvlogo;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getHotNum() {
        return hotNum;
    }

    public void setHotNum(int hotNum) {
        this.hotNum = hotNum;
    }

    public String getTvname() {
        return tvname;
    }

    public void setTvname(String tvname) {
        this.tvname = tvname;
    }

    public String getAndroidtvurl() {
        return androidtvurl;
    }

    public void setAndroidtvurl(String androidtvurl) {
        this.androidtvurl = androidtvurl;
    }

    public String getAndroidstream() {
        return androidstream;
    }

    public void setAndroidstream(String androidstream) {
        this.androidstream = androidstream;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getPlayUrl() {
        return androidstream;
    }

    @Override
    public String getTitle() {
        return tvname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public LiveAudio() {
    }

    /**
     * tvname is written twice in writeToParcel and read twice here, which keeps every later field
     * aligned. Any field added must be added at the same position in both methods.
     */
    public LiveAudio(Parcel source) {
        tvname = source.readString();

        androidstream = source.readString();
        id = source.readInt();
        androidtvurl = source.readString();
        tvname = source.readString();
        hotNum = source.readInt();
        listenNumShow = source.readString();
        pid = source.readInt();
        tvlogo = source.readString();

        sortNum = source.readString();
        collectNumShow = source.readString();
        nextStartTime = source.readString();
        nowStartTime = source.readString();

        nowEpg = source.readString();
        nextEpg = source.readString();
        img194_194 = source.readString();
        img297_194 = source.readString();
    }

    /**
     * Creator that Android uses to rebuild instances from a Parcel, for example the one placed in
     * the audio info broadcast.
     */
    public static final Parcelable.Creator<LiveAudio> CREATOR = new Creator<LiveAudio>() {

        @Override
        public LiveAudio[] newArray(int size) {
            return new LiveAudio[size];
        }

        @Override
        public LiveAudio createFromParcel(Parcel source) {

            return new LiveAudio(source);
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tvname);
        dest.writeString(androidstream);
        dest.writeInt(id);
        dest.writeString(androidtvurl);
        dest.writeString(tvname);
        dest.writeInt(hotNum);
        dest.writeString(listenNumShow);
        dest.writeInt(pid);
        dest.writeString(tvlogo);

        dest.writeString(sortNum);
        dest.writeString(collectNumShow);
        dest.writeString(nextStartTime);
        dest.writeString(nowStartTime);

        dest.writeString(nowEpg);
        dest.writeString(nextEpg);
        dest.writeString(img194_194);
        dest.writeString(img297_194);
    }

    @Override
    public String getMiniPlayerImage(GetProgramDetailListener listener) {
        return tvlogo;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getPlayerBg() {
        return tvlogo;
    }

    @Override
    public String getListenNumShow() {
        return listenNumShow;
    }

    @Override
    public String getCollectNumShow() {
        return collectNumShow;
    }

    public String getNextStartTime() {
        return nextStartTime;
    }

    public void setNextStartTime(String nextStartTime) {
        this.nextStartTime = nextStartTime;
    }

    public String getNowStartTime() {
        return nowStartTime;
    }

    public void setNowStartTime(String nowStartTime) {
        this.nowStartTime = nowStartTime;
    }

    public String getNowEpg() {
        return nowEpg;
    }

    public void setNowEpg(String nowEpg) {
        this.nowEpg = nowEpg;
    }

    public String getNextEpg() {
        return nextEpg;
    }

    public void setNextEpg(String nextEpg) {
        this.nextEpg = nextEpg;
    }

    public String getImg194_194() {
        return img194_194;
    }

    public void setImg194_194(String img194_194) {
        this.img194_194 = img194_194;
    }

    public String getImg297_194() {
        return img297_194;
    }

    public void setImg297_194(String img297_194) {
        this.img297_194 = img297_194;
    }

    public void setListenNumShow(String listenNumShow) {
        this.listenNumShow = listenNumShow;
    }

    public void setCollectNumShow(String collectNumShow) {
        this.collectNumShow = collectNumShow;
    }

    /**
     * Builds a share link from a fixed base URL and adds tvid, t=tv, pf=android and the app
     * version name as query parameters. Uri.Builder encodes each parameter value.
     */
    @Override
    public String builderShareUrl() {

        Uri uri = Uri.parse("http://radio.example/webcall/tvradio.php");
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("tvid", getId() + "");
        builder.appendQueryParameter("t", "tv");
        builder.appendQueryParameter("pf", "android");
        builder.appendQueryParameter("v", FMApplication.getAppContext().getString(R.string.version_name));
        return builder.toString();
    }

    @Override
    public String getFirstTitle() {
        return tvname;
    }

    @Override
    public String getSecondTitle() {
        return nowEpg;
    }

    @Override
    public String getVideoUrl() {
        return androidtvurl;
    }

    @Override
    public String getMiniPlayerSubTitle() {
        return nowEpg;
    }

    /**
     * Depends only on id; for example, id 5 gives 31 * 1 + 5 = 36, which keeps it in line with
     * equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    /**
     * The getClass check means a subclass instance never equals a LiveAudio, even with the same
     * id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LiveAudio other = (LiveAudio) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * Category 2 and count 1 are fixed here, and the caller supplies the type; FMMediaPlayer
     * passes 1 when preparing.
     */
    @Override
    public StatData toStatData(int statType) {
        StatData temp = new StatData();
        temp.setObjId(id);
        temp.setStateCat(2);
        temp.setStatNum(1);
        temp.setStatType(statType);
        return temp;
    }

    @Override
    public String getcommentUrl() {
        return RequestTool.getLiveCommentUrl(String.valueOf(id));
    }

    /**
     * FMMediaPlayer copies this id string into the record's vid3, which then appears in
     * sendPlayTime's vid.
     */
    @Override
    public String getVid3() {
        return id + "";
    }

    @Override
    public String getBigScreenPicture() {
        return tvlogo;
    }

    @Override
    public String getRemoteClientCompere() {
        return nowEpg;
    }

	@Override
	public String getNotificationBigImage() {
		return tvlogo;
	}

	@Override
	public String getNotificationSmallImage() {
		return tvlogo;
	}


}
