/*
 * Hosts the personal page list and keeps it in step with login and logout, the unread message
 * count, subscription changes and user-info events. The receivers and the event bus are registered
 * in onCreate and removed in onDestroy, so they follow the fragment instance rather than its view.
 * The host activity must implement IndicatorListener and be a MiniPlayBaseActivity. Its indicator
 * and mini player are wired to the list so that they hide while scrolling, and a blank footer as
 * tall as the mini player keeps the last row from ending up underneath it.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.tortemex.fhdt.activity.IndicatorListener;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.adapter.PagesListViewAdapter;
import com.tortemex.fhdt.view.PagesListView;
import com.tortemex.fhdthy.R;

import de.greenrobot.event.EventBus;

public class MineFragment extends Fragment{

    private PagesListView mListView;
    private PagesListViewAdapter mAdapter;
    private IndicatorListener mListener;
    private LoginBroadcast loginBroadcast;
    private MessageBroadcast messageBroadcast;
    private SubscribeUpdateReceiver readProgramReceiver;

    private View foot;  //listview 的foot

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        loginBroadcast = new LoginBroadcast();
        IntentFilter loginFilter = new IntentFilter("update_login_state");
        getActivity().registerReceiver(loginBroadcast, loginFilter);
        messageBroadcast=new MessageBroadcast();
        IntentFilter messageFilter = new IntentFilter("message_filter");
        getActivity().registerReceiver(messageBroadcast, messageFilter);
        readProgramReceiver=new SubscribeUpdateReceiver();
        IntentFilter readProgramFilter=new IntentFilter("action_update_mine_subscribe");
        getActivity().registerReceiver(readProgramReceiver,readProgramFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_mine, container, false);

        mListView=(PagesListView)v.findViewById(R.id.fragmeng_mine_listview);
        mAdapter = new PagesListViewAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // The header moves up by its own height minus 3 dp, so a 3 dp strip stays visible when it
        // is hidden; for example, a 48 px header with 3 dp at 2x density gives -48 + 6 = -42 px.
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
        int indicatorHeight = QuickReturnUtils.dp2px(getActivity(), 3);
        int headerTranslation = -headerHeight + indicatorHeight;
        ((MiniPlayBaseActivity)getActivity()).setScrollHideMiniPlayer(mListView,mListener.getIndicator(), headerTranslation);

        /*为listview添加尾部*/
        foot=inflater.inflate(R.layout.empty_foot,null);
        AbsListView.LayoutParams para ;
        para = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.height_of_mini_play)
        );
        // The footer is empty space as tall as the mini player, so the last real row can scroll
        // clear of the player overlay.
        foot.setLayoutParams(para);
        mListView.addFooterView(foot);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int headerHeight = getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
        int indicatorHeight = QuickReturnUtils.dp2px(getActivity(), 3);
        int headerTranslation = -headerHeight + indicatorHeight;
        // The header uses the same translation as in onCreateView, while the mini player moves
        // down by its full height so it leaves the screen completely.
        int footerTranslation = getResources().getDimensionPixelSize(R.dimen.height_of_mini_play);
        mListView.setHeaderView(mListener.getIndicator(), headerTranslation);
        mListView.setFooterView(((MiniPlayBaseActivity)getActivity()).getMiniPlayView(),footerTranslation);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here on attach, with a message
            // naming the activity, instead of failing later in onCreateView where mListener is
            // first used.
            mListener = (IndicatorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+ " must implement IndicatorListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Each receiver registered in onCreate is unregistered on the same activity; leaving one
        // registered would let it keep firing after the fragment is gone.
        getActivity().unregisterReceiver(loginBroadcast);
        getActivity().unregisterReceiver(messageBroadcast);
        getActivity().unregisterReceiver(readProgramReceiver);
        // The view may never have been created, which is why the list and the adapter are
        // null-checked before release.
        if (mListView!=null){
            mListView.release();
            mListView=null;
        }
        loginBroadcast = null;
        messageBroadcast = null;
        readProgramReceiver = null;

        mListener = null;
        foot = null;

        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }
    }

    /**
     * EventBus calls this on the main thread for String events; only the user-info update string
     * rebuilds the list, and any other string is ignored.
     */
    public void onEventMainThread(String simpleEvent) {
        if ("event_update_user_info".equals(simpleEvent)) {
            if (mListView!=null){
                mListView.initView();
            }
        }
    }

    /**
     * Redraws the rows when subscriptions change; the intent's contents are not read.
     */
    private class SubscribeUpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter!=null){
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private class MessageBroadcast extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter!=null){
                // A missing extra reads as 0, which clears the badge; any other value, negative
                // ones included, is passed on as the new count.
                int number=intent.getIntExtra("message_number", 0);
                if (number==0){
                    mAdapter.clearMessageNumber();
                }else {
                    mAdapter.updateMessageNumber(number);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private class LoginBroadcast extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The two flags are checked independently, so an intent with both set runs
            // loginSuccess and then logout.
            boolean loginstatus=intent.getBooleanExtra("login", false);
            if (loginstatus){
                mListView.loginSuccess();
            }

            boolean logoutstatus=intent.getBooleanExtra("logout", false);
            if (logoutstatus){
                mListView.logout();
            }
        }
    }
}
