/*
 * Tests the search screen: hot words, typed keywords, paged results, the full hot-word list and
 * the stored search history. open() reaches the screen from the main screen and waits for the hot
 * words. results() finds a result tab's list among the pager's fragments once that page has been
 * created. type() and answered() enter a keyword and wait until both the program tab and the audio
 * tab have answered. The history persists between screens, so later checks read it back from a
 * newly opened SearchActivity.
 */
package com.tortemex.fhdt.activity;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.fragment.ProgramFragment;
import com.tortemex.fhdt.fragment.SingleFragment;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;


import static com.tortemex.fhdt.activity.BrowseSteps.rows;
import static com.tortemex.fhdt.activity.BrowseSteps.scrollToEnd;
import static com.tortemex.fhdt.activity.BrowseSteps.tap;
import static com.tortemex.fhdt.AppHost.texts;
import static com.tortemex.fhdt.activity.BrowseSteps.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends ServerTest {

    /** The search screen as the home screen's search button opens it, with the hot words loaded. */
    private static SearchActivity open() {
        BrowseSteps.main().findViewById(R.id.actionbar_search).performClick();
        SearchActivity search = (SearchActivity) AppHost.next();
        // the first hot word label (the mini player may show the same title from an earlier play)
        android.widget.TextView first = (android.widget.TextView) search.findViewById(R.id.name1);
        // contentEquals compares the CharSequence from getText directly, without converting it to
        // a String.
        assertTrue(AppHost.texts(search), AppHost.waitFor(() -> "城南旧事".contentEquals(first.getText()), 15000));
        return search;
    }

    /** The result list of a tab; the pager makes its pages once the result page shows. */
    private static LoadMoreListView results(SearchActivity search, Class<? extends Fragment> tab) {
        // The one-element array lets the lambda hand out the list it finds, since a lambda cannot
        // assign a local variable.
        LoadMoreListView[] found = new LoadMoreListView[1];
        assertTrue(tab.getName(), AppHost.waitFor(() -> {
            // getFragments can return null before any fragment has been added; that case is
            // treated as an empty list.
            for (Fragment f : search.getSupportFragmentManager().getFragments() == null ? Arrays.<Fragment>asList()
                    : search.getSupportFragmentManager().getFragments()) {
                // Only a fragment whose view exists qualifies, since the pager builds its pages
                // only when the result page shows.
                if (tab.isInstance(f) && f.getView() != null) {
                    found[0] = (LoadMoreListView) f.getView().findViewById(R.id.list);
                }
            }
            return found[0] != null;
        }, 15000));
        return found[0];
    }

    /** Types a keyword, taps 搜索 and waits for both tabs (programs, audios) to answer. */
    private static void type(SearchActivity search, String keyword) {
        ((EditText) search.findViewById(R.id.edittext)).setText(keyword);
        search.findViewById(R.id.btn_search).performClick();
        answered(search);
    }

    private static void answered(SearchActivity search) {
        LoadMoreListView programs = results(search, ProgramFragment.class), audios = results(search, SingleFragment.class);
        // Each list carries one row besides its results (the counts below subtract one), so more
        // than one row means at least one result has arrived.
        assertTrue(AppHost.waitFor(() -> rows(programs).size() > 1 && rows(audios).size() > 1, 10000));
    }

    /** Hot words, a hot word's program and audio results (paged), a typed keyword, all hot words, the history. */
    @Test
    public void hotWordsTypedWordsAndHistory() {
        SearchActivity search = open();
        // Tapping the first hot word runs a search for it, just as typing it would.
        search.findViewById(R.id.name1container).performClick();
        answered(search);
        LoadMoreListView programs = results(search, ProgramFragment.class);
        LoadMoreListView audios = results(search, SingleFragment.class);
        waitRow(programs, "城南旧事");
        waitRow(audios, "第23集 尾声");
        // Five audios fill the first page, and scrolling brings the total to ten.
        assertEquals(5, audios.getAdapter().getCount() - 1);
        scrollToEnd(audios);
        waitRow(audios, "第18集 小英子");
        assertEquals(10, audios.getAdapter().getCount() - 1);
        // a book opens the book screen
        tap(programs, "城南旧事");
        ProgramDetailBookActivity detail = (ProgramDetailBookActivity) AppHost.next();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(detail).contains("林晓"), 15000));

        // a new word starts again from the first page, though the audio tab had paged on
        type(search, "三国");
        waitRow(programs, "三国演义评书");
        waitRow(audios, "第8回 空城计");
        // The programs list is replaced by the new search, not appended to, so 城南旧事 is gone.
        assertFalse(String.join("/", rows(programs)), String.join("/", rows(programs)).contains("城南旧事"));

        // Going back shows the history with an emptied box.
        search.onBackPressed();
        ListView history = (ListView) search.findViewById(R.id.list);
        assertEquals("", ((EditText) search.findViewById(R.id.edittext)).getText().toString());
        assertTrue(rows(history).toString(), rows(history).containsAll(Arrays.asList("三国", "城南旧事")));
        // The history lists the newest search first.
        assertTrue(rows(history).indexOf("三国") < rows(history).indexOf("城南旧事"));

        // name6 opens the list of all hot words.
        search.findViewById(R.id.name6).performClick();
        SearchHotKeyActivity all = (SearchHotKeyActivity) AppHost.next();
        ListView words = (ListView) all.findViewById(R.id.lv_hot_key);
        // every hot word the server sent, beyond the five on the search screen
        assertTrue(rows(words).toString(), words.getAdapter().getCount() > 5 && rows(words).get(0).equals("城南旧事"));
        tap(words, "英语");
        // Tapping a word finishes that screen; its result, passed back through returnResult,
        // starts a search with the word in the box.
        assertTrue(all.isFinishing());
        UserSteps.returnResult(all, search);
        answered(search);
        waitRow(programs, "英语每日听");
        assertEquals("英语", ((EditText) search.findViewById(R.id.edittext)).getText().toString());
    }

    /** History: five newest kept, a repeated word moves up, it survives a new screen, rows delete; no match shows the empty text. */
    @Test
    public void historyRulesAndNoMatch() {
        SearchActivity search = open();
        // Seven searches, with 相声 repeated: 新闻 is pushed out, and the second 相声 moves up instead
        // of adding a row, leaving 英语, 相声, 脱口秀, 儿童, 古典.
        for (String k : new String[]{"新闻", "相声", "古典", "儿童", "脱口秀", "相声", "英语"}) {
            type(search, k);
        }
        search.onBackPressed();
        ListView history = (ListView) search.findViewById(R.id.list);
        // A header row and a clear row surround the five kept words.
        assertEquals(Arrays.asList("搜索历史", "英语", "相声", "脱口秀", "儿童", "古典", "清除搜索记录"), rows(history));

        // A new SearchActivity reads the stored history, so matching rows prove that it persisted.
        SearchActivity again = open();
        ListView kept = (ListView) again.findViewById(R.id.list);
        assertEquals(rows(history), rows(kept));
        // Tapping the control in the 脱口秀 row removes only that word, and the others keep their
        // order.
        BrowseSteps.row(kept, "脱口秀").findViewById(BrowseSteps.position(kept, "脱口秀") - 1).performClick();
        assertEquals(Arrays.asList("搜索历史", "英语", "相声", "儿童", "古典", "清除搜索记录"), rows(kept));

        // nothing found: the empty text, and the audio tab comes to the front
        ((EditText) again.findViewById(R.id.edittext)).setText("火星来客");
        again.findViewById(R.id.btn_search).performClick();
        LoadMoreListView none = results(again, ProgramFragment.class), noAudio = results(again, SingleFragment.class);
        // The empty text is searched for from the list's root view, since it lives outside the
        // list rows.
        assertTrue(AppHost.waitFor(() -> texts(none.getRootView()).contains("没有找到相关节目"), 15000));
        // both tabs have answered (each answer writes the history), before the history is cleared
        assertTrue(AppHost.waitFor(() -> noAudio.getVisibility() == View.VISIBLE, 15000));
        // Page 1 is the audio tab, which the pager shows when nothing matched.
        assertEquals(1, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());

        again.onBackPressed();
        // Clearing hides the list on this screen, and a freshly opened search shows it hidden too,
        // so the history is cleared from storage as well.
        again.findViewById(R.id.deleteall).performClick();
        assertEquals(View.GONE, kept.getVisibility());
        assertEquals(View.GONE, open().findViewById(R.id.list).getVisibility());
    }
}
