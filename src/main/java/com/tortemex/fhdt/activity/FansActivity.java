/*
 * Reuses FollowActivity's list screen for fans: it hides the edit button, loads pages through
 * getfanslist_610, passes View.GONE to onEmpty whatever it is asked, and ignores follow and
 * add-friend events.
 */
package com.tortemex.fhdt.activity;

import android.view.View;

import com.android.volley.Response;
import com.tortemex.fhdt.event.AddListenFriendEvent;
import com.tortemex.fhdt.event.FollowEvent;
import com.tortemex.fhdt.toolbox.RequestTool;

public class FansActivity extends FollowActivity {

    @Override
    protected void initActionBar(String titleText) {
        super.initActionBar(titleText);
        edit_btn.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void invokeApi(String userId, String targetUserId, String nextPage, Response.Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        RequestTool.getfanslist_610(userId, targetUserId, nextPage, listener, errorListener, tag);
    }

    @Override
    protected void onEmpty(int visible) {
        // Whatever visibility the caller requests, the base class always receives View.GONE.
        super.onEmpty(View.GONE);
    }

    @Override
    protected void onFollowEvent(FollowEvent event) {

    }

    @Override
    protected void onAddListenFriendEvent(AddListenFriendEvent event) {

    }
}
