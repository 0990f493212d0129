/*
 * Holds one on-demand audio item, filled through setters or rebuilt from a Parcel, and answers the
 * Audio contract the player relies on. It takes the play URL from the first stream, picks image
 * URLs by fallback chains, and builds share URLs, comment URLs and stat records. When no
 * mini-player image is stored, it can fetch the owning program's detail over the network, cache a
 * program image in program100_100 and report back through a listener, with a flag that allows one
 * request in flight at a time. writeToParcel and the Parcel constructor share one field order, so
 * both must change together.
 */
package com.tortemex.fhdt.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.httpModel.AddAudioResult;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.StatData;
import com.tortemex.fhdt.toolbox.GetProgramDetailListener;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdthy.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DemandAudio extends Audio implements Serializable ,Parcelable{

	private static final long serialVersionUID = 8364464797487372026L;

	/**
	 * Identity of the item: equals, hashCode, stat records, the comment URL and the share URL all
	 * key on this value.
	 */
	private int id;
	private String title;
	private String audiofilename;
	private long createTime;
	private int episode;
	private String img180_240;
	private int watchingNum;
	private String reTitle;
	private String reProgramName;
	private String source;
	private String tags;
	/**
	 * Exactly 1 means the item has video; hasVideo treats any other value, including 0, as no
	 * video.
	 */
	private int isVideo;
	/**
	 * Length in seconds, since getMillisDuration multiplies it by 1000 when no millisecond value
	 * has been set.
	 */
	private int duration;
	private int listenPosition;
	private int sourceSort;
	private String smallPictureUrl;
	private String middlePictureUrl;
	private String focusMap;
	private String description;
	/**
	 * Links the item to its program: it keys the program-detail request, forms part of the share
	 * URL and must match the program passed to setDownloadLogo.
	 */
	private int programId;
	private String programName;
	private String bigPictureUrl;
	private String videoUrl;
	/**
	 * Streams for this item; only the first element is used for playing and downloading.
	 */
	private List<AudioStream> audiolist;
	private String creator;
	private String img100_100;
	private String img297_194;
	private String img194_194;
	private String img640_640;
	private String img370_370;
	private String compere;
	private String operator;
	private long publishTime;
	private long updateTime;
	private String collectNumShow;
	private String leadNumShow;
	private String downloadNumShow;
	private String listenNumShow;
	private String programLogo;
	private long favCreateTime;

	// 本地音频文件的路径
	private String localFilePath;
	private int favStatus;
	private String isfavriate;
	private int crTime;
	private long listenHistoryCreateTime;
	/**
	 * Program image cached by a successful getProgramDetail response; it is the second choice for
	 * the mini-player image and is carried through the Parcel.
	 */
	private String program100_100;
	private int oldResourceId;

	public String isfavriate() {
		return isfavriate;
	}

	public void setIsfavriate(String isfavriate) {
		this.isfavriate = isfavriate;
	}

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

	@Override
	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public int getEpisode() {
		return episode;
	}

	public void setEpisode(int episode) {
		this.episode = episode;
	}

	public String getImg180_240() {
		return img180_240;
	}

	public void setImg180_240(String imgUrl) {
		this.img180_240 = imgUrl;
	}

	public int getWatchingNum() {
		return watchingNum;
	}

	public void setWatchingNum(int watchingNum) {
		this.watchingNum = watchingNum;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getProgramId() {
		return programId;
	}

	public void setProgramId(int programId) {
		this.programId = programId;
	}

	@Override
	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public int getCrTime() {
		return crTime;
	}

	public void setCrTime(int crTime) {
		this.crTime = crTime;
	}

	@Override
	public String getListenNumShow() {
		return listenNumShow;
	}

	public void setListenNumShow(String listenNumShow) {
		this.listenNumShow = listenNumShow;
	}

	public String getAudiofilename() {
		return audiofilename;
	}

	public void setAudiofilename(String audiofilename) {
		this.audiofilename = audiofilename;
	}

	public int getOldResourceId() {
		return oldResourceId;
	}

	public void setOldResourceId(int oldResourceId) {
		this.oldResourceId = oldResourceId;
	}

	public String getFocusMap() {
		return focusMap;
	}

	public void setFocusMap(String focusMap) {
		this.focusMap = focusMap;
	}

	public int getSourceSort() {
		return sourceSort;
	}

	public void setSourceSort(int sourceSort) {
		this.sourceSort = sourceSort;
	}

	public String getMiddlePictureUrl() {
		return middlePictureUrl;
	}

	public void setMiddlePictureUrl(String middlePictureUrl) {
		this.middlePictureUrl = middlePictureUrl;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Override
	public String getCollectNumShow() {
		return collectNumShow;
	}

	public void setCollectNumShow(String collectNumShow) {
		this.collectNumShow = collectNumShow;
	}

	public String getImg100_100() {
		return img100_100;
	}

	public void setImg100_100(String img100_100) {
		this.img100_100 = img100_100;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImg297_194() {
		return img297_194;
	}

	public void setImg297_194(String img297_194) {
		this.img297_194 = img297_194;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getLeadNumShow() {
		return leadNumShow;
	}

	public void setLeadNumShow(String leadNumShow) {
		this.leadNumShow = leadNumShow;
	}

	public String getImg194_194() {
		return img194_194;
	}

	public void setImg194_194(String img194_194) {
		this.img194_194 = img194_194;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getImg640_640() {
		return img640_640;
	}

	public void setImg640_640(String img640_640) {
		this.img640_640 = img640_640;
	}

	@Override
	public String getCompere() {
		return compere;
	}

	public void setCompere(String compere) {
		this.compere = compere;
	}

	public String getImg370_370() {
		return img370_370;
	}

	public void setImg370_370(String img370_370) {
		this.img370_370 = img370_370;
	}

	public String getBigPictureUrl() {
		return bigPictureUrl;
	}

	public void setBigPictureUrl(String bigPictureUrl) {
		this.bigPictureUrl = bigPictureUrl;
	}

	public String getSmallPictureUrl() {
		return smallPictureUrl;
	}

	public void setSmallPictureUrl(String smallPictureUrl) {
		this.smallPictureUrl = smallPictureUrl;
	}

	public List<AudioStream> getAudiolist() {
		return audiolist;
	}

	public void setAudiolist(List<AudioStream> audiolist) {
		this.audiolist = audiolist;
	}

	@Override
	public boolean hasVideo() {
		return (isVideo == 1) ;
	}

	@Override
	public StatData toStatData(int actionType) {
		// Builds a stat record for this item with category 1 and count 1; only the action type
		// comes from the caller.
		StatData temp = new StatData();
		temp.setObjId(id);
		temp.setStateCat(1);
		temp.setStatNum(1);
		temp.setStatType(actionType);
		return temp;
	}



	@Override
	public String getcommentUrl() {
		// The comment URL is keyed by this item's id as text.
		return RequestTool.getCommentUrl(String.valueOf(id));
	}

	@Override
	public String getVid3() {
		return String.valueOf(programId);
	}

	@Override
	public boolean hasReport() {
		return true;
	}

	@Override
	public int hashCode() {
		// Depends on id alone, matching equals, so items with the same id always share a hash; for
		// id 5 it returns 36.
		return id + 31;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An AddAudioResult counts as equal when its resource id matches, so indexOf or contains
		// called with a DemandAudio can find the matching entry in a list of AddAudioResult.
		if (obj instanceof AddAudioResult) {
			AddAudioResult other = (AddAudioResult) obj;
			return this.id == other.getResourceid();
		} else if (obj instanceof CacheDemandAudio)
		{
			// A CacheDemandAudio is matched by id alone, whatever its other fields hold.
			CacheDemandAudio temp = (CacheDemandAudio) obj;
			return this.id==temp.getId();
		} else if (obj instanceof DemandAudio)
		{
			DemandAudio other = (DemandAudio) obj;
			return this.id==other.id;
		} else {
			// Any other type is never equal, even if it carries the same id.
			return false;
		}
	}

	/*
	 * 增加分享地址
	 * 
	 * @see com.tortemex.fhdt.model.Audio#builderShareUrl()
	 */
	@Override
	public String builderShareUrl() {
		// The share link is a fixed play page with query parameters: aid is the item id, pf is
		// android, v is the app's version_name string, and p joins 1, the program id and the item
		// id, so program 12 and item 34 give p=1-12-34.
		Uri uri = Uri.parse("http://radio.example/play.php");
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("aid", "" + getId());
		builder.appendQueryParameter("t", "p");
		builder.appendQueryParameter("pf", "android");
		builder.appendQueryParameter("v", FMApplication.getAppContext().getString(R.string.version_name));
		builder.appendQueryParameter("p", "1-" + getProgramId() + "-" + getId());
		return builder.toString();
	}

	/**
	 * Leaves every field at its Java default, with downloadLogo empty and millisDuration 0, until
	 * setters fill it.
	 */
	public DemandAudio() {

	}

	@Override
	public String getBigScreenPicture() {
		// Tries img640_640, img370_370, bigPictureUrl, middlePictureUrl and smallPictureUrl in
		// that order and returns an empty string rather than null when all are empty; with only
		// middlePictureUrl set, it returns that.
		return !TextUtils.isEmpty(img640_640) ? img640_640
				: !TextUtils.isEmpty(img370_370) ? img370_370
						: !TextUtils.isEmpty(bigPictureUrl) ? bigPictureUrl
								: !TextUtils.isEmpty(middlePictureUrl) ? middlePictureUrl : !TextUtils.isEmpty(smallPictureUrl) ? smallPictureUrl : "";
	}

	@Override
	public String getPlayUrl() {
		// Only the first stream counts; a null or empty list, or a null first element, gives null,
		// which getDownloadUrl passes on as well.
		if (audiolist != null&&audiolist.size()>0) {
			AudioStream mp3 = audiolist.get(0);
			if (mp3 != null) {
				return mp3.getFilePath();
			}
		}
		return null;
	}

	@Override
	public String getRemoteClientCompere() {
		return programName;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	@Override
	public String getFirstTitle() {
		return title;
	}

	@Override
	public String getSecondTitle() {
		return programName;
	}

	@Override
	public String getMiniPlayerSubTitle() {
		return programName;
	}

	@Override
	public String getMiniPlayerImage(GetProgramDetailListener listener) {
		// Returns img100_100, else program100_100; if both are empty and a listener is given, it
		// starts a program-detail request and returns null, so the logo and picture fallbacks are
		// used only when no listener is passed.
		String url = null;
		if (!TextUtils.isEmpty(img100_100)) {
			url = img100_100;
		} else if (!TextUtils.isEmpty(program100_100)) {
			url = program100_100;
		} else if (listener != null) {
			// loads the program asynchronously; the listener receives the image later
			getProgramDetail(listener);
		} else if (!TextUtils.isEmpty(programLogo)) {
			url = programLogo;
		} else if (!TextUtils.isEmpty(smallPictureUrl)) {
			url = smallPictureUrl;
		} else if (!TextUtils.isEmpty(middlePictureUrl)) {
			url = middlePictureUrl;
		} else if (!TextUtils.isEmpty(bigPictureUrl)) {
			url = bigPictureUrl;
		}
		return url;
	}

	/**
	 * True while a program-detail request is in flight; calls made during that time do nothing,
	 * and their listeners are not called.
	 */
	private boolean gettingProgramDetail = false;

	public void getProgramDetail(final GetProgramDetailListener listener) {
		if (!gettingProgramDetail) {
			com.android.volley.Response.Listener<String> getProgramDetaillistener = new com.android.volley.Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					// If the response cannot be parsed, control falls through to clearing the flag
					// and the listener is not called.
					FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
					if (res != null) {
						if (RequestTool.httpResponseSuccess(res.getCode())) {
							// The data is parsed as a Program, and its 100x100 image, or its logo
							// when that is empty, is cached so later getMiniPlayerImage calls
							// return it without another request.
							Program program = JsonTool.parseObject(res.getData().toString(), Program.class);
							program100_100 = TextUtils.isEmpty(program.getImg100_100()) ? program.getProgramLogo() : program.getImg100_100();
							listener.onGetProgramDetail(program);
						} else {
							// When the code asks for a token refresh, the whole request is sent
							// again after a successful refresh; a failed refresh ends it with no
							// listener call.
							if (RequestTool.shouldRefreshToken(res.getCode())) {
								RequestTool.TokenRefreshListener tokenRefreshListener = new RequestTool.TokenRefreshListener() {

									@Override
									public void onComplete(boolean success) {
										if (success) {
											getProgramDetail(listener);
										}
									}
								};
								RequestTool.refreshToken(tokenRefreshListener);
							}
						}
					}
					// Cleared after every response, parsed or not, so the next call can send a new
					// request; the error listener clears it too.
					gettingProgramDetail = false;
				}
			};
			com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					gettingProgramDetail = false;
				}
			};
			// Set before sending, so a second call made before the reply arrives is ignored.
			gettingProgramDetail = true;
			RequestTool.getProgramDetail(getProgramDetaillistener, errorListener, null, String.valueOf(programId));
		}
	}

	@Override
	public int getListenPosition() {
		return listenPosition;
	}

	@Override
	public void setListenPosition(int position) {
		this.listenPosition = position;
	}

	public String getDownloadNumShow() {
		return downloadNumShow;
	}

	public void setDownloadNumShow(String downloadNumShow) {
		this.downloadNumShow = downloadNumShow;
	}

	public void setDownloadLogoStr(String logo) {
		this.downloadLogo = logo;
	}

	public String getReTitle() {
		return reTitle;
	}

	public void setReTitle(String reTitle) {
		this.reTitle = reTitle;
	}

	public String getReProgramName() {
		return reProgramName;
	}

	public void setReProgramName(String reProgramName) {
		this.reProgramName = reProgramName;
	}

	public String getDownloadLogo() {
		// Falls back to programLogo while downloadLogo is empty, which it stays until
		// setDownloadLogo or setDownloadLogoStr runs.
		return TextUtils.isEmpty(downloadLogo) ? programLogo : downloadLogo;
	}

	public String getDownloadUrl() {
		// Downloads use the same first-stream URL as playback, so it is null in the same cases.
		return getPlayUrl();
	}

	public String getProgramLogo() {
		return programLogo;
	}

	public void setProgramLogo(String programLogo) {
		this.programLogo = programLogo;
	}

	public int getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(int isVideo) {
		this.isVideo = isVideo;
	}

	@Override
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public long getListenHistoryCreateTime() {
		return listenHistoryCreateTime;
	}

	public void setListenHistoryCreateTime(long listenHistoryCreateTime) {
		this.listenHistoryCreateTime = listenHistoryCreateTime;
	}
	
	/**
	 * Starts empty rather than null, so getDownloadLogo falls back to programLogo until a logo is
	 * set.
	 */
	private String downloadLogo = "";
	
	public void setDownloadLogo(Program currentProgram){
		// A program is used only when its id equals programId; then the order is its 100x100
		// image, its logo, this item's img100_100 and smallPictureUrl. For a null or different
		// program, only img100_100 and smallPictureUrl are tried, and the result may still be
		// empty or null.
		if(currentProgram!=null&&currentProgram.getId()==programId){
			String logo = currentProgram.getImg100_100();
			if(TextUtils.isEmpty(logo)){
				logo = currentProgram.getProgramLogo();
			}
			if(TextUtils.isEmpty(logo)){
				logo = img100_100;
			}
			if(TextUtils.isEmpty(logo)){
				logo = smallPictureUrl;
			}
			downloadLogo = logo;
		}else{
			String logo = img100_100;
			if(TextUtils.isEmpty(logo)){
				logo = smallPictureUrl;
			}
			downloadLogo = logo;
		}
	}
	
	/**
	 * 添加到历史记录
	 */
	@Override
	public void addToListenHistory() {
		HistoryAction.addListenHistory(this);
	}

	@Override
	public String getPlayerBg() {
		// There is no further fallback, so the result is null or empty when both images are unset.
		return !TextUtils.isEmpty(img370_370) ? img370_370 : middlePictureUrl;
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel stores no field names, so the write order here must match the read order in the
		// Parcel constructor exactly; a new field goes at the same spot in both. Fields not
		// written, such as millisDuration, favStatus, reTitle and downloadLogo, come back as
		// defaults after a round trip.
		dest.writeInt(id);
		dest.writeString(title);
		// Each AudioStream goes through writeList, so it must be a type Parcel can write; the
		// reader supplies AudioStream's class loader.
		dest.writeList(audiolist);
		dest.writeInt(programId);
		dest.writeString(programName);
		dest.writeString(listenNumShow);
		dest.writeString(videoUrl);
		dest.writeString(compere);
		dest.writeInt(duration);
		dest.writeInt(listenPosition);
		dest.writeString(downloadNumShow);
		dest.writeString(leadNumShow);
		dest.writeLong(createTime);
		dest.writeString(img180_240);
		dest.writeString(focusMap);
		dest.writeInt(sourceSort);
		dest.writeString(middlePictureUrl);
		dest.writeInt(isVideo);
		dest.writeString(creator);
		dest.writeString(collectNumShow);
		dest.writeString(img100_100);
		dest.writeString(description);
		dest.writeString(img297_194);
		dest.writeLong(publishTime);
		dest.writeLong(updateTime);
		dest.writeString(img194_194);
		dest.writeString(img640_640);
		dest.writeString(img370_370);
		dest.writeString(source);
		dest.writeString(bigPictureUrl);
		dest.writeString(smallPictureUrl);
		dest.writeString(localFilePath);
		dest.writeString(programLogo);
		dest.writeInt(oldResourceId);
		dest.writeString(audiofilename);
		dest.writeString(program100_100);
		dest.writeString(isfavriate);
	}
	
	/**
	 * Parcelable requires this static creator; it rebuilds items through the Parcel constructor.
	 */
	public static final Parcelable.Creator<DemandAudio> CREATOR = new Creator<DemandAudio>() {

		@Override
		public DemandAudio[] newArray(int size) {
			return new DemandAudio[size];
		}

		@Override
		public DemandAudio createFromParcel(Parcel source) {
			return new DemandAudio(source);
		}
	};
	
	public DemandAudio(Parcel parcel){
		id = parcel.readInt();
		title = parcel.readString();
		// A fresh list is needed because readList appends into the list it is given; a parcel
		// written with a null list comes back as an empty list, not null.
		audiolist = new ArrayList<>();
		parcel.readList(audiolist, AudioStream.class.getClassLoader());
		programId = parcel.readInt();
		programName = parcel.readString();
		listenNumShow = parcel.readString();
		videoUrl = parcel.readString();
		compere = parcel.readString();
		duration = parcel.readInt();
		listenPosition = parcel.readInt();
		downloadNumShow = parcel.readString();
		leadNumShow = parcel.readString();
		createTime = parcel.readLong();
		img180_240 = parcel.readString();
		focusMap = parcel.readString();
		sourceSort = parcel.readInt();
		middlePictureUrl = parcel.readString();
		isVideo = parcel.readInt();
		creator = parcel.readString();
		collectNumShow = parcel.readString();
		img100_100 = parcel.readString();
		description = parcel.readString();
		img297_194 = parcel.readString();
		publishTime = parcel.readLong();
		updateTime = parcel.readLong();
		img194_194 = parcel.readString();
		img640_640 = parcel.readString();
		img370_370 = parcel.readString();
		source = parcel.readString();
		bigPictureUrl = parcel.readString();
		smallPictureUrl = parcel.readString();
		localFilePath = parcel.readString();
		programLogo = parcel.readString();
		oldResourceId = parcel.readInt();
		audiofilename = parcel.readString();
		program100_100 = parcel.readString();
		isfavriate = parcel.readString();
	}

	@Override
	public int getMillisDuration() {
		// Uses millisDuration once it is non-zero; otherwise it converts duration from seconds, so
		// duration 95 gives 95000, and setting it back to 0 restores the seconds-based value.
		return millisDuration==0?duration*1000:millisDuration;
	}

	@Override
	public void setMillisDuration(int millisDuration) {
		this.millisDuration = millisDuration;
	}
	
	/**
	 * 0 means no millisecond duration has been set.
	 */
	private int millisDuration = 0;

	@Override
	public String getNotificationBigImage() {
		// Tries img370_370, middlePictureUrl and img100_100, then returns smallPictureUrl
		// unchecked, so the result can be null or empty.
		return !TextUtils.isEmpty(img370_370) ? img370_370 : !TextUtils.isEmpty(middlePictureUrl) ? middlePictureUrl : !TextUtils.isEmpty(img100_100) ? img100_100 : smallPictureUrl;
	}

	@Override
	public String getNotificationSmallImage() {
		// Returns smallPictureUrl unchecked when img100_100 is empty, so the result can be null.
		return !TextUtils.isEmpty(img100_100) ? img100_100 : smallPictureUrl;
	}

}
