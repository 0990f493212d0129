/*
 * Shows the signed-in user's server messages in a paged list, with one local entry from string
 * resources kept in the list. onGet, onRefresh and onGetMore set eventType and page, then call
 * getData. The Volley listener parses the reply, fills mMessage (the list the adapter draws from)
 * and posts the outcome to a weakly held handler. The handler switches the progress view and list,
 * rolls back a failed page, or starts a token refresh whose result returns through onComplete and
 * repeats the request.
 */
package com.tortemex.fhdt.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.Message.MessageDb;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.adapter.MyBaseAdapter;
import com.tortemex.fhdt.model.MyMessage;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.MessageResponse;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.util.CustomLinkMovementMethod;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.quanqi.circularprogress.CircularProgressView;

public class MessageActivity extends MiniPlayBaseActivity implements LoadMoreListView.OnLoadMoreListener, RequestTool.TokenRefreshListener {
    private static final String TAG = "MessageActivity";

    private CircularProgressView mProgress;
    private LayoutInflater mInflater;
    private LoadMoreListView mListView;
    private MessageAdapter mMessageAdapter;
    private ArrayList<MyMessage> mMessage;
    /**
     * One of "get", "refresh" or "more": it decides whether the progress view covers the list,
     * whether setData replaces or appends, and whether a failure rolls page back.
     */
    private String eventType = "get";
    private int page = 1;
    /**
     * Stays -1 until the first parsed reply with a non-null list sets it from response.count;
     * onLoadMore compares it with the list size.
     */
    private int total = -1;
    /**
     * Holds the activity only weakly; onDestroy drops its pending messages.
     */
    private final MessageActivityHandler mNetworkHandler = new MessageActivityHandler(this);


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        initBackTopBar(R.string.title_activity_message);


        mMessage = new ArrayList<MyMessage>();
        mListView = (LoadMoreListView) findViewById(R.id.message_listview);
        mProgress = (CircularProgressView) findViewById(R.id.message_progress);

        mMessageAdapter = new MessageAdapter(mMessage, this);
        mListView.setAdapter(mMessageAdapter);
        mListView.setOnLoadMoreListener(this);

        mInflater = LayoutInflater.from(this);
        onGet();
    }

    /**
     * Resets only the page number; the old items stay on screen until setData replaces them when
     * the reply arrives.
     */
    public void clear() {
        page = 1;
    }

    public void onGet() {
        eventType = "get";
        clear();
        getData();
    }

    public void onRefresh() {
        eventType = "refresh";
        clear();
        getData();
    }

    public void onGetMore() {
        eventType = "more";
        // Incremented before the request is sent; onLoadFailed decrements it when a "more" request
        // fails, so the next attempt asks for the same page.
        page++;
        getData();

    }

    @Override
    public void onLoadMore() {
        // mMessage also holds the local entry from addDefaultMessage, so its size is one more than
        // the server items loaded. Example: total 20 with 19 server items gives a size of 20, so
        // one more page is requested.
        if (total > mMessage.size() - 1) {
            onGetMore();
        } else {
            mListView.setNoMoreToLoad();
        }
    }


    public void getData() {
        // Only the first load hides the list behind the progress view; refresh and load-more keep
        // the current rows visible.
        if (eventType.equals("get")) {
            mProgress.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }

        // Computed once per request and captured as final for the request call below.
        final String startTime = String.valueOf(TimeUtil.getStartTime());


        final Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);
                MessageResponse temp = null;
                if (!TextUtils.isEmpty(response)) {
                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    // Code 0 is success; any other code either starts a token refresh when
                    // shouldRefreshToken accepts it, or counts as a failure.
                    if (br != null && br.getCode() == 0) {
                        temp = JsonTool.parseObject(br.getData().toString(), MessageResponse.class);
                        // The message push notification is cancelled on any code-0 reply, even if
                        // the data below fails to parse.
                        NotificationManager manager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                        manager.cancel(Const.MY_MESSAGE_PUSH_NOTIFICATION_ID);
                        if (temp != null) {
                            // 如果请求成功，则更新首页消息数字为0
                            Intent intent = new Intent("message_filter");
                            intent.putExtra("message_number", 0);
                            sendBroadcast(intent);
                            // Stores the server's count for this user; temp.count must be an
                            // integer string for Integer.valueOf to succeed.
                            MessageDb.updateUserMessageCount(AccountHelper.getUserId(), Integer.valueOf(temp.count));
                            // setData runs here, before the success message is posted, so the rows
                            // are already in place when showListView runs on the handler.
                            setData(temp);
                            mNetworkHandler.sendEmptyMessage(Const.GET_DATA_SUCCESS);
                            // Returning keeps a successful reply from falling through to the
                            // failure message below.
                            return;
                        }
                        mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                    } else if (br != null && RequestTool.shouldRefreshToken(br.getCode())) {
                        mNetworkHandler.sendEmptyMessage(Const.TOKEN_WRONG);
                    } else {
                        mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                    }
                } else {
                    mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors call onLoadFailed directly instead of going through the handler,
                // and show a toast built from the VolleyError.
                onLoadFailed();
                ToastTool.showNetworkError(error);
            }
        };
        RequestTool.getMessage(listener, errorListener, TAG, startTime, String.valueOf(page));
    }

    /**
     * For "get" the progress view is swapped for the list; for "more" the list's load-more state
     * is ended; "refresh" changes nothing here.
     */
    private void showListView() {
        if (eventType.equals("get")) {
            mProgress.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }

        if (eventType.equals("more")) {
            mListView.onLoadMoreComplete();
        }
    }

    private void onLoadFailed() {
        if (eventType.equals("more")) {
            page--;
        }
        showListView();
    }


    /**
     * With a null list nothing changes, not even total; "get" and "refresh" replace the rows and
     * add the local entry at the end, while "more" only appends the new page.
     */
    private void setData(final MessageResponse response) {
        if (response.list != null) {
            total = Integer.parseInt(response.count);
            if (eventType.equals("refresh") || eventType.equals("get")) {
                mMessage.clear();
                mMessage.addAll(response.list);
                addDefaultMessage();
                mMessageAdapter.notifyDataSetChanged();
            } else {
                mMessage.addAll(response.list);
                mMessageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The local entry takes the creation time of the current last item, or TimeUtil.getStartTime()
     * when the list is empty, so getView can parse it like a server time.
     */
    private void addDefaultMessage() {
        MyMessage myMessage = new MyMessage();
        myMessage.setUserName(getString(R.string.message_user_name));
        myMessage.setMsgContent(getString(R.string.message_default));
        String time;
        if (mMessage.size() > 0) {
            time = mMessage.get(mMessage.size() - 1).getCreateTime();
        } else {
            time = String.valueOf(TimeUtil.getStartTime());
        }
        myMessage.setCreateTime(time);
        // 将这一部分添加到集合的最后一条
        mMessage.add(myMessage);
    }

    class MessageAdapter extends MyBaseAdapter<MyMessage> {

        public MessageAdapter(ArrayList<MyMessage> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            ViewHolder hold = null;
            if (convert == null) {
                hold = new ViewHolder();
                convert = mInflater.inflate(R.layout.adapter_message, null);
                hold.icon = (ImageView) convert.findViewById(R.id.adapter_message_iv);
                hold.name = (TextView) convert.findViewById(R.id.adapter_message_name);
                hold.content = (TextView) convert.findViewById(R.id.adapter_message_content);
                hold.time = (TextView) convert.findViewById(R.id.adapter_message_time);
                convert.setTag(hold);
            } else {
                hold = (ViewHolder) convert.getTag();
            }
            MyMessage message = mMessage.get(position);
            if (TextUtils.isEmpty(message.getHeadImgBig())) {
                hold.icon.setImageResource(R.drawable.fm_xiaomi);
            } else {
                Picasso.with(MessageActivity.this).load(message.getHeadImgBig()).into(hold.icon);
            }
            hold.name.setText(message.getUserName());
            // Message content is HTML, and the custom movement method lets links inside it respond
            // to taps.
            hold.content.setText(Html.fromHtml(message.getMsgContent()));
            hold.content.setMovementMethod(CustomLinkMovementMethod.getInstance());
            // createTime must be a numeric string for Long.parseLong, which holds for both server
            // items and the local entry.
            hold.time.setText(TimeUtil.friendlyTime(Long.parseLong(message.getCreateTime())));
            return convert;
        }
    }

    static class ViewHolder {
        ImageView icon;
        TextView name;
        TextView content;
        TextView time;
    }

    @Override
    public void onComplete(boolean isSuccess) {
        if (isSuccess) {
            if (eventType.equals("get")) {
                onGet();
            } else {
                if (eventType.equals("more")) {
                    mListView.onLoadMoreComplete();
                }
                onRefresh();
            }
        } else {
            onLoadFailed();
        }

    }

    private static class MessageActivityHandler extends WeakHandler<MessageActivity> {

        public MessageActivityHandler(MessageActivity messageActivity) {
            super(messageActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected getOwner returns null and the message is
            // ignored.
            final MessageActivity mMessageActivity = getOwner();
            if (mMessageActivity != null) {
                switch (msg.what) {
                    case Const.GET_DATA_FAIL:
                        mMessageActivity.onLoadFailed();
                        ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        break;
                    case Const.GET_DATA_SUCCESS:
                        mMessageActivity.showListView();
                        break;
                    case Const.TOKEN_WRONG:
                        // The activity is passed as the TokenRefreshListener, so the result
                        // returns through onComplete.
                        RequestTool.refreshToken(mMessageActivity);
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all pending messages keeps queued results from reaching a destroyed activity.
        mNetworkHandler.removeCallbacksAndMessages(null);
    }
}
