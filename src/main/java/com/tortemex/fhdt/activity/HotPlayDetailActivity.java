/*
 * Shows a paged ranking list of programs for the category id passed in the intent, loaded over the
 * network into a load-more list. onCreate reads the id and title and requests page one with
 * getHotDetail("get"). parseJson turns each reply into mHot and creates the row adapter on the
 * first reply only. onLoadMore raises currentPage and calls getHotDetail("more"), whose programs
 * are appended to the same list the adapter holds, while getMoreFailed undoes that page increase
 * on failure. The category id chooses between book-style and common rows, and both adapters redraw
 * subscribe state from SubscribeAction on every bind.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.Hot;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class HotPlayDetailActivity extends MiniPlayBaseActivity implements LoadMoreListView.OnLoadMoreListener {
    /**
     * Also the request tag given to the network call in getHotDetail, so onDestroy can cancel
     * pending requests as a group.
     */
    public static String TAG = HotPlayDetailActivity.class.getSimpleName();
    private LoadMoreListView mListView;
    private BaseAdapter mMyAdapter;
    private Hot mHot;
    /**
     * 1-based page index sent with each request; onLoadMore raises it before a "more" request and
     * getMoreFailed lowers it again if that request fails.
     */
    private int currentPage = 1;
    /**
     * Category id from the intent; it is compared with the constants below to pick the row adapter
     * and the screen a tapped row opens.
     */
    private String mId;

    /**
     * Category ids that change behaviour: STORY selects BookAdapter and the book detail screen,
     * COURSEID and COLUMN select numbered CommonAdapter rows, and any other id gets unnumbered
     * CommonAdapter rows.
     */
    private static final String COLUMN ="71";
    private static final String STORY = "72";
    private static final String COURSEID = "73";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate called.");
        setContentView(R.layout.hot_play_detail_main);
        mId = getIntent().getStringExtra("id");
        Log.i(TAG, "mId = " + mId);
        final String mTitle = getIntent().getStringExtra("title");
        Log.i(TAG, "mTitle = " + mTitle);
        initActionBar(mTitle);
        mListView = (LoadMoreListView) findViewById(R.id.listview);
        // Loads page one; no adapter exists until this reply is parsed, so the list stays empty
        // until then.
        getHotDetail("get");
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (mHot != null && mHot.getProgramList() != null) {
                    // Taps on rows not backed by a program, at or past the list size, are ignored.
                    if(position < mHot.getProgramList().size()){
                        int programid = mHot.getProgramList().get(position).getId();
                        // Record of where the tap came from, filled with fixed values for this
                        // screen; it travels with the intent to the detail screen.
                        RecordV recordV = new RecordV();
                        recordV.setPtype("ra");
                        recordV.setType("other");
                        recordV.setVid1("other");
                        recordV.setVid2("hpage");
                        recordV.setTag("t5");
                        recordV.setVid3(String.valueOf(programid));
                        // STORY items open the book detail screen directly, with id, name and the
                        // record bundled; every other category goes through ActivityHelper with
                        // the same id and record.
                        if (mId.equals(STORY)) {
                            Intent intent = new Intent(HotPlayDetailActivity.this,ProgramDetailBookActivity.class);
                            intent.putExtra("id",String.valueOf(programid));
                            intent.putExtra("name",mHot.getProgramList().get(position).getProgramName());
                            Bundle mBundle = new Bundle();
                            mBundle.putParcelable("key_recordv", recordV);
                            intent.putExtras(mBundle);
                            startActivity(intent);
                        } else {
                            ActivityHelper.toProgramDetail(HotPlayDetailActivity.this, String.valueOf(programid), recordV);
                        }
                    }
                }
            }
        });
        setScrollHideMiniPlayer(mListView,null,-(int) getResources().getDimension(R.dimen.default_indicator_height));
        mListView.setOnLoadMoreListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart called.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // getView reads subscription state on each bind, so notifying on resume redraws the
        // subscribe labels with whatever state holds now.
        if (mMyAdapter != null) {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels requests queued under TAG so their replies are not handled after the screen is
        // destroyed.
        FMApplication.getAppContext().cancelPendingRequests(TAG);
    }

    /**
     * getType is "get" for the first page or "more" for a following page. It is carried through
     * every callback so parseJson knows whether to replace or append, and getMoreFailed knows
     * whether to roll back currentPage.
     */
    private void getHotDetail(final String getType) {
        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // An empty body, an unparseable envelope and any non-success code other than the
                // token case all count as a failed load.
                if (!TextUtils.isEmpty(response)) {
                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    if (br != null) {
                        int code = br.getCode();
                        if (RequestTool.httpResponseSuccess(code)) {
                            parseJson(br.getData().toString(), getType);
                        } else if (RequestTool.shouldRefreshToken(code)) {
                            // After a successful token refresh the same request is issued again
                            // with the unchanged currentPage; a failed refresh is treated as a
                            // failed load.
                            RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {

                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        getHotDetail(getType);
                                    } else {
                                        getMoreFailed(getType);
                                    }
                                }
                            });
                        } else {
                            getMoreFailed(getType);
                        }
                    } else {
                        getMoreFailed(getType);
                    }
                } else {
                    getMoreFailed(getType);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors show a toast and then roll back like any other failure.
                ToastTool.showNetworkError(error);
                getMoreFailed(getType);
            }
        };
        RequestTool.getHotDetailPlay(listener, errorListener, TAG, mId,String.valueOf(currentPage));
    }

    /**
     * Builds or extends mHot from the data payload of a successful reply. For "more" the new
     * programs are appended to the list the adapter already holds, so notifyDataSetChanged is
     * enough to show them; for "get" mHot is replaced.
     */
    private void parseJson(String json, String getType) {
        Hot hot = null;
        // A parse exception is only printed; hot stays null and the failure branch below runs.
        try {
            hot = JsonTool.parseObject(json, Hot.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hot != null) {
            if (getType.equals("more")) {
                mHot.getProgramList().addAll(hot.getProgramList());
            } else {
                mHot = hot;
            }
        } else {
            getMoreFailed(getType);
        }
        // The load-more indicator is closed whether parsing succeeded or not.
        if(getType.equals("more")){
            mListView.onLoadMoreComplete();
        }
        // nothing to show if the first page could not be parsed
        if (mHot == null) {
            return;
        }
        // The adapter is built once, from the first parsed reply, and is handed mHot's program
        // list; later replies only notify it.
        if (mMyAdapter == null) {
            if (mId.equals(STORY)) {
                mMyAdapter = new BookAdapter(this,mHot.getProgramList(),true);
            } else if (mId.equals(COURSEID)||mId.equals(COLUMN)) {
                mMyAdapter = new CommonAdapter(this,mHot.getProgramList(),true);
            } else{
                mMyAdapter = new CommonAdapter(this,mHot.getProgramList(),false);
            }
            mListView.setAdapter(mMyAdapter);
        } else {
            mMyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the next page only while the server's total count exceeds the rows already shown.
     * For example, a total of 45 with 20 rows shown asks for page 2, and once 45 rows are shown
     * setNoMoreToLoad is called instead. With no data, a total of zero or no adapter it also stops
     * loading.
     */
    @Override
    public void onLoadMore() {
        if (mHot==null||mHot.getProgramListCount() == 0 || mMyAdapter == null
                || mHot.getProgramListCount() <= mMyAdapter.getCount()) {
            mListView.setNoMoreToLoad();
        } else {
            currentPage += 1;
            getHotDetail("more");
        }
    }

    /**
     * Undoes the page increase made by onLoadMore so a later attempt asks for the same page again,
     * and closes the load-more indicator; a failed first load changes nothing here.
     */
    private void getMoreFailed(String getType) {
        if (getType.equals("more")) {
            currentPage--;
            mListView.onLoadMoreComplete();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Row adapter for non-story categories: image, name, subscriber count and a subscribe toggle,
     * with an optional rank number. It reads the list it was given, which is the same list
     * parseJson appends to.
     */
    public class CommonAdapter extends BaseAdapter {

        private List<Program> mList;
        private LayoutInflater mInflater;
        private boolean mIsShowNumber;
        private Context mContext;

        public CommonAdapter(Context context, List<Program> list,boolean isShowNumber) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
            mIsShowNumber = isShowNumber;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        /**
         * No item objects are exposed; the click handler looks programs up in mHot by position
         * instead.
         */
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
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.specialdetail_list_item_common, parent, false);
                holder.index = (TextView) convertView.findViewById(R.id.index);
                holder.logo = (RoundedImageView) convertView.findViewById(R.id.logo);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.subscribe = (TextView) convertView.findViewById(R.id.subscribe);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rank numbers are 1-based; the top three positions get their own colours and the rest
            // use the hint colour. While numbers are shown, the logo's left margin is set to 0.
            if (mIsShowNumber) {
                if (position == 0) {
                    holder.index.setTextColor(Color.parseColor("#e84842"));
                } else if(position == 1){
                    holder.index.setTextColor(Color.parseColor("#fa6c2a"));
                } else if(position == 2){
                    holder.index.setTextColor(Color.parseColor("#feb14f"));
                } else {
                    holder.index.setTextColor(mContext.getResources().getColor(
                            R.color.input_hint_text_color));
                }
                holder.index.setText(String.valueOf(position+1));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.logo.getLayoutParams();
                lp.leftMargin = 0;
                holder.logo.setLayoutParams(lp);
            } else {
                holder.index.setVisibility(View.GONE);
            }
            final Program program = mList.get(position);
            // Image choice: the 100x100 image if present, else the program logo, else the bundled
            // launcher icon.
            if(TextUtils.isEmpty(program.getImg100_100())){
                if(TextUtils.isEmpty(program.getProgramLogo())){
                    holder.logo.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
                }else{
                    Picasso.with(mContext).load(program.getProgramLogo()).into(holder.logo);
                }
            }else{
                Picasso.with(mContext).load(program.getImg100_100()).into(holder.logo);
            }

            holder.name.setText(program.getProgramName());
            // Subscriber count shown in units of ten thousand with one decimal, placed between the
            // two resource strings; for example 123456 becomes 12.3.
            holder.number.setText(mContext.getResources().getString(R.string.subscribe)
                    + String.format("%.1f", (double)program.getSubscribesNumShow() / 10000)
                    + mContext.getResources().getString(R.string.wan));
            // Label and colour follow the current subscription state for the signed-in user's id.
            if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(),program.getId())) {
                holder.subscribe.setText(mContext.getResources().getString(R.string.cancel));
                holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.bottom_text_color));
            }
            else {
                holder.subscribe.setText(mContext.getResources().getString(R.string.subscribe));
                holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.main_more_text_color));
            }
            // The listener is set again on every bind, so a recycled row acts on the program it
            // now shows. At click time the state is read again and the subscription is toggled,
            // then the whole list is redrawn so the label follows.
            holder.subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs a subscribe event under a fixed label before the toggle.
                    UmengProxy.onSubscribeEvent("热播排行");
                    if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(),program.getId())) {
                        SubscribeAction.deleteSubscribe(program.getId());
                    } else {
                        SubscribeAction.addSubscribe(program);
                    }
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * Row adapter for the STORY category: a taller image plus host and source text, next to the
     * same subscribe toggle. parseJson always builds it with rank numbers shown.
     */
    public class BookAdapter extends BaseAdapter {

        private List<Program> mList;
        private LayoutInflater mInflater;
        private boolean mIsShowNumber;
        private Context mContext;

        public BookAdapter(Context context, List<Program> list,boolean isShowNumber) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mList = list;
            mIsShowNumber = isShowNumber;
        }

        @Override
        public int getCount() {
            return mList.size();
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
            // The program is read before inflation because a newly inflated row takes the program
            // id as its view id.
            final Program program = mList.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.specialdetail_list_item_book, parent, false);
                holder.index = (TextView) convertView.findViewById(R.id.index);
                holder.logo = (ImageView) convertView.findViewById(R.id.logo);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.compere = (TextView) convertView.findViewById(R.id.compere);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.subscribe = (TextView) convertView.findViewById(R.id.subscribe);
                convertView.setTag(holder);
                convertView.setId(program.getId());
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (mIsShowNumber) {
                if (position == 0) {
                    holder.index.setTextColor(Color.parseColor("#e84842"));
                } else if(position == 1){
                    holder.index.setTextColor(Color.parseColor("#fa6c2a"));
                } else if(position == 2){
                    holder.index.setTextColor(Color.parseColor("#feb14f"));
                } else {
                    holder.index.setTextColor(mContext.getResources().getColor(
                            R.color.input_hint_text_color));
                }
                holder.index.setText(String.valueOf(position+1));
            } else {
                holder.index.setVisibility(View.GONE);
            }
            // Same fallback order as the common rows, starting from the 180x240 image.
            if(TextUtils.isEmpty(program.getImg180_240())){
                if(TextUtils.isEmpty(program.getProgramLogo())){
                    holder.logo.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
                }else{
                    Picasso.with(mContext).load(program.getProgramLogo()).into(holder.logo);
                }
            }else{
                Picasso.with(mContext).load(program.getImg180_240()).into(holder.logo);
            }

            holder.name.setText(program.getProgramName());
            holder.compere.setText(program.getCompere());
            holder.content.setText(program.getSourceDetails());
            if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(),program.getId())) {
                holder.subscribe.setText(mContext.getResources().getString(R.string.cancel));
                holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.bottom_text_color));
            }
            else {
                holder.subscribe.setText(mContext.getResources().getString(R.string.subscribe));
                holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.main_more_text_color));
            }
            // Same toggle behaviour as CommonAdapter: state is read again at click time, the
            // subscription is toggled, and the list is redrawn.
            holder.subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengProxy.onSubscribeEvent("热播排行");
                    if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(),program.getId())) {
                        SubscribeAction.deleteSubscribe(program.getId());
                    } else {
                        SubscribeAction.addSubscribe(program);
                    }
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * Holds the row views for both adapters; CommonAdapter fills number, BookAdapter fills compere
     * and content, and each leaves the other's fields unset.
     */
    static class ViewHolder {
        TextView index;
        TextView name;
        TextView content;
        TextView compere;
        TextView number;
        TextView subscribe;
        ImageView logo;
    }

}
