/*
 * Walks from the home feed into the recommended list, the hot-play boards and the specials. Each
 * step taps a row or cell found by its text through BrowseSteps, and then waits on the new
 * screen's list. The checks cover the first page, the page loaded by scrolling to the end, and
 * which detail screen a tap opens. One test expires the stub server's tokens in mid-session to
 * check that paging continues after a single token refresh.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;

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

import stubserver.StubServer;


import static com.tortemex.fhdt.activity.BrowseSteps.row;
import static com.tortemex.fhdt.activity.BrowseSteps.rows;
import static com.tortemex.fhdt.activity.BrowseSteps.scrollToEnd;
import static com.tortemex.fhdt.activity.BrowseSteps.tap;
import static com.tortemex.fhdt.activity.BrowseSteps.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecommendHotSpecialTest extends ServerTest {

    private static String all(ListView list) {
        // Joining the rows with " / " gives a failure message that shows the whole list, and lets
        // a check find two neighbouring rows as one string.
        return String.join(" / ", rows(list));
    }

    /** The home feed's 更多 → RecommendActivity; 热播榜 → HotPlayActivity → a board; both page and open details. */
    @Test
    public void recommendAndHotPlayFromTheHomeFeed() {
        MainActivity main = BrowseSteps.main();
        ListView feed = (ListView) main.findViewById(R.id.fragment_main_listview);
        waitRow(feed, "精品推荐");
        row(feed, "精品推荐").findViewById(R.id.main_program_more).performClick();
        RecommendActivity recommend = (RecommendActivity) AppHost.next();
        LoadMoreListView programs = (LoadMoreListView) recommend.findViewById(R.id.listview);
        waitRow(programs, "城南旧事");
        assertTrue(AppHost.texts(recommend).contains("精品推荐"));
        // Before scrolling, 历史那些事 is absent, which shows that it belongs to the second page.
        assertFalse(all(programs), all(programs).contains("历史那些事"));
        scrollToEnd(programs);
        waitRow(programs, "历史那些事");
        for (String t : new String[]{"长安十二时辰", "三国演义评书", "流行音乐周刊", "早间新闻", "儿童故事", "脱口秀大会"}) {
            assertTrue(t + " in " + all(programs), all(programs).contains(t));
        }
        tap(programs, "三国演义评书");
        Activity book = AppHost.next();
        // 三国演义评书 opens the book-style detail rather than the plain one.
        assertTrue(String.valueOf(book), book instanceof ProgramDetailBookActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(book).contains("单田"), 15000));

        row(feed, "热播榜").findViewById(R.id.main_index_hot).performClick();
        HotPlayActivity hot = (HotPlayActivity) AppHost.next();
        ListView boards = (ListView) hot.findViewById(R.id.listview);
        waitRow(boards, "故事榜");
        // The pair 城南旧事 / 长安十二时辰 must appear next to each other in one board's row text.
        assertTrue(all(boards), all(boards).contains("分类榜单") && all(boards).contains("城南旧事 / 长安十二时辰"));
        tap(boards, "故事榜");
        HotPlayDetailActivity stories = (HotPlayDetailActivity) AppHost.next();
        LoadMoreListView ranked = (LoadMoreListView) stories.findViewById(R.id.listview);
        waitRow(ranked, "城南旧事");
        assertTrue(AppHost.texts(stories).contains("故事榜"));
        // A board's first page has 5 rows, and scrolling brings the total to 8.
        assertEquals(5, ranked.getAdapter().getCount());
        scrollToEnd(ranked);
        waitRow(ranked, "边城渡口");
        assertEquals(8, ranked.getAdapter().getCount());
        // the story board opens the book-style detail
        tap(ranked, "夜半来电");
        assertTrue(AppHost.next() instanceof ProgramDetailBookActivity);
    }

    /** A user whose token ran out scrolls the 精品推荐 list and still sees its second page. */
    @Test
    public void recommendLoadsTheNextPageAfterTheTokenRunsOut() {
        MainActivity main = BrowseSteps.main();
        ListView feed = (ListView) main.findViewById(R.id.fragment_main_listview);
        waitRow(feed, "精品推荐");
        row(feed, "精品推荐").findViewById(R.id.main_program_more).performClick();
        LoadMoreListView programs = (LoadMoreListView) AppHost.next().findViewById(R.id.listview);
        waitRow(programs, "城南旧事");
        // The refreshToken count is recorded before the expiry, so exactly one new refresh can be
        // asserted afterwards.
        int refreshed = BrowseSteps.requests("refreshToken").size();
        // With the tokens expired, the next page request has to refresh before it succeeds.
        StubServer.get().expireTokens();
        scrollToEnd(programs);
        waitRow(programs, "历史那些事");
        // One refresh, not several, is needed for the second page to load.
        assertEquals(refreshed + 1, BrowseSteps.requests("refreshToken").size());
    }

    /** The 专题 category → SpecialActivity, paged; a program special and an audio special open their own screens. */
    @Test
    public void specialsOpenByTheirKind() {
        MainActivity main = BrowseSteps.main();
        ((ViewPager) main.findViewById(R.id.activity_main_viewpager)).setCurrentItem(2);
        // Page 2 of the main pager holds the category grid that contains 专题.
        GridView grid = (GridView) main.findViewById(R.id.content_gridview);
        waitRow(grid, "专题");
        tap(grid, "专题");
        SpecialActivity specials = (SpecialActivity) AppHost.next();
        LoadMoreListView list = (LoadMoreListView) specials.findViewById(R.id.list);
        // The specials list shows 5 on its first page and 6 after the next page loads.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 5, 15000));
        scrollToEnd(list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 6, 15000));

        // newest first: 怀旧金曲 (audios), 笑一笑 (audios), 睡前听 (programs), ...
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        SpecialDetailActivity audios = (SpecialDetailActivity) AppHost.next();
        assertTrue(AppHost.texts(audios), AppHost.waitFor(() -> AppHost.texts(audios).contains("海阔天空"), 15000));
        assertTrue(AppHost.texts(audios).contains("怀旧金曲"));

        // Position 2 is a program special, so this tap opens SpecialProgramActivity rather than
        // SpecialDetailActivity.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        SpecialProgramActivity programs = (SpecialProgramActivity) AppHost.next();
        assertTrue(AppHost.texts(programs), AppHost.waitFor(() -> AppHost.texts(programs).contains("古典音乐时光"), 15000));
        assertTrue(AppHost.texts(programs).contains("睡前听"));
    }

    /** A special's items page by five; a program special's rows subscribe; an audio special lists its audios in its order. */
    @Test
    public void specialDetailsPageAndSubscribe() {
        MainActivity main = BrowseSteps.main();
        // Special 301 is opened directly through ActivityHelper rather than from the list.
        ActivityHelper.toSpecialDetail(main, "301", new RecordV());
        SpecialDetailActivity audios = (SpecialDetailActivity) AppHost.next();
        LoadMoreListView items = (LoadMoreListView) audios.findViewById(R.id.listview);
        waitRow(items, "胡同口的骆驼队");
        // 兰姨娘 is absent before scrolling, since items come five to a page.
        assertFalse(all(items), all(items).contains("兰姨娘"));
        scrollToEnd(items);
        waitRow(items, "兰姨娘");
        // An indexOf below zero means 星星的礼物 never appears, and 勇敢的小兔 must come before 兰姨娘, which
        // holds the special's own order across pages.
        assertTrue(all(items), all(items).indexOf("星星的礼物") < 0 && all(items).indexOf("勇敢的小兔") < all(items).indexOf("兰姨娘"));

        ActivityHelper.toSpecialProgram(main, "303", new RecordV());
        SpecialProgramActivity special = (SpecialProgramActivity) AppHost.next();
        LoadMoreListView programs = (LoadMoreListView) special.findViewById(R.id.listview);
        waitRow(programs, "早间新闻");
        assertFalse(all(programs), all(programs).contains("励志人生"));
        scrollToEnd(programs);
        waitRow(programs, "励志人生");
        row(programs, "励志人生").findViewById(R.id.subscribe).performClick();
        // Tapping the row's subscribe control stores a local subscription for program 12.
        assertTrue(SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), 12));
        // After subscribing, the row's own text switches to 取消.
        assertTrue(AppHost.texts(row(programs, "励志人生")), AppHost.texts(row(programs, "励志人生")).contains("取消"));
    }
}
