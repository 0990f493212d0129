/*
 * Shows one special as a scrolling list of on-demand audio items beneath a stretchable cover
 * header and a top bar that fades in. onCreate reads the special id, wires the headers, bars and
 * click handlers, and requests the first page. parseJson stores the response in mSpecial, which
 * MyAdapter reads for every row. Load-more requests raise mPage and lower it again on failure. Row
 * expansion runs through the WeakHandler as EXPAND messages, and four broadcast receivers
 * registered in onCreate and unregistered in onDestroy redraw the rows on player, favorite and
 * download events.
 */
package com.tortemex.fhdt.activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.animation.ViewExpandAnimation;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.Special;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.notification.FMNotification;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.GetProgramDetailListener;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdt.util.CropSquareTransformation;
import com.tortemex.fhdt.view.ExpandableTextView;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdt.view.WrapperView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SpecialDetailActivity extends TouchEventBaseActivity implements LoadMoreListView.OnLoadMoreListener {

    /**
     * Message "what" codes for the handler: PLAYANI starts a row's playing animation, and EXPAND
     * toggles a row's footer.
     */
    private static final int PLAYANI = 100;
    private static final int EXPAND = 99;
    public static String TAG = "SpecialDetailActivity";
    /**
     * Page number sent with each request. onLoadMore increments it before a "more" request, and
     * each failure path of that request decrements it, so after a failure it again names the last
     * page that loaded.
     */
    private int mPage = 1;
    private String mId;
    private LoadMoreListView mListView;
    /**
     * Parsed special, null until the first response arrives. The click handlers check it before
     * acting, and MyAdapter reads its resource list directly.
     */
    private Special mSpecial;
    private MyAdapter mMyAdapter;
    /**
     * Favorite state of the last clicked row. The favorite and expand clicks and the fav-command
     * broadcast write it, and the handler reads it when it opens a row's footer.
     */
    private boolean audioFavorited;
    private ReLoadUserActionReceiver receiver;
    private PlayStatusReceiver mReceiver;
    private AddDownloadReceiver adReceiver;
    private DownloadReceiver download;
    private RecordV mRecordV;

    private TextView mTitle;
    private ExpandableTextView mInroduce;
    private TextView mTotalNumber;

    private ImageView mIcon;

    private View header1;
    private View mBar1;
    private View mBar2;

    /**
     * Alpha from 0 to 255 shared by the top bar background and its title text. It starts at 0, so
     * the bar is transparent while the cover is in view.
     */
    private int mAlpha = 0;
    private WrapperView mWrapperChangeView;
    /**
     * The handler holds the activity weakly, and handleMessage drops messages whose owner is gone.
     */
    private final SpecialDetailActivityHandler myHandler = new SpecialDetailActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate called.");
        setContentView(R.layout.program_detail_main);
        hideTopBar();
        // The id must be read before getRecordV, which copies it into the record as the special
        // id.
        mId = getIntent().getStringExtra("id");
        getRecordV(getIntent());
        Log.e(TAG, "mId = " + mId);
        mListView = (LoadMoreListView) findViewById(R.id.listview);
        mListView.setOnLoadMoreListener(this);
        header1 = LayoutInflater.from(this).inflate(R.layout.special_detail_header1, null);
        View header2 = LayoutInflater.from(this).inflate(R.layout.special_detail_header2, null);

        mActionBarTitle = (TextView) findViewById(R.id.title);

        mBar1 = findViewById(R.id.bar1);
        // The bar and the title start at alpha 0 and become visible only through setBarAlpha as
        // the list scrolls.
        mBar1.setBackgroundColor(Color.parseColor("#e84842"));
        mBar1.getBackground().setAlpha(mAlpha);
        mActionBarTitle.setTextColor(Color.argb(mAlpha, 0xff, 0xff, 0xff));
        mBar2 = findViewById(R.id.bar2);

        mActionBarBack = (ImageView) findViewById(R.id.back);
        mActionBarBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mActionBarBack click");
                finish();
            }
        });

        mActionBarShare = (ImageView) findViewById(R.id.share);
        mActionBarShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mActionBarShare click");
                if (mSpecial != null) {
                    UmengProxy.onEvent("special_share", "专题类");
                    // Shares the special's title, its square cover and a link built from mId.
                    // Nothing happens until the special has loaded.
                    share("share_special", mSpecial.getSpecialTitle(), null,
                            mSpecial.getImg640_640(), buildSpecialShareUrl(mId), "",
                            "", "");
                }
            }
        });

        mIcon = (ImageView) header1.findViewById(R.id.icon);
        RelativeLayout mChangeView = (RelativeLayout) header1.findViewById(R.id.change);
        mTotalNumber = (TextView) header2.findViewById(R.id.totalnum);
        mInroduce = (ExpandableTextView) header1.findViewById(R.id.introdction);
        mTitle = (TextView) header1.findViewById(R.id.title);
        // bar2 repeats header2's program count and batch-download control so they stay reachable
        // once header2 scrolls away. Its sort control is hidden.
        mBar2.findViewById(R.id.sort).setVisibility(View.GONE);
        // The cover area starts at screenWidth * mScale tall. scrollDown can stretch it toward
        // screenWidth, and touchUp animates it back to this rest height.
        mWrapperChangeView = new WrapperView(mChangeView, screenWidth,
                (int) (screenWidth * mScale));
        mWrapperChangeView.setHeight((int) (screenWidth * mScale));
        // The batch-download button in header2 and the one in bar2 below open the same batch
        // download screen for this special.
        TextView mTotalDownload1 = (TextView) header2.findViewById(R.id.totaldownload);
        mTotalDownload1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSpecial != null) {
                    UmengProxy.onEvent("special_batchdownload");
                    ActivityHelper.toBatchSpecialDownload(SpecialDetailActivity.this, mId);
                }
            }
        });

        TextView mTotalDownload2 = (TextView) mBar2.findViewById(R.id.totaldownload);
        mTotalDownload2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSpecial != null) {
                    UmengProxy.onEvent("special_batchdownload");
                    ActivityHelper.toBatchSpecialDownload(SpecialDetailActivity.this, mId);
                }
            }
        });
        mListView.addHeaderView(header1);
        mListView.addHeaderView(header2);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "setOnItemClickListener position = " + position);
                if (mSpecial != null && mSpecial.getResourceList() != null
                        && mSpecial.getResourceList().size() != 0) {
                    // the first two rows are the header views
                    if (position != 0 && position != 1) {
                        // Positions 2 to size+1 map to resources 0 to size-1, and any later row,
                        // such as a load-more footer, is ignored. With 10 resources, position 2
                        // plays item 0 and position 12 does nothing.
                        if (position < mSpecial.getResourceList().size() + 2) {
                            // The whole loaded list goes into the play list with the tapped index
                            // as the start, and vid3 records the tapped item's program id for the
                            // record.
                            ArrayList<Audio> audioList = new ArrayList<Audio>();
                            audioList.addAll(mSpecial.getResourceList());
                            PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList,
                                    position - 2);
                            mRecordV.setVid3(String.valueOf(mSpecial.getResourceList().get(position - 2)
                                    .getProgramId()));
                            onPlayClick(playList, true, false, mRecordV);
                            // Starts the tapped row's playing animation at once instead of waiting
                            // for a status update to redraw the row.
                            ImageView play = (ImageView) view.findViewById(R.id.playing);
                            play.setVisibility(View.VISIBLE);
                            AnimationDrawable ani = (AnimationDrawable) play.getBackground();
                            ani.start();
                        }
                    }
                }
            }
        });
        // The first request uses type "get", so its result replaces mSpecial instead of being
        // appended.
        getSpecialDetail("get");
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                // While header1 is the first visible row, the bar's opacity follows how far
                // header1's bottom edge has risen. The bar is fully opaque once the bottom edge is
                // inside the bar's height and scales linearly above that. After header1 scrolls
                // off, the bar stays opaque.
                if (firstVisibleItem == 0) {

                    if (header1.getBottom() > 0 && header1.getBottom() < actionBarHeight) {
                        setBarAlpha(255);
                    } else if (header1.getBottom() > 0) {
                        // Example: header1 is 1000 px tall, the bar is 100 px and the bottom edge
                        // is at 550. Then 450/900*255 is 127.5, cast to 127, so the alpha is 128.
                        // A bottom edge at 1000 gives 0.
                        int alpha = 255 - (int) ((float) (header1.getBottom() - actionBarHeight)
                                / (header1.getHeight() - actionBarHeight) * 255f);
                        setBarAlpha(alpha);
                    }
                } else {
                    setBarAlpha(255);
                }

            }
        };
        // The listener goes through the base class, which also uses list scrolling to hide the
        // mini player.
        setScrollHideMiniPlayer(mListView, scrollListener);

        registerReceivers();
    }

    /**
     * Appends sid, type=1, pf=android and the app's version name as query parameters to the share
     * page address. The parameter mId shadows the field of the same name.
     */
    private String buildSpecialShareUrl(String mId) {
        Uri uri = Uri
                .parse("http://fm-share.example/fmShare/subject.php?");
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("sid", mId);
        builder.appendQueryParameter("type", "1");
        builder.appendQueryParameter("pf", "android");
        builder.appendQueryParameter("v", getString(R.string.version_name));
        return builder.toString();
    }

    /**
     * Takes the parcelled record from the extras and tags it with the special id. Without extras,
     * mRecordV is left as it was.
     */
    private void getRecordV(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mRecordV = extras.getParcelable("key_recordv");
            assert mRecordV != null;
            mRecordV.setSpecialId(mId);
        }
    }

    /**
     * Each receiver is kept in a field so onDestroy can unregister the same instance. One filter
     * carries both audio-info and status-change actions, and DownloadReceiver takes both
     * update_finish and the fav command.
     */
    private void registerReceivers() {
        receiver = new ReLoadUserActionReceiver();
        IntentFilter filter = new IntentFilter("action_reload_favorite");
        registerReceiver(receiver, filter);

        mReceiver = new PlayStatusReceiver();
        IntentFilter filter1 = new IntentFilter("action_player_audio_info");
        filter1.addAction("action_player_status_changed");
        registerReceiver(mReceiver, filter1);

        adReceiver = new AddDownloadReceiver();
        IntentFilter filter2 = new IntentFilter("action_add_download");
        registerReceiver(adReceiver, filter2);

        download = new DownloadReceiver();
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("action_player_fav_command");
        filter3.addAction("update_finish");
        registerReceiver(download, filter3);
    }

    @Override
    protected void loadFavorite() {
        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.i(TAG, "onStart called.");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume called.");
        MobclickAgent.onResume(this);
        // Redraws on return so the rows pick up favorite, download and play changes made while
        // this screen was away.
        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.i(TAG, "onStop called.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears and drops the loaded data, then removes pending EXPAND messages, unregisters all
        // four receivers and asks the application to cancel pending requests tagged with TAG, the
        // tag getSpecialDetail sends.
        if (mSpecial != null) {
            if (mSpecial.getResourceList() != null) {
                mSpecial.getResourceList().clear();
            }
            mSpecial = null;
        }
        // mOpenItem is static, so it outlives this instance. Resetting it here makes the next
        // instance start with every row collapsed.
        mOpenItem = -1;
        myHandler.removeMessages(EXPAND);
        unregisterReceiver(mReceiver);
        unregisterReceiver(receiver);
        unregisterReceiver(adReceiver);
        unregisterReceiver(download);
        FMApplication.getAppContext().cancelPendingRequests(TAG);
    }

    /**
     * Does nothing when the alpha has not changed, because onScroll calls this on each scroll
     * event. bar2 is shown only at full opacity, so the pinned count and download controls appear
     * exactly when the bar is solid.
     */
    private void setBarAlpha(int alpha) {
        Log.d(TAG, "alpha = " + alpha);
        if (mAlpha != alpha) {
            mAlpha = alpha;
            mBar1.getBackground().setAlpha(mAlpha);
            if (mActionBarTitle != null) {
                mActionBarTitle.setTextColor(Color.argb(mAlpha, 0xff, 0xff, 0xff));
            }
            if (mAlpha == 255) {
                mBar2.setVisibility(View.VISIBLE);
            } else {
                mBar2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void touchUp() {
        Log.d(TAG, "ProgramDetailActivity --> touchUp");
        // Once the finger lifts, a stretched cover animates back to its rest height over 200 ms. A
        // cover already at rest height is left alone.
        if (mWrapperChangeView.getHeight() > (int) (screenWidth * mScale)) {
            ValueAnimator animator = ValueAnimator.ofFloat(mWrapperChangeView.getHeight(),
                    (int) (screenWidth * mScale));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    mWrapperChangeView.setHeight(value.intValue());
                }
            });
            animator.setDuration(200).start();
        }
    }

    @Override
    protected void scrollDown(float distanceY) {
        Log.d(TAG, "ProgramDetailActivity --> scrollDown");
        // Grows the cover by -distanceY only while header1's top is at 0 and the cover is shorter
        // than screenWidth. The check comes before the add, so the last step can pass screenWidth.
        if (header1.getTop() == 0 && mWrapperChangeView.getHeight() < (screenWidth)) {
            mWrapperChangeView.addHeight((int) (-distanceY));
        }
    }

    @Override
    protected void scrollUp(float distanceY) {
        Log.d(TAG, "ProgramDetailActivity --> scrollUp");
        // While the cover is still stretched, header1's top is held at 0 and the cover shrinks by
        // distanceY until it reaches the rest height.
        if (mWrapperChangeView.getHeight() > screenWidth * mScale) {
            header1.setTop(0);
            mWrapperChangeView.minusHeight((int) distanceY);
        }
    }

    @Override
    public void updateAudioInfo(Audio audio) {
        // Redraws the rows so each row's play indicator and status icon follow the new state from
        // getPlayStatus.
        super.updateAudioInfo(audio);
        Log.i(TAG, "updateAudioInfo");
        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updatePlayStatus(int playStatus) {
        // The play status has changed, so the rows are rebound to move the playing indicator.
        super.updatePlayStatus(playStatus);

        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * "get" loads the current page and replaces mSpecial, and "more" loads mPage and appends to
     * it. For "more", each failure path (empty body, unparsed body, error code, failed token
     * refresh, network error) decrements mPage and ends the list's loading state so a later scroll
     * can retry. A token-refresh code triggers a refresh and then the same request again.
     */
    private void getSpecialDetail(final String getType) {
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    if (br != null) {
                        int code = br.getCode();
                        if (RequestTool.httpResponseSuccess(code)) {
                            if (getType.equals("more")) {
                                // On success the list's loading state is released before the new
                                // rows are parsed and added.
                                mListView.onLoadMoreComplete();
                            }
                            parseJson(br.getData().toString(), getType);
                        } else if (RequestTool.shouldRefreshToken(code)) {
                            RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {

                                @Override
                                public void onComplete(final boolean success) {
                                    if (success) {
                                        // The retry reuses the current mPage, which has not been
                                        // rolled back.
                                        getSpecialDetail(getType);
                                    } else if (getType.equals("more")) {
                                        mPage--;
                                        mListView.onLoadMoreComplete();
                                    }
                                }
                            });
                        } else if (getType.equals("more")) {
                            mPage--;
                            mListView.onLoadMoreComplete();
                        }
                    } else if (getType.equals("more")) {
                        mPage--;
                        mListView.onLoadMoreComplete();
                    }
                } else if (getType.equals("more")) {
                    mPage--;
                    mListView.onLoadMoreComplete();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getType.equals("more")) {
                    mPage--;
                    mListView.onLoadMoreComplete();
                }
                // A network error shows a toast for both request types. Other failures of a "get"
                // show nothing.
                ToastTool.showNetworkError(error);
            }
        };
        RequestTool.getSpecialDetail(listener, errorListener, TAG, mId, String.valueOf(mPage));
    }

    /**
     * Parses the page and then rebinds the header on every call. The cover comes from the 640x640
     * image, then the Android logo, then a bundled default, cropped with a scale of
     * screenWidth/640 (1.6875 on a 1080 px screen). The adapter is created on the first load and
     * only notified on later loads.
     */
    private void parseJson(final String json, final String getType) {
        Special temp = JsonTool.parseObject(json, Special.class);
        if (getType.equals("more")) {
            // Appending needs a special that is already loaded. onLoadMore sends "more" only when
            // mSpecial and its list are non-null.
            mSpecial.getResourceList().addAll(temp.getResourceList());
        } else {
            mSpecial = temp;
        }
        String img = mSpecial.getImg640_640();
        Log.d(TAG, "img = " + img);
        if (TextUtils.isEmpty(img)) {
            String logo = mSpecial.getAndroidLogo();
            if (TextUtils.isEmpty(logo)) {
                Picasso.with(this).load(R.drawable.player_default)
                        .transform(new CropSquareTransformation(screenWidth / 640f)).into(mIcon);
            } else {
                Picasso.with(this).load(logo)
                        .transform(new CropSquareTransformation(screenWidth / 640f)).into(mIcon);
            }
        } else {
            Picasso.with(this).load(img)
                    .transform(new CropSquareTransformation(screenWidth / 640f)).into(mIcon);
        }
        mActionBarTitle.setText(mSpecial.getSpecialTitle());
        ((TextView) mBar2.findViewById(R.id.totalnum)).setText("节目 " + mSpecial.getResourceNum());
        mTotalNumber.setText("节目 " + mSpecial.getResourceNum());
        mTitle.setText(mSpecial.getSpecialTitle());
        mInroduce.setText(mSpecial.getSpecialDesc());
        if (mMyAdapter == null) {
            mMyAdapter = new MyAdapter(this);
            mListView.setAdapter(mMyAdapter);
        } else {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    private void download(final DemandAudio demandAudio) {
        // Attaches an empty Program as the download logo before the audio is handed to
        // DownloadManager.
        demandAudio.setDownloadLogo(new Program());
        // When isDownloadToast asks for a prompt, the audio is queued only after the user
        // confirms, and the confirmation is recorded in Const.downloadNetAlertAlready. Otherwise
        // it is queued at once.
        if (isDownloadToast()) {
            showDownloadToast(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UmengProxy.onPopdownloadClickEvent("1");
                    DownloadManager.download(SpecialDetailActivity.this, demandAudio);
                    ToastTool.showDefaultSuperToast(FMApplication.getAppContext(),
                            R.string.download_queued);
                    Const.downloadNetAlertAlready = true;
                }
            });
        } else {
            DownloadManager.download(SpecialDetailActivity.this, demandAudio);
            ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
        }
    }

    @Override
    public void onLoadMore() {

        // Requests the next page only while the special's total resource count exceeds the items
        // loaded. With a total of 25 and 20 loaded, page 2 is requested, and with 25 loaded the
        // list is told there is no more.
        if (mSpecial != null && mSpecial.getResourceList() != null) {
            if (Integer.valueOf(mSpecial.getResourceNum()).intValue() > mSpecial.getResourceList()
                    .size()) {
                mPage++;
                getSpecialDetail("more");
            } else {
                mListView.setNoMoreToLoad();
            }
        } else {
            mListView.setNoMoreToLoad();
        }
    }

    @Override
    public void onDownloadAdded() {
        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One row per loaded resource. getView rebinds the cover, texts, favorite, share, download,
     * play and expand state and attaches fresh listeners on every call, so each listener refers to
     * the item currently shown in that recycled row.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads mSpecial directly, so the adapter is only attached in parseJson after mSpecial
            // is set.
            return mSpecial.getResourceList().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Child views are looked up once per inflated row and cached in a ViewHolder kept as
            // the view's tag. Recycled rows reuse them.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_special_detail_item, parent, false);
                holder.logo = (RoundedImageView) convertView.findViewById(R.id.logo);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.updatetime = (TextView) convertView.findViewById(R.id.updatetime);
                holder.play = (ImageView) convertView.findViewById(R.id.playing);
                holder.status = (ImageView) convertView.findViewById(R.id.status);
                holder.expand = (RelativeLayout) convertView.findViewById(R.id.expand);
                holder.footer = (LinearLayout) convertView.findViewById(R.id.footer);
                holder.status.setId(position);
                holder.download = (ImageView) convertView.findViewById(R.id.download);
                holder.share = (ImageView) convertView.findViewById(R.id.share);
                holder.favorite = (ImageView) convertView.findViewById(R.id.favorite);
                holder.comment = (ImageView) convertView.findViewById(R.id.comment);
                holder.expandHint = (ImageView) convertView.findViewById(R.id.expandhint);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final List<DemandAudio> resourceList = mSpecial.getResourceList();
            final DemandAudio itemAudio = resourceList.get(position);
            // Passing null asks for the image URL without a callback. An empty result falls back
            // to the bundled mini-player image.
            final String imageUrl = itemAudio.getMiniPlayerImage(null);
            if (TextUtils.isEmpty(imageUrl)) {
                Picasso.with(SpecialDetailActivity.this)
                        .load(R.drawable.ic_mini_player_default_image).into(holder.logo);
            } else {
                Picasso.with(SpecialDetailActivity.this).load(imageUrl).into(holder.logo);
            }
            // Each row's favorite icon follows that row's own stored favorite state.
            final boolean itemFavorited = FavoriteAction.isAudioFavorited(
                    AccountHelper.getUserId(), itemAudio.getId());
            final int resId = itemFavorited ? R.drawable.ic_fav_yes : R.drawable.favbig;
            // In the code below, status 2 shows a running playing animation and a pause icon, 3
            // keeps the indicator visible but stopped, and any other value hides it.
            final int playStatus =
                    getPlayStatus(itemAudio.getId(), 1);
            holder.favorite.setImageResource(resId);
            holder.favorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // itemFavorited was captured at bind time. notifyDataSetChanged rebinds the
                    // row so the next click sees the new state, and when this audio is playing
                    // (status 2) the notification's favorite status is updated as well.
                    if (itemFavorited) {
                        FavoriteAction.deleteFavorite(itemAudio.getId());
                    } else {
                        FavoriteAction.addFavorite(itemAudio);
                    }
                    audioFavorited = FavoriteAction.isAudioFavorited(
                            AccountHelper.getUserId(), itemAudio.getId());
                    notifyDataSetChanged();
                    if (playStatus == 2) {
                        FMNotification.getInstance(SpecialDetailActivity.this).setFavoriteStatus(
                                itemAudio.getId());
                    }
                }
            });
            holder.share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // If an image URL is already available, the share happens now without a
                    // program name. The listener shares later, with the program name, when details
                    // for this item's program arrive.
                    String imageurl = itemAudio.getMiniPlayerImage(new GetProgramDetailListener() {

                        @Override
                        public void onGetProgramDetail(Program program) {
                            if (program != null && program.getId() == itemAudio.getProgramId()) {
                                share("share_audio", itemAudio.getTitle(),
                                        itemAudio.getProgramName(),
                                        itemAudio.getMiniPlayerImage(null),
                                        itemAudio.builderShareUrl(), itemAudio.getPlayUrl(),
                                        "ra",
                                        String.valueOf(itemAudio.getId()));
                            }
                        }
                    });
                    if (!TextUtils.isEmpty(imageurl)) {
                        share("share_audio", itemAudio.getTitle(), null,
                                imageurl, itemAudio.builderShareUrl(), itemAudio.getPlayUrl(),
                                "ra",
                                String.valueOf(itemAudio.getId()));
                    }
                }
            });
            // Three download states: complete shows the downloaded icon and is disabled,
            // downloaded but not complete shows the plain icon and is disabled, and otherwise the
            // button is enabled and starts a download. The listener is cleared in the disabled
            // cases because a recycled row may still carry one.
            if (itemAudio.isDownloadComplete()) {
                holder.download.setImageResource(R.drawable.audio_downloaded);
                holder.download.setEnabled(false);
                holder.download.setOnClickListener(null);
            } else if (itemAudio.isDownloaded()) {
                holder.download.setEnabled(false);
                holder.download.setImageResource(R.drawable.download);
                holder.download.setOnClickListener(null);
            } else {
                holder.download.setEnabled(true);
                holder.download.setImageResource(R.drawable.download);
                holder.download.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        download(itemAudio);
                    }
                });
            }
            holder.title.setText(itemAudio.getTitle());
            holder.name.setText(itemAudio.getProgramName());
            holder.updatetime.setText(TimeUtil.showUpdateTime(itemAudio.getUpdateTime())
                    + getResources().getString(R.string.update));
            // The expand area carries its footer as its tag and the row position as its id. Its
            // click passes the footer to the handler and the position through mOpenItem.
            holder.expand.setTag(holder.footer);
            holder.expand.setId(position);

            holder.status.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "v.getId() = " + v.getId());
                    ArrayList<Audio> audioList = new ArrayList<Audio>();
                    audioList.addAll(resourceList);
                    // The play list holds the whole loaded list and starts at this item's index
                    // from indexOf.
                    PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList,
                            resourceList.indexOf(itemAudio));
                    mRecordV.setVid3(String.valueOf(itemAudio.getProgramId()));
                    onPlayClick(playList, false, true, mRecordV);
                }
            });
            holder.expand.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    audioFavorited = FavoriteAction.isAudioFavorited(
                            AccountHelper.getUserId(), itemAudio.getId());
                    // Taps are ignored while an expand animation is running, so a second toggle is
                    // not queued during one.
                    if (!ViewExpandAnimation.isPlay) {
                        Message message = new Message();
                        message.what = EXPAND;
                        message.obj = v.getTag();
                        mOpenItem = v.getId();
                        myHandler.sendMessage(message);
                    }
                }
            });
            holder.comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mRecordV.setVid3(String.valueOf(itemAudio.getProgramId()));
                    ActivityHelper.toCommentActivity(
                            SpecialDetailActivity.this, itemAudio.getcommentUrl(), itemAudio.getTitle(),
                            String.valueOf(itemAudio.getProgramId()), itemAudio.getId(),
                            "2", mRecordV, itemAudio.getMiniPlayerImage(null),
                            itemAudio.builderShareUrl(), itemAudio.getProgramName(),
                            itemAudio.getPlayUrl());
                }
            });
            // Rows are recycled, so each bind must restore the footer. Only the row at mOpenItem
            // is shown open with a zero bottom margin and the red hint, and every other row is
            // collapsed with the dimension's margin.
            if (position == mOpenItem) {
                ((LinearLayout.LayoutParams) holder.footer.getLayoutParams()).bottomMargin = 0;
                holder.footer.requestLayout();
                holder.footer.setVisibility(View.VISIBLE);
                holder.expandHint.setImageResource(R.drawable.expand_red);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.footer
                        .getLayoutParams();
                params.bottomMargin = (int) mContext.getResources().getDimension(
                        R.dimen.program_detail_list_item_bottom_margin);
                holder.footer.requestLayout();
                holder.footer.setVisibility(View.GONE);
                holder.expandHint.setImageResource(R.drawable.expand);
            }

            // For status 2 the animation start is posted to the handler, so it begins after
            // getView has returned the row.
            if (playStatus == 2) {
                holder.play.setVisibility(View.VISIBLE);
                Message message = new Message();
                message.what = PLAYANI;
                message.obj = holder.play;
                myHandler.sendMessage(message);
                holder.status.setImageResource(R.drawable.pause);
            } else if (playStatus == 3) {
                holder.play.setVisibility(View.VISIBLE);
                AnimationDrawable ani = (AnimationDrawable) holder.play.getBackground();
                ani.stop();
                holder.status.setImageResource(R.drawable.play);
            } else {
                AnimationDrawable ani = (AnimationDrawable) holder.play.getBackground();
                ani.stop();
                holder.play.setVisibility(View.GONE);
                holder.status.setImageResource(R.drawable.play);
            }
            return convertView;
        }
    }

    /**
     * Caches one row's child views so getView can skip findViewById on recycled rows.
     */
    static class ViewHolder {
        RoundedImageView logo;
        TextView title;
        TextView name;
        TextView updatetime;
        RelativeLayout expand;
        LinearLayout footer;
        ImageView status;
        ImageView download;
        ImageView share;
        ImageView favorite;
        ImageView comment;
        ImageView expandHint;
        ImageView play;
    }

    /**
     * Resource position of the open row, or -1 when no row is open. Because it is static, all
     * instances of this activity share it.
     */
    private static int mOpenItem = -1;

    private static class SpecialDetailActivityHandler extends
            WeakHandler<SpecialDetailActivity> {
        public SpecialDetailActivityHandler(SpecialDetailActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            SpecialDetailActivity owner = getOwner();
            if (owner != null) {
                // PLAYANI starts the posted view's background animation. EXPAND closes any open
                // footer and opens or closes the clicked one.
                switch (msg.what) {
                    case PLAYANI:
                        ImageView play = (ImageView) msg.obj;
                        AnimationDrawable ani = (AnimationDrawable) play.getBackground();
                        ani.start();
                        break;
                    case EXPAND:
                        // First, every visible row whose footer is showing gets a
                        // ViewExpandAnimation and its hint icon reset.
                        for (int i = 0; i < owner.mListView.getChildCount(); i++) {
                            View childItem = owner.mListView.getChildAt(i);
                            View footer = childItem.findViewById(R.id.footer);
                            ImageView expandHint = (ImageView) childItem
                                    .findViewById(R.id.expandhint);

                            if (footer != null && footer.getVisibility() == View.VISIBLE) {
                                footer.startAnimation(new ViewExpandAnimation(footer));
                                expandHint.setImageResource(R.drawable.expand);
                            }
                        }
                        View view = (View) msg.obj;
                        // A visible footer means this click closes it, so no row stays open.
                        // Otherwise the clicked row is found at child index mOpenItem -
                        // firstVisible + 2, counting the two header views (first visible 0 and
                        // item 3 give child 5), and its favorite and hint icons are set.
                        if (view.getVisibility() == View.VISIBLE) {
                            mOpenItem = -1;
                        } else {
                            int visiblePosition = owner.mListView.getFirstVisiblePosition();
                            View childItem = owner.mListView.getChildAt(mOpenItem - visiblePosition
                                    + 2);
                            ImageView expandHint = (ImageView) childItem
                                    .findViewById(R.id.expandhint);
                            ImageView favorite = (ImageView) childItem.findViewById(R.id.favorite);
                            int resId = owner.audioFavorited ? R.drawable.ic_fav_yes : R.drawable.favbig;
                            favorite.setImageResource(resId);
                            expandHint.setImageResource(R.drawable.expand_red);
                        }
                        // The clicked footer is animated in both cases, opening or closing it.
                        view.startAnimation(new ViewExpandAnimation(view));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * update_finish redraws the rows only when the intent carries an _id. The fav command treats
     * any nonzero type as favorited, stores that in audioFavorited and redraws the rows.
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long id = intent.getLongExtra("_id", -1);
            if (action.equals("update_finish")) {
                if (id != -1 && mMyAdapter != null) {
                    mMyAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("action_player_fav_command")) {
                if (mMyAdapter != null) {
                    int type = intent.getIntExtra("type", 0);
                    audioFavorited = type == 0 ? false : true;

                    mMyAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
