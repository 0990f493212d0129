/*
 * Shows a feedback chat backed by the default conversation of the Umeng FeedbackAgent, with a
 * fixed welcome message as the list header. The conversation's reply list is the only data store:
 * ReplyAdapter reads it directly on every call, so each change is followed by
 * notifyDataSetChanged. Sending appends a user reply locally, refreshes the list and then calls
 * sync(). Pull-to-refresh also calls sync(). Only the developer-reply callback stops the refresh
 * spinner and scrolls to the newest row.
 */
package com.tortemex.fhdt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomFeedbackFragment extends Fragment {

    /**
     * ListView keeps one recycle pool per type, so getItemViewType must only return values below
     * this count (0 or 1).
     */
    private static final int VIEW_TYPE_COUNT = 2;
    private static final int VIEW_TYPE_USER = 0;
    private static final int VIEW_TYPE_DEV = 1;

    private ListView mListView;
    private Conversation mComversation;
    private ReplyAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private EditText inputEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_custom_feedback, container, false);
        initView(v);
        // The adapter is created after this line because every adapter method dereferences
        // mComversation.
        mComversation = new FeedbackAgent(getActivity()).getDefaultConversation();
        adapter = new ReplyAdapter();

        // Reuses the developer-reply layout with default text and the date hidden. As a header it
        // takes ListView position 0, so reply i shows at position i + 1.
        View welcomView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_fb_dev_reply, null);
        ((TextView) welcomView.findViewById(R.id.fb_reply_content)).setText(R.string.umeng_fb_reply_content_default);
        welcomView.findViewById(R.id.fb_reply_date).setVisibility(View.GONE);
        // Added before setAdapter, because older Android versions reject addHeaderView after an
        // adapter is set.
        mListView.addHeaderView(welcomView);

        mListView.setAdapter(adapter);
        sync();

        return v;
    }

    private void initView(View v) {
        mListView = (ListView) v.findViewById(R.id.fb_reply_list);
        Button sendBtn = (Button) v.findViewById(R.id.fb_send_btn);
        inputEdit = (EditText) v.findViewById(R.id.fb_send_content);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.fb_reply_refresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_red, R.color.swipe_refresh_yellow);

        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is read before the field is cleared, so the field is emptied even when
                // nothing is sent.
                String content = inputEdit.getText().toString();
                inputEdit.getEditableText().clear();
                if (!TextUtils.isEmpty(content)) {
                    // The reply is shown at once and then sent by sync().
                    mComversation.addUserReply(content);
                    adapter.notifyDataSetChanged();
                    scrollToBottom();
                    sync();
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sync();
            }
        });
    }

     private void sync() {
        // When there are no replies, the spinner is stopped and the list refreshed right away,
        // before the sync result comes in.
        if (mComversation.getReplyList().size() == 0) {
            mSwipeRefreshLayout.setRefreshing(false);
            adapter.notifyDataSetChanged();
            scrollToBottom();
        }
        // onSendUserReply does nothing, so the list only refreshes after a send when developer
        // replies arrive.
        mComversation.sync(new SyncListener() {
            @Override
            public void onSendUserReply(List<Reply> replyList) {
            }

            @Override
            public void onReceiveDevReply(List<Reply> replyList) {
                mSwipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
                scrollToBottom();
            }
        });
    }

    /**
     * Scrolling to getCount() reaches the last reply because the header shifts everything by one.
     * For example, 3 replies sit at positions 1 to 3, so it scrolls to 3. An empty list is
     * skipped.
     */
    private void scrollToBottom() {
        if (adapter.getCount() > 0) {
            mListView.smoothScrollToPosition(adapter.getCount());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class ReplyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mComversation.getReplyList().size();
        }

        @Override
        public Object getItem(int position) {
            return mComversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }

		@Override
        public int getItemViewType(int position) {
            // A type of "dev_reply" gives VIEW_TYPE_DEV. Any other value, including null, gives
            // VIEW_TYPE_USER.
            return "dev_reply".equals(((Reply) mComversation.getReplyList().get(position)).type) ? VIEW_TYPE_DEV : VIEW_TYPE_USER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Reply reply = ((Reply) mComversation.getReplyList().get(position));
            ViewHolder holder = null;
            // A recycled convertView always comes from the same type pool, so the layout is only
            // chosen when inflating a new row.
            if (convertView == null) {
               if("dev_reply".equals(reply.type)){
                   convertView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_fb_dev_reply, null);
               }else{
                   convertView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_fb_user_reply, null);
               }
                holder = new ViewHolder();
                holder.replyContent = (TextView) convertView.findViewById(R.id.fb_reply_content);
                holder.replyProgressBar = (ProgressBar) convertView.findViewById(R.id.fb_reply_progressBar);
                holder.replyStateFailed = (ImageView) convertView.findViewById(R.id.fb_reply_state_failed);
                holder.replyData = (TextView) convertView.findViewById(R.id.fb_reply_date);
                holder.icon = (RoundedImageView) convertView.findViewById(R.id.user_portrait);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.replyContent.setText(reply.content);
            // Status markers are set for user rows only: "not_sent" shows the failed icon and
            // "sending" shows the progress bar. Any other status hides both.
            if (!"dev_reply".equals(reply.type)) {
                if ("not_sent".equals(reply.status)) {
                    holder.replyStateFailed.setVisibility(View.VISIBLE);
                } else {
                    holder.replyStateFailed.setVisibility(View.GONE);
                }
                if ("sending".equals(reply.status)) {
                    holder.replyProgressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.replyProgressBar.setVisibility(View.GONE);
                }
            }

            // created_at is passed to Date as epoch milliseconds and formatted in the device's
            // time zone. A new formatter is built for each row.
            Date replyTime = new Date(reply.created_at);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            holder.replyData.setText(sdf.format(replyTime));
            holder.replyData.setVisibility(View.VISIBLE);

            if (!"dev_reply".equals(reply.type)) {
                // A user row shows the URL stored under "user_icon" when it is non-empty,
                // otherwise a bundled drawable. Developer rows always use their own drawable.
                String logo = DictionaryUtils.getInstance().getString("user_icon");
                if(!TextUtils.isEmpty(logo)){
                    Picasso.with(getActivity()).load(logo).into(holder.icon);
                }else{
                    Picasso.with(getActivity()).load(R.drawable.feedback_user).into(holder.icon);
                }
            } else {
                Picasso.with(getActivity()).load(R.drawable.feedback_fm).into(holder.icon);
            }

            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag, so findViewById runs once per inflated
         * row.
         */
        class ViewHolder {
            TextView replyContent;
            ProgressBar replyProgressBar;
            TextView replyData;
            ImageView replyStateFailed;
            RoundedImageView icon;
        }
    }

}
