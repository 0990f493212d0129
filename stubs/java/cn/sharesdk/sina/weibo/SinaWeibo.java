// Stands in for ShareSDK's Sina Weibo platform.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo(Context context) {
        super(NAME, "screen_name", "avatar_large");
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
