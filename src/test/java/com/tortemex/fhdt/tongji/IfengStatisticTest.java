/*
 * Checks the app's statistics path against the server StubServer runs. A normal start of
 * StartActivity must put a signed opening statistic on the server and leave nothing in the local
 * table_ifeng_stat. A statistic made while the server is stopped must be stored there once, kept
 * through a failed resend, and removed once sendLocalStat gets it through. Server records are read
 * with sent() and the local rows with stored().
 */
package com.tortemex.fhdt.tongji;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.activity.StartActivity;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.toolbox.DbTool;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.umeng.analytics.MobclickAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed statistics through IfengStatIntentService, kept while offline; Umeng events. */
@RunWith(RobolectricTestRunner.class)
public class IfengStatisticTest extends ServerTest {

    /**
     * True when any query the server recorded as a statistic contains the text. The match is on
     * the URL-encoded form, so callers give "#" as %23, "=" as %3D and "$" as %24.
     */
    private static boolean sent(String session) {
        return StubServer.get().statistics().stream().anyMatch(q -> q.contains(session));
    }

    private static List<String> stored() {
        List<String> l = new ArrayList<>();
        // Reads only the fullurl column of every row; the null arguments put no filter, grouping,
        // order or limit on the query.
        Cursor c = DbTool.query(false, "table_ifeng_stat", new String[]{"fullurl"}, null, null, null, null, null, null);
        while (c.moveToNext()) {
            l.add(c.getString(0));
        }
        c.close();
        // The cursor is closed first, then the database, so each call opens and releases the
        // database by itself.
        DatabaseManager.getInstance().closeDatabase();
        return l;
    }

    /** A later start: the app's opening statistic reaches the server signed; Umeng gets the start's event and page. */
    @Test
    public void startSendsSignedStatistic() {
        // Both first-run flags are cleared so StartActivity takes the later-start path, which goes
        // on after its 3 s wait; idleFor(3100) covers that wait.
        DictionaryUtils.getInstance().putBoolean("isFirst604", false);
        DictionaryUtils.getInstance().putBoolean("isFirst612", false);
        MobclickAgent.EVENTS.clear();
        AppHost.launch(new Intent(AppHost.app(), StartActivity.class));
        AppHost.idleFor(3100);
        // the server records only statistics whose sign matches (com.tortemex.signature.UrlSigner)
        assertTrue(AppHost.waitFor(() -> sent("%23in%23type%3D%24status%3Doff"), 15000));
        // Takes the first recorded statistic with an encoded "#in#". get() cannot fail here,
        // because the wait above already saw one containing %23in%23.
        String q = StubServer.get().statistics().stream().filter(x -> x.contains("%23in%23")).findFirst().get();
        // The whole query must open with the datatype and OS pairs, carry softversion 6.1.3 inside
        // and end with isupdate=0. q is the failure message, so a mismatch prints the query.
        assertTrue(q, q.startsWith("datatype=fmapp&mos=android_") && q.contains("&softversion=6.1.3&") && q.endsWith("&isupdate=0"));
        // A statistic the server accepted leaves no row behind.
        assertTrue(stored().isEmpty());
        assertTrue(MobclickAgent.EVENTS.toString(), MobclickAgent.EVENTS.stream().anyMatch(e -> e.endsWith("] event ifenghuyu")));
        assertTrue(MobclickAgent.EVENTS.stream().anyMatch(e -> e.endsWith("resume " + StartActivity.class.getName())));
    }

    /** Server down: the statistic is stored once; sendLocalStat sends it when the server is back and the row goes. */
    @Test
    public void offlineStatisticIsStoredAndSentLater() {
        // The server is stopped before the statistic is made, so the send fails and the statistic
        // has to be stored.
        StubServer.stop();
        // no network: the statistic says so and is still tried
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The session is given raw; the stored URL carries it encoded, as offline%23id%3D7 below
        // shows.
        IfengStatistic.ifengStat("20240101#offline#id=7");
        AppHost.runServices();
        List<String> rows = stored();
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("&net=offline&") && rows.get(0).contains("offline%23id%3D7"));
        // A resend while the server is still down must leave exactly the same single row, not a
        // second copy.
        IfengStatistic.sendLocalStat();
        AppHost.runServices();
        assertEquals("a failed resend is not stored twice", rows, stored());

        // Once the server is back, the same resend must reach it and delete the row.
        StubServer.start();
        IfengStatistic.sendLocalStat();
        AppHost.runServices();
        assertTrue(sent("offline%23id%3D7"));
        assertTrue(stored().isEmpty());
    }
}
