/*
 * Steps shared by the browse tests: open the home screen, read and tap rows of adapter views by
 * the text they show, fake a scroll to the end, and filter the stub server's request log. Rows are
 * always drawn afresh from the adapter, so what they return reflects the data at the time of the
 * call.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.view.LoadMoreListView;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/** What a user does on list screens: read rows, tap a row, scroll to the end. */
final class BrowseSteps {

    private BrowseSteps() {
    }

    /** The home screen as the app opens it after the splash. */
    static MainActivity main() {
        // Registered before launch, because the home screen binds the player service as it starts.
        AppHost.bindable(AudioPlayService.class);
        return AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
    }

    /** Every row of a list or grid as its adapter draws it (headers included), on screen or not. */
    static List<String> rows(AdapterView<?> list) {
        // A null convertView makes the adapter build a new view for each position, which is why
        // off-screen rows are read too; with no adapter the list is empty.
        List<String> l = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            l.add(AppHost.texts(a.getView(i, null, list)));
        }
        return l;
    }

    /** The position of the first row whose texts contain text. */
    static int position(AdapterView<?> list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        // Fails with every row listed, so a missing text shows what was there instead.
        throw new AssertionError("no row with " + text + " in " + rows);
    }

    /** The row view showing text, as the adapter draws it (its buttons carry the row's listeners). */
    static View row(AdapterView<?> list, String text) {
        // A new view on each call: after a tap on one of its buttons, calling again draws the row
        // with its new state.
        return list.getAdapter().getView(position(list, text), null, list);
    }

    /** Taps the row showing text. */
    static void tap(AdapterView<?> list, String text) {
        int p = position(list, text);
        // The click goes through the list's item click listener with the row's position and the
        // adapter's id.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
    }

    /** A finger scroll that reaches the end of the list: the list asks its listener for more. */
    static void scrollToEnd(LoadMoreListView list) {
        int n = list.getCount();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // Reports the last row as visible: with n = 7 that is first visible 6, one visible, total
        // 7. Math.max keeps first visible at 0 for an empty list.
        list.onScroll(list, Math.max(0, n - 1), 1, n);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Waits until some row of the list shows text. */
    static void waitRow(AdapterView<?> list, String text) {
        // Rows are redrawn on each poll, so data that arrives while the looper turns is seen.
        assertTrue(text + " not in " + rows(list), AppHost.waitFor(() -> String.join("\n", rows(list)).contains(text), 10000));
    }

    /** Requests the server got whose line contains every part, oldest first. */
    static List<String> requests(String... parts) {
        List<String> l = new ArrayList<>();
        // A request counts only if it contains every part; with no parts every request is
        // returned.
        for (String r : StubServer.get().requests()) {
            boolean all = true;
            for (String p : parts) {
                all &= r.contains(p);
            }
            if (all) {
                l.add(r);
            }
        }
        return l;
    }
}
