/*
 * Shows one user's published programs in a paged list loaded over the network, and lets the host
 * activity run an edit mode for selecting and deleting them. Network callbacks in getData and
 * deleteProgram post message codes to a handler, whose handleMessage updates the views. The
 * eventType string ("get", "refresh" or "more") is shared state. It is set before each request and
 * read again when a response, a failure or a token refresh arrives, to decide whether to replace
 * or append rows and which loading UI to reset. The selection lives in mSelectPrograms, which the
 * adapter's checkboxes and the select-all, deselect-all and edit methods change; each change
 * reports the count back to the host activity, which is cast to PublishActivty.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.content.Context;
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
import com.tortemex.fhdt.model.CardProgram;
import com.tortemex.fhdt.model.Publish;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.JsonTool;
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
 * 新姿势 发布节目 fragment
 *
 */
public class PublishProgramFragment extends Fragment implements RequestTool.TokenRefreshListener, LoadMoreListView.OnLoadMoreListener, AdapterView.OnItemClickListener {

	/**
	 * Message codes for mNetworkHandler; each one maps to a single branch of handleMessage, so the
	 * values only need to be distinct.
	 */
	private static final int GET_PUBLISH_PROGRAM_SUCCESS = 1;
	private static final int GET_PUBLISH_PROGRAM_FAIL = 2;
	private static final int DEL_PUBLISH_PROGRAM_SUCCESS = 4;
	private static final int DEL_PUBLISH_PROGRAM_FAIL = 5;
	private static final int TOKEN_WRONG = 3;

	/**
	 * Network callbacks never touch views directly; they post one of the codes above here, and
	 * handleMessage drops the message once getOwner() yields null.
	 */
	private final PublishProgramFragmentHandler mNetworkHandler = new PublishProgramFragmentHandler(PublishProgramFragment.this);

	private static final String TAG = "PublishProgramFragment";
	private static class PublishProgramFragmentHandler extends WeakHandler<PublishProgramFragment> {
		public PublishProgramFragmentHandler(PublishProgramFragment owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PublishProgramFragment owner = getOwner();
			if (owner == null) {
				return;
			}
			switch (msg.what) {
				case GET_PUBLISH_PROGRAM_SUCCESS:
					owner.showListView();
					break;
				case DEL_PUBLISH_PROGRAM_SUCCESS:
					ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.delete_success);
					owner.delProgramSuccess();
					break;
				case DEL_PUBLISH_PROGRAM_FAIL:
					ToastTool.showDefaultNetWorkError(FMApplication.getAppContext());
					break;
				case GET_PUBLISH_PROGRAM_FAIL:
					// onGetMore increments page before sending the request, so a failed "more"
					// load steps it back: if page 3 fails, page returns to 2 and the next
					// load-more asks for page 3 again.
					if(owner.eventType.equals("more")){
						owner.page --;
					}
					owner.showListView();
					break;
				case TOKEN_WRONG:
					// The fragment is its own TokenRefreshListener, so onComplete repeats the
					// interrupted request after the refresh.
					RequestTool.refreshToken(owner);
					break;
				default:
					break;
			}
		}
	}

	private String userId;
	private LoadMoreListView mListView;
	private CircularProgressView mProgressBar;
	// 空列表
	private RelativeLayout emptyView;
	private PublishProgramAdapter mAdapter;
	//当前页
	private int page;
	// 节目总数
	private int totalCount;
	/**
	 * Kind of the request in flight. It stays set after the response so that showListView, setData
	 * and onComplete can branch on it.
	 */
	private String eventType = "get";
	private ArrayList<CardProgram> mPrograms;
	// 选中要删除的节目
	private ArrayList<CardProgram> mSelectPrograms;
    /** Indicator */
    private IndicatorListener mListener;

	/**
	 * The id is kept in the arguments Bundle, so onCreate can read it back even when the fragment
	 * is recreated.
	 */
	public static PublishProgramFragment newInstance(String id) {
		PublishProgramFragment fragment = new PublishProgramFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		fragment.setArguments(args);
		return fragment;
	}

	public PublishProgramFragment() {

	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast if the host cannot supply the indicator that onViewCreated passes on.
        try {
            mListener = (IndicatorListener) activity;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			userId = getArguments().getString("id");
		}
		// Both lists must exist before onCreateView, because the adapter constructor is handed
		// mPrograms.
		mPrograms = new ArrayList<CardProgram>();
		mSelectPrograms = new ArrayList<CardProgram>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_publish_program,
				container, false);
		mListView = (LoadMoreListView) v.findViewById(R.id.fragment_publish_program_listview);
		mAdapter = new PublishProgramAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnLoadMoreListener(this);
		mListView.setOnItemClickListener(this);
		// HEADER + ACTION_BAR即指示器之间的空位
		mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_empty, null));
		// Footer 为保证mini播放器可以显示
		mListView.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.view_foot_empty, null));
		mProgressBar = (CircularProgressView) v.findViewById(R.id.fragment_publish_program_progressBar);
		emptyView = (RelativeLayout) v.findViewById(R.id.fragment_publish_program_tv);
		// With an empty user id no request is made, and the list stays empty.
		if (!TextUtils.isEmpty(userId)) {
			onGet();
		}
		return v;
	}

    /**
     * Called immediately after
     * onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but
     * before any saved state has been restored in to the view.
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		// Offset for hiding the mini player on scroll. For example, a 48 px indicator with 3 dp =
		// 6 px at density 2 gives translationY = -42.
		int defaultIndicatorHeight = getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
		int defaultMiniPlayerHeight = QuickReturnUtils.dp2px(getActivity(), 3);
		int translationY = -defaultIndicatorHeight + defaultMiniPlayerHeight;
		((MiniPlayBaseActivity)getActivity()).setScrollHideMiniPlayer(mListView, mListener.getIndicator(), translationY);
    }

	/**
	 * 数据+页面变化
	 */
	private void onGet() {
		// Starts from page 1 and, because eventType is "get", getData hides the list behind the
		// progress spinner.
		eventType = "get";
		clear();
		getData();
	}

	private void onRefresh() {
		// Also restarts at page 1 but leaves visibility alone; setData then replaces the rows.
		eventType = "refresh";
		clear();
		getData();
	}

	private void onGetMore() {
		eventType = "more";
		page++;
		getData();
	}

	private void clear() {
		page = 1;
	}

	/**
	 * A "refresh" needs no reset here; only the spinner ("get") or the footer loader ("more") has
	 * state to undo.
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

	public void getData() {
		if (eventType.equals("get")) {
			mProgressBar.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// An empty body, a missing or unparsable Publish, or any other nonzero code counts
				// as failure. A code accepted by shouldRefreshToken sends TOKEN_WRONG instead, so
				// the request is retried after a token refresh.
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br != null && br.getCode() == 0) {
						Publish temp = JsonTool.parseObject(br.getData().toString(), Publish.class);
						if (temp != null) {
							setData(temp);
							mNetworkHandler.sendEmptyMessage(GET_PUBLISH_PROGRAM_SUCCESS);
						} else {
							mNetworkHandler.sendEmptyMessage(GET_PUBLISH_PROGRAM_FAIL);
						}
					} else if (br != null && RequestTool.shouldRefreshToken(br.getCode())) {
						mNetworkHandler.sendEmptyMessage(TOKEN_WRONG);
					} else {
						mNetworkHandler.sendEmptyMessage(GET_PUBLISH_PROGRAM_FAIL);
					}
				} else {
					mNetworkHandler.sendEmptyMessage(GET_PUBLISH_PROGRAM_FAIL);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mNetworkHandler.sendEmptyMessage(GET_PUBLISH_PROGRAM_FAIL);
				error.printStackTrace();
			}
		};
		// Sends userId and the current page; the TAG lets onDestroy cancel the request.
		RequestTool.getPublish(listener, errorListener, userId, page, "1", TAG);
	}

	private void setData(Publish publish) {
		List<CardProgram> programs = publish.getListProgram();
		// An empty page leaves mPrograms unchanged, while totalCount is still updated. The host
		// activity receives only this page's programs, not the whole list.
		if (programs != null && programs.size() > 0) {
			if (eventType.equals("get") || eventType.equals("refresh")) {
				mPrograms.clear();
				mPrograms.addAll(programs);
				mAdapter.notifyDataSetChanged();
			} else {
				mPrograms.addAll(programs);
				mAdapter.notifyDataSetChanged();
			}
			((PublishActivty) getActivity()).setProgramInfo(programs);
		}
		totalCount = publish.getListProgramCount();
		// The empty view follows the server's total count, not the number of rows loaded.
		if (totalCount == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the selection, then refreshes the host's select-all state and count, and rebinds the
	 * rows so every checkbox unchecks.
	 */
	public void doDeSelectall() {
		mSelectPrograms.clear();
		showSelectUi();
		showDeleteNum(mSelectPrograms.size());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Selects every loaded program; with 20 rows loaded, the host shows a count of 20.
	 */
	public void doSelectall() {
		mSelectPrograms.clear();
		mSelectPrograms.addAll(mPrograms);
		showSelectUi();
		showDeleteNum(mSelectPrograms.size());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Entering or leaving edit mode always starts with an empty selection.
	 */
	public void doEdit(boolean isEdit) {
		mSelectPrograms.clear();
		showSelectUi();
		showDeleteNum(mSelectPrograms.size());
		mAdapter.setEdit(isEdit);
	}

	public void doDelete() {
		// With nothing selected no request is sent. Otherwise each program becomes {"objId": id,
		// "type": 2} in one JSON array.
		if (mSelectPrograms.size() != 0) {
			try {
				JSONArray array = new JSONArray();
				JSONObject obj;
				for (CardProgram selectProgram : mSelectPrograms) {
					obj = new JSONObject();
					obj.put("objId", selectProgram.getId());
					obj.put("type", 2);
					array.put(obj);
				}
				deleteProgram(array.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void deleteProgram(String json) {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br != null && br.getCode() == 0) {
						mNetworkHandler.sendEmptyMessage(DEL_PUBLISH_PROGRAM_SUCCESS);
					} else {
						mNetworkHandler.sendEmptyMessage(DEL_PUBLISH_PROGRAM_FAIL);
					}
				} else {
					mNetworkHandler.sendEmptyMessage(DEL_PUBLISH_PROGRAM_FAIL);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mNetworkHandler.sendEmptyMessage(DEL_PUBLISH_PROGRAM_FAIL);
				error.printStackTrace();
			}
		};
		// The result comes back through mNetworkHandler as DEL_PUBLISH_PROGRAM_SUCCESS or
		// DEL_PUBLISH_PROGRAM_FAIL.
		RequestTool.delPublish(listener, errorListener, userId, json, TAG);
	}

	public void delProgramSuccess() {
		// mSelectPrograms is passed to PublishAction before doEdit(false) clears it; reversing the
		// order would pass an empty selection.
		final String user_id = ((PublishActivty) getActivity()).getUserId_2();
		PublishAction.markDelProgram(user_id, mSelectPrograms);
		PublishAction.syncProgram(user_id, mPrograms);
		doEdit(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onComplete(boolean success) {
		// Repeats the request that needed the token. "more" calls getData directly, because page
		// was already incremented once.
		if (success) {
			if (eventType.equals("get")) {
				onGet();
			} else if (eventType.equals("refresh")) {
				onRefresh();
			} else if (eventType.equals("more")) {
				getData();
			}
		} else {
			mNetworkHandler.sendEmptyMessage(GET_PUBLISH_PROGRAM_FAIL);
		}
	}

	@Override
	public void onLoadMore() {
		// Loads more only while the server total exceeds the rows held: with a total of 25 and 20
		// loaded it fetches the next page; with 25 loaded it marks the end of the list.
		if (totalCount > mPrograms.size()) {
			onGetMore();
		} else {
			mListView.setNoMoreToLoad();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	                        long id) {
		// position 0 is the header view
		if (mPrograms != null && mPrograms.size() != 0 && position > 0 && position <= mPrograms.size()) {
			CardProgram program = mPrograms.get(position - 1);
			ActivityHelper.toPublishDetails(getActivity(), userId, program.getId(), program.getProgramName(), program.getProgramLogo());
		}
	}

	static class ViewHolder {
		public ImageView iv;
		public TextView title;
		public TextView time;
		public CustomCheckBox cb;
		public View cbLay;
	}

	/**
	 * Inner, non-static class, so its rows read and change the fragment's mSelectPrograms
	 * directly.
	 */
	public class PublishProgramAdapter extends MyBaseAdapter<CardProgram> {

		private Context mContext;

		private boolean isEdit = false;

		public PublishProgramAdapter(Context context) {
			super(mPrograms, context);
			mContext = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.adapter_publish_program, null);
				vh = new ViewHolder();
				vh.iv = (ImageView) convertView.findViewById(R.id.adapter_publish_program_iv);
				vh.title = (TextView) convertView.findViewById(R.id.adapter_publich_program_name);
				vh.time = (TextView) convertView.findViewById(R.id.adapter_publich_program_time);
				vh.cb = (CustomCheckBox) convertView.findViewById(R.id.adapter_publish_program_cb);
				vh.cbLay = (View) convertView.findViewById(R.id.adapter_publish_program_cb_lay);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final CardProgram cardprogram = (CardProgram) getItem(position);
			if (!TextUtils.isEmpty(cardprogram.getProgramLogo())) {
				Picasso.with(mContext).load(cardprogram.getProgramLogo()).into(vh.iv);
			} else {
				Picasso.with(mContext).load(R.drawable.ic_mini_player_default_image).into(vh.iv);
			}
			vh.title.setText(cardprogram.getProgramName());
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// The update time is in seconds. The 1000L makes the multiplication long, so values
			// above about 2.1 million seconds do not overflow int.
			final String sd = sdf.format(new Date(cardprogram.getUpdateTime() * 1000L));
			vh.time.setText(sd);
			if (isEdit) {
				vh.cbLay.setVisibility(View.VISIBLE);
			} else {
				vh.cbLay.setVisibility(View.GONE);
			}
			// Check state is set on every bind, because a recycled row may still show the previous
			// program's state.
			if (mSelectPrograms.contains(cardprogram)) {
				vh.cb.setChecked(true);
			} else {
				vh.cb.setChecked(false);
			}
			// The listener is replaced on each bind so a recycled row acts on its current program.
			// It updates only the host counters and does not rebind the list.
			vh.cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomCheckBox cb = (CustomCheckBox) v;
					if (cb.isChecked()) {
						if (!mSelectPrograms.contains(cardprogram)) {
							mSelectPrograms.add(cardprogram);
						}
					} else {
						if (mSelectPrograms.contains(cardprogram)) {
							mSelectPrograms.remove(cardprogram);
						}
					}
					showSelectUi();
					showDeleteNum(mSelectPrograms.size());
				}
			});

			return convertView;
		}

		public void setEdit(boolean b) {
			// Rebinds only on an actual change, so repeated doEdit calls with the same value do
			// not redraw.
			if (isEdit != b) {
				isEdit = b;
				notifyDataSetChanged();
			}
		}
	}

	private void showSelectUi() {
		// The select-all UI appears only when the list is not empty and the selection size equals
		// the row count.
		if (mPrograms.size() == 0) {
			showDeSelectallUi();
		} else {
			if (mSelectPrograms.size() == mPrograms.size()) {
				showSelectallUi();
			} else {
				showDeSelectallUi();
			}
		}
	}

	/**
	 * 显示全选UI
	 */
	private void showSelectallUi() {
		((PublishActivty) getActivity()).showSelectallUi();
	}

	/**
	 * 显示不全选UI
	 */
	private void showDeSelectallUi() {
		((PublishActivty) getActivity()).showDeSelectallUi();
	}

	private void showDeleteNum(int num) {
		((PublishActivty) getActivity()).setDeleteNum(num);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops queued messages and cancels requests tagged with TAG, so no callback reaches this
		// fragment's views after destroy.
		mNetworkHandler.removeCallbacksAndMessages(null);
		FMApplication.getAppContext().cancelPendingRequests(TAG);
	}
}
