/*
 * Sends push messages through the stub push server to the app's Ipush client and follows each one
 * to its notification and the screen it opens. connect() registers the device and waits until the
 * push server knows it. sendAndWait() then pushes a message and waits for the notification with
 * the given id. tap() fires the notification's intent, runs StartActivity and returns the screen
 * it starts. Message types 1, 5 and 6 share notification id 1332 and go through StartActivity.
 * Type 9 uses 1334 and opens MessageActivity directly.
 */
package com.tortemex.fhdt.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.activity.LiveAudioPlayActivity;
import com.tortemex.fhdt.activity.MessageActivity;
import com.tortemex.fhdt.activity.PlayerActivity;
import com.tortemex.fhdt.activity.StartActivity;
import com.tortemex.fhdt.activity.WebViewActivity;
import com.tortemex.fhdt.notification.FMPushNotification;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.client.service.PushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PushServer;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push message from the server, by its type, to the notification and the screen it names. */
@RunWith(RobolectricTestRunner.class)
public class IpushReceiverTest extends ServerTest {

    /**
     * The id Ipush reports for this app; messages are addressed to it.
     */
    private String device;
    /**
     * Notifications are read through the Robolectric shadow of this manager.
     */
    private NotificationManager nm;

    @Before
    public void connect() {
        // not a first run: StartActivity goes on after its 3 s
        DictionaryUtils.getInstance().putBoolean("isFirst604", false);
        DictionaryUtils.getInstance().putBoolean("isFirst612", false);
        // The notification helper is a shared instance, so anything it holds from an earlier test
        // is released here.
        FMPushNotification.getInstance(AppHost.app()).release();
        nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both services must be bindable for playback and for the push connection.
        AppHost.bindable(AudioPlayService.class, PushService.class);
        Ipush.init(AppHost.app());
        device = Ipush.getDeviceId(AppHost.app());
        // The wait holds until the push server has registered this device, so a message sent after
        // it can be delivered.
        assertTrue(AppHost.waitFor(() -> push().device(device) != null, 10000));
    }

    private static PushServer push() {
        return StubServer.get().push();
    }

    /**
     * The second argument of sendNotification is passed through unexplained; the wait is on the
     * notification id the message type uses.
     */
    private Notification sendAndWait(String msg, int notificationId) throws Exception {
        push().sendNotification(device, 2, msg);
        assertTrue(msg, AppHost.waitFor(() -> shadowOf(nm).getNotification(notificationId) != null, 15000));
        return shadowOf(nm).getNotification(notificationId);
    }

    /** The tap on a notification: StartActivity, after its 3 s, opens the screen the message names. */
    private static Activity tap(Notification n) throws Exception {
        // The notification always starts StartActivity first; the test fails if anything else is
        // started.
        n.contentIntent.send();
        Intent start = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        AppHost.launch(start);
        // The idle time goes just past the 3 s StartActivity waits before it opens the target
        // screen.
        AppHost.idleFor(3100);
        return AppHost.next();
    }

    /** An audio push: AudioIntentService fetches the audio, the notification opens the player with it. */
    @Test
    public void audioPushOpensThePlayer() throws Exception {
        // the app holds a token from its earlier requests (AudioIntentService itself does not refresh one)
        boolean[] token = new boolean[1];
        // The callback sets the flag once the token is refreshed, and the test waits up to 15 s
        // for it.
        RequestTool.refreshToken(ok -> token[0] = ok);
        assertTrue(AppHost.waitFor(() -> token[0], 15000));
        Notification n = sendAndWait("{\"title\":\"新节目\",\"content\":\"快来听\",\"extra\":{\"type\":\"1\",\"itemid\":\"1101\",\"msid\":51}}", 1332);
        assertEquals("快来听", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The statistics query is URL-encoded: "pushaccess%23pushid%3D51" is
        // "pushaccess#pushid=51", logged when the message with msid 51 arrives.
        assertTrue(AppHost.waitFor(() -> StubServer.get().statistics().stream().anyMatch(q -> q.contains("pushaccess%23pushid%3D51")), 15000));
        Activity player = tap(n);
        assertTrue(String.valueOf(player), player instanceof PlayerActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(player).contains("胡同口的骆驼队"), 10000));
        // Opening the notification also logs openpush with the same msid.
        assertTrue(StubServer.get().statistics().stream().anyMatch(q -> q.contains("openpush%23pushid%3D51")));
    }

    /** Live, web and message pushes: each to its own service, notification and screen. */
    @Test
    public void liveWebAndMessagePushes() throws Exception {
        Notification live = sendAndWait("{\"title\":\"直播\",\"content\":\"正在直播\",\"extra\":{\"type\":\"5\",\"tvid\":\"501\",\"msid\":52}}", 1332);
        Activity a = tap(live);
        assertTrue(String.valueOf(a), a instanceof LiveAudioPlayActivity);
        // The tvid from the message reaches the live player as an extra.
        assertEquals("501", a.getIntent().getStringExtra(LiveAudioPlayActivity.KEY_TVID));

        // The next message reuses id 1332, so the old notification is cleared so that the wait
        // only sees the new one.
        nm.cancelAll();
        Notification web = sendAndWait("{\"title\":\"活动\",\"content\":\"春节活动\",\"extra\":{\"type\":\"6\",\"url\":\"http://radio.example/act.html\",\"msid\":53}}", 1332);
        a = tap(web);
        assertTrue(String.valueOf(a), a instanceof WebViewActivity);
        assertEquals("http://radio.example/act.html", a.getIntent().getStringExtra(WebViewActivity.WEBVIEW_URL));

        // Type 9 uses id 1334 and carries no title.
        Notification message = sendAndWait("{\"content\":\"你有一条新回复\",\"extra\":{\"type\":\"9\"}}", 1334);
        message.contentIntent.send();
        // This message's intent starts MessageActivity directly, without StartActivity.
        assertEquals(MessageActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
