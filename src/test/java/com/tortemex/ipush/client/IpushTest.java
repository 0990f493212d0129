/*
 * Runs the push client against the push server. connect() starts Ipush as the app does and waits
 * until the server holds a report for the device id. The first test follows a pass-through message
 * and a shown notification. It checks received feedback (status 0), the badge broadcast, the
 * notification, the tap with its opened feedback (status 1), and the single open statistic
 * StartActivity sends. The second test covers reconnecting after a connectivity broadcast, a
 * heartbeat fired from the alarm, a message dropped as already seen, and a stopped service closing
 * the connection without feedback. All of these outcomes are read back from the server, so each
 * step waits on them.
 */
package com.tortemex.ipush.client;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.activity.StartActivity;
import com.tortemex.ipush.client.service.PushService;
import com.tortemex.ipush.client.util.PushHelper;
import com.tortemex.ipush.protocol.model.ReportMsgPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.PushServer;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's push client against the push server. */
@RunWith(RobolectricTestRunner.class)
public class IpushTest extends ServerTest {

    private static PushServer server() {
        return StubServer.get().push();
    }

    /** Ipush.init as the app calls it; the service's thread connects and reports; returns the device id. */
    static String connect() {
        Application app = AppHost.app();
        AppHost.bindable(PushService.class);
        Ipush.init(app);
        // The tag "613" comes back in the report as ",613,", so the client wraps its tag list in
        // commas.
        Ipush.setTags(app, "613");
        String id = Ipush.getDeviceId(app);
        // The wait is keyed on the id read after init; it fails if no report arrives for that id
        // within 10 s.
        assertTrue("the client reports itself", AppHost.waitFor(() -> server().device(id) != null, 10000));
        return id;
    }

    /**
     * True when the server holds feedback for msgId with the given status: 0 for received and 1
     * for opened, as the assertion messages use them.
     */
    private static boolean fed(long msgId, int status) {
        return server().feedbacks().stream().anyMatch(f -> f.getMsgId() == msgId && f.getMsgStatus() == status);
    }

    /** Report, a pass-through message handed to IpushReceiver by its type, the feedback; a notification opened. */
    @Test
    public void reportsReceivesAndFeedsBack() throws Exception {
        String id = connect();
        ReportMsgPacket r = server().device(id);
        assertEquals(",613,", r.getTags());
        assertEquals("com.tortemex.fhdthy", r.getAppInfos().get(0).getAppId());
        // The first report from a new install carries FirstRun "1" in its JSON message.
        assertTrue(r.getMsg(), r.getMsg().contains("\"FirstRun\":\"1\""));

        // type 8 (a new message for the user): IpushReceiver asks for one more unread message
        List<Integer> badge = new ArrayList<>();
        // Records the message_number extra of each "message_filter" broadcast, or -1 when the
        // extra is missing; badge.contains(1) then shows a count of one unread.
        AppHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badge.add(intent.getIntExtra("message_number", -1));
            }
        }, new IntentFilter("message_filter"));
        // Kind 2 sends a pass-through message that is not shown; the kind-1 call below sends a
        // notification that is shown.
        long m1 = server().sendNotification(id, 2, "{\"extra\":{\"type\":\"8\",\"msid\":41}}");
        assertTrue("feedback: received", AppHost.waitFor(() -> fed(m1, 0), 10000));
        assertTrue(AppHost.waitFor(() -> badge.contains(1), 15000));

        // a notification: shown by PushService; its tap confirms the opening and opens the app
        long m2 = server().sendNotification(id, 1,
                "{\"title\":\"今日推荐\",\"content\":\"城南旧事更新了\",\"extra\":{\"type\":\"2\",\"programid\":\"1\",\"msid\":42}}");
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the message id cast to int, so PushService must show it
        // under that id.
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).getNotification((int) m2) != null, 10000));
        Notification n = shadowOf(nm).getNotification((int) m2);
        assertEquals("城南旧事更新了", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(AppHost.waitFor(() -> fed(m2, 0), 15000));
        // Sending the content intent stands for the user's tap.
        n.contentIntent.send();
        assertTrue("feedback: opened", AppHost.waitFor(() -> fed(m2, 1), 10000));
        Intent open = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        // The opened activity gets the raw message JSON under "Msg" in the "message" bundle.
        assertTrue(open.getBundleExtra("message").getString("Msg").contains("\"programid\":\"1\""));
        // the opening is counted once, by StartActivity (not a first run: it goes on after its 3 s)
        DictionaryUtils.getInstance().putBoolean("isFirst604", false);
        DictionaryUtils.getInstance().putBoolean("isFirst612", false);
        AppHost.launch(open);
        AppHost.idleFor(3100);
        assertTrue(AppHost.waitFor(() -> openCount(42) == 1, 10000));
        // The condition never holds, so this is a fixed 1 s pause. The count is taken again after
        // it to catch a second open statistic.
        AppHost.waitFor(() -> false, 1000);
        assertEquals(1, openCount(42));
    }

    /**
     * Counts statistics carrying the encoded "openpush#pushid=<msid>".
     */
    private static long openCount(int msid) {
        return StubServer.get().statistics().stream().filter(q -> q.contains("openpush%23pushid%3D" + msid)).count();
    }

    /** Reconnect on a network change, then the alarm's heartbeat; an old message id and a stopped service get no feedback. */
    @Test
    public void heartbeatReconnectAndDroppedMessages() throws Exception {
        Application app = AppHost.app();
        String id = connect();

        // The report count is taken before the broadcast, so only reports from the reconnect are
        // counted.
        int reports = server().reports().size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("reconnects and reports again", AppHost.waitFor(() -> server().reports().size() > reports, 10000));

        // the alarm's heartbeat goes over the new connection, without another reconnect
        int beats = server().heartbeatCount();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the PendingIntent of the next scheduled alarm at once instead of waiting for its
        // time.
        shadowOf(am).getNextScheduledAlarm().operation.send();
        assertTrue("heartbeat sent", AppHost.waitFor(() -> server().heartbeatCount() > beats, 10000));
        // The heartbeat flag returning to 0 shows that the server's answer was handled.
        assertTrue("answered", AppHost.waitFor(() -> PushHelper.getHeartBeatFlag(app) == 0, 15000));
        // Exactly one report more than before the broadcast: the heartbeat went out without
        // another reconnect.
        assertEquals(reports + 1, server().reports().size());

        // the client has already seen a later pass-through message: this one is dropped
        PushHelper.checkAndSetLastMsgId(app, Long.MAX_VALUE - 1, 2);
        long old = server().sendNotification(id, 2, "{\"extra\":{\"type\":\"8\"}}");
        // A fixed 1.5 s pause, then the absence of feedback shows the message was dropped.
        AppHost.waitFor(() -> false, 1500);
        assertFalse(fed(old, 0));

        // push switched off: the next message closes the connection, unanswered
        Ipush.stopService(app);
        assertEquals(Ipush.PUSHSERVICE_STATE_STOPPED, Ipush.getState(app));
        long late = server().sendNotification(id, 1, "{\"title\":\"t\",\"content\":\"c\"}");
        // device(id) returning null shows the server no longer holds the connection.
        assertTrue("connection closed", AppHost.waitFor(() -> server().device(id) == null, 10000));
        assertFalse(fed(late, 0));
    }
}
