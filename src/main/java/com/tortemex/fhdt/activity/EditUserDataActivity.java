/*
 * Lets the user change their avatar, background image, nickname and introduction, and sends each
 * change to the server through userDataUpdate_610. Text edits go to TextEditActivity and come back
 * in onActivityResult, which sends only the edited field and leaves the other arguments empty.
 * Image edits go through a photo picker, a square crop of at most 640 by 640, and an UploadManager
 * upload. The EventBus handlers then wait for a successful GetStatusEvent whose localPath matches
 * the cropped file, and send the URL it carries. imageMode is set on click and decides whether
 * that result counts as icon or background; progressDialog stays up from the upload until a
 * failure event or the server reply.
 */
package com.tortemex.fhdt.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.google.gson.JsonElement;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.event.GetIdEvent;
import com.tortemex.fhdt.event.GetStatusEvent;
import com.tortemex.fhdt.event.UploadingEvent;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.upload.UploadItem;
import com.tortemex.fhdt.upload.UploadManager;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class EditUserDataActivity extends BaseActivity implements View.OnClickListener {
    public static final String TITLE_CHANGE_NICKNAME = "修改昵称";
    /**
     * Intent extra key for the Parcelable User that the caller must supply; without it getExtra
     * finishes the activity.
     */
    public static final String KEY_USER = "key_user";
    private RoundedImageView user_icon;
    private TextView tv_nickname;
    private TextView tv_introduction;
    private ProgressDialog progressDialog;
    private User mUser;
    /**
     * Cropped file URIs, kept so that GetStatusEvent can match event.localPath against the upload
     * this screen started.
     */
    private Uri mIconUri;
    private Uri mBgUri;
    private static final int MODE_ICON = 0;
    private static final int MODE_BACKGROUND = 1;
    private static final String TAG = "EditUserDataActivity";
    /**
     * Set on click before the picker opens, then read again when the crop returns and when the
     * upload finishes; one field serves both image flows, so only the most recently chosen mode
     * counts.
     */
    private int imageMode = MODE_ICON;

    /**
     * Request codes for onActivityResult. The crop result comes back under Crop.REQUEST_CROP,
     * which is tested after these three, so a code equal to it would be caught by an earlier
     * branch.
     */
    private static final int REQUEST_DOCE_CHANGE_NIKENAME = 1;
    private static final int REQUEST_DOCE_CHANGE_INTRODUCTION = 2;
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first, so upload events posted while the screen is open reach the
        // onEventMainThread handlers; onDestroy unregisters.
        EventBus.getDefault().register(this);
        // finish() does not return from onCreate, so the layout is still built when the User is
        // missing; initUserData then skips its body because mUser is null.
        getExtra(getIntent());
        initActionBar(getString(R.string.title_activity_edit_user_data));
        setContentView(R.layout.activity_edit_user_data);

        findViews();

        initUserData();
    }

    private void initUserData() {
        if (mUser != null) {
            // Uses the user's own head image URL when present, and AccountHelper.getUserLogo()
            // otherwise; both are resized to the same 50 dp square.
            if (!TextUtils.isEmpty(mUser.getHeadImgUrl())) {
                Picasso.with(this)
                        .load(mUser.getHeadImgUrl())
                        .resize(QuickReturnUtils.dp2px(getApplicationContext(), 50), QuickReturnUtils.dp2px(getApplicationContext(), 50))
                        .into(user_icon);
            } else {
                Picasso.with(this)
                .load(AccountHelper.getUserLogo())
                .resize(QuickReturnUtils.dp2px(getApplicationContext(), 50), QuickReturnUtils.dp2px(getApplicationContext(), 50))
                .into(user_icon);
            }

            tv_nickname.setText(mUser.getNickName());
            // An empty introduction shows a fixed placeholder text; onClick recognizes that exact
            // text and gives the editor an empty string instead.
            tv_introduction.setText(TextUtils.isEmpty(mUser.getUserIntro()) ? "这个家伙很懒，什么都没有留下…" : mUser.getUserIntro());
        }
    }

    private void findViews() {
        findViewById(R.id.rl_change_icon).setOnClickListener(this);
        user_icon = (RoundedImageView) findViewById(R.id.user_icon);

        findViewById(R.id.rl_change_nickname).setOnClickListener(this);
        tv_nickname = (TextView) findViewById(R.id.tv_nickname);

        findViewById(R.id.rl_change_backgroundimage).setOnClickListener(this);

        findViewById(R.id.rl_change_introduction).setOnClickListener(this);
        tv_introduction = (TextView) findViewById(R.id.tv_introduction);

        // A single dialog is reused for every upload; it can be cancelled by the user, and each
        // dismissal elsewhere checks isShowing first.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("请稍候…");
        progressDialog.setMessage("正在上传图片");
        progressDialog.setCancelable(true);
    }

    private void getExtra(Intent intent) {
        mUser = intent.getParcelableExtra(KEY_USER);
        if (mUser == null) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_change_icon:
                // Records which image is being changed before launching the picker, because icon
                // and background share REQUEST_CODE_CHOOSE_PHOTO.
                imageMode = MODE_ICON;
                ActivityHelper.choosePhoto(this, REQUEST_CODE_CHOOSE_PHOTO);
                break;

            case R.id.rl_change_nickname:
                String content;
                if (TextUtils.isEmpty(tv_nickname.getText())) {
                    content = "";
                } else {
                    content = tv_nickname.getText().toString();
                }
                TextEditActivity.startTextEditActivity(this, TITLE_CHANGE_NICKNAME, content, 20, REQUEST_DOCE_CHANGE_NIKENAME);
                break;

            case R.id.rl_change_backgroundimage:
                imageMode = MODE_BACKGROUND;
                ActivityHelper.choosePhoto(this, REQUEST_CODE_CHOOSE_PHOTO);
                break;

            case R.id.rl_change_introduction:
                // The placeholder from initUserData is not real content, so it is swapped for an
                // empty string before editing.
                TextEditActivity.startTextEditActivity(this, "修改个人简介",
                        TextUtils.isEmpty(tv_introduction.getText())
                                || "这个家伙很懒，什么都没有留下…".equals(tv_introduction.getText().toString())
                                ? "" : tv_introduction.getText().toString(), 140,
                        REQUEST_DOCE_CHANGE_INTRODUCTION);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored completely: no request is sent and no field changes.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_DOCE_CHANGE_INTRODUCTION) {

                // The editor returns its text under key_edit_result; an empty result is dropped,
                // so this screen never sends an emptied field.
                String content = data.getStringExtra("key_edit_result");
                if (!TextUtils.isEmpty(content)) {
                    UmengProxy.onEvent("M_updateIntr");
                    // Only the introduction argument is filled; the background, head image and
                    // nickname arguments go out empty.
                    userDataUpdate_610("", "", "", content);
                }

            } else if (requestCode == REQUEST_DOCE_CHANGE_NIKENAME) {

                String content = data.getStringExtra("key_edit_result");
                if (!TextUtils.isEmpty(content)) {
                    UmengProxy.onEvent("M_updateName");
                    userDataUpdate_610("", "", content, "");
                }

            } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO) {

                Bundle boundle = data.getExtras();
                // Only the first selected photo is used. It is cropped square, at most 640 by 640,
                // into a new output URI from ActivityHelper, and the result returns under
                // Crop.REQUEST_CROP.
                ArrayList<String> picList = boundle.getStringArrayList(getString(R.string.key_selected_photos));

                if (picList != null && picList.size() > 0) {
                    final Uri uri = Uri.fromFile(new File(picList.get(0)));
                    Crop.of(uri, ActivityHelper.getOutputImageFileUri()).withMaxSize(640, 640).asSquare().start(this);
                }

            } else if (requestCode == Crop.REQUEST_CROP) {
                // The crop result is routed by imageMode rather than by request code, because both
                // image kinds share the picker and crop codes.
                if (imageMode == MODE_ICON) {
                    Uri uri = Crop.getOutput(data);
                    // A null or path-less output means there is no usable crop, so nothing is
                    // uploaded and the dialog is not shown.
                    if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                        mIconUri = uri;
                        Log.d("avatar", "crop uri is:" + uri);

                        String title;
                        // With an empty nickname, both title and description become fm_ plus the
                        // current time in whole seconds; for example, 1700000000123 ms gives
                        // fm_1700000000.
                        if (TextUtils.isEmpty(mUser.getNickName())) {
                            title = "fm_" + System.currentTimeMillis() / 1000;
                        } else {
                            title = mUser.getNickName();
                        }

                        String description;
                        if (TextUtils.isEmpty(mUser.getNickName())) {
                            description = "fm_" + System.currentTimeMillis() / 1000;
                        } else {
                            description = mUser.getNickName();
                        }

                        // The upload is tagged with rtype "3", the only value the event handlers
                        // react to; they compare event.localPath with mIconUri's path.
                        UploadItem item = new UploadItem(-1, mIconUri.getPath(), 0, AccountHelper.getIfengSid(), title, description, "", "",
                                "3");

                        UploadManager.getInstance().startUpload(getApplicationContext(), item);
                        // The dialog stays up until a failure event or the userDataUpdate_610
                        // reply dismisses it.
                        progressDialog.show();
                    }
                } else if (imageMode == MODE_BACKGROUND) {
                    // Works like the icon branch, but stores mBgUri, so the matching
                    // GetStatusEvent sends the URL as the background argument.
                    Uri uri = Crop.getOutput(data);
                    if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
                        mBgUri = uri;
                        Log.d("avatar", "crop uri is:" + uri);

                        String title;
                        if (TextUtils.isEmpty(mUser.getNickName())) {
                            title = "fm_" + System.currentTimeMillis() / 1000;
                        } else {
                            title = mUser.getNickName();
                        }

                        String description;
                        if (TextUtils.isEmpty(mUser.getNickName())) {
                            description = "fm_" + System.currentTimeMillis() / 1000;
                        } else {
                            description = mUser.getNickName();
                        }

                        UploadItem item = new UploadItem(-1, mBgUri.getPath(), 0, AccountHelper.getIfengSid(), title, description, "", "",
                                "3");

                        UploadManager.getInstance().startUpload(getApplicationContext(), item);
                        progressDialog.show();
                    }
                }
            }

        }
    }

    /**
     * Sends one profile update, with only the changed argument filled. On success, a headImgUrl or
     * userBackgroundUrl in the reply is shown or saved locally, while nickname and introduction
     * are taken from the arguments, not from the reply.
     */
    private void userDataUpdate_610(final String userBackgroundUrl, final String headImgUrl, final String nickName,
                                    final String userIntro) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "userDataUpdate_610 response = " + response);

                // Dismissed on any reply, including text edits that never showed the dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // An empty body, or one that RequestTool cannot parse, is dropped silently: no
                // toast and no local update.
                if (!TextUtils.isEmpty(response)) {
                    FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
                    if (res != null) {
                        if (RequestTool.httpResponseSuccess(res.getCode())) {
                            alert("修改成功");
                            JsonElement data = res.getData();
                            // has() is only checked once data is known to be a JSON object; null,
                            // JSON null and primitive data skip the image updates.
                            if (data != null && !data.isJsonNull() && !data.isJsonPrimitive() && data.isJsonObject()) {
                                if (data.getAsJsonObject().has("headImgUrl")) {
                                    String headurl = data.getAsJsonObject().get("headImgUrl").getAsString();
                                    Picasso.with(EditUserDataActivity.this)
                                            .load(headurl)
                                            .resize(QuickReturnUtils.dp2px(getApplicationContext(), 50), QuickReturnUtils.dp2px(getApplicationContext(), 50))
                                            .into(EditUserDataActivity.this.user_icon);
                                    // 更新用户头像到本地
                                    AccountHelper.updateHeadImgUrl(headurl);
                                }
                            }

                            if (data != null && !data.isJsonNull() && !data.isJsonPrimitive() && data.isJsonObject()) {
                                if (data.getAsJsonObject().has("userBackgroundUrl")) {
                                    String bgUrl = data.getAsJsonObject().get("userBackgroundUrl").getAsString();
                                    AccountHelper.updateUserBackgroundUrl(bgUrl);
                                }
                            }

                            // An empty argument means that field was not edited, so only the
                            // edited text view and stored value change.
                            if (!TextUtils.isEmpty(nickName)) {
                                EditUserDataActivity.this.tv_nickname.setText(nickName);
                                AccountHelper.updateNickName(nickName);
                            }

                            if (!TextUtils.isEmpty(userIntro)) {
                                EditUserDataActivity.this.tv_introduction.setText(userIntro);
                                AccountHelper.updateUserIntro(userIntro);
                            }
                            // Posted after all local saves, as a plain string event, so other
                            // subscribers can reload user info.
                            EventBus.getDefault().post("event_update_user_info");

                        } else if (RequestTool.shouldRefreshToken(res.getCode())) {
                            // On a code that calls for a token refresh, the same update is retried
                            // with identical arguments after a successful refresh; a failed
                            // refresh ends with no message.
                            RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        userDataUpdate_610(userBackgroundUrl, headImgUrl, nickName, userIntro);
                                    }
                                }
                            });
                        } else {
                            alert(res.getMsg());
                        }
                    }
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "userDataUpdate_610 error response = " + error.toString());

                // A network failure closes the dialog and shows the generic network error toast;
                // nothing is retried.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                ToastTool.showDefaultNetWorkError(getApplicationContext());
            }
        };

        // TAG labels the request, so onDestroy can cancel it through cancelPendingRequests.
        RequestTool.userDataUpdate_610(AccountHelper.getUserId(), userBackgroundUrl, headImgUrl, nickName, userIntro, listener,
                errorListener, TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels any still-pending requests sent with TAG.
        FMApplication.getAppContext().cancelPendingRequests(TAG);
    }

    /**
     * A failed GetIdEvent for rtype "3" ends the wait by closing the dialog and showing the
     * event's message; successes are ignored, because only GetStatusEvent starts the server
     * update.
     */
    public void onEventMainThread(GetIdEvent event) {
        if ("3".equals(event.rtype) && !event.success) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            ToastTool.showDefaultSuperToast(getApplicationContext(), event.errorMsg);
        }
    }

    /**
     * Same failure handling for UploadingEvent.
     */
    public void onEventMainThread(UploadingEvent event) {
        if ("3".equals(event.rtype) && !event.success) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            ToastTool.showDefaultSuperToast(getApplicationContext(), event.errorMsg);
        }
    }

    /**
     * A success counts only when its localPath equals the cropped file for the current imageMode
     * and it carries a URL. An icon upload sends event.url as headImgUrl, and a background upload
     * sends it as userBackgroundUrl; on a mismatch the dialog stays open.
     */
    public void onEventMainThread(GetStatusEvent event) {
        if ("3".equals(event.rtype)) {
            if (event.success) {
                if (imageMode == MODE_ICON) {
                    if (mIconUri != null && mIconUri.getPath().equals(event.localPath) && !TextUtils.isEmpty(event.url)) {
                        Log.d(TAG, " imageUrl = " + event.url);
                        UmengProxy.onEvent("M_updateImg");
                        userDataUpdate_610("", event.url, "", "");
                    }
                } else if (imageMode == MODE_BACKGROUND) {
                    if (mBgUri != null && mBgUri.getPath().equals(event.localPath) && !TextUtils.isEmpty(event.url)) {
                        Log.d(TAG, " imageUrl = " + event.url);
                        UmengProxy.onEvent("M_updateBg");
                        userDataUpdate_610(event.url, "", "", "");
                    }
                }

            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                ToastTool.showDefaultSuperToast(getApplicationContext(), event.errorMsg);
            }
        }
    }
}
