/*
 * Shows a screen of payment buttons, each opening BookMiguDetailActivity with its own fixed set of
 * five strings. Before any purchase, onCreate calls the SDK's initSDK and initCheck in that order.
 * When the stored init flag is false, it also shows a blocking dialog and starts InitMiguThread,
 * which calls initCmmEnv off the main thread. The thread hands the resulting Hashtable to
 * UIHandler as message 0. UIHandler dismisses the dialog and either records success in
 * MiguPreferenceUtils or shows a toast and closes the screen. onDestroy clears that flag and calls
 * exitApp, so each new instance repeats the environment setup.
 */
package com.tortemex.fhdt.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.cmsc.cmmusic.init.InitCmmInterface;
import com.lanrivan.migumusiclist.MiguPreferenceUtils;
import com.tortemex.fhdt.DebugLog;
import com.tortemex.fhdthy.R;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class BookMiguPayActivity extends BookMiguBaseActivity implements View.OnClickListener {
    /**
     * Created while the activity is constructed on the main thread, so handleMessage and every
     * Runnable posted through it run on the UI thread. This is why the worker thread and
     * showProgressBar can touch views safely through it.
     */
    private UIHandler mUIHandler = new UIHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migu_pay_list);
        initView();
        MiguPreferenceUtils.load(this);
        //第一步:执行初始化接口
        InitCmmInterface.initSDK(this);
        //第二步:执行应用检测
        String initResultStr = InitCmmInterface.initCheck(this);
        // parseInt throws NumberFormatException if initCheck returns a non-numeric string, so
        // initCheck must finish before this line. The parsed value is only logged and does not
        // affect the flow.
        int result = Integer.parseInt(initResultStr);
        DebugLog.v(TAG, "result:" + result);

        //第三步:尚未初始化时，在后台线程初始化咪咕环境
        if (!MiguPreferenceUtils.getMiguInit()) {
            // The dialog is indeterminate and not cancelable, so the user waits until UIHandler
            // dismisses it after the background init reports back.
            dialog = ProgressDialog.show(this, null, "请稍候……", true, false);
            new Thread(new InitMiguThread()).start();
        }

    }

    @Override
    protected void onDestroy() {
        // Clearing the flag here means the next creation of this screen runs initCmmEnv again, and
        // exitApp releases what initSDK set up.
        MiguPreferenceUtils.setMiguInit(false);
        InitCmmInterface.exitApp(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls exitApp before finish; onDestroy then runs and calls exitApp a second time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InitCmmInterface.exitApp(this);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        findViewById(R.id.book_detail_back).setOnClickListener(this);
        findViewById(R.id.migu_pay_001).setOnClickListener(this);
        findViewById(R.id.migu_pay_01).setOnClickListener(this);
        findViewById(R.id.migu_pay_1).setOnClickListener(this);
        findViewById(R.id.migu_pay_2).setOnClickListener(this);
        findViewById(R.id.migu_pay_4).setOnClickListener(this);
        findViewById(R.id.migu_pay_5).setOnClickListener(this);
        findViewById(R.id.migu_pay_6).setOnClickListener(this);
        findViewById(R.id.migu_pay_8).setOnClickListener(this);
        findViewById(R.id.migu_pay_10).setOnClickListener(this);
        findViewById(R.id.migu_pay_15).setOnClickListener(this);
        findViewById(R.id.migu_pay_18).setOnClickListener(this);
        findViewById(R.id.migu_pay_20).setOnClickListener(this);
        findViewById(R.id.migu_pay_25).setOnClickListener(this);
        findViewById(R.id.migu_pay_30).setOnClickListener(this);
        findViewById(R.id.migu_paya_10).setOnClickListener(this);
        findViewById(R.id.migu_paya_15).setOnClickListener(this);
        findViewById(R.id.migu_paya_20).setOnClickListener(this);
        findViewById(R.id.migu_paya_25).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Each payment branch passes five literal strings, whose meaning is defined by
        // BookMiguDetailActivity.getIntent. The migu_paya_ buttons differ from migu_pay_ ones in
        // their second and fourth values and use longer final codes. Adding a button needs both a
        // listener in initView and a branch here.
        if (v.getId() == R.id.book_detail_back) {
            finish();
        } else if (v.getId() == R.id.migu_pay_001) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "0.01", "1", "2", "1", "69549201001K"));
        } else if (v.getId() == R.id.migu_pay_01) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "0.1", "10", "3", "10", "69549201002K"));
        } else if (v.getId() == R.id.migu_pay_1) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "1", "1", "0", "1", "69549201003K"));
        } else if (v.getId() == R.id.migu_pay_2) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "2", "2", "0", "2", "69549201004K"));
        } else if (v.getId() == R.id.migu_pay_4) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "4", "4", "0", "4", "69549201005K"));
        } else if (v.getId() == R.id.migu_pay_5) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "5", "5", "0", "5", "69549201006K"));
        } else if (v.getId() == R.id.migu_pay_6) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "6", "6", "0", "6", "69549201007K"));
        } else if (v.getId() == R.id.migu_pay_8) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "8", "8", "0", "8", "69549201008K"));
        } else if (v.getId() == R.id.migu_pay_10) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "10", "10", "0", "10", "69549201009K"));
        } else if (v.getId() == R.id.migu_pay_15) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "15", "15", "0", "15", "69549201010K"));
        } else if (v.getId() == R.id.migu_pay_18) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "18", "18", "0", "18", "69549201011K"));
        } else if (v.getId() == R.id.migu_pay_20) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "20", "20", "0", "20", "69549201012K"));
        } else if (v.getId() == R.id.migu_pay_25) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "25", "25", "0", "25", "69549201013K"));
        } else if (v.getId() == R.id.migu_pay_30) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "30", "30", "0", "30", "69549201014K"));
        } else if (v.getId() == R.id.migu_paya_10) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "10", "1000", "1", "15", "698039020020006676"));
        } else if (v.getId() == R.id.migu_paya_15) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "15", "1500", "1", "20", "698039020020006628"));
        } else if (v.getId() == R.id.migu_paya_20) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "20", "2000", "1", "25", "698039020020005125"));
        } else if (v.getId() == R.id.migu_paya_25) {
            startActivity(BookMiguDetailActivity.getIntent(getBaseContext(), "25", "2500", "1", "30", "698039020020007189"));
        }
    }

    private ProgressDialog mProgress = null;

    /**
     * Safe to call from any thread because the work is posted to mUIHandler. If a dialog already
     * exists, the call does nothing, so the first message shown stays until hideProgressBar runs.
     */
    void showProgressBar(final String msg) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgress == null) {
                    mProgress = new ProgressDialog(BookMiguPayActivity.this);
                    mProgress.setMessage(msg);
                    mProgress.setIndeterminate(false);
                    mProgress.setCancelable(false);
                    mProgress.show();
                }
            }
        });
    }

    /**
     * Dismisses and nulls mProgress on the UI thread, so a later showProgressBar builds a fresh
     * dialog.
     */
    void hideProgressBar() {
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

    /**
     * Runs the slow SDK environment setup on a worker thread. It waits 3000 ms first and then
     * prepares a Looper for this thread. After initCmmEnv it posts a quit to that Looper before
     * calling Looper.loop(). Messages already queued during initCmmEnv are therefore handled, then
     * the loop returns and the thread ends.
     */
    class InitMiguThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                sleep(3000);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged; initialization still proceeds.
                e.printStackTrace();
            }
            Looper.prepare();
            Hashtable<String, String> initResult = InitCmmInterface.initCmmEnv(BookMiguPayActivity.this);
            Message message = new Message();
            message.what = 0;
            message.obj = initResult;
            // The Hashtable travels as message.obj; a null result makes UIHandler take its failure
            // branch.
            mUIHandler.sendMessage(message);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
            Looper.loop();
        }
    }

    private ProgressDialog dialog;


    private class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // A null result from initCmmEnv shows the failure toast and closes the screen.
                    if (msg.obj == null) {
                        Toast.makeText(BookMiguPayActivity.this, "咪咕初始化失败，请稍候再试！", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        hideProgressBar();
                        DebugLog.v(TAG, "migu sms init : " + msg.obj);
                        JSONObject json = null;
                        try {
                            // On a JSONException json stays null, so code becomes -1 and the
                            // failure branch runs.
                            json = new JSONObject(msg.obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optInt returns 0 when "code" is absent, so a result without that key
                        // counts as success. For example, {"code":5} also succeeds, while
                        // {"code":3} shows the failure toast and finishes.
                        int code = json != null ? json.optInt("code") : -1;
                        if (code == 0 || code == 5) {
                            Toast.makeText(BookMiguPayActivity.this, "咪咕初始化成功！", Toast.LENGTH_SHORT).show();
                            MiguPreferenceUtils.setMiguInit(true);
                        } else {
                            Toast.makeText(BookMiguPayActivity.this, "咪咕初始化失败，请稍候再试！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    break;
            }
        }
    }
}
