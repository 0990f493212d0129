/*
 * Lists exit-timer choices from two resource arrays read by the same index (labels from
 * exit_string, times from exit_int) and lets the user set, change or cancel the shared ExitTimer.
 * Tapping the entry equal to the current exit time cancels the timer by setting -2; -1 asks for
 * exit when playback completes; any other value is set as a time in milliseconds. Only the row
 * matching ExitTimer's current value shows a check and the remaining time. An "exit_timer"
 * broadcast, registered in onCreate and unregistered in onDestroy, redraws the list each time it
 * arrives.
 */
package com.tortemex.fhdt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.ExitTimer;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

public class ExitTimerActivity extends MiniPlayBaseActivity implements AdapterView.OnItemClickListener{

    /**
     * Possible results of showPlayCompleteExit(); only AUDIO leads to the timer being set.
     */
    public final static int NO_AUDIO = 0;
    public final static int LIVE = 1;
    public final static int AUDIO = 2;

    /**
     * Parallel arrays: row i shows mExitString[i] and uses mExitTime[i]. length comes from the
     * label array, so exit_int needs at least that many entries.
     */
    private String[] mExitString;
    private int[] mExitTime;
    private int length;

    private LayoutInflater mInflater;
    private ExitBroadCast broadCast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit_timer);
        mInflater = LayoutInflater.from(this);
        mExitString = getResources().getStringArray(R.array.exit_string);
        mExitTime = getResources().getIntArray(R.array.exit_int);
        length = mExitString.length;

        initBackTopBar(R.string.title_activity_exit_timer);

        ListView mExitListView = (ListView) findViewById(R.id.exit_listview);
        mAdapter = new ExitAdapter();
        mExitListView.setAdapter(mAdapter);
        mExitListView.setOnItemClickListener(this);

        broadCast = new ExitBroadCast();
        IntentFilter filter = new IntentFilter("exit_timer");
        registerReceiver(broadCast, filter);
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(broadCast);
        super.onDestroy();
    }

    private ExitAdapter mAdapter;
    static class ViewHolder{
        TextView title;
        TextView remain;
        CheckBox checkBox;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long time = mExitTime[position];
        // Compared with the current exit time first, so tapping the selected row cancels the
        // timer, even for the -1 entry.
        if(time == ExitTimer.getInstance().getExitTime()){
            // -2 means no timer set
            ExitTimer.getInstance().setTime(-2L);
            ToastTool.showDefaultSuperToast(getApplicationContext(),"已取消定时关闭");
        }else if(time == -1L){
            // -1 means exit when playback completes
            int result = showPlayCompleteExit();
            if (result == AUDIO) {
                ExitTimer.getInstance().setTime(time);
                ActivityHelper.sendExitTimer();
                UmengProxy.onTimeoutTime(getString(R.string.exit_play));
                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.exit_play);
            } else if (result == LIVE) {
                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.exit_play_live);
            } else {
                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.exit_play_no);
            }

        }else {
            ExitTimer.getInstance().setTime(time);
            // Milliseconds are converted to whole minutes for the exit_toast format; for example,
            // 1800000 gives 30.
            String toast = getString(R.string.exit_toast,time/1000/60);
            UmengProxy.onTimeoutTime(time + "分钟");
            ToastTool.showDefaultSuperToast(getApplicationContext(),toast);
        }
        // Redraws every row, so the check moves to the new choice or disappears.
        mAdapter.notifyDataSetChanged();
    }

    class ExitAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the exit time itself; getItem returns null and is not used for lookup.
            return mExitTime[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // Inflated with a null parent the first time; afterwards the ViewHolder in the
                // view tag is reused.
                convertView = mInflater.inflate(R.layout.adapter_exit_timer, null);
                vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.timer_text);
                vh.remain = (TextView) convertView.findViewById(R.id.timer_remain);
                vh.checkBox = (CheckBox) convertView.findViewById(R.id.timer_checkbox);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.title.setText(mExitString[position]);
            // -2 means no timer is set, so every row hides its check and remaining time.
            if(ExitTimer.getInstance().getExitTime() == -2L){//之前未设置定时关闭
                vh.checkBox.setVisibility(View.GONE);
                vh.remain.setText("");
                vh.remain.setVisibility(View.GONE);
            }else {//之前设置了定时关闭
                if(ExitTimer.getInstance().getExitTime()  == mExitTime[position]){
                    vh.checkBox.setVisibility(View.VISIBLE);
                    vh.checkBox.setChecked(true);
                    // The countdown is shown only while it is positive, truncated to int and
                    // formatted by TimeUtil.
                    if(ExitTimer.getInstance().getRemainTime() > 0){
                        vh.remain.setVisibility(View.VISIBLE);
                        vh.remain.setText(TimeUtil.convertTimeToPlayerShow((int) ExitTimer.getInstance().getRemainTime()));
                    }else{
                        vh.remain.setVisibility(View.GONE);
                        vh.remain.setText("");
                    }
                }else{
                    vh.checkBox.setVisibility(View.GONE);
                    vh.checkBox.setChecked(false);
                    vh.remain.setVisibility(View.GONE);
                    vh.remain.setText("");
                }
            }
            return convertView;
        }
    }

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

    /**
     * Each "exit_timer" broadcast redraws the rows, so the check marks and remaining time follow
     * ExitTimer.
     */
    private class ExitBroadCast extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            mAdapter.notifyDataSetChanged();
        }
    }

}
