/*
 * Covers FeedbackActivity's conversation and questions pages and MarketFragment's prompt on the
 * home screen. The conversation test reaches feedback from the Mine tab, sends a message and waits
 * for its row to settle with neither a progress bar nor a failure mark. It then swaps to the
 * second page, where a click expands an answer. The prompt test seeds the stored start count,
 * launches MainActivity and lets time pass before looking up the prompt by its fragment tag. This
 * shows which starts prompt and that choosing feedback stops all later prompts.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback conversation, the common questions, and MarketFragment's prompt. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends ServerTest {

    /** Mine tab's feedback row → a message is sent into the conversation; the questions page expands an answer. */
    @Test
    public void conversationAndQuestions() {
        AppHost.bindable(AudioPlayService.class);
        MainActivity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        main.findViewById(R.id.response).performClick();
        Activity fb = AppHost.next();
        assertTrue(String.valueOf(fb), fb instanceof FeedbackActivity);
        String t = AppHost.texts(fb);
        assertTrue(t, t.contains("意见反馈") && t.contains("常见问题") && t.contains(fb.getString(R.string.umeng_fb_reply_content_default)));

        ((EditText) fb.findViewById(R.id.fb_send_content)).setText("下载的节目在哪里");
        fb.findViewById(R.id.fb_send_btn).performClick();
        // The input is cleared as soon as the message is sent, before any sync has happened.
        assertEquals("", ((EditText) fb.findViewById(R.id.fb_send_content)).getText().toString());
        assertTrue(AppHost.waitFor(() -> AppHost.texts(fb).contains("下载的节目在哪里"), 15000));
        // once synced the reply is sent: no progress, no failure mark
        ListView list = (ListView) fb.findViewById(R.id.fb_reply_list);
        // Looks at the newest row, the last attached child. It passes once that row has a progress
        // bar and both the bar and the failure mark are GONE.
        assertTrue(AppHost.waitFor(() -> {
            View row = list.getChildAt(list.getChildCount() - 1);
            return row != null && row.findViewById(R.id.fb_reply_progressBar) != null
                    && row.findViewById(R.id.fb_reply_progressBar).getVisibility() == View.GONE
                    && row.findViewById(R.id.fb_reply_state_failed).getVisibility() == View.GONE;
        }, 15000));

        ((ViewPager) fb.findViewById(R.id.activity_feedback_viewpager)).setCurrentItem(1);
        // Gives the pager time to lay out the questions page before its texts are read.
        AppHost.idleFor(500);
        ListView questions = (ListView) fb.findViewById(R.id.lv_question);
        String answer = fb.getResources().getStringArray(R.array.feedback_answers)[0];
        assertTrue(AppHost.texts(fb).contains("为什么播放时没有声音？"));
        // Answers start collapsed: the first answer from the resources is absent until its
        // question is clicked.
        assertFalse(AppHost.texts(fb).contains(answer));
        shadowOf(questions).performItemClick(0);
        AppHost.idleFor(100);
        assertTrue(AppHost.texts(fb).contains(answer));
    }

    /**
     * Stores startsBefore as the number of earlier starts and launches MainActivity, so this
     * launch counts as start startsBefore + 1. It then runs 10500 ms so a delayed prompt has time
     * to show, and returns the prompt or null.
     */
    private static DialogFragment startAndWaitForPrompt(long startsBefore) {
        DictionaryUtils.getInstance().putLong("key_app_start_time", startsBefore);
        MainActivity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        AppHost.idleFor(10500);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("MarketFragment");
    }

    /** The 3rd start prompts; abort keeps the prompt for the 13th, whose feedback opens FeedbackActivity and ends it. */
    @Test
    public void marketPromptLeadsToFeedback() {
        AppHost.bindable(AudioPlayService.class);
        assertNull("the 2nd start does not prompt", startAndWaitForPrompt(1));
        DialogFragment prompt = startAndWaitForPrompt(2);
        assertNotNull("the 3rd start prompts", prompt);
        prompt.getDialog().findViewById(R.id.tv_abort).performClick();
        AppHost.idleFor(100);
        // Abort dismisses the dialog, but the prompt returns at a later start.
        assertNull(prompt.getDialog());

        // A stored count of 12 makes this the 13th start, which prompts again after the abort.
        prompt = startAndWaitForPrompt(12);
        assertNotNull("the 13th start prompts again", prompt);
        prompt.getDialog().findViewById(R.id.tv_feedback).performClick();
        assertTrue(AppHost.next() instanceof FeedbackActivity);
        // Once feedback was chosen, even the 23rd start shows no prompt.
        assertNull("never again", startAndWaitForPrompt(22));
    }
}
