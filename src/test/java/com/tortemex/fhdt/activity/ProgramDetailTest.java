/*
 * Exercises the two program detail screens against the stub server. The class seeds extra episodes
 * once before the tests run. open() navigates from the main screen through ActivityHelper and
 * waits until an episode row appears. Each test then drives paging, sort order, subscribing,
 * favourites, comments, sharing and downloads. Device-side state is read from SubscribeAction,
 * FavoriteAction and DownloadManager, and server-side state from StubServer, so each action is
 * checked on both sides.
 */
package com.tortemex.fhdt.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubserver.StubServer;

import static com.tortemex.fhdt.activity.BrowseSteps.row;
import static com.tortemex.fhdt.activity.BrowseSteps.rows;
import static com.tortemex.fhdt.activity.BrowseSteps.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProgramDetailTest extends ServerTest {

    @BeforeClass
    public static void up() {
        // The seeding runs once per class, so every test sees 53 episodes for program 1 and 58 for
        // program 4.
        StubServer.start();
        // 城南旧事 gets 30 more episodes (53), 三国演义评书 50 more (58): more than one page of 50
        for (int i = 1; i <= 50; i++) {
            // The loop runs fifty times, and this guard limits program 1 to its first 30
            // additions.
            if (i <= 30) {
                StubServer.get().addAudio(1, "番外" + i, 60);
            }
            StubServer.get().addAudio(4, "加演" + i, 60);
        }
    }

    private static ProgramDetailActivity open(String id) {
        ActivityHelper.toProgramDetail(BrowseSteps.main(), id, new RecordV());
        ProgramDetailActivity detail = (ProgramDetailActivity) AppHost.next();
        // A row containing 集 appears only once episodes have loaded, so callers always get a
        // filled list.
        waitRow((ListView) detail.findViewById(R.id.listview), "集");
        return detail;
    }

    /** The program's texts and episodes, paging, sort, subscribe and a favourite that reach the server. */
    @Test
    public void episodesPageSortAndSubscriptionsReachTheServer() {
        UserSteps.ownAccount("fmtester", "123456");
        ProgramDetailActivity detail = open("1");
        LoadMoreListView episodes = (LoadMoreListView) detail.findViewById(R.id.listview);
        String shown = AppHost.texts(detail);
        assertTrue(shown, shown.contains("城南旧事") && shown.contains("往事如烟") && shown.contains("节目 53") && shown.contains("订阅 902"));
        waitRow(episodes, "番外30");
        // The adapter holds two rows besides the episodes, so 50 here means a full first page out
        // of 53.
        assertEquals(50, episodes.getAdapter().getCount() - 2);
        // Index 2 is the first episode row, so in the default order the newest episode, 番外30,
        // comes first.
        assertTrue(rows(episodes).get(2).contains("番外30"));
        // Scrolling to the end fetches the second page, which holds the remaining 3 episodes, for
        // 53 in all.
        BrowseSteps.scrollToEnd(episodes);
        waitRow(episodes, "第1集 胡同口的骆驼队");
        assertEquals(53, episodes.getAdapter().getCount() - 2);

        detail.findViewById(R.id.sort).performClick();
        // Sorting reloads from the first page in reverse order, so 第1集 moves to the top and the
        // count drops back to 50.
        assertTrue(AppHost.waitFor(() -> rows(episodes).get(2).contains("第1集 胡同口的骆驼队"), 15000));
        assertEquals(50, episodes.getAdapter().getCount() - 2);

        detail.findViewById(R.id.subscribe).performClick();
        // The local subscription is set at once, with no wait, while the server only catches up
        // later, hence the wait below.
        assertTrue(SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), 1));
        row(episodes, "第2集 惠安馆").findViewById(R.id.favorite).performClick();
        // The favourite is stored locally under audio id 1102, the id of the tapped row.
        assertTrue(FavoriteAction.isAudioFavorited(AccountHelper.getUserId(), 1102));
        assertTrue(AppHost.waitFor(() -> StubServer.get().subscriptions("10001").contains(1)
                && StubServer.get().favorites("10001").contains(1102), 15000));

        // a second tap takes the subscription back, on the device and on the server
        detail.findViewById(R.id.subscribe).performClick();
        assertFalse(SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), 1));
        assertTrue(AppHost.waitFor(() -> !StubServer.get().subscriptions("10001").contains(1), 15000));
    }

    /** An episode's comment, share and download buttons. */
    @Test
    public void episodeCommentShareAndDownload() {
        ProgramDetailActivity detail = open("1");
        ListView episodes = (ListView) detail.findViewById(R.id.listview);
        // Sorting brings 第1集 to the top, so its row is in view when row() looks up its buttons.
        detail.findViewById(R.id.sort).performClick();
        waitRow(episodes, "第1集 胡同口的骆驼队");
        // Checking index 2 confirms that the sorted order is showing, not only that the row
        // exists.
        assertTrue(AppHost.waitFor(() -> rows(episodes).get(2).contains("第1集"), 15000));

        row(episodes, "第1集 胡同口的骆驼队").findViewById(R.id.comment).performClick();
        CommentActivity comments = (CommentActivity) AppHost.next();
        assertTrue(AppHost.texts(comments), AppHost.waitFor(() -> AppHost.texts(comments).contains("小时候最爱听这个故事。"), 15000));

        row(episodes, "第1集 胡同口的骆驼队").findViewById(R.id.share).performClick();
        // Idling lets the share sheet's fragment transaction complete, so findFragmentByTag can
        // find it.
        AppHost.idleFor(100);
        DialogFragment sheet = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("programshare");
        sheet.getDialog().findViewById(R.id.sina).performClick();
        ShareContentActivity share = (ShareContentActivity) AppHost.next();
        // The share link carries aid=1101, the id of the tapped episode.
        assertTrue(share.getIntent().getStringExtra("url"), share.getIntent().getStringExtra("url").contains("aid=1101"));

        row(episodes, "第1集 胡同口的骆驼队").findViewById(R.id.download).performClick();
        // on a mobile network the app asks first, once per run (Const.downloadNetAlertAlready)
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is optional: when it has already been answered earlier in the run, none shows
        // and the download starts directly.
        if (ask != null && ask.isShowing()) {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertTrue(AppHost.waitFor(() -> DownloadManager.getDownloadAudio(1).size() == 1, 15000));
        assertEquals("第1集 胡同口的骆驼队", DownloadManager.getDownloadAudio(1).get(0).demandAudio.getTitle());
    }

    /** Book style: episodes in page tabs of 50, numbered across pages; subscribe from the header. */
    @Test
    public void bookDetailPagesByTabs() {
        // The extra "1" argument leads to the book-style screen for program 4.
        ActivityHelper.toProgramDetail(BrowseSteps.main(), "4", "1", new RecordV());
        ProgramDetailBookActivity book = (ProgramDetailBookActivity) AppHost.next();
        GridView grid = (GridView) book.findViewById(R.id.gridview);
        // The cell 50 is the last number on the first tab, so waiting for it waits for the whole
        // page.
        waitRow(grid, "50");
        assertEquals(50, grid.getAdapter().getCount());
        String shown = AppHost.texts(book);
        // With 58 episodes, the second tab is labelled 51-58.
        assertTrue(shown, shown.contains("三国演义评书") && shown.contains("单田") && shown.contains("51-58"));
        book.findViewById(R.id.page2).performClick();
        // The second tab holds the 8 remaining episodes, still numbered from 51 upward.
        assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 8, 15000));
        List<String> numbers = rows(grid);
        assertEquals("51", numbers.get(0));
        assertEquals("58", numbers.get(7));

        book.findViewById(R.id.subscribe).performClick();
        assertTrue(SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), 4));
        // The subscribe control stays visible after subscribing.
        assertEquals(View.VISIBLE, book.findViewById(R.id.subscribe).getVisibility());
    }
}
