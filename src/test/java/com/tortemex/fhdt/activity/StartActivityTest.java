/*
 * Launches the start screen and walks its first-run guide to the home screen, once as a new user
 * through the launcher intent and once with a user already logged in. Both tests jump the
 * ViewPager straight to its last page, where the buttons for leaving the guide appear, and then
 * expect the next started activity to be MainActivity.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdthy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest extends ServerTest {

    /** The launcher intent, the first-run guide, "just listen", the home feed from the server. */
    @Test
    public void firstRunGuideLeadsToHomeFeed() {
        AppHost.bindable(AudioPlayService.class);
        // The launch intent comes from the package manager, so the test starts at whichever
        // activity the manifest marks as the launcher, and that activity is expected to be a
        // StartActivity.
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        StartActivity start = AppHost.launch(launch);
        ViewPager pager = (ViewPager) start.findViewById(R.id.viewpager);
        assertNotNull("first run shows the guide", pager);
        // The last page index is the page count minus one; with 4 pages, for example, the pager
        // goes to item 3.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // This wait is not asserted; if the button never shows up, the click below fails instead.
        AppHost.waitFor(() -> start.findViewById(R.id.just_listen) != null, 15000);
        start.findViewById(R.id.just_listen).performClick();
        Activity main = AppHost.next();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        // The home feed comes from the server, so the test waits for 精品推荐 to appear among the
        // screen's texts.
        assertTrue(AppHost.texts(main), AppHost.waitFor(() -> AppHost.texts(main).contains("精品推荐"), 15000));
        // Prints the home screen for inspection only; nothing is asserted on the output.
        AppHost.print(main);
    }

    /** A logged-in user's first start: the guide's last page offers only "just login", which opens the home screen. */
    @Test
    public void loggedInGuideJustLoginOpensMain() {
        // A Weibo login followed by key_logined_user_update set to true, both done before launch,
        // make the guide's last page hide just_listen and offer just_login instead.
        UserSteps.weibo();
        DictionaryUtils.getInstance().putBoolean("key_logined_user_update", true);
        AppHost.bindable(AudioPlayService.class);
        StartActivity start = AppHost.launch(new Intent(AppHost.app(), StartActivity.class));
        ViewPager pager = (ViewPager) start.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        assertTrue(AppHost.waitFor(() -> start.findViewById(R.id.just_login) != null, 15000));
        assertEquals(View.GONE, start.findViewById(R.id.just_listen).getVisibility());
        start.findViewById(R.id.just_login).performClick();
        Activity main = AppHost.next();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
    }
}
