/*
 * Shows a list of charts fetched through the music SDK and opens MiguActivity with the chart code
 * of the tapped row. onCreate builds the views in code, initializes the SDK, shows a blocking
 * dialog and starts InitThread, which waits three seconds, calls initCmmEnv and hands the
 * resulting Hashtable to UIHandler as message 0. UIHandler dismisses the dialog and reads the
 * result's code field: zero records the init flag in MiguPreferenceUtils and fetches the charts,
 * while any other code or a null result finishes the activity. Each chart fetch runs on its own
 * thread and posts the response to UIHandler for showChartList.
 */
package com.lanrivan.migumusiclist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmsc.cmmusic.common.MusicQueryInterface;
import com.cmsc.cmmusic.common.data.ChartInfo;
import com.cmsc.cmmusic.common.data.ChartListRsp;
import com.cmsc.cmmusic.init.InitCmmInterface;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiguListActivity extends Activity {

    private LinearLayout mMainLayout;
    private ListView mListView;
    private MiguListAdapter mAdapter;
    private ProgressDialog dialog;
    /**
     * Created on the main thread with the activity, so messages and runnables posted to it from
     * worker threads run on the UI thread.
     */
    private UIHandler mUIHandler = new UIHandler();
    private ProgressDialog mProgress = null;
    /**
     * Replaced by the response's list in showChartList; the item click listener reads rows from it
     * by position.
     */
    private List<ChartInfo> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        setContentView(mMainLayout);

        MiguPreferenceUtils.load(this);

        InitCmmInterface.initSDK(this);//初始化咪咕音乐SDK
        // Indeterminate and not cancelable; UIHandler dismisses it once initCmmEnv returns a
        // non-null result.
        dialog = ProgressDialog.show(MiguListActivity.this, null, "请稍候……", true, false);
        new InitThread().start();
        // Starts a chart fetch right away, in parallel with InitThread; a second fetch follows a
        // successful init.
        getMusiclistinfo();
    }

    private void initView() {
        mListView = new ListView(this);
        mListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        mListView.setDividerHeight(1);
        mListView.setDivider(getResources().getDrawable(MResource.getIdByName(this, "drawable", "migu_divider")));
        View division = new View(this);
        division.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        division.setBackgroundColor(Color.WHITE);

        mMainLayout = new LinearLayout(this);
        mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMainLayout.setOrientation(LinearLayout.VERTICAL);
        mMainLayout.addView(initTitleView());
        mMainLayout.addView(mListView);

    }

    private RelativeLayout initTitleView() {
        RelativeLayout titleLayout = new RelativeLayout(this);
        // Title bar 60dp tall, converted to pixels for this screen.
        titleLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(60)));
        Log.d("tag", "dip2px(60) = " + dip2px(60));
        titleLayout.setBackgroundColor(getResources().getColor(MResource.getIdByName(this, "color", "migu_title_bg")));

        TextView title = new TextView(this);
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        titleParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        title.setLayoutParams(titleParam);
        title.setText("咪咕专区");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);

        ImageView back = new ImageView(this);
        RelativeLayout.LayoutParams backParam = new RelativeLayout.LayoutParams(dip2px(45), RelativeLayout.LayoutParams.MATCH_PARENT);
        backParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        back.setLayoutParams(backParam);
        back.setPadding(dip2px(8), dip2px(15), 0, dip2px(15));
        Log.d("tag", "dip2px(10) = " + dip2px(10));
        back.setImageResource(MResource.getIdByName(this, "drawable", "migu_back"));
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onDestroy();
                finish();
            }
        });
        titleLayout.addView(title);
        titleLayout.addView(back);
        return titleLayout;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 60dp at density 1.5 gives 60 * 1.5 + 0.5 = 90.5, which
        // the cast truncates to 90.
        return (int) (dpValue * scale + 0.5f);
    }

    private void getMusiclistinfo() {
        new Thread() {
            @Override
            public void run() {
                // 调用咪咕音乐查询榜单信息
                final ChartListRsp chartListRsp = MusicQueryInterface.getChartInfo(MiguListActivity.this, 1, 30);
                // getChartInfo blocks, so it runs on this worker thread; the response, which may
                // be null, goes to the UI thread because showChartList touches views.
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showChartList(chartListRsp);
                    }
                });
            }
        }.start();
    }

    private void showChartList(ChartListRsp chartListRsp) {
        Log.d("tag", "getMusiclistinfo（） : chartListRsp=" + chartListRsp);
        // Only a non-null response whose result code equals "000000" fills the list; any other
        // code and a null response each show their own toast.
        if (null != chartListRsp && chartListRsp.getResCode().equals("000000")) {
            mList = chartListRsp.getChartInfos();
            mAdapter = new MiguListAdapter(this, mList);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (position >= 0) {
                        ChartInfo item = mList.get(position);
                        startActivity(MiguActivity.getIntent(MiguListActivity.this, item.getChartCode()));
                    }

                }
            });
            mAdapter.notifyDataSetChanged();

            Log.d("tag", "getMusiclistinfo : list.size() = " + mList.size());

        } else if (null != chartListRsp) {
            Log.d("tag", "chartListRsp : result = " +  chartListRsp.getResCode());
            Toast.makeText(MiguListActivity.this, "获取榜单信息失败" + chartListRsp.getResCode(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MiguListActivity.this, "获取榜单信息失败,获取空内容", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 重置咪咕音乐SDK初始状态
        MiguPreferenceUtils.setMiguInit(false);
    }

    /**
     * 初始化咪咕接口的线程方法
     */
    class InitThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Waits three seconds before initializing, with the blocking dialog still up.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Gives this thread a looper before the SDK call. Looper.loop below runs until the quit
            // posted just before it, so the thread then ends.
            Looper.prepare();
            // 初始化咪咕环境
            Hashtable<String, String> hashtable = InitCmmInterface
                    .initCmmEnv(MiguListActivity.this);
            // Hands the result, which may be null, to UIHandler as what 0, the only case it
            // handles.
            Message m = new Message();
            m.what = 0;
            m.obj = hashtable;
            mUIHandler.sendMessage(m);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
            Looper.loop();
        }
    }

    /**
     * UI消息处理handler
     */
    private class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    // 如果拿不到初始化返回值，则退出页面
                    if (msg.obj == null) {
                        Toast.makeText(MiguListActivity.this,
                                "咪咕初始化失败，请稍候再试！",
                                Toast.LENGTH_SHORT).show();
                        MiguListActivity.this.finish();
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // 取消进度条
                        hideProgressBar();
                        Log.d("tag", "migu sms init : " + msg.obj);
                        // 判断返回值是否合理
                        JSONObject json = null;
                        try {
                            // The result is first parsed from its toString text; if that text is
                            // not valid JSON, the Hashtable is wrapped directly as a JSONObject.
                            json = new JSONObject(msg.obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            json = new JSONObject((Hashtable<?, ?>) msg.obj);
                        }
                        // code == 0 为初始化成功，非0则失败
                        int code = json.optInt("code");
                        // optInt returns 0 when code is absent, so such a result also counts as
                        // success.
                        if (code == 0) {
                            Toast.makeText(MiguListActivity.this,
                                    "咪咕初始化成功！",
                                    Toast.LENGTH_SHORT).show();
                            // 记录咪咕初始化为true
                            MiguPreferenceUtils.setMiguInit(true);
                            // Fetches the charts again, now with the SDK initialized.
                            getMusiclistinfo();
                        } else {
                            // 退出页面，下次进来重新初始化
                            Toast.makeText(MiguListActivity.this,
                                    "咪咕初始化失败，请稍候再试！",
                                    Toast.LENGTH_SHORT).show();
                            MiguListActivity.this.finish();
                        }
                    }
                    break;


                default:
                    break;
            }
        }
    }

    /**
     * 显示加载进度对话框
     */
    void showProgressBar(final String msg) {
        // Posted to the UI thread so any thread can call it; it does nothing while a dialog is
        // already showing, so mProgress holds at most one.
        mUIHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mProgress == null) {
                    mProgress = new ProgressDialog(MiguListActivity.this);
                    mProgress.setMessage(msg);
                    mProgress.setIndeterminate(false);
                    mProgress.setCancelable(false);
                    mProgress.show();
                }
            }
        });
    }

    /**
     * 隐藏加载进度对话框
     */
    void hideProgressBar() {
        // Clearing mProgress lets a later showProgressBar create a new dialog.
        mUIHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mProgress != null) {
                    mProgress.dismiss();
                    mProgress = null;
                }
            }
        });
    }


}
