// Stands in for ShareSDK's QQ platform.
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ(Context context) {
        super(NAME, "nickname", "figureurl_qq_2");
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
