/*
 * Checks how the card edit screen feeds back into the home feed. The tests open MainActivity and
 * read the card titles through the adapter wrapped by the list's header adapter. They then open
 * EditActivity from the feed's last row and, after pressing back, hand its result to MainActivity.
 * They compare the feed and the stub server's request counts for getCardById and getCardList
 * before and after. A changed selection must lead to one card fetch and the new order. An
 * unchanged one must lead to no new list fetch.
 */
package com.tortemex.fhdt.activity;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.adapter.EditAdapter;
import com.tortemex.fhdt.adapter.MainAdapter;
import com.tortemex.fhdt.model.Card;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static com.tortemex.fhdt.activity.BrowseSteps.position;
import static com.tortemex.fhdt.activity.BrowseSteps.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest extends ServerTest {

    /** The card titles the home feed shows, in order. */
    private static List<String> feed(ListView list) {
        // The list's adapter is a HeaderViewListAdapter, so the feed's own MainAdapter is
        // unwrapped to read the cards.
        MainAdapter a = (MainAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> l = new ArrayList<>();
        // The wrapped adapter's last two items are not read as cards. With six cards, getCount()
        // is 8 and the loop reads indexes 0 to 5.
        for (int i = 0; i < a.getCount() - 2; i++) {
            l.add(((Card) a.getItem(i)).getCardTitle());
        }
        return l;
    }

    /** The home feed, then the edit screen opened from its last row (for a result, through the fragment). */
    private static EditActivity openEdit(ListView list) {
        // The feed must show all six cards before the edit row is clicked, otherwise the last row
        // is not the edit row yet.
        assertTrue(feed(list).toString(), AppHost.waitFor(() -> feed(list).size() == 6, 15000));
        // The last item of the header-wrapped adapter holds the edit button. A fresh view is built
        // for it rather than looking for an attached child.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.main_edit_lay).performClick();
        return (EditActivity) AppHost.next();
    }

    /** Remove a card, add one, drag one up; back on the home feed the cards follow, fetched from the server. */
    @Test
    public void editedCardsReachTheHomeFeed() {
        MainActivity main = BrowseSteps.main();
        ListView list = (ListView) main.findViewById(R.id.fragment_main_listview);
        EditActivity edit = openEdit(list);
        assertEquals(Arrays.asList("精品推荐", "热门直播", "精彩专题", "排行榜", "新鲜声音", "有声小说"), feed(list));

        DragSortListView cards = (DragSortListView) edit.findViewById(R.id.edit_listView);
        EditAdapter adapter = (EditAdapter) cards.getInputAdapter();
        // The divider sits at position 5 in the edit adapter before any change.
        assertEquals(5, adapter.getDivPos());
        row(cards, "热门直播").findViewById(R.id.adapter_edit_del).performClick();
        row(cards, "音乐").findViewById(R.id.adapter_edit_add).performClick();
        // Dropping "新鲜声音" at index 0 puts it second in the expected feed, right after "精品推荐". The
        // removed card is gone and the added "音乐" comes last.
        adapter.drop(position(cards, "新鲜声音"), 0);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        // Counted after back but before the result reaches MainActivity, so the check below sees
        // exactly the requests the result caused.
        int asked = BrowseSteps.requests("getCardById").size();
        UserSteps.returnResult(edit, main);

        List<String> wanted = Arrays.asList("精品推荐", "新鲜声音", "精彩专题", "排行榜", "有声小说", "音乐");
        assertTrue(feed(list).toString(), AppHost.waitFor(() -> feed(list).equals(wanted), 10000));
        // Exactly one more card fetch, and the rows then show the added card's content and not the
        // removed card's.
        assertEquals(asked + 1, BrowseSteps.requests("getCardById").size());
        String shown = String.join(" / ", BrowseSteps.rows(list));
        assertTrue(shown, shown.contains("音乐") && shown.contains("光辉岁月") && !shown.contains("热门直播"));
    }

    /** Back without a change: the edit screen answers "not changed" and the feed is not fetched again. */
    @Test
    public void unchangedEditDoesNotRefresh() {
        MainActivity main = BrowseSteps.main();
        ListView list = (ListView) main.findViewById(R.id.fragment_main_listview);
        EditActivity edit = openEdit(list);
        edit.onBackPressed();
        // Counted before the result is delivered. An unchanged edit must not raise it.
        int asked = BrowseSteps.requests("getCardList").size();
        UserSteps.returnResult(edit, main);
        // A condition that never holds, so the scheduler just runs for 1000 ms and gives any
        // refresh time to happen.
        AppHost.waitFor(() -> false, 1000);
        assertEquals(asked, BrowseSteps.requests("getCardList").size());
        assertEquals(Arrays.asList("精品推荐", "热门直播", "精彩专题", "排行榜", "新鲜声音", "有声小说"), feed(list));
    }
}
