/*
 * Holds one program record as a mutable bean: each getter returns its field and each setter stores
 * its argument, with no checks, copying or derived values. Identity rests on the int id alone.
 * equals compares id against another Program or a CacheProgram, and hashCode is computed from id.
 * So two Programs with the same id are interchangeable in hash-based collections, whatever their
 * other fields hold. Unset int and long fields read as 0 and unset String fields read as null,
 * except isYss, which starts at 2.
 */
package com.tortemex.fhdt.model;

public class Program {
	public String getResourceTitle() {
		return resourceTitle;
	}

	public void setResourceTitle(String resourceTitle) {
		this.resourceTitle = resourceTitle;
	}

	public String getComfrom() {
		return comfrom;
	}

	public void setComfrom(String comfrom) {
		this.comfrom = comfrom;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getCrTime() {
		return crTime;
	}

	public void setCrTime(int crTime) {
		this.crTime = crTime;
	}

	/**
	 * Stored as an int, unlike the long createTime and updateTime, the long subCreateTime and the
	 * String resourceCreateTime. The class never converts between these time fields, so each one
	 * must be set on its own.
	 */
	private int crTime;

	private String resourceTitle;// 节目名
	
	private String comfrom;

	private String userId;// 主播uuid
	
	/**
	 * Plain int with no range check; it reads 0 until setPlayOrder is called.
	 */
	private int playOrder;

	public int getPlayOrder() {
		return playOrder;
	}

	public void setPlayOrder(int playOrder) {
		this.playOrder = playOrder;
	}
	
	public int getCons() {
		return cons;
	}

	public void setCons(int cons) {
		this.cons = cons;
	}
	
	private int cons;

	private String reProgramDetails;

	public String getReProgramDetails() {
		return reProgramDetails;
	}

	public void setReProgramDetails(String reProgramDetails) {
		this.reProgramDetails = reProgramDetails;
	}

	private String programType;

	public String getProgramType() {
		return programType;
	}

	public void setProgramType(String programType) {
		this.programType = programType;
	}
    
	private int subStatus;

	public int getSubStatus() {
		return subStatus;
	}

	public void setSubStatus(int subStatus) {
		this.subStatus = subStatus;
	}
	
	//0 非云首书， 1云首书， 2未检测
    private int isYss = 2;
    
	/**
	 * Returns 2 on a new object until setIsYss stores another value. setIsYss accepts any int, so
	 * a value outside 0 to 2 passes through unchanged.
	 */
	public int getIsYss() {
		return isYss;
	}

	public void setIsYss(int isYss) {
		this.isYss = isYss;
	}

	private String resourceCreateTime;

	public String getResourceCreateTime() {
		return resourceCreateTime;
	}

	public void setResourceCreateTime(String resourceCreateTime) {
		this.resourceCreateTime = resourceCreateTime;
	}
	private String sourceDetails;

	public String getSourceDetails() {
		return sourceDetails;
	}

	public void setSourceDetails(String sourceDetails) {
		this.sourceDetails = sourceDetails;
	}

	/**
	 * createTime and updateTime are separate longs; setting one never touches the other or any of
	 * the other time fields.
	 */
	private long createTime;

	private long updateTime;

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	private String img180_240;

	public String getImg180_240() {
		return img180_240;
	}

	public void setImg180_240(String img180_240) {
		this.img180_240 = img180_240;
	}

	public int getVideoViewNum() {
		return videoViewNum;
	}

	public void setVideoViewNum(int videoViewNum) {
		this.videoViewNum = videoViewNum;
	}

	private int videoViewNum;

	public int getDownloadNumShow() {
		return downloadNumShow;
	}

	public void setDownloadNumShow(int downloadNumShow) {
		this.downloadNumShow = downloadNumShow;
	}

	public int getSubscribesNumShow() {
		return subscribesNumShow;
	}

	public void setSubscribesNumShow(int subscribesNumShow) {
		this.subscribesNumShow = subscribesNumShow;
	}

	/**
	 * The ...NumShow fields are kept apart from downloadNum, subscribesNum, listenNum and
	 * collectionNum. Setting one of a pair never updates the other, so callers must fill both when
	 * both are needed.
	 */
	private int downloadNumShow;

	private int subscribesNumShow;

	private String creator;

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Held as a String rather than a number; the class neither parses nor checks it.
	 */
	private String sortRank;

	public String getSortRank() {
		return sortRank;
	}

	public void setSortRank(String sortRank) {
		this.sortRank = sortRank;
	}

	/**
	 * The only field read by equals and hashCode. Changing it while the object sits in a HashSet,
	 * or serves as a HashMap key, leaves the object under the bucket of its old hash, where
	 * lookups no longer find it.
	 */
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImg100_100() {
		return img100_100;
	}

	public void setImg100_100(String img100_100) {
		this.img100_100 = img100_100;
	}

	private String img297_194;

	public String getImg297_194() {
		return img297_194;
	}

	public void setImg297_194(String img297_194) {
		this.img297_194 = img297_194;
	}

	private String programName;

	private int listenNumShow;

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public int getListenNumShow() {
		return listenNumShow;
	}

	public void setListenNumShow(int listenNumShow) {
		this.listenNumShow = listenNumShow;
	}

	/**
	 * Each image field is an independent String with no fallback to another one, so a getter
	 * returns null for any of them that was never set.
	 */
	private String img194_194;
	private String img370_370;
	private String img100_100;
	private String img640_640;

	public String getImg194_194() {
		return img194_194;
	}

	public void setImg194_194(String img194_194) {
		this.img194_194 = img194_194;
	}

	public String getImg370_370() {
		return img370_370;
	}

	public void setImg370_370(String img370_370) {
		this.img370_370 = img370_370;
	}

	public String getImg640_640() {
		return img640_640;
	}

	public void setImg640_640(String img640_640) {
		this.img640_640 = img640_640;
	}

	private String compere;

	private String operator;

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getProgramDetails() {
		return programDetails;
	}

	public void setProgramDetails(String programDetails) {
		this.programDetails = programDetails;
	}

	public String getCompere() {
		return compere;
	}

	public void setCompere(String compere) {
		this.compere = compere;
	}

	private int downloadNum;
	private int resourceNum;
	/**
	 * Kept as one String; the class does no splitting or trimming.
	 */
	private String tags;

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getDownloadNum() {
		return downloadNum;
	}

	public void setDownloadNum(int downloadNum) {
		this.downloadNum = downloadNum;
	}

	public int getResourceNum() {
		return resourceNum;
	}

	public void setResourceNum(int resourceNum) {
		this.resourceNum = resourceNum;
	}

	/**
	 * 专辑上信息
	 */
	private int subscribesNum;

	public int getSubscribesNum() {
		return subscribesNum;
	}

	public void setSubscribesNum(int subscribesNum) {
		this.subscribesNum = subscribesNum;
	}

	private String thumbnail;

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Separate from reProgramDetails and sourceDetails; none of the three is derived from another.
	 */
	private String programDetails;

	private int conversationNum;

	public int getCollectionNumShow() {
		return collectionNumShow;
	}

	public void setCollectionNumShow(int collectionNumShow) {
		this.collectionNumShow = collectionNumShow;
	}

	private int collectionNumShow;

	public int getListenNum() {
		return listenNum;
	}

	public void setListenNum(int listenNum) {
		this.listenNum = listenNum;
	}

	private int listenNum;

	public int getConversationNum() {
		return conversationNum;
	}

	public void setConversationNum(int conversationNum) {
		this.conversationNum = conversationNum;
	}

	private int collectionNum;

	public int getCollectionNum() {
		return collectionNum;
	}

	public void setCollectionNum(int collectionNum) {
		this.collectionNum = collectionNum;
	}

	/**
	 * 本地节目
	 */
	private String shortName;

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	private String programLogo;

	public String getProgramLogo() {
		return programLogo;
	}

	public void setProgramLogo(String programLogo) {
		this.programLogo = programLogo;
	}

	/**
	 * 本地专辑
	 */
	private long subCreateTime;

	public long getSubCreateTime() {
		return subCreateTime;
	}

	public void setSubCreateTime(long subCreateTime) {
		this.subCreateTime = subCreateTime;
	}

	/**
	 * A free-form String; no set of allowed values is checked here.
	 */
	private String programStatus;

	public String getProgramStatus() {
		return programStatus;
	}

	public void setProgramStatus(String programStatus) {
		this.programStatus = programStatus;
	}
    
	/**
	 * Kept apart from resourceNum and subscribeUpdateCount; nothing in this class keeps these
	 * counts in step.
	 */
	private int localResourceCount;
	
	public int getLocalResourceCount() {
		return localResourceCount;
	}

	public void setLocalResourceCount(int localResourceCount) {
		this.localResourceCount = localResourceCount;
	}

	private int subscribeUpdateCount;
	
	public int getSubscribeUpdateCount() {
		return subscribeUpdateCount;
	}

	public void setSubscribeUpdateCount(int subscribeUpdateCount) {
		this.subscribeUpdateCount = subscribeUpdateCount;
	}

	/**
	 * An int, unlike the long createTime, so a value above 2147483647 cannot be stored here.
	 */
	private int timestamp;

	public int getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	private int isDefault;

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	private String headImgUrl;

	public String getHeadImgUrl() {
		return headImgUrl;
	}

	public void setHeadImgUrl(String headImgUrl) {
		this.headImgUrl = headImgUrl;
	}

	private String ugcUser;

	public String getUgcUser() {
		return ugcUser;
	}

	public void setUgcUser(String ugcUser) {
		this.ugcUser = ugcUser;
	}

	/**
	 * Adds 31 to id, so id 7 gives 38. For id Integer.MAX_VALUE the sum wraps to Integer.MIN_VALUE
	 * + 30, which changes only the hash value and never what equals returns.
	 */
	@Override
	public int hashCode() {
		return id + 31;
	}

	/**
	 * Checks run in order: same reference, null, CacheProgram, then Program, and any other type
	 * gives false. For a CacheProgram only getId() is compared with this.id. So a Program with id
	 * 5 equals a CacheProgram with id 5, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object object) {
		// Set by exactly one branch below and returned once at the end.
		boolean sameSame = false;
		if (this == object) {
			sameSame = true;
		} else if (object == null) {
			sameSame = false;
		} else if (object instanceof CacheProgram) {
			CacheProgram cacheProgram = (CacheProgram) object;
			if (cacheProgram.getId() == (this.id)) {
				sameSame = true;
			} else {
				sameSame = false;
			}
		} else if (object instanceof Program) {
			Program program = (Program) object;
			if (this.id == program.id) {
				sameSame = true;
			} else {
				sameSame = false;
			}
		} else {
			sameSame = false;
		}

		return sameSame;
	}
}
