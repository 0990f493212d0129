/*
 * Checks favourites, subscriptions, listen history and listen dynamics through the app's own
 * screens, against the stub server. Each test starts from a bare host Activity and opens program
 * detail screens through ActivityHelper; open clears out activities that were already started and
 * returns the one its call starts. Work done while logged out must send no changeCollect or
 * changeSub requests. Work done while logged in is checked against the server's lists for the user
 * id each account logs in as (10001, 10002, 10003). login drives the own-account form with the
 * captcha the server issued, then hands the form's result back to LoginActivity.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.useraction.UserAction;
import com.tortemex.fhdthy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, subscriptions, listen history and listen dynamics, on the device and synced when logged in. */
@RunWith(RobolectricTestRunner.class)
public class UserListsTest extends ServerTest {

    /**
     * A plain Activity built fresh for each test; it serves only as the context from which
     * ActivityHelper starts screens.
     */
    private Activity host;

    @Before
    public void fresh() {
        AppHost.bindable(AudioPlayService.class);
        // Every data source reports a 60000 ms duration, so playback from an episode click can
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Logged out: a favourite, a subscription and a played episode show on their screens and stay on the device. */
    @Test
    public void guestListsAreKeptOnTheDevice() {
        // The number of requests made before the test; the final loop checks only the requests
        // that follow it.
        int sent = StubServer.get().requests().size();
        ProgramDetailActivity detail = open(() -> ActivityHelper.toProgramDetail(host, "2", new RecordV()));
        ListView episodes = (ListView) detail.findViewById(R.id.listview);
        View row = episodeRow(episodes);
        String title = ((TextView) row.findViewById(R.id.name)).getText().toString();
        row.findViewById(R.id.favorite).performClick();
        detail.findViewById(R.id.subscribe).performClick();
        int position = episodes.getPositionForView(row);
        // Clicking the row at its own list position plays the episode; history stays null until
        // that play has been recorded, which the wait covers.
        episodes.performItemClick(row, position, position);
        assertTrue(AppHost.waitFor(() -> HistoryAction.getListenHistoryAudios() != null, 15000));

        // the mini player shows the episode too, so each screen's list is read
        FavoriteActivity favorites = open(() -> ActivityHelper.toFavoriteActivity(detail));
        // Rows on the favourites screen read as "episode title|program name".
        assertTrue(PlaySteps.texts(favorites.findViewById(R.id.lv_favorite)).contains(title + "|长安十二时辰"));
        SubscribeActivity subscriptions = open(() -> ActivityHelper.toSubscribe(detail));
        assertTrue(PlaySteps.texts(subscriptions.findViewById(R.id.lv_favListView)).contains("长安十二时辰"));
        ListenDynamicActivity dynamics = open(() -> ActivityHelper.toListenDynamicActivity(detail));
        View updates = dynamics.findViewById(R.id.mListView);
        // Listen dynamics load from the server, so the screen is polled for the program name and
        // its episode 第6集 戌时.
        assertTrue(AppHost.waitFor(() -> PlaySteps.texts(updates).contains("长安十二时辰") && PlaySteps.texts(updates).contains("第6集 戌时"), 15000));
        ListenHistoryActivity history = open(() -> ActivityHelper.toListenHistory(detail));
        View historyList = history.findViewById(R.id.listview);
        assertTrue(PlaySteps.texts(historyList).contains(title));

        // Edit mode, then select all, then delete, clears the whole history.
        history.findViewById(R.id.actionbar_edit).performClick();
        history.findViewById(R.id.tv_select_all).performClick();
        history.findViewById(R.id.tv_delete).performClick();
        assertTrue(AppHost.waitFor(() -> !PlaySteps.texts(historyList).contains(title), 15000));
        // Once everything is deleted, the history reads as null rather than as an empty list.
        assertEquals(null, HistoryAction.getListenHistoryAudios());
        // subList(sent, size) covers only this test's requests; none of them may change favourites
        // or subscriptions, because a guest's lists stay on the device.
        for (String r : StubServer.get().requests().subList(sent, StubServer.get().requests().size())) {
            assertFalse(r, r.contains("changeCollect") || r.contains("changeSub"));
        }
    }

    /** Logged in: the account's lists come down, the guest's favourite is kept, deletions and new subscriptions go up and a later sync keeps them. */
    @Test
    public void loggedInListsSyncWithTheServer() {
        ProgramDetailActivity detail = open(() -> ActivityHelper.toProgramDetail(host, "2", new RecordV()));
        View row = episodeRow((ListView) detail.findViewById(R.id.listview));
        String guestFavorite = ((TextView) row.findViewById(R.id.name)).getText().toString();
        // The favourite is made before login, so the login sync has to merge it with the account's
        // server list.
        row.findViewById(R.id.favorite).performClick();

        login("wangzhubo", "abc123");
        assertEquals("10002", AccountHelper.getUserId());
        // After the merge, account 10002 holds 4 favourites (the three titles checked below plus
        // the guest's) and 3 subscriptions.
        assertTrue(AppHost.waitFor(() -> FavoriteAction.getFavoriteAudios("10002").size() == 4
                && SubscribeAction.getSubscribePrograms("10002") != null && SubscribeAction.getSubscribePrograms("10002").size() == 3, 15000));

        FavoriteActivity favorites = open(() -> ActivityHelper.toFavoriteActivity(detail));
        String shown = AppHost.texts(favorites);
        for (String t : Arrays.asList(guestFavorite, "第1集 胡同口的骆驼队", "第2回 三英战吕布", "开播啦")) {
            assertTrue(t + " in " + shown, shown.contains(t));
        }
        favorites.findViewById(R.id.actionbar_edit).performClick();
        // In edit mode a row click selects the row instead of opening it.
        clickRow((ListView) favorites.findViewById(R.id.lv_favorite), "第1集 胡同口的骆驼队");
        favorites.findViewById(R.id.tv_delete).performClick();
        // The deletion must reach the server: the favourites of 10002 lose id 1101.
        assertTrue(AppHost.waitFor(() -> !StubServer.get().favorites("10002").contains(1101), 15000));
        assertTrue(AppHost.waitFor(() -> !AppHost.texts(favorites).contains("胡同口"), 15000));

        SubscribeActivity subscriptions = open(() -> ActivityHelper.toSubscribe(detail));
        shown = AppHost.texts(subscriptions);
        assertTrue(shown, shown.contains("城南旧事") && shown.contains("三国演义评书") && shown.contains("古典音乐时光"));
        subscriptions.findViewById(R.id.actionbar_edit).performClick();
        clickRow((ListView) subscriptions.findViewById(R.id.lv_favListView), "城南旧事");
        subscriptions.findViewById(R.id.tv_delete).performClick();
        // List.equals compares order too, so the server must hold exactly 4 then 7 once 城南旧事 is
        // removed.
        assertTrue(AppHost.waitFor(() -> StubServer.get().subscriptions("10002").equals(Arrays.asList(4, 7)), 15000));

        ProgramDetailActivity again = open(() -> ActivityHelper.toProgramDetail(host, "2", new RecordV()));
        episodeRow((ListView) again.findViewById(R.id.listview));
        // Subscribing to program 2 while logged in goes straight to the server's list.
        again.findViewById(R.id.subscribe).performClick();
        assertTrue(AppHost.waitFor(() -> StubServer.get().subscriptions("10002").contains(2), 15000));

        // the next start syncs again: what was deleted stays deleted
        UserAction.syncUserData(AccountHelper.getUserId());
        // The condition is never true, so this call only lets up to 1500 ms pass while the sync
        // runs.
        AppHost.waitFor(() -> false, 1500);
        assertFalse(titles(FavoriteAction.getFavoriteAudios("10002")).contains("第1集 胡同口的骆驼队"));
        // 3 is the 4 favourites after the merge minus the one deleted; the sync must not bring it
        // back.
        assertEquals(3, FavoriteAction.getFavoriteAudios("10002").size());
        StringBuilder names = new StringBuilder();
        for (Program p : SubscribeAction.getSubscribePrograms("10002")) {
            names.append(p.getProgramName()).append(' ');
        }
        assertFalse(names.toString(), names.toString().contains("城南旧事"));
        assertTrue(names.toString(), names.toString().contains("长安十二时辰"));
    }

    /** A guest's favourite and subscription reach an account that has none of either on the server. */
    @Test
    public void guestListsReachAnEmptyAccount() {
        ProgramDetailActivity detail = open(() -> ActivityHelper.toProgramDetail(host, "2", new RecordV()));
        episodeRow((ListView) detail.findViewById(R.id.listview)).findViewById(R.id.favorite).performClick();
        detail.findViewById(R.id.subscribe).performClick();
        // Account 10001 starts with neither favourites nor subscriptions, so the guest's one
        // favourite and program 2 are exactly what must arrive.
        login("fmtester", "123456");
        assertTrue(AppHost.waitFor(() -> StubServer.get().subscriptions("10001").contains(2)
                && StubServer.get().favorites("10001").size() == 1, 15000));
    }

    /** A change sent with an expired token is sent again after the token is refreshed. */
    @Test
    public void changesReachTheServerAfterTokenRefresh() {
        login("lili", "lili2024");
        assertTrue(AppHost.waitFor(() -> SubscribeAction.getSubscribePrograms("10003") != null
                && SubscribeAction.getSubscribePrograms("10003").size() == 3, 15000));
        // From here on the server rejects the current token, so the favourite and subscription
        // below first fail and must be sent again after a refresh.
        StubServer.get().expireTokens();
        ProgramDetailActivity detail = open(() -> ActivityHelper.toProgramDetail(host, "5", new RecordV()));
        View row = episodeRow((ListView) detail.findViewById(R.id.listview));
        row.findViewById(R.id.favorite).performClick();
        detail.findViewById(R.id.subscribe).performClick();
        assertTrue(AppHost.waitFor(() -> StubServer.get().subscriptions("10003").contains(5)
                && StubServer.get().favorites("10003").size() == 3, 8000));
        // A refreshToken request among everything the server saw shows that the retry went through
        // a refresh.
        assertTrue(StubServer.get().requests().stream().anyMatch(r -> r.contains("refreshToken")));
    }

    // ---- the app's own ways in ----

    private void login(String user, String password) {
        // LoginActivity leads to IfengLoginActivity; the captcha is read back from the server once
        // it has issued one, so the form can be filled correctly.
        LoginActivity login = open(() -> ActivityHelper.toLogin(host));
        login.findViewById(R.id.ifeng_login).performClick();
        IfengLoginActivity form = (IfengLoginActivity) AppHost.next();
        assertTrue(AppHost.waitFor(() -> StubServer.get().captcha() != null, 15000));
        ((EditText) form.findViewById(R.id.login_et_email)).setText(user);
        ((EditText) form.findViewById(R.id.login_et_password)).setText(password);
        ((EditText) form.findViewById(R.id.login_et_auth)).setText(StubServer.get().captcha());
        form.findViewById(R.id.login_b_login).performClick();
        assertTrue(AppHost.waitFor(form::isFinishing, 15000));
        // The form's result code and data are delivered to LoginActivity through receiveResult,
        // and LoginActivity is then expected to finish.
        shadowOf(login).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(login.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Runnable start) {
        // Empties the queue of started activities, for example a player started by an earlier
        // episode click, so that what follows start.run() is the screen this call started.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // screens started on the way (the player) are not looked at here
        }
        start.run();
        // The cast is unchecked; if the started screen is of another type, a ClassCastException is
        // raised where the caller assigns it.
        return (T) AppHost.next();
    }

    /** The first episode row of a program detail, once the program and its episodes are in. */
    private static View episodeRow(ListView list) {
        // The first child with a favourite button is an episode row; children without one are
        // skipped.
        Supplier<View> row = () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.favorite) != null) {
                    return list.getChildAt(i);
                }
            }
            return null;
        };
        // Waits both for a row and for 订阅 among the screen's texts, so that the program header and
        // its episodes are both loaded.
        assertTrue(AppHost.waitFor(() -> row.get() != null && AppHost.texts((Activity) list.getContext()).contains("订阅"), 10000));
        return row.get();
    }

    /**
     * Only rows currently laid out as children are searched, and the text may be part of a longer
     * row text; if no row matches, an AssertionError is thrown.
     */
    private static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof ViewGroup && PlaySteps.texts(v).contains(text)) {
                int p = list.getPositionForView(v);
                list.performItemClick(v, p, p);
                return;
            }
        }
        throw new AssertionError(text + " not on screen");
    }

    /**
     * Each title is followed by '|', so a contains check can look for a whole title; an empty list
     * gives "".
     */
    private static String titles(List<DemandAudio> audios) {
        StringBuilder sb = new StringBuilder();
        for (DemandAudio a : audios) {
            sb.append(a.getTitle()).append('|');
        }
        return sb.toString();
    }
}
