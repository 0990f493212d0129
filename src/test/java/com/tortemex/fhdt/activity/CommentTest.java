/*
 * Drives the comment features through the real activities against the stub server: opening an
 * episode's comment screen, replying with an emoji, publishing, failing to publish while the
 * server is down, and commenting from the player as a guest. The helpers reach the first episode
 * by opening program 1 and re-sorting its list, then find rows by their text. Each test starts
 * from fresh() and ends with stopPlaying(), so the audio service and the recorded share calls
 * never carry over between tests. The stub server's comment list for 1101 is read to check what
 * was actually sent, and its newest comment comes first.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.model.Comment;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdthy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.sharesdk.framework.Platform;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentTest extends ServerTest {

    private static final String DOC_1101 = "http://fm.example/fm/audio/1101.html";

    /**
     * Makes AudioPlayService bindable through AppHost so the player screens can bind to it, gives
     * every media source a 120000 ms duration so playback can prepare, and empties Platform.SENT
     * so the share check in the reply test sees only calls made by that test.
     */
    @Before
    public void fresh() {
        AppHost.bindable(AudioPlayService.class);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, 100));
        Platform.SENT.clear();
    }

    @After
    public void stopPlaying() {
        // Destroying the service ends any playback a test started, so the next test's player does
        // not inherit it.
        PlaySteps.service().onDestroy();
    }

    private static Activity firstEpisode() {
        // Program 1 opens with 第23集 in view; the sort button reorders the episodes and the wait
        // confirms 第1集 appears within 10 s, so callers can find the first episode's row.
        Activity detail = PlaySteps.openProgram("1", "第23集");
        detail.findViewById(R.id.sort).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.texts(detail).contains("第1集"), 10000));
        return detail;
    }

    /** A Weibo account opens the first episode's comment screen from the program's page. */
    private static CommentActivity commentScreen() {
        // Logging in through Weibo first means the comment tap below lands on CommentActivity,
        // which the cast at the end relies on.
        UserSteps.weibo();
        Activity detail = firstEpisode();
        // row() waits until the 第1集 row is attached before its comment button is clicked.
        row((ListView) detail.findViewById(R.id.listview), "第1集").findViewById(R.id.comment).performClick();
        return (CommentActivity) AppHost.next();
    }

    /** An episode's comments; a reply with an emoji to one of them, shared to Weibo as the button says. */
    @Test
    public void replyWithEmojiOnTheCommentScreen() {
        CommentActivity comments = commentScreen();
        // The seeded reply showing with its 回复@丽丽: prefix proves the first page of comments has
        // loaded.
        assertTrue(AppHost.waitFor(() -> UserSteps.text(comments, "回复@丽丽:同感，一起怀旧。") != null, 10000));
        assertTrue(AppHost.texts(comments).contains("小时候最爱听这个故事。"));

        ListView list = (ListView) comments.findViewById(R.id.lv_comment);
        View lili = row(list, "声音很温暖，赞！");
        // Clicking the comment 声音很温暖，赞！ raises the commonReplyPop dialog; its reply action then
        // puts the input box into replying to that comment's author, which is why the published
        // text later carries 回复@丽丽:.
        list.performItemClick(lili, list.getPositionForView(lili), 0);
        AppHost.waitFor(() -> comments.getSupportFragmentManager().findFragmentByTag("commonReplyPop") != null, 15000);
        DialogFragment pop = (DialogFragment) comments.getSupportFragmentManager().findFragmentByTag("commonReplyPop");
        pop.getDialog().findViewById(R.id.tv_reply).performClick();

        EditText field = (EditText) comments.findViewById(R.id.et_comment_content);
        field.setText("我也喜欢");
        // The cursor goes to the end so the emoji is inserted after the typed text, giving 我也喜欢
        // followed by the emoji's two UTF-16 chars.
        field.setSelection(field.length());
        comments.findViewById(R.id.iv_comment_smile).performClick();
        View panel = comments.findViewById(R.id.emojicons);
        assertTrue(AppHost.waitFor(() -> panel.getVisibility() == View.VISIBLE, 15000));
        // The panel's first child is the emoji grid; clicking its first cell inserts the emoji
        // checked on the next line.
        GridView emoji = (GridView) ((android.view.ViewGroup) panel).getChildAt(0);
        emoji.performItemClick(emoji.getChildAt(0), 0, 0);
        assertEquals("我也喜欢\uD83D\uDE00", field.getText().toString());
        comments.findViewById(R.id.btn_publish).performClick();

        // The list shows the reply with its 回复@丽丽: prefix while the server stores the bare text as
        // its newest comment.
        assertTrue(AppHost.waitFor(() -> UserSteps.text(comments, "回复@丽丽:我也喜欢\uD83D\uDE00") != null, 10000));
        assertEquals("我也喜欢\uD83D\uDE00", StubServer.get().comments(DOC_1101).get(0));
        // the saved copy and the server's copy of the reply count as one
        assertEquals(1, Collections.frequency(contents(list), "回复@丽丽:我也喜欢\uD83D\uDE00"));
        // The header count follows the server: with n comments stored it must read 评论(n).
        assertEquals("评论(" + StubServer.get().comments(DOC_1101).size() + ")", ((TextView) comments.findViewById(R.id.tv_comment_num)).getText().toString());
        // a Weibo account's share button starts on: the comment went to Weibo as well
        assertTrue(Platform.SENT.stream().anyMatch(s -> s[0].equals("SinaWeibo") && (int) s[1] == Platform.ACTION_SHARE && ((Platform.ShareParams) s[2]).text.startsWith("我也喜欢")));
    }

    /** A published comment reloads the list from its first page: the older comments stay, the new one shows once. */
    @Test
    public void publishedCommentShowsOnceAmongTheOlderOnes() {
        CommentActivity comments = commentScreen();
        ListView list = (ListView) comments.findViewById(R.id.lv_comment);
        // Waiting for an older comment first means the new one is published onto a loaded list, so
        // the check below can show both survive the reload.
        assertTrue(AppHost.waitFor(() -> contents(list).contains("小时候最爱听这个故事。"), 15000));
        EditText field = (EditText) comments.findViewById(R.id.et_comment_content);
        field.setText("好听");
        comments.findViewById(R.id.btn_publish).performClick();
        assertTrue(AppHost.waitFor(() -> contents(list).contains("好听"), 10000));
        // A successful publish empties the input box.
        assertEquals("", field.getText().toString());
        List<String> shown = contents(list);
        assertTrue(shown.toString(), Collections.frequency(shown, "好听") == 1
                && shown.containsAll(Arrays.asList("回复@丽丽:同感，一起怀旧。", "声音很温暖，赞！", "小时候最爱听这个故事。")));
    }

    /** A comment the server never got stays in the field, to be sent again, on the comment screen and in the player. */
    @Test
    public void failedCommentStaysInTheField() {
        CommentActivity comments = commentScreen();
        ListView list = (ListView) comments.findViewById(R.id.lv_comment);
        assertTrue(AppHost.waitFor(() -> contents(list).contains("小时候最爱听这个故事。"), 15000));
        // A second route to commenting: the first episode's player, whose comment button opens its
        // own input box; the account is still logged in from commentScreen().
        PlayerActivity player = (PlayerActivity) PlaySteps.play(firstEpisode(), "第1集");
        player.findViewById(R.id.iv_comment).performClick();
        // With the stub server stopped every publish fails; the finally block restarts it so later
        // tests have a server.
        StubServer.stop();
        try {
            // Both screens must behave the same way: a failure toast and the text kept.
            for (Activity screen : new Activity[] {comments, player}) {
                EditText field = (EditText) screen.findViewById(R.id.et_comment_content);
                field.setText("好听");
                // Resetting the toasts makes the wait below see only the toast raised by this
                // click.
                ShadowToast.reset();
                screen.findViewById(R.id.btn_publish).performClick();
                String failed = screen.getString(R.string.publish_comment_failed);
                assertTrue(AppHost.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 15000));
                assertEquals("好听", field.getText().toString());
            }
        } finally {
            StubServer.start();
        }
    }

    /** Every comment row's text as the list shows it. */
    private static List<String> contents(ListView list) {
        List<String> l = new ArrayList<>();
        // Each Comment row is built through the adapter with no recycled view, so rows scrolled
        // out of sight count too; non-Comment adapter items are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Comment) {
                TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_comment_content);
                l.add(text.getText().toString());
            }
        }
        return l;
    }

    /** Commenting from the player: a guest is asked to log in first, then the comment box opens and the comment is sent. */
    @Test
    public void guestCommentsFromThePlayerAfterLogin() {
        Activity detail = firstEpisode();
        PlayerActivity player = (PlayerActivity) PlaySteps.play(detail, "第1集");
        player.findViewById(R.id.iv_comment).performClick();
        LoginActivity login = (LoginActivity) AppHost.next();
        login.findViewById(R.id.weibo_login).performClick();
        // The login screen finishing marks the Weibo login as done; returnResult then hands its
        // result to the player, after which the player shows the comment box.
        assertTrue(AppHost.waitFor(login::isFinishing, 15000));
        UserSteps.returnResult(login, player);

        EditText field = (EditText) player.findViewById(R.id.et_comment_content);
        assertTrue(AppHost.waitFor(field::isShown, 15000));
        field.setText("边走边听");
        player.findViewById(R.id.btn_publish).performClick();
        // Waiting on the server rather than the screen proves the comment was actually sent.
        assertTrue(AppHost.waitFor(() -> StubServer.get().comments(DOC_1101).contains("边走边听"), 10000));
        List<String> c = StubServer.get().comments(DOC_1101);
        // It is the newest comment on 1101, so it comes first.
        assertEquals("边走边听", c.get(0));
    }

    private static View row(ListView list, String text) {
        // Polls up to 15 s for the row, then looks it up again because the lambda's result is not
        // kept.
        assertTrue(AppHost.waitFor(() -> find(list, text) != null, 15000));
        return find(list, text);
    }

    private static View find(ListView list, String text) {
        // Only attached child views are searched, so a row scrolled off screen is not found,
        // unlike in contents().
        for (int i = 0; i < list.getChildCount(); i++) {
            if (PlaySteps.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }
}
