// Stands in for ShareSDK's Tencent Weibo platform.
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {
    public static final String NAME = "TencentWeibo";

    public TencentWeibo(Context context) {
        super(NAME, "nick", "head");
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
