/*
 * Shows a paged list of the users that a target user follows, fetched from a follow-list request
 * and drawn by an inner adapter. onCreate reads the target user id, title and empty text from the
 * intent, builds the action bar and the list, then requests page one. Each further page is
 * requested when the list asks to load more and fewer users are held than the server's count.
 * Responses append users to mList, which the adapter reads directly, and keep totalCount and
 * nextPage in step. EventBus follow and add-friend events edit mList in place, and unfollowed
 * users are parked in removedList so that a refollow can restore them.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.event.AddListenFriendEvent;
import com.tortemex.fhdt.event.FollowEvent;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.ListenFriends;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @title 关注用户界面
 * @describe 关注用户界面
 */
public class FollowActivity extends MiniPlayBaseActivity implements LoadMoreListView.OnLoadMoreListener {
    /**
     * Also used as the request tag, so onDestroy can cancel this screen's pending requests.
     */
    private static final String TAG = "FollowActivity";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_TARGET_USERID = "key_target_userid";
    public static final String KEY_EMPTY_TEXT = "";
    protected TextView edit_btn;
    private String targetUserId;
    /**
     * Holds the server's "count" from the latest page, adjusted by follow events; onLoadMore
     * compares mList's size against it.
     */
    private int totalCount;
    private String mEmptyText;
    /**
     * The adapter holds this same list instance, so changing it and then calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    private List<User> mList = new ArrayList<User>();
    /**
     * Page number sent with the next request; it starts at 1 and advances only after a page that
     * actually contained users.
     */
    private int nextPage = 1;
    private FollowAdapter mAdapter;
    private LoadMoreListView mListView;
    private RelativeLayout rl_my_follow_empty;
    private TextView tv_empty;
    /**
     * Users removed from the list by unfollow events, kept so that a later follow event can put
     * them back without a reload.
     */
    private List<User> removedList = new ArrayList<User>();

    /**
     * Caches the row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    public static class ViewHolder {
        RoundedImageView icon;
        ImageView vertify;
        TextView audioCount;
        TextView fansCount;
        TextView name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the onEventMainThread methods to receive events; it is paired with unregister
        // in onDestroy.
        EventBus.getDefault().register(this);
        targetUserId = getIntent().getStringExtra(KEY_TARGET_USERID);
        String mtitle = getIntent().getStringExtra(KEY_TITLE);
        mEmptyText = getIntent().getStringExtra(KEY_EMPTY_TEXT);
        // Must run after targetUserId is read, because initActionBar compares it with the
        // signed-in user's id.
        initActionBar(mtitle);
        setContentView(R.layout.activity_follow);
        findViews();
        // The result arrives later through the listener, which touches mListView and the empty
        // views, so findViews has to run first.
        getData(AccountHelper.getUserId(), targetUserId);
        // Both callbacks do nothing; the listener is only handed on with the list view.
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        };
        setScrollHideMiniPlayer(mListView, onScrollListener);
    }

    private void findViews() {
        rl_my_follow_empty = (RelativeLayout) findViewById(R.id.rl_my_follow_empty);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        mListView = (LoadMoreListView) findViewById(R.id.follow_listview);
        mListView.setOnLoadMoreListener(this);
        mAdapter = new FollowAdapter(FollowActivity.this, mList);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void initActionBar(String titleText) {
        View view = getLayoutInflater().inflate(R.layout.actionbar_edit, null);
        initTopBar(view);
        TextView title = (TextView) view.findViewById(R.id.actionbar_title);
        // Caps the displayed title at 22 characters.
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
        title.setText(titleText);
        view.findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edit_btn = (TextView) view.findViewById(R.id.actionbar_edit);
        // Only the signed-in user's own list shows the find-friends button; otherwise it is
        // INVISIBLE, so it still keeps its layout space.
        if (!targetUserId.equals(AccountHelper.getUserId())) {
            edit_btn.setVisibility(View.INVISIBLE);
        } else {
            edit_btn.setVisibility(View.VISIBLE);
            edit_btn.setText(R.string.find_friends);
            edit_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityHelper.toGetListener(FollowActivity.this);
                }
            });
        }
    }

    @Override
    public void onLoadMore() {
        // With a count of zero no request is made; the footer is only stopped, not marked as
        // finished.
        if (totalCount == 0) {
            mListView.onLoadMoreComplete();
        } else {
            // For example, with a count of 45 and 20 users held, the next page is requested; once
            // 45 are held, the list is marked as having no more to load.
            if (mList.size() < totalCount) {
                getData(AccountHelper.getUserId(), targetUserId);
            } else {
                mListView.onLoadMoreComplete();
                mListView.setNoMoreToLoad();
            }
        }
    }

    private void getData(final String userId, final String targetUserId) {
        final Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);
                // Resets the load-more footer before any parsing, so it stops whatever the outcome
                // of the response.
                mListView.onLoadMoreComplete();
                if (!TextUtils.isEmpty(response)) {
                    FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
                    if (res != null) {
                        int code = res.getCode();
                        if (RequestTool.httpResponseSuccess(code)) {
                            JsonElement data = res.getData();
                            // Only an object payload is read; any other shape leaves the list,
                            // count and page unchanged.
                            if (data != null && !data.isJsonNull()
                                    && !data.isJsonPrimitive()
                                    && data.isJsonObject()) {
                                JsonObject object = data.getAsJsonObject();
                                // Overwrites any count changed by events with the server's latest
                                // value.
                                totalCount = object.get("count").getAsInt();
                                //为空的判断
                                if (totalCount == 0) {
                                    // Viewing one's own list shows the whole empty layout; viewing
                                    // another user's list shows only tv_empty with the text passed
                                    // in the intent.
                                    boolean myFollow = targetUserId.equals(userId);

                                    if (myFollow) {
                                        onEmpty(View.VISIBLE);
                                    } else {
                                        tv_empty.setVisibility(View.VISIBLE);
                                        tv_empty.setText(mEmptyText);
                                    }
                                } else {
                                    onEmpty(View.GONE);
                                    tv_empty.setVisibility(View.GONE);
                                }
                                // Parses the "list" array into User objects, using a TypeToken to
                                // carry the generic ArrayList<User> type.
                                JsonArray list = object.get("list").getAsJsonArray();
                                Type type = new TypeToken<ArrayList<User>>() {
                                }.getType();
                                ArrayList<User> tempList = JsonTool.parseArrayList(list.toString(),
                                        type);
                                // A null or empty page leaves nextPage as it is, so the next load
                                // asks for the same page again.
                                if (tempList != null && tempList.size() > 0) {
                                    onEmpty(View.GONE);
                                    tv_empty.setVisibility(View.GONE);
                                    mList.addAll(tempList);
                                    mAdapter.notifyDataSetChanged();
                                    nextPage++;
                                }
                            }
                        } else {
                            Log.d(TAG, "获取关注的人接口调用失败 code = " + code);
                        }
                    }
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the footer is reset; nextPage is not advanced, so a retry
                // requests the same page.
                mListView.onLoadMoreComplete();
                Log.d(TAG, "获取关注的人接口调用失败 " + error.toString());
            }
        };
        invokeApi(userId, targetUserId, String.valueOf(nextPage), listener, errorListener, TAG);
    }

    /**
     * @param visibility 空页面的可见性
     */
    protected void onEmpty(int visibility) {
        rl_my_follow_empty.setVisibility(visibility);
    }

    /**
     * 调用关注列表接口,子类可重写
     */
    protected void invokeApi(final String userId, final String targetUserId, final String nextPage, final Response.Listener<String> listener,
                             final Response.ErrorListener errorListener, final String tag) {
        // Default source of the list; an override can fetch a different list and still reuse
        // getData's parsing, paging and empty handling.
        RequestTool.getfollowlist_610(userId, targetUserId, nextPage, listener, errorListener,
                tag);
    }

    /**
     * Static nested class, so it keeps the context explicitly; the click handler casts that
     * context back to the activity that created it.
     */
    private static class FollowAdapter extends BaseAdapter {
        private final Context mContext;
        private List<User> mList;

        public FollowAdapter(Context context, List<User> list) {
            this.mContext = context;
            this.mList = list;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null only when the list is empty; getView is only asked for positions below
            // getCount, so it receives a user.
            return mList != null && mList.size() != 0 ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A fresh row is inflated only when no recycled view is offered; otherwise the holder
            // stored in the tag is reused.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.adapter_follow_item, null);
                vh.icon = (RoundedImageView) convertView
                        .findViewById(R.id.icon_follow);
                vh.vertify = (ImageView) convertView
                        .findViewById(R.id.vertify);
                vh.audioCount = (TextView) convertView
                        .findViewById(R.id.audiocount_follow);
                vh.fansCount = (TextView) convertView
                        .findViewById(R.id.fanscount_follow);
                vh.name = (TextView) convertView.findViewById(R.id.name_follow);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final User user = (User) getItem(position);

            String headImgUrl = user.getHeadImgUrl();
            int default_avatar = AccountHelper.getDefaultIcon(user);
            // With no URL, the default avatar is set directly; otherwise Picasso loads the URL and
            // shows the default while loading and on error.
            if (TextUtils.isEmpty(headImgUrl)) {
                vh.icon.setImageDrawable(vh.icon.getResources().getDrawable(default_avatar));
            } else {
                Picasso.with(mContext)
                        .load(headImgUrl)
                        .placeholder(default_avatar)
                        .error(default_avatar)
                        .into(vh.icon);
            }
            // The badge shows only when isVip is exactly the string "1"; any other value, null
            // included, hides it.
            if ("1".equals(user.getIsVip())) {
                vh.vertify.setVisibility(View.VISIBLE);
            } else {
                vh.vertify.setVisibility(View.GONE);
            }
            // Set on every bind because rows are recycled; the click must open the user now shown,
            // not the user the row first held.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityHelper.toOtherPersonalPage((Activity) mContext,
                            user.getUserId());
                }
            });
            vh.name.setText(user.getNickName());
            String fansCount = user.getFansNum();
            // Shared by both count blocks, and it stays 0 when parsing fails, because Long.valueOf
            // throws NumberFormatException on null or non-numeric text.
            long count = 0;
            try {
                count = Long.valueOf(fansCount);
                // Values below 10000 are printed whole; for 12345, 12345 / 10000.0F is 1.2345,
                // "%.1f" turns it into "1.2", and the R.string.wan text is appended.
                if (count < 10000L) {
                    vh.fansCount.setText("粉丝 " + count);
                } else {
                    vh.fansCount.setText("粉丝 "
                            + String.format("%.1f", (count / 10000.0F))
                            + mContext.getResources().getString(R.string.wan));
                }
            } catch (NumberFormatException e) {
                vh.fansCount.setText("粉丝 " + count);
            }

            String resourceNum = user.getResourceNum();
            // Reset so that a failing resource count shows 0 rather than the fan count parsed just
            // above.
            count = 0;
            try {
                count = Long.valueOf(resourceNum);
                if (count < 10000L) {
                    vh.audioCount.setText("节目 " + count);
                } else {
                    vh.audioCount.setText("节目 "
                            + String.format("%.1f", (count / 10000.0F))
                            + mContext.getResources().getString(R.string.wan));
                }
            } catch (NumberFormatException e) {
                vh.audioCount.setText("节目 " + count);
            }
            return convertView;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels this screen's tagged requests, so their listeners are not delivered after the
        // views are gone.
        FMApplication.getAppContext().cancelPendingRequests(TAG);
        removedList.clear();
    }

    /**
     * EventBus calls methods with this name on the main thread, so the list and adapter can be
     * changed here directly.
     */
    public void onEventMainThread(AddListenFriendEvent event) {
        onAddListenFriendEvent(event);
    }

    /**
     * Overridable hook; it builds a User from the added friend, with relation type "1", and puts
     * it at the top of the list.
     */
    protected void onAddListenFriendEvent(AddListenFriendEvent event) {
        if (mAdapter == null || mList == null) {
            return;
        }
        User user = new User();
        ListenFriends listenFriend = event.friend;
        user.setUserId(listenFriend.getUserId());
        user.setRelationType("1");
        user.setFansNum(listenFriend.getFansNum());
        user.setResourceNum(listenFriend.getResourceNum());
        user.setHeadImgUrl(listenFriend.getHeadImgUrl());
        user.setNickName(listenFriend.getNickName());
        // Relies on User.equals to skip a user already listed; the count rises with the list, so
        // onLoadMore's size check stays in step.
        if (!mList.contains(user)) {
            mList.add(0, user);
            totalCount++;
            mAdapter.notifyDataSetChanged();
            onEmpty(View.GONE);
        }
    }

    public void onEventMainThread(FollowEvent event) {
        onFollowEvent(event);
    }

    /**
     * An unfollow moves the matching user from mList to removedList; a later follow moves it back
     * to the top. A follow event for a user not in removedList changes nothing.
     */
    protected void onFollowEvent(FollowEvent event) {
        if (mAdapter != null) {
            if (event.followed) {
                if (removedList.size() > 0) {
                    // Only the first match is moved; the loop removes through the iterator, so the
                    // list can be changed while it is being walked.
                    for (Iterator<User> it = removedList.iterator(); it.hasNext(); ) {
                        User every = it.next();
                        if (event.userId.equals(every.getUserId())) {
                            totalCount++;
                            it.remove();
                            mList.add(0, every);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else {
                if (mList.size() > 0) {
                    for (Iterator<User> it = mList.iterator(); it.hasNext(); ) {
                        User every = it.next();
                        if (event.userId.equals(every.getUserId())) {
                            // Stops the count going below zero when an event arrives after the
                            // count was already zero.
                            if (totalCount > 0) {
                                totalCount--;
                            }
                            it.remove();
                            // Kept so that a matching follow event can restore this exact User
                            // object at the top.
                            removedList.add(every);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }
}
