// Stands in for ShareSDK's entry point: hands out the stand-in platforms by name.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
    /** Nothing to set up: the test identities are read on each request. */
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        switch (name) {
            case SinaWeibo.NAME: return new SinaWeibo(context);
            case QQ.NAME: return new QQ(context);
            case QZone.NAME: return new QZone(context);
            case TencentWeibo.NAME: return new TencentWeibo(context);
            case Wechat.NAME: return new Wechat(context);
            case WechatMoments.NAME: return new WechatMoments(context);
            default: return null;
        }
    }
}
