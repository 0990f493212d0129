/*
 * Follows the Category tab through its grids to ProgramListActivity, against the stub server. Page
 * indexes are fixed: 2 is the Category tab on the home screen, and 1 and 2 are the recommended and
 * latest tabs of the program list. shownList picks the fragment the pager shows, and rows of a
 * program list count two rows beyond the programs, so program counts are getCount() - 2.
 */
package com.tortemex.fhdt.activity;

import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

import static com.tortemex.fhdt.activity.BrowseSteps.position;
import static com.tortemex.fhdt.activity.BrowseSteps.rows;
import static com.tortemex.fhdt.activity.BrowseSteps.tap;
import static com.tortemex.fhdt.activity.BrowseSteps.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoryBrowseTest extends ServerTest {

    /** The Category tab of the home screen, with its grids filled from getCategory. */
    private static GridView contentGrid() {
        // The home screen binds its service and is launched; the pager is then moved to the
        // Category tab.
        MainActivity main = BrowseSteps.main();
        ((ViewPager) main.findViewById(R.id.activity_main_viewpager)).setCurrentItem(2);
        GridView grid = (GridView) main.findViewById(R.id.content_gridview);
        // The grid is filled from the server, so its first category is waited for before any tap.
        waitRow(grid, "有声小说");
        return grid;
    }

    /** The list of the tab in front (the fragment the pager shows to the user). */
    private static LoadMoreListView shownList(ProgramListActivity a) {
        // The pager marks only its current page as visible to the user; null entries and fragments
        // without a view yet are skipped.
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getUserVisibleHint() && f.getView() != null) {
                return (LoadMoreListView) f.getView().findViewById(R.id.list);
            }
        }
        throw new AssertionError("no tab shown");
    }

    /** Category tab → 有声小说 → second level → 全部 → hot / latest tabs, paging, subscribe on a row. */
    @Test
    public void categoryLeadsToProgramListWithTabsPagingAndSubscribe() {
        // An own account here, unlike the guest test below, so the subscription is expected to
        // reach the server as well.
        UserSteps.ownAccount("fmtester", "123456");
        tap(contentGrid(), "有声小说");
        CategorySecondActivity second = (CategorySecondActivity) AppHost.next();
        GridView sub = (GridView) second.findViewById(R.id.gridview);
        waitRow(sub, "全部");
        // The second level holds four cells, 全部 among them.
        assertEquals(4, sub.getAdapter().getCount());
        assertTrue(AppHost.texts(second).contains("有声小说"));
        tap(sub, "全部");

        ProgramListActivity list = (ProgramListActivity) AppHost.next();
        LoadMoreListView hot = shownList(list);
        waitRow(hot, "城南旧事");
        // most listened first, five a page, book rows with compere and episode count
        List<String> shown = rows(hot);
        // Index 1 is the first program, because row 0 is not one of the programs.
        assertTrue(shown.toString(), shown.get(1).contains("城南旧事") && shown.get(1).contains("林晓") && shown.get(1).contains("23集"));
        // Only the first page is loaded, and 边城渡口 comes later.
        assertFalse(shown.toString(), shown.toString().contains("边城渡口"));
        BrowseSteps.scrollToEnd(hot);
        waitRow(hot, "边城渡口");
        // Six programs after the second page: the first page of five plus one, with the two extra
        // rows subtracted.
        assertEquals(6, hot.getAdapter().getCount() - 2);

        // the latest tab: newest episode first
        ((ViewPager) list.findViewById(R.id.activity_main_viewpager)).setCurrentItem(2);
        LoadMoreListView latest = shownList(list);
        waitRow(latest, "都市夜话");
        assertTrue(rows(latest).toString(), rows(latest).get(1).contains("都市夜话"));

        // subscribe on a row: the label turns to 取消, the database and the server have it
        BrowseSteps.row(latest, "历史那些事").findViewById(R.id.subscribe).performClick();
        // 13 is the id of 历史那些事. The database is checked at once, while the server copy is waited
        // for for up to 15 s because it is sent asynchronously.
        assertTrue(SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), 13));
        assertTrue(AppHost.texts(BrowseSteps.row(latest, "历史那些事")).startsWith("取消"));
        assertTrue(AppHost.waitFor(() -> StubServer.get().subscriptions("10001").contains(13), 15000));
    }

    /** More than 16 content categories: the 16th cell is 更多 and opens CategoryActivity with the rest. */
    @Test
    public void moreCellOpensTheRestOfTheCategories() {
        GridView grid = contentGrid();
        // The home grid caps at 16 cells, and the last, index 15, is 更多.
        assertEquals(16, grid.getAdapter().getCount());
        assertEquals(15, position(grid, "更多"));
        tap(grid, "更多");
        CategoryActivity more = (CategoryActivity) AppHost.next();
        GridView rest = (GridView) more.findViewById(R.id.gridview);
        // CategoryActivity shows the two categories past the first fifteen.
        assertEquals(2, rest.getAdapter().getCount());
        assertTrue(AppHost.texts(more).contains("更多"));
        // Taps the first remaining category directly, with id 0.
        rest.performItemClick(rest.getAdapter().getView(0, null, rest), 0, 0);
        ProgramListActivity list = (ProgramListActivity) AppHost.next();
        assertTrue(AppHost.texts(list), AppHost.texts(list).contains("游戏"));
    }

    /** Guest: the recommended tab shows the blurbs, paging stops at the total, a row's subscribe toggles and stays local. */
    @Test
    public void pagingStopsAtTotalAndGuestSubscribeToggles() {
        MainActivity main = BrowseSteps.main();
        // Opens the program list directly, without the Category tab, as a guest: no account is set
        // up in this test.
        ActivityHelper.toProgramList(main, "1", "有声小说", "1", new RecordV());
        ProgramListActivity list = (ProgramListActivity) AppHost.next();
        ((ViewPager) list.findViewById(R.id.activity_main_viewpager)).setCurrentItem(1);
        LoadMoreListView recommended = shownList(list);
        waitRow(recommended, "城南旧事");
        assertTrue(rows(recommended).toString(), AppHost.texts(BrowseSteps.row(recommended, "城南旧事")).contains("往事如烟"));

        BrowseSteps.scrollToEnd(recommended);
        waitRow(recommended, "边城渡口");
        // The number of list requests once all six programs are loaded; a further scroll to the
        // end must not raise it.
        int asked = BrowseSteps.requests("getProgramList").size();
        BrowseSteps.scrollToEnd(recommended);
        // A condition that never holds turns the looper and services for about 500 ms, giving a
        // stray request time to appear.
        AppHost.waitFor(() -> false, 500);
        assertEquals("all 6 loaded: no further page", asked, BrowseSteps.requests("getProgramList").size());
        assertEquals(6, recommended.getAdapter().getCount() - 2);

        // Subscribing twice on 边城渡口 (id 18) must toggle the database entry on and off and bring
        // the label back.
        BrowseSteps.row(recommended, "边城渡口").findViewById(R.id.subscribe).performClick();
        assertTrue(SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), 18));
        BrowseSteps.row(recommended, "边城渡口").findViewById(R.id.subscribe).performClick();
        assertFalse(SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), 18));
        assertTrue(AppHost.texts(BrowseSteps.row(recommended, "边城渡口")).startsWith("订阅"));
        // Neither toggle sent a subscription change to the server.
        assertTrue(BrowseSteps.requests("changeSub").isEmpty());
    }
}
