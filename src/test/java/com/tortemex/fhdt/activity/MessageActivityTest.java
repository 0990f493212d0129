/*
 * Drives MainActivity and MessageActivity under Robolectric against StubServer to check the unread
 * badge that GetMyMessageService sets and the list MessageActivity shows. Each test launches a
 * screen through AppHost, clicks through it, then polls with AppHost.waitFor, since the service
 * and the network calls update the views asynchronously. badge and shows read the message_number
 * view, and every test makes AudioPlayService bindable before its first launch.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.Message.MessageDb;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.service.GetMyMessageService;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The unread badge from GetMyMessageService, and MessageActivity's list. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest extends ServerTest {

    private static TextView badge(Activity main) {
        return (TextView) main.findViewById(R.id.message_number);
    }

    private static boolean shows(Activity main, String number) {
        TextView b = badge(main);
        // A null number asks for a hidden badge, and any visibility other than VISIBLE passes,
        // INVISIBLE included; a non-null number needs a visible badge whose text equals it
        // exactly, so "2" does not match "02".
        return number == null ? b.getVisibility() != View.VISIBLE
                : b.getVisibility() == View.VISIBLE && number.equals(b.getText().toString());
    }

    /** Login → the Mine tab shows 2 unread; the "my messages" row opens the list, which clears the badge. */
    @Test
    public void badgeThenMessageList() {
        AppHost.bindable(AudioPlayService.class);
        MainActivity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        // Before any login the badge must be hidden.
        assertTrue(shows(main, null));
        main.findViewById(R.id.login_name).performClick();
        // The login_name click starts the login screen, which AppHost.next hands back so its
        // weibo_login button can be clicked.
        Activity login = AppHost.next();
        login.findViewById(R.id.weibo_login).performClick();
        // the login starts GetMyMessageService: user 10001 has 2 messages on the server, none seen
        assertTrue(AppHost.waitFor(() -> shows(main, "2"), 15000));

        main.findViewById(R.id.mymessage).performClick();
        Activity messages = AppHost.next();
        assertTrue(String.valueOf(messages), messages instanceof MessageActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(messages).contains("关注了你"), 10000));
        String t = AppHost.texts(messages);
        // newest first, then the app's own welcome entry
        int reply = t.indexOf("回复了你的评论：欢迎收听我的节目"), follow = t.indexOf("关注了你"),
                welcome = t.indexOf(messages.getString(R.string.message_default));
        // indexOf gives -1 for a missing entry, so reply >= 0 together with the strict order also
        // proves all three entries exist; the whole text is the failure message.
        assertTrue(t, reply >= 0 && reply < follow && follow < welcome);
        assertTrue(AppHost.waitFor(() -> shows(main, null), 15000));
        // Once the list has been seen, MessageDb holds 2 for user 10001, the two server messages.
        assertEquals(2, MessageDb.getUserMessageCount("10001"));

        // nothing new since: the service leaves the badge alone
        AppHost.app().startService(new Intent(AppHost.app(), GetMyMessageService.class));
        // A condition that is never true just lets 1500 ms pass, giving the restarted service time
        // to act; the result is ignored on purpose.
        AppHost.waitFor(() -> false, 1500);
        assertTrue(shows(main, null));
    }

    /** An own-account login counts the unread messages once. */
    @Test
    public void ownAccountLoginCountsOnce() {
        AppHost.bindable(AudioPlayService.class);
        MainActivity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        UserSteps.ownAccount("fmtester", "123456");
        assertTrue(AppHost.waitFor(() -> shows(main, "2"), 15000));
        // Waits out 1500 ms so that a second count, had one happened, would already show; the
        // badge text is the failure message.
        AppHost.waitFor(() -> false, 1500);
        assertTrue(badge(main).getText().toString(), shows(main, "2"));
    }

    /** Server down: the screen leaves its progress for the (empty) list and says there is no connection. */
    @Test
    public void serverDownEndsTheProgress() {
        // The server stops before the launch so the first load fails; the finally block restarts
        // it so later tests find it running.
        StubServer.stop();
        try {
            AppHost.bindable(AudioPlayService.class);
            MessageActivity m = AppHost.launch(new Intent(AppHost.app(), MessageActivity.class));
            String error = m.getString(R.string.no_connection_error);
            assertTrue(AppHost.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
            // After the no-connection toast the progress view must be GONE and the list VISIBLE,
            // even though it is empty.
            assertEquals(View.GONE, m.findViewById(R.id.message_progress).getVisibility());
            assertEquals(View.VISIBLE, m.findViewById(R.id.message_listview).getVisibility());
        } finally {
            StubServer.start();
        }
    }
}
