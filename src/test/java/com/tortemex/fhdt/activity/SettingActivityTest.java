/*
 * Checks the settings screen and the screens it opens. openSettings() starts the app the way the
 * launcher does: it clears the first-run flags, lets the start screen hand over to MainActivity,
 * and then opens the settings. The tests toggle switches and check both the view and the stored
 * value. They also check the push service state, the events recorded by MobclickAgent, the update
 * dialog and package download, and choices that must survive reopening a screen.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.FileUtil;
import com.tortemex.fhdthy.R;
import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.client.service.PushService;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends ServerTest {

    /** A later start: StartActivity (push init) → MainActivity → the settings. */
    private static SettingActivity openSettings() {
        // Both first-run flags are set to false, so the start leads straight to MainActivity, as
        // the assertion below requires.
        DictionaryUtils.getInstance().putBoolean("isFirst604", false);
        DictionaryUtils.getInstance().putBoolean("isFirst612", false);
        AppHost.bindable(AudioPlayService.class, PushService.class);
        // The package's launch intent starts the app through its launcher activity, the same path
        // as a normal start.
        AppHost.launch(AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName()));
        // Idling 3100 ms of scheduler time lets the start screen hand over to the next activity
        // before AppHost.next() picks it up.
        AppHost.idleFor(3100);
        Activity main = AppHost.next();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        ActivityHelper.toSetting(main);
        return (SettingActivity) AppHost.next();
    }

    /** Push off and on, the version check with the package download, about and the copyright page. */
    @Test
    public void pushSwitchUpdateAboutAndCopyright() {
        SettingActivity s = openSettings();
        SwitchButton push = (SwitchButton) s.findViewById(R.id.switch_push);
        assertTrue("push runs after the start", push.isChecked());

        push.performClick();
        assertFalse(push.isChecked());
        // Switching push off stops PushService and leaves no scheduled alarm, which the next two
        // lines check.
        assertEquals(Ipush.PUSHSERVICE_STATE_STOPPED, Ipush.getState(s));
        assertEquals(PushService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertNull("heartbeat alarm cancelled", shadowOf((AlarmManager) s.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        push.performClick();
        assertTrue(push.isChecked());
        assertEquals(Ipush.PUSHSERVICE_STATE_RUNNING, Ipush.getState(s));
        // The recorded events must contain an off line, and the last one must be on, which matches
        // the order of the two taps.
        assertTrue(MobclickAgent.EVENTS.toString(), String.join("\n", MobclickAgent.EVENTS).contains("event set_pushswitch off\n")
                && MobclickAgent.EVENTS.get(MobclickAgent.EVENTS.size() - 1).endsWith("event set_pushswitch on"));

        // the server has 6.1.4, the app is 6.1.3: the dialog, and the package is downloaded for installing
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        s.findViewById(R.id.setting_check_update).performClick();
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
        assertEquals(View.VISIBLE, s.findViewById(R.id.tv_new_version).getVisibility());
        File apk = new File(FileUtil.getImagePath(), "update.apk");
        // The old package file is deleted first, so a non-empty file afterwards proves a new
        // download.
        apk.delete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> apk.length() > 0, 10000));
        // After the download, the app starts an ACTION_VIEW intent with the package-archive type
        // for installing.
        Intent install = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        s.findViewById(R.id.setting_clear_cache).performClick();
        assertTrue(AppHost.waitFor(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()), 15000));

        s.findViewById(R.id.setting_about).performClick();
        Activity about = AppHost.next();
        assertEquals("Android v6.1.3", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        s.findViewById(R.id.setting_copyright).performClick();
        Activity web = AppHost.next();
        assertTrue(web instanceof WebViewActivity);
        assertEquals("http://radio.example/copyright.html", web.getIntent().getStringExtra(WebViewActivity.WEBVIEW_URL));
    }

    /** The tip and share switches store what they show; the storage screen; the stream choice. */
    @Test
    public void switchesStorageAndStreamChoice() {
        SettingActivity s = openSettings();
        // The two arrays are parallel: each switch id pairs with the stored key at the same index.
        int[] ids = {R.id.switch_fav, R.id.setting_mobile_play, R.id.setting_mobile_download};
        String[] keys = {"share_weibo_when_fav", "mobile_Play_tip", "mobile_download_tip"};
        for (int i = 0; i < ids.length; i++) {
            SwitchButton b = (SwitchButton) s.findViewById(ids[i]);
            assertTrue(keys[i], b.isChecked());
            b.performClick();
            // The default of true means that a key that was never written also reads true, so this
            // check fails unless the click stored false.
            assertEquals(keys[i], b.isChecked(), DictionaryUtils.getInstance().getBoolean(keys[i], true));
            assertFalse(keys[i], b.isChecked());
        }
        // A new SettingActivity reads the stored values, so an unchecked switch there proves they
        // persisted.
        SettingActivity again = AppHost.launch(new Intent(AppHost.app(), SettingActivity.class));
        assertFalse(((SwitchButton) again.findViewById(R.id.setting_mobile_play)).isChecked());

        assertEquals("存储卡1", ((TextView) again.findViewById(R.id.setting_storage_text)).getText().toString());
        again.findViewById(R.id.setting_storage).performClick();
        Activity storage = AppHost.next();
        assertTrue(AppHost.texts(storage), AppHost.texts(storage).contains("存储卡1"));

        // The stream choices are checked by reopening the screen, so only stored choices can show
        // as selected.
        StreamChoiceActivity stream = AppHost.launch(new Intent(AppHost.app(), StreamChoiceActivity.class));
        stream.findViewById(R.id.rl_play_good).performClick();
        stream.findViewById(R.id.rl_download_good).performClick();
        StreamChoiceActivity reopened = AppHost.launch(new Intent(AppHost.app(), StreamChoiceActivity.class));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.iv_stream_selected_good).getVisibility());
        // Choosing the good play stream hides the mark on the recommended option, and the download
        // choice below hides standard in the same way.
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.iv_stream_selected_recommand).getVisibility());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.iv_stream_download_good).getVisibility());
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.iv_stream_download_standard).getVisibility());
    }
}
