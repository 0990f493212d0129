/*
 * Helpers shared by the playback tests: they open a program's page or the live page through
 * ActivityHelper, click a list row by its text, search a view tree for a shown list or for text,
 * and read AudioPlayService's player state. Each opener starts from a bare Activity set up by
 * Robolectric, takes the started screen from AppHost.next and waits until the expected text shows.
 * status and audioId read the service's FMMediaPlayer and return -1 while there is none, so they
 * can be polled before playback starts.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.model.FMMediaPlayer;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdthy.R;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

/** Steps the playback tests share: a program's page, a click on a row, the playing service's state. */
final class PlaySteps {

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private PlaySteps() {
    }

    /** A program's page as ActivityHelper opens it, once its episodes show. */
    static Activity openProgram(String id, String shown) {
        // A bare Activity from Robolectric.setupActivity is the starting context, and an empty
        // RecordV is passed as the record.
        ActivityHelper.toProgramDetail(Robolectric.setupActivity(Activity.class), id, new RecordV());
        Activity detail = AppHost.next();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(detail).contains(shown), 10000));
        return detail;
    }

    /** Clicks the episode with that title; the player screen opens and playback starts. */
    static Activity play(Activity detail, String title) {
        clickRow((ListView) detail.findViewById(R.id.listview), title);
        Activity player = AppHost.next();
        assertTrue(String.valueOf(player), player instanceof PlayerActivity);
        // Waits for status 2, which the tests treat as playing.
        assertTrue(AppHost.waitFor(() -> status() == 2, 15000));
        return player;
    }

    /** The live page as the home feed's live card opens it, with the record the card fills in. */
    static Activity openLive() {
        RecordV r = new RecordV();
        r.setPtype("la");
        r.setType("other");
        r.setVid1("other");
        r.setTag("t3");
        r.setVid2("hpage");
        ActivityHelper.toLive(Robolectric.setupActivity(Activity.class), r);
        Activity live = AppHost.next();
        assertTrue(live instanceof LiveActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(live).contains("示例之声"), 10000));
        return live;
    }

    static void clickRow(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row).contains(title)) {
                // i counts only the rows currently attached, so the first visible position is
                // added to get the adapter position: child 2 with first visible position 5 is
                // position 7. A title scrolled out of view is therefore not found.
                int pos = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        // Reached only when no attached row contains the title.
        throw new AssertionError("no row " + title);
    }

    /** The shown list (of several pages, tabs) that holds the text. */
    static ListView listWith(View v, String text) {
        // A ListView matches only when it is shown and its combined text contains the text, so
        // lists on hidden pages or tabs are skipped; the search is depth first and the first match
        // in child order wins.
        if (v instanceof ListView && v.isShown() && texts(v).contains(text)) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listWith(((ViewGroup) v).getChildAt(i), text);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Joins text depth first, with a '|' after each child's part: a group of two text views "a"
     * and "b" gives "a|b|". A TextView returns its own text, and any other leaf gives an empty
     * string.
     */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
            }
        }
        return sb.toString();
    }

    static AudioPlayService service() {
        return (AudioPlayService) AppHost.service(AudioPlayService.class);
    }

    static int status() {
        FMMediaPlayer p = service().getFMMediaPlayer();
        // -1 before the service has created a player.
        return p == null ? -1 : p.getPlayStatus();
    }

    static int audioId() {
        FMMediaPlayer p = service().getFMMediaPlayer();
        // -1 also when the play list has no current audio.
        return p == null || p.getPlayList().getPlayAudio() == null ? -1 : p.getPlayList().getPlayAudio().getId();
    }
}
