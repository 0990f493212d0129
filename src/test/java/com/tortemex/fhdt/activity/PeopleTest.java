/*
 * Walks the social screens for a user logged in through UserSteps.weibo: the follow list, a
 * person's page, fans, finding listeners and inviting Weibo friends. Each screen comes from
 * AppHost.next after a click, and AppHost.waitFor polls for text because the lists load from
 * StubServer. Follow changes are checked both in the views and in StubServer.get().follows, and
 * row climbs from a text view to its list row so that buttons inside that row can be found.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tortemex.fhdt.AppHost;
import com.tortemex.fhdt.ServerTest;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdthy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest extends ServerTest {

    @Before
    public void fresh() {
        AppHost.bindable(AudioPlayService.class);
    }

    /**
     * Logs in with weibo before launching MainActivity, so the Mine tab's rows act for a logged-in
     * user.
     */
    private static MainActivity mineTab() {
        UserSteps.weibo();
        return AppHost.launch(new Intent(AppHost.app(), MainActivity.class));
    }

    /** My follows → a person's page (mutual follow) → unfollow and follow again; the list follows the change. */
    @Test
    public void followListPersonalPageUnfollowAndFollow() {
        MainActivity main = mineTab();
        main.findViewById(R.id.rl_my_follow).performClick();
        FollowActivity follows = (FollowActivity) AppHost.next();
        assertTrue(AppHost.waitFor(() -> UserSteps.text(follows, "小王") != null, 10000));
        // The whole row is clicked, not the name text, to open the person's page.
        row(UserSteps.text(follows, "小王")).performClick();
        OtherPersonalPageActivity page = (OtherPersonalPageActivity) AppHost.next();
        TextView button = (TextView) page.findViewById(R.id.personalattention);
        assertTrue(AppHost.waitFor(() -> "已关注".equals(button.getText().toString()), 10000));
        TextView fans = (TextView) page.findViewById(R.id.otherfollowers);
        // The follower count starts at 4 with user 10001 among them; unfollowing drops it to 3 and
        // following again brings it back to 4.
        assertEquals("粉丝 4", fans.getText().toString());

        button.performClick();
        assertTrue(AppHost.waitFor(() -> "关注".equals(button.getText().toString()), 10000));
        // The server's follow list for 10001 must no longer hold 10002, the user whose page this
        // is.
        assertFalse(StubServer.get().follows("10001").contains("10002"));
        assertEquals("粉丝 3", fans.getText().toString());
        // The follow list still open behind the page must update by itself; the row gets up to 15
        // s to go.
        assertTrue(AppHost.waitFor(() -> UserSteps.text(follows, "小王") == null, 15000));

        button.performClick();
        assertTrue(AppHost.waitFor(() -> "已关注".equals(button.getText().toString()), 10000));
        assertTrue(StubServer.get().follows("10001").contains("10002"));
        assertEquals("粉丝 4", fans.getText().toString());
        assertTrue(AppHost.waitFor(() -> UserSteps.text(follows, "小王") != null, 15000));
    }

    /** My fans from the Mine header; finding listeners: follow a familiar one, invite a Weibo friend. */
    @Test
    public void fansAndFindingListeners() {
        MainActivity main = mineTab();
        main.findViewById(R.id.tv_fensi).performClick();
        FansActivity fans = (FansActivity) AppHost.next();
        assertTrue(AppHost.waitFor(() -> UserSteps.text(fans, "丽丽") != null && UserSteps.text(fans, "小王") != null, 10000));

        main.findViewById(R.id.rl_find_friends).performClick();
        GetListenerActivity find = (GetListenerActivity) AppHost.next();
        // 丽丽 follows me and I don't follow her: a familiar listener, offered to follow
        assertTrue(AppHost.waitFor(() -> UserSteps.text(find, "认识的听友") != null && UserSteps.text(find, "推荐播客") != null, 10000));
        View lili = row(UserSteps.text(find, "丽丽"));
        TextView follow = (TextView) lili.findViewById(R.id.personalattention);
        // The button starts as 关注 and must change to 取消 once the follow succeeds, after which the
        // server lists 10003 among 10001's follows.
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        assertTrue(AppHost.waitFor(() -> "取消".equals(follow.getText().toString()), 10000));
        assertTrue(StubServer.get().follows("10001").contains("10003"));

        find.findViewById(R.id.sharetoweibo).performClick();
        GetWeiBoFriendsActivity weibo = (GetWeiBoFriendsActivity) AppHost.next();
        assertTrue(AppHost.waitFor(() -> UserSteps.text(weibo, "听友乙") != null, 15000));
        TextView invite = (TextView) row(UserSteps.text(weibo, "听友乙")).findViewById(R.id.invitperson);
        // Platform.SENT is cleared so the invite becomes entry 0; each entry is an array whose
        // element 2 the test casts to ShareParams.
        Platform.SENT.clear();
        invite.performClick();
        assertTrue(AppHost.waitFor(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The row is looked up again by its text after the toast, and its invitperson label must
        // now read 已邀请.
        assertEquals("已邀请", ((TextView) row(UserSteps.text(weibo, "听友乙")).findViewById(R.id.invitperson)).getText().toString());
        Platform.ShareParams sent = (Platform.ShareParams) Platform.SENT.get(0)[2];
        // The sent text must begin with "@", the friend's name and a space; the full text is the
        // failure message.
        assertTrue(sent.text, sent.text.startsWith("@听友乙 "));
    }

    /** The list row (direct child of the list) holding a view. */
    private static View row(View v) {
        // A text that was not found fails here as an assertion instead of in the parent walk
        // below.
        assertNotNull(v);
        while (!(v.getParent() instanceof android.widget.AbsListView)) v = (View) v.getParent();
        return v;
    }
}
