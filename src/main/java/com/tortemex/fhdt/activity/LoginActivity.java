/*
 * Runs the third-party sign-in screen: a tap on the Weibo, QQ or WeChat button asks that platform
 * for the user's profile, and a tap on the account button opens a separate login screen whose
 * result comes back through onActivityResult. The platform callbacks build a User and pass it to
 * mHandler as a message, and every later step is chained the same way. The chain is: check whether
 * the third-party id is bound, register it if not, log in to get a session, then sync the profile
 * through loginFM. Only a successful sync reaches loginSuccess, which broadcasts the new state and
 * closes the screen. The User object is the shared state and is filled in a little more at each
 * step.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.service.GetMyMessageService;
import com.tortemex.fhdt.service.UploadUserIconService;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.NetDataTask;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.useraction.UserAction;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    /**
     * Used as the Volley request tag when loginFM sends its login request.
     */
    private static final String TAG = "Login";

    /**
     * Message codes for LoginActivityHandler; each code names one step of the login chain, and the
     * handler calls the matching method with msg.obj as the User.
     */
    private static final int MSG_AUTH_CANCEL = 0x01;
    private static final int MSG_AUTH_ERROR = 0x02;
    private static final int MSG_AUTH_COMPLETE = 0x03;
    private static final int MSG_WEIXINNOTINSTALL_ERROR = 0x04;
    private static final int DO_LOGIN = 0X05;
    private static final int TRDPTY_REG = 0x06;
    private static final int UPLOAD_USER_INFO = 0x07;
    private static final int ADD_TRDPTY_INFO = 0X08;
    private static final int UPLOAD_USER_INFO_SUCCESS = 0x09;
    private static final int UPLOAD_USER_INFO_FAIL = 0x0a;

    /**
     * Every platform callback and network result is routed through this handler, so each step of
     * the chain runs as a handled message.
     */
    private final LoginActivityHandler mHandler = new LoginActivityHandler(this);


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued login-chain messages so no step runs after the screen is gone; the handler
        // also skips messages once getOwner returns null.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Final step of a successful login: tells listeners of "update_login_state" that the user is
     * logged in, syncs local user data under the new user id, returns RESULT_OK to the caller and
     * closes the screen. It then starts GetMyMessageService.
     */
    private void loginSuccess() {
        Intent intent = new Intent("update_login_state");
        intent.putExtra("login", true);
        sendBroadcast(intent);
        UserAction.addLocalData(AccountHelper.getUserId());
        UserAction.syncUserData(AccountHelper.getUserId());
        setResult(RESULT_OK);
        finish();
        startService(new Intent(this, GetMyMessageService.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBackTopBar(R.string.title_activity_login);
        setContentView(R.layout.activity_login);
        // All four login buttons share onClick, which chooses the flow by view id.
        findViewById(R.id.weibo_login).setOnClickListener(this);
        findViewById(R.id.qq_login).setOnClickListener(this);
        findViewById(R.id.ifeng_login).setOnClickListener(this);
        findViewById(R.id.weixin_login).setOnClickListener(this);
        // The SDK is initialised here, before any button tap can call authorize.
        ShareSDK.initSDK(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result of RESULT_OK whose "login" extra is true counts as success; a cancel or a
        // false flag leaves the screen open.
        if (resultCode == RESULT_OK) {
            boolean status = data.getBooleanExtra("login", false);
            if (status) {
                loginSuccess();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weibo_login:
                // Each branch records which login method was chosen before starting it.
                UmengProxy.onLogin("微博");
                authorize(new SinaWeibo(this));
                break;
            case R.id.qq_login:
                UmengProxy.onLogin("QQ");
                authorize(new QQ(this));
                break;
            case R.id.weixin_login:
                UmengProxy.onLogin("微信");
                authorize(new Wechat(this));
                break;
            case R.id.ifeng_login:
                UmengProxy.onLogin("大凤凰");
                // This account login runs in another activity; success comes back through
                // onActivityResult rather than through the platform callbacks.
                ActivityHelper.toIfengLogin(this);
                break;
            default:
                break;
        }
    }

    /**
     * Makes this activity the platform's listener, then asks for the signed-in user's profile. The
     * reply arrives in onComplete, onError or onCancel with action ACTION_USER_INFOR, which is the
     * only action those callbacks handle.
     */
    private void authorize(Platform plat) {
        if (plat != null) {
            plat.setPlatformActionListener(this);
            plat.showUser(null);
        }
    }

    @Override
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> res) {
        try {
            // Replies for other actions are ignored, so only a profile fetch can start the login
            // chain.
            if (action == Platform.ACTION_USER_INFOR) {
                String userLogo = "";
                String nickName = "";

                // Each platform names its avatar and nickname fields differently. For QQ the
                // figureurl_qq_2 image is preferred and figureurl_qq_1 is used only when that is
                // empty.
                if (QQ.NAME.equals(platform.getName())) {
                    userLogo = (String) res.get("figureurl_qq_2");
                    if (TextUtils.isEmpty(userLogo)) {
                        userLogo = (String) res.get("figureurl_qq_1");
                    }
                    nickName = (String) res.get("nickname");
                } else if (SinaWeibo.NAME.equals(platform.getName())) {
                    userLogo = ((String) res.get("avatar_large"));
                    nickName = (String) res.get("screen_name");
                } else if (Wechat.NAME.equals(platform.getName())) {
                    userLogo = ((String) res.get("headimgurl"));
                    nickName = (String) res.get("nickname");
                }

                // If the reply had no usable avatar or name, the values stored in the platform's
                // own account record are used instead.
                if (TextUtils.isEmpty(userLogo)) {
                    userLogo = platform.getDb().getUserIcon();
                }
                if (TextUtils.isEmpty(nickName)) {
                    nickName = platform.getDb().getUserName();
                }
                // As a last resort a fixed nickname is used: one label for QQ and another for
                // every other platform, WeChat included.
                if (TextUtils.isEmpty(nickName)) {
                    if (QQ.NAME.equals(platform.getName())) {
                        nickName = "QQ网友";
                    } else {
                        nickName = "微博网友";
                    }
                }
                User user = new User();
                // Type and fmtype differ for QQ: getSns gives "qzone" while getType gives "qq".
                // Weibo and WeChat get the same value from both.
                user.setType(getSns(platform));
                user.setFmtype(getType(platform));
                // The whole profile reply is kept as JSON text; addtrdptyinfo sends it as the
                // "Info" field.
                user.setRes(new JSONObject(res).toString());
                user.setToken(platform.getDb().getToken());
                user.setUid(platform.getDb().getUserId());
                user.setUserGender(platform.getDb().getUserGender());
                user.setUserlogo(userLogo);
                user.setNickName(nickName);
                user.setExpiresIn(String.valueOf(platform.getDb().getExpiresIn()));

                Message msg = new Message();
                msg.obj = user;
                msg.what = MSG_AUTH_COMPLETE;
                // The User is handed to the handler instead of starting the login here, so the
                // next step runs as a handler message.
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            // 解析失败时忽略
        }

    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        if (action == Platform.ACTION_USER_INFOR) {
            // A missing WeChat client is found by matching the exception text, not its type.
            if (throwable.toString().contains("cn.sharesdk.wechat.utils.WechatClientNotExistException")) {//微信未安装
                mHandler.sendEmptyMessage(MSG_WEIXINNOTINSTALL_ERROR);
            } else if (platform.getName().equals(Wechat.NAME)) { // 微信出错时清除账号后重新授权
                // For any other WeChat error the stored authorization is removed and the profile
                // request is made again.
                platform.removeAccount();
                authorize(platform);
            } else {
                mHandler.sendEmptyMessage(MSG_AUTH_ERROR);
            }
            // Only ACTION_USER_INFOR errors are printed; errors for other actions are ignored
            // without output.
            throwable.printStackTrace();
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (action == Platform.ACTION_USER_INFOR) {
            mHandler.sendEmptyMessage(MSG_AUTH_CANCEL);
        }
    }

    /**
     * 登录
     *
     * @param user 用户
     */
    private void login(User user) {
        // Shows the logging-in notice, then starts the bind check. The bind check's reply decides
        // whether registration is needed before doLogin.
        alert(R.string.logining);
        checktrdptybind(user);
        // The Weibo extras below run right after the bind check is sent and do not wait for its
        // reply.
        if (user != null && user.getType().equals("sina")) {
            //这是第一次登陆新浪微博 自动关注
            boolean followAndShare = DictionaryUtils.getInstance().getBoolean("followAndShare", true);
            DictionaryUtils.getInstance().putBoolean("login_sina", true);
            if (followAndShare) {
                DictionaryUtils.getInstance().putBoolean("followAndShare", false);
                followFMWeibo();
                shareWeibo("手机新安装了“声悦”音频客户端。推荐大家也下载一个试试，节目内容非常丰富有趣，路上听听不再无聊，睡前听听不再失眠。（@声悦官方）");
            }
        }

    }

    /**
     * Maps a platform to the sns value sent to the server: "sina", "qzone" or "weixin", and
     * "unknow" for anything else.
     */
    public static String getSns(Platform plat) {
        String sns = "unknow";

        if (SinaWeibo.NAME.equals(plat.getName())) {
            sns = "sina";
        } else if (QQ.NAME.equals(plat.getName())) {
            sns = "qzone";
        } else if (Wechat.NAME.equals(plat.getName())) {
            sns = "weixin";
        }

        return sns;
    }

    /**
     * Same mapping as getSns except that QQ maps to "qq"; the result is stored as the User's
     * fmtype.
     */
    public static String getType(Platform plat) {
        String sns = "unknow";
        if (SinaWeibo.NAME.equals(plat.getName())) {
            sns = "sina";
        } else if (QQ.NAME.equals(plat.getName())) {
            sns = "qq";
        } else if (Wechat.NAME.equals(plat.getName())) {
            sns = "weixin";
        }
        return sns;
    }

    /**
     * 检测第三方账号和本应用账号的注册关系
     *
     * @param user
     */
    private void checktrdptybind(User user) {
        // The check is keyed by platform type and third-party uid only.
        List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
        bnvpList.add(new BasicNameValuePair("sns", user.getType()));
        bnvpList.add(new BasicNameValuePair("uid", user.getUid()));
        NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener() {
            @Override
            public void onPreExecute() {
                // Nothing happens before the request in either case.
                if (isDestroy()) {
                    return;
                }
            }

            @Override
            public void onPostExecute(Bundle b) {
                if (isDestroy()) {
                    return;
                }
                String json = b.getString("result");
                // An empty result is shown as a network error and ends the chain.
                if (TextUtils.isEmpty(json)) {
                    alert(R.string.network_error);
                    return;
                }
                try {
                    JSONObject jsono = new JSONObject(json);
                    int code = jsono.optInt("code");
                    // optInt gives 0 when "code" is missing, so a reply with no code takes the
                    // registration path. Any code other than 0 or 1 fails the login.
                    if (code == 1) {// 已经是本应用用户,直接登录
                        Message msg = new Message();
                        msg.obj = user;
                        msg.what = DO_LOGIN;
                        mHandler.sendMessage(msg);
                    } else if (code == 0) {// 注册过第三方账号,没有注册过本应用
                        Message msg = new Message();
                        msg.obj = user;
                        msg.what = TRDPTY_REG;
                        mHandler.sendMessage(msg);
                    } else {
                        alert(R.string.login_fail);
                    }


                } catch (JSONException e) {
                    alert(R.string.login_fail);
                    e.printStackTrace();
                }
            }
        };
        (new NetDataTask(listener, bnvpList, false, false)).execute(getString(R.string.checktrdptybind));

    }

    /**
     * 第三方账号注册
     *
     * @param user
     */
    private void trdptyreg(User user) {
        List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
        // The account name is made unique with the current time in milliseconds; for example type
        // "qzone" at 12345 ms gives "fm_qzone_12345".
        bnvpList.add(new BasicNameValuePair("n", "fm_" + user.getType() + "_" + System.currentTimeMillis()));
        bnvpList.add(new BasicNameValuePair("uid", user.getUid()));
        bnvpList.add(new BasicNameValuePair("sns", user.getType()));
        // The same cf and pf values are sent by doLogin.
        bnvpList.add(new BasicNameValuePair("cf", "16"));
        bnvpList.add(new BasicNameValuePair("pf", "2"));

        NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener() {
            @Override
            public void onPreExecute() {
                if (isDestroy()) {
                    return;
                }
            }

            @Override
            public void onPostExecute(Bundle b) {
                if (isDestroy()) {
                    return;
                }
                String json = b.getString("result");
                if (TextUtils.isEmpty(json)) {
                    alert(R.string.network_error);
                    return;
                }
                try {
                    JSONObject jsono = new JSONObject(json);
                    int code = jsono.optInt("code");
                    // Registration success goes straight on to doLogin with the same User.
                    if (code == 1) {
                        Message msg = new Message();
                        msg.obj = user;
                        msg.what = DO_LOGIN;
                        mHandler.sendMessage(msg);
                    } else {
                        // On failure the server's own message is shown; optString gives an empty
                        // string when "message" is absent.
                        alert(jsono.optString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    alert(R.string.login_fail);
                }
            }
        };

        (new NetDataTask(listener, bnvpList, false, false)).execute(getString(R.string.trdptyreg));

    }

    /**
     * 登录本应用用户。
     *
     * @param user
     */
    private void doLogin(final User user) {
        // The session is requested with the third-party uid and sns type, never with a password or
        // token.
        List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
        bnvpList.add(new BasicNameValuePair("uid", user.getUid()));
        bnvpList.add(new BasicNameValuePair("sns", user.getType()));
        bnvpList.add(new BasicNameValuePair("cf", "16"));
        bnvpList.add(new BasicNameValuePair("pf", "2"));

        NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener() {
            @Override
            public void onPreExecute() {
                if (isDestroy()) {
                    return;
                }
            }

            @Override
            public void onPostExecute(Bundle b) {
                if (isDestroy()) {
                    return;
                }
                String json = b.getString("result");
                if (TextUtils.isEmpty(json)) {
                    alert(R.string.network_error);
                    return;
                }
                try {
                    JSONObject jsono = new JSONObject(json);
                    int code = jsono.optInt("code");
                    // Success needs both code 1 and a data object. Anything else, including bad
                    // JSON, is shown as a network error and ends the chain.
                    if (code == 1) {
                        JSONObject data = jsono.optJSONObject("data");
                        if (data != null) {
                            // Stores the returned username, token and guid on the User;
                            // getuserinfo sends the token as "sid".
                            user.setIfengname(data.optString("username"));
                            user.setIfengsid(data.optString("token"));
                            user.setIfengGuid(data.optString("guid"));
                            Message msg = new Message();
                            msg.obj = user;
                            msg.what = UPLOAD_USER_INFO;
                            // Two things start here and do not wait for each other: the message
                            // runs loginFM to sync the profile, and getuserinfo checks whether the
                            // avatar needs uploading.
                            mHandler.sendMessage(msg);

                            getuserinfo(user);
                        } else {
                            alert(R.string.network_error);
                        }
                    } else {
                        alert(R.string.network_error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    alert(R.string.network_error);
                }
            }
        };

        (new NetDataTask(listener, bnvpList, false, false)).execute(getString(R.string.trdptylogin));

    }

    /**
     * 添加第三方登录信息
     *
     * @param user
     */
    private void addtrdptyinfo(User user) {
        List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
        // Sends the platform token, its expiry, the uid and type, and the raw profile JSON kept in
        // onComplete.
        bnvpList.add(new BasicNameValuePair("otk", user.getToken()));
        bnvpList.add(new BasicNameValuePair("uid", user.getUid()));
        bnvpList.add(new BasicNameValuePair("sns", user.getType()));
        bnvpList.add(new BasicNameValuePair("epr", user.getExpiresIn()));
        bnvpList.add(new BasicNameValuePair("Info", user.getRes()));
        NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Bundle b) {
                //不关注结果
            }
        };
        (new NetDataTask(listener, bnvpList, false, false)).execute(getString(R.string.addtrdptyinfo));
    }

    /**
     * 跟服务器同步用户信息
     *
     * @param user
     */
    private void loginFM(final User user) {
        // Parses the server reply. Code 0 with a parsable User copies the server's profile onto
        // the local User, saves it and reports success; every other outcome reports failure,
        // except codes for which RequestTool.shouldRefreshToken is true.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    mHandler.sendEmptyMessage(UPLOAD_USER_INFO_FAIL);
                    return;
                }
                FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                if (br != null && br.getCode() == 0) {
                    User temp = JsonTool.parseObject(br.getData().toString(), User.class);
                    if (temp != null) {
                        user.setFollowNum(temp.getFollowNum());
                        user.setHeadImgUrl(temp.getHeadImgUrl());
                        user.setGuid(temp.getGuid());
                        user.setSid(temp.getSid());
                        user.setUsername(temp.getUsername());
                        user.setUserIntro(temp.getUserIntro());
                        user.setIsVip(temp.getIsVip());
                        // The server's nickname replaces the platform nickname only when it is not
                        // empty.
                        String nickName = temp.getNickName();
                        if (!TextUtils.isEmpty(nickName)) {
                            user.setNickName(nickName);
                        }
                        user.setUserId(temp.getUserId());
                        user.setFansNum(temp.getFansNum());
                        user.setUserBackgroundUrl(temp.getUserBackgroundUrl());

                        // The profile is saved before the success message is sent, so loginSuccess
                        // reads the new user id.
                        user.saveToPreference();
                        mHandler.sendEmptyMessage(UPLOAD_USER_INFO_SUCCESS);

                        // Turns the sns type into a statistics label: "sina" gives "swb", "weixin"
                        // gives "wx" and anything else gives "qzone". For Weibo the event text is
                        // the stat time followed by "#login#type=swb".
                        String type = "qzone";
                        if (user.getType().equals("sina")) {
                            type = "swb";
                        } else if (user.getType().equals("weixin")) {
                            type = "wx";
                        }
                        String sessionUrl = TimeUtil.getIfengStatTime() + "#login#type=" + type;
                        IfengStatistic.ifengStat(sessionUrl);
                    } else {
                        mHandler.sendEmptyMessage(UPLOAD_USER_INFO_FAIL);
                    }
                } else if (br != null && RequestTool.shouldRefreshToken(br.getCode())) {
                    RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {

                        @Override
                        public void onComplete(boolean success) {

                            if (success) {
                                loginFM(user);
                            }
                        }

                    };
                    RequestTool.refreshToken(tokenListener);
                } else {
                    mHandler.sendEmptyMessage(UPLOAD_USER_INFO_FAIL);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors fail the login the same way as a bad reply.
                mHandler.sendEmptyMessage(UPLOAD_USER_INFO_FAIL);
                error.printStackTrace();
            }
        };

        RequestTool.login(listener, errorListener, user, TAG);
    }

    /**
     * 查询用户信息,根据用户信息看是否上传头像
     *
     * @param user
     */
    private void getuserinfo(final User user) {

        List<BasicNameValuePair> bnvpList = new ArrayList<BasicNameValuePair>();
        // Queries the account by the session token that doLogin stored on the User.
        bnvpList.add(new BasicNameValuePair("sid", user.getIfengsid()));

        NetDataTask.NetDataTaskCallBackListener listener = new NetDataTask.NetDataTaskCallBackListener() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Bundle b) {
                if (isDestroy()) {
                    return;
                }

                String json = b.getString("result");
                // A missing reply is ignored silently, since this check does not affect the login
                // result.
                if (TextUtils.isEmpty(json))
                    return;

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            String image = data.optString("image");
                            // An upload starts only when the server has no avatar for the account.
                            // Key type 10 sends the platform avatar URL; key type 11 is sent when
                            // the platform gave no avatar and carries no URL.
                            if (TextUtils.isEmpty(image)) {
                                if (!TextUtils.isEmpty(user.getUserlogo())) {
                                    Intent intent = new Intent(LoginActivity.this, UploadUserIconService.class);
                                    intent.putExtra("key_type", 10);
                                    intent.putExtra("key_ifeng_sid", user.getIfengsid());
                                    intent.putExtra("key_image_url", user.getUserlogo());
                                    startService(intent);
                                } else {
                                    Intent intent = new Intent(LoginActivity.this, UploadUserIconService.class);
                                    intent.putExtra("key_type", 11);
                                    intent.putExtra("key_ifeng_sid", user.getIfengsid());
                                    startService(intent);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        (new NetDataTask(listener, bnvpList, false, false)).execute(getString(R.string.getuserinfo));
    }

    /**
     * Holds the activity weakly through WeakHandler and maps each message code to the next step of
     * the login chain.
     */
    private static class LoginActivityHandler extends WeakHandler<LoginActivity> {


        public LoginActivityHandler(LoginActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            final LoginActivity owner = getOwner();
            // If the activity has been collected, the message is dropped and the chain stops.
            if (owner != null)
                switch (msg.what) {
                    case MSG_AUTH_CANCEL: {
                        owner.alert(R.string.auth_cancel);
                    }
                    break;
                    case MSG_AUTH_ERROR: {
                        owner.alert(R.string.auth_error);
                    }
                    break;
                    case MSG_AUTH_COMPLETE: {
                        // Starts the server-side chain with the User built in onComplete.
                        owner.alert(R.string.auth_complete);
                        owner.login((User) msg.obj);
                    }
                    break;
                    case MSG_WEIXINNOTINSTALL_ERROR: {
                        owner.alert("未安装微信");
                    }
                    break;
                    case DO_LOGIN: {
                        owner.doLogin((User) msg.obj);
                    }
                    break;
                    case TRDPTY_REG: {
                        owner.trdptyreg((User) msg.obj);
                    }
                    break;
                    case UPLOAD_USER_INFO: {
                        owner.loginFM((User) msg.obj);
                    }
                    break;
                    // Runs addtrdptyinfo with the message's User.
                    case ADD_TRDPTY_INFO: {
                        owner.addtrdptyinfo((User) msg.obj);
                    }
                    break;
                    case UPLOAD_USER_INFO_FAIL: {
                        owner.alert(R.string.login_fail);
                    }
                    break;
                    case UPLOAD_USER_INFO_SUCCESS: {
                        // loginSuccess finishes the activity before the success notice is shown.
                        owner.loginSuccess();
                        owner.alert(R.string.login_success);
                    }
                    break;

                }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume so the analytics session is paused and resumed with the screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Follows the account named by R.string.fm_weibo with the Weibo platform object from the app
     * context. Its listener only prints errors, so failure does not affect the login.
     */
    private void followFMWeibo() {
        Platform weibo = ShareSDK.getPlatform(getApplicationContext(), SinaWeibo.NAME);
        PlatformActionListener paListener = new PlatformActionListener() {

            @Override
            public void onError(Platform arg0, int arg1, Throwable arg2) {
                arg2.printStackTrace();
            }

            @Override
            public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {

            }

            @Override
            public void onCancel(Platform arg0, int arg1) {

            }
        };
        weibo.setPlatformActionListener(paListener);
        weibo.followFriend(getString(R.string.fm_weibo));
    }

}
