/*
 * Provides the shared frame for the app's screens: onCreate installs a base layout with a top-bar
 * slot and a content slot, and the overridden setContentView and the top-bar helpers inflate
 * subclass views into those slots, so subclasses must call super.onCreate first. Empty hook
 * methods such as updatePlayStatus and loadFavorite are for subclasses to override and are called
 * by the inner broadcast receivers on matching actions. Further helpers show toasts and a
 * mobile-data download dialog, decide whether to warn about mobile data, build share URLs and send
 * requests that retry after a successful token refresh.
 */
package com.tortemex.fhdt.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.android.volley.Response;
import com.google.gson.JsonElement;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.fragment.ShareFragment;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.NetworkUtils;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.useraction.DownloadAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdthy.R;

import java.util.HashMap;

public class BaseActivity extends AppCompatActivity {

    public static final int sOnePageNumber = 20;

    protected ImageView mActionBarBack;
    protected TextView mActionBarTitle;
    protected ImageView mActionBarShare;
    protected ImageView mActionBarSearch;
    /**
     * Media store column projection: modification date and file path of each image.
     */
    protected static final String[] STORE_IMAGES = {MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATA};
    /**
     * Content slot of the base layout; null until onCreate runs, which setContentView checks.
     */
    private FrameLayout container;

    /**
     * False from onCreate on and true once onDestroy has run; read through isDestroy by code that
     * may run after the screen is gone.
     */
    private boolean destroy;

    protected static final int REQUEST_CODE_LOGIN = 1;

    /**
     * Inflates the search variant of the bar into the top-bar slot through initTopBar, routes the
     * back icon to onTopBarBackClick and the search icon to the search screen, then sets the
     * title.
     */
    protected void initActionBarWithSearch(String title) {
        View view = LayoutInflater.from(BaseActivity.this)
                .inflate(R.layout.common_actionbar_withsearch, null);
        initTopBar(view);
        mActionBarBack = (ImageView) view.findViewById(R.id.back);
        mActionBarTitle = (TextView) view.findViewById(R.id.title);
        // The view with id search is kept in mActionBarShare.
        mActionBarShare = (ImageView) view.findViewById(R.id.search);
        mActionBarShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.toSearch(BaseActivity.this);
            }
        });
        mActionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBarBackClick();
            }
        });
        mActionBarTitle.setText(title);
    }

    /**
     * Same as initActionBarWithSearch, but with the plain bar layout and no search icon.
     */
    protected void initActionBar(String title) {
        View view = LayoutInflater.from(BaseActivity.this)
                .inflate(R.layout.common_actionbar, null);
        initTopBar(view);
        mActionBarBack = (ImageView) view.findViewById(R.id.back);
        mActionBarTitle = (TextView) view.findViewById(R.id.title);
        mActionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBarBackClick();
            }
        });
        mActionBarTitle.setText(title);
    }

    /**
     * Empty hook that PlayStatusReceiver calls with the player status; subclasses override it.
     */
    public void updatePlayStatus(int playStatus) {
    }

    /**
     * Empty hook that PlayStatusReceiver calls with the audio from the key_audio extra.
     */
    public void updateAudioInfo(Audio audio) {
    }

    /**
     * Default back action closes the screen; every top bar built in this class routes its back
     * icon here, so overriding it changes all of them.
     */
    protected void onTopBarBackClick() {
        finish();
    }

    /**
     * 已读取该节目。把节目数量置为0
     */
    protected void readedProgram(int programid, int readCount) {
        // Does nothing unless the current user is subscribed to this program.
        if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), programid)) {
            SubscribeAction.setCountsOfProgram(programid, readCount, 0);
        }
    }

    /**
     * Opens the share UI by adding a ShareFragment tagged programshare with no container view; the
     * arguments are passed on reordered as title, summary, href, id, image URL, media URL, type,
     * program id.
     */
    protected void share(String id, String title, String summary, String imageurl,
                         String href, String mediaUrl, String type, String program_id) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(ShareFragment.newInstance(title, summary, href, id, imageurl,
                mediaUrl, type, program_id), "programshare");
        // Allows the commit after state has been saved, so it does not throw then, but the added
        // fragment may not be restored with the activity.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroy = false;
        // Calls the superclass version directly, since this class's override adds to container,
        // which is not found yet at this point.
        super.setContentView(R.layout.activity_base);
        container = (FrameLayout) findViewById(R.id.fl_container);
        // Both slots must be set here before any initTopBar or setContentView call, since those
        // throw on null.
        topBar = (FrameLayout) findViewById(R.id.rl_actionbar);
    }

    /**
     * Looks the top-bar slot up again instead of using topBar; index 0 puts the new view first in
     * drawing order, under views already in the slot.
     */
    protected void initTopBar(int resId) {
        FrameLayout container = (FrameLayout) findViewById(R.id.rl_actionbar);
        if (container == null)
            throw new RuntimeException("must call super.onCreate first before invoke setContentView");

        LayoutInflater inflater = this.getLayoutInflater();
        container.addView(inflater.inflate(resId, null), 0);
    }

    protected void hideTopBar() {
        // Hides the whole top-bar slot, including every bar added to it.
        topBar.setVisibility(View.GONE);
    }

    /**
     * Top-bar slot of the base layout, set in onCreate and read by initTopBar(View), hideTopBar
     * and getTopBar.
     */
    FrameLayout topBar;

    protected void initTopBar(View layout) {
        if (topBar == null) {
            throw new RuntimeException("must call super.onCreate first before invoke setContentView");
        }
        topBar.addView(layout, 0);
    }

    protected View getTopBar() {
        return topBar;
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    protected void initBackTopBar(int resId) {
        String title = getString(resId);
        initBackTopBar(title);
    }

    /**
     * Inflates the simple back bar into the top-bar slot, sets its title and routes its back icon
     * to onTopBarBackClick.
     */
    protected void initBackTopBar(String title) {
        View layout = LayoutInflater.from(this).inflate(R.layout.actionbar_back, null);
        initTopBar(layout);
        TextView tv = (TextView) layout.findViewById(R.id.actionbar_title);
        tv.setText(title);
        ImageView back = (ImageView) layout.findViewById(R.id.actionbar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBarBackClick();
            }
        });
    }

    /**
     * Adds the subclass layout into the content slot instead of replacing the window content, so
     * the base layout and top bar stay in place; throws when called before super.onCreate.
     */
    @Override
    public void setContentView(int resId) {
        if (container == null)
            throw new RuntimeException("must call super.onCreate first before invoke setContentView");

        LayoutInflater inflater = this.getLayoutInflater();
        container.addView(inflater.inflate(resId, null), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroy = true;
    }

    protected boolean isDestroy() {
        return destroy;
    }

    protected void alert(String message) {
        // Null or empty messages show nothing.
        if (!TextUtils.isEmpty(message))
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(),message);
    }

    protected void alert(int message) {
        // Resource id 0 is treated as no message.
        if (message != 0)
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(),message);
    }

    /**
     * Empty hooks that ReLoadUserActionReceiver calls for the matching reload action; subclasses
     * override them.
     */
    protected void loadListenHistory() {
    }

    protected void loadSubscribe() {
    }

    protected void loadFavorite() {
    }

    protected void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window that holds the given view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showSoftInput(final View view) {
        // Runs 200 ms later on the view's queue rather than at once, and gets the input method
        // service from the view's own context.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(view, 0);
            }
        }, 200);
    }

    /**
     * 下载添加成功后回调
     */
    public void onDownloadAdded() {
    }

    /**
     * Inner class, so it calls onDownloadAdded on the enclosing activity; only action_add_download
     * is acted on.
     */
    public class AddDownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_add_download".equals(intent.getAction())) {
                onDownloadAdded();
            }
        }
    }

    /**
     * Sends each of the three reload actions to its matching hook; any other action is ignored.
     */
    public class ReLoadUserActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_reload_listen_history".equals(intent.getAction())) {
                loadListenHistory();
            } else if ("action_reload_favorite".equals(intent.getAction())) {
                loadFavorite();
            } else if ("action_reload_subscribe".equals(intent.getAction())) {
                loadSubscribe();
            }
        }
    }

    /**
     * Forwards the int extra key_player_status to updatePlayStatus and the parcelable key_audio to
     * updateAudioInfo; a null intent or another action does nothing.
     */
    public class PlayStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("action_player_status_changed".equals(intent.getAction())) {
                    int status = intent.getExtras().getInt("key_player_status");
                    updatePlayStatus(status);
                } else if ("action_player_audio_info".equals(intent.getAction())) {
                    Audio audio = intent.getExtras().getParcelable("key_audio");
                    updateAudioInfo(audio);
                }
            }
        }
    }

    /**
     * Asks before downloading: cancel logs a click event with value 2 and closes, the positive
     * button runs okClick, and a Pop_download event is logged each time the dialog is shown.
     */
    public void showDownloadToast(DialogInterface.OnClickListener okClick) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.toast_title)
                .setMessage(R.string.download_message)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UmengProxy.onPopdownloadClickEvent("2");
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton("继续下载", okClick)
                .create().show();
        UmengProxy.onEvent("Pop_download");
    }

    /**
     * True only while Const.playNetAlertAlready is false, the mobile_Play_tip setting is on, the
     * network is mobile and the audio is not fully downloaded; e.g. on mobile with the tip on, a
     * downloaded audio gives false.
     */
    public boolean isPlayToast(int audio_id) {
        if (!Const.playNetAlertAlready) {
            // Uses the one-argument getBoolean, unlike isDownloadToast, which passes true as the
            // default.
            boolean playToast = DictionaryUtils.getInstance().getBoolean("mobile_Play_tip");
            if (playToast
                    && NetworkUtils.getNetworkState() == NetworkUtils.NetworkState.MOBILE) {
                if (!DownloadAction.isAudioDownloadComplete(audio_id))
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    /**
     * Same check for downloads but without the downloaded test: true while
     * Const.downloadNetAlertAlready is false, mobile_download_tip (default true) is on and the
     * network is mobile.
     */
    public boolean isDownloadToast() {
        if (!Const.downloadNetAlertAlready) {
            boolean downloadToast = DictionaryUtils.getInstance().getBoolean(
                    "mobile_download_tip", true);
            if (downloadToast
                    && NetworkUtils.getNetworkState() == NetworkUtils.NetworkState.MOBILE) {
                return true;
            }
        }
        return false;
    }

    /**
     * 上报音频统计数据
     */
    protected void sendCommentData(final Audio audio) {
        // The response is checked only for a token-refresh code; success, other codes and an
        // unparsable body are ignored.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                FMHttpResponse fmRes = RequestTool.parseBaseHttpResponse(s);
                if (fmRes != null) {
                    if (RequestTool.shouldRefreshToken(fmRes.getCode())) {
                        RequestTool.TokenRefreshListener l = new RequestTool.TokenRefreshListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // Resends the same audio after a successful refresh; a failed
                                    // refresh drops the data, and another refresh code on the
                                    // resend starts the cycle again.
                                    sendCommentData(audio);
                                }
                            }
                        };
                        RequestTool.refreshToken(l);
                    }
                }
            }
        };
        // Posts the audio's statistics built with argument 3, passing null for the other two
        // listener arguments.
        RequestTool.saveData(listener, null, null, audio.toStatData(3));
    }

    /**
     * 从服务器端获取节目基本信息向下面传
     */
    protected void getProgramDetail(final int programid, final RecordV recordV) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                FMHttpResponse fmRes = RequestTool.parseBaseHttpResponse(s);
                if (fmRes != null) {
                    if (RequestTool.httpResponseSuccess(fmRes.getCode())) {
                        String json = fmRes.getData().toString();
                        Program programObj = JsonTool.parseObject(json, Program.class);
                        // Navigates only when the data parses to a Program whose id equals the
                        // requested one; e.g. asking for 42 and getting id 7 back does nothing.
                        if (programObj != null && programObj.getId() == programid) {
                            ActivityHelper.toProgramDetail(BaseActivity.this,
                                    String.valueOf(programid),
                                    String.valueOf(programObj.getIsYss()), recordV);
                        }
                    } else if (RequestTool.shouldRefreshToken(fmRes.getCode())) {
                        RequestTool.TokenRefreshListener l = new RequestTool.TokenRefreshListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // Repeats the same request with the same record after a
                                    // successful token refresh; other codes are ignored.
                                    getProgramDetail(programid, recordV);
                                }
                            }
                        };
                        RequestTool.refreshToken(l);
                    }
                }
            }
        };
        RequestTool.getProgramDetail(listener, null, null, String.valueOf(programid));
    }

    // 节目分享链接
    protected String builderShareUrl(String programid) {
        Uri uri = Uri.parse("http://fm.example/fmShare/album.php?");
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("pid", programid);
        builder.appendQueryParameter("pf", "android");
        builder.appendQueryParameter("v", getString(R.string.version_name));
        return builder.toString();
    }

    /**
     * Fetches an image URL from the server under the request tag shareweibo, then shares
     * shareContent with that image straight to Sina Weibo through ShareSDK; an empty response, a
     * non-success code or an empty URL shares nothing.
     */
    protected void shareWeibo(final String shareContent) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!TextUtils.isEmpty(s)) {
                    FMHttpResponse fmRes = RequestTool.parseBaseHttpResponse(s);
                    if (fmRes != null) {
                        if (RequestTool.httpResponseSuccess(fmRes.getCode())) {
                            JsonElement data = fmRes.getData();
                            // The data field is read as one string holding the image URL.
                            String imgUrl = data.getAsString();
                            if (!TextUtils.isEmpty(imgUrl)) {
                                Platform weibo = ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
                                // Only errors are reported, by printing the stack trace;
                                // completion and cancel are ignored.
                                PlatformActionListener paListener = new PlatformActionListener() {
                                    @Override
                                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                                    }

                                    @Override
                                    public void onError(Platform platform, int i, Throwable throwable) {
                                        throwable.printStackTrace();
                                    }

                                    @Override
                                    public void onCancel(Platform platform, int i) {
                                    }
                                };
                                weibo.setPlatformActionListener(paListener);
                                SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
                                sp.text = shareContent;
                                sp.setImageUrl(imgUrl);
                                weibo.share(sp);
                            }
                        }
                    }
                }
            }
        };
        RequestTool.getShareWeiboImage(listener, null, "shareweibo");
    }

}
