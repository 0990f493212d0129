/*
 * Edits and posts a share to one of four social platforms through ShareSDK. onCreate reads the
 * extras, uses the "type" extra to pick the platform and title, and fills the text box with the
 * suggested content. The submit button builds share parameters for that platform from the edited
 * text, link and image, and calls Platform.share. ShareSDK then reports back through onComplete,
 * onError or onCancel, which show a toast. For an audio share that succeeds, a statistics URL is
 * sent, and a completed share closes the screen.
 */
package com.tortemex.fhdt.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.Share;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ShareContentActivity extends BaseActivity implements PlatformActionListener, View.OnClickListener {

    /**
     * Only TYPE_SINA through TYPE_QZONE are handled in onCreate.
     */
    public static final int TYPE_FRIENDS = 1;

    public static final int TYPE_WEIXIN = 2;

    public static final int TYPE_SINA = 3;

    public static final int TYPE_QQ = 4;

    public static final int TYPE_TX_WEIBO = 5;

    public static final int TYPE_QZONE = 6;

    private EditText editText;

    private Button submitBtn;

    /**
     * Chosen once in onCreate from the type extra and used by submit and the share callbacks.
     */
    private Platform plat;

    private String imageUrl;

    private String url;

    private String shareContent;

    private String shareType;

    /**
     * ptype and vid are passed to Share only to build the statistics URL for audio shares.
     */
    private String ptype;

    private String vid;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_content);
        ShareSDK.initSDK(this);
        Bundle extras = getIntent().getExtras();
        int type = extras.getInt("type", 0);
        imageUrl = extras.getString("image_url");
        url = extras.getString("url");
        shareContent = extras.getString("share_content");
        shareType = extras.getString("share_type");
        ptype = extras.getString("ptype");
        vid = extras.getString("vid");
        // An empty or missing link falls back to the default_url string, so every share carries a
        // link.
        if (TextUtils.isEmpty(url)) {
            url = getString(R.string.default_url);
        }
        int title = 0;
        switch (type) {
        case TYPE_SINA:
            title = R.string.sinaweibo;
            plat = ShareSDK.getPlatform(this, SinaWeibo.NAME);
            break;
        case TYPE_QQ:
            title = R.string.qq;
            plat = ShareSDK.getPlatform(this, QQ.NAME);
            break;
        case TYPE_TX_WEIBO:
            title = R.string.tencentweibo;
            plat = ShareSDK.getPlatform(this, TencentWeibo.NAME);
            break;
        case TYPE_QZONE:
            title = R.string.qzone;
            plat = ShareSDK.getPlatform(this, QZone.NAME);
            break;
        // Any other type, including the default 0, returns before the title bar, the platform
        // listener and the submit button are set up, so plat stays null and the layout has no
        // submit handler.
        default:
            return;
        }

        initBackTopBar(title);
        plat.setPlatformActionListener(this);

        editText = (EditText) findViewById(R.id.share_content_edittxt);
        editText.setText(shareContent);

        submitBtn = (Button) findViewById(R.id.share_submit_btn);
        submitBtn.setOnClickListener(this);
    }

    private void submit() {
        // The button is disabled as soon as a share starts, so repeated taps cannot send it twice.
        submitBtn.setClickable(false);
        String platform = plat.getName();
        Platform.ShareParams shareParams = null;
        // The trimmed edited text replaces the text passed in, so the callbacks and the share
        // itself use what the user typed.
        shareContent = editText.getText().toString().trim();

        // Both weibo platforms put the link inside the text (content, a space, then the link),
        // while QZone and QQ put it in titleUrl. An image is attached only when an image URL was
        // given, and never for SinaWeibo.
        if (SinaWeibo.NAME.equals(platform)) {
            SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
            sp.text = shareContent + " " + url;
            shareParams = sp;
        } else if (TencentWeibo.NAME.equals(platform)) {
            TencentWeibo.ShareParams sp = new TencentWeibo.ShareParams();
            sp.text = shareContent + " " + url;
            if (!TextUtils.isEmpty(imageUrl)) {
                sp.imageUrl = imageUrl;
            }
            shareParams = sp;
        } else if (QZone.NAME.equals(platform)) {
            QZone.ShareParams sp = new QZone.ShareParams();
            sp.text = shareContent;
            if (!TextUtils.isEmpty(imageUrl)) {
                sp.imageUrl = imageUrl;
            }
            sp.title = "凤凰FM";
            sp.titleUrl = url;
            sp.site = "凤凰FM";
            sp.siteUrl = url;
            shareParams = sp;
        } else if (QQ.NAME.equals(platform)) {
            QQ.ShareParams sp = new QQ.ShareParams();
            sp.text = shareContent;
            if (!TextUtils.isEmpty(imageUrl)) {
                sp.imageUrl = imageUrl;
            }
            sp.title = "凤凰FM";
            sp.titleUrl = url;
            shareParams = sp;
        }
        // shareParams stays null only when the platform name matches none of the four, and then
        // nothing is shared.
        if (shareParams != null) {
            ToastTool.showDefaultSuperToast(getApplicationContext(), "分享中");
            plat.share(shareParams);
        }
    }

    @Override
    public void onComplete(final Platform platform, final int action, final HashMap<String, Object> result) {
        // Only QZone's result is checked: a "ret" value of "0" counts as success. Other platforms
        // reaching onComplete are always treated as successful.
        if (platform.getName().equals(QZone.NAME)) {
            if (result.get("ret").toString().equals("0")) {
                // Statistics are sent only for successful shares whose share_type is
                // "share_audio", tagged with the code from getPlat.
                if (shareType.equals("share_audio")) {
                    String plat = getPlat(platform);
                    Share share = new Share(ptype, vid, plat);
                    String url = share.buildSessionUrl();
                    IfengStatistic.ifengStat(url);
                }
                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), "分享成功");
            } else {
                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), "分享失败");
            }
        } else {
            if (shareType.equals("share_audio")) {
                String plat = getPlat(platform);
                Share share = new Share(ptype, vid, plat);
                String url = share.buildSessionUrl();
                IfengStatistic.ifengStat(url);
            }
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), "分享成功");

        }
        // The screen closes after every onComplete, including a failed QZone result.
        finish();
    }

    /**
     * Maps the platform to the short code used in the statistics URL, e.g. QZone becomes "qqzone";
     * an unknown name gives an empty string.
     */
    private String getPlat(final Platform platform) {
        String plat = "";
        String platName = platform.getName();
        if (SinaWeibo.NAME.equals(platName)) {
            plat = "sinawb";
        } else if (QZone.NAME.equals(platName)) {
            plat = "qqzone";
        } else if (TencentWeibo.NAME.equals(platName)) {
            plat = "qqwb";
        } else if (QQ.NAME.equals(platName)) {
            plat = "qqf";
        }
        return plat;
    }

    @Override
    public void onError(final Platform platform, final int action, final Throwable throwable) {
        throwable.printStackTrace();
        // The toast is posted to the UI thread, and the screen stays open so the user can see it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), "分享失败");
            }
        });

    }

    @Override
    public void onCancel(final Platform platform, final int action) {
        // Cancelling only shows a toast; the activity is not finished.
        ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), "取消分享");
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.share_submit_btn:
            submit();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
