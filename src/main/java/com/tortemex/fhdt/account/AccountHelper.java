/*
 * Reads and updates the signed-in user's identity values. The getters prefer the User stored as
 * JSON under "key_user" in DictionaryUtils and fall back to separate dictionary keys. Each
 * getLoginUser call parses that JSON again, so values set through the update methods show up on
 * the next read. The update methods change the stored User and save it only when one exists.
 * LogoutBefore610 sends a logout request, saves the current user's listening data, then removes
 * the stored user and the separate keys.
 */
package com.tortemex.fhdt.account;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.useraction.UserAction;
import com.tortemex.fhdthy.R;

public class AccountHelper {

    /**
     * 获取userId：优先从User那里获取信息，如果不存在，或者User的userId是空，从字典表获取信息
     */
    public static String getUserId() {
        User user = getLoginUser();
        if (user != null) {
            String userId = user.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                return userId;
            }
        }

        // A missing key becomes an empty string, so getUserId never returns null.
        String userId = DictionaryUtils.getInstance().getString(
                "user_id");
        if (userId == null) {
            userId = "";
        }
        return userId;
    }

    /**
     * getSid：优先从User那里获取信息，如果不存在，或者User的sid是空，从字典表获取信息
     */
    public static String getSid() {
        User user = getLoginUser();
        if (user != null) {
            String sid = user.getSid();
            if (!TextUtils.isEmpty(sid)) {
                return sid;
            }
        }

        String sid = DictionaryUtils.getInstance().getString(
                "user_session");
        // Same empty-string default as getUserId; isLogined relies on this value being empty when
        // no session is stored.
        if (sid == null) {
            sid = "";
        }
        return sid;
    }

    public static String getNickName() {
        User user = getLoginUser();
        if (user != null) {
            String nickName = user.getNickName();
            if (!TextUtils.isEmpty(nickName)) {
                return nickName;
            }
        }

        // Fallback order is extra_nickname, then uname, then user_name, and user_name may be null;
        // for example, an empty extra_nickname and a uname of "abc" returns "abc".
        DictionaryUtils dictionaryUtils = DictionaryUtils.getInstance();
        String nickName = dictionaryUtils.getString("extra_nickname");
        if (TextUtils.isEmpty(nickName)) {
            String ifengName = dictionaryUtils.getString("uname");
            if (!TextUtils.isEmpty(ifengName)) {
                nickName = ifengName;
            } else {
                String userName = dictionaryUtils.getString("user_name");
                nickName = userName;
            }
        }
        return nickName;
    }

    /**
     * 获取userlogo：通过User获取一次，不存在或者是空，从字典表中获取
     */
    public static String getUserLogo() {
        // headImgUrl wins over userlogo; if both are empty, the dictionary's user_icon is
        // returned, which may be null.
        User user = getLoginUser();
        if (user != null) {
            String headImgUrl = user.getHeadImgUrl();
            if (!TextUtils.isEmpty(headImgUrl)) {
                return headImgUrl;
            }

            String userLogo = user.getUserlogo();
            if (!TextUtils.isEmpty(userLogo)) {
                return userLogo;
            }
        }

        String icon = DictionaryUtils.getInstance().getString(
                "user_icon");
        return icon;
    }

    /**
     * 获取给评论用的sid
     */
    public static String getCommentSid() {
        // Same lookup as getSid but without the empty-string default, so this can return null when
        // no session is stored.
        User user = getLoginUser();
        if (user != null) {
            String sid = user.getSid();
            if (!TextUtils.isEmpty(sid)) {
                return sid;
            }
        }

        String sid = DictionaryUtils.getInstance().getString(
                "user_session");
        return sid;
    }

    public static String getIfengGuid() {
        User user = getLoginUser();
        if (user != null) {
            String ifengGuid = user.getIfengGuid();
            if (!TextUtils.isEmpty(ifengGuid)) {
                return ifengGuid;
            }
        }

        String ifengGuid = DictionaryUtils.getInstance().getString(
                "ifeng_guid");
        return ifengGuid;
    }

    /**
     * 从字典中获取user对象，如果字典中有，反序列化后返回这个对象，否则返回null
     */
    public static User getLoginUser() {
        DictionaryUtils dictionaryUtils = DictionaryUtils.getInstance();
        String cache = dictionaryUtils.getString("key_user");
        if (TextUtils.isEmpty(cache)) {
            return null;
        } else {
            // Gson builds a User from the JSON; malformed JSON throws JsonSyntaxException out of
            // this method and out of every getter that calls it.
            return new Gson().fromJson(cache, User.class);
        }
    }

    public static String getIfengSid() {
        User user = getLoginUser();
        if (user != null) {
            String ifengsid = user.getIfengsid();
            if (!TextUtils.isEmpty(ifengsid)) {
                return ifengsid;
            }
        }

        String ifengsid = DictionaryUtils.getInstance().getString(
                "sid");
        return ifengsid;
    }

    /**
     * With no stored user nothing is saved, and the separate dictionary keys are left as they are.
     */
    public static void updateHeadImgUrl(String headImgUrl) {
        User user = getLoginUser();
        if (user != null) {
            user.setHeadImgUrl(headImgUrl);
            user.saveToPreference();
        }
    }

    public static void updateUserBackgroundUrl(String userBackgroundUrl) {
        User user = getLoginUser();
        if (user != null) {
            user.setUserBackgroundUrl(userBackgroundUrl);
            user.saveToPreference();
        }
    }

    public static void updateNickName(String nickName) {
        User user = getLoginUser();
        if (user != null) {
            user.setNickName(nickName);
            user.saveToPreference();
        }
    }

    public static void updateUserIntro(String userIntro) {
        User user = getLoginUser();
        if (user != null) {
            user.setUserIntro(userIntro);
            user.saveToPreference();
        }
    }

    /**
     * Logged in means getSid gives a non-empty value, taken from the stored User or from
     * user_session.
     */
    public static boolean isLogined() {
        String sid = getSid();
        return !TextUtils.isEmpty(sid);
    }

    /**
     * The user argument is not read; every user gets the same drawable.
     */
    public static int getDefaultIcon(User user) {
        return R.drawable.default_icon_m;
    }
    public static void LogoutBefore610(){
    	// 访问610服务器
        Listener<String> listener = new Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("logout",
                        " logout response = "
                                + response);

            }
        };
        ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failed logout request shows the default no-connection toast on the
                // application context.
                ToastTool.showDefaultNoConnectionError(FMApplication.getAppContext());
            }
        };
        // The code below does not wait for either listener, so local data is cleared whether or
        // not the logout request succeeds.
        RequestTool.logout_610(listener, errorListener, "logout");

        // 记录下当前用户的收听
        UserAction.addUserDataToLocal(
                AccountHelper.getUserId());

        // These removals run after addUserDataToLocal, which still reads the current user id.
        // "key_user" is removed too, so getLoginUser and the getters that prefer it no longer
        // return that stored user's values.
        DictionaryUtils.getInstance().remove("key_user");
        DictionaryUtils.getInstance().remove("user_icon");
        DictionaryUtils.getInstance().remove("token");
        DictionaryUtils.getInstance().remove("extra_nickname");
        DictionaryUtils.getInstance().remove("uname");
        DictionaryUtils.getInstance().remove("sid");
        DictionaryUtils.getInstance().remove("user_session");
        DictionaryUtils.getInstance().remove("user_id");
        DictionaryUtils.getInstance().remove("user_name");
        DictionaryUtils.getInstance().remove("ifeng_guid");
        // login_sina is set to false rather than removed, so later reads find an explicit false.
        DictionaryUtils.getInstance().putBoolean(
                "login_sina", false);
    
    }
}
