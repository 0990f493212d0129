/*
 * Builds one text record from three values fixed at construction, prefixed by the time string from
 * TimeUtil.getIfengStatTime.
 */
package com.tortemex.fhdt.model;

import com.tortemex.fhdt.toolbox.TimeUtil;

public class Share {

	public static final String SHARE_WEIBO = "sinawb";

	public static final String SHARE_WECHAT_MOMENTS = "wxc";

	public static final String SHARE_WECHAT = "wxf";

	public static final String SHARE_QQ = "qqf";

	public static final String SHARE_TENCENT_WEIBO = "qqwb";

	public static final String SHARE_QZONE = "qqzone";

	private final String ptype; // 分享位置

	private final String vid; // 节目id

	private final String share; // 分享渠道

	public Share(String keyPtype, String keyVid, String keyShare) {
		this.ptype = keyPtype;
		this.vid = keyVid;
		this.share = keyShare;
	}

	/**
	 * For ptype "a", vid "12" and share SHARE_QQ, the part after the time reads
	 * #ts#ptype=a$vid=12$share=qqf. A null value is written as the text null.
	 */
	public String buildSessionUrl() {
		return TimeUtil.getIfengStatTime() + "#ts#" + "ptype=" + ptype + "$vid=" + vid + "$share=" + share;
	}

}
