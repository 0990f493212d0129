/*
 * Generic in-app browser. The intent supplies the URL, an optional fixed title and a share flag.
 * onCreate wires its own title bar in place of the base one, then sets up the WebView. The
 * WebViewClient keeps http and https navigation in the page. The WebChromeClient drives the
 * progress bar and, when no title was given, the title text. Back first walks the page history,
 * and onDestroy destroys the WebView.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortemex.fhdt.fragment.ShareFragment;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 网页：显示WEBVIEW_URL，标题用WEBVIEW_TITLE(为空时用网页标题)，WEBVIEW_SHARE为true时可分享。
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Extra keys callers put into the Intent that starts this page.
     */
    public static final String WEBVIEW_TITLE = "webview_title";
    public static final String WEBVIEW_URL = "webview_url";
    public static final String WEBVIEW_SHARE = "webview_share";

    private WebView mWebView;
    private ProgressBar mProgress;
    private String mTitle;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // The base class top bar is hidden because the layout has its own title, back and share
        // views, which are bound to the inherited fields below.
        hideTopBar();
        Intent intent = getIntent();
        mTitle = intent.getStringExtra(WEBVIEW_TITLE);
        mUrl = intent.getStringExtra(WEBVIEW_URL);

        mActionBarTitle = (TextView) findViewById(R.id.title);
        // A null or missing title leaves the text empty until onReceivedTitle supplies the page
        // title.
        mActionBarTitle.setText(mTitle);
        mActionBarBack = (ImageView) findViewById(R.id.back);
        mActionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mActionBarShare = (ImageView) findViewById(R.id.share);
        if (intent.getBooleanExtra(WEBVIEW_SHARE, false)) {
            mActionBarShare.setVisibility(View.VISIBLE);
            mActionBarShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share uses the title as it is shown at tap time, which may be the page's
                    // own title, together with the original URL.
                    share(ShareFragment.SHARE_TYPE_ACTIVITY, mActionBarTitle.getText().toString(), null, null, mUrl, "", "", "");
                }
            });
        } else {
            mActionBarShare.setVisibility(View.GONE);
        }

        mProgress = (ProgressBar) findViewById(R.id.progress);
        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript and DOM storage are enabled so pages that rely on scripts or localStorage
        // work.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http(s)在本页打开，其他协议(电话、应用市场等)交给系统
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // Returning false lets the WebView load the URL itself.
                    return false;
                }
                try {
                    // For example, a tel: link opens the dialer. If no app can handle the scheme
                    // the exception is ignored, and true is still returned so the WebView does not
                    // try to load it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                }
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgress.setProgress(newProgress);
                // The bar stays visible while loading and is hidden once progress reaches 100.
                mProgress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title passed in the intent always wins over the page title.
                if (TextUtils.isEmpty(mTitle)) {
                    mActionBarTitle.setText(title);
                }
            }
        });
        // Without a URL nothing is loaded and the WebView stays blank.
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // 先在网页内后退
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            // Only when there is no page history left does Back close the activity.
            super.onBackPressed();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // destroy frees the WebView. Setting the field to null keeps onBackPressed from
            // touching it afterwards.
            mWebView.destroy();
            mWebView = null;
        }
    }
}
