/*
 * Shows a paged list of recommended entries for one card id, grouped under pinned date headers,
 * and opens or plays an entry when it is tapped. onCreate reads the intent extras, builds the
 * views and starts a "get" request. getData fetches the card details for currentPage, and setData
 * turns each cardList element into a CardModel by source type, then appends, re-sorts and rebuilds
 * the adapter. The shared field eventType ("get", "refresh" or "more") decides whether the spinner
 * shows, whether old rows are replaced, and whether currentPage rolls back on failure. A token
 * refresh ends in onComplete, which repeats the request for the same event type.
 */
package com.tortemex.fhdt.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.CardModel;
import com.tortemex.fhdt.model.CardProgram;
import com.tortemex.fhdt.model.CardSpecial;
import com.tortemex.fhdt.model.CardTv;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecommendCard;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.PinnedSectionListView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.quanqi.circularprogress.CircularProgressView;

/**
 * Serves three listener roles: list item taps through onItemClick, the end of a token refresh
 * through onComplete, and scrolling to the list end through onLoadMore.
 */
public class RecommendActivity extends MiniPlayBaseActivity implements AdapterView.OnItemClickListener, RequestTool.TokenRefreshListener, LoadMoreListView.OnLoadMoreListener {
    private final static String TAG = "RecommendActivity";

    /**
     * Intent extra holding the card id that getData sends with each page request.
     */
    public static final String ID = "id";
    /**
     * 类型, Card type:1节目 2.直播电台 3.专题 5.点播电台(声音分类)
     */
    public static final String SOURCE_TYPE = "source_type";
    /**
     * 标题
     */
    public static final String NAME = "name";

    /**
     * Rows collected across all loaded pages and kept sorted newest first; the adapter's items
     * point at these same objects, and play() looks a tapped row up here with indexOf.
     */
    private List<CardModel> mModels = new ArrayList<CardModel>();

    private RecomendAdapter mAdapter;
    private CircularProgressView mProgressBar;

    /**
     * Set before each request and read by the response callbacks when the reply arrives, so it
     * controls spinner handling, clearing and page rollback for the request in flight.
     */
    private String eventType = "get";

    private String cardId;
    private String cardType;

    /**
     * Server-reported row count; it stays -1 until the first successful response, so onLoadMore
     * reports nothing more to load before then.
     */
    private int total = -1;
    /**
     * One-based page number; a "more" request increments it first and every failure path of a
     * "more" request decrements it again.
     */
    private int currentPage = 1;

    private PinnedSectionListView listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cardId = getIntent().getStringExtra(ID);
        // This extra must be present, because setData calls equals on cardType directly.
        cardType = getIntent().getStringExtra(SOURCE_TYPE);
        String name = getIntent().getStringExtra(NAME);
        initBackTopBar(name);
        setContentView(R.layout.activity_recommend);
        findView();
        onGet();
    }

    private void onGet() {
        eventType = "get";
        clear();
        getData();
    }

    /**
     * Resets only the page number; the old rows stay on screen until a successful response clears
     * them in setData, and no spinner is shown.
     */
    public void onRefresh() {
        eventType = "refresh";
        clear();
        getData();
    }

    private void onGetMore() {
        eventType = "more";
        currentPage++;
        getData();
    }

    @Override
    protected void loadListenHistory() {
    }

    @Override
    public void onLoadMore() {
        // For example, with total 45 and 20 rows loaded, page 2 is requested; with 45 rows loaded,
        // the footer is told there is nothing more.
        if (total > mModels.size()) {
            onGetMore();
        } else {
            listview.setNoMoreToLoad();
        }
    }


    /**
     * Only the page number is reset here; mModels is emptied later in setData, and only when a
     * "get" or "refresh" response succeeds.
     */
    private void clear() {
        currentPage = 1;
    }

    /**
     * Only a "get" swaps the spinner for the list, and only a "more" ends the load-more footer; a
     * "refresh" changes no visibility.
     */
    private void showListView() {
        if (eventType.equals("get")) {
            mProgressBar.setVisibility(View.GONE);
            listview.setVisibility(View.VISIBLE);
        }
        if (eventType.equals("more")) {
            listview.onLoadMoreComplete();
        }
    }

    /**
     * Sends one page request tagged with TAG. Every failure path in both callbacks applies the
     * same recovery: roll back a "more" page, restore the list state and show a toast. The one
     * exception is a token-refresh code, where onComplete takes over.
     */
    public void getData() {
        if (eventType.equals("get")) {
            mProgressBar.setVisibility(View.VISIBLE);
            listview.setVisibility(View.INVISIBLE);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    // Code 0 is the only result treated as success.
                    if (br != null && br.getCode() == 0) {

                        // The data element is turned back into text and parsed again as a
                        // RecommendCard; a null result counts as a failure.
                        RecommendCard temp = JsonTool.parseObject(br.getData().toString(), RecommendCard.class);

                        if (temp != null) {
                            setData(temp);
                            showListView();
                        } else {
                            // Rolling back lets the next load-more request the same page again: if
                            // page 3 fails, currentPage returns to 2, and the next onLoadMore
                            // raises it to 3 once more.
                            if (eventType.equals("more")) {
                                currentPage--;
                            }
                            showListView();
                            ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        }
                    } else {
                        // No page rollback or toast here. RequestTool calls onComplete when the
                        // token refresh ends; it repeats the request on success, or rolls back the
                        // page and toasts on failure.
                        if (br != null && RequestTool.shouldRefreshToken(br.getCode())) {
                            RequestTool.refreshToken(RecommendActivity.this);
                        } else {
                            if (eventType.equals("more")) {
                                currentPage--;
                            }
                            showListView();
                            ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        }

                    }

                } else {
                    if (eventType.equals("more")) {
                        currentPage--;
                    }
                    showListView();
                    ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());

                }

            }

        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (eventType.equals("more")) {
                    currentPage--;
                }
                showListView();
                error.printStackTrace();
                ToastTool.showNetworkError(error);
            }
        };
        // Requests carry TAG so that onDestroy can cancel any of them still pending.
        RequestTool.getCardDetails(listener, errorListener, cardId, currentPage, TAG);

    }

    /**
     * Does nothing when the card or its cardList is null. Every element is parsed with the class
     * picked by this screen's cardType, so all rows on one screen share a single type. Elements
     * that fail to parse are skipped. An unrecognised cardType adds no rows but still re-sorts the
     * list and notifies the adapter.
     */
    private void setData(RecommendCard temp) {
        if (temp != null && temp.cardList != null) {
            // A "more" response is appended to the rows already loaded; the other two events
            // replace them.
            if (eventType.equals("get") || (eventType.equals("refresh"))){
                mModels.clear();
            }
            // Taken from every response, so a later page can change the limit used by onLoadMore.
            total = temp.cardListCount;
            List<CardModel> models = new ArrayList<CardModel>();
            if (cardType.equals("1")) {
                for (JsonElement element : temp.cardList) {
                    CardProgram program = JsonTool.parseObject(element.toString(),CardProgram.class);
                    if(program != null){
                        CardModel model = new CardModel();
                        model.program = program;
                        model.type = "1";
                        model.updateTime = program.getUpdateTime();
                        model.picUrl = program.getMiddlePictureUrl();
                        // The recommendation name is preferred; the plain program name is used
                        // when it is empty.
                        model.title = TextUtils.isEmpty(program.getRecProgramName()) ? program.getProgramName() : program.getRecProgramName();
                        model.subTitle = null;
                        models.add(model);
                    }
                }

            } else if (cardType.equals("2")) {
                for (JsonElement element : temp.cardList) {
                    CardTv tv = JsonTool.parseObject(element.toString(),CardTv.class);
                    if(tv != null){
                        CardModel model = new CardModel();
                        model.tv = tv;
                        model.type = "2";
                        model.updateTime = tv.getUpdateTime();
                        model.picUrl = tv.getTvLogo();
                        model.title = tv.getTvName();
                        model.subTitle = null;
                        models.add(model);
                    }
                }
            } else if (cardType.equals("3")) {
                for (JsonElement element : temp.cardList) {
                    CardSpecial special = JsonTool.parseObject(element.toString(),CardSpecial.class);
                    if(special!=null){
                        CardModel model = new CardModel();
                        model.special = special;
                        model.type = "3";
                        model.updateTime = special.getUpdateTime();
                        model.picUrl = special.getAndroidLogo();
                        // Falls back to the recommendation logo when the Android logo is empty;
                        // the title below uses the same fallback pattern.
                        if (TextUtils.isEmpty(model.picUrl)) {
                            model.picUrl = special.getRecommendLogo();
                        }
                        model.title = special.getReSpecialTitle();
                        if (TextUtils.isEmpty(model.title)) {
                            model.title = special.getSpecialTitle();
                        }
                        model.subTitle = special.getSpecialSubTitle();
                        models.add(model);
                    }
                }

            }else if (cardType.equals("5")) {
                for (JsonElement element : temp.cardList) {
                    DemandAudio audio = JsonTool.parseObject(element.toString(),DemandAudio.class);
                    if(audio != null){
                        CardModel model = new CardModel();
                        model.audio = audio;
                        model.type = "5";
                        model.updateTime = audio.getUpdateTime();
                        // Picture fallback order: 100x100, then 194x194, then 297x194, then the
                        // small picture. The first non-empty value wins, and the result may still
                        // be empty.
                        model.picUrl = TextUtils.isEmpty(audio.getImg100_100())?audio.getImg194_194():audio.getImg100_100();
                        if(TextUtils.isEmpty(model.picUrl)){
                            model.picUrl = audio.getImg297_194();
                        }
                        if(TextUtils.isEmpty(model.picUrl)){
                            model.picUrl = audio.getSmallPictureUrl();
                        }
                        model.title = TextUtils.isEmpty(audio.getReTitle())?audio.getTitle():audio.getReTitle();
                        // The subtitle shows the recommended program name when it is set,
                        // otherwise the program name.
                        model.subTitle = TextUtils.isEmpty(audio.getReProgramName())?audio.getProgramName():audio.getReProgramName();
                        models.add(model);
                    }
                }

            }
            mModels.addAll(models);
            // The whole list is re-sorted after appending, so rows from a new page can land
            // between older rows and shift adapter positions.
            Collections.sort(mModels, comparator);
            // Rebuilds the header and row items from scratch out of the full sorted list.
            mAdapter.setList(mModels);
            mAdapter.notifyDataSetChanged();
        }
    }

    // Newest first
    private Comparator<CardModel> comparator = new Comparator<CardModel>() {
        @Override
        public int compare(CardModel lhs, CardModel rhs) {
            long dynamicUpdateTime = lhs.updateTime;
            long dynamicUpdateTime2 = rhs.updateTime;
            // The arguments are swapped so larger times come first: lhs 200 and rhs 100 give
            // compare(100, 200) = -1, which puts lhs first.
            return Long.compare(dynamicUpdateTime2, dynamicUpdateTime);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any card request still queued under this screen's tag.
        FMApplication.getAppContext().cancelPendingRequests(TAG);
    }

    private void findView() {
        listview = (PinnedSectionListView) findViewById(R.id.listview);
        listview.setShadowVisible(false);
        listview.setOnItemClickListener(this);
        mProgressBar = (CircularProgressView) findViewById(R.id.activity_recommend_progressBar);
        mAdapter = new RecomendAdapter(mModels);
        listview.setAdapter(mAdapter);
        listview.setOnLoadMoreListener(this);
        setScrollHideMiniPlayer(listview, null, -(int) getResources().getDimension(R.dimen.default_indicator_height));
    }

    /**
     * On success, "get" and "refresh" re-run through onGet and onRefresh, which reset the page to
     * 1, while "more" calls getData directly and keeps the page that was already incremented. On
     * failure, the same rollback and toast as in getData apply.
     */
    @Override
    public void onComplete(boolean success) {
        if (success) {
            if (eventType.equals("get")) {
                onGet();
            } else if(eventType.equals("refresh")){
                onRefresh();
            }else if (eventType.equals("more")) {
                getData();
            }
        } else {
            if (eventType.equals("more")) {
                currentPage--;
            }
            showListView();
            ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the adapter items, which include date headers, so it is not an index
        // into mModels; taps on headers return early.
        if (mAdapter != null && position < mAdapter.getCount()) {
            Item item = (Item) mAdapter.getItem(position);
            if (item == null || item.type != Item.MODEL)
                return;
            ModelItem his = (ModelItem) item;
            CardModel model = his.model;
            // Programs (type 1) open the program detail and specials (type 3) open the special
            // detail. Every other type goes to play() and opens the play screen without pausing
            // the current audio.
            if (model.type.equals("1")) {
                RecordV recordV = new RecordV();
                recordV.setPtype("ra");
                recordV.setType("other");
                recordV.setVid1("other");
                recordV.setVid2("hpage");
                recordV.setTag("t3");
                recordV.setVid3(model.program.getId());
                ActivityHelper.toProgramDetail(this, model.program.getId(), String.valueOf(model.program.getIsYss()), recordV);
            } else if (model.type.equals("3")) {
                if (model.special != null) {
                    RecordV recordV = new RecordV();
                    recordV.setPtype("ra");
                    recordV.setType("other");
                    recordV.setVid1("other");
                    recordV.setTag("t3");
                    recordV.setVid2("hpage");
                    ActivityHelper.toSpecialDetail(this, model.special.getId(), recordV);
                }

            } else {
                play(position, true, false);
            }
        }
    }

    @Override
    public void updatePlayStatus(int playStatus) {
        super.updatePlayStatus(playStatus);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a PlayList from every row of the tapped row's kind, starting at the tapped row, and
     * hands it to onPlayClick along with a RecordV whose vid3 is the program or station id.
     * Returns quietly for headers or out-of-range positions.
     */
    private void play(int position, boolean isStartPlayActivity, boolean pauseCurrent) {
        Item item = (Item) mAdapter.getItem(position);
        if (item == null || item.type != Item.MODEL)
            return;
        ModelItem his = (ModelItem) item;
        CardModel model = his.model;
        // Because every row on this screen has the same type, this index into mModels lines up
        // with the same row's index in the audioList built below.
        int playPosition = mModels.indexOf(model);

        if (model.type.equals("1")) {
            ArrayList<Audio> audioList = new ArrayList<Audio>();
            for (CardModel cardModel : mModels) {
                if (cardModel.program != null) {
                    Audio audio = cardModel.program.convertToAudio();
                    audioList.add(audio);
                }
            }
            PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, playPosition);
            RecordV recordV = new RecordV();
            recordV.setPtype("ra");
            recordV.setType("other");
            // The PlayList's current audio, chosen by playPosition, supplies the program id
            // recorded in vid3.
            DemandAudio da = (DemandAudio) playList.getPlayAudio();
            int programid = da.getProgramId();

            recordV.setVid1("other");
            recordV.setVid2("hpage");
            recordV.setVid3(String.valueOf(programid));
            recordV.setTag("t3");
            onPlayClick(playList, isStartPlayActivity, pauseCurrent, recordV);
        } else if (model.type.equals("2")) {
            // 2直播,1节目,3专题
            ArrayList<Audio> audioList = new ArrayList<Audio>();
            for (CardModel cardModel : mModels) {
                if (cardModel.tv != null) {
                    LiveAudio la = cardModel.tv.convertToTv();
                    audioList.add(la);
                }
            }
            PlayList playList = new PlayList(PlayConst.PLAY_TYPE_LIVE, audioList, playPosition);
            RecordV recordV = new RecordV();
            recordV.setPtype("la");
            recordV.setType("other");
            // Live entries record the station id in vid3 instead of a program id.
            LiveAudio la = (LiveAudio) playList.getPlayAudio();
            int tvid = la.getId();

            recordV.setVid1("other");
            recordV.setVid2("hpage");
            recordV.setTag("t3");
            recordV.setVid3(String.valueOf(tvid));
            onPlayClick(playList, isStartPlayActivity, pauseCurrent, recordV);
        } else if (model.type.equals("5")) {
            // 2直播,1节目,5声音分类('点播)
            ArrayList<Audio> audioList = new ArrayList<Audio>();
            for (CardModel cardModel : mModels) {
                // No null filter is needed here, because on a type 5 screen every row was built
                // with its audio set.
                audioList.add(cardModel.audio);
            }
            PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, playPosition);
            RecordV recordV = new RecordV();
            recordV.setPtype("ra");
            recordV.setType("other");
            recordV.setTag("t3");
            DemandAudio demandAudio = (DemandAudio) playList.getPlayAudio();
            int programid = demandAudio.getProgramId();
            recordV.setVid1("other");
            recordV.setVid2("hpage");
            recordV.setVid3(String.valueOf(programid));
            onPlayClick(playList, isStartPlayActivity, pauseCurrent, recordV);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session tracking, kept paired with onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    /**
     * Base of the adapter's rows. Its type field decides which subclass it is and also serves as
     * the adapter's view type, so DATE and MODEL must stay within 0 to getViewTypeCount() - 1.
     */
    static class Item {

        /**
         * Item types
         */
        public static final int DATE = 0;
        public static final int MODEL = 1;

        public final int type;

        public Item(int type) {
            this.type = type;
        }
    }


     /**
      * Header row whose date text comes from TimeUtil.getDynamicDate.
      */
     static class DateItem extends Item {

        public String date;

        public DateItem(int type, String date) {
            super(type);
            this.date = date;
        }


    }


     /**
      * Row wrapping one CardModel; play() and onItemClick read the model from it.
      */
     static class ModelItem extends Item {
        public CardModel model;

        public ModelItem(int type, CardModel audio) {
            super(type);
            this.model = audio;
        }
    }


    /**
     * Turns the flat, sorted model list into header and model items, and pins the header items
     * while scrolling.
     */
    class RecomendAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private List<Item> items;

        public RecomendAdapter(List<CardModel> historyList) {
            buildItems(historyList);
        }

        public void setList(List<CardModel> historyList) {
            buildItems(historyList);
        }

        /**
         * An empty or null list sets items to null, so getCount returns 0. Otherwise the first
         * header comes from the first model, and each model either joins the current header's day
         * or starts a new header. Once a header falls outside the current week and is not
         * yesterday, longAgoExists stays true and all later models go under that header. For
         * example, rows at today, today, yesterday, three weeks ago and four weeks ago give three
         * headers, with both old rows under the last one.
         */
        private void buildItems(List<CardModel> historyList) {
            if (historyList == null || historyList.size() == 0) {
                items = null;
                return;
            }
            if (items == null) {
                items = new ArrayList<Item>();
            }
            if (items.size() > 0) {
                items.clear();
            }
            // A fresh list replaces any earlier items, whatever the checks above did.
            items = new ArrayList<Item>();
            boolean longAgoExists = false;

            // Current time in seconds; updateTime values are passed to the same TimeUtil checks
            // alongside it.
            long todayTime = System.currentTimeMillis() / 1000;
            long targetTime = historyList.get(0).updateTime;

            DateItem item = new DateItem(Item.DATE, TimeUtil.getDynamicDate(targetTime));
            items.add(item);
            if (!TimeUtil.isSameWeek(todayTime, targetTime) && !TimeUtil.isYestoday(todayTime, targetTime)) {
                longAgoExists = true;
            }
            for (CardModel model : historyList) {
                if (longAgoExists) {
                    ModelItem hai = new ModelItem(Item.MODEL, model);
                    items.add(hai);
                    continue;
                }
                if (TimeUtil.isSameDay(targetTime, model.updateTime)) {
                    ModelItem hai = new ModelItem(Item.MODEL, model);
                    items.add(hai);
                    continue;
                }
                targetTime = model.updateTime;

                DateItem item1 = new DateItem(Item.DATE, TimeUtil.getDynamicDate(targetTime));
                items.add(item1);

                ModelItem hai = new ModelItem(Item.MODEL, model);
                items.add(hai);
                if (!TimeUtil.isSameWeek(todayTime, targetTime) && !TimeUtil.isYestoday(todayTime, targetTime)) {
                    longAgoExists = true;
                }
            }
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which getItemViewType and the click handlers treat
            // as not a model row.
            return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Model rows reuse convertView through AudioViewHolder. Header rows always inflate a new
         * view, replacing whatever convertView was passed in.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            AudioViewHolder avholder = null;

            final int itemViewType = getItemViewType(position);
            if (convertView == null) {
                switch (itemViewType) {
                    case Item.MODEL:
                        convertView = getLayoutInflater().inflate(R.layout.adapter_recommend_audio, null);
                        avholder = new AudioViewHolder();
                        avholder.iv_history_audio_image = (ImageView) convertView.findViewById(R.id.iv_history_audio_image);
                        avholder.tv_audio_name = (TextView) convertView.findViewById(R.id.tv_audio_name);
                        avholder.tv_programname = (TextView) convertView.findViewById(R.id.tv_audio_duration);
                        avholder.play = (ImageView) convertView.findViewById(R.id.play);
                        convertView.setTag(avholder);
                        break;
                }
            } else {
                switch (itemViewType) {
                    case Item.MODEL:
                        avholder = (AudioViewHolder) convertView.getTag();
                        break;
                }
            }
            final Item item = (Item) getItem(position);
            switch (itemViewType) {
                case Item.DATE:
                    // The header height is set explicitly from a dimension, because the view is
                    // inflated without a parent.
                    convertView = getLayoutInflater().inflate(R.layout.adapter_listen_history_date, null);
                    AbsListView.LayoutParams para = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) convertView.getResources()
                            .getDimension(R.dimen.height_of_listen_history_date_item));
                    convertView.setLayoutParams(para);

                    DateItem dateItem = (DateItem) item;
                    TextView tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                    tv_date.setText(dateItem.date);

                    break;
                case Item.MODEL:
                    final ModelItem hai = (ModelItem) item;
                    final CardModel model = hai.model;
                    String imageUrl = model.picUrl;
                    // With no URL, the default image is loaded directly; otherwise the same image
                    // serves as both placeholder and error image.
                    if (TextUtils.isEmpty(imageUrl)) {
                        Picasso.with(RecommendActivity.this).load(R.drawable.ic_mini_player_default_image).into(avholder.iv_history_audio_image);
                    } else {
                        Picasso.with(RecommendActivity.this).load(imageUrl).placeholder(R.drawable.ic_mini_player_default_image).error(R.drawable.ic_mini_player_default_image).into(avholder.iv_history_audio_image);
                    }
                    avholder.tv_audio_name.setText(model.title);

                    // Live stations have no subtitle, so the second line is hidden for type 2.
                    if(model.type.equals("2")){
                        avholder.tv_programname.setVisibility(View.GONE);
                    }else{
                        avholder.tv_programname.setVisibility(View.VISIBLE);
                    }
                    avholder.tv_programname.setText(model.subTitle);

                    // Specials cannot be played from the list, so their play button is hidden.
                    if (model.type.equals("3")) {
                        avholder.play.setVisibility(View.GONE);
                    } else {
                        avholder.play.setVisibility(View.VISIBLE);
                    }
                    // The play icon reflects playback state for that item: programs use their
                    // resource id, stations their station id, and other rows their audio id.
                    if (model.type.equals("1")) {
                        int resid = getAudioPlayImageDrawable(model.program.getResourceid(), 1);
                        avholder.play.setImageResource(resid);
                    } else if (model.type.equals("2")) {
                        int resid = getAudioPlayImageDrawable(model.tv.getId(), 2);
                        avholder.play.setImageResource(resid);
                    } else {
                        int resid = getAudioPlayImageDrawable(model.audio.getId(), 1);
                        avholder.play.setImageResource(resid);
                    }
                    // Starts playback without opening the play screen and pauses the current
                    // audio. A new listener is set on each bind, so position always matches the
                    // row now shown.
                    avholder.play.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            play(position, false, true);

                        }
                    });
                    break;

            }

            return convertView;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only date headers stick to the top while scrolling.
            return viewType == Item.DATE;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two item types, DATE and MODEL.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            final Item item = (Item) getItem(position);
            // Falls back to the base view type when there is no item at that position.
            return item != null ? item.type : super.getItemViewType(position);
        }
    }

    /**
     * Caches the model row's views so a reused row skips the findViewById lookups.
     */
    static public class AudioViewHolder {
        ImageView iv_history_audio_image;
        TextView tv_audio_name;
        TextView tv_programname;
        ImageView play;
    }

}
