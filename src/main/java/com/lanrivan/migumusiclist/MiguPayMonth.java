/*
 * Shows a confirmation screen for a music-service order, fills the price text from Intent extras
 * and places the order through the cmmusic SDK. onCreate initializes the SDK, shows a blocking
 * progress dialog and starts InitThread. InitThread waits three seconds, calls initCmmEnv on its
 * own Looper thread and sends the result to UIHandler. UIHandler dismisses the dialog, then keeps
 * or finishes the screen based on the JSON "code". Tapping confirm asks again in an AlertDialog,
 * then detail_type picks a monthly order ("1") or a one-time order (anything else), and each order
 * callback turns the SDK result code into a toast and a result dialog.
 */
package com.lanrivan.migumusiclist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cmsc.cmmusic.common.CMMusicCallback;
import com.cmsc.cmmusic.common.CPManagerInterface;
import com.cmsc.cmmusic.common.ExclusiveManagerInterface;
import com.cmsc.cmmusic.common.data.OrderResult;
import com.cmsc.cmmusic.init.InitCmmInterface;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class MiguPayMonth extends Activity {
    /**
     * Extra keys shared by the getIntent builders and onCreate; a key a builder does not set reads
     * back as null.
     */
    private static final String KEY_MONEY = "key_money";
    private static final String KEY_BOOK = "key_book";
    private static final String KEY_TYPE = "key_type";
    private static final String KEY_MUSIC = "key_music";
    private static final String KEY_VACCODE = "key_vaccode";
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted here run
     * on the UI thread; the monthly order callbacks use it to show their dialogs.
     */
    private Handler mHandler = new Handler();
    private ProgressDialog mProgress = null;
    /**
     * Also bound to the main Looper; InitThread sends its result here, and the progress-bar
     * helpers post through it.
     */
    private UIHandler mUIHandler = new UIHandler();
    /**
     * The "please wait" dialog from onCreate, dismissed by UIHandler once InitThread reports.
     */
    private ProgressDialog dialog;

    private String detail_music;
    private String detail_money;
    private String detail_book;
    private String detail_type;
    private String pay_vaccode;
    /**
     * Carries only the vaccode, so money and type stay null and initView leaves the detail text as
     * the layout set it.
     */
    public static Intent getIntent(Context context, String vaccode) {
        Intent intent = new Intent(context, MiguPayMonth.class);
        intent.putExtra(KEY_VACCODE, vaccode);
        return intent;
    }


    /**
     * Carries every extra that initView and the order methods read: type "1" gives the monthly
     * text and openCPMonth(), "0" the one-time text.
     */
    public static Intent getIntent(Context context, String vaccode, String money, String type) {
        Intent intent = new Intent(context, MiguPayMonth.class);
        intent.putExtra(KEY_VACCODE, vaccode);
        intent.putExtra(KEY_MONEY, money);
        intent.putExtra(KEY_TYPE, type);
        return intent;
    }


    /**
     * Sets no vaccode extra, and onCreate finishes the activity whenever that extra is empty.
     */
    public static Intent getIntent(Context context, String money, String book,String type,String music) {
        Intent intent = new Intent(context, MiguPayMonth.class);
        intent.putExtra(KEY_MONEY, money);
        intent.putExtra(KEY_BOOK, book);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_MUSIC, music);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this,"layout","migu_pay_detail_month"));


        InitCmmInterface.initSDK(this);        //软件初始化

        MiguPreferenceUtils.load(this);
        // Indeterminate and not cancelable, so the user waits until UIHandler handles InitThread's
        // message.
        dialog = ProgressDialog.show(this, null, "请稍候……", true, false);
        // InitThread is a Thread but is handed to a new Thread as a Runnable; only its run() body
        // is used.
        InitThread initThread = new InitThread();
        new Thread(initThread).start();

         // Every getIntent builder puts at least one extra, so getExtras() has a Bundle for
         // Intents built through them.
         detail_money = getIntent().getExtras().getString(KEY_MONEY);
         detail_book = getIntent().getExtras().getString(KEY_BOOK);
         detail_type = getIntent().getExtras().getString(KEY_TYPE);
         detail_music = getIntent().getExtras().getString(KEY_MUSIC);
        pay_vaccode = getIntent().getExtras().getString(KEY_VACCODE);
        // No order can be placed without a vaccode, so the screen closes; the init thread and wait
        // dialog were already started above.
        if (TextUtils.isEmpty(pay_vaccode)) {
            finish();
            return;
        }
        initView();
    }

    private void  initView(){
        this.findViewById(MResource.getIdByName(this,"id","book_detail_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView view = (TextView) this.findViewById(MResource.getIdByName(MiguPayMonth.this,"id","migu_book_title"));
        TextView tv_book = (TextView) this.findViewById(MResource.getIdByName(MiguPayMonth.this,"id","migu_book_detail"));
        // "0" shows the fee as one-time, "1" as per month; any other type, including null, leaves
        // the text unchanged.
        if ("0".equals(detail_type)){
            tv_book.setText("您将订购中国移动咪咕音乐提供的“凤凰音乐绝配恋爱”会员业务，资费"+detail_money+"元。\n" +
                    "客服电话01055550100，订阅成为会员可获赠300张VIP畅聊卡，与15名用户永久畅聊。");
        }else if ("1".equals(detail_type)){
            tv_book.setText("您将订购中国移动咪咕音乐提供的“凤凰音乐绝配恋爱”会员业务，资费"+detail_money+"元/月。\n" +
                    "客服电话01055550100，订阅成为会员可获赠300张VIP畅聊卡，与15名用户永久畅聊。");

        }

        this.findViewById(MResource.getIdByName(MiguPayMonth.this,"id","migu_book_sure")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensurePay();
            }
        });

    }


    /**
     * On confirm, type "1" goes to openCPMonth() and every other value, including null, goes to
     * openEMOnce(); cancel just closes the dialog.
     */
    private void ensurePay() {

        mHandler.post( new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MiguPayMonth.this).setTitle("确认订购").setMessage("您确定要订购该业务吗？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ("1".equals(detail_type)){
                            openCPMonth();
                        }else{
                            openEMOnce();
                        }

                    }
                }).setNegativeButton("取消", null).show();
            }
        });

    }

    /**
     * Orders monthly for pay_vaccode; the result handling is posted to mHandler so the toast and
     * dialog run on the main thread.
     */
    private void openCPMonth ()
    {
        CPManagerInterface.openCPMonth(this, pay_vaccode + "","123456", new CMMusicCallback<OrderResult>() {
            @Override
            public void operationResult(OrderResult orderResult)
            {
                // A null result is ignored, so the user sees no toast or dialog.
                if (orderResult != null) {
                    Log.d("tag", "openCPMonth : result = " + orderResult.toString());
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            OrderResult result = orderResult;
                            MiguToastUtil.showToast(getBaseContext(), "rescode==" + result.getResCode() + ",message="
                                    + result.getResMsg());
                            // "0" and "000000" both count as success and show the same dialog,
                            // "2000" means already subscribed, and anything else, including a null
                            // code, shows failure; e.g. code "2000" with money "6" gives title
                            // "6元包月" and the already-subscribed message.
                            if (result.getResCode() != null && result.getResCode().equals("0")) {
                                new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元包月").setMessage("包月订购成功，您可以随意的下载当前列表页中的歌曲！谢谢您的使用！").setPositiveButton("确认", null).show();
                            } else if (result.getResCode() != null && result.getResCode().equals("000000")){
                                new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元包月").setMessage("包月订购成功，您可以随意的下载当前列表页中的歌曲！谢谢您的使用！").setPositiveButton("确认", null).show();
                            }else if (result.getResCode() != null && result.getResCode().equals("2000")){
                                new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元包月").setMessage("您已开通包月业务，请勿重复操作！").setPositiveButton("确认", null).show();
                            }else
                            {
                                new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元包月").setMessage("包月订购失败，请稍候再试！").setPositiveButton("确认", null).show();
                            }

                        }
                    });

                }


            }
        });

    }


    /**
     * Same confirmation flow as ensurePay, but the vaccode comes in as an argument and confirm
     * always leads to the monthly overload below.
     */
    private void openMiguPay(final String vaccode) {

        mHandler.post( new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MiguPayMonth.this).setTitle("确认订购").setMessage("您确定要订购该业务吗？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openCPMonth(vaccode);
                    }
                }).setNegativeButton("取消", null).show();
            }
        });

    }
    private void openCPMonth (final String vaccode)
    {
        // Calls openCpMonth with an extra empty string between vaccode and "123456"; result codes
        // map to dialogs exactly as in openCPMonth().
        CPManagerInterface.openCpMonth(this, vaccode + "","","123456", new CMMusicCallback<OrderResult>() {
            @Override
            public void operationResult(OrderResult orderResult)
            {
                if (orderResult != null) {
                    Log.d("tag", "openCPMonth : result = " + orderResult.toString());
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            OrderResult result = orderResult;
                            MiguToastUtil.showToast(getBaseContext(), "rescode==" + result.getResCode() + ",message="
                                    + result.getResMsg());
                            if (result.getResCode() != null && result.getResCode().equals("0")) {
                                new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元包月").setMessage("包月订购成功，您可以随意的下载当前列表页中的歌曲！谢谢您的使用！").setPositiveButton("确认", null).show();
                            } else if (result.getResCode() != null && result.getResCode().equals("000000")){
                                new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元包月").setMessage("包月订购成功，您可以随意的下载当前列表页中的歌曲！谢谢您的使用！").setPositiveButton("确认", null).show();
                            }else if (result.getResCode() != null && result.getResCode().equals("2000")){
                                new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元包月").setMessage("您已开通包月业务，请勿重复操作！").setPositiveButton("确认", null).show();
                            }else
                            {
                                new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元包月").setMessage("包月订购失败，请稍候再试！").setPositiveButton("确认", null).show();
                            }

                        }
                    });

                }


            }
        });

    }

    /**
     * One-time order for pay_vaccode; unlike the monthly methods, the result is handled directly
     * in the callback without posting to mHandler.
     */
    private void openEMOnce()
    {
        ExclusiveManagerInterface.exclusiveOnce(this,  pay_vaccode + "","", new CMMusicCallback<OrderResult>() {

            @Override
            public void operationResult(OrderResult orderResult)
            {
                if (orderResult != null) {
                    Log.d("tag", "openCPMonth : result = " + orderResult.toString());
                    OrderResult result = orderResult;
                    MiguToastUtil.showToast(getBaseContext(), "rescode==" + result.getResCode() + ",message="
                            + result.getResMsg());
                    // Here only "000000" counts as success, so "0" falls to the failure branch;
                    // success shows the dialog and then repeats the toast.
                    if (result.getResCode() != null && result.getResCode().equals("000000")) {
                        new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元").setMessage("按次订购成功，您可以随意的下载当前列表页中的歌曲！谢谢您的使用！").setPositiveButton("确认", null).show();
                        MiguToastUtil.showToast(getBaseContext(), "rescode==" + result.getResCode() + ",message="
                                + result.getResMsg());
                    }else if (result.getResCode() != null && result.getResCode().equals("2000")){
                        new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元").setMessage("您已开通按次订购业务！").setPositiveButton("确认", null).show();
                    }else
                    {
                        new AlertDialog.Builder(MiguPayMonth.this).setTitle(detail_money+"元").setMessage("按次订购失败，请稍候再试！").setPositiveButton("确认", null).show();
                    }
                }

            }
        });
    }

    /**
     * Builds a dialog only when none is showing, so repeated calls keep the first message;
     * hideProgressBar() clears the field so a later call can create a new one.
     */
    void showProgressBar(final String msg) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgress == null) {
                    mProgress = new ProgressDialog(MiguPayMonth.this);
                    mProgress.setMessage(msg);
                    mProgress.setIndeterminate(false);
                    mProgress.setCancelable(false);
                    mProgress.show();
                }
            }
        });
    }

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared init flag when this screen is destroyed.
        MiguPreferenceUtils.setMiguInit(false);
    }


    /**
     * Handles only what == 0, which InitThread sends with the initCmmEnv result table; any other
     * what is ignored.
     */
    private class UIHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // A null result is treated as failed init: toast, then finish.
                    if (msg.obj != null) {
                        if (dialog != null){
                            dialog.dismiss();
                        }
                        hideProgressBar();
                        Log.d("tag", "migu sms init : " + msg.obj);
                        JSONObject json = null;
                        try {
                            // The Hashtable's toString() form is parsed as JSON; a parse failure
                            // is handled like a failed init.
                            json = new JSONObject(msg.obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MiguPayMonth.this, "咪咕初始化失败，请稍候再试！", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // optInt gives 0 when "code" is missing or not numeric, so such a result
                        // counts as success.
                        int code = json.optInt("code");
                        if (code == 0) {
                            Toast.makeText(MiguPayMonth.this, "咪咕初始化成功！", Toast.LENGTH_SHORT).show();
                            MiguPreferenceUtils.setMiguInit(false);
                        } else {
                            Toast.makeText(MiguPayMonth.this, "咪咕初始化失败，请稍候再试！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(MiguPayMonth.this, "咪咕初始化失败，请稍候再试！", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Waits 3 s before initCmmEnv; an interrupted sleep only prints the trace and continues to
     * init.
     */
    class InitThread extends Thread {
        @Override
        public void run() {
            super.run();
            Hashtable<String, String> ret;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Looper.prepare gives this thread a Looper so Handlers can be created on it during
            // initCmmEnv. Looper.loop then runs until the quit posted just before it.
            Looper.prepare();
            ret = InitCmmInterface.initCmmEnv(MiguPayMonth.this);
            Message message = new Message();
            message.what = 0;
            message.obj = ret;
            mUIHandler.sendMessage(message);
            // Messages that initCmmEnv queued on this Looper sit ahead of this quit Runnable, so
            // loop() runs them first and then returns, letting the thread end.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            });
            Looper.loop();
        }
    }
}
