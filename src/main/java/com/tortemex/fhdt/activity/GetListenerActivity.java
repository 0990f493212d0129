/*
 * Shows a friend-finding screen for the logged-in user. A header offers two invite entries, and
 * below it sits one list: people the user already knows (type 0) come first, then recommended
 * podcasters (type 1), loaded page by page. Two Volley requests fill the shared alllist.
 * GetFamilar puts known friends in front and records their count in listenersize. GetTuiJianBlog
 * appends each recommendation page and advances nextpage until an empty page sets isFinish.
 * TuijianAdapter reads alllist and listenersize to place section titles and a separator, and lets
 * each row follow or unfollow. Every request is tagged with TAG so onDestroy can cancel whatever
 * is still pending.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.event.AddListenFriendEvent;
import com.tortemex.fhdt.event.FollowEvent;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.ListenFriends;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.view.DrawableCenterTextView;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.quanqi.circularprogress.CircularProgressView;

/**
 * Implementing OnLoadMoreListener lets the list call onLoadMore when it reaches its end, which
 * requests the next recommendation page.
 */
public class GetListenerActivity extends TouchEventBaseActivity implements
        LoadMoreListView.OnLoadMoreListener  {
    private ImageView backbtn;
    SinaWeibo weibo;
    /**
     * Preference key under which DictionaryUtils stores the number of known friends after each
     * successful familiar-friends response.
     */
    public static String FAMILIARFRIENDSNUM = "familiarfriendsnum";
    public static String FAMILIARFRIENDSNUMNEW = "familiarfriendsnumnew";
    /**
     * Set to true when a recommendation page comes back empty; from then on onLoadMore requests
     * nothing.
     */
    private boolean isFinish;
    int i = 0;
    public String TAG = "GetListenerActivity";
    /**
     * Looked up only when the user is logged in, because only then are the requests that hide it
     * started.
     */
    private CircularProgressView loading;
    /**
     * Page number sent with the next recommendation request; starts at 1 and advances only after a
     * non-empty page.
     */
    private int nextpage = 1;
    private TuijianAdapter tuijiandapter;
    private LoadMoreListView mListView;
    private Platform plat;
    /**
     * Number of known-friend rows at the front of alllist; zero until GetFamilar succeeds. The
     * adapter uses it as the boundary between the two sections.
     */
    public int listenersize;
    /**
     * Backing data for the adapter, read directly by TuijianAdapter: known friends first, then
     * recommendations in page order.
     */
    private ArrayList<ListenFriends> alllist = new ArrayList<ListenFriends>();

    /**
     * Builds the header, adapter and list before any data arrives, so the response callbacks only
     * have to refresh the adapter; the data requests start only for a logged-in user.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getlistener);
        initActionBar();
        ShareSDK.initSDK(this);
        mListView = (LoadMoreListView) this.findViewById(R.id.listview);
        mListView.setOnLoadMoreListener(this);
        mListView.setHeaderDividersEnabled(false);
        // Start without the load-more footer; onLoadMore adds it before each further page request.
        mListView.removeFooterView();
        // Inflated without a parent; it holds the two invite entries shown above the list rows.
        final View header = LayoutInflater.from(this).inflate(R.layout.getlistenerheader1, null);
        final RelativeLayout sharetoqq = (RelativeLayout) header.findViewById(R.id.sharetoqq);
        final RelativeLayout sharetoweibo =  (RelativeLayout) header.findViewById(R.id.sharetoweibo);
        weibo=new SinaWeibo(this);

        // QQ invite: shares a fixed promotional text, title and link through the ShareSDK QQ
        // platform, keeping the platform object in plat.
        sharetoqq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengProxy.onInviteFriendsEvent("QQ");
                plat = ShareSDK.getPlatform(GetListenerActivity.this, QQ.NAME);
                QQ.ShareParams sp = new QQ.ShareParams();
                sp.text ="我正在使用示例电台，听有声小说、音乐、相声、评书、新闻、脱口秀、笑话段子、英语、儿歌儿童故事......你想听的这里都有，赶快来用用看吧！手机客户端下载地址：http://radio.example/m/ 网页链接（分享自@示例电台）";
                sp.title = "示例电台";
                sp.titleUrl = "http://radio.example/m/";
                plat.share(sp);
            }
        });
        // Weibo invite opens GetWeiBoFriendsActivity instead of sharing directly.
        sharetoweibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengProxy.onInviteFriendsEvent("新浪微博");
                Intent it = new Intent(GetListenerActivity.this, GetWeiBoFriendsActivity.class);
                startActivity(it);
        }
    });
        // Adding the header before setAdapter keeps it working on older platform versions that
        // reject headers added after an adapter is set.
        mListView.addHeaderView(header);
        tuijiandapter = new TuijianAdapter();
        mListView.setAdapter(tuijiandapter);

        // Both requests run at the same time; the final order of alllist does not depend on which
        // returns first, because GetFamilar always puts known friends in front of whatever is
        // already there.
        if (AccountHelper.isLogined()) {
            loading = (CircularProgressView) this.findViewById(R.id.loading);
            loading.setVisibility(View.VISIBLE);
            GetFamilar();
            GetTuiJianBlog();
        }
        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
        setScrollHideMiniPlayer(mListView, scrollListener);
    }

    /**
     * 请求认识的好友
     */
    private void GetFamilar() {
        // Expects a data object whose "list" array holds the known friends; each one is marked as
        // type 0 so the adapter treats it as a known-friend row.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The loader is hidden as soon as any response arrives, whatever it contains.
                    loading.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(response)) {
                        FMHttpResponse br = RequestTool
                                .parseBaseHttpResponse(response);
                        if (br != null) {
                            final  int code = br.getCode();
                            if (RequestTool.httpResponseSuccess(code)) {
                                JsonObject object = br.getData().getAsJsonObject();
                                JsonElement countelement = object.get("count");
                                JsonElement listelement = object.get("list");
                                final Type type = new TypeToken<ArrayList<ListenFriends>>() {

                                }.getType();
                               ArrayList<ListenFriends> friendList = JsonTool.parseArrayList(
                                        listelement.toString(), type);
                                // 认识的听友标记为类型 0，放在列表最前面
                                for (int i = 0; i <friendList.size(); i++) {
                                   friendList.get(i).setType(0);
                                }
                                // Example: if 20 recommendations are already loaded and 3 friends
                                // arrive, friendList becomes those 3 followed by the 20, alllist
                                // is replaced with these 23 rows, and listenersize is 3, so
                                // recommendations start at position 3.
                                listenersize=friendList.size();
                                DictionaryUtils.getInstance().putInt(FAMILIARFRIENDSNUM, listenersize);
                                friendList.addAll(alllist);
                                alllist.clear();
                                alllist.addAll(friendList);
                                // An empty combined list needs no refresh; the null branch
                                // rebuilds the adapter if none exists.
                                if (alllist.size() > 0) {
                                    if (tuijiandapter == null) {
                                        tuijiandapter = new TuijianAdapter();
                                        mListView.setAdapter(tuijiandapter);
                                    } else {
                                        tuijiandapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The request is tagged with TAG and sent with the current user's id.
        RequestTool
                .getFamiliarFriends(listener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error, the loader is hidden and a toast asks the user to
                        // try again later.
                        loading.setVisibility(View.GONE);
                        ToastTool.showDefaultSuperToast(getApplicationContext(),
                                "当前网络不稳定，稍后再试");
                    }
                }, TAG, AccountHelper.getUserId());
    }

    /**
     * Cancelling by TAG stops Volley from delivering pending responses, so no callback touches
     * this screen's views after it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FMApplication.getAppContext().cancelPendingRequests(TAG);
    }

    /**
     * Requests page nextpage of recommended podcasters and appends the result to alllist.
     */
    private void GetTuiJianBlog() {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    loading.setVisibility(View.GONE);
                    // Ends the list's load-more state before parsing, so the list can load again
                    // even if the response turns out to be unusable.
                    mListView.onLoadMoreComplete();
                    if (!TextUtils.isEmpty(response)) {
                        FMHttpResponse br = RequestTool
                                .parseBaseHttpResponse(response);
                        if (br != null) {
                            final int code = br.getCode();
                            if (RequestTool.httpResponseSuccess(code)) {
                                JsonObject object = br.getData().getAsJsonObject();
                                final JsonElement countelement = object.get("count");
                                Log.d("listener_debug", "count=" + countelement);
                                final JsonElement listelement = object.get("list");
                                final Type type = new TypeToken<ArrayList<ListenFriends>>() {

                                }.getType();
                                ArrayList<ListenFriends>friendList = JsonTool.parseArrayList(
                                        listelement.toString(), type);
                                // Example: pages 1 and 2 return rows, so nextpage becomes 3; if
                                // page 3 comes back empty, isFinish is set and the footer is
                                // removed for good.
                                if (friendList.size() > 0) {

                                    for (int i = 0; i < friendList.size(); i++) {
                                        friendList.get(i).setType(1);
                                   }
                                    alllist.addAll(friendList);
                                    if (tuijiandapter == null) {
                                        tuijiandapter = new TuijianAdapter();
                                        mListView.setAdapter(tuijiandapter);
                                    } else {
                                        tuijiandapter.notifyDataSetChanged();
                                    }
                                    nextpage++;
                                } else {
                                    // 空页表示推荐列表已全部加载
                                    isFinish = true;
                                    mListView.removeFooterView();
                                }
                            }
                        }
                    }

                } catch (final Exception e) {
                    Log.d("listener_debug", "Exception=" + e.toString());
                    e.printStackTrace();
                }
            }
        };
        // The page number is sent as a string and read when the request is built, so it reflects
        // every page already appended.
        RequestTool
                .getTuiJianBlog(listener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error leaves isFinish false and nextpage unchanged, so reaching the
                        // end of the list again retries the same page.
                        mListView.removeFooterView();
                        loading.setVisibility(View.GONE);
                        ToastTool.showDefaultSuperToast(getApplicationContext(),
                                "当前网络不稳定，稍后再试");
                    }
                }, TAG, AccountHelper.getUserId(),""+nextpage);
    }

    /**
     * Caches a row's child views in its tag so a recycled row skips the findViewById calls.
     */
    class ViewHolder {

        TextView usercontentnum;
        TextView usename;
        TextView listentitle;
        TextView userfansnum;
        RoundedImageView headerview;
        DrawableCenterTextView btnfollow;
        TextView blackbar;
        LinearLayout relativeLayout;
        ImageView isvip;
    }
    /**
     * Inflates the custom action bar, hides its edit button, sets the find-friends title and makes
     * the back view close this screen.
     */
    protected void initActionBar() {
        View actionbar = getLayoutInflater().inflate(R.layout.actionbar_edit,
                null);
        initTopBar(actionbar);
        TextView tvTitle = (TextView) actionbar
                .findViewById(R.id.actionbar_title);
        TextView tvedit = (TextView) actionbar
                .findViewById(R.id.actionbar_edit);
        tvedit.setVisibility(View.GONE);
        tvTitle.setText(R.string.find_friends);
        View rightImg = actionbar.findViewById(R.id.actionbar_back);
        rightImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Shows the footer and requests another page only while recommendations remain.
     */
    @Override
    public void onLoadMore() {
        if(!isFinish) {
            mListView.addFooterView();
            GetTuiJianBlog();
        }
    }

    /**
     * Both row types are drawn from the same alllist that the request callbacks mutate, so every
     * change there is followed by notifyDataSetChanged.
     */
    class TuijianAdapter extends BaseAdapter {
        private int typeon = 0;
        private int typetwo = 0;

        @Override
        public int getCount() {
            return alllist.size();
        }

        @Override
        public Object getItem(int i) {
            return alllist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Two view types, known friends (0) and all others (1), keep recycled rows within their
         * own group, even though both inflate the same layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ListenFriends friends=alllist.get(position);
            return friends.getType() == 0 ? 0 : 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            final ListenFriends friends=alllist.get(position);
                ViewHolder viewholder;
                // A null convertView means a fresh row: inflate it and cache its views; otherwise
                // reuse the holder stored in the tag.
                if (convertView == null) {
                    viewholder = new ViewHolder();
                    convertView = LayoutInflater.from(GetListenerActivity.this).inflate(R.layout.getlisteneritem, null);
                    viewholder.headerview = (RoundedImageView) convertView.findViewById(R.id.otherheaderImage);
                    viewholder.relativeLayout = (LinearLayout) convertView.findViewById(R.id.headview);
                    viewholder.isvip = (ImageView) convertView.findViewById(R.id.ImageIsV);
                    viewholder.usename = (TextView) convertView.findViewById(R.id.weiboname);
                    viewholder.usercontentnum = (TextView) convertView.findViewById(R.id.contentnum);
                    viewholder.blackbar = (TextView) convertView.findViewById(R.id.blackbar);
                    viewholder.listentitle = (TextView) convertView.findViewById(R.id.listentitle);
                    viewholder.userfansnum = (TextView) convertView.findViewById(R.id.fanstnum);
                    viewholder.btnfollow = (DrawableCenterTextView) convertView.findViewById(R.id.personalattention);
                    convertView.setTag(viewholder);
                } else {
                    viewholder = (ViewHolder) convertView.getTag();
                }
                        // 分组标题：认识的听友在前，推荐播客从 listenersize 处开始
                        if (position == 0 && listenersize > 0) {
                            viewholder.relativeLayout.setVisibility(View.VISIBLE);
                            viewholder.listentitle.setText("认识的听友");
                        } else if (position == listenersize) {
                            viewholder.listentitle.setText("推荐播客");
                            viewholder.relativeLayout.setVisibility(View.VISIBLE);
                        } else {
                            viewholder.relativeLayout.setVisibility(View.GONE);
                        }
                        // The bar closes the known-friends section; when listenersize is 0 the
                        // target index is -1, so no row shows it.
                        if (position == listenersize - 1) {
                            viewholder.blackbar.setVisibility(View.VISIBLE);
                        } else {
                            viewholder.blackbar.setVisibility(View.GONE);
                        }
                        // The click listener is replaced on every bind, so it always opens the
                        // page of the friend now shown in this row.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityHelper.toOtherPersonalPage(GetListenerActivity.this, friends.getUserId());
                            }
                        });

            // String.valueOf turns a null URL into the text "null"; the default icon is shown
            // while loading and on error.
            Picasso.with(getApplicationContext())
                    .load(String.valueOf(friends.getHeadImgUrl()))
                    .placeholder(R.drawable.default_icon_m)
                    .error(R.drawable.default_icon_m).into(viewholder.headerview);
                    // Only the string "1" shows the VIP badge.
                    if ("1".equals(friends.getIsVip())) {
                        viewholder.isvip.setVisibility(View.VISIBLE);
                    } else {
                        viewholder.isvip.setVisibility(View.GONE);
                    }

                    // Relation types "1" and "3" count as already followed: the button offers
                    // cancel with a minus icon; any other value offers follow with a plus icon.
                    if (friends.getRelationType().equals("1")||friends.getRelationType().equals("3")) {
                        viewholder.btnfollow
                                .setBackgroundResource(R.drawable.personalunfocus);
                        viewholder.btnfollow.setText("取消");
                        Drawable drawable = getResources().getDrawable(R.drawable.personalminus);
                        assert drawable != null;
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        viewholder.btnfollow.setCompoundDrawables(drawable, null, null, null);
                    } else {
                        viewholder.btnfollow.setBackgroundResource(R.drawable.personalfocus);
                        viewholder.btnfollow.setText("关注");
                        Drawable drawable = getResources().getDrawable(R.drawable.personalplus);
                        assert drawable != null;
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        viewholder.btnfollow.setCompoundDrawables(drawable, null, null, null);
                    }
                    // The branch is chosen from the relation type at click time rather than at
                    // bind time, so after a successful toggle the next click does the opposite
                    // action.
                    viewholder.btnfollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            Log.d("position", "position" + position);
                            v.setTag(position);
                            if (friends.getRelationType().equals("1")||friends.getRelationType().equals("3")) {
                                UmengProxy.onCancelFollowEvent("找听友界面");
                                Response.Listener<String> listener = new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        Log.d(TAG, "getProgramDetail" + response);
                                        if (!TextUtils.isEmpty(response)) {
                                            FMHttpResponse br = RequestTool
                                                    .parseBaseHttpResponse(response);
                                            if (br != null) {
                                                final int code;
                                                code = br.getCode();
                                                if (RequestTool.httpResponseSuccess(code)) {
                                                    // Marking the friend as "2" makes later binds and
                                                    // clicks see the unfollowed state; the clicked
                                                    // button is restyled directly instead of refreshing
                                                    // the adapter, and a FollowEvent with false is
                                                    // posted.
                                                    friends.setRelationType("2");
                                                    v.setBackgroundResource(R.drawable.personalfocus);
                                                    ((TextView) v).setText("关注");
                                                    Drawable drawable = getResources().getDrawable(R.drawable.personalplus);
                                                    assert drawable != null;
                                                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                                    ((TextView) v).setCompoundDrawables(drawable, null, null, null);
                                                    EventBus.getDefault().post(new FollowEvent(friends.getUserId(), false));
                                                }
                                            }
                                        }
                                    }
                                };
                                // Unfollow request, sent with action "2"; errors are ignored, so
                                // the button keeps its followed look.
                                RequestTool.Followl610(
                                        listener,
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(
                                                    VolleyError error) {

                                            }
                                        }, TAG,
                                        AccountHelper.getUserId(), friends.getUserId(),
                                        "2");
                            } else {
                                UmengProxy.onFollowEvent("找听友界面");
                                Response.Listener<String> listener = new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(final String response) {
                                        Log.d(TAG, "getProgramDetail" + response);
                                        if (!TextUtils.isEmpty(response)) {
                                            FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                                            if (br != null) {
                                                final int code;
                                                code = br.getCode();
                                                if (RequestTool.httpResponseSuccess(code)) {
                                                    // On a successful follow the relation becomes "1",
                                                    // the button switches to cancel, and both a
                                                    // FollowEvent with true and an AddListenFriendEvent
                                                    // carrying this friend are posted.
                                                    friends.setRelationType("1");
                                                    v.setBackgroundResource(R.drawable.personalunfocus);
                                                    ((TextView) v).setText("取消");
                                                    Drawable drawable = getResources().getDrawable(R.drawable.personalminus);
                                                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                                                    ((TextView) v).setCompoundDrawables(drawable, null, null, null);
                                                    EventBus.getDefault().post(new FollowEvent(friends.getUserId(), true));
                                                    EventBus.getDefault().post(new AddListenFriendEvent(friends));
                                                }
                                            }
                                        }
                                    }
                                };
                                // Follow request, sent with action "1"; on error nothing changes.
                                RequestTool.Followl610(
                                        listener,
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(
                                                    VolleyError error) {
                                            }
                                        }, TAG,
                                        AccountHelper.getUserId(), friends.getUserId(),
                                        "1");
                            }
                        }
                    });
                    viewholder.usename.setText(friends.getNickName());
                    // Counts below 10000 are shown as is; larger counts are divided by 10000 with
                    // one decimal and the R.string.wan suffix, so 25300 becomes "2.5" plus the
                    // suffix. The number uses the default locale.
                    String num = friends.getFansNum();
                    long fansnum = 0;
                    try {
                        fansnum = Long.valueOf(num);
                        if (fansnum < 10000) {
                            viewholder.userfansnum.setText("粉丝 " + fansnum);
                        } else {
                            viewholder.userfansnum.setText("粉丝 "+String.format("%.1f", fansnum / 10000F) + getResources().getString(R.string.wan));
                        }
                    } catch (final NumberFormatException e) {
                        viewholder.userfansnum.setText("粉丝 " + fansnum);
                    }
                    // The program count follows the same formatting and fallback rules as the fan
                    // count.
                    String contentnum = friends.getResourceNum();
                    long resourceNum = 0;
                    try {
                        resourceNum = Long.valueOf(contentnum);
                        if (resourceNum < 10000) {
                            viewholder.usercontentnum.setText("节目 " + resourceNum);
                        } else {
                            viewholder.usercontentnum.setText("节目 "+String.format("%.1f", resourceNum / 10000F)
                                            + getResources().getString(R.string.wan)
                            );
                        }
                    } catch (final NumberFormatException e) {
                        viewholder.usercontentnum.setText("节目 " + resourceNum);
                    }
            return convertView;
        }

    }

}
