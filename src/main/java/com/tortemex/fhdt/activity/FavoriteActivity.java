/*
 * Shows the user's favorite audios so one can be played or, in edit mode, several can be selected
 * and batch-deleted. When the launching intent has "from" equal to 1, the list comes from a
 * network request for the "userId" extra and the edit button is hidden; otherwise it comes from
 * the local favorites of the signed-in account. favoriteList is shared by the activity and its
 * inner adapter, and selectAudios holds the edit-mode selection, which the checkbox listener and
 * row clicks both update along with the delete count. onCreate registers a receiver for
 * "action_reload_favorite", and onDestroy unregisters it and cancels requests tagged with TAG.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdt.view.CustomCheckBox;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import io.vov.vitamio.utils.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.quanqi.circularprogress.CircularProgressView;

/**
 * 收藏
 *
 */
public class FavoriteActivity extends MiniPlayBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Also tags the favorites request, so onDestroy can cancel it by this name.
	 */
	private static final String TAG = "FavoriteActivity";

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private BaseActivity.ReLoadUserActionReceiver receiver;

	private ListView mListView;

	/**
	 * Read directly by the adapter; null until loaded, and the adapter then reports zero rows.
	 */
	private List<DemandAudio> favoriteList;
	private FavoriteListAdapter mAdapter;
	/**
	 * Emptied whenever edit mode is switched on or off.
	 */
	private List<DemandAudio> selectAudios = new ArrayList<DemandAudio>();

	private ImageView back;
	private TextView edit_btn;
	private View favorite_empty;
	private CircularProgressView loading;
	private View foot;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private boolean isAllselected() {
		// List.equals compares element by element in order, so this is true only if the selection
		// matches favoriteList in content and order. For example, favoriteList [A, B] with
		// selection [B, A] gives false. It is also false while favoriteList is null.
		return selectAudios.equals(favoriteList);
	}

	@Override
	protected void doDeSelectall() {
		selectAudios.clear();
		setDeleteNum(0);
		mAdapter.notifyDataSetChanged();
		showDeSelectallUi();
	}

	@Override
	protected void doDelete() {
		// With nothing selected, nothing is deleted and edit mode stays on.
		if (selectAudios.size() > 0) {
			// The delete call must come first, because changeEditMode clears selectAudios, the
			// very list passed here.
			FavoriteAction.batchDeleteFavorite(selectAudios);
			changeEditMode(false);
		}
	}

	/**
	 * Switching mode in either direction drops the current selection, resets the delete count, and
	 * redraws rows so checkboxes appear or disappear.
	 */
	private void changeEditMode(boolean edit) {
		if (edit) {
			edit_btn.setText(R.string.cancel);
		} else {
			edit_btn.setText(R.string.edit);
		}
		selectAudios.clear();
		setDeleteNum(0);
		showEditModeUi(edit);
		mAdapter.setEdit(edit);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void doSelectall() {
		if (favoriteList != null) {
			selectAudios.clear();
			// Copies favoriteList in its own order, so isAllselected is true afterwards.
			selectAudios.addAll(favoriteList);
			setDeleteNum(selectAudios.size());
			mAdapter.notifyDataSetChanged();
			showSelectallUi();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom action bar is set up before the content view.
		initActionBar();
		setContentView(R.layout.activity_favorite);
		receiver = new BaseActivity.ReLoadUserActionReceiver();
		IntentFilter filter = new IntentFilter("action_reload_favorite");
		registerReceiver(receiver, filter);

		// findView must run before loadFavorite, which uses mListView and the loading view.
		findView();
		loadFavorite();
		mListView.setOnItemClickListener(this);
	}

	private void initActionBar() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_edit, null);
		initTopBar(view);
		TextView title = (TextView) view.findViewById(R.id.actionbar_title);
		title.setText(R.string.title_activity_favorite);
		back = (ImageView) view.findViewById(R.id.actionbar_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edit_btn = (TextView) view.findViewById(R.id.actionbar_edit);
		edit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mAdapter is created in loadFavorite; a tap before then does nothing.
				if (mAdapter != null) {
					if (mAdapter.isEdit()) {
						changeEditMode(false);
					} else {
						changeEditMode(true);
					}
				}

			}
		});
	}

	private void findView() {
		foot = getLayoutInflater().inflate(R.layout.empty_foot, null);
		loading = (CircularProgressView) findViewById(R.id.loading);
		mListView = (ListView) findViewById(R.id.lv_favorite);
		// The footer adds one extra row after the data rows, which is why onItemClick checks
		// positions against getCount.
		mListView.addFooterView(foot);
		setScrollHideMiniPlayer(mListView, null, -(int) getResources().getDimension(R.dimen.default_indicator_height));
		mListView.setFooterDividersEnabled(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps getFavorite's callbacks, which touch views, from being delivered
		// after the activity is torn down.
		FMApplication.getAppContext().cancelPendingRequests(TAG);
		unregisterReceiver(receiver);
		receiver = null;
		favoriteList = null;
		mListView = null;
		mAdapter = null;
		selectAudios = null;
		back = null;
		edit_btn = null;
		foot = null;
	}

	@Override
	protected void loadFavorite() {
		favorite_empty = findViewById(R.id.favorite_empty);
		Intent intent = getIntent();
		// Remote path: data arrives later through getFavorite and parseJson, so the spinner shows
		// until then, and the empty text is replaced.
		if (intent.getIntExtra("from", 0) == 1) {
			loading.setVisibility(View.VISIBLE);
			edit_btn.setVisibility(View.GONE);
			getFavorite(intent.getStringExtra("userId"));
			TextView emptyTop = (TextView) findViewById(R.id.fragment_download_empty_top);
			TextView emptyBottom = (TextView) findViewById(R.id.fragment_download_empty_bottom);
			emptyBottom.setVisibility(View.GONE);
			emptyTop.setText("TA尚未喜欢任何节目");
		} else {
			// Local path replaces the whole list with the signed-in account's favorites; an empty
			// or null result shows the empty view.
			favoriteList = FavoriteAction.getFavoriteAudios(AccountHelper.getUserId());
			if (favoriteList != null && favoriteList.size() > 0) {
				favorite_empty.setVisibility(View.GONE);
			} else {
				favorite_empty.setVisibility(View.VISIBLE);
			}
		}
		if (mAdapter == null) {
			mAdapter = new FavoriteListAdapter();
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the "data" field of the response as a JSON array of DemandAudio. Any parse failure
	 * leaves tempList null and shows the empty view. New items are appended to any existing list,
	 * not swapped in.
	 */
	private void parseJson(String json) {
		ArrayList<DemandAudio> tempList = null;
		try {
			JSONObject obj = new JSONObject(json);
			Type type = new TypeToken<ArrayList<DemandAudio>>() {
			}.getType();
			tempList = JsonTool.parseArrayList(obj.get("data").toString(), type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (tempList != null && tempList.size() > 0) {
			favorite_empty.setVisibility(View.GONE);
			if (favoriteList == null) {
				favoriteList = new ArrayList<DemandAudio>();
				favoriteList.addAll(tempList);
			} else {
				favoriteList.addAll(tempList);
			}
		} else {
			favorite_empty.setVisibility(View.VISIBLE);
		}
		// loadFavorite creates mAdapter right after queuing the request, before this response
		// runs.
		mAdapter.notifyDataSetChanged();
	}

	private void getFavorite(String targetId) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d("chuntong", "response" + response);
				loading.setVisibility(View.GONE);
				// An empty body, an unparseable base response, or a failure code all show the
				// empty view.
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse baseResponse = RequestTool.parseBaseHttpResponse(response);
					if (baseResponse != null) {
						int status = baseResponse.getCode();
						if (RequestTool.httpResponseSuccess(status)) {
							parseJson(response);
						} else {
							favorite_empty.setVisibility(View.VISIBLE);
						}
					} else {
						favorite_empty.setVisibility(View.VISIBLE);
					}
				} else {
					favorite_empty.setVisibility(View.VISIBLE);
				}
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error only the spinner is hidden; the empty view is not shown.
				loading.setVisibility(View.GONE);
			}
		};
		RequestTool.getFavorite(listener, errorListener, TAG, getIntent().getStringExtra("userId"));
	}

	/**
	 * Draws rows straight from favoriteList; the edit flag decides whether each row shows a
	 * selection checkbox.
	 */
	class FavoriteListAdapter extends BaseAdapter {
		private boolean edit;

		public boolean isEdit() {
			return edit;
		}

		public void setEdit(boolean edit) {
			this.edit = edit;
		}

		@Override
		public int getCount() {
			return favoriteList != null ? favoriteList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return favoriteList != null ? favoriteList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListenHistoryActivity.AudioViewHolder viewHolder = null;
			// Inflates a row only when no recycled view is given, and caches its child views in
			// the tag so later binds skip findViewById.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.adapter_favorite_audio, parent, false);
				viewHolder = new ListenHistoryActivity.AudioViewHolder();
				viewHolder.cb_select = (CustomCheckBox) convertView.findViewById(R.id.cb_select);
				viewHolder.iv_history_audio_image = (ImageView) convertView.findViewById(R.id.iv_history_audio_image);
				viewHolder.tv_audio_name = (TextView) convertView.findViewById(R.id.tv_audio_name);
				// The program name goes into the view with the duration id.
				viewHolder.tv_programname = (TextView) convertView.findViewById(R.id.tv_audio_duration);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ListenHistoryActivity.AudioViewHolder) convertView.getTag();
			}
			DemandAudio audio = (DemandAudio) getItem(position);
			// Image choice falls back in order: the 100x100 image, then the small picture, then
			// the default drawable.
			String imageUrl = audio.getImg100_100();
			if (TextUtils.isEmpty(imageUrl)) {
				imageUrl = audio.getSmallPictureUrl();
			}
			if (TextUtils.isEmpty(imageUrl)) {
				Picasso.with(FavoriteActivity.this).load(R.drawable.ic_mini_player_default_image)
						.into(viewHolder.iv_history_audio_image);
			} else {
				Picasso.with(FavoriteActivity.this).load(imageUrl)
						.placeholder(R.drawable.ic_mini_player_default_image)
						.error(R.drawable.ic_mini_player_default_image).into(viewHolder.iv_history_audio_image);
			}
			viewHolder.tv_audio_name.setText(audio.getTitle());
			viewHolder.tv_programname.setText(audio.getProgramName());
			setCheckBoxStatus(viewHolder, audio);
			return convertView;
		}

		private void setCheckBoxStatus(ListenHistoryActivity.AudioViewHolder viewHolder, final DemandAudio audio) {
			// The listener is set again on every bind because a recycled row may now show a
			// different audio.
			if (edit) {
				viewHolder.cb_select.setVisibility(View.VISIBLE);
				viewHolder.cb_select.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CustomCheckBox checkBox = (CustomCheckBox) v;
						// The box's checked state decides whether the audio is added or removed.
						// The contains checks keep out duplicates and skip removing absent items.
						if (checkBox.isChecked()) {
							if (!selectAudios.contains(audio)) {
								selectAudios.add(audio);
								setDeleteNum(selectAudios.size());
							}
							// Once the selection equals the full list, doSelectall rebuilds it in
							// list order and shows the select-all UI.
							if (isAllselected()) {
								doSelectall();
							}
						} else {
							if (selectAudios.contains(audio)) {
								selectAudios.remove(audio);
								setDeleteNum(selectAudios.size());
							}
						}
					}
				});
				// Set from the selection on every bind so a recycled row does not keep the
				// previous audio's check state.
				viewHolder.cb_select.setChecked(selectAudios.contains(audio));
			} else {
				viewHolder.cb_select.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past getCount are the footer row and are ignored.
		if (mAdapter != null && position < mAdapter.getCount()) {
			DemandAudio audio = (DemandAudio) mAdapter.getItem(position);
			if (audio != null) {
				// In edit mode a tap toggles the selection like the checkbox does, but the
				// select-all UI is not updated here.
				if (mAdapter.isEdit()) {
					boolean isChecked = selectAudios.contains(audio);
					if (isChecked) {
						selectAudios.remove(audio);
					} else {
						selectAudios.add(audio);
					}
					setDeleteNum(selectAudios.size());
					mAdapter.notifyDataSetChanged();
				} else {
					// Plays the whole favorites list, starting at the tapped item. indexOf uses
					// equals and returns the first match.
					ArrayList<Audio> audioList = new ArrayList<Audio>(favoriteList);
					PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, favoriteList.indexOf(audio));
					// Fixed values recorded with this playback.
					final RecordV mRecordV = new RecordV();
					mRecordV.setPtype("ra");
					mRecordV.setType("other");
					mRecordV.setVid1("other");
					mRecordV.setVid2("love");
					mRecordV.setVid3(String.valueOf(audio.getProgramId()));
					onPlayClick(playList, true, false,mRecordV);
				}
			}
		}
	}

	@Override
	public void updatePlayStatus(int status) {
		super.updatePlayStatus(status);
		// Rows are redrawn whenever the play status changes.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
