/*
 * Shows the home feed, a banner carousel above a list of cards, and fills it through a chain of
 * network requests that each report back through MainFragmentHandler. onGet or onRefresh sets
 * eventType and calls getData, which fetches the card list. The result is merged into the stored
 * "local_card" order, then getCardById fetches content for type "1" and "2" cards and stores it as
 * "main_local_card". getBanner then stores "main_banner", and notifyDataSetChanged rebuilds the
 * banner and adapter from these stored strings. eventType and isFirst decide whether the spinner
 * or the swipe indicator is cleared, and the same handler reruns a sync task every fifteen
 * minutes.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.IndicatorListener;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.adapter.MainAdapter;
import com.tortemex.fhdt.banner.Banner;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.BannerData;
import com.tortemex.fhdt.model.Card;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.SimpleCard;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.OnPlayClickListener;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.useraction.DynamicAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.widget.refreshlayout.MainSwipeRefreshLayout;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.quanqi.circularprogress.CircularProgressView;

public class MainFragment extends Fragment implements RequestTool.TokenRefreshListener, MainSwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "MainFragment";

    /**
     * Message codes for the request chain: card list, then card content, then banner. The handler
     * starts the next request on each success, and -1001 is sent separately for a missing
     * connection.
     */
    private static final int GET_BANNER_SUCCESS = 1;
    private static final int GET_BANNER_FAIL = 2;
    private static final int GET_CARD_SUCCESS = 3;
    private static final int GET_CARD_FAIL = 4;
    private static final int GET_CARD_DATA_SUCCESS = 5;
    private static final int GET_CARD_DATA_FAIL = 6;
    private static final int TOKEN_WRONG = 7;
    /**
     * 15 * 60 * 1000 = 900000 ms, the delay before getUpdateData runs again.
     */
    private static final int DELAY_MILLIS = 15 * 60 * 1000;

    private MainSwipeRefreshLayout mSwipeLayout;
    private ListView mListView;
    private MyReceiver receiver;
    private CircularProgressView mProgressBar;
    private MainAdapter mAdapter;
    private ArrayList<Card> mCards;
    /**
     * Either "get" or "refresh". It is set by onGet and onRefresh, and read by showListView to
     * choose which loading view to clear and by onComplete to replay the same action.
     */
    private String eventType = "get";
    /**
     * True when no card order is stored yet. Only then does a "get" load hide the list behind the
     * circular progress view.
     */
    private boolean isFirst = false;
    /**
     * Routes request results to the fragment through getOwner, which may return null. It also
     * carries the repeating getUpdateData task, so removing its callbacks stops both.
     */
    private final MainFragmentHandler mNetworkHandler = new MainFragmentHandler(this);
    private IndicatorListener mListener;
    private OnPlayClickListener playClickListener;
    private Banner banner;
    /**
     * Banner pages, passed to the banner by reference in onCreateView and refilled by
     * initBannerView.
     */
    private ArrayList<View> views = new ArrayList<>();
    private boolean isVisibleToUser;
    /**
     * Set when the dynamic-help broadcast arrives while the page is hidden, so the help can be
     * shown the next time it becomes visible.
     */
    private boolean showDynamicHelp;

    /**
     * Shows a deferred dynamic help once: the flag is cleared before the adapter check, so the
     * help is not retried later if the adapter does not exist yet. Showing it turns on the
     * adapter's help flag, redraws the list and scrolls back to the first row.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser && showDynamicHelp) {
            showDynamicHelp = false;
            if (mAdapter != null) {
                mAdapter.showDynamicHelp = true;
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(0);
            }
        }
    }

    private static class MainFragmentHandler extends WeakHandler<MainFragment> {
        public MainFragmentHandler(MainFragment owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            MainFragment owner = getOwner();
            if (owner != null) {
                // Request order: GET_CARD_SUCCESS starts getCardById, GET_CARD_DATA_SUCCESS starts
                // getBanner, and the banner result ends the chain. Both banner outcomes reparse
                // the stored data, so a failed banner still shows cards that were stored earlier.
                switch (msg.what) {
                    case GET_BANNER_SUCCESS:
                        owner.showListView();
                        owner.notifyDataSetChanged();
                        break;
                    case GET_BANNER_FAIL:
                        owner.showListView();
                        owner.notifyDataSetChanged();
                        ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        break;
                    case GET_CARD_SUCCESS:
                        owner.getCardById();
                        break;
                    case GET_CARD_FAIL:
                        owner.showListView();
                        ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        break;
                    case GET_CARD_DATA_SUCCESS:
                        owner.getBanner();
                        break;
                    case GET_CARD_DATA_FAIL:
                        owner.showListView();
                        ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        break;
                    // Sent only by getCardList's error listener for a NoConnectionError. Later
                    // requests report any error as their own failure code.
                    case -1001: // no network connection
                        owner.showListView();
                        ToastTool.showDefaultNoConnectionError(FMApplication.getAppContext());
                        break;
                    case TOKEN_WRONG:
                        // The fragment is the listener, so onComplete receives the outcome and
                        // replays the get or refresh that hit the token error.
                        RequestTool.refreshToken(owner);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Clears whichever loading view the current load showed. A "get" after data was stored
     * (isFirst false) never showed the spinner, so nothing is changed; a "refresh" always stops
     * the swipe indicator.
     */
    private void showListView() {
        if (isFirst && eventType.equals("get")) {
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        if (eventType.equals("refresh")) {
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Handles the "action_update_main_dynamic" broadcast. The first one ever, when the stored
     * "showDynamicHelp" flag is still false, stores true and shows the help at once if visible,
     * returning early after its own redraw. If hidden, it defers the help through the field. Later
     * broadcasts only redraw the adapter.
     */
    class MyReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                if (!DictionaryUtils.getInstance().getBoolean("showDynamicHelp")) {
                    DictionaryUtils.getInstance().putBoolean("showDynamicHelp", true);
                    if (isVisibleToUser) {
                        mAdapter.showDynamicHelp = true;
                        mAdapter.notifyDataSetChanged();
                        mListView.setSelection(0);
                        return;
                    } else {
                        showDynamicHelp = true;
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receiver registered here and the update task posted here are both undone in
        // onDestroy, so the two callbacks stay paired.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mCards = new ArrayList<>();
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter("action_update_main_dynamic");
        getActivity().registerReceiver(receiver, filter);
        // Posts getUpdateData without delay, so the first sync runs right after creation and then
        // every DELAY_MILLIS.
        startUpdateRunnable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        mListView = (ListView) v.findViewById(R.id.fragment_main_listview);
        mProgressBar = (CircularProgressView) v.findViewById(R.id.fragment_main_progressBar);
        // mCards is handed to the adapter here, so later updates must change this same list object
        // rather than replace it.
        mAdapter = new MainAdapter(mCards, this, playClickListener, v);
        banner = (Banner)LayoutInflater.from(getActivity()).inflate(R.layout.banner, null);
        banner.setList(views);

        // The empty layout is added before the banner, so list positions 0 and 1 are headers and
        // cards start at position 2.
        mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_main_empty, null));
        mListView.addHeaderView(banner);
        mListView.setAdapter(mAdapter);
        mSwipeLayout = (MainSwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.swipe_refresh_red, R.color.swipe_refresh_yellow);
        // With none of the three stored keys present, this is a first run and the spinner will be
        // used. Otherwise the stored banner and cards are shown immediately, before any request
        // returns.
        if (!DictionaryUtils.getInstance().contains("local_card") &&
                !DictionaryUtils.getInstance().contains("main_local_card") &&
                !DictionaryUtils.getInstance().contains("main_banner")) {
            isFirst = true;
        } else {
            notifyDataSetChanged();
        }
        return v;
    }

    /**
     * Rebuilds the screen from stored JSON only, never from a response directly. A parse exception
     * is printed and skipped, leaving the previous banner or cards in place.
     */
    private void notifyDataSetChanged() {
        String bannerResult = DictionaryUtils.getInstance().getString("main_banner");
        if(!TextUtils.isEmpty(bannerResult)) {
            Type typeBanner = new TypeToken<ArrayList<BannerData>>() {
            }.getType();
            ArrayList<BannerData> bannerDatas = null;
            try {
                bannerDatas = JsonTool.parseArrayList(bannerResult, typeBanner);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bannerDatas != null) {
                initBannerView(bannerDatas);
            }
        }
        String cardResult = DictionaryUtils.getInstance().getString("main_local_card");
        if(!TextUtils.isEmpty(cardResult)) {
            ArrayList<Card> cards = null;
            try {
                Type typeCard = new TypeToken<ArrayList<Card>>() {
                }.getType();
                cards = JsonTool.parseArrayList(cardResult, typeCard);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cards != null) {
                // Gives each fetched card its stored position and type and sorts it, before the
                // shared list is emptied and refilled in place.
                handlerCards(cards);
                mCards.clear();
                mCards.addAll(cards);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Wraps the pages with copies of the ends: banners A, B and C become views C, A, B, C, A, five
     * in all, so each real page has a neighbor on both sides. An empty list leaves the current
     * pages unchanged.
     */
    private void initBannerView(ArrayList<BannerData> list) {
        if(list.size() > 0) {
            views.clear();
            views.add(addView(list.get(list.size() - 1)));
            for (int i = 0; i < list.size(); i++) {
                BannerData data = list.get(i);
                views.add(addView(data));
            }
            views.add(addView(list.get(0)));
            banner.setList(views);
        }
    }

    /**
     * Builds one banner page. The image is loaded only when the 640x292 URL is present, and the
     * BannerData is kept in the view tag so the shared click handler can read it back.
     */
    private View addView(BannerData data) {
        ImageView imageView = new ImageView(getActivity());
        if(!TextUtils.isEmpty(data.getImg640_292())) {
            Picasso.with(getActivity()).load(data.getImg640_292()).into(imageView);
        }
        imageView.setTag(data);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengProxy.onEvent("H_page_banner");
                BannerData data = (BannerData) v.getTag();
                // The redirect type must be numeric text, since parseInt throws otherwise. Values
                // outside 1 to 6 match no case, and the click only records the event.
                int redirectType = Integer.parseInt(data.getRedirectType());
                String id = data.getRedirectId();
                String activityUrl = data.getActivityUrl();
                String title = data.getBannerTitle();
                String type = data.getCategoryType();
                RecordV recordV = new RecordV();
                recordV.setType("other");
                recordV.setTag("t1");
                switch (redirectType) {
                    // Starts a one-item demand playlist at index 0 right away, then asks
                    // PlayController for the wider playlist using the audio and program ids.
                    case 1: // audio
                        DemandAudio demandAudio = data.getResourceInfo();
                        ArrayList<Audio> audioList = new ArrayList<>();
                        audioList.add(demandAudio);
                        PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, 0);
                        recordV.setPtype("ra");
                        recordV.setVid1("other");
                        recordV.setVid2("hpage");
                        recordV.setVid3(String.valueOf(demandAudio.getProgramId()));
                        playClickListener.onListenerPlayClick(playList, true, false, recordV);
                        PlayController.getPlayListByDirection(String.valueOf(demandAudio.getId()),String.valueOf(demandAudio.getProgramId()));
                        break;
                    case 2: // program
                        recordV.setPtype("ra");
                        recordV.setVid1("other");
                        recordV.setVid2("hpage");
                        recordV.setVid3(String.valueOf(id));
                        ActivityHelper.toProgramDetail(getActivity(), id, recordV);
                        break;
                    case 3: // live
                        ArrayList<Audio> liveList = new ArrayList<>();
                        // The live item comes from converting the banner's TV details, and its id
                        // is what the play record carries.
                        LiveAudio tv = data.getTvDetails().convertToTv();
                        liveList.add(tv);
                        PlayList livePlayList = new PlayList(PlayConst.PLAY_TYPE_LIVE, liveList, 0);
                        recordV.setPtype("la");
                        recordV.setVid1("other");
                        recordV.setVid2("hpage");
                        recordV.setVid3(String.valueOf(tv.getId()));
                        playClickListener.onListenerPlayClick(livePlayList, true, false, recordV);
                        break;
                    case 4: // special
                        recordV.setPtype("ra");
                        recordV.setVid1("other");
                        recordV.setVid2("hpage");
                        // A recommend type of exactly "1" opens the special detail screen. Any
                        // other value, including null, opens the special program screen.
                        if (data.getRecommandType() != null && data.getRecommandType().equals("1")) {
                            ActivityHelper.toSpecialDetail(getActivity(), id, recordV);
                        } else {
                            ActivityHelper.toSpecialProgram(getActivity(), id, recordV);
                        }
                        break;
                    case 5: // category
                        recordV.setPtype("ra");
                        recordV.setVid1("other");
                        recordV.setVid2("hpage");
                        ActivityHelper.toCategory(getActivity(), id, title, type, recordV);
                        break;
                    case 6: // web page
                        // The web page is the only target opened without a play record.
                        ActivityHelper.toWebView(getActivity(), title, activityUrl, true);
                        break;
                }
            }
        });
        return imageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header scrolls up by its height minus a 3 dp strip. For example, a 48 px header with
        // 3 dp equal to 6 px gives -42, leaving 6 px of the indicator visible.
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
        int indicatorHeight = QuickReturnUtils.dp2px(getActivity(), 3);
        int headerTranslation = -headerHeight + indicatorHeight;

        AbsListView.OnScrollListener bottomScrollListener = null;
        // The bottom listener is built only while the stored "showEditHelp" flag is false.
        // Otherwise the activity gets the plain scroll setup.
        if (!DictionaryUtils.getInstance().getBoolean("showEditHelp")) {
            bottomScrollListener = new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) { }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is on screen but the list is not at the top. For
                    // example, first visible 3 and visible count 5 with total 8 means the bottom
                    // is reached, and the list then jumps to row 7 so the edit help shows.
                    if (firstVisibleItem != 0 && visibleItemCount + firstVisibleItem == totalItemCount) {
                        if (mAdapter != null) {
                            boolean editHelpShowed = mAdapter.editHelpShowed();
                            if (!editHelpShowed) {
                                mAdapter.showEditHelp = true;
                                mAdapter.notifyDataSetChanged();
                                mListView.setSelection(totalItemCount - 1);
                            }
                        }
                    }
                }
            };
        }

        if (bottomScrollListener == null) {
            ((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(mListView, mListener.getIndicator(), headerTranslation);
        } else {
            ((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(mListView, mListener.getIndicator(), headerTranslation, bottomScrollListener);
        }
        // The first load starts only after the scroll setup, because getCardList touches the
        // progress view and list created in onCreateView.
        onGet();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 17 returns from an editing screen. A refresh runs only when it reports a change
        // and no refresh is already running, and the indicator is switched on first so
        // showListView's "refresh" branch has something to stop.
        if (requestCode == 17 && resultCode == Activity.RESULT_OK) {
            boolean isChanged = data.getBooleanExtra("edit_changed", false);
            if (isChanged && !mSwipeLayout.isRefreshing()) {
                mSwipeLayout.setRefreshing(true);
                onRefresh();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Recomputes isFirst from the stored "local_card" value alone, so a "get" with no stored order
     * shows the spinner even after earlier loads.
     */
    private void getData() {
        isFirst = false;
        ArrayList<Card> localCard = getCards();
        if(localCard == null) {
            isFirst = true;
        }
        getCardList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement both IndicatorListener and OnPlayClickListener. A failure of
        // either cast is rethrown with the same message.
        try {
            mListener = (IndicatorListener) activity;
            playClickListener = (OnPlayClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IndicatorListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    //Token过期重新请求数据
    public void onComplete(boolean success) {
        if (success) {
            if (eventType.equals("get")) {
                onGet();
            } else {
                onRefresh();
            }
        } else {
            showListView();
        }
    }


    public void onGet() {
        eventType = "get";
        getData();
    }

    @Override
    public void onRefresh() {
        eventType = "refresh";
        getData();
    }

    public void getBanner() {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The banner list is stored only when its JSON parses. An empty body, a nonzero
                // code or a parse failure all end as GET_BANNER_FAIL.
                if (!TextUtils.isEmpty(response)) {
                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    if (br != null && br.getCode() == 0) {
                        Type type = new TypeToken<ArrayList<BannerData>>() {
                        }.getType();
                        ArrayList<BannerData> tempList = JsonTool.parseArrayList(br.getData().toString(), type);
                        if (tempList != null) {
                            DictionaryUtils.getInstance().putString("main_banner", br.getData().toString());
                            mNetworkHandler.sendEmptyMessage(GET_BANNER_SUCCESS);
                        } else {
                            mNetworkHandler.sendEmptyMessage(GET_BANNER_FAIL);
                        }
                    } else {
                        mNetworkHandler.sendEmptyMessage(GET_BANNER_FAIL);
                    }
                } else {
                    mNetworkHandler.sendEmptyMessage(GET_BANNER_FAIL);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mNetworkHandler.sendEmptyMessage(GET_BANNER_FAIL);
                error.printStackTrace();
            }
        };

        RequestTool.getBanner(listener, errorListener, TAG);
    }

    public void getCardList() {
        // The spinner replaces the list only for a first-run "get". A refresh relies on the swipe
        // indicator instead.
        if (isFirst && eventType.equals("get")) {
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    if (br != null && br.getCode() == 0) {
                        Type type = new TypeToken<ArrayList<Card>>() {
                        }.getType();
                        ArrayList<Card> tempList = JsonTool.parseArrayList(br.getData().toString(), type);
                        if (tempList != null) {
                            // The fetched list is merged into the stored order before the handler
                            // moves on, so getCardById reads the updated ids.
                            updateLocalCard(tempList);
                            mNetworkHandler.sendEmptyMessage(GET_CARD_SUCCESS);
                        } else {
                            mNetworkHandler.sendEmptyMessage(GET_CARD_FAIL);
                        }
                    } else {
                        // A nonzero code that RequestTool recognizes as a token problem goes to
                        // token refresh. Every other nonzero code is a plain failure.
                        if (br != null && RequestTool.shouldRefreshToken(br.getCode())) {
                            mNetworkHandler.sendEmptyMessage(TOKEN_WRONG);
                        } else {
                            mNetworkHandler.sendEmptyMessage(GET_CARD_FAIL);
                        }
                    }
                } else {
                    mNetworkHandler.sendEmptyMessage(GET_CARD_FAIL);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof NoConnectionError) {
                    mNetworkHandler.sendEmptyMessage(-1001);
                } else {
                    mNetworkHandler.sendEmptyMessage(GET_CARD_FAIL);
                    error.printStackTrace();
                }
            }
        };

        RequestTool.getCardList(listener, errorListener, TAG);
    }

    /**
     * Copies the stored type and position onto each fetched card that matches a stored card by
     * equals. It then lifts the four lists out of a card's category, if present, onto the card
     * itself, and sorts by the stored order.
     */
    private void handlerCards(ArrayList<Card> cards) {
        ArrayList<Card> localCards = getCards();
        for (Card card : cards) {
            int index;
            if (localCards == null) {
                index = -1;
            } else {
                index = localCards.indexOf(card);
            }
            if (index >= 0) {
                assert localCards != null;
                card.setLocalType(localCards.get(index).getLocalType());
                card.setLocalSort(localCards.get(index).getLocalSort());
            }
        }

        for (Card card : cards) {
            if (card.getListCategory() != null) {
                card.setListProgram(card.getListCategory().getListProgram());
                card.setListReource(card.getListCategory().getListReource());
                card.setListTv(card.getListCategory().getListTv());
                card.setListSpecial(card.getListCategory().getListSpecial());
            }
        }
        sortCards(cards);
    }

    /**
     * Merges the server list into the stored order. With nothing stored, the server's type and
     * sort are adopted and then renumbered. Otherwise cards the store lacks are appended: type "1"
     * keeps the server sort, and others get 1000, 1001 and so on, are marked new, and set
     * "card_new". Stored cards missing from the server are dropped, and the rest copy the server's
     * values.
     */
    private void updateLocalCard(ArrayList<Card> networkCard) {
        int sortInitValue = 1000;
        ArrayList<Card> localCard = getCards();
        if (localCard == null) {
            for (Card card : networkCard) {
                card.setLocalType(card.getType());
                card.setLocalSort(card.getSort());
            }
            sortCards(networkCard);
            writeCards(networkCard);
        } else {
            for (Card card: networkCard) {
                if (!localCard.contains(card)) {
                    if ("1".equals(card.getType())) {
                        card.setLocalType(card.getType());
                        card.setLocalSort(card.getSort());
                    } else {
                        card.setLocalType(card.getType());
                        // Counting from 1000 places new non-type-"1" cards after cards of the same
                        // type already numbered 1 to n by writeCards, in arrival order.
                        card.setLocalSort(sortInitValue++);
                        card.setNewCard(true);
                        DictionaryUtils.getInstance().putBoolean("card_new", true);
                    }
                    localCard.add(card);
                }
            }
            Iterator<Card> iter = localCard.iterator();
            while (iter.hasNext()) {
                Card card = iter.next();
                int index = networkCard.indexOf(card);
                if (index < 0) {
                    iter.remove();
                    continue;
                }
                Card netCard = networkCard.get(index);
                card.copyValues(netCard);
            }
            // Sorts by numeric local type first. Within type 1 it orders by the server sort, and
            // within any other type by the local sort. If either type is not numeric, the
            // exception is printed and the pair counts as equal.
            Collections.sort(localCard, new Comparator<Card>() {
                @Override
                public int compare(Card lhs, Card rhs) {
                    int i = 0;
                    try {
                        int lType = Integer.valueOf(lhs.getLocalType());
                        int rType = Integer.valueOf(rhs.getLocalType());
                        if (lType == rType && lType == 1) {
                            i = lhs.getSort() - rhs.getSort();
                        } else if (lType == rType) {
                            i = lhs.getLocalSort() - rhs.getLocalSort();
                        } else {
                            i = lType - rType;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return i;
                }
            });
            writeCards(localCard);
        }
    }

    /**
     * Same as the merge comparator, except that type 1 cards are also ordered by local sort rather
     * than by the server sort.
     */
    private void sortCards(ArrayList<Card> cards) {
        Collections.sort(cards, new Comparator<Card>() {
            @Override
            public int compare(Card lhs, Card rhs) {
                int i = 0;
                try {
                    int lType = Integer.valueOf(lhs.getLocalType());
                    int rType = Integer.valueOf(rhs.getLocalType());
                    if (lType == rType) {
                        i = lhs.getLocalSort() - rhs.getLocalSort();
                    } else {
                        i = lType - rType;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return i;
            }
        });
    }

    /**
     * Renumbers local sort as 1 to n in the current order before storing, so values such as 1000
     * last only until this write. For example, three sorted cards are stored as 1, 2 and 3.
     */
    private void writeCards(ArrayList<Card> cards) {
        int start = 1;
        for (Card card : cards) {
            card.setLocalSort(start++);
        }
        Gson gson = new Gson();
        String json = gson.toJson(cards);
        DictionaryUtils.getInstance().putString("local_card", json);
    }

    /**
     * Returns null when nothing is stored. getData, handlerCards, updateLocalCard and getIds all
     * treat null as a first run with no stored order.
     */
    private ArrayList<Card> getCards() {
        ArrayList<Card> list;
        String str = DictionaryUtils.getInstance().getString("local_card");
        if(TextUtils.isEmpty(str)) {
            list = null;
        } else {
            Type type = new TypeToken<ArrayList<Card>>(){}.getType();
            list = JsonTool.parseArrayList(str, type);
        }
        return list;
    }

    public void getCardById() {
        String ids = getIds();
        // With no type "1" or "2" cards there is nothing to fetch. The chain ends here with the
        // loading view cleared, so getBanner is not called on this path.
        if (TextUtils.isEmpty(ids)) {
            showListView();
        } else {
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                        if (br != null && br.getCode() == 0) {
                            Type type = new TypeToken<ArrayList<Card>>() {
                            }.getType();
                            ArrayList<Card> tempList = JsonTool.parseArrayList(br.getData().toString(), type);
                            if (tempList != null) {
                                // The raw data string is stored, not the parsed list, and
                                // notifyDataSetChanged parses it again later.
                                DictionaryUtils.getInstance().putString("main_local_card", br.getData().toString());
                                mNetworkHandler.sendEmptyMessage(GET_CARD_DATA_SUCCESS);
                            } else {
                                mNetworkHandler.sendEmptyMessage(GET_CARD_DATA_FAIL);
                            }
                        } else {
                            if (br != null && RequestTool.shouldRefreshToken(br.getCode())) {
                                mNetworkHandler.sendEmptyMessage(TOKEN_WRONG);
                            } else {
                                mNetworkHandler.sendEmptyMessage(GET_CARD_DATA_FAIL);
                            }
                        }
                    } else {
                        mNetworkHandler.sendEmptyMessage(GET_CARD_DATA_FAIL);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mNetworkHandler.sendEmptyMessage(GET_CARD_DATA_FAIL);
                    error.printStackTrace();
                }
            };

            RequestTool.getCardById(listener, errorListener, ids, TAG);
        }
    }

    /**
     * Builds the request body as a JSON array of objects holding only ids, for stored cards of
     * local type "1" or "2". It returns an empty string when nothing is stored or nothing matches.
     */
    private String getIds() {
        ArrayList<Card> cards = getCards();
        ArrayList<SimpleCard> list;
        if (cards == null) {
            return "";
        } else {
            list = new ArrayList<>();
            for (Card card : cards) {
                if (card.getLocalType().equals("1") || card.getLocalType().equals("2")) {
                    SimpleCard simpleCard = new SimpleCard();
                    simpleCard.setId(card.getId());
                    list.add(simpleCard);
                }
            }
        }
        if (list.size() > 0) {
            Gson gson = new Gson();
            return gson.toJson(list);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled by TAG and every handler message and callback is removed
        // before the views are nulled, so no late response or the update task reaches the released
        // views.
        getActivity().unregisterReceiver(receiver);
        FMApplication.getAppContext().cancelPendingRequests(TAG);
        stopUpdateRunnable();
        mNetworkHandler.removeCallbacksAndMessages(null);
        if (banner != null) {
            banner.release();
        }
        mSwipeLayout = null;
        mListView = null;
        receiver = null;
        mProgressBar = null;
        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }
        banner = null;
        mCards = null;
        mListener = null;
    }

    /**
     * Passes the playback state to the adapter when it exists. Calls made after onDestroy are
     * ignored.
     */
    public void updatePlayStatus(int playStatus) {
        if (mAdapter != null) {
            mAdapter.updatePlayStatus(playStatus);
        }
    }

    /**
     * Syncs listen dynamics and the subscription update count, then schedules itself again on the
     * same handler, so it repeats until stopUpdateRunnable removes it.
     */
    private Runnable getUpdateData = new Runnable() {

        @Override
        public void run() {
            DynamicAction.syncListenDynamic();
            SubscribeAction.getSubscribeUpdateCount();
            mNetworkHandler.postDelayed(this, DELAY_MILLIS);
        }
    };

    private void startUpdateRunnable() {
        mNetworkHandler.post(getUpdateData);
    }

    private void stopUpdateRunnable() {
        mNetworkHandler.removeCallbacks(getUpdateData);
    }

}
