/*
 * Lists the downloaded audios of one program, chosen by the program id and name passed as intent
 * extras, and lets the user reorder, play or batch-delete them. The rows are loaded from
 * DownloadManager into mAudios, which the inner adapter renders. allUpdate re-queries that list
 * after an order change, a finished-download broadcast or a delete. Edit mode, toggled from the
 * action bar, swaps the mini player for the base activity's selection controls, and ticked rows
 * collect in mSelectAudios until DeleteTask removes them off the main thread and broadcasts
 * "update_delete". Tapping a row outside edit mode plays it inside a playlist built from every
 * downloaded program.
 */
package com.tortemex.fhdt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.adapter.MyBaseAdapter;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.DownloadAudio;
import com.tortemex.fhdt.model.DownloadProgram;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.useraction.DownloadAction;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdt.view.CustomCheckBox;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 下载的节目里面的节目音频
 */
public class DownloadAudioActivity extends MiniPlayBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Intent extra keys a caller sets to choose the program; a missing id reads as 0.
     */
    public static final String PROGRAM_ID = "program_id";
    public static final String PROGRAM_NAME = "program_name";
    private long programId;
    private String programName;
    private TextView tv_count;
    /**
     * Rows shown by the adapter. allUpdate refills this list in place rather than reassigning it,
     * and this is the instance passed to the adapter constructor.
     */
    private ArrayList<DownloadAudio> mAudios;
    /**
     * Audios ticked in edit mode. Membership is tested with contains, so it relies on
     * DownloadAudio equality. It is cleared whenever edit mode is entered or left and after a
     * delete.
     */
    private ArrayList<DownloadAudio> mSelectAudios;
    private DownloadAudioAdapter mAdapter;
    /**
     * True while edit mode is on; the selection callbacks and row taps check it to decide between
     * selecting and playing.
     */
    private boolean isShowEdit = false;
    private TextView edit;
    /**
     * Sort direction stored per program by DownloadAction. It is compared against " desc" with a
     * leading space, and any other value counts as ascending.
     */
    private String order;
    private ImageView mOrderIv;
    private DownloadReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_audio);
        programId = getIntent().getLongExtra(PROGRAM_ID, 0);
        programName = getIntent().getStringExtra(PROGRAM_NAME);
        initActionBar();
        // Registered here and unregistered in onDestroy, so the receiver listens for the whole
        // life of the activity and reloads the rows when a download finishes.
        mReceiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_finish");
        registerReceiver(mReceiver, intentFilter);
        tv_count = (TextView) findViewById(R.id.tv_count);
        mOrderIv = (ImageView) findViewById(R.id.order_lay_iv);
        mOrderIv.setOnClickListener(this);
        findViewById(R.id.tv_order).setOnClickListener(this);
        // initOrder must run after mOrderIv is found, because it sets that view's arrow image.
        initOrder();
        mAudios = DownloadManager.getDownloadAudio(programId);
        if (null != mAudios) {
            tv_count.setText("节目" + mAudios.size());
        }
        mSelectAudios = new ArrayList<>();
        ListView mListView = (ListView) findViewById(R.id.download_audio_listview);
        mAdapter = new DownloadAudioAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Reads the stored order for this program and shows the down arrow only for exactly " desc",
     * and the up arrow otherwise.
     */
    private void initOrder() {
        order = DownloadAction.getDownloadProgramOrder(programId);
        if (order.equals(" desc")) {
            mOrderIv.setImageResource(R.drawable.order_down);
        } else {
            mOrderIv.setImageResource(R.drawable.order_up);
        }
    }

    private void initActionBar() {
        View view = getLayoutInflater().inflate(R.layout.actionbar_edit, null);
        initTopBar(view);// 改变顶栏样式
        TextView title = (TextView) view.findViewById(R.id.actionbar_title);
        title.setText(programName);
        ImageView back = (ImageView) view.findViewById(R.id.actionbar_back);
        back.setOnClickListener(this);
        edit = (TextView) view.findViewById(R.id.actionbar_edit);
        edit.setOnClickListener(this);
    }

    /**
     * Re-queries DownloadManager and copies the result into the existing mAudios list, then
     * updates the count label and redraws the adapter.
     */
    private void allUpdate() {
        ArrayList<DownloadAudio> temp = DownloadManager.getDownloadAudio(programId);
        mAudios.clear();
        mAudios.addAll(temp);
        if (null != mAudios) {
            tv_count.setText("节目" + mAudios.size());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate; leaving this out would keep the receiver
        // registered after the activity is gone.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back:
                finish();
                break;
            case R.id.actionbar_edit:
                toggle();
                break;
            case R.id.order_lay_iv:
            case R.id.tv_order:
                changeOrder();
                break;
        }
    }

    /**
     * Writes the opposite direction to storage, then initOrder re-reads it for the arrow and
     * allUpdate reloads the rows. For example, a stored " desc" becomes " asc" and the arrow flips
     * to up.
     */
    private void changeOrder() {
        if (order.equals(" desc")) {
            DownloadAction.changeDownloadProgramOrder(programId, " asc");
        } else {
            DownloadAction.changeDownloadProgramOrder(programId, " desc");
        }
        initOrder();
        allUpdate();

    }

    private void toggle() {
        if (isShowEdit) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Leaving edit mode restores the mini player and the edit label, then doEdit(false) drops any
     * selection and hides the row checkboxes.
     */
    private void hide() {
        showEditModeUi(false);
        showMiniPlayer();
        isShowEdit = false;
        edit.setText(R.string.category_edit);
        doEdit(false);
    }

    /**
     * Entering edit mode shows the base activity's edit controls in place of the mini player and
     * starts with an empty selection.
     */
    private void show() {
        showEditModeUi(true);
        hideMiniPlayer();
        isShowEdit = true;
        edit.setText(R.string.button_cancel_download);
        doEdit(true);
    }

    /**
     * Shared by show and hide. Clearing first means every switch starts with nothing selected and
     * a delete count of 0; setEdit then redraws rows only if the mode actually changed.
     */
    private void doEdit(boolean b) {
        mSelectAudios.clear();
        showSelectUi();
        showDeleteNum(mSelectAudios.size());
        mAdapter.setEdit(b);
    }

    /**
     * Picks the select-all state the base activity shows. It reads "all selected" only when the
     * list is non-empty and every row is selected, so 3 of 3 shows select-all, while 0 of 0 or 2
     * of 3 shows deselect-all.
     */
    private void showSelectUi() {
        if (mAudios.size() == 0) {
            showDeSelectallUi();
        } else if (mSelectAudios.size() == mAudios.size()) {
            showSelectallUi();
        } else {
            showDeSelectallUi();
        }
    }

    private void showDeleteNum(int num) {
        super.setDeleteNum(num);
    }


    /**
     * Base-activity callbacks for the select-all controls. Both do nothing outside edit mode, and
     * both redraw the rows so the checkboxes match the new selection.
     */
    @Override
    protected void doDeSelectall() {
        if (isShowEdit) {
            mSelectAudios.clear();
            showSelectUi();
            showDeleteNum(mSelectAudios.size());
            mAdapter.notifyDataSetChanged();
        }

    }


    @Override
    protected void doSelectall() {
        // Copies every current row into the selection, so the delete count becomes mAudios.size().
        if (isShowEdit) {
            mSelectAudios.clear();
            mSelectAudios.addAll(mAudios);
            showSelectUi();
            showDeleteNum(mSelectAudios.size());
            mAdapter.notifyDataSetChanged();
        }

    }



    /**
     * Collects the _id of each selected audio into an array and hands it to DeleteTask. With no
     * selection, or outside edit mode, nothing happens.
     */
    @Override
    protected void doDelete() {
        if (isShowEdit && mSelectAudios.size() != 0) {
            long[] ids = new long[mSelectAudios.size()];
            for (int i = 0; i < mSelectAudios.size(); i++) {
                DownloadAudio o = mSelectAudios.get(i);
                ids[i] = o._id;
            }
            new DeleteTask(ids).execute();
        }
    }

    /**
     * Broadcasts "update_delete" once deletion has finished, so any registered receiver can
     * refresh.
     */
    private void sendUpdate() {
        Intent intent = new Intent("update_delete");
        sendBroadcast(intent);
    }


    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView title;
        TextView duration;
        View cbLay;
        CustomCheckBox cb;
        TextView size;
        RoundedImageView logo;
    }

    public class DownloadAudioAdapter extends MyBaseAdapter<DownloadAudio> {
        /**
         * Controls whether each row shows its checkbox area; changed only through setEdit.
         */
        private boolean isEdit = false;

        public DownloadAudioAdapter(Context context) {
            super(mAudios, context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A recycled row reuses its cached holder; a new row is inflated and tagged with a
            // fresh holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_download_audio, null);
                vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.adapter_download_audio_name);
                vh.size = (TextView) convertView.findViewById(R.id.adapter_download_audio_size);
                vh.logo = (RoundedImageView) convertView.findViewById(R.id.iv_audio_logo);
                vh.duration = (TextView) convertView.findViewById(R.id.adapter_download_audio_duration);
                vh.cb = (CustomCheckBox) convertView.findViewById(R.id.adapter_download_audio_cb);
                vh.cbLay = convertView.findViewById(R.id.adapter_download_audio_cb_lay);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final DownloadAudio downloadAudio = (DownloadAudio) getItem(position);
            vh.title.setText(downloadAudio.title);
            // Titles of audios found in play history get the played colour; the id is narrowed to
            // int for that lookup.
            if (HistoryAction.audioInHistory((int) downloadAudio.id)) {
                vh.title.setTextColor(getResources().getColor(R.color.played_text_color));
            } else {
                vh.title.setTextColor(getResources().getColor(R.color.main_program_text_color));
            }
            // Audios without a logo URL load the default image explicitly, so a recycled row never
            // keeps the previous row's picture.
            if (!TextUtils.isEmpty(downloadAudio.logo)) {
                Picasso.with(getApplicationContext()).load(downloadAudio.logo).placeholder(R.drawable.player_default_100)
                        .error(R.drawable.player_default_100).into(vh.logo);
            } else {
                Picasso.with(getApplicationContext()).load(R.drawable.player_default_100).into(vh.logo);
            }
            // The duration is multiplied by 1000 before formatting, so 90 is passed as 90000.
            vh.duration.setText(TimeUtil.convertTimeToPlayerShow(downloadAudio.duration * 1000));
            vh.size.setText(formatSizeMb(downloadAudio.totalByte));
            if (isEdit) {
                vh.cbLay.setVisibility(View.VISIBLE);
            } else {
                vh.cbLay.setVisibility(View.GONE);
            }
            // The checkbox state is reset from mSelectAudios on every bind, because rows are
            // recycled across audios.
            if (mSelectAudios.contains(downloadAudio)) {
                vh.cb.setChecked(true);
            } else {
                vh.cb.setChecked(false);
            }
            // The listener is replaced on each bind so it captures the audio now in this row. It
            // updates the selection and the delete count without a full redraw, since the tapped
            // box already shows its new state.
            vh.cb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CustomCheckBox cb = (CustomCheckBox) v;
                    if (cb.isChecked()) {
                        if (!mSelectAudios.contains(downloadAudio)) {
                            mSelectAudios.add(downloadAudio);
                        }
                    } else if (mSelectAudios.contains(downloadAudio)) {
                        mSelectAudios.remove(downloadAudio);
                    }
                    showSelectUi();
                    showDeleteNum(mSelectAudios.size());
                }
            });
            return convertView;
        }

        /**
         * Redraws only when the mode actually changes, so repeated calls with the same value do
         * nothing.
         */
        public void setEdit(boolean b) {
            if (isEdit != b) {
                isEdit = b;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs DownloadManager.remove off the main thread. The ids come in through the constructor, so
     * execute() is called with no parameters.
     */
    class DeleteTask extends AsyncTask<Long, Void, Void> {
        long[] ids;

        public DeleteTask(long[] ids) {
            this.ids = ids;
        }

        @Override
        protected void onPreExecute() {
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.deleteing);
        }

        @Override
        protected Void doInBackground(Long... params) {
            // Skips the removal call when the id array is null or empty.
            if (null != ids && ids.length != 0) {
                DownloadManager.remove(DownloadAudioActivity.this,ids);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.delete_success);
            allUpdate();
            mSelectAudios.clear();
            showSelectUi();
            showDeleteNum(0);
            sendUpdate();
        }
    }

    /**
     * Formats a byte count in units of 1024×1024 with two decimals. Three decimal digits are found
     * by long division of the remainders, then rounded half-up. For 1179648 bytes the quotient is
     * 1 and the digits 1, 2, 5 give "1.125", which becomes "1.13MB"; 1572864 gives "1.500" and
     * "1.50MB". A negative size is returned as the bare number with no unit.
     */
    public static String formatSizeMb(long size) {
        long sz1MB = 1024L * 1024L;
        String s;
        if (size < 0)
            s = size + "";
        else {
            long rem1 = size % sz1MB;
            // Each step shifts the remainder one decimal place: 10*rem / sz1MB is the next digit
            // and 10*rem % sz1MB carries forward. Remainders stay below sz1MB, so these products
            // cannot overflow a long.
            long rem2 = 10 * rem1 % sz1MB;
            long rem3 = 10 * rem2 % sz1MB;
            String digits = String.valueOf(size / sz1MB) + "." + String.valueOf(10 * rem1 / sz1MB)
                    + String.valueOf(10 * rem2 / sz1MB) + String.valueOf(10 * rem3 / sz1MB);
            BigDecimal bd = new BigDecimal(digits).setScale(2, BigDecimal.ROUND_HALF_UP);
            s = String.format("%s", bd.toString()) + "MB";
        }
        return s;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a tap toggles the row's selection, like its checkbox, and redraws the rows;
        // otherwise it logs an analytics event and starts playback. The position indexes mAudios
        // directly.
        if (isShowEdit) {
            DownloadAudio audio = mAudios.get(position);
            boolean checked = mSelectAudios.contains(audio);
            if (checked) {
                mSelectAudios.remove(audio);
            } else {
                mSelectAudios.add(audio);
            }
            showSelectUi();
            showDeleteNum(mSelectAudios.size());
            mAdapter.notifyDataSetChanged();
        } else {
            UmengProxy.onEvent("downloadsound_play");
            play(position);
        }
    }

    /**
     * Reloads only for "update_finish" broadcasts that carry an "_id" extra; the -1 default marks
     * a missing id.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long id = intent.getLongExtra("_id", -1);
            if (action.equals("update_finish") && id != -1 ) {
                allUpdate();
            }
        }
    }

    /**
     * Builds the playlist from every downloaded program, not just this one, and attaches each
     * audio's downloaded filename as its local file path. The start index is where the tapped
     * row's demandAudio sits in that combined list, found with indexOf. RecordV gets fixed labels
     * plus this program's id.
     */
    private void play(int position) {
        // A null or empty list means there is nothing to play.
        if (null != mAudios && 0 != mAudios.size()) {
            ArrayList<Audio> audioList = new ArrayList<>();
            ArrayList<DownloadProgram> downloadProgram = DownloadManager.getDownloadProgram();
            for (DownloadProgram program : downloadProgram) {
                ArrayList<DownloadAudio> downloadAudio = DownloadManager.getDownloadAudio(program.id);
                for (DownloadAudio audio : downloadAudio) {
                    audio.demandAudio.setLocalFilePath(audio.filename);
                    audioList.add(audio.demandAudio);
                }
            }
            DemandAudio demandAudio = mAudios.get(position).demandAudio;
            PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, audioList.indexOf(demandAudio));
            RecordV mRecordV = new RecordV();
            mRecordV.setPtype("ra");
            mRecordV.setType("other");
            mRecordV.setVid1("other");
            mRecordV.setVid2("dload");
            mRecordV.setVid3(String.valueOf(programId));
            onPlayClick(playList, true,false, mRecordV);
        }
    }

    @Override
    public void updatePlayStatus(int playStatus) {
        super.updatePlayStatus(playStatus);
        if (mAdapter!=null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session tracking; each onPause call pairs with the onResume call below.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
