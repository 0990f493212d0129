/*
 * Checks the Mine tab's own-audio screens and the publishing screens for a logged-in host, and
 * that a guest is sent to LoginActivity instead. Accounts are set up through UserSteps before the
 * click that needs them, each new screen is taken from AppHost.next, and AppHost.waitFor polls
 * until UserSteps.text finds the expected text, because content arrives from the server
 * asynchronously. clickRow turns a view found by its text into an item click on the list holding
 * it.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdthy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyAudioTest extends ServerTest {

    /**
     * Runs before each test, so every launch finds AudioPlayService bindable.
     */
    @Before
    public void fresh() {
        AppHost.bindable(AudioPlayService.class);
    }

    /** A host's own audio from the Mine tab (programs strip, singles, more programs) and the publishing screens. */
    @Test
    public void myAudioAndPublishedWork() {
        // Logging in before MainActivity launches is what makes the upload click open
        // MyAudioActivity rather than LoginActivity.
        UserSteps.ownAccount("wangzhubo", "abc123");
        MainActivity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        main.findViewById(R.id.upload).performClick();
        MyAudioActivity mine = (MyAudioActivity) AppHost.next();
        assertTrue(AppHost.waitFor(() -> UserSteps.text(mine, "小王的电台") != null && UserSteps.text(mine, "我的城市") != null, 10000));
        UserSteps.text(mine, "更多").performClick();
        MyProgramActivity programs = (MyProgramActivity) AppHost.next();
        assertTrue(AppHost.waitFor(() -> UserSteps.text(programs, "小王的电台") != null, 10000));

        // The publishing screen is opened through ActivityHelper.toPublish with main as the
        // context, not by a view click.
        ActivityHelper.toPublish(main);
        PublishActivty publish = (PublishActivty) AppHost.next();
        assertTrue(AppHost.waitFor(() -> UserSteps.text(publish, "小王的电台") != null, 10000));
        // clickRow turns the title's text view into an item click on the row that holds it.
        clickRow(UserSteps.text(publish, "小王的电台"));
        PublishAudioActivity audios = (PublishAudioActivity) AppHost.next();
        assertTrue(AppHost.waitFor(() -> UserSteps.text(audios, "开播啦") != null && UserSteps.text(audios, "我的城市") != null, 10000));
    }

    /** A guest is sent to login instead; a new account's own audio shows the empty picture. */
    @Test
    public void guestGoesToLoginAndNewAccountHasNoAudio() {
        MainActivity main = AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
        main.findViewById(R.id.upload).performClick();
        assertTrue(AppHost.next() instanceof LoginActivity);
        ActivityHelper.toPublish(main);
        assertTrue(AppHost.next() instanceof LoginActivity);

        // After the guest checks, UserSteps.qq logs in an account that has no audio of its own.
        UserSteps.qq();
        main.findViewById(R.id.upload).performClick();
        MyAudioActivity mine = (MyAudioActivity) AppHost.next();
        View empty = mine.findViewById(R.id.iv_empty);
        // iv_empty turning visible is the sign that the empty result has arrived.
        assertTrue(AppHost.waitFor(() -> empty.getVisibility() == View.VISIBLE, 10000));
    }

    private static void clickRow(View v) {
        while (!(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        AbsListView list = (AbsListView) v.getParent();
        // getPositionForView gives the row's adapter position; 0 is passed as the item id.
        list.performItemClick(v, list.getPositionForView(v), 0);
    }
}
