/*
 * Shows a paged list of one user's published audio items, lets the user check items in an edit
 * mode and delete them, and starts playback from any row. getData and deleteAudio send Volley
 * requests whose callbacks post message codes to a weak-reference handler. The handler then
 * refreshes the list UI, rolls back the page counter after a failed "more" load, starts a token
 * refresh, or finishes a delete. Each response is read against the eventType and page current when
 * it arrives, and onComplete repeats the last load after a token refresh. The host activity must
 * implement IndicatorListener and is also cast to PublishActivty and MiniPlayBaseActivity for
 * selection counts, playback and scroll hiding.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.IndicatorListener;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.activity.PublishActivty;
import com.tortemex.fhdt.adapter.MyBaseAdapter;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.CardProgram;
import com.tortemex.fhdt.model.CardResource;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.Publish;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.useraction.PublishAction;
import com.tortemex.fhdt.view.CustomCheckBox;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quanqi.circularprogress.CircularProgressView;

/**
 * Acts as the token-refresh callback, the list's load-more callback and its row-click callback, so
 * RequestTool and LoadMoreListView call back into this fragment directly.
 */
public class PublishAudioFragment extends Fragment implements RequestTool.TokenRefreshListener, LoadMoreListView.OnLoadMoreListener, AdapterView.OnItemClickListener {
    private static final String TAG = "PublishAudioFragment";
    /**
     * Message codes posted from request callbacks to mNetworkHandler; handleMessage switches on
     * them, so each must stay distinct.
     */
    private static final int GET_PUBLISH_AUDIO_SUCCESS = 1;
    private static final int GET_PUBLISH_AUDIO_FAIL = 2;
    private static final int TOKEN_WRONG = 3;
    private static final int DEL_PUBLISH_AUDIO_SUCCESS = 4;
    private static final int DEL_PUBLISH_AUDIO_FAIL = 5;
    private PublishAudioAdapter mAdapter;
    /**
     * Loaded items in server order; handed to the adapter's constructor, and also used by setData,
     * selection, onLoadMore and playback.
     */
    private ArrayList<CardResource> mAudios;
    private String userId;
    /**
     * Items checked in edit mode; contains and remove match by CardResource equality, and
     * select-all copies every loaded item here.
     */
    private ArrayList<CardResource> mSelectAudios;
    private CircularProgressView mProgressBar;
    private LoadMoreListView mListView;
    private RelativeLayout empty;// 无数据时显示
    /**
     * Mode of the current load, read again when the response arrives to choose between replacing
     * rows, appending rows or finishing load-more.
     */
    private String eventType = "get";// get refresh more
    /**
     * One-based page sent with each request; clear resets it to 1, onGetMore raises it first, and
     * a failed "more" load lowers it back.
     */
    private int page;
    /**
     * Total count reported by the server; onLoadMore compares it with the loaded size to decide
     * whether another page exists.
     */
    private int totalCount;
    /**
     * Program data supplied through setProgramInfo, searched by getImageUrl to find a row's cover
     * image.
     */
    private ArrayList<CardProgram> mPrograms;
    private IndicatorListener mListener;

    /**
     * 创建实例
     *
     * @param id 用户id
     * @return 新的fragment
     */
    public static PublishAudioFragment newInstance(final String id) {
        // The id travels in the arguments bundle under "id" so onCreate can read it back after the
        // fragment is recreated.
        final PublishAudioFragment fragment = new PublishAudioFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast happens once here so that a host without IndicatorListener fails at attach time
        // with a clear message instead of later in onViewCreated.
        try {
            mListener = (IndicatorListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IndicatorListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity; onViewCreated reads
        // it and assumes it is set.
        mListener = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments userId stays null, and onCreateView then skips the first load.
        if (getArguments() != null) {
            userId = getArguments().getString("id");
        }
        // The lists must exist before onCreateView builds the adapter on mAudios, which is why
        // they are created here.
        mAudios = new ArrayList<>();
        mSelectAudios = new ArrayList<>();
        mPrograms = new ArrayList<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(
                R.layout.fragment_publish_audio, container, false);
        mListView = (LoadMoreListView) v
                .findViewById(R.id.fragment_publish_audio_listview);
        mAdapter = new PublishAudioAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnLoadMoreListener(this);
        mListView.setOnItemClickListener(this);
        // 添加头部占位
        mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(
                R.layout.view_empty, null));

        // The footer sits after the items, so its click position equals getCount() + 1, which the
        // bounds check in onItemClick rejects.
        mListView.addFooterView(LayoutInflater.from(getActivity()).inflate(
                R.layout.view_foot_empty, null));

        mProgressBar = (CircularProgressView) v
                .findViewById(R.id.fragment_publish_audio_progressBar);
        empty = (RelativeLayout) v.findViewById(R.id.fragment_publish_audio_tv);
        // The first load is sent only when a user id is known; otherwise no request is made and
        // the views stay as inflated.
        if (!TextUtils.isEmpty(userId)) {
            onGet();
        }
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list may scroll the indicator up by its height minus 3dp. For example, a 48px header
        // with 6px of indicator on a 2x screen gives a translation of -42px, leaving a thin strip
        // visible.
        final int headerHeight =
                getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
        final int indicatorHeight = QuickReturnUtils.dp2px(getActivity(), 3);
        final int headerTranslation = -headerHeight + indicatorHeight;
        ((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(mListView, mListener.getIndicator(), headerTranslation);
    }

    /**
     * A first load and a refresh both restart at page 1. Only "get" shows the progress bar and
     * hides the list in getData and showListView.
     */
    private void onGet() {
        eventType = "get";
        clear();
        getData();
    }

    private void onRefresh() {
        eventType = "refresh";
        clear();
        getData();
    }

    /**
     * The page is raised before the request. If the request fails, the handler lowers it again so
     * the same page is asked for next time.
     */
    private void onGetMore() {
        eventType = "more";
        page++;
        getData();
    }

    private void clear() {
        page = 1;
    }

    /**
     * Undoes the loading state of the current mode. For "get" the spinner is hidden and the list
     * shown, for "more" the footer loader stops, and for "refresh" nothing changes here.
     */
    private void showListView() {
        if (eventType.equals("get")) {
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        if (eventType.equals("more")) {
            mListView.onLoadMoreComplete();
        }
    }

    /**
     * 获取数据
     */
    public void getData() {
        // Only the first load hides the list behind the spinner; refresh and more keep the current
        // rows visible while waiting.
        if (eventType.equals("get")) {
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
        //请求数据
        final Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                // Code 0 with a parsable Publish counts as success. A code that RequestTool marks
                // as needing a new token leads to TOKEN_WRONG. An empty body, an unparsable body
                // or any other code counts as a failure.
                if (!TextUtils.isEmpty(response)) {
                    final FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    if (br != null && br.getCode() == 0) {
                        final Publish temp = JsonTool.parseObject(br.getData().toString(), Publish.class);
                        if (temp != null) {
                            // The rows and the empty view are updated directly in the callback,
                            // before the success message is posted; the message only ends the
                            // loading state.
                            setData(temp);
                            mNetworkHandler.sendEmptyMessage(GET_PUBLISH_AUDIO_SUCCESS);
                        } else {
                            mNetworkHandler.sendEmptyMessage(GET_PUBLISH_AUDIO_FAIL);
                        }
                    } else if (br != null && RequestTool.shouldRefreshToken(br
                            .getCode())) {
                        mNetworkHandler.sendEmptyMessage(TOKEN_WRONG);
                    } else {
                        mNetworkHandler.sendEmptyMessage(GET_PUBLISH_AUDIO_FAIL);
                    }
                } else {
                    mNetworkHandler.sendEmptyMessage(GET_PUBLISH_AUDIO_FAIL);
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                mNetworkHandler.sendEmptyMessage(GET_PUBLISH_AUDIO_FAIL);
                error.printStackTrace();
            }
        };
        // The request is tagged with TAG so onDestroy can cancel it; userId and the current page
        // choose which slice is fetched.
        RequestTool.getPublish(listener, errorListener, userId, page, "2", TAG);
    }

    /**
     * 获取数据成功回调
     *
     * @param publish
     */
    private void setData(final Publish publish) {
        // For "more" the page is appended; for "get" and "refresh" it replaces the list. When the
        // page holds no items, mAudios is left as it was.
        final List<CardResource> audios = publish.getListResource();
        if (audios != null && audios.size() > 0) {
            if (!eventType.equals("get") && !eventType.equals("refresh")) {
                mAudios.addAll(audios);
                mAdapter.notifyDataSetChanged();
            } else {
                mAudios.clear();
                mAudios.addAll(audios);
                mAdapter.notifyDataSetChanged();
            }
        }
        // The empty view follows the server total rather than the list size, so a total of 0 shows
        // it even if rows were loaded before.
        totalCount = publish.getListResourceCount();
        if (totalCount == 0) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the fragment through WeakHandler, so after the fragment is gone getOwner returns null
     * and messages are ignored.
     */
    private static class PublishAudioFragmentHandler extends WeakHandler<PublishAudioFragment> {

        public PublishAudioFragmentHandler(final PublishAudioFragment owner) {
            super(owner);
        }

        @Override
        public void handleMessage(final Message msg) {
            final PublishAudioFragment owner = getOwner();
            if (owner != null) {
                switch (msg.what) {
                    case GET_PUBLISH_AUDIO_SUCCESS:
                        owner.showListView();
                        break;
                    case GET_PUBLISH_AUDIO_FAIL:
                        // Example: loading page 3 fails, page drops back to 2, and the next
                        // load-more asks for page 3 again.
                        if (owner.eventType.equals("more")) {
                            owner.page--;
                        }
                        owner.showListView();
                        break;
                    case TOKEN_WRONG:
                        if (owner.eventType.equals("more")) {
                            // onComplete() calls onGetMore() again, which raises page once more.
                            owner.page--;
                        }
                        // RequestTool calls onComplete on this fragment when the refresh ends,
                        // which either repeats the load or ends the loading state.
                        RequestTool.refreshToken(owner);
                        break;
                    case DEL_PUBLISH_AUDIO_SUCCESS:
                        ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.delete_success);
                        // The toast comes first, then delAudioSuccess updates local state,
                        // including the items that were deleted.
                        owner.delAudioSuccess();
                        break;
                    case DEL_PUBLISH_AUDIO_FAIL:
                        ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Created with the fragment, so request callbacks can post to it as soon as the first load
     * starts; onDestroy drains it.
     */
    private final PublishAudioFragmentHandler mNetworkHandler = new PublishAudioFragmentHandler(this);

    /**
     * 清空选中
     */
    public void doDeSelectall() {
        // Clears the selection, then switches the host to the deselect-all state with a count of 0
        // and redraws the checkboxes.
        mSelectAudios.clear();
        showSelectUi();
        showDeleteNum(mSelectAudios.size());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 全选
     */
    public void doSelectall() {
        // Selects only the pages loaded so far, since mAudios holds only those; the count shown
        // equals mAudios.size().
        mSelectAudios.clear();
        mSelectAudios.addAll(mAudios);
        showSelectUi();
        showDeleteNum(mSelectAudios.size());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 编辑
     */
    public void doEdit(final boolean isEdit) {
        // Entering or leaving edit mode always starts from an empty selection. The adapter redraws
        // only when the mode really changes.
        mSelectAudios.clear();
        showSelectUi();
        showDeleteNum(mSelectAudios.size());
        mAdapter.setEdit(isEdit);
    }

    /**
     * 删除
     */
    public void doDelete() {
        // Nothing is sent when the selection is empty. Example: selected ids "7" and "9" give
        // [{"objId":"7","type":1},{"objId":"9","type":1}].
        if (mSelectAudios.size() != 0) {
            try {
                final JSONArray array = new JSONArray();
                for (final CardResource resource : mSelectAudios) {
                    final JSONObject obj = new JSONObject();
                    obj.put("objId", resource.getId());
                    obj.put("type", 1);
                    array.put(obj);
                }
                deleteAudio(array.toString());
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void deleteAudio(final String json) {
        //请求数据
        final Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                if (!TextUtils.isEmpty(response)) {
                    final FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
                    if (br != null && br.getCode() == 0) {
                        mNetworkHandler.sendEmptyMessage(DEL_PUBLISH_AUDIO_SUCCESS);
                    } else {
                        mNetworkHandler.sendEmptyMessage(DEL_PUBLISH_AUDIO_FAIL);
                    }
                } else {
                    mNetworkHandler.sendEmptyMessage(DEL_PUBLISH_AUDIO_FAIL);
                }
            }
        };

        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                mNetworkHandler.sendEmptyMessage(DEL_PUBLISH_AUDIO_FAIL);
                error.printStackTrace();
            }
        };
        // Tagged with TAG like the list request, so onDestroy also cancels a delete still in
        // flight.
        RequestTool.delPublish(listener, errorListener, userId, json, TAG);
    }

    public void delAudioSuccess() {
        // This local user id comes from the host activity and shadows the fragment's userId field
        // for the rest of the method.
        final String userId = ((PublishActivty) getActivity()).getUserId_2();
        // The selection is passed on before doEdit(false) clears mSelectAudios; calling them in
        // the other order would mark nothing.
        PublishAction.markDelAudio(userId, mSelectAudios);

        PublishAction.sycAudio(userId, mAudios);
        doEdit(false);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing before onCreateView has created the adapter, so the host may call it at any
     * time.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onComplete(final boolean success) {
        // Repeats the action that hit the token error. For "more", onGetMore raises the page
        // again, which is why the handler lowered it beforehand.
        if (success) {
            if (eventType.equals("get")) {
                onGet();
            } else if (eventType.equals("refresh")) {
                onRefresh();
            } else if (eventType.equals("more")) {
                onGetMore();
            }
        } else {
            // The page was already lowered on TOKEN_WRONG.
            showListView();
        }
    }

    @Override
    public void onLoadMore() {
        // Example: totalCount 25 with 20 rows loaded asks for the next page; with 25 loaded the
        // list is told there is nothing more.
        if (totalCount > mAudios.size()) {
            onGetMore();
        } else {
            mListView.setNoMoreToLoad();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        // position 0 是头部占位
        if (mAdapter != null && position > 0 && position <= mAdapter.getCount()) {
            // Subtracting one maps the list position to the adapter index, because the header
            // takes position 0.
            CardResource cardResource = (CardResource) mAdapter.getItem(position - 1);
            // Plays the whole loaded list, starting at the clicked item.
            playCardResource(mAudios, cardResource);
        }
    }

    /**
     * 设置program信息(封面和播放数)
     */
    public void setProgramInfo(final List<CardProgram> programs) {
        // Replaces the program data and redraws, so rows already shown pick up their covers.
        mPrograms.clear();
        mPrograms.addAll(programs);
        mAdapter.notifyDataSetChanged();
    }

    private String getImageUrl(final CardResource resource) {
        // Returns the image of the first program whose id equals the resource's programId, or ""
        // when none matches, which makes getView show the default image.
        for (final CardProgram cardProgram : mPrograms) {
            if (resource.getProgramId().equals(cardProgram.getId())) {
                return cardProgram.getImage();
            }
        }

        return "";
    }

    /**
     * Inner class so that rows can read mSelectAudios, mAudios and the host activity's play state
     * while binding.
     */
    class PublishAudioAdapter extends MyBaseAdapter<CardResource> {
        private Context mContext;
        /**
         * When true every row shows its checkbox container; toggled only through setEdit.
         */
        private boolean isEdit = false;// 是否可以编辑

        public PublishAudioAdapter(final Context context) {
            super(mAudios, context);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            final ViewHolder vh;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // for newly inflated rows.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.adapter_publish_audio, null);
                vh = new ViewHolder();
                vh.iv = (ImageView) convertView
                        .findViewById(R.id.adapter_publish_audio_iv);
                vh.title = (TextView) convertView
                        .findViewById(R.id.adapter_publish_audio_title);
                vh.subtitle = (TextView) convertView
                        .findViewById(R.id.adapter_publish_audio_subtitle);
                vh.time = (TextView) convertView
                        .findViewById(R.id.adapter_publish_audio_time);
                vh.play = (ImageView) convertView
                        .findViewById(R.id.adapter_publish_audio_play);
                vh.cbLay = convertView
                        .findViewById(R.id.adapter_publish_audio_cb_lay);
                vh.cb = (CustomCheckBox) convertView
                        .findViewById(R.id.adapter_publish_audio_cb);
                vh.playIcon = (ImageView) convertView.findViewById(R.id.playing);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            final CardResource cardResource = (CardResource) getItem(position);
            final String url = getImageUrl(cardResource);
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(mContext).load(url).into(vh.iv);
            } else {
                Picasso.with(mContext).load(R.drawable.ic_mini_player_default_image).into(vh.iv);
            }

            vh.title.setText(cardResource.getTitle());
            vh.subtitle.setText(cardResource.getProgramName());
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // updateTime is a string of seconds; times 1000 gives milliseconds, formatted as
            // year-month-day in the default time zone. A non-numeric value makes parseLong throw.
            final String sd = sdf.format(new Date(Long.parseLong(cardResource
                    .getUpdateTime()) * 1000L));
            vh.time.setText(sd);

            // The listener is set again on every bind because a recycled row may now show a
            // different item.
            vh.play.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    playCardResource(mAudios, cardResource);
                }
            });
            if (isEdit) {
                vh.cbLay.setVisibility(View.VISIBLE);
            } else {
                vh.cbLay.setVisibility(View.GONE);
            }
            // Check state is rebuilt from mSelectAudios on each bind; recycled rows would
            // otherwise keep the previous item's state.
            if (mSelectAudios.contains(cardResource)) {
                vh.cb.setChecked(true);
            } else {
                vh.cb.setChecked(false);
            }
            vh.cb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    final CustomCheckBox cb = (CustomCheckBox) v;
                    // The contains checks keep each item in the selection at most once. The host's
                    // select-all state and count are then recomputed from the new size.
                    if (cb.isChecked()) {
                        if (!mSelectAudios.contains(cardResource)) {
                            mSelectAudios.add(cardResource);
                        }
                    } else {
                        if (mSelectAudios.contains(cardResource)) {
                            mSelectAudios.remove(cardResource);
                        }
                    }
                    showSelectUi();
                    showDeleteNum(mSelectAudios.size());
                }
            });
            // The id must parse as an int. When the activity reports the pause drawable for it,
            // the row starts the indicator animation and shows a pause button; otherwise it stops
            // the animation and shows play.
            final int id = Integer.parseInt(cardResource.getId());
            if (((PublishActivty) getActivity()).getAudioPlayImageDrawable(id,
                    1) == R.drawable.pause) {
                vh.playIcon.setVisibility(View.VISIBLE);
                final AnimationDrawable ani = (AnimationDrawable) vh.playIcon
                        .getBackground();
                ani.start();
                vh.play.setImageResource(R.drawable.pause);

            } else {
                final AnimationDrawable ani = (AnimationDrawable) vh.playIcon
                        .getBackground();
                ani.stop();
                vh.playIcon.setVisibility(View.GONE);
                vh.play.setImageResource(R.drawable.play);
            }
            return convertView;
        }

        public void setEdit(final boolean b) {
            // Only a real mode change triggers a redraw.
            if (isEdit != b) {
                isEdit = b;
                notifyDataSetChanged();
            }

        }

    }

    /**
     * Caches one row's child views in the row's tag to avoid repeated lookups.
     */
    static class ViewHolder {
        public ImageView iv;
        public TextView title;
        public TextView subtitle;
        public TextView time;
        public ImageView play;
        public View cbLay;
        public CustomCheckBox cb;
        public ImageView playIcon;
    }

    private void showSelectUi() {
        // Select-all shows only when there are rows and every one is selected. With no rows, or 3
        // of 5 selected, the deselect-all state is shown.
        if (mAudios.size() == 0) {
            showDeSelectallUi();
        } else if (mSelectAudios.size() == mAudios.size()) {
            showSelectallUi();
        } else {
            showDeSelectallUi();
        }
    }

    private void showDeleteNum(final int num) {
        ((PublishActivty) getActivity()).setDeleteNum(num);
    }

    private void showSelectallUi() {
        ((PublishActivty) getActivity()).showSelectallUi();
    }

    private void showDeSelectallUi() {
        ((PublishActivty) getActivity()).showDeSelectallUi();
    }

    /**
     * 播放列表资源cardResource
     *
     * @param resources
     * @param cardResource
     */
    private void playCardResource(List<CardResource> resources, CardResource cardResource) {
        // Converts every loaded resource to an Audio. The start index is the clicked item's
        // position in resources, found with indexOf and so by equality.
        ArrayList<Audio> audioList = new ArrayList<>();
        for (CardResource res : resources) {
            Audio audio = res.convertToAudio();
            audioList.add(audio);
        }

        final PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, resources.indexOf(cardResource));

        // The record's fixed labels describe where playback started; vid3 carries the program id
        // of the audio at the start index.
        final RecordV recordV = new RecordV();
        recordV.setPtype("ra");
        recordV.setType("other");
        recordV.setVid1("other");
        recordV.setVid2("upload");
        recordV.setVid3(String.valueOf(playList.getPlayAudio().getProgramId()));
        ((PublishActivty) getActivity()).onPlayClick(playList, false, true, recordV);
    }

    @Override
    public void onDestroy() {
        // Pending messages are removed and tagged requests cancelled so that no callback runs
        // against the destroyed fragment.
        super.onDestroy();
        //请求解绑定
        mNetworkHandler.removeCallbacksAndMessages(null);
        //取消相关请求
        FMApplication.getAppContext().cancelPendingRequests(TAG);
    }
}
