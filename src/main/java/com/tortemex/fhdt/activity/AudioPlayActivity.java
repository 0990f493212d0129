/*
 * Drives the full-screen player: it shows the current audio's title, favorite, download and
 * comment controls, and keeps them in step with the bound AudioPlayService. When the service
 * connects with no audio loaded, the play list and RecordV are restored from disk into a new
 * player, and the screen is then filled through updateAudioInfo. A self-reposting runnable on a
 * static Handler pushes playback progress to the PlayMainFragment adapter about once a second
 * between onResume and onPause, while broadcast receivers registered in onCreate relay status,
 * favorite and download changes. Comments are typed in an emoji-capable box, published over HTTP,
 * stored locally, and optionally shared to the platforms the user toggled on.
 */
package com.tortemex.fhdt.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.adapter.AudioPlayListAdapter;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.fragment.PlayMainFragment;
import com.tortemex.fhdt.fragment.ReplyCommentFragment;
import com.tortemex.fhdt.model.AndroidMediaPlayer;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.Comment;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.FMMediaPlayer;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.VitamioMediaPlayer;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.notification.FMNotification;
import com.tortemex.fhdt.service.AudioPlayService;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.useraction.CommentAction;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdthy.R;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放器大屏页
 *
 */
public class AudioPlayActivity extends BaseActivity implements View.OnTouchListener, GestureDetector.OnGestureListener, View.OnClickListener, ReplyCommentFragment.OnReplyCommentListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconLongClickedListener, PlatformActionListener {
    /**
     * Delay in milliseconds between progress ticks; each tick of the runnable reposts itself with
     * this delay, so the adapter is refreshed about once a second.
     */
    private static final int UI_UPDATE_TIME = 1000;
    /**
     * Fragment tag that lets initFragment find the existing PlayMainFragment after the activity is
     * recreated, instead of adding a second copy.
     */
    private static final String TAG_PLAY_MAIN_FRAGMENT = "playMainFragment";
    /**
     * Set from the "push" extra; when true, closing this screen through iv_finish or the back key
     * also opens the main screen, and the flag is cleared so that happens once.
     */
    protected boolean fromPush;
    protected PlayMainFragment playMainFragment;
    private ImageView iv_share;
    private ImageView iv_favorite;
    /**
     * Created lazily in resumeUpdatePlayProgress and reused, so removeCallbacks in onPause can
     * find the same instance that was posted.
     */
    private Runnable runnable;
    /**
     * Playback record taken from the active player once the service connects; null until then, and
     * exposed through getRecordV.
     */
    private RecordV mRecordV;
    /**
     * Null until onServiceConnected runs and again after release, so every use below checks it
     * first.
     */
    private AudioPlayService mPlayService;
    /**
     * Connection used by bindService(); release() unbinds it and sets it to null, so it can't be
     * used again after onDestroy.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is expected to return its LocalBinder, so the cast only holds for an
            // in-process bind to AudioPlayService.
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            if (binder != null) {
                mPlayService = binder.getService();
                if (mPlayService != null) {
                    // A null audio means the service has nothing loaded yet, so the last play list
                    // and RecordV saved on disk are restored instead.
                    Audio audio = PlayController.getPlayAudio(mPlayService);
                    if (audio == null) {
                        PlayList playList = PlayController.getPlayListFromDisk();
                        mRecordV = PlayController.getRecordVFromDisk();
                        if (playList != null) {
                            // The player type follows the saved list: demand lists get an
                            // AndroidMediaPlayer, any other play type gets a VitamioMediaPlayer,
                            // and both receive the restored RecordV before being handed to the
                            // service.
                            if (playList.getPlayType() == PlayConst.PLAY_TYPE_DEMAND) {
                                AndroidMediaPlayer player = new AndroidMediaPlayer(playList);
                                player.setmRecordV(mRecordV);
                                mPlayService.setFMMediaPlayer(player);
                            } else {
                                VitamioMediaPlayer player = new VitamioMediaPlayer(playList);
                                player.setmRecordV(mRecordV);
                                mPlayService.setFMMediaPlayer(player);
                            }
                            // When no play list is saved on disk, audio stays null and
                            // updateAudioInfo shows the empty-audio title.
                            audio = playList.getPlayAudio();
                        }
                    }
                    // Reading the record back from the service's player keeps mRecordV in step
                    // with whichever player is active, including one that was already running
                    // before this screen bound.
                    FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
                    if (fmMediaPlayer != null) {
                        mRecordV = fmMediaPlayer.getmRecordV();
                    }
                    updateAudioInfo(audio);
                }
            }
        }
    };
    private RelativeLayout rl_title_area;

    private BaseActivity.PlayStatusReceiver receiver;

    private BaseActivity.ReLoadUserActionReceiver reloadReceiver;
    private TextView title;

    /**
     * Id of the view last touched; onTouch writes it and onFling reads it to decide between
     * closing the screen and seeking.
     */
    private int touchedId;

    private GestureDetectorCompat mGestureDetector;

    private DownloadReceiver download;


    /**
     * Comment being replied to; when set, the hint names its author and publishing prefixes the
     * stored text and sends its id as the quote id.
     */
    private Comment replyComment;

    private ImageView iv_comment;

    private View tv_report;
    /**
     * Audio the comment box targets, fixed when the box is opened so that switching tracks while
     * typing doesn't move the comment to another audio.
     */
    private Audio commentAudio;
    private View audioplayer_bottom;

    private EmojiconEditText et_comment_content;

    private Button btn_publish;

    private ViewGroup commentView;

    /**
     * Tracks whether the comment box is open so the back key can close it before finishing the
     * screen.
     */
    private boolean commentViewShowIng;

    /**
     * Static, so it is shared by every instance of this activity; release clears all of its
     * pending posts.
     */
    private static Handler mHandler = new Handler();

    private LinearLayout mShateTo;
    private FrameLayout mEmojicons;
    private ImageView mSmile;
    private ImageView mShateToWeiXin;
    private ImageView mShateToWeiBo;
    private ImageView mShateToQQ;
    private ImageView iv_download;

    /**
     * Share platforms looked up in onCreate; publishComment's success path uses them when the
     * matching toggle's tag is "1".
     */
    private Platform weixin;
    private Platform weibo;
    private Platform qzone;

    /**
     * Pins the comment target to whatever is playing now; returns null into commentAudio when no
     * service or player is available.
     */
    public void setCommentAudio() {
        commentAudio = getCurrentPlayAudio();
    }

    /**
     * Swaps the bottom player bar for the comment box and share toggles, then focuses the edit
     * field and raises the soft keyboard.
     */
    public void showCommentView() {
        commentView.setVisibility(View.VISIBLE);
        mShateTo.setVisibility(View.VISIBLE);
        audioplayer_bottom.setVisibility(View.GONE);
        commentViewShowIng = true;
        // The hint shows the author's name only while a reply is pending; a plain comment gets the
        // generic hint.
        if (replyComment == null) {
            et_comment_content.setHint(R.string.comment_hint);
        } else {
            et_comment_content.setHint(getString(R.string.comment_hint_reply, replyComment.getUname()));
        }
        // 这个地方要弹出虚拟键盘
        et_comment_content.requestFocus();
        showSoftInput(et_comment_content);
    }

    /**
     * Reverses showCommentView; the keyboard is hidden first, while et_comment_content is still
     * visible.
     */
    public void hideCommentView() {
        hideSoftInput(et_comment_content);
        audioplayer_bottom.setVisibility(View.VISIBLE);
        commentView.setVisibility(View.GONE);
        mShateTo.setVisibility(View.GONE);
        commentViewShowIng = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before the layout is built, so fromPush is already set when any click or
        // key handler runs.
        getExtras(getIntent());
        setContentView(R.layout.activity_audio_play);
        // Assigns playMainFragment early, because the adapter lookups in the progress, status and
        // click paths all go through it.
        initFragment(savedInstanceState);
        // 隐藏Top操作Bar
        hideTopBar();
        // findViews resets every share tag to "0", so the sign-in checks below must run after it
        // to be able to turn toggles on.
        findViews();
        // Only the title area is wired to this listener here; onFling also handles
        // iv_player_background when this activity is that view's touch listener.
        mGestureDetector = new GestureDetectorCompat(this, this);
        rl_title_area.setOnTouchListener(this);
        registerReceiver();

        // ShareSDK is initialised before any getPlatform call below.
        ShareSDK.initSDK(this);
        qzone = ShareSDK.getPlatform(this, QZone.NAME);
        Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
        // The QQ toggle starts on when either the QZone or the QQ account is authorised, although
        // shareQQ always posts through the qzone platform.
        if ((qzone != null && qzone.isAuthValid()) || (qq != null && qq.isAuthValid())) {
            Log.d("dev_alpha", "qzone login");
            mShateToQQ.setBackgroundResource(R.drawable.comment_share_qq_hi);
            mShateToQQ.setTag("1");
        } else {
            Log.d("dev_alpha", "not qzone login");
            mShateToQQ.setBackgroundResource(R.drawable.comment_share_qq);
            mShateToQQ.setTag("0");
        }

        weibo = ShareSDK.getPlatform(FMApplication.getAppContext(), SinaWeibo.NAME);
        if (weibo != null && weibo.isAuthValid()) {
            Log.d("dev_alpha", "weibo login");
            mShateToWeiBo.setBackgroundResource(R.drawable.comment_share_weibo_hi);
            mShateToWeiBo.setTag("1");
        } else {
            Log.d("dev_alpha", "not weibo login");
            mShateToWeiBo.setBackgroundResource(R.drawable.comment_share_weibo);
            mShateToWeiBo.setTag("0");
        }
        // No sign-in check is done for this platform, so its toggle keeps the "0" set in findViews
        // until the user taps it.
        weixin = ShareSDK.getPlatform(FMApplication.getAppContext(), WechatMoments.NAME);
    }

    protected void getExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getBoolean yields false when the "push" key is missing, so a normal launch leaves
            // fromPush false.
            fromPush = extras.getBoolean("push");
        }
    }

    /**
     * 注册播放状态、收藏刷新和下载完成三个监听广播
     */
    private void registerReceiver() {
        // Play status and audio info broadcasts are handled by the BaseActivity receiver, which
        // calls back into updatePlayStatus and updateAudioInfo below.
        receiver = new BaseActivity.PlayStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_player_status_changed");
        filter.addAction("action_player_audio_info");
        registerReceiver(receiver, filter);

        // Favorite reload broadcasts lead to loadFavorite, which redraws the heart for the current
        // audio.
        reloadReceiver = new BaseActivity.ReLoadUserActionReceiver();
        IntentFilter filter1 = new IntentFilter("action_reload_favorite");
        registerReceiver(reloadReceiver, filter1);

        // Download completion is handled by the inner DownloadReceiver; all three receivers are
        // unregistered in release.
        download = new DownloadReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("update_finish");
        registerReceiver(download, filter2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // 停止更新进度条线程
        pauseUpdatePlayProgress();
    }

    private void pauseUpdatePlayProgress() {
        // removeCallbacks with a null runnable removes nothing, so calling this before the first
        // resume does no harm.
        mHandler.removeCallbacks(runnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        resumeUpdatePlayProgress();
    }

    private void resumeUpdatePlayProgress() {
        // The runnable is built once and reposts itself after every tick, forming a loop that runs
        // until pauseUpdatePlayProgress or release removes it.
        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (mPlayService != null) {
                        updatePlayProgress();
                    }
                    // The repost happens even while the service is unbound, so progress starts
                    // updating on its own as soon as mPlayService is set.
                    mHandler.postDelayed(this, UI_UPDATE_TIME);
                }
            };
        }
        mHandler.post(runnable);
    }

    /**
     * Walks service, player and play list, returning null if any of them is missing.
     */
    protected Audio getCurrentPlayAudio() {
        if (mPlayService != null) {
            FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
            if (fmMediaPlayer != null) {
                PlayList playList = fmMediaPlayer.getPlayList();
                if (playList != null) {
                    return playList.getPlayAudio();
                }
            }
        }
        return null;
    }

    /**
     * 更新播放进度
     */
    private void updatePlayProgress() {
        // Each tick sends position and duration to the adapter; nothing is sent unless the
        // fragment, adapter, service and player all exist.
        if (playMainFragment != null) {
            AudioPlayListAdapter adapter = playMainFragment.getAdapter();
            if (adapter != null) {
                if (mPlayService != null) {
                    FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
                    if (fmMediaPlayer != null) {
                        final int status = fmMediaPlayer.getPlayStatus();
                        // Statuses 3 and 2 read the live position and duration from the player;
                        // every other status falls back to the listen position and duration stored
                        // on the current Audio.
                        if (status == 3 || status == 2) {
                            // 如果正常播放中 或者 正在缓冲  使用播放器的时间
                            adapter.updatePlayProgress(fmMediaPlayer.getCurrentPosition(), fmMediaPlayer.getDuration());
                        } else {
                            // 其他状态使用数据库的进度
                            Audio audio = getCurrentPlayAudio();
                            if (audio != null) {
                                adapter.updatePlayProgress(audio.getListenPosition(), audio.getDuration());
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Redraws the download button from the current audio's flags when a download finishes, using
     * the same three states as setAudioInfo.
     */
    private void updateDownload() {
        if (playMainFragment != null) {
            AudioPlayListAdapter adapter = playMainFragment.getAdapter();
            if (adapter != null) {
                if (mPlayService != null) {
                    FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
                    if (fmMediaPlayer != null) {
                        Audio audio = getCurrentPlayAudio();
                        if (audio != null) {
                            // Complete shows the "yes" icon and disables the button; an audio
                            // already marked as downloaded but not complete shows the "no" icon,
                            // still disabled; otherwise the button is enabled.
                            if (audio.isDownloadComplete()) {
                                iv_download.setImageDrawable(iv_download.getResources().getDrawable(R.drawable.ic_player_download_yes));
                                iv_download.setEnabled(false);
                            } else if (audio.isDownloaded()) {
                                iv_download.setImageDrawable(iv_download.getResources().getDrawable(R.drawable.ic_player_download_no));
                                iv_download.setEnabled(false);
                            } else {
                                iv_download.setImageDrawable(iv_download.getResources().getDrawable(R.drawable.ic_player_download_no));
                                iv_download.setEnabled(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    private void release() {
        // Cancels queued HTTP requests tagged with this class name, which is the tag given to the
        // report and comment requests below.
        FMApplication.getAppContext().cancelPendingRequests(AudioPlayActivity.class.getName());
        // A null token clears every post on the shared static handler, including the progress
        // runnable.
        mHandler.removeCallbacksAndMessages(null);
        try {
            // unbindService throws when nothing is bound through this connection, so that
            // exception is swallowed and teardown continues.
            unbindService(serviceConnection);
        } catch (Exception e) {
        }
        serviceConnection = null;
        mPlayService = null;
        // These three calls assume registerReceiver ran in onCreate; each receiver was registered
        // once there.
        unregisterReceiver(receiver);
        unregisterReceiver(reloadReceiver);
        unregisterReceiver(download);

        receiver = null;
        reloadReceiver = null;
        download = null;

        // playMainFragment is dereferenced without a null check here, so it must still be set at
        // destroy time.
        AudioPlayListAdapter adapter = playMainFragment.getAdapter();
        if (adapter != null) {
            adapter.release();
        }
        // Views and listeners are set to null so later callbacks reach no stale objects through
        // these fields.
        rl_title_area = null;
        mGestureDetector = null;
        playMainFragment = null;
        runnable = null;
        replyComment = null;
        commentAudio = null;
        audioplayer_bottom = null;
        et_comment_content = null;
        btn_publish = null;
        commentView = null;
        iv_share = null;
        iv_comment = null;
        iv_download = null;
        iv_favorite = null;
        title = null;
    }

    /**
     * 根据状态设置收藏按钮
     */
    protected void setFavoriteStatus(final Audio audio, ImageView iv_favorite) {
        // The listener is replaced on every call so the click acts on the audio passed in: a
        // favorited audio is removed, any other on-demand audio is added. audio must be non-null. The
        // notification's favorite button is refreshed as well.
        if (iv_favorite != null) {
            // The favorite state is looked up per account and audio id, so the icon and the click
            // action follow the signed-in user.
            if (FavoriteAction.isAudioFavorited(AccountHelper.getUserId(), audio.getId())) {
                iv_favorite.setImageDrawable(iv_favorite.getResources().getDrawable(R.drawable.ic_player_favorite_yes));
                iv_favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengProxy.onEvent("Nowplaying_like");
                        deleteFavoriteClick(audio);
                    }
                });
            } else {
                iv_favorite.setImageDrawable(iv_favorite.getResources().getDrawable(R.drawable.ic_player_favorite_no));
                iv_favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengProxy.onEvent("Nowplaying_like");
                        addFavoriteClick(audio);
                    }
                });
            }
            // 刷新一下通知栏上喜欢按钮的状态
            FMNotification.getInstance(this).setFavoriteStatus(audio.getId());
        }
    }

    /**
     * Removal goes by id only, so it works for any Audio subtype.
     */
    protected void deleteFavoriteClick(Audio audio) {
        FavoriteAction.deleteFavorite(audio.getId());
    }

    /**
     * Only DemandAudio can be favorited; for a live audio the click does nothing apart from the
     * analytics event.
     */
    protected void addFavoriteClick(Audio audio) {
        if (audio instanceof DemandAudio) {
            FavoriteAction.addFavorite((DemandAudio) audio);
        }
    }

    @Override
    public void onBackPressed() {

        Log.d("dev_alpha", "onBackPressed");
        // An open emoji panel is closed and the smile icon restored first; only otherwise does
        // back go to the default handling.
        if (mEmojicons.getVisibility() == View.VISIBLE) {
            mEmojicons.setVisibility(View.GONE);
            mSmile.setImageResource(R.drawable.ic_comment_smile);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Looks up every view and installs the click handlers; share tags start at "0" here and
     * onCreate may then turn on QQ and Weibo.
     */
    private void findViews() {

        mShateTo = (LinearLayout) findViewById(R.id.shareto);
        rl_title_area = (RelativeLayout) findViewById(R.id.rl_title_area);

        findViewById(R.id.iv_finish).setOnClickListener(this);
        title = (TextView) findViewById(R.id.tv_title);

        findViewById(R.id.iv_more).setOnClickListener(this);
        iv_share = (ImageView) findViewById(R.id.iv_share);
        iv_share.setOnClickListener(this);
        iv_download = (ImageView) findViewById(R.id.iv_download);

        iv_comment = (ImageView) findViewById(R.id.iv_comment);
        iv_comment.setOnClickListener(this);

        setDownloadVisiable(iv_download);

        commentView = (ViewGroup) findViewById(R.id.comment_lay);
        iv_favorite = (ImageView) findViewById(R.id.iv_favorite);
        btn_publish = (Button) findViewById(R.id.btn_publish);
        btn_publish.setOnClickListener(this);
        et_comment_content = (EmojiconEditText) findViewById(R.id.et_comment_content);

        et_comment_content.setEmojiconSize((int) getResources().getDimension(R.dimen.emoji_size));
        audioplayer_bottom = findViewById(R.id.audioplayer_bottom);

        mSmile = (ImageView) findViewById(R.id.iv_comment_smile);
        mEmojicons = (FrameLayout) findViewById(R.id.emojicons);
        mShateToWeiXin = (ImageView) findViewById(R.id.sharetoweixin);
        mShateToWeiBo = (ImageView) findViewById(R.id.sharetoweibo);
        mShateToQQ = (ImageView) findViewById(R.id.sharetoqq);
        // Tags hold the string "0" for off and "1" for on; publishComment compares against "1" to
        // decide whether to share.
        mShateToWeiXin.setTag("0");
        mShateToWeiBo.setTag("0");
        mShateToQQ.setTag("0");

        // Each share toggle flips its tag between "0" and "1" and swaps to the matching
        // highlighted or plain background.
        mShateToWeiXin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShateToWeiXin.getTag().equals("0")) {
                    mShateToWeiXin.setTag("1");
                    mShateToWeiXin.setBackgroundResource(R.drawable.comment_share_weixin_hi);
                } else {
                    mShateToWeiXin.setTag("0");
                    mShateToWeiXin.setBackgroundResource(R.drawable.comment_share_weixin);
                }
            }
        });

        mShateToWeiBo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShateToWeiBo.getTag().equals("0")) {
                    mShateToWeiBo.setTag("1");
                    mShateToWeiBo.setBackgroundResource(R.drawable.comment_share_weibo_hi);
                } else {
                    mShateToWeiBo.setTag("0");
                    mShateToWeiBo.setBackgroundResource(R.drawable.comment_share_weibo);
                }
            }
        });

        mShateToQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShateToQQ.getTag().equals("0")) {
                    mShateToQQ.setTag("1");
                    mShateToQQ.setBackgroundResource(R.drawable.comment_share_qq_hi);
                } else {
                    mShateToQQ.setTag("0");
                    mShateToQQ.setBackgroundResource(R.drawable.comment_share_qq);
                }
            }
        });

        // The smile button switches between the emoji panel and the soft keyboard, and its icon
        // always shows the input that a tap will bring up.
        mSmile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("dev_alpha", "mSmile，onClick");
                if (mEmojicons.getVisibility() == View.VISIBLE) {
                    mEmojicons.setVisibility(View.GONE);
                    mSmile.setImageResource(R.drawable.ic_comment_smile);
                    showSoftInput(et_comment_content);
                } else {
                    hideSoftInput(et_comment_content);
                    // The panel appears 500 ms after the keyboard is asked to hide, so the
                    // keyboard is given time to close before the panel is shown.
                    mSmile.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEmojicons.setVisibility(View.VISIBLE);
                            mSmile.setImageResource(R.drawable.ic_comment_keyboard);
                        }
                    }, 500);
                }

            }
        });

        // Tapping the text field closes the emoji panel, so the panel and the keyboard aren't both
        // open at once.
        et_comment_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("dev_alpha", "et_comment_content，onClick");
                mEmojicons.setVisibility(View.GONE);
                mSmile.setImageResource(R.drawable.ic_comment_smile);
            }
        });

        // Fills the emoji panel container; its clicks come back through the Emojicon listener
        // methods at the end of this class.
        getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, EmojiconsFragment.newInstance(false)).commit();
    }

    /*
     * 滑动手势
     */

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The id is recorded before the detector runs, because onFling only receives the two
        // events and has to know which view started the gesture.
        touchedId = v.getId();
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Of the gesture callbacks, only onFling acts; the others consume nothing.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }


    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }


    /**
     * 处理播放器的手势控制:1，快进和快退 2，关闭播放器
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A downward swipe on the title bar closes the screen: raw Y has to grow by more than 20
        // and the vertical speed must exceed 20, for example a 25-pixel drop at speed 30.
        if (touchedId == R.id.rl_title_area) {
            if (e2.getRawY() - e1.getRawY() > 20 && Math.abs(velocityY) > 20) {
                mFinish();
                return true;
            }
        } else if (touchedId == R.id.iv_player_background) {
            // On the player background the vertical speed has to exceed 20, and the horizontal
            // travel then chooses the direction: more than 20 to the right seeks forward, more
            // than 20 to the left seeks back.
            if (Math.abs(velocityY) > 20) {
                if (e2.getRawX() - e1.getRawX() > 20) {
                    if (mPlayService != null) {
                        FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
                        if (fmMediaPlayer != null) {
                            // 快进
                            final int position = fmMediaPlayer.getCurrentPosition() + 15000;
                            mPlayService.seekTo(position);
                            return true;
                        }
                    }
                    // The fling is consumed even when no player exists, so it has no other effect.
                    return true;
                } else if (e2.getRawX() - e1.getRawX() < -20) {
                    if (mPlayService != null) {
                        FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
                        if (fmMediaPlayer != null) {
                            // 快退
                            int position = fmMediaPlayer.getCurrentPosition() - 15000;
                            // The backward seek is clamped at zero: a position of 9000 gives 9000
                            // − 15000 = −6000, which becomes 0.
                            if (position < 0) {
                                position = 0;
                            }
                            mPlayService.seekTo(position);
                            return true;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public RecordV getRecordV() {
        return mRecordV;
    }

    /**
     * Binding with BIND_AUTO_CREATE starts the service if needed; onServiceConnected then sets
     * mPlayService and fills the screen.
     */
    public void bindService() {
        Intent i_BindService = new Intent(this, AudioPlayService.class);
        bindService(i_BindService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        // The current audio is read once per click and used by the share and comment branches.
        final Audio currentPlayAudio = getCurrentPlayAudio();
        switch (v.getId()) {
            case R.id.iv_finish:
                mFinish();
                // 再做判断
                if (fromPush) {
                    fromPush = false;
                    ActivityHelper.toMain(this);
                }
                break;

            case R.id.iv_more:
                // Besides the two analytics events, this only opens the screen
                // ActivityHelper.toExitTimer leads to.
                ActivityHelper.toExitTimer(this);
                // 友盟
                UmengProxy.onExitEvent("正在播放");
                // 友盟
                UmengProxy.onEvent("Nowplaying_timeoff");
                break;
            case R.id.btn_publish:
                // 发表评论
                if (commentAudio != null) {
                    mEmojicons.setVisibility(View.GONE);
                    mSmile.setImageResource(R.drawable.ic_comment_smile);
                    final String content = et_comment_content.getText().toString();
                    // An empty box shows an alert and stops here; whitespace-only text still
                    // passes, since checkInput only checks length.
                    if (checkInput(content)) {
                        String replyContent = content;
                        // 回复
                        String quoteId = "";
                        if (replyComment != null) {
                            // The server gets the raw text and the quote id, while the locally
                            // stored copy carries a reply prefix: replying "hi" to uname u1 stores
                            // "回复@u1:hi".
                            replyContent = "回复@" + replyComment.getUname() + ":" + replyContent;
                            quoteId = replyComment.getComment_id();
                            // A reply comment without an id is sent with an empty quote id, the
                            // same as a plain comment.
                            if (quoteId == null) {
                                quoteId = "";
                            }
                        }
                        // replyComment and the field are cleared once the comment is published,
                        // so a failed one can be sent again.
                        publishComment(commentAudio, content, quoteId, replyContent);

                    }
                }
                break;
            case R.id.iv_share:
                if (currentPlayAudio != null) {
                    // 分享
                    if (currentPlayAudio instanceof DemandAudio) {
                        DemandAudio demandAudio = (DemandAudio) currentPlayAudio;
                        share("share_audio", demandAudio.getTitle(), demandAudio.getProgramName(), demandAudio.getMiniPlayerImage(null), demandAudio.builderShareUrl(), demandAudio.getPlayUrl(), "ra", String.valueOf(demandAudio.getId()));
                    } else if (currentPlayAudio instanceof LiveAudio) {
                        LiveAudio live = (LiveAudio) currentPlayAudio;
                        share("share_audio", live.getTitle(), live.getNowEpg(), live.getMiniPlayerImage(null), live.builderShareUrl(), live.getPlayUrl(), "la", String.valueOf(live.getId()));
                    }
                }
                break;
            case R.id.iv_comment:
                onCommentClick(currentPlayAudio);
                // 友盟
                UmengProxy.onEvent("Nowplaying_comment");
                break;

            default:
                break;
        }
    }

    /**
     * Shows or hides the report view; does nothing while tv_report is null.
     */
    private void setReportStatus(boolean hasReport) {
        if (tv_report != null) {
            if (hasReport) {
                tv_report.setVisibility(View.VISIBLE);
            } else {
                tv_report.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Asks for confirmation first; only the positive button sends the report, and the negative
     * button just closes the dialog.
     */
    private void report(final Audio currentPlayAudio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("举报节目");
        builder.setMessage("是否举报该节目内容？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportDemandAudio(currentPlayAudio);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    private void reportDemandAudio(final Audio currentPlayAudio) {
        // Only DemandAudio can be reported; any other audio is silently ignored.
        if (currentPlayAudio instanceof DemandAudio) {
            final DemandAudio demandAudio = (DemandAudio) currentPlayAudio;
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                jsonObject.put("programId", String.valueOf(demandAudio.getProgramId()));
                jsonObject.put("resourceId", String.valueOf(demandAudio.getId()));
                jsonObject.put("userId", AccountHelper.getUserId());
                // The creation time is sent in whole seconds since the epoch, so a millisecond
                // clock of 1500 becomes "1".
                jsonObject.put("createTime", String.valueOf(System.currentTimeMillis() / 1000));
                jsonObject.put("reason", "");
                // The payload is a JSON array holding one report object, sent as a string.
                jsonArray.put(jsonObject);
                final String jd = jsonArray.toString();

                // http访问成功的时候
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
                        if (res != null) {
                            // A success code shows a confirmation; a code that asks for a token
                            // refresh triggers one; any other code is ignored without a message.
                            if (RequestTool.httpResponseSuccess(res.getCode())) {
                                alert("举报成功，我们将尽快处理您的举报");
                            } else if (RequestTool.shouldRefreshToken(res.getCode())) {
                                // 更新Token，成功后重新举报
                                RequestTool.TokenRefreshListener tokenListener = new RequestTool.TokenRefreshListener() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (success) {
                                            // token刷新成功，重新举报
                                            reportDemandAudio(currentPlayAudio);
                                        }
                                    }
                                };
                                RequestTool.refreshToken(tokenListener);
                            }
                        }
                    }
                };

                // http访问失败的时候
                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        alert("网络异常");
                    }
                };

                // The class-name tag lets release cancel this request if the screen is destroyed
                // while it is pending.
                RequestTool.report(jd, listener, errorListener, AudioPlayActivity.class.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // ////////////////////////////////////
    //
    // 评论方法
    //
    // ////////////////////////////////////

    public void onCommentClick(Audio currentPlayAudio) {
        // A null argument falls back to the playing audio; with nothing playing, the click does
        // nothing.
        if (currentPlayAudio == null) {
            currentPlayAudio = getCurrentPlayAudio();
        }
        if (currentPlayAudio != null) {
            // 点击评论
            if (!AccountHelper.isLogined()) {
                // 登录
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                // Request code 1 marks a login started for commenting; onActivityResult opens the
                // comment box when it comes back with RESULT_OK.
                startActivityForResult(intent, 1);
            } else {
                commentAudio = currentPlayAudio;
                showCommentView();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the login return from both onCommentClick and onReplayComment; the comment
        // target becomes whatever is playing now, and replyComment is left as it was.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            commentAudio = getCurrentPlayAudio();
            showCommentView();
        }
    }

    /**
     * 检查用户输入数据
     */
    private boolean checkInput(String content) {
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(content)) {
            alert(R.string.empty_comment);
            return false;
        }
        return true;
    }


    /**
     * Takes the raw content for the server and localContent, which may carry a reply prefix, for
     * the local copy; shares and comment reloads use the commentAudio field rather than the audio
     * argument.
     */
    public void publishComment(final Audio audio, final String content, final String quoteId, final String localContent) {

        sendCommentData(audio);

        // The comment URL identifies the document on the server and is also stored on the local
        // Comment.
        final String docUrl = audio.getcommentUrl();
        // The local copy's time is captured when sending starts, in seconds, not when the reply
        // arrives.
        final String createTime = String.valueOf(System.currentTimeMillis() / 1000);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The box closes on every server reply, but only the body "1" counts as success;
                // any other body closes it without a message.
                hideCommentView();
                if ("1".equals(response)) {
                    replyComment = null;
                    et_comment_content.setText("");
                    // On success the comment is saved locally with the user's nickname, and the
                    // adapter is asked to reload the comments of commentAudio.
                    Comment comment = new Comment();
                    comment.setUname(AccountHelper.getNickName());
                    comment.setDoc_url(docUrl);
                    comment.setCreate_time(createTime);
                    comment.setComment_contents(localContent);
                    CommentAction.addCommentToDb(comment);
                    if (playMainFragment != null) {
                        AudioPlayListAdapter adapter = playMainFragment.getAdapter();
                        if (adapter != null) {
                            adapter.getComments(commentAudio, "get");
                        }
                    }
                    alert(R.string.publish_comment_success);
                    String sessionUrl = TimeUtil.getIfengStatTime() + "#action#type=replay";
                    IfengStatistic.ifengStat(sessionUrl);
                    // Each platform whose toggle tag is "1" gets the raw comment text shared to
                    // it; the toggles keep their state for the next comment.
                    if (mShateToWeiXin.getTag().equals("1")) {
                        shareWeiXin(content);
                    }
                    if (mShateToWeiBo.getTag().equals("1")) {
                        shareWeiBo(content);
                    }
                    if (mShateToQQ.getTag().equals("1")) {
                        shareQQ(content);
                    }
                }
            }
        };

        // A network or HTTP failure closes the box and shows a toast; the typed text stays in the
        // field.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideCommentView();
                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.publish_comment_failed);
            }
        };

        // The quote id is empty for a plain comment; the request carries the class-name tag so
        // release can cancel it.
        RequestTool.publishComment(docUrl, audio.getTitle(), content, quoteId, "", listener, errorListener, AudioPlayActivity.class.getName());
    }

    /**
     * Appends an "s" query parameter naming the share target, so a URL whose query is id=5 becomes
     * one ending in id=5&s=qzone.
     */
    private String builderShareUrl(String url, String type) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("s", type);
        return builder.toString();
    }

    /**
     * Posts through the qzone platform with the comment as title and a fixed sentence naming the
     * audio and program as body, linking title and site to the tagged URL.
     */
    private void shareQQ(String content) {
        QZone.ShareParams sp = new QZone.ShareParams();
        String url = builderShareUrl(commentAudio.builderShareUrl(), "qzone");
        sp.setTitle(content);
        // 我正在听\"####\"，内容很精彩，小伙伴们一起来听听吧！+分享链接
        sp.setText("我正在听\"" + commentAudio.getTitle() + "\"，内容很精彩，小伙伴们一起来听听吧！" + url + "(@凤凰FM电台 " + commentAudio.getProgramName() + ")");
        sp.setImageUrl(commentAudio.getMiniPlayerImage(null));
        // The title link, site link and URL all use the same tagged URL.
        sp.titleUrl = url; // 标题的超链接
        sp.siteUrl = url;
        sp.setUrl(url);
        qzone.setPlatformActionListener(this); // 设置分享事件回调
        // 执行图文分享
        qzone.share(sp);
    }

    /**
     * Posts the comment, followed by the fixed sentence and the tagged link, as a single text
     * body, with the audio title as title.
     */
    private void shareWeiBo(String content) {
        Log.d("dev_alpha", "shareWeiBo = " + content);
        Log.d("dev_beta", "docname = " + commentAudio.getTitle());
        String url = builderShareUrl(commentAudio.builderShareUrl(), "weibo");
        cn.sharesdk.sina.weibo.SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
        sp.setTitle(commentAudio.getTitle());
        sp.setTitleUrl(url);
        sp.setText(content + "\n我正在听\"" + commentAudio.getTitle() + "\"，内容很精彩，小伙伴们一起来听听吧！" + url + " (@凤凰FM电台 " + commentAudio.getProgramName() + ")");
        sp.setSiteUrl(url);
        sp.setUrl(url);
        weibo.setPlatformActionListener(this); // 设置分享事件回调
        // 执行图文分享
        weibo.share(sp);
    }

    /**
     * Shares the audio itself as a music item with its play URL and image; the comment text is
     * only logged, not sent.
     */
    private void shareWeiXin(String content) {
        Log.d("dev_alpha", "shareWeiXin = " + content);
        WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
        sp.setTitle(commentAudio.getTitle());
        sp.setShareType(Platform.SHARE_MUSIC);
        sp.setMusicUrl(commentAudio.getPlayUrl());
        sp.setText(commentAudio.getProgramName());
        sp.setImageUrl(commentAudio.getMiniPlayerImage(null));
        weixin.setPlatformActionListener(this); // 设置分享事件回调
        // 执行音乐分享
        weixin.share(sp);
    }

    /**
     * Closes the screen with the custom slide-out animation; called from the close button, the
     * back key and the title-bar swipe.
     */
    protected void mFinish() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.audio_play_activity_anim_out);
    }

    // ////////////////////////////////////
    //
    // 从PlayService回来的 下面是方法
    //
    // ////////////////////////////////////

    @Override
    public void updateAudioInfo(final Audio audio) {
        // A null audio only changes the title; the favorite and download buttons keep whatever
        // they showed before.
        if (audio == null) {
            title.setText(R.string.empty_play_audio);
        } else {
            setAudioInfo(audio);
        }
    }

    /**
     * Fills title, favorite, download, adapter and report state for one audio; called whenever the
     * service connects or reports new audio info.
     */
    private void setAudioInfo(final Audio audio) {
        title.setText(audio.getTitle());

        // 喜欢按钮
        setFavoriteStatus(audio, iv_favorite);
        // Same three download states as updateDownload; the click listener is only installed in
        // the not-downloaded branch, and the other two disable the button instead.
        if (audio.isDownloadComplete()) {
            // 已下载文件
            iv_download.setImageDrawable(iv_download.getResources().getDrawable(R.drawable.ic_player_download_yes));
            iv_download.setEnabled(false);
        } else if (audio.isDownloaded()) {
            // 下载中
            iv_download.setImageDrawable(iv_download.getResources().getDrawable(R.drawable.ic_player_download_no));
            iv_download.setEnabled(false);
        } else {
            // 未下载，正常情况
            // 下载按钮
            iv_download.setImageDrawable(iv_download.getResources().getDrawable(R.drawable.ic_player_download_no));
            iv_download.setEnabled(true);
            iv_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengProxy.onEvent("Nowplaying_download");
                    // Only DemandAudio can be downloaded; for any other type the click ends after
                    // the analytics event.
                    if (!(audio instanceof DemandAudio)) {
                        return;
                    }
                    final DemandAudio audio2 = (DemandAudio) audio;
                    if (playMainFragment != null && playMainFragment.getAdapter() != null) {
                        AudioPlayListAdapter adapter = playMainFragment.getAdapter();
                        final Program p = adapter.getCurrentProgram();
                        // The adapter's current program is attached to the audio as its download
                        // logo before queueing, when the adapter is available.
                        audio2.setDownloadLogo(p);
                    }
                    // 下载拦截
                    if (isDownloadToast()) {
                        // When isDownloadToast() is true, the download only starts after the user
                        // confirms in the dialog.
                        showDownloadToast(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UmengProxy.onPopdownloadClickEvent("1");
                                // 下载
                                DownloadManager.download(AudioPlayActivity.this, audio2);
                                ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
                                updateDownloadInfo(audio);
                                dialog.dismiss();
                                // Records that the network alert has been shown, in a shared Const
                                // field.
                                Const.downloadNetAlertAlready = true;
                            }
                        });
                    } else {
                        DownloadManager.download(AudioPlayActivity.this, audio2);
                        ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
                        updateDownloadInfo(audio);
                    }
                }
            });
        }
        // The adapter gets the same audio so the fragment's own views match the title bar.
        if (playMainFragment != null) {
            AudioPlayListAdapter adapter = playMainFragment.getAdapter();
            if (adapter != null) {
                adapter.setAudioInfo(audio);
            }
        }
        // 举报按钮
        setReportStatus(audio.hasReport());

    }


    /**
     * Redraws the download button from the audio's current flags right after queueing; it changes
     * neither the listener nor the queue.
     */
    private void updateDownloadInfo(Audio audio) {
        if (audio.isDownloadComplete()) {
            iv_download.setImageDrawable(iv_download.getResources().getDrawable(R.drawable.ic_player_download_yes));
            iv_download.setEnabled(false);
        } else if (audio.isDownloaded()) {
            iv_download.setImageDrawable(iv_download.getResources().getDrawable(R.drawable.ic_player_download_no));
            iv_download.setEnabled(false);
        } else {
            iv_download.setImageDrawable(iv_download.getResources().getDrawable(R.drawable.ic_player_download_no));
            iv_download.setEnabled(true);
        }
    }

    @Override
    public void updatePlayStatus(int playStatus) {
        if (playMainFragment != null) {
            AudioPlayListAdapter adapter = playMainFragment.getAdapter();
            if (adapter != null) {
                adapter.updatePlayStatus(playStatus);

            }
        }
    }

    /**
     * Reuses the fragment that the fragment manager recreated under the tag, so a restart doesn't
     * stack a second PlayMainFragment on top.
     */
    protected void initFragment(Bundle savedInstanceState) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_PLAY_MAIN_FRAGMENT);
        if (f == null) {
            f = new PlayMainFragment();
        }
        playMainFragment = (PlayMainFragment) f;
        if (!playMainFragment.isAdded()) {
            // commitAllowingStateLoss lets the add go through even if the state has already been
            // saved.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_layout, playMainFragment, TAG_PLAY_MAIN_FRAGMENT).commitAllowingStateLoss();
        }
    }


    /**
     * Refreshes the download button when an "update_finish" broadcast carries an "_id" extra;
     * without the extra the id reads as −1 and the broadcast is ignored.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long id = intent.getLongExtra("_id", -1);
            if (action.equals("update_finish") && id != -1) {
                updateDownload();
            }

        }
    }

    /**
     * Protected hook called from findViews; here it always makes the download button visible.
     */
    protected void setDownloadVisiable(View downloadButton) {
        downloadButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mEmojicons.getVisibility() == View.VISIBLE) {
                mEmojicons.setVisibility(View.GONE);
                mSmile.setImageResource(R.drawable.ic_comment_smile);
            } else if(commentViewShowIng) {
                hideCommentView();
            } else {
                mFinish();
                // 再做判断
                if (fromPush) {
                    fromPush = false;
                    ActivityHelper.toMain(this);
                }
            }
        } else {
            // 半屏模式控制音量功能
            if (playMainFragment != null) {
                AudioPlayListAdapter adapter = playMainFragment.getAdapter();
                if (adapter != null && adapter.isVolumeMode()) {
                    // In volume mode the adapter handles the key and its result is returned;
                    // otherwise the key goes to the default handling.
                    return adapter.onVolumeKeyDown(keyCode);
                }
            }
            return super.onKeyDown(keyCode, event);
        }
        // Back is always consumed here, whichever of the three branches ran.
        return true;
    }

    @Override
    protected void loadFavorite() {
        Audio audio = getCurrentPlayAudio();
        if (audio != null) {
            setFavoriteStatus(audio, iv_favorite);
        }
    }

    // 评论回复
    @Override
    public void onReplayComment(Comment comment) {
        // Without a signed-in user the login screen opens with request code 1; after login the box
        // opens as a plain comment, because replyComment was not set.
        if (!AccountHelper.isLogined()) {
            // 登录
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivityForResult(intent, 1);
        } else {
            replyComment = comment;
            showCommentView();
        }
    }

    /**
     * Empty callbacks for the fragment's program detail and EPG events; they do nothing on this
     * screen.
     */
    @Override
    public void onProgramDetail() {
    }

    public void onEpgClick() {
    }

    /**
     * 快进15秒
     */
    public void forward15Second() {
        // Seeks the player directly rather than through mPlayService.seekTo as onFling does,
        // adding 15000 with no upper clamp.
        if (mPlayService != null) {
            FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
            if (fmMediaPlayer != null) {
                // 快进
                int position = fmMediaPlayer.getCurrentPosition() + 15000;
                fmMediaPlayer.seekTo(position);
            }
        }
    }

    public void back15Second() {
        if (mPlayService != null) {
            FMMediaPlayer fmMediaPlayer = mPlayService.getFMMediaPlayer();
            if (fmMediaPlayer != null) {
                // 快退
                int position = fmMediaPlayer.getCurrentPosition() - 15000;
                if (position < 0) {
                    position = 0;
                }
                fmMediaPlayer.seekTo(position);
            }
        }
    }


    @Override
    public void onEmojiconLongClicked(Emojicon emojicon) {
        // A long press on the emoji the inline comment marks as the back key clears the whole
        // comment field; other emoji only log.
        if (emojicon.getEmoji().equals(Character.toString('\u2b05'))) {// back key
            Log.d("dev_alpha", "back key long press");
            et_comment_content.setText("");
        } else {
            Log.d("dev_alpha", "no back key");
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Deletes one character, or one emoji, before the cursor.
        EmojiconsFragment.backspace(et_comment_content);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // A tap on the back-key emoji deletes backward; any other emoji is inserted at the cursor.
        if (emojicon.getEmoji().equals(Character.toString('\u2b05'))) {// back key
            Log.d("dev_alpha", "back key");
            EmojiconsFragment.backspace(et_comment_content);
        } else {
            Log.d("dev_alpha", "no back key");
            EmojiconsFragment.input(et_comment_content, emojicon);
        }
    }

    /**
     * Share results from all three platforms come back through these callbacks and are ignored.
     */
    @Override
    public void onCancel(Platform platform, int i) {

    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
    }
}
