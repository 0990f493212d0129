/*
 * Shows the app settings screen and applies each change as soon as it is tapped. onCreate fills
 * the switches from stored preferences and the push service state, and shows the storage label,
 * the login or logout label and the new-version badge. Every tap goes through onClick, which
 * stores the switch value or opens another screen and then logs an analytics event. The login
 * label is refreshed from the account session whenever the screen sees a login broadcast, and the
 * storage label is refreshed when the storage screen reports a change. checkUpdate asks the server
 * for the latest version and may offer a download.
 */
package com.tortemex.fhdt.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.download.StorageManager;
import com.tortemex.fhdt.model.Version;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdthy.R;
import com.tortemex.ipush.client.Ipush;
import com.kyleduo.switchbutton.SwitchButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SettingActivity";

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * this activity exists.
     */
    private LoginBroadcast loginBroadcast;

    private TextView logout;

    /**
     * Session id read by updateLogout; onClick uses it to decide whether the logout row logs in or
     * logs out, so it must be refreshed after each login-state change.
     */
    private String session;

    private TextView tv_new_version;

    /**
     * Label for the current download storage, filled by updateStorage.
     */
    private TextView tv;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initBackTopBar(R.string.title_activity_setting);

        findViewById(R.id.setting_storage).setOnClickListener(this);
        findViewById(R.id.setting_check_update).setOnClickListener(this);
        findViewById(R.id.setting_clear_cache).setOnClickListener(this);
        findViewById(R.id.setting_about).setOnClickListener(this);
        findViewById(R.id.setting_copyright).setOnClickListener(this);
        findViewById(R.id.setting_app).setOnClickListener(this);
        tv_new_version = (TextView) findViewById(R.id.tv_new_version);
        logout = (TextView) findViewById(R.id.setting_logout);
        updateLogout();
        logout.setOnClickListener(this);

        SwitchButton switch_push = (SwitchButton) findViewById(R.id.switch_push);
        switch_push.setOnClickListener(this);
        // The push switch reflects the push client's live state rather than a stored flag, so it
        // stays in sync if push was stopped elsewhere.
        switch_push.setChecked("PUSHSERVICE_STATE_RUNNING".equals(Ipush.getState(getApplicationContext())));

        // The three preference switches default to on when nothing has been stored yet.
        boolean shareWeibo = DictionaryUtils.getInstance().getBoolean("share_weibo_when_fav",
                true);
        SwitchButton switch_fav = (SwitchButton) findViewById(R.id.switch_fav);
        switch_fav.setChecked(shareWeibo);
        switch_fav.setOnClickListener(this);

        SwitchButton downloadButton = (SwitchButton) findViewById(R.id.setting_mobile_download);
        downloadButton.setOnClickListener(this);
        boolean mobileDownloadTip = DictionaryUtils.getInstance().getBoolean(
                "mobile_download_tip", true);
        downloadButton.setChecked(mobileDownloadTip);

        tv = (TextView) findViewById(R.id.setting_storage_text);

        boolean mobilePlayTip = DictionaryUtils.getInstance().getBoolean("mobile_Play_tip",
                true);
        SwitchButton playButton = (SwitchButton) findViewById(R.id.setting_mobile_play);
        playButton.setOnClickListener(this);
        playButton.setChecked(mobilePlayTip);

        updateStorage();
        loginBroadcast = new LoginBroadcast();
        IntentFilter intentFilter = new IntentFilter("update_login_state");
        registerReceiver(loginBroadcast, intentFilter);
        // Shows the badge from the result of an earlier check without contacting the server; the
        // flag defaults to false.
        hasNewVersion(DictionaryUtils.getInstance().getBoolean("key_new_version", false));

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The storage label is rebuilt only for request code 19 with RESULT_OK and an is_changed
        // extra of true; any other result leaves it as it is.
        if (requestCode == 19) {
            if (resultCode == RESULT_OK) {
                boolean isChanged = data.getBooleanExtra("is_changed", false);
                if (isChanged) {
                    updateStorage();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finds the stored current path in the refreshed storage list and shows its 1-based position,
     * e.g. a path equal to the second entry shows storage_text with 2. If no entry matches, the
     * label keeps its previous text.
     */
    private void updateStorage() {
        // Rebuilds StorageManager.list before it is read, so storage that was added or removed
        // since the last call is counted.
        StorageManager.init();
        String path = DictionaryUtils.getInstance().getString(StorageManager.CURRENT_PATH);
        ArrayList<String> sdcards = StorageManager.list;
        for (int i = 0; i < sdcards.size(); i++) {
            if (path.equals(sdcards.get(i))) {
                tv.setText(getString(R.string.storage_text, i + 1));
                break;
            }
        }
    }

    /**
     * Reads the session again on each call, so the label and the cached session always change
     * together.
     */
    private void updateLogout() {
        session = AccountHelper.getSid();
        if (TextUtils.isEmpty(session)) {
            logout.setText(R.string.menu_login);
        } else {
            logout.setText(R.string.setting_logout);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(loginBroadcast);
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.switch_push:
            SwitchButton switch_push = (SwitchButton) v;
            // The click has already toggled the switch (CompoundButton.performClick): unchecked
            // stops push and logs "off". The three switches below store their new state the same way.
            if (!switch_push.isChecked()) {
                Ipush.stopService(getApplicationContext());
                UmengProxy.onSetPushEvent("off");
            } else {
                Ipush.resumeService(getApplicationContext());
                UmengProxy.onSetPushEvent("on");
            }
            break;
        case R.id.switch_fav:
            SwitchButton switch_fav = (SwitchButton) v;
            if (!switch_fav.isChecked()) {
                DictionaryUtils.getInstance().putBoolean("share_weibo_when_fav", false);
                UmengProxy.onSetShareEvent("off");
            } else {
                DictionaryUtils.getInstance().putBoolean("share_weibo_when_fav", true);
                UmengProxy.onSetShareEvent("on");
            }
            break;
        case R.id.setting_storage:
            ActivityHelper.toSettingStorage(this);
            UmengProxy.onEvent("set_downloadpath");
            break;
        case R.id.setting_mobile_play:
            SwitchButton playButton = (SwitchButton) v;
            if (!playButton.isChecked()) {
                DictionaryUtils.getInstance().putBoolean("mobile_Play_tip", false);
                UmengProxy.onSetPlayEvent("off");
            } else {
                DictionaryUtils.getInstance().putBoolean("mobile_Play_tip", true);
                UmengProxy.onSetPlayEvent("on");
            }
            break;
        case R.id.setting_mobile_download:
            SwitchButton button = (SwitchButton) v;
            if (!button.isChecked()) {
                DictionaryUtils.getInstance().putBoolean("mobile_download_tip", false);
                UmengProxy.onSetDownloadEvent("off");
            } else {
                DictionaryUtils.getInstance().putBoolean("mobile_download_tip", true);
                UmengProxy.onSetDownloadEvent("on");
            }
            break;
        case R.id.setting_clear_cache:
            new DeleteTask().execute();
            UmengProxy.onEvent("set_clearcache");
            break;
        case R.id.setting_check_update:
            checkUpdate();
            UmengProxy.onEvent("set_checknext");
            break;
        case R.id.setting_about:
            ActivityHelper.toAbout(this);
            UmengProxy.onEvent("set_about");
            break;
        case R.id.setting_copyright:
            final String copyUrl = "http://radio.example/copyright.html";
            ActivityHelper.toWebView(this, getString(R.string.setting_copyright), copyUrl, false);
            UmengProxy.onEvent("set_copyright");
            break;
        case R.id.setting_app:
            toApp();
            UmengProxy.onEvent("set_apprecommend");
            break;
        case R.id.setting_logout:
            // Uses the session cached by updateLogout: with no session this row opens login,
            // otherwise it logs out and then re-reads the session so the label switches back to
            // login.
            if (TextUtils.isEmpty(session)) {
                ActivityHelper.toLogin(this);
            } else {
                ActivityHelper.logout(this);
                updateLogout();
            }
            // The same event is logged whether the row led to login or to logout.
            UmengProxy.onEvent("set_signout");
            break;
        default:
            break;
        }
    }

    /**
     * Sends a version request and handles the reply: code 0 with a parsed Version either says the
     * app is current ("1") or offers an update ("2"). A code that RequestTool treats as an expired
     * token triggers a refresh, followed by a new check only if the refresh succeeds. A reply with
     * a message is shown in an alert, and anything else ends in the network-error toast.
     */
    private void checkUpdate() {
        // Response code that marks a successful reply.
        final int APP_CUT_CODE = 0;
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (!TextUtils.isEmpty(s)) {
                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(s);
                    if (br != null && br.getCode() == APP_CUT_CODE) {
                        Version version = JsonTool.parseObject(br.getData().toString(), Version.class);
                        if (version != null) {
                            if (version.getIsCurrent().equals("1")) {
                                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.version_is_new);
                            } else if (version.getIsCurrent().equals("2")) {
                                final String downloadurl = version.getDownloadurl();
                                showUpdateDialog(downloadurl);
                                // The flag is stored before the badge is updated, so the badge,
                                // and the next onCreate, both read true.
                                DictionaryUtils.getInstance().putBoolean("key_new_version", true);
                                hasNewVersion(DictionaryUtils.getInstance().getBoolean(
                                        "key_new_version", false));

                            } else {
                                ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                            }
                        } else {
                            ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        }
                    } else if (br != null && RequestTool.shouldRefreshToken(br.getCode())) {
                        RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // Repeats the whole request after a successful refresh; a
                                    // failed refresh ends silently with no toast.
                                    checkUpdate();
                                }
                            }
                        };
                        RequestTool.refreshToken(tokenListener);
                    } else if (br != null && !TextUtils.isEmpty(br.getMsg())) {
                        alert(br.getMsg());
                    } else {
                        ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                    }
                } else {
                    ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                }
            }

        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                error.printStackTrace();
            }
        };
        // The activity's TAG is passed to checkVersion to label the request.
        final String tag = TAG;
        RequestTool.checkVersion(listener, errorListener, tag);
    }

    /**
     * Builds a two-button dialog; only the positive button starts the package download, using the
     * application context so the download call does not hold this activity.
     */
    private void showUpdateDialog(final String downloadurl) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.version_update_title)
                .setMessage(R.string.version_is_update)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        ActivityHelper.startDownloadPackage(getApplicationContext(), downloadurl);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.wait, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).create().show();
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

    private void toApp() {
        String title = "应用推荐";
        String url = "http://radio.example/m/softList_android.html";
        ActivityHelper.toWebView(this, title, url, false);
    }

    /**
     * Shows the new-version badge for true and removes it from the layout (GONE, not INVISIBLE)
     * for false.
     */
    private void hasNewVersion(final boolean newVersion) {
        if (newVersion) {
            tv_new_version.setVisibility(View.VISIBLE);
        } else {
            tv_new_version.setVisibility(View.GONE);
        }
    }

    /**
     * Clears Picasso's image cache on a background thread, showing an alert before it starts and
     * another after it finishes, both on the UI thread. The result is always true and
     * onPostExecute does not read it.
     */
    class DeleteTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            alert("正在清除");
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            PicassoTools.clearCache(Picasso.with(SettingActivity.this));
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            alert("清除成功");
        }
    }

    /**
     * Listens for "update_login_state" and refreshes the login label when either the "login" or
     * the "logout" extra is true; a broadcast with neither extra set changes nothing.
     */
    private class LoginBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean loginstatus = intent.getBooleanExtra("login", false);
            if (loginstatus) {
                updateLogout();
            }
            boolean logoutstatus = intent.getBooleanExtra("logout", false);
            if (logoutstatus) {
                updateLogout();
            }
        }
    }
}
