/*
 * Adapter for the player screen's list. Row 0 is a single control view inflated once; rows 1..n
 * are comments held in mComments. The constructor wires the controls, asks the hosting
 * AudioPlayActivity to bind the service, and fetches the current play status. Data arrives through
 * setAudioInfo, updatePlayProgress and updatePlayStatus. User actions leave through PlayController
 * or methods of the activity. Comments are fetched a page at a time with nextPage, and mDocUrl
 * identifies which audio they belong to. release() sets mContext to null, and every callback
 * checks it before touching views.
 */
package com.tortemex.fhdt.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.activity.AudioPlayActivity;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.Comment;
import com.tortemex.fhdt.model.Comments;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.GetProgramDetailListener;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.useraction.CommentAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.util.CropSquareTransformation;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 播放器大屏列表：第0行是播放控制区，其后是当前音频的评论。
 * 创建时连接AudioPlayService(AudioPlayActivity.bindService)，控制都经PlayController发给服务。
 */
public class AudioPlayListAdapter extends BaseAdapter implements LoadMoreListView.OnLoadMoreListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * 与AudioPlayActivity的请求同一个tag，页面销毁时一并取消。
     */
    private static final String REQUEST_TAG = AudioPlayActivity.class.getName();

    /**
     * Set to null by release(). Network and player callbacks test it to know the page is gone.
     */
    protected Context mContext;
    private LayoutInflater mInflater;
    private LoadMoreListView mListView;
    private AudioManager mAudioManager;

    /**
     * The one view for row 0. getView always returns it, so its child views and listeners live as
     * long as the adapter.
     */
    private View mPlayerView;
    protected ImageView iv_player_background;
    protected ImageView iv_bigimage;
    /**
     * Scale factor for the big image: screen width divided by 640. For example, a 1080 px wide
     * screen gives 1.6875.
     */
    protected Transformation transformation;
    private ImageView iv_playing;
    private ImageView iv_play;
    private ImageView iv_next;
    private ImageView iv_previous;
    private ImageView iv_back_15;
    private ImageView iv_forward_15;
    private ImageView iv_subscribe;
    private ImageView audioplayer_programLogo;
    private TextView tv_big_image_currentposition;
    private TextView tv_current_time;
    private TextView tv_duration;
    private TextView tv_compere;
    private TextView tv_programname;
    private TextView tv_live_now_epg;
    private TextView tv_live_next_epg;
    private TextView tv_comment_num;
    private View ll_play_seek;
    private View ll_volume;
    private View rl_audio_player_program_item;
    private SeekBar sb_play_progress;
    private SeekBar sb_volume;

    /**
     * 0 空闲 1 缓冲 2 播放 3 暂停
     */
    protected int mPlayStatus;
    /**
     * 音量模式：显示音量条，音量键由本列表处理
     */
    private boolean mMode;
    /**
     * True while the user drags the progress bar. Position updates then leave the bar and the time
     * label alone so the thumb does not jump back.
     */
    private boolean mTracking;
    private Audio mAudio;
    private Program mProgram;
    private Comments mComments;
    /**
     * Comment URL of the audio whose comments are loaded. Responses for any other URL are dropped.
     */
    private String mDocUrl;
    /**
     * Page the next comment request asks for. It goes back to 1 on a "get" load and goes up by one
     * after each response that parses.
     */
    private int nextPage = 1;

    public AudioPlayListAdapter(LayoutInflater inflater, LoadMoreListView mListView, Context context) {
        this.mInflater = inflater;
        this.mListView = mListView;
        this.mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        transformation = new CropSquareTransformation(context.getResources().getDisplayMetrics().widthPixels / 640f);
        // The control views must exist before bindService, because the service connection leads to
        // setAudioInfo, which writes into them.
        initPlayerView();
        // 列表就绪后再连接播放服务：连上后AudioPlayActivity.updateAudioInfo会调用setAudioInfo
        AudioPlayActivity activity = getPlayActivity();
        if (activity != null) {
            // When the context is not an AudioPlayActivity, no service is bound and the views are
            // filled only by direct calls to setAudioInfo.
            activity.bindService();
        }
        PlayController.getPlayStatus(new PlayController.OnPlayStatusGetListener() {
            @Override
            public void onPlayStatusGet(int status) {
                updatePlayStatus(status);
            }
        });
    }

    private void initPlayerView() {
        // The list is passed as parent only for layout params. The view is not attached, because
        // getView hands it to the ListView.
        View v = mInflater.inflate(R.layout.adapter_audio_player_item, mListView, false);
        mPlayerView = v;
        iv_player_background = (ImageView) v.findViewById(R.id.iv_player_background);
        iv_bigimage = (ImageView) v.findViewById(R.id.iv_bigimage);
        iv_playing = (ImageView) v.findViewById(R.id.iv_playing);
        iv_play = (ImageView) v.findViewById(R.id.iv_play);
        iv_next = (ImageView) v.findViewById(R.id.iv_next);
        iv_previous = (ImageView) v.findViewById(R.id.iv_previous);
        iv_back_15 = (ImageView) v.findViewById(R.id.iv_back_15);
        iv_forward_15 = (ImageView) v.findViewById(R.id.iv_forward_15);
        iv_subscribe = (ImageView) v.findViewById(R.id.iv_subscribe);
        audioplayer_programLogo = (ImageView) v.findViewById(R.id.audioplayer_programLogo);
        tv_big_image_currentposition = (TextView) v.findViewById(R.id.tv_big_image_currentposition);
        tv_current_time = (TextView) v.findViewById(R.id.tv_current_time);
        tv_duration = (TextView) v.findViewById(R.id.tv_duration);
        tv_compere = (TextView) v.findViewById(R.id.tv_compere);
        tv_programname = (TextView) v.findViewById(R.id.tv_programname);
        tv_live_now_epg = (TextView) v.findViewById(R.id.tv_live_now_epg);
        tv_live_next_epg = (TextView) v.findViewById(R.id.tv_live_next_epg);
        tv_comment_num = (TextView) v.findViewById(R.id.tv_comment_num);
        ll_play_seek = v.findViewById(R.id.ll_play_seek);
        ll_volume = v.findViewById(R.id.ll_volume);
        rl_audio_player_program_item = v.findViewById(R.id.rl_audio_player_program_item);
        sb_play_progress = (SeekBar) v.findViewById(R.id.sb_play_progress);
        sb_volume = (SeekBar) v.findViewById(R.id.sb_volume);

        iv_player_background.setOnClickListener(this);
        // 背景上的左右滑动由AudioPlayActivity.onFling处理(快进/快退15秒)
        if (mContext instanceof View.OnTouchListener) {
            // The touch listener is set only when the context implements it.
            iv_player_background.setOnTouchListener((View.OnTouchListener) mContext);
        }
        iv_play.setOnClickListener(this);
        iv_next.setOnClickListener(this);
        iv_previous.setOnClickListener(this);
        iv_back_15.setOnClickListener(this);
        iv_forward_15.setOnClickListener(this);
        iv_subscribe.setOnClickListener(this);
        rl_audio_player_program_item.setOnClickListener(this);
        v.findViewById(R.id.tv_write_comment).setOnClickListener(this);
        sb_play_progress.setOnSeekBarChangeListener(this);
        // The bar's range equals the stream's volume steps, so a bar position can be passed
        // straight to setStreamVolume.
        sb_volume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sb_volume.setOnSeekBarChangeListener(this);

        // These overridable hooks run inside the constructor, so a subclass override runs before
        // that subclass's own field initializers.
        setNextImage(iv_next);
        setPreviousImage(iv_previous);
        setBack15Visiable(iv_back_15);
        setForward15Visiable(iv_forward_15);
        showPlayingAnim(iv_playing, tv_big_image_currentposition);
        // The page opens in progress mode with the seek bar enabled. The zero progress and zero
        // comment count fill the labels until real data arrives.
        onPlayBgClick(false, true);
        updatePlayProgress(0, 0);
        setCommentNum();
    }

    private AudioPlayActivity getPlayActivity() {
        // Null when not hosted by AudioPlayActivity. Every caller checks for null.
        return mContext instanceof AudioPlayActivity ? (AudioPlayActivity) mContext : null;
    }

    private RecordV getRecordV() {
        AudioPlayActivity activity = getPlayActivity();
        return activity != null ? activity.getRecordV() : null;
    }

    // ////////////////////////////////////
    // 列表
    // ////////////////////////////////////

    @Override
    public int getCount() {
        // Always at least 1, so the control row shows even with no comments. For example, 20
        // comments give 21 rows.
        return 1 + ((mComments != null && mComments.getComments() != null) ? mComments.getComments().size() : 0);
    }

    /**
     * 第0行(控制区)返回null，其余为Comment。
     */
    @Override
    public Object getItem(int position) {
        if (position == 0 || position >= getCount()) {
            return null;
        }
        // Row n shows comment n-1, because row 0 is the controls.
        return mComments.getComments().get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the ListView from offering the control view as a recycled comment
        // row, or the reverse.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return mPlayerView;
        }
        CommentItemHolder ciHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_audio_player_comment_item, parent, false);
            ciHolder = new CommentItemHolder();
            ciHolder.iv_comment_user_icon = (ImageView) convertView.findViewById(R.id.iv_comment_user_icon);
            ciHolder.emojicon_comment_content = (EmojiconTextView) convertView.findViewById(R.id.tv_comment_content);
            ciHolder.tv_comment_time = (TextView) convertView.findViewById(R.id.tv_comment_time);
            ciHolder.tv_comment_user_name = (TextView) convertView.findViewById(R.id.tv_comment_user_name);
            ciHolder.divider = convertView.findViewById(R.id.divider);
            ciHolder.emojicon_comment_content.setEmojiconSize((int) mContext.getResources().getDimension(R.dimen.emoji_size));
            convertView.setTag(ciHolder);
        } else {
            ciHolder = (CommentItemHolder) convertView.getTag();
        }
        Comment comment = (Comment) getItem(position);
        if (comment != null) {
            // The divider is hidden under the last comment.
            ciHolder.divider.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            ciHolder.emojicon_comment_content.setText(comment.getShownContents());
            ciHolder.tv_comment_user_name.setText(comment.getUname());
            // create_time is read as a number of seconds. A missing or non-numeric value becomes
            // 0.
            ciHolder.tv_comment_time.setText(TimeUtil.showUpdateTime(seconds(comment.getCreate_time())));
            String faceurl = comment.getFaceurl();
            if (TextUtils.isEmpty(faceurl) || CommentAction.COMMENT_DEFAULT_USER_ICON.equals(faceurl)
                    || CommentAction.COMMENT_DEFAULT_USER_ICON_2.equals(faceurl)) {
                // 没有头像的用户固定使用一个随机头像
                Integer icon = CommentAction.getCommentUsericonCache(comment.getRealUname());
                if (icon == null) {
                    icon = CommentAction.randomCommentUserIcon();
                    CommentAction.putCommentUsericonCache(comment.getRealUname(), icon);
                }
                // Loads a drawable resource id, not a URL.
                Picasso.with(mContext).load(icon.intValue()).into(ciHolder.iv_comment_user_icon);
            } else {
                Picasso.with(mContext).load(faceurl).placeholder(R.drawable.default_icon_m)
                        .error(R.drawable.default_icon_m).into(ciHolder.iv_comment_user_icon);
            }
        }
        return convertView;
    }

    private static long seconds(String time) {
        try {
            // Long.parseLong throws for null, empty or non-numeric text. Every such case returns
            // 0.
            return Long.parseLong(time);
        } catch (Exception e) {
            return 0;
        }
    }

    public static class CommentItemHolder {
        public ImageView iv_comment_user_icon;
        public EmojiconTextView emojicon_comment_content;
        public TextView tv_comment_time;
        public TextView tv_comment_user_name;
        public View divider;
    }

    // ////////////////////////////////////
    // 评论
    // ////////////////////////////////////

    /**
     * loadType为"get"时从第一页重新加载并合并本地刚发表的评论，"more"时加载下一页。
     */
    public void getComments(final Audio audio, final String loadType) {
        // Audio without a comment URL leaves the current list as it is.
        if (audio == null || TextUtils.isEmpty(audio.getcommentUrl())) {
            return;
        }
        final String docUrl = audio.getcommentUrl();
        final boolean more = "more".equals(loadType);
        if (!more) {
            // Switching to another audio clears the old comments and count at once, so they are
            // never shown under the new audio.
            if (!docUrl.equals(mDocUrl)) {
                mComments = null;
                mDocUrl = docUrl;
                setCommentNum();
                notifyDataSetChanged();
            }
            // A "get" always restarts from page 1, even for the same URL.
            nextPage = 1;
        }
        // Comments saved in the local database are read only for a first-page load, to be merged
        // into it.
        final List<Comment> localComments = more ? null : CommentAction.getDbComments(docUrl);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // 已释放或已切换到别的音频
                if (mContext == null || !docUrl.equals(mDocUrl)) {
                    return;
                }
                Comments comments = TextUtils.isEmpty(response) ? null : JsonTool.parseObject(response, Comments.class);
                if (comments != null) {
                    // The page counter advances only when a page was parsed, so a failed parse
                    // asks for the same page again.
                    nextPage++;
                    // A "more" page is appended and the totals are refreshed. If nothing was
                    // loaded before, the page replaces the list instead, just as a first load
                    // does.
                    if (more && mComments != null && mComments.getComments() != null) {
                        mComments.setCount(comments.getCount());
                        mComments.setJoin_count(comments.getJoin_count());
                        if (comments.getComments() != null) {
                            mComments.getComments().addAll(comments.getComments());
                        }
                    } else {
                        mComments = comments;
                        combineComments(localComments);
                    }
                }
                // Load-more is always ended, so the footer stops spinning even when the response
                // was empty.
                mListView.onLoadMoreComplete();
                setCommentNum();
                notifyDataSetChanged();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mContext != null) {
                    // nextPage is unchanged on error, so the next load-more asks for the same
                    // page.
                    mListView.onLoadMoreComplete();
                }
            }
        };
        // The tag lets release() cancel this request.
        RequestTool.getCommentListUrl(docUrl, nextPage, listener, errorListener, REQUEST_TAG, audio.getTitle());
    }

    /**
     * 本地评论放在最前面；服务器已有的(同一用户、与列表显示相同的内容、15秒内)从数据库删除。
     */
    private void combineComments(List<Comment> localComments) {
        if (localComments == null || localComments.isEmpty()) {
            return;
        }
        // A page with no comment list gets an empty one, so the local comments can still be
        // inserted.
        if (mComments.getComments() == null) {
            mComments.setComments(new ArrayList<Comment>());
        }
        List<Comment> netComments = mComments.getComments();
        for (Iterator<Comment> iterator = localComments.iterator(); iterator.hasNext();) {
            Comment localComment = iterator.next();
            for (Comment netComment : netComments) {
                // A local comment matches when user name and text are equal and the times differ
                // by less than 15 s. For example, times 1000 and 1010 give 10, a match; 1000 and
                // 1015 give 15, no match.
                if (TextUtils.equals(netComment.getUname(), localComment.getUname())
                        && TextUtils.equals(netComment.getShownContents(), localComment.getComment_contents())
                        && Math.abs(seconds(netComment.getCreate_time()) - seconds(localComment.getCreate_time())) < 15) {
                    // iterator.remove is used because the list is being iterated.
                    iterator.remove();
                    CommentAction.deleteCommentFromDb(localComment);
                    break;
                }
            }
        }
        // Only the local comments that remain are added to the server total, so count and list
        // grow by the same amount.
        mComments.setCount(mComments.getCount() + localComments.size());
        // Inserting at index 0 puts the local comments at the top, in their original order.
        netComments.addAll(0, localComments);
    }

    @Override
    public void onLoadMore() {
        // More is loaded only while the server total exceeds what is held. With a total of 25 and
        // 20 loaded, page nextPage is requested; with 25 loaded, loading stops.
        if (mComments == null || mComments.getComments() == null || mComments.getCount() <= mComments.getComments().size()) {
            mListView.setNoMoreToLoad();
        } else {
            getComments(mAudio, "more");
        }
    }

    private void setCommentNum() {
        int count = mComments != null ? mComments.getCount() : 0;
        // With no comments the label shows 0.
        tv_comment_num.setText(mContext.getString(R.string.audio_player_comment_num, count));
    }

    // ////////////////////////////////////
    // 当前音频和节目
    // ////////////////////////////////////

    public void setAudioInfo(Audio audio) {
        // Stored even when null, so later onLoadMore or comment clicks see that no audio is set.
        mAudio = audio;
        if (audio == null || mContext == null) {
            return;
        }
        setPlayerImage(audio);
        setProgramOrLiveInfo(audio, rl_audio_player_program_item, tv_compere, tv_programname, audioplayer_programLogo,
                iv_subscribe, tv_live_now_epg, tv_live_next_epg);
        // Comments are fetched only when the comment URL changed, so repeated calls for the same
        // audio do not reload them.
        if (!TextUtils.equals(mDocUrl, audio.getcommentUrl())) {
            getComments(audio, "get");
        }
    }

    public Program getCurrentProgram() {
        return mProgram;
    }

    protected void setPlayerImage(Audio audio) {
        // Without a background URL the previous background stays.
        if (!TextUtils.isEmpty(audio.getPlayerBg())) {
            Picasso.with(FMApplication.getAppContext()).load(audio.getPlayerBg()).error(R.drawable.player_default)
                    .into(iv_player_background);
        }
        String bigImage = audio.getBigScreenPicture();
        if (TextUtils.isEmpty(bigImage)) {
            iv_bigimage.setImageResource(R.drawable.audio_player_bg);
        } else {
            // The big image is cropped by the width-scaled transformation. The default picture
            // shows while it loads or when it fails.
            Picasso.with(FMApplication.getAppContext()).load(bigImage).placeholder(R.drawable.audio_player_bg)
                    .error(R.drawable.audio_player_bg).transform(transformation).into(iv_bigimage);
        }
    }

    /**
     * 点播显示节目(logo、名称、主播、订阅)，节目详情按需从服务器取。
     */
    public void setProgramOrLiveInfo(final Audio audio, View rl_audio_player_program_item, TextView tv_compere,
            TextView tv_programname, ImageView audioplayer_programLogo, ImageView iv_subscribe,
            TextView tv_live_now_epg, TextView tv_live_next_epg) {
        // Live EPG lines are always hidden for on-demand audio.
        tv_live_now_epg.setVisibility(View.GONE);
        tv_live_next_epg.setVisibility(View.GONE);
        rl_audio_player_program_item.setVisibility(View.VISIBLE);
        tv_compere.setText(audio.getCompere());
        // If the program already fetched matches this audio's program id, it is reused without a
        // request.
        if (mProgram != null && mProgram.getId() == audio.getProgramId()) {
            showProgram(mProgram);
            return;
        }
        // Cleared so that the subscribe and detail clicks do nothing until the new program's
        // details arrive.
        mProgram = null;
        tv_programname.setText(audio.getProgramName());
        iv_subscribe.setImageResource(R.drawable.ic_player_subscribe_no);
        String logo = audio.getMiniPlayerImage(null);
        if (!TextUtils.isEmpty(logo)) {
            Picasso.with(mContext).load(logo).placeholder(R.drawable.player_default_100).into(audioplayer_programLogo);
        }
        if (audio instanceof DemandAudio) {
            ((DemandAudio) audio).getProgramDetail(new GetProgramDetailListener() {
                @Override
                public void onGetProgramDetail(Program program) {
                    // The check that the current audio still has this program id drops details
                    // that arrive after the user moved to other audio.
                    if (program != null && mContext != null && mAudio != null && mAudio.getProgramId() == program.getId()) {
                        mProgram = program;
                        showProgram(program);
                    }
                }
            });
        }
    }

    private void showProgram(Program program) {
        tv_programname.setText(program.getProgramName());
        if (!TextUtils.isEmpty(program.getImg100_100())) {
            Picasso.with(mContext).load(program.getImg100_100()).placeholder(R.drawable.player_default_100)
                    .error(R.drawable.player_default_100).into(audioplayer_programLogo);
        }
        setSubscribeStatus();
    }

    private void setSubscribeStatus() {
        // Subscription state is looked up per user id. Without a program it shows as not
        // subscribed.
        boolean subscribed = mProgram != null && SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), mProgram.getId());
        iv_subscribe.setImageResource(subscribed ? R.drawable.ic_player_subscribe_yes : R.drawable.ic_player_subscribe_no);
    }

    // ////////////////////////////////////
    // 播放进度与状态
    // ////////////////////////////////////

    public void updatePlayProgress(int currentPosition, int duration) {
        if (mContext == null) {
            return;
        }
        // Negative values are clamped to 0 before formatting.
        currentPosition = Math.max(currentPosition, 0);
        duration = Math.max(duration, 0);
        tv_big_image_currentposition.setText(TimeUtil.convertTimeToPlayerShow2(currentPosition));
        tv_duration.setText(TimeUtil.convertTimeToPlayerShow(duration));
        // 拖动中不让进度回跳
        if (!mTracking) {
            tv_current_time.setText(TimeUtil.convertTimeToPlayerShow(currentPosition));
            // setMax runs before setProgress, so the new position is not clamped to the old
            // maximum. For example, with a max of 100, a progress of 150000 would stick at 100.
            sb_play_progress.setMax(duration);
            sb_play_progress.setProgress(currentPosition);
        }
    }

    public void updatePlayStatus(int playStatus) {
        setPlayingStatus(playStatus);
    }

    protected void setPlayingStatus(int playStatus) {
        // The status is stored even after release, so onPlayClick still reads the last value.
        mPlayStatus = playStatus;
        if (mContext == null) {
            return;
        }
        // 缓冲中也显示暂停，表示即将播放
        iv_play.setImageResource(playStatus == 1 || playStatus == 2 ? R.drawable.ic_player_pause : R.drawable.ic_player_play);
        Drawable anim = iv_playing.getDrawable();
        // The animation is driven only if the drawable is an AnimationDrawable. It runs only in
        // status 2 and stops in every other status.
        if (anim instanceof AnimationDrawable) {
            if (playStatus == 2) {
                ((AnimationDrawable) anim).start();
            } else {
                ((AnimationDrawable) anim).stop();
            }
        }
    }

    /**
     * 点播在大图上显示当前播放时间，不显示播放动画。
     */
    protected void showPlayingAnim(ImageView iv_playing, TextView tv_big_image_currentposition) {
        // A live subclass can override this to show the animation instead of the time.
        iv_playing.setVisibility(View.GONE);
        tv_big_image_currentposition.setVisibility(View.VISIBLE);
    }

    protected void setNextImage(ImageView iv_next) {
        iv_next.setImageResource(R.drawable.ic_player_next_selector);
    }

    protected void setPreviousImage(ImageView iv_previous) {
        iv_previous.setImageResource(R.drawable.ic_player_previous_selector);
    }

    protected void setBack15Visiable(ImageView iv_back_15) {
        iv_back_15.setVisibility(View.VISIBLE);
    }

    protected void setForward15Visiable(ImageView iv_forward_15) {
        iv_forward_15.setVisibility(View.VISIBLE);
    }

    // ////////////////////////////////////
    // 进度条与音量
    // ////////////////////////////////////

    public void setSeekBarVisiable(boolean mMode, View play, View volume) {
        // Exactly one of the two bars is visible at a time.
        play.setVisibility(mMode ? View.GONE : View.VISIBLE);
        volume.setVisibility(mMode ? View.VISIBLE : View.GONE);
    }

    /**
     * 点击背景在进度条和音量条之间切换。isUseDefaultSeekBar为false时进度条不可拖动。
     */
    protected void onPlayBgClick(boolean mMode, boolean isUseDefaultSeekBar) {
        this.mMode = mMode;
        setSeekBarVisiable(mMode, ll_play_seek, ll_volume);
        sb_play_progress.setEnabled(isUseDefaultSeekBar);
        if (mMode) {
            // On entering volume mode the bar is synced to the current volume, which may have
            // changed elsewhere.
            sb_volume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    public boolean isVolumeMode() {
        return mMode;
    }

    /**
     * 音量模式下音量键调节音乐音量并同步音量条；其他键不处理。
     */
    public boolean onVolumeKeyDown(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Returning false leaves other keys to the caller.
            return false;
        }
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        if (sb_volume != null) {
            sb_volume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code are ignored, so syncing the bars never writes the volume or the
        // time label back.
        if (!fromUser) {
            return;
        }
        if (seekBar == sb_volume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        } else {
            // While dragging, only the label follows the thumb. The seek waits for
            // onStopTrackingTouch.
            tv_current_time.setText(TimeUtil.convertTimeToPlayerShow(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar == sb_play_progress) {
            mTracking = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar == sb_play_progress) {
            mTracking = false;
            // The seek uses the bar's value, which is in the same unit as the duration passed to
            // updatePlayProgress.
            PlayController.seekTo(seekBar.getProgress());
        }
    }

    // ////////////////////////////////////
    // 点击
    // ////////////////////////////////////

    @Override
    public void onClick(View v) {
        AudioPlayActivity activity = getPlayActivity();
        switch (v.getId()) {
            case R.id.iv_play:
                onPlayClick();
                break;
            case R.id.iv_next:
                PlayController.toNext();
                break;
            case R.id.iv_previous:
                PlayController.toPrevious();
                break;
            case R.id.iv_back_15:
                if (activity != null) {
                    activity.back15Second();
                }
                break;
            case R.id.iv_forward_15:
                if (activity != null) {
                    activity.forward15Second();
                }
                break;
            case R.id.iv_player_background:
                onPlayBgClick(!mMode, true);
                break;
            case R.id.iv_subscribe:
                if (mProgram != null) {
                    if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), mProgram.getId())) {
                        SubscribeAction.deleteSubscribe(mProgram.getId());
                    } else {
                        SubscribeAction.addSubscribe(mProgram);
                    }
                    // The icon is redrawn from the stored subscription state after the change.
                    setSubscribeStatus();
                }
                break;
            case R.id.rl_audio_player_program_item:
                if (mProgram != null) {
                    // Program id and isYss are passed as strings, along with the activity's
                    // RecordV, which may be null.
                    ActivityHelper.toProgramDetail(mContext, String.valueOf(mProgram.getId()),
                            String.valueOf(mProgram.getIsYss()), getRecordV());
                }
                break;
            case R.id.tv_write_comment:
                if (activity != null) {
                    activity.onCommentClick(mAudio);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 空闲时从记录重新开始，暂停时继续，播放时暂停，缓冲中不处理。
     */
    private void onPlayClick() {
        if (mPlayStatus == 0) {
            // From idle, playback restarts from the record held by the activity; no audio is
            // passed.
            PlayController.start(null, getRecordV());
        } else if (mPlayStatus == 2) {
            PlayController.pause();
        } else if (mPlayStatus == 3) {
            PlayController.play();
        }
    }

    public void release() {
        // Cancels every request sent with this tag, including the activity's own requests.
        FMApplication.getAppContext().cancelPendingRequests(REQUEST_TAG);
        // This must run before mContext is cleared, because setPlayingStatus leaves the views
        // untouched once mContext is null.
        setPlayingStatus(0);
        // 释放后mContext为null，之后到达的回调都不再更新界面
        mContext = null;
        mAudio = null;
        mProgram = null;
        mComments = null;
    }
}
