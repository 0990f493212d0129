/*
 * Covers the login paths and what depends on being logged in. These are Weibo login and logout,
 * the own-account form with its captcha, QQ registration, and a favourite reaching the server. The
 * tests drive LoginActivity and its child screens, then read AccountHelper's stored user and the
 * stub server's state. That state includes device tokens, requests, captcha and favourites.
 * Platform.SENT is cleared before each test because it is static and records the share SDK's
 * actions.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdthy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTest {

    @Before
    public void fresh() {
        // Empties the static record of share SDK calls so the following check sees only this
        // test's calls.
        Platform.SENT.clear();
    }

    /** The Mine header's login → Weibo → the header shows the server's user; logout from the settings. */
    @Test
    public void weiboLoginFromMineHeaderAndLogoutFromSettings() {
        AppHost.bindable(AudioPlayService.class);
        MainActivity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        assertTrue(AppHost.texts(main), AppHost.texts(main).contains("登录/注册"));
        main.findViewById(R.id.login_name).performClick();
        Activity login = AppHost.next();
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        login.findViewById(R.id.weibo_login).performClick();
        // The login screen finishes itself once the server has answered, so its finishing marks
        // the end of the login.
        assertTrue(AppHost.waitFor(login::isFinishing, 15000));
        User u = AccountHelper.getLoginUser();
        // The ids come from the stub server's Weibo user.
        assertEquals("10001", u.getUserId());
        assertEquals("2000000001", u.getUid());
        assertTrue(AccountHelper.isLogined());
        // The header refreshes asynchronously, so the wait's result is ignored and the assertion
        // after it reports the texts on failure.
        AppHost.waitFor(() -> AppHost.texts(main).contains("听友小明"), 15000);
        assertTrue(AppHost.texts(main), AppHost.texts(main).contains("听友小明") && AppHost.texts(main).contains("粉丝 2"));
        // the push token went with the login; a first Weibo login follows the radio's account
        assertTrue(StubServer.get().deviceTokens().containsKey("10001"));
        assertTrue(Platform.SENT.stream().anyMatch(s -> (int) s[1] == Platform.ACTION_FOLLOWING_USER));

        ActivityHelper.toSetting(main);
        SettingActivity setting = (SettingActivity) AppHost.next();
        TextView row = (TextView) setting.findViewById(R.id.setting_logout);
        assertEquals(setting.getString(R.string.setting_logout), row.getText().toString());
        // Logout clears the stored user at once and turns the row into the login label.
        row.performClick();
        assertFalse(AccountHelper.isLogined());
        assertNull(AccountHelper.getLoginUser());
        assertEquals(setting.getString(R.string.menu_login), row.getText().toString());
        // The token removal reaches the server later, so it is waited for.
        assertTrue(AppHost.waitFor(() -> !StubServer.get().deviceTokens().containsKey("10001"), 15000));
        assertTrue(AppHost.texts(main), AppHost.texts(main).contains("登录/注册"));
    }

    /** Own account: a wrong captcha is refused by the passport, the right one logs in by phone number. */
    @Test
    public void ownAccountNeedsTheCaptcha() {
        LoginActivity login = AppHost.launch(new Intent(AppHost.app(), LoginActivity.class));
        login.findViewById(R.id.ifeng_login).performClick();
        IfengLoginActivity own = (IfengLoginActivity) AppHost.next();
        ImageView captcha = (ImageView) own.findViewById(R.id.login_et_auth_iv);
        // The captcha image must load first, since loading it is what sets the server's captcha.
        assertTrue(AppHost.waitFor(() -> captcha.getDrawable() != null, 10000));
        ((EditText) own.findViewById(R.id.login_et_email)).setText("13800000002");
        ((EditText) own.findViewById(R.id.login_et_password)).setText("abc123");
        String right = StubServer.get().captcha();
        ((EditText) own.findViewById(R.id.login_et_auth)).setText(right.equals("0000") ? "1111" : "0000");
        own.findViewById(R.id.login_b_login).performClick();
        assertTrue(AppHost.waitFor(() -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        // A refused captcha keeps the form open and logs nobody in.
        assertFalse(own.isFinishing());
        assertFalse(AccountHelper.isLogined());

        ((EditText) own.findViewById(R.id.login_et_auth)).setText(right);
        own.findViewById(R.id.login_b_login).performClick();
        assertTrue(AppHost.waitFor(own::isFinishing, 15000));
        // The form's result goes back to LoginActivity, which then finishes in turn.
        UserSteps.returnResult(own, login);
        assertTrue(AppHost.waitFor(login::isFinishing, 15000));
        User u = AccountHelper.getLoginUser();
        assertEquals("10002", u.getUserId());
        assertEquals("小王", u.getNickName());
        // the passport's token ends in the user name, which a phone login takes as the name
        assertEquals("wangzhubo", u.getIfengname());
    }

    /** An unbound third-party account (QQ) is registered with the passport first, then logged in as a new user. */
    @Test
    public void unboundQQAccountIsRegistered() {
        // Logs in through QQ with an account the server does not know, which creates a user other
        // than the Weibo one.
        UserSteps.qq();
        User u = AccountHelper.getLoginUser();
        assertNotEquals("10001", u.getUserId());
        assertEquals("QQ测试用户", u.getNickName());
        // The registration request to the passport must have happened.
        assertTrue(StubServer.get().requests().stream().anyMatch(r -> r.contains("/api/trdptyreg")));
    }

    /** A favourite added on the program screen while logged in is on the server's list afterwards. */
    @Test
    public void favouriteWhileLoggedInReachesTheServer() {
        UserSteps.weibo();
        // Snapshot of the server's favourites before the click, so the newly added id can be
        // isolated below.
        List<Integer> before = StubServer.get().favorites("10001");
        ActivityHelper.toProgramDetail("1");
        ProgramDetailActivity detail = (ProgramDetailActivity) AppHost.next();
        ListView list = (ListView) detail.findViewById(R.id.listview);
        assertTrue(AppHost.waitFor(() -> firstRow(list) != null, 10000));
        firstRow(list).findViewById(R.id.favorite).performClick();
        assertTrue(AppHost.waitFor(() -> StubServer.get().favorites("10001").size() == before.size() + 1, 10000));
        List<Integer> added = new ArrayList<>(StubServer.get().favorites("10001"));
        // What is left after removing every earlier id is the added audio, and the app must also
        // mark it as favourited locally.
        added.removeAll(before);
        assertTrue(FavoriteAction.isAudioFavorited("10001", added.get(0)));
    }

    /**
     * The first attached row that has a favourite button. Rows without one are skipped, and null
     * comes back if no episode row is laid out yet.
     */
    private static View firstRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.favorite) != null) return list.getChildAt(i);
        }
        return null;
    }
}
