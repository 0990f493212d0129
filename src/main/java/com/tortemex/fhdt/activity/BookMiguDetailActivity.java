/*
 * Shows the details of one purchase option passed in through intent extras and, when the user
 * confirms, starts a charge through the music SDK. The static getIntent factory writes five string
 * extras, and onCreate reads them back with the same keys before initView fills the two text
 * views. The type code picks both the wording and the charge path: "1" runs a monthly
 * subscription, and every other code runs a one-time exclusive charge. Both paths build an order
 * ID and sort the SDK result code into success, already-subscribed or failure, each shown in a
 * dialog.
 */
package com.tortemex.fhdt.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cmsc.cmmusic.common.CMMusicCallback;
import com.cmsc.cmmusic.common.CPManagerInterface;
import com.cmsc.cmmusic.common.ExclusiveManagerInterface;
import com.cmsc.cmmusic.common.data.OrderResult;
import com.lanrivan.migumusiclist.MiguToastUtil;
import com.tortemex.fhdt.DebugLog;
import com.tortemex.fhdt.util.StringUtils;
import com.tortemex.fhdthy.R;

public class BookMiguDetailActivity extends BookMiguBaseActivity{


    /**
     * These keys are shared by getIntent and onCreate, so a key renamed in one place must be
     * renamed in the other, or the extra reads back as null.
     */
    private static final String KEY_SERVICEID = "key_serviceid";
    private static final String KEY_MONEY = "key_money";
    private static final String KEY_BOOK = "key_book";
    private static final String KEY_MUSIC = "key_music";
    private static final String KEY_TYPE="key_type";

    private String mDetailMoneyStr;
    private String mDetailBookStr;
    private String mDetailMusic;
    private String mDetailTypeStr;
    private String mDetailServiceid;

    /**
     * The Handler is created during field initialisation, so it is bound to the looper of the
     * thread that constructs the activity. The monthly callback posts its dialog work through it.
     */
    private Handler mHandler = new Handler();

    /**
     * All extras are stored as strings, so callers must pass the money, day count, song count and
     * type code already formatted as text.
     */
    public static Intent getIntent(Context activity, String money, String book,String type,String music,String serviceid) {
        Intent intent = new Intent(activity, BookMiguDetailActivity.class);
        intent.putExtra(KEY_MONEY, money);
        intent.putExtra(KEY_BOOK, book);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_MUSIC, music);
        intent.putExtra(KEY_SERVICEID, serviceid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migu_pay_detail);
        // getExtras() must be non-null here, which holds when the activity is started with an
        // intent built by getIntent.
        mDetailMoneyStr=getIntent().getExtras().getString(KEY_MONEY);
        mDetailBookStr=getIntent().getExtras().getString(KEY_BOOK);
        mDetailTypeStr=getIntent().getExtras().getString(KEY_TYPE);
        mDetailMusic=getIntent().getExtras().getString(KEY_MUSIC);
        mDetailServiceid=getIntent().getExtras().getString(KEY_SERVICEID);
        initView();
    }

    private void initView() {

        findViewById(R.id.book_detail_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvMoney = (TextView) findViewById(R.id.migu_book_title);
        TextView tvBook = (TextView) findViewById(R.id.migu_book_detail);
        // The type extra must be non-null, or equals throws. An unmatched code such as "4" leaves
        // both text views unchanged. Codes "2" and "3" ignore the book and music extras and show
        // fixed descriptions.
        if (mDetailTypeStr.equals("0")){
            tvMoney.setText("欢迎订购乐享风潮"+mDetailMoneyStr+"元");
            tvBook.setText("订购按次乐享风潮"+mDetailMoneyStr+"元,可免费下载歌曲"+mDetailMusic+"首,赠送凤凰FM所有音频免费下载"+mDetailBookStr+"天");

        }else if(mDetailTypeStr.equals("1")){
            tvMoney.setText("欢迎订购乐享风潮"+mDetailMoneyStr+"元包");
            tvBook.setText("订购包月乐享风潮"+mDetailMoneyStr+"元包,可免费下载歌曲"+mDetailMusic+"首");
        }else if(mDetailTypeStr.equals("2")){
            tvMoney.setText("欢迎订购乐享风潮"+mDetailMoneyStr+"元");
            tvBook.setText("订购按次乐享风潮1分，免费推荐给您1首歌曲，本期凤凰FM音频下载免费");
        }else if(mDetailTypeStr.equals("3")){
            tvMoney.setText("欢迎订购乐享风潮"+mDetailMoneyStr+"元");
            tvBook.setText("订购按次乐享风潮1角，免费推荐给您歌曲TOP10榜单，本辑凤凰FM音频下载免费");
        }


        findViewById(R.id.migu_book_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only code "1" takes the monthly path. Codes "0", "2", "3" and any other value
                // all go to the one-time charge.
                if(mDetailTypeStr.equals("1")){
                    openCPMonthSendToMigu();
                }else{
                    openEMOnceSendToMigu();
                }
            }
        });
    }
    /**
     * 调用CP包月功能
     */
    private void openCPMonthSendToMigu() {
        //生成订单号
        String orderID = getMetaExcode() + StringUtils.getOrderID();
        // The order ID is the meta exchange code followed by StringUtils.getOrderID(), so its
        // prefix is the same for every order from this install.
        DebugLog.v(TAG, "openCPMonthSendToMigu orderID:" + orderID);
        // Appending "" converts the service ID to a string. A null service ID becomes the literal
        // text "null" rather than throwing.
        CPManagerInterface.openCPMonth(BookMiguDetailActivity.this, mDetailServiceid+"", orderID,
                new CMMusicCallback<OrderResult>() {

                    @Override
                    public void operationResult(OrderResult result) {
                        // A null result is dropped silently, so the user sees no toast or dialog
                        // in that case.
                        if (null == result) {
                            return;
                        }
                        Log.d("tag", "openCPMonthSendToMigu : result = " + result.toString());
                        // The toast and dialog are posted through mHandler so they run on the
                        // handler's thread instead of the SDK callback thread.
                        mHandler.post(new Runnable() {
                            public void run() {
                                MiguToastUtil.showToast(getBaseContext(), "rescode==" + result.getResCode() + ",message=" + result.getResMsg());
                                // The null check comes first because getResCode may return null.
                                // Both "000000" and "0" count as success, so either code opens the
                                // success dialog.
                                if (result.getResCode() != null && ("000000".equals(result.getResCode()) || "0".equals(result.getResCode()))) {
                                    new AlertDialog.Builder(BookMiguDetailActivity.this)
                                            .setTitle(mDetailMoneyStr+"元包月").setMessage("包月订购成功，您可以随意的下载当前列表页中的歌曲！谢谢您的使用！")
                                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The confirm button only builds an intent for the
                                                    // music list with the service ID. It is not passed
                                                    // to startActivity, so tapping it just dismisses the
                                                    // dialog.
                                                    BookMiguListMusicActivity.getIntent(BookMiguDetailActivity.this, mDetailServiceid);

                                                }
                                            }).show();
                                } else if (result.getResCode() != null && result.getResCode().equals("2000")) {

                                    new AlertDialog.Builder(BookMiguDetailActivity.this)
                                            .setTitle(mDetailMoneyStr+"元包月").setMessage("您已开通包月业务，请勿重复操作！")
                                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    BookMiguListMusicActivity.getIntent(BookMiguDetailActivity.this, mDetailServiceid);

                                                }
                                            }).show();
                                } else {
                                    // Any other result code, including null, falls through to this
                                    // failure dialog, which has no click action.
                                    new AlertDialog.Builder(BookMiguDetailActivity.this)
                                            .setTitle(mDetailMoneyStr+"元包月").setMessage("包月订购失败，请稍候再试！")
                                            .setPositiveButton("确认", null).show();
                                }
                            }
                        });
                    }
                });
    }
    /**
     * 一次性调用独享通道计费接口
     */
    private void openEMOnceSendToMigu() {
        //生成订单号
        String orderID = getMetaExcode() + StringUtils.getOrderID();
        DebugLog.v(TAG, "openEMOnceSendToMigu serviceID:" + mDetailServiceid);
        DebugLog.v(TAG, "openEMOnceSendToMigu orderID:" + orderID);
        // Unlike the monthly path, this callback shows its toast and dialogs directly and does not
        // post them through mHandler.
        ExclusiveManagerInterface.exclusiveOnce(this, mDetailServiceid + "", orderID, new CMMusicCallback<OrderResult>() {

            @Override
            public void operationResult(OrderResult result) {
                if (null == result) {
                    return;
                }
                Log.d("tag", "openCPMonthSendToMigu : result = " + result.toString());
                MiguToastUtil.showToast(getBaseContext(), "rescode==" + result.getResCode() + ",message=" + result.getResMsg());
                // The same success codes, "000000" or "0", as in the monthly path. On success the
                // result toast is shown twice, once before the dialog and once after it.
                if (result.getResCode() != null && ("000000".equals(result.getResCode()) || "0".equals(result.getResCode()))) {
                    new AlertDialog.Builder(BookMiguDetailActivity.this)
                            .setTitle(mDetailMoneyStr+"元").setMessage("按次订购成功，您可以随意的下载当前列表页中的歌曲！谢谢您的使用！")
                            .setPositiveButton("确认", null).show();
                    MiguToastUtil.showToast(getBaseContext(), "rescode==" + result.getResCode() + ",message=" + result.getResMsg());
                } else if (result.getResCode() != null && result.getResCode().equals("2000")) {
                    new AlertDialog.Builder(BookMiguDetailActivity.this)
                            .setTitle(mDetailMoneyStr+"元").setMessage("您已开通按次订购业务！")
                            .setPositiveButton("确认", null).show();
                } else {
                    new AlertDialog.Builder(BookMiguDetailActivity.this)
                            .setTitle(mDetailMoneyStr+"元").setMessage("按次订购失败，请稍候再试！")
                            .setPositiveButton("确认", null).show();
                }

            }
        });
    }

}
