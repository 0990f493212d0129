/*
 * Steps that the user-side tests share: logging in through LoginActivity either with an own
 * account and the server's captcha or through a third-party button, reading a server URL, finding
 * a visible TextView by its exact text, and passing an activity result back by hand. ownAccount
 * depends on returnResult, because the form's result reaches LoginActivity only when it is
 * delivered to it. All the helpers are static and the class cannot be instantiated.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdthy.R;

import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the user-side tests share: logging in through the app's own screens, results, server reads, finding views. */
final class UserSteps {

    private UserSteps() {
    }

    /** Own account: LoginActivity → IfengLoginActivity with the captcha the server drew → back to LoginActivity. */
    static void ownAccount(String name, String password) {
        LoginActivity login = AppHost.launch(new Intent(AppHost.app(), LoginActivity.class));
        login.findViewById(R.id.ifeng_login).performClick();
        IfengLoginActivity own = (IfengLoginActivity) AppHost.next();
        ImageView captcha = (ImageView) own.findViewById(R.id.login_et_auth_iv);
        // The captcha image showing means the server has already drawn a captcha, so
        // StubServer.captcha() then returns the one the form expects.
        assertTrue("captcha shown", AppHost.waitFor(() -> captcha.getDrawable() != null, 10000));
        ((EditText) own.findViewById(R.id.login_et_email)).setText(name);
        ((EditText) own.findViewById(R.id.login_et_password)).setText(password);
        ((EditText) own.findViewById(R.id.login_et_auth)).setText(StubServer.get().captcha());
        own.findViewById(R.id.login_b_login).performClick();
        assertTrue("own-account login finishes", AppHost.waitFor(own::isFinishing, 15000));
        // LoginActivity finishes only after the form's result has been handed back to it;
        // isLogined then confirms the account.
        returnResult(own, login);
        assertTrue(AppHost.waitFor(login::isFinishing, 15000));
        assertTrue(AccountHelper.isLogined());
    }

    /** Third party: LoginActivity's Weibo button, answered by the ShareSDK stand-in's test identity. */
    static void weibo() {
        thirdParty(R.id.weibo_login);
    }

    static void qq() {
        thirdParty(R.id.qq_login);
    }

    /**
     * Unlike ownAccount, no result is handed back here; LoginActivity finishing is the only thing
     * awaited.
     */
    private static void thirdParty(int button) {
        LoginActivity login = AppHost.launch(new Intent(AppHost.app(), LoginActivity.class));
        login.findViewById(button).performClick();
        assertTrue("third-party login finishes", AppHost.waitFor(login::isFinishing, 15000));
    }

    /** The body of a GET to the server, for reading its state as the app's other screens would. */
    static String get(String url) {
        // The stream is closed by try-with-resources and the body is decoded as UTF-8; an
        // IOException is rethrown unchecked, so callers need no throws clause.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible TextView under root showing exactly this text, or null. */
    static TextView text(View root, String text) {
        // Any view that is not VISIBLE (INVISIBLE or GONE) hides its whole subtree; the search is
        // depth-first, matches the text exactly and returns the first match in child order.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static TextView text(Activity a, String text) {
        // The search starts at the decor view, so it covers the activity's whole window.
        return text(a.getWindow().getDecorView(), text);
    }

    /** Hands a finished activity's result to the one that started it for a result, as Android does. */
    static void returnResult(Activity child, Activity caller) {
        ShadowActivity c = shadowOf(child);
        // Takes the request the caller made for a result and passes its intent back with the
        // child's result code and data; the caller must have started something for a result,
        // otherwise started is null.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(started.intent, c.getResultCode(), c.getResultIntent());
    }
}
