/*
 * Builds a fixed two-row list of shortcut panels. Row 0 is a set of four icons with an update
 * marker, and row 1 is a block of menu entries with a message counter and a new-friend counter.
 * getView inflates the layout for each row's type once and caches its child views in a holder
 * stored as the view's tag; every call then rebinds click handlers and badge states. The message
 * badge comes from messageNumber, which the owner changes through updateMessageNumber and
 * clearMessageNumber, and the friend badge compares two counts read from DictionaryUtils. Handlers
 * open other screens through ActivityHelper, several only after a login check, and some call
 * notifyDataSetChanged so the badges are recomputed.
 */
package com.tortemex.fhdt.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.activity.GetListenerActivity;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdthy.R;

public class PagesListViewAdapter extends BaseAdapter {

    public static String TAG = "PagesListViewAdapter";

    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * Unread message count shown on row 1, where zero hides the badge; it starts at 0 and changes
     * only through updateMessageNumber and clearMessageNumber.
     */
    private int messageNumber;

    /**
     * View-type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1, which 0 and 1 satisfy for a count of 2.
     */
    public static final int SECTION_ONE = 0;

    public static final int SECTION_THREE = 1;

    /**
     * getView and every click handler use both fields, so this belongs after the list has stopped
     * asking for rows.
     */
    public void release() {
        mInflater = null;
        mContext = null;
    }

    /**
     * Each handler that casts mContext to Activity needs the context given here to be an Activity
     * for its click to work.
     */
    public PagesListViewAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns, so ListView keeps a
        // separate recycle pool per section.
        return 2;
    }

    @Override
    public int getCount() {
        // The list always has exactly two rows, one per section, whatever data exists.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no data item; all their content is bound inside getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions other than 0 and 1 fall back to SECTION_ONE, but with getCount fixed at 2 only
        // those two positions are requested.
        int type = 0;
        switch (position) {
        case 0:
            type = SECTION_ONE;
            break;
            case 1:
                type = SECTION_THREE;
                break;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView, position = " + position);
        // Only the holder matching the row's type gets set, and the other stays null; the binding
        // switch below reads only the matching one.
        ViewHolder1 vh1 = null;
        ViewHolder3 vh3 = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
            case SECTION_ONE:
                convertView = mInflater.inflate(R.layout.mine_item1, parent, false);
                vh1 = new ViewHolder1();
                vh1.icon1 = (ImageView) convertView.findViewById(R.id.subscribe);
                vh1.icon2 = (ImageView) convertView.findViewById(R.id.download);
                vh1.icon3 = (ImageView) convertView.findViewById(R.id.favorite);
                vh1.icon4 = (ImageView) convertView.findViewById(R.id.publish);
                vh1.iv_unread = (ImageView) convertView.findViewById(R.id.iv_unread);
                // Storing the holder as the tag lets a recycled view skip these findViewById
                // lookups in the else branch.
                convertView.setTag(vh1);
                break;
            case SECTION_THREE:
                convertView = mInflater.inflate(R.layout.mine_item3, parent, false);
                vh3 = new ViewHolder3();
                vh3.shutdown = (RelativeLayout) convertView.findViewById(R.id.shutdown);
                vh3.upload = (RelativeLayout) convertView.findViewById(R.id.upload);
                vh3.message = (RelativeLayout) convertView.findViewById(R.id.mymessage);
                vh3.response = (RelativeLayout) convertView.findViewById(R.id.response);
                vh3.miguresponse = (RelativeLayout) convertView.findViewById(R.id.migu);
                vh3.messageNum = (TextView) convertView.findViewById(R.id.message_number);
                vh3.friendsNum = (TextView) convertView.findViewById(R.id.friends_number);
                vh3.follow = (RelativeLayout) convertView.findViewById(R.id.rl_my_follow);
                vh3.findFriends = (RelativeLayout) convertView.findViewById(R.id.rl_find_friends);
                vh3.rlMiguDownload = (RelativeLayout) convertView.findViewById(R.id.rl_migu_download);
                convertView.setTag(vh3);
                break;
            default:
                break;
            }
        } else {
            // ListView hands back only a view of the same view type as the position, so the tag is
            // of the holder class that matches type.
            switch (type) {
            case SECTION_ONE:
                vh1 = (ViewHolder1) convertView.getTag();
                break;
            case SECTION_THREE:
                vh3 = (ViewHolder3) convertView.getTag();
                break;
            default:
                break;
            }
        }
        // Runs for both fresh and recycled views, so listeners and badge states are set again each
        // time the row is bound and no stale badge carries over.
        switch (type) {
        case SECTION_ONE:
            vh1.icon1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "subscribe button click");
                    UmengProxy.onEvent("MyFM_subscribe");
                    ActivityHelper.toSubscribe((Activity) mContext);

                }
            });
            vh1.icon2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "download button click");
                    UmengProxy.onEvent("MyFM_download");
                    ActivityHelper.toDownload(mContext);
                }
            });

            vh1.icon3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "favorite button click");
                    UmengProxy.onEvent("MyFM_like");
                    ActivityHelper.toFavoriteActivity((Activity) mContext);
                }
            });
            vh1.icon4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "publish button click");
                    UmengProxy.onEvent("MyFM_history");
                    ActivityHelper.toListenHistory((Activity) mContext);
                }
            });
            // The marker is made INVISIBLE rather than GONE, so it keeps its space and the icons
            // do not shift.
            if (SubscribeAction.getSubscribeUpate()) {
                vh1.iv_unread.setVisibility(View.VISIBLE);
            } else {
                vh1.iv_unread.setVisibility(View.INVISIBLE);
            }
            break;
        case SECTION_THREE:
            // Zero hides the count, and any other value is shown as is; for example, messageNumber
            // 5 shows "5".
            if (messageNumber == 0) {
                vh3.messageNum.setVisibility(View.INVISIBLE);
            } else {
                vh3.messageNum.setVisibility(View.VISIBLE);
                vh3.messageNum.setText(String.valueOf(messageNumber));
            }
            // 获取更新前内存里面缓存文件的好友数量
            int oldfiends = DictionaryUtils.getInstance().getInt(GetListenerActivity.FAMILIARFRIENDSNUM);
            // 获取更新后内存里面缓存文件的好友数量
            int newfriends = DictionaryUtils.getInstance().getInt(GetListenerActivity.FAMILIARFRIENDSNUMNEW);
            Log.d("chuntong", "oldfrineds=" + oldfiends + "newfriends=" + newfriends);
            // The badge shows how many friends were added since the stored baseline: old 4 and new
            // 7 shows "3", while an equal or smaller new value hides it.
            if (newfriends - oldfiends > 0) {
                vh3.friendsNum.setVisibility(View.VISIBLE);
                vh3.friendsNum.setText(String.valueOf(newfriends - oldfiends));
            } else {
                vh3.friendsNum.setVisibility(View.INVISIBLE);
            }
            vh3.shutdown.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "shutdown button click");
                    ActivityHelper.toExitTimer((Activity) mContext);
                }
            });

            vh3.upload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uploading needs a signed-in user; otherwise the login screen opens instead.
                    boolean userLogin =
                            AccountHelper.isLogined();
                    Log.d(TAG, "upload button click");
                    if (userLogin) {
                        ActivityHelper.toMyAudio((Activity) mContext);
                    } else {
                        ActivityHelper.login(mContext);
                    }
                }
            });
            vh3.message.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "message button click");
                    ActivityHelper.toMessage((Activity) mContext);
                    // Rebinds both rows, so the badges are read again.
                    notifyDataSetChanged();
                }
            });
            vh3.response.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityHelper.toFeedBack((Activity) mContext);
                    Log.d(TAG, "response button click");
                }
            });
            vh3.miguresponse.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ActivityHelper.toMiGu((Activity) mContext);
                    Log.d(TAG, "response button click");
                }
            });
            vh3.follow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean userLogin =
                            AccountHelper.isLogined();
                    if (userLogin) {
                        UmengProxy.onEvent("M_followed");
                        // Opens the follow list for the current user id, with the title and
                        // empty-state text passed here.
                        ActivityHelper.toFollowActivity((Activity) mContext,
                                AccountHelper.getUserId(), "我的关注", "您还没有关注任何人");
                    } else {
                        ActivityHelper.login(mContext);
                    }
                }
            });

            vh3.findFriends.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    boolean userLogin =
                            AccountHelper.isLogined();
                    if (userLogin) {
                        // Copying the new count into the baseline makes the difference computed in
                        // getView zero, so the notifyDataSetChanged that follows hides the friend
                        // badge.
                        int newfriends = DictionaryUtils.getInstance().getInt(GetListenerActivity.FAMILIARFRIENDSNUMNEW);
                        DictionaryUtils.getInstance().putInt(GetListenerActivity.FAMILIARFRIENDSNUM, newfriends);
                        notifyDataSetChanged();
                        UmengProxy.onEvent("M_findFriend");
                        ActivityHelper.toGetListener((Activity) mContext);

                    } else {
                        ActivityHelper.login(mContext);
                    }

                }
            });

            vh3.rlMiguDownload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Passes the plain Context, unlike most handlers here, which cast it to
                    // Activity.
                    ActivityHelper.toMiguDownload(mContext);
                }
            });
            break;
        }
        return convertView;
    }

    /**
     * The message badge is hidden the next time row 1 is bound.
     */
    public void clearMessageNumber() {
        messageNumber = 0;
    }

    /**
     * Adds num to the current count, and starting from zero the first branch gives the same
     * result: 0 then 3 gives 3, then 2 gives 5. Nothing here redraws, so the caller needs
     * notifyDataSetChanged for the badge to change.
     */
    public void updateMessageNumber(int num) {
        if (messageNumber == 0) {
            messageNumber = num;
        } else {
            messageNumber = messageNumber + num;
        }
    }

    /**
     * Holds row 0's child views; icon1 to icon4 are the subscribe, download, favorite and publish
     * buttons, and iv_unread is the update marker.
     */
    static class ViewHolder1 {
        ImageView icon1;
        ImageView icon2;
        ImageView icon3;
        ImageView icon4;
        ImageView iv_unread;
    }

    /**
     * Holds row 1's child views, looked up once in getView when the row is inflated.
     */
    static class ViewHolder3 {
        RelativeLayout shutdown;
        RelativeLayout upload;
        RelativeLayout message;
        RelativeLayout response;
        RelativeLayout miguresponse;
        TextView messageNum;
        TextView friendsNum;
        RelativeLayout follow;
        RelativeLayout findFriends;
        RelativeLayout rlMiguDownload;
    }
}
