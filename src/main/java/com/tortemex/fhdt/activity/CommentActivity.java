/*
 * Shows the comments for one document, lets a logged-in user publish a comment or a reply, and can
 * then share the text to QQ Zone, Weibo or WeChat Moments. onCreate reads the Intent extras, wires
 * the views and asks for page 1 through getComments. Its response listener replaces or extends
 * mComments, which CommentAdapter reads directly. A successful publish saves a local copy to the
 * database and reloads, and combineComments drops local copies the server already returns and puts
 * the rest first. State is shared through fields: replyComment is set by the reply fragment and
 * read by publish and the input hint, and each share toggle keeps "0" or "1" in its view tag.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.tortemex.fhdt.fragment.ReplyCommentFragment;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.Comment;
import com.tortemex.fhdt.model.Comments;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.StatData;
import com.tortemex.fhdt.tongji.IfengStatistic;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.useraction.CommentAction;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 评论
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener,
    ReplyCommentFragment.OnReplyCommentListener, AdapterView.OnItemClickListener,
    EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
    EmojiconGridFragment.OnEmojiconLongClickedListener, PlatformActionListener, LoadMoreListView.OnLoadMoreListener {
  /**
   * 节目ID
   */
  public static final String KEY_PROGRAMID = "key_programid";
  /**
   * 节目名称
   */
  public static final String KEY_PROGRAM_NAME = "key_program_name";
  /**
   * 文档地址
   */
  public static final String KEY_DOC_URL = "key_doc_url";
  /**
   * 文档标题
   */
  public static final String KEY_DOC_NAME = "key_doc_name";
  /**
   * 音频ID
   */
  public static final String KEY_AUDIOID = "key_audioid";
  /**
   * 分享图片地址
   */
  public static final String KEY_IMAGE_URL = "key_image_url";
  /**
   * 分享Url地址
   */
  public static final String KEY_SHARE_URL = "key_share_url";
  /**
   * 播放Url地址
   */
  public static final String KEY_PLAY_URL = "key_play_url";
  /**
   * Read into showProgramDetail, whose negation is passed to ReplyCommentFragment.getInstance when
   * a comment is tapped.
   */
  public static final String KEY_SHOW_PROGRAMDETAIL = "key_show_programdetail";
  /**
   * Read into mType, which is forwarded with mRecord to ActivityHelper.toProgramDetail.
   */
  public static final String KEY_TYPE = "key_type";
  /**
   * Read from the extras under the literal key "key_recordv", which has no constant in this class.
   */
  private RecordV mRecord;
  private String mType;
  private boolean showProgramDetail;
  /**
   * 评论的节目ID
   */
  private String programid;
  /**
   * 评论的节目名称
   */
  private String programName;
  /**
   * Page number sent with the next list request. Example: the first load sends 1 and the parsed
   * reply moves it to 2, so the next "more" load asks for page 2; any other load resets it to 1
   * first.
   */
  private int nextPage = 1;
  private String playUrl;
  private String shareUrl;
  private String imageUrl;
  private ImageView mSmile;
  private FrameLayout mEmojicons;
  private String docUrl;
  private String docname;
  private EmojiconEditText et_comment_content;
  private LoadMoreListView lv_comment;
  private TextView tv_comment_num;
  /**
   * The only data the adapter reads; it stays null until the first parsed response, so the list
   * shows 0 rows until then.
   */
  private Comments mComments;
  /**
   * Comments this user published from this screen, reread from the database on every getComments
   * call and merged only on a non-"more" load.
   */
  private List<Comment> localComments;
  private CommentAdapter mAdapter;
  private ImageView emptyImage;
  /**
   * Target of the next publish; it is set by onReplayComment, cleared only by a successful
   * publish, and also picks the input hint.
   */
  private Comment replyComment;
  /**
   * Used as the stat object id; getInt gives 0 when the extra is missing.
   */
  private int audioid;
  private ImageView mShateToWeiXin;
  private ImageView mShateToQQ;
  private ImageView mShateToWeiBo;
  /**
   * Fetched in onCreate and used by the share methods, which set this activity as the listener
   * before each share.
   */
  private Platform qzone;
  private Platform weibo;
  private Platform weixin;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d("liuming", "onCreate");
    super.onCreate(savedInstanceState);
    this.initBackTopBar(R.string.comment_title);
    setContentView(R.layout.activity_comment);
    // Extras must be read before getComments, because docUrl and docname come from them.
    getExtras(getIntent());
    findView();
    // mComments is still null, so this shows a count of 0; false keeps the list and empty-image
    // visibility unchanged until the request answers.
    setCommentNum(false);
    getComments(docUrl, docname, "get");
    hideSoftInput();

    // The SDK is initialised before any getPlatform call below.
    ShareSDK.initSDK(this);

    qzone = ShareSDK.getPlatform(this, QZone.NAME);
    Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
    // The QQ toggle starts on if either QZone or QQ has a valid authorisation, yet shareQQ always
    // shares through the QZone platform.
    if ((qzone != null && qzone.isAuthValid()) || (qq != null && qq.isAuthValid())) {
      Log.d("liuming", "qzone login");
      mShateToQQ.setBackgroundResource(R.drawable.comment_share_qq_hi);
      mShateToQQ.setTag("1");
    } else {
      Log.d("liuming", "not qzone login");
      mShateToQQ.setBackgroundResource(R.drawable.comment_share_qq);
      mShateToQQ.setTag("0");
    }

    weibo = ShareSDK.getPlatform(FMApplication.getAppContext(), SinaWeibo.NAME);
    if (weibo != null && weibo.isAuthValid()) {
      Log.d("liuming", "weibo login");
      mShateToWeiBo.setBackgroundResource(R.drawable.comment_share_weibo_hi);
      mShateToWeiBo.setTag("1");
    } else {
      Log.d("liuming", "not weibo login");
      mShateToWeiBo.setBackgroundResource(R.drawable.comment_share_weibo);
      mShateToWeiBo.setTag("0");
    }

    // WeChat Moments is not checked for authorisation, so its toggle keeps the "0" set in
    // findView.
    weixin = ShareSDK.getPlatform(FMApplication.getAppContext(), WechatMoments.NAME);
  }

  /**
   * 获取intent携带的参数
   * 
   * @param intent
   */
  private void getExtras(Intent intent) {
    // Missing extras leave the string fields null, showProgramDetail false and audioid 0.
    if (intent != null) {
      Bundle b = intent.getExtras();
      if (b != null) {
        docname = b.getString(KEY_DOC_NAME);
        docUrl = b.getString(KEY_DOC_URL);
        imageUrl = b.getString(KEY_IMAGE_URL);
        shareUrl = b.getString(KEY_SHARE_URL);
        playUrl = b.getString(KEY_PLAY_URL);
        programName = b.getString(KEY_PROGRAM_NAME);
        programid = b.getString(KEY_PROGRAMID);
        showProgramDetail = b.getBoolean(KEY_SHOW_PROGRAMDETAIL);
        audioid = b.getInt(KEY_AUDIOID);
        mType = b.getString(KEY_TYPE);
        mRecord = b.getParcelable("key_recordv");
      }
    }
  }

  /**
   * Sets up the list, the input field, the emoji panel and the three share toggles; the publish
   * button reports to this activity's onClick and list taps report to onItemClick.
   */
  private void findView() {
    lv_comment = (LoadMoreListView) findViewById(R.id.lv_comment);
    lv_comment.setOnLoadMoreListener(this);
    mAdapter = new CommentAdapter();
    lv_comment.setOnItemClickListener(this);
    lv_comment.setAdapter(mAdapter);
    findViewById(R.id.btn_publish).setOnClickListener(this);
    et_comment_content = (EmojiconEditText) findViewById(R.id.et_comment_content);
    et_comment_content.setEmojiconSize((int) getResources().getDimension(R.dimen.emoji_size));
    tv_comment_num = (TextView) findViewById(R.id.tv_comment_num);
    mSmile = (ImageView) findViewById(R.id.iv_comment_smile);
    mEmojicons = (FrameLayout) findViewById(R.id.emojicons);
    mShateToWeiXin = (ImageView) findViewById(R.id.sharetoweixin);
    mShateToWeiBo = (ImageView) findViewById(R.id.sharetoweibo);
    mShateToQQ = (ImageView) findViewById(R.id.sharetoqq);

    // All toggles start at "0"; onCreate may switch QQ and Weibo to "1" after this runs, and
    // publishComment reads the tags after a successful publish.
    mShateToWeiXin.setTag("0");
    mShateToWeiBo.setTag("0");
    mShateToQQ.setTag("0");
    // Each toggle flips its tag and its drawable together, so the picture always matches the state
    // publishComment will read.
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

    emptyImage = (ImageView) findViewById(R.id.empty_image_view);
    // The empty-state image opens the keyboard, so the user can write the first comment.
    emptyImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSoftInput();
      }
    });
    mSmile.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Log.d("liuming", "mSmile，onClick");
        // If the emoji panel is showing, it closes and the keyboard opens. Otherwise the keyboard
        // is hidden first and the panel appears only after a 500 ms delay.
        if (mEmojicons.getVisibility() == View.VISIBLE) {
          mEmojicons.setVisibility(View.GONE);
          mSmile.setImageResource(R.drawable.ic_comment_smile);
          showSoftInput();
        } else {
          hideSoftInput();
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
    // Tapping the text field closes the emoji panel and restores the smile icon.
    et_comment_content.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Log.d("liuming", "et_comment_content，onClick");
        mEmojicons.setVisibility(View.GONE);
        mSmile.setImageResource(R.drawable.ic_comment_smile);
      }
    });

    // Puts the emoji picker into the emojicons container; this activity implements the emoji
    // listener interfaces that receive its clicks.
    getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, EmojiconsFragment.newInstance(false))
        .commit();

  }

  /**
   * The number shown is mComments.getCount(), the server total plus any unmatched local comments,
   * not the list size. Only when a request has finished does it choose between the empty image
   * (count 0) and the list.
   */
  private void setCommentNum(boolean isRequestComplete) {
    int count = 0;
    if (mComments != null) {
      count = mComments.getCount();
    }
    tv_comment_num.setText(FMApplication.getAppContext().getString(R.string.audio_player_comment_num, count));
    if (isRequestComplete) {
      if (count == 0) {
        emptyImage.setVisibility(View.VISIBLE);
        lv_comment.setVisibility(View.GONE);
      } else {
        lv_comment.setVisibility(View.VISIBLE);
        emptyImage.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onClick(View v) {
    Intent intent;
    switch (v.getId()) {
    // A user who is not logged in is sent to LoginActivity with request code 1, and
    // onActivityResult resumes the publish on RESULT_OK.
    case R.id.btn_publish:
      if (!AccountHelper.isLogined()) {
        intent = new Intent();
        intent.setClass(CommentActivity.this, LoginActivity.class);
        startActivityForResult(intent, 1);
      } else {
        String content = et_comment_content.getText().toString();
        if (checkInput(content)) {
          String localContent = content;
          String quoteId = "";
          // A reply sends the quoted comment id. replyComment and the field are cleared once the
          // comment is published, so a failed one can be sent again.
          if (replyComment != null) {
            // Example: replying to user "abc" with "hi" sends "hi" with the quoted id, while the
            // local copy stores "回复@abc:hi".
            localContent = "回复@" + replyComment.getUname() + ":" + content;
            quoteId = replyComment.getComment_id();
            if (quoteId == null) {
              quoteId = "";
            }
          }
          // mainid is always passed as an empty string from this screen.
          publishComment(docUrl, docname, content, quoteId, "", localContent);
        }
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Repeats the publish steps after a successful login; the typed text is still in the field.
    if ((requestCode == 1) && (resultCode == RESULT_OK)) {
      String content = et_comment_content.getText().toString();
      if (checkInput(content)) {
        String localContent = content;
        String quoteId = "";
        if (replyComment != null) {
          localContent = "回复@" + replyComment.getUname() + ":" + content;
          quoteId = replyComment.getComment_id();
          if (quoteId == null) {
            quoteId = "";
          }
        }
        publishComment(docUrl, docname, content, quoteId, "", localContent);
      }
    }
  }

  /**
   * Reads the locally saved comments first, then asks for page nextPage, which a load other than
   * "more" starts again from 1. nextPage goes up by one after every parsed response. A "more"
   * response appends to mComments and takes its count. Any other response replaces mComments and
   * merges the local comments back in.
   */
  public void getComments(String doc_url, final String doc_name, final String loadType) {
    // Local comments are reread even for a "more" load, though only a non-"more" load merges them.
    localComments = CommentAction.getDbComments(doc_url);
    if (!"more".equals(loadType)) {
      nextPage = 1;
    }
    Response.Listener<String> listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        // An empty or unparsable response leaves mComments and nextPage as they are, but still
        // updates the count and the visibility.
        if (!TextUtils.isEmpty(response)) {
          Comments comments = JsonTool.parseObject(response, Comments.class);
          if (comments != null) {
            nextPage++;
            if ("more".equals(loadType)) {
              // A "more" load is only started by onLoadMore, which checks that mComments is not
              // null first; new rows are appended after the current ones.
              mComments.setCount(comments.getCount());
              mComments.setJoin_count(comments.getJoin_count());
              mComments.getComments().addAll(comments.getComments());
            } else {
              mComments = comments;
              if (localComments != null && localComments.size() > 0 && mComments != null) {
                combineComments();
              }
            }

            // The adapter holds no copy of its own, so it must be told after each change to
            // mComments.
            mAdapter.notifyDataSetChanged();
          }
        }

        setCommentNum(true);
      }
    };

    // The request is tagged with this class name so onDestroy can cancel it; no error listener is
    // given, so a failed load changes nothing.
    RequestTool.getCommentListUrl(doc_url, nextPage, listener, null, CommentActivity.class.getName(), doc_name);
  }

  /**
   * 合并本地评论与网络
   */
  private void combineComments() {
    // Called only when mComments and a non-empty localComments exist. If the server list is empty,
    // the local list becomes the whole list and sets the count.
    List<Comment> netComments = mComments.getComments();
    if (netComments == null || netComments.size() == 0) {
      mComments.setCount(localComments.size());
      mComments.setComments(localComments);
    } else {
      // A local comment matches a server one only if the server copy is by the current user, has
      // the same shown text and document url, and was created less than 15 seconds apart. A match
      // removes the local copy from the list and from the database.
      for (Iterator<Comment> iterator = localComments.iterator(); iterator.hasNext();) {
        Comment localComment = (Comment) iterator.next();
        for (Comment netComment : netComments) {
          String userid = netComment.getUser_id();
          boolean isSameUserid = (userid.equals(AccountHelper.getIfengGuid()));
          // A reply's local copy keeps "回复@name:", so the server's copy is compared as the list shows it.
          boolean isSameComment = (netComment.getShownContents().equals(localComment.getComment_contents()));
          // Times are compared as whole seconds; local copies get their time from
          // currentTimeMillis / 1000 in publishComment. Example: local 1000 and server 1010 differ
          // by 10 and match, while 1020 differs by 20 and does not.
          long netCreateTime = Integer.valueOf(netComment.getCreate_time());
          long localCreateTime = Integer.valueOf(localComment.getCreate_time());
          boolean isSameCreateTime = Math.abs(netCreateTime - localCreateTime) < 15;// 15秒之内的
          boolean isSameUrl = (netComment.getDoc_url().equals(localComment.getDoc_url()));
          if (isSameUserid && isSameComment && isSameCreateTime && isSameUrl) {
            iterator.remove();
            CommentAction.deleteCommentFromDb(localComment);
            break;
          }
        }
      }
      // Unmatched local comments are counted on top of the server total. Example: a total of 30
      // with 2 unmatched gives 32, and the 2 go first in the list.
      if (localComments.size() > 0) {
        mComments.setCount(mComments.getCount() + localComments.size());
        mComments.getComments().addAll(0, localComments);// 将本地评论放在最前面
      }
    }
  }

  /**
   * Binds rows straight from mComments.getComments(), so any change to that list must be followed
   * by notifyDataSetChanged.
   */
  class CommentAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return (mComments != null && mComments.getComments() != null) ? mComments.getComments().size() : 0;
    }

    @Override
    public Object getItem(int position) {
      return (mComments != null && mComments.getComments() != null) ? mComments.getComments().get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      AudioPlayListAdapter.CommentItemHolder ciHolder;
      // A new row is inflated and its views are cached in the tag; recycled rows reuse the cached
      // holder.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.adapter_audio_player_comment_item, null);
        ciHolder = new AudioPlayListAdapter.CommentItemHolder();
        ciHolder.iv_comment_user_icon = (ImageView) convertView.findViewById(R.id.iv_comment_user_icon);
        ciHolder.emojicon_comment_content = (EmojiconTextView) convertView.findViewById(R.id.tv_comment_content);
        ciHolder.tv_comment_time = (TextView) convertView.findViewById(R.id.tv_comment_time);
        ciHolder.tv_comment_user_name = (TextView) convertView.findViewById(R.id.tv_comment_user_name);
        ciHolder.divider = convertView.findViewById(R.id.divider);
        convertView.setTag(ciHolder);
      } else {
        ciHolder = (AudioPlayListAdapter.CommentItemHolder) convertView.getTag();
      }
      ciHolder.emojicon_comment_content.setEmojiconSize((int) getResources().getDimension(R.dimen.emoji_size));
      Comment comment = (Comment) getItem(position);
      if (comment != null) {
        // The last row hides its divider, and each other row makes it visible again, because
        // recycled views keep their old state.
        if (position == getCount() - 1) {
          ciHolder.divider.setVisibility(View.INVISIBLE);
        } else {
          ciHolder.divider.setVisibility(View.VISIBLE);
        }
        String comment_contents = "";
        List<Comment> parents = comment.getParent();
        String quote_id = comment.getQuote_id();
        // The "回复@name:" prefix is added only when quote_id names a comment in this comment's
        // parent list; the first match wins. Local copies carry no quote_id, since their text
        // already holds the prefix.
        if (!TextUtils.isEmpty(quote_id) && parents != null && parents.size() > 0) {
          for (Comment replyComment : parents) {
            if (quote_id.equals(replyComment.getComment_id())) {
              comment_contents = comment_contents + "回复@" + replyComment.getUname() + ":";
              break;
            }
          }
        }
        comment_contents = comment_contents + comment.getComment_contents();

        ciHolder.emojicon_comment_content.setText(comment_contents);
        ciHolder.tv_comment_user_name.setText(comment.getUname());
        ciHolder.tv_comment_time.setText(TimeUtil.showUpdateTime(Long.valueOf(comment.getCreate_time())));
        String realUname = comment.getRealUname();
        // An empty face url, or either of two fixed default-avatar urls, gets a stored per-user
        // icon instead of a download.
        if (TextUtils.isEmpty(comment.getFaceurl())) {
          handleNoFaceurl(ciHolder, realUname);
        } else if ("http://ucimg.example/upload/default_headPortrait_1.jpg".equals(comment.getFaceurl())
            || "http://y0.example/vusercenter/images/default_user_pic.gif".equals(comment.getFaceurl())) {
          handleNoFaceurl(ciHolder, realUname);
        } else {
          Picasso.with(CommentActivity.this).load(comment.getFaceurl()).placeholder(R.drawable.default_icon_m)
              .error(R.drawable.default_icon_m).into(ciHolder.iv_comment_user_icon);
        }
      }
      return convertView;
    }
  }

  /**
   * Picks a random icon the first time a realUname is seen and stores it through CommentAction, so
   * later rows for that name reuse the same icon.
   */
  private void handleNoFaceurl(AudioPlayListAdapter.CommentItemHolder ciHolder, String realUname) {
    Integer cacheCommentUserIcon = CommentAction.getCommentUsericonCache(realUname);
    if (cacheCommentUserIcon == null) {
      cacheCommentUserIcon = CommentAction.randomCommentUserIcon();
      CommentAction.putCommentUsericonCache(realUname, cacheCommentUserIcon);
    }
    Picasso.with(CommentActivity.this).load(cacheCommentUserIcon.intValue()).into(ciHolder.iv_comment_user_icon);
  }

  /**
   * Only an empty string is rejected, with an alert; text made of spaces passes.
   */
  private boolean checkInput(String content) {
    boolean checkTrue = true;
    if (TextUtils.isEmpty(content)) {
      alert(R.string.empty_comment);
      checkTrue = false;
    }
    return checkTrue;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels every pending request tagged with this class name: list loads, publishes and stat
    // uploads.
    FMApplication.getAppContext().cancelPendingRequests(CommentActivity.class.getName());
  }

  /**
   * Sends a stat record first, whatever the publish outcome. createTime is taken in seconds at
   * send time, so combineComments can later pair the saved copy with the server's copy.
   */
  public void publishComment(final String doc_url, final String doc_name, String aContent, String quoteId,
      String mainid, final String localContent) {
    final String content = aContent;
    StatData statData = new StatData();
    statData.setObjId(audioid);
    statData.setStateCat(1);
    statData.setStatNum(1);
    statData.setStatType(3);
    sendCommentData(statData);
    final String createTime = String.valueOf(System.currentTimeMillis() / 1000);
    Response.Listener<String> listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        hideSoftInput();
        // Only the exact response "1" counts as success; any other response just hides the
        // keyboard.
        if ("1".equals(response)) {
          replyComment = null;
          et_comment_content.setText("");
          Comment newComment = new Comment();
          newComment.setUname(AccountHelper.getNickName());
          newComment.setDoc_url(docUrl);
          newComment.setCreate_time(createTime);
          // The local copy keeps the "回复@name:" prefix, the form the list shows the server's copy
          // of a reply in.
          newComment.setComment_contents(localContent);
          // The local copy is saved before the reload, so the "get" load can merge it or remove it
          // when the server already returns it.
          CommentAction.addCommentToDb(newComment);
          getComments(doc_url, doc_name, "get");
          alert(R.string.publish_comment_success);
          String pageUrl = TimeUtil.getIfengStatTime() + "#action#type=replay";
          IfengStatistic.ifengStat(pageUrl);
          // Each platform whose toggle tag is "1" is shared to in turn, with the typed text and
          // without the reply prefix.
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
    // On a network error the text and replyComment are kept, so the same comment can be sent
    // again.
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        hideSoftInput();
        ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.publish_comment_failed);
      }
    };
    RequestTool.publishComment(doc_url, doc_name, aContent, quoteId, mainid, listener, errorListener,
        CommentActivity.class.getName());
  }

  /**
   * Posts through the QZone platform, with the typed text as the title and a fixed invitation with
   * the share link as the body.
   */
  private void shareQQ(String content) {
    Log.d("liuming", "shareQQ = " + content);
    Log.d("daliu", "shareUrl = " + shareUrl);
    String url = builderShareUrl(shareUrl, "qzone");
    QZone.ShareParams sp = new QZone.ShareParams();
    sp.setTitle(content);
    sp.setText("我正在听\"" + docname + "\"，内容很精彩，小伙伴们一起来听听吧！" + url + "(@示例广播 " + programName + ")");
    sp.setImageUrl(imageUrl);
    sp.titleUrl = url; // 标题的超链接
    sp.siteUrl = url;
    sp.setUrl(url);
    qzone.setPlatformActionListener(CommentActivity.this); // 设置分享事件回调
    qzone.share(sp);
  }

  /**
   * Weibo gets a single text: the comment, a line break, then the invitation text with the share
   * link.
   */
  private void shareWeiBo(String content) {
    Log.d("liuming", "shareWeiBo = " + content);
    Log.d("daliu", "docname = " + docname);
    String url = builderShareUrl(shareUrl, "weibo");
    SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
    sp.setText(content + "\n我正在听\"" + docname + "\"，内容很精彩，小伙伴们一起来听听吧！" + url + " (@示例广播 " + programName + ")");
    sp.setSiteUrl(url);
    sp.setUrl(url);
    weibo.setPlatformActionListener(CommentActivity.this); // 设置分享事件回调
    weibo.share(sp);
  }

  /**
   * Shares a music item: the document name as title, playUrl as the audio, and the program name as
   * text; the typed comment is only logged.
   */
  private void shareWeiXin(String content) {
    Log.d("liuming", "shareWeiXin = " + content);
    Log.d("liuming", "string2Unicode = " + string2Unicode(content));
    String url = builderShareUrl(shareUrl, "weixin");
    WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
    sp.setTitle(docname);
    sp.setShareType(Platform.SHARE_MUSIC); // 音乐分享
    sp.setMusicUrl(playUrl);
    sp.setText(programName);
    sp.setImageUrl(imageUrl);
    sp.setUrl(url);
    weixin.setPlatformActionListener(CommentActivity.this); // 设置分享事件回调
    weixin.share(sp);
  }

  /**
   * Appends the parameter s with the platform name. Example: a url ending in "?x=1" with "weibo"
   * becomes "?x=1&s=weibo".
   */
  private String builderShareUrl(String url, String platform) {
    final String S = "s";
    Uri uri = Uri.parse(url);
    Uri.Builder builder = uri.buildUpon();
    builder.appendQueryParameter(S, platform);
    return builder.toString();

  }

  /**
   * 上报评论统计数据，token失效时刷新后重试
   */
  private void sendCommentData(final StatData statData) {
    // If the reply's code asks for a token refresh, the token is refreshed and the same StatData
    // is sent again, but only when the refresh succeeds; a new reply with the same code repeats
    // the cycle.
    Response.Listener<String> listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        FMHttpResponse res = RequestTool.parseBaseHttpResponse(response);
        if (res != null && RequestTool.shouldRefreshToken(res.getCode())) {
          RequestTool.TokenRefreshListener tokenRefreshListener = new RequestTool.TokenRefreshListener() {

            @Override
            public void onComplete(boolean success) {
              if (success) {
                sendCommentData(statData);
              }
            }
          };
          RequestTool.refreshToken(tokenRefreshListener);
        }
      }
    };
    RequestTool.saveData(listener, null, CommentActivity.class.getName(), statData);
  }

  /**
   * Closes the emoji panel, sets the hint from replyComment, and opens the keyboard 200 ms after
   * the field takes focus.
   */
  private void showSoftInput() {
    mEmojicons.setVisibility(View.GONE);
    if (replyComment == null) {
      et_comment_content.setHint(R.string.comment_hint);
    } else {
      et_comment_content.setHint(getString(R.string.comment_hint_reply, replyComment.getUname()));
    }
    et_comment_content.requestFocus();
    et_comment_content.postDelayed(new Runnable() {
      @Override
      public void run() {
        InputMethodManager inputManager =
            (InputMethodManager) et_comment_content.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(et_comment_content, 0);
      }
    }, 200);
  }

  private void hideSoftInput() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(et_comment_content.getWindowToken(), 0);
  }

  /**
   * Called by ReplyCommentFragment; the chosen comment becomes the reply target until the next
   * successful publish.
   */
  @Override
  public void onReplayComment(Comment comment) {
    replyComment = comment;
    showSoftInput();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (mAdapter != null && position < mAdapter.getCount()) {
      Object object = mAdapter.getItem(position);
      if (object != null) {
        Comment comment = (Comment) object;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added as a fragment without a container, under the tag "commonReplyPop";
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        ReplyCommentFragment cmtFragment = ReplyCommentFragment.getInstance(!showProgramDetail);
        cmtFragment.setComment(comment);
        ft.add(cmtFragment, "commonReplyPop");
        ft.commitAllowingStateLoss();
      }
    }
  }

  /**
   * Opens the program detail only when a program id came in the extras.
   */
  @Override
  public void onProgramDetail() {
    if (!TextUtils.isEmpty(programid)) {
      ActivityHelper.toProgramDetail(this, programid, mType, mRecord);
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

  @Override
  public void onEmojiconClicked(Emojicon emojicon) {
    Log.d("liuming", "emojicon = " + emojicon.getEmoji());
    Log.d("liuming", "string2Unicode = " + string2Unicode(emojicon.getEmoji()));
    // An emoji that is exactly the single char 0x2B05 works as backspace; any other emoji is
    // inserted at the cursor.
    if (emojicon.getEmoji().equals(Character.toString((char) 0x2B05))) {
      Log.d("liuming", "back key");
      EmojiconsFragment.backspace(et_comment_content);
    } else {
      Log.d("liuming", "no back key");
      EmojiconsFragment.input(et_comment_content, emojicon);
    }
  }

  @Override
  public void onEmojiconLongClicked(Emojicon emojicon) {
    Log.d("liuming", "emojicon = " + emojicon.getEmoji());
    Log.d("liuming", "string2Unicode = " + string2Unicode(emojicon.getEmoji()));
    // Long-pressing that same char clears the whole field; other emojis do nothing on long press.
    if (emojicon.getEmoji().equals(Character.toString((char) 0x2B05))) {
      Log.d("liuming", "back key long press");
      et_comment_content.setText("");
    } else {
      Log.d("liuming", "no back key");
    }
  }

  @Override
  public void onEmojiconBackspaceClicked(View v) {
    EmojiconsFragment.backspace(et_comment_content);
  }

  @Override
  public void onBackPressed() {
    // Back closes the emoji panel first, and only a second press leaves the screen.
    if (mEmojicons.getVisibility() == View.VISIBLE) {
      mEmojicons.setVisibility(View.GONE);
      mSmile.setImageResource(R.drawable.ic_comment_smile);
    } else {
      super.onBackPressed();
    }
  }

  public static String string2Unicode(String string) {
    StringBuilder unicode = new StringBuilder();

    for (int i = 0; i < string.length(); i++) {

      char c = string.charAt(i);

      Log.d("liuming", "Integer.toHexString(c) = " + Integer.toHexString(c));
      unicode.append("\\u").append(Integer.toHexString(c));
    }

    return unicode.toString();
  }

  /**
   * The share callbacks only log; the user sees no result of a share.
   */
  @Override
  public void onCancel(Platform platform, int action) {
    Log.d("liuming", "onCancel");
  }

  @Override
  public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
    Log.d("liuming", "onComplete");
  }

  @Override
  public void onError(Platform platform, int action, Throwable throwable) {
    Log.d("liuming", "onError");
    Log.d("liuming", "arg1 = " + action);
    Log.d("liuming", "arg2 = " + throwable.toString());
    throwable.printStackTrace();
  }

  @Override
  public void onLoadMore() {
    // Stops loading when there is no data or the total is already reached. Example: a total of 45
    // with 20 loaded requests the next page, while 20 of 20 calls setNoMoreToLoad. This check also
    // ensures mComments is not null for the "more" merge.
    if (mComments == null || mComments.getCount() <= 0 || mComments.getCount() <= mComments.getComments().size()) {
      lv_comment.setNoMoreToLoad();
    } else {
      PlayController.OnAudioGetListener onAudioGetListener = new PlayController.OnAudioGetListener() {
        @Override
        public void onAudioget(Audio audio) {
          getComments(docUrl, docname, "more");
        }
      };
      // The next page is loaded from inside the current-audio callback, and the audio it returns
      // is not used.
      PlayController.getCurrentPlayAudio(onAudioGetListener);
    }
  }
}
