/*
 * Shows a program's or special's audio items page by page and lets the user tick items not yet
 * downloaded, then hands the ticked items to DownloadManager and closes. onCreate picks the source
 * from intent extras. onGet, onRefresh and onGetMore set eventType and page, then call getData or
 * getSpecialData. Their Volley callbacks fill mAudios through setData and post a result code to
 * mNetworkHandler, which updates the views, rolls back a failed page or starts a token refresh
 * that ends in onComplete. eventType is shared by all these steps, so it must be set before each
 * request. The selection lives in mSelectAudios and is kept in step by row clicks, checkbox clicks
 * and the select-all actions.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.adapter.MyBaseAdapter;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.Special;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.ProgramAudioList;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.view.CustomCheckBox;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.quanqi.circularprogress.CircularProgressView;

/**
 * 批量下载
 */
public class BatchDownloadActivity extends MiniPlayBaseActivity implements RequestTool.TokenRefreshListener,
        AdapterView.OnItemClickListener, LoadMoreListView.OnLoadMoreListener {

    /**
     * Passed as the request tag to every RequestTool call made here.
     */
    private static final String TAG = "BatchDownloadActivity";

    /**
     * Intent extra keys read in onCreate; a non-empty program id or special id decides which list
     * is loaded.
     */
    public static final String PROGRAM_ID = "program_id";

    public static final String PROGRAM_ORDER = "program_order";

    public static final String PROGRAM_LOGO = "program_logo";

    public static final String SPECIAL_ID = "special_id";

    public static final String PROGRAM_CATEGORY = "program_name";

    // Key对应的值
    private String programId;

    /**
     * When non-empty, setUrl copies this onto each selected audio just before it is handed to
     * DownloadManager.
     */
    private String programLogo;

    private String specialId;

    /**
     * Sent as the ordering argument of the program audio list request; special requests do not use
     * it.
     */
    private String listOrder;

    // Handler 消息 事件标记
    private String eventType = "get";

    /**
     * 1-based page number sent with each request; clear resets it to 1, onGetMore raises it before
     * requesting, and a failed load-more lowers it again.
     */
    private int page = 1;

    /**
     * Stays -1 until a response with a list arrives, so onLoadMore's total > size test fails and
     * no further page is asked for.
     */
    private int total = -1;// 音频总数量

    public static final int TYPE_NO = 0x00;

    public static final int TYPE_PROGRAM = 0x01;

    public static final int TYPE_SPECIAL = 0x02;

    /**
     * Stays TYPE_NO when neither id is given, in which case onGet, onRefresh and onGetMore send no
     * request.
     */
    private int type = TYPE_NO;

    private LoadMoreListView mListView;

    private CircularProgressView mProgress;

    private BatchAdapter mAdapter;

    private ArrayList<DemandAudio> mAudios;

    /**
     * Items ticked for download; only items not already downloaded are added, and contains/remove
     * rely on DemandAudio equality.
     */
    private ArrayList<DemandAudio> mSelectAudios;

    private LayoutInflater mInflater;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops queued results so no message reaches the views after the activity is destroyed.
        mNetworkHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The handler reaches the activity only through getOwner; when that returns null the message
     * is ignored.
     */
    private final BatchDownloadActivityHandler mNetworkHandler = new BatchDownloadActivityHandler(this);

    private static class BatchDownloadActivityHandler extends WeakHandler<BatchDownloadActivity> {

        public BatchDownloadActivityHandler(BatchDownloadActivity batchDownloadActivity) {
            super(batchDownloadActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            BatchDownloadActivity activity = getOwner();
            if (activity != null) {
                switch (msg.what) {
                // 成功
                    case Const.GET_DATA_SUCCESS:
                        activity.showListView();
                        break;

                // 失败
                    case Const.GET_DATA_FAIL:
                        // Rolls back the page raised by onGetMore so the next load-more asks for
                        // the same page, e.g. page 3 fails, page returns to 2, and the retry
                        // requests 3 again.
                        if (activity.eventType.equals("more")) {
                            activity.page--;
                        }
                        // Runs on failure too, so the spinner is hidden on a failed first load and
                        // the load-more footer is released.
                        activity.showListView();
                        break;
                    // token 失效
                    case Const.TOKEN_WRONG:
                        // The refresh result arrives in onComplete, which reloads from page 1 on
                        // success or sends GET_DATA_FAIL.
                        RequestTool.refreshToken(activity);
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        programId = getIntent().getStringExtra(PROGRAM_ID);
        listOrder = getIntent().getStringExtra(PROGRAM_ORDER);
        programLogo = getIntent().getStringExtra(PROGRAM_LOGO);
        specialId = getIntent().getStringExtra(SPECIAL_ID);

        if (!TextUtils.isEmpty(programId)) {
            type = TYPE_PROGRAM;
        }
        // Checked after the program id, so when both extras are present the special wins.
        if (!TextUtils.isEmpty(specialId)) {
            type = TYPE_SPECIAL;
        }

        initBackTopBar(R.string.title_activity_batch_download);

        // Only with an id are the layout, lists and adapter created and the first page requested;
        // otherwise these fields stay null and only the top bar is set up.
        if (!TextUtils.isEmpty(programId) || !TextUtils.isEmpty(specialId)) {
            setContentView(R.layout.activity_batch_download);

            mAudios = new ArrayList<>();
            mSelectAudios = new ArrayList<>();
            mListView = (LoadMoreListView) findViewById(R.id.batch_listview);
            mProgress = (CircularProgressView) findViewById(R.id.batch_progress);
            mAdapter = new BatchAdapter(mAudios, this);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            mListView.setOnLoadMoreListener(this);

            mInflater = LayoutInflater.from(this);

            // The base class's edit-mode bar is shown from the start, with the download count at
            // 0.
            showEditModeUi(true);
            showDeleteNum(0);
            onGet();
        }
    }

    /**
     * First load: resets to page 1, and eventType "get" makes the request show the spinner and the
     * result replace the list.
     */
    public void onGet() {
        eventType = "get";
        clear();
        if (type == TYPE_PROGRAM) {
            getData();
        } else if (type == TYPE_SPECIAL) {
            getSpecialData();
        }
    }

    /**
     * Reload from page 1 without the spinner; the result replaces the list. Used after a token
     * refresh.
     */
    public void onRefresh() {
        eventType = "refresh";
        clear();
        if (type == TYPE_PROGRAM) {
            getData();
        } else if (type == TYPE_SPECIAL) {
            getSpecialData();
        }
    }

    /**
     * Requests the next page; on success setData appends it to the current list.
     */
    public void onGetMore() {
        eventType = "more";
        page++;
        if (type == TYPE_PROGRAM) {
            getData();
        } else if (type == TYPE_SPECIAL) {
            getSpecialData();
        }
    }

    private void clear() {
        page = 1;
    }

    /**
     * total comes from the response count; a null list leaves both mAudios and total as they were,
     * although the caller still reports success.
     */
    private void setData(ProgramAudioList data) {
        if (data.list != null) {
            total = data.count;

            if (eventType.equals("get") || eventType.equals("refresh")) {
                mAudios.clear();
                mAudios.addAll(data.list);
                mAdapter.notifyDataSetChanged();
            } else {
                mAudios.addAll(data.list);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setData(Special special) {
        if (special.getResourceList() != null) {
            // The special's resource count is a string; a non-numeric value makes parseInt throw
            // inside the response callback.
            total = Integer.parseInt(special.getResourceNum());

            if (eventType.equals("refresh") || eventType.equals("get")) {
                mAudios.clear();
                mAudios.addAll(special.getResourceList());
                mAdapter.notifyDataSetChanged();
            } else {
                mAudios.addAll(special.getResourceList());
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Only a first load swaps spinner for list, and only a load-more ends the footer; a refresh
     * changes no view here.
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

    /**
     * Loads one page of a special's resources for specialId and the current page.
     */
    public void getSpecialData() {
        if (eventType.equals("get")) {
            mProgress.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }

        // 成功回调
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {

                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    // Code 0 means success, codes accepted by shouldRefreshToken trigger a token
                    // refresh, and any other code or an unparseable reply is a failure with a
                    // toast.
                    if (br != null && br.getCode() == 0) {
                        // The data payload is turned back into a string and parsed as a Special; a
                        // null result counts as a failure.
                        Special mSpecial = JsonTool.parseObject(br.getData().toString(), Special.class);
                        if (mSpecial != null) {

                            setData(mSpecial);

                            mNetworkHandler.sendEmptyMessage(Const.GET_DATA_SUCCESS);
                        } else {
                            mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                            ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        }
                    } else if (br != null && RequestTool.shouldRefreshToken(br.getCode())) {
                        mNetworkHandler.sendEmptyMessage(Const.TOKEN_WRONG);
                    } else {
                        mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                        ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                    }
                } else {

                    mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                    ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                }
            }
        };

        // 错误回调
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastTool.showNetworkError(error);
                mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                error.printStackTrace();
            }
        };
        // The page is sent as a string; results come back through the two listeners above.
        RequestTool.getSpecialDetail(listener, errorListener, TAG, specialId, String.valueOf(page));
    }

    /**
     * Loads one page of a program's audio list, with the same success, token and failure handling
     * as getSpecialData.
     */
    public void getData() {
        if (eventType.equals("get")) {
            mProgress.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }

        // 成功回调
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {

                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    if (br != null && br.getCode() == 0) {
                        ProgramAudioList temp = JsonTool.parseObject(br.getData().toString(), ProgramAudioList.class);
                        if (temp != null) {
                            setData(temp);
                            mNetworkHandler.sendEmptyMessage(Const.GET_DATA_SUCCESS);
                        } else {
                            mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                            ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        }
                    } else if (br != null && RequestTool.shouldRefreshToken(br.getCode())) {
                        mNetworkHandler.sendEmptyMessage(Const.TOKEN_WRONG);
                    } else {
                        // This failure branch posts GET_DATA_FAIL without showing a toast.
                        mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                    }

                } else {
                    mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                    ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                }

            }
        };

        // 错误回调
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastTool.showNetworkError(error);
                mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
                error.printStackTrace();
            }
        };
        // 进行网络请求
        RequestTool.getProgramAudioList_613(listener, errorListener, TAG, programId, String.valueOf(page), listOrder);
    }

    /*********************************** 监听器 ****************************************/

    @Override
    public void onComplete(boolean isRefresh) {
        // After a token refresh, the list is reloaded from page 1. A load-more that hit the
        // expired token is retried as a refresh, so it replaces the list instead of appending the
        // page it asked for. A failed refresh is handled as GET_DATA_FAIL.
        if (isRefresh) {
            if (eventType.equals("get")) {
                onGet();
            } else {
                if (eventType.equals("more")) {
                    // A refresh does not end the footer in showListView, so the pending load-more
                    // is ended here before switching eventType to "refresh".
                    mListView.onLoadMoreComplete();
                }
                onRefresh();
            }
        } else {
            mNetworkHandler.sendEmptyMessage(Const.GET_DATA_FAIL);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks when the list is empty and on rows at or past its end, such as a footer
        // row.
        if (mAudios == null || mAudios.size() == 0 || position >= mAudios.size()) {
            return;
        }
        DemandAudio audio = mAudios.get(position);
        // Downloaded items cannot be selected, so clicking them does nothing.
        if (!audio.isDownloaded()) {
            boolean saveAudio = mSelectAudios.contains(audio);
            if (saveAudio) {
                mSelectAudios.remove(audio);
            } else {
                mSelectAudios.add(audio);
            }

            showSelectUi();
            showDeleteNum(mSelectAudios.size());
            // Redraws the rows so each checkbox matches the changed selection.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoadMore() {
        // e.g. total 45 with 40 loaded requests the next page; with 45 loaded the list is told
        // there is nothing more.
        if (total > mAudios.size()) {
            onGetMore();
        } else {
            mListView.setNoMoreToLoad();
        }
    }

    @Override
    protected void doDeSelectall() {
        // Empties the selection and refreshes the select-all state, the count and the checkboxes.
        mSelectAudios.clear();
        showSelectUi();
        showDeleteNum(mSelectAudios.size());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void doSelectall() {
        // Rebuilds the selection from scratch with every item not yet downloaded, so the count
        // never includes downloaded items.
        mSelectAudios.clear();
        for (DemandAudio audio : mAudios) {
            if (!audio.isDownloaded()) {
                mSelectAudios.add(audio);
            }
        }
        showSelectUi();
        showDeleteNum(mSelectAudios.size());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void doDelete() {
        // The base class's action button starts the download here; an empty selection does
        // nothing.
        if (mSelectAudios.size() == 0) {
            return;
        }
        download();
        UmengProxy.onBatchEvent(mSelectAudios.size());
    }

    private void download() {
        // When isDownloadToast() is true, the download waits for the dialog's confirm button,
        // which also sets Const.downloadNetAlertAlready.
        if (isDownloadToast()) {
            showDownloadToast(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UmengProxy.onPopdownloadClickEvent("1");
                    setUrl(mSelectAudios);
                    DownloadManager.download(BatchDownloadActivity.this, mSelectAudios);
                    ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
                    Const.downloadNetAlertAlready = true;
                    BatchDownloadActivity.this.finish();
                }
            });
        } else {
            // Any exception is swallowed; if it happens before finish(), the screen stays open.
            try {
                setUrl(mSelectAudios);
                DownloadManager.download(BatchDownloadActivity.this, mSelectAudios);
                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
                finish();
            } catch (Exception e) {

            }

        }
    }

    /*********************************** 适配器 ****************************************/

    class BatchAdapter extends MyBaseAdapter<DemandAudio> {

        public BatchAdapter(ArrayList<DemandAudio> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder vh;
            // Rows are reused through the tag; only a new row is inflated and has its views looked
            // up.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_batch_download, null);

                vh.checkBox = (CustomCheckBox) convertView.findViewById(R.id.cb_select);
                vh.title = (TextView) convertView.findViewById(R.id.tv_audio_name);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            final DemandAudio audio = mAudios.get(position);

            // Set again on every bind because a reused row may now show a different audio; the
            // listener holds the audio of this position.
            vh.checkBox.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!audio.isDownloaded()) {
                        CustomCheckBox cb = (CustomCheckBox) v;
                        // The checkbox has already changed its state when clicked, so that state
                        // decides add or remove; the contains checks prevent duplicates and no
                        // redraw is needed.
                        if (cb.isChecked()) {
                            if (!mSelectAudios.contains(audio)) {
                                mSelectAudios.add(audio);
                            }
                        } else {
                            if (mSelectAudios.contains(audio)) {
                                mSelectAudios.remove(audio);
                            }
                        }
                        showSelectUi();
                        showDeleteNum(mSelectAudios.size());
                    }
                }
            });

            // The check state comes from mSelectAudios on every bind, so a reused row never keeps
            // the tick of its previous item.
            if (mSelectAudios.contains(audio)) {
                vh.checkBox.setChecked(true);
            } else {
                vh.checkBox.setChecked(false);
            }

            vh.title.setText(audio.getTitle());

            // Downloaded rows get a non-clickable checkbox and the disabled text style; the other
            // rows get the normal style back, since rows are reused.
            if (audio.isDownloaded()) {
                vh.checkBox.setClickable(false);
                vh.title.setTextAppearance(FMApplication.getAppContext(), R.style.FMTextAppearance_Disable);
            } else {
                vh.checkBox.setClickable(true);
                vh.title.setTextAppearance(FMApplication.getAppContext(), R.style.FMTextAppearance_Normal);
            }
            return convertView;
        }
    }

    static class ViewHolder {
        CustomCheckBox checkBox;
        TextView title;

    }

    /************************************* 辅助方法 **********************************************/

    private void setUrl(List<DemandAudio> demandAudios) {
        if (!TextUtils.isEmpty(programLogo)) {
            for (DemandAudio v : demandAudios) {
                v.setDownloadLogoStr(programLogo);
            }
        }
    }

    private void showSelectUi() {
        // An empty list always shows the deselected state; otherwise the state follows
        // isAllSelected.
        if (mAudios.size() == 0) {
            showDeSelectallUi();
        } else if (isAllSelected()) {
            showSelectallUi();
        } else {
            showDeSelectallUi();
        }
    }

    /**
     * True when every item not yet downloaded is selected, so a list made only of downloaded items
     * counts as all selected; stops at the first unselected, undownloaded item.
     */
    private boolean isAllSelected() {
        boolean result = true;
        for (DemandAudio audio : mAudios) {
            if (!mSelectAudios.contains(audio)) {
                if (audio.isDownloaded() == false) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    private void showDeleteNum(int SelectNum) {
        // Puts the count into the batch_download string resource shown on the base class's action
        // view.
        getDeleteView().setText(getString(R.string.batch_download, SelectNum));
    }

    /*********************************** 生命周期 ****************************************/

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics pause and resume calls follow the activity lifecycle in pairs.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
