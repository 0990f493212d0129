/*
 * Lists subscribed programs in one of two modes, chosen by the "from" intent extra. When it is 1,
 * the list of the user named by the "userId" extra is fetched over the network and parsed into
 * Program objects; otherwise the signed-in user's subscriptions are read locally through
 * SubscribeAction. The list feeds SubscribeListAdapter, and in the local mode an edit mode lets
 * the user tick programs into selectPrograms, which the adapter's check boxes, onItemClick and the
 * select-all and delete hooks all read and change. Two broadcast receivers registered in onCreate
 * are unregistered in onDestroy, where pending requests tagged TAG are also cancelled. Tapping a
 * row outside edit mode opens its program detail with a tracking record.
 */
package com.tortemex.fhdt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.useraction.DynamicAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.view.CustomCheckBox;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.quanqi.circularprogress.CircularProgressView;

public class SubscribeActivity extends MiniPlayBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Tag attached to the subscription request in getSubscribe and used in onDestroy to cancel it.
	 */
	private static final String TAG = "tag";
	private TextView edit_btn;

	private ListView mListView;
	private List<Program> subscribeList;
	private SubscribeListAdapter mAdapter;
	private CircularProgressView loading;
	private View subscribe_empty;
	private View foot;

	/**
	 * Listens for "action_reload_subscribe"; readProgramReceiver below listens for "read_program".
	 */
	private BaseActivity.ReLoadUserActionReceiver receiver;
	private ReadProgramReceiver readProgramReceiver;

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics library can measure time spent on this
		// screen.
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		// Both receivers are registered here and must be unregistered in onDestroy, the only place
		// that does it.
		receiver = new BaseActivity.ReLoadUserActionReceiver();
		IntentFilter filter = new IntentFilter("action_reload_subscribe");
		registerReceiver(receiver, filter);

		readProgramReceiver = new ReadProgramReceiver();
		IntentFilter filter1 = new IntentFilter(
				"read_program");
		registerReceiver(readProgramReceiver, filter1);
		setContentView(R.layout.activity_subscribe);
		// findView must run before loadSubscribe, which uses mListView and loading.
		findView();
		loadSubscribe();
	}

	private void initActionBar() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_edit, null);
        initTopBar(view);
		TextView title = (TextView) view.findViewById(R.id.actionbar_title);
		title.setText(R.string.title_subscribe);
		this.findViewById(R.id.actionbar_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SubscribeActivity.this.finish();
					}
				});
		edit_btn = (TextView) view.findViewById(R.id.actionbar_edit);
		edit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mAdapter is set in loadSubscribe and nulled in onDestroy; while it exists, the
				// button toggles between the two edit states.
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

	/**
	 * Programs ticked in edit mode. It is shared by the adapter's check boxes, onItemClick,
	 * doSelectall, doDeSelectall and doDelete, and is emptied whenever edit mode is switched.
	 */
	private List<Program> selectPrograms = new ArrayList<Program>();

	/**
	 * Entering or leaving edit mode always starts with an empty selection and a delete count of 0.
	 * The adapter flag is set before notifyDataSetChanged so the rebind shows or hides the check
	 * boxes.
	 */
	private void changeEditMode(boolean edit) {
		if (edit) {
			edit_btn.setText(R.string.cancel);
		} else {
			edit_btn.setText(R.string.edit);
		}
		selectPrograms.clear();
		setDeleteNum(0);
		showEditModeUi(edit);
		mAdapter.setEdit(edit);
		mAdapter.notifyDataSetChanged();
	}

	private void findView() {
		foot = getLayoutInflater().inflate(R.layout.empty_foot, null);
		mListView = (ListView) findViewById(R.id.lv_favListView);
		loading = (CircularProgressView) findViewById(R.id.loading);
		mListView.setFooterDividersEnabled(false);
		mListView.setOnItemClickListener(this);
		// The footer row sits after the last program, at position subscribeList.size(), which is
		// why onItemClick bounds the position.
		mListView.addFooterView(foot);
		setScrollHideMiniPlayer(mListView, null, -(int) getResources().getDimension(R.dimen.default_indicator_height));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the request made in getSubscribe if it is still pending.
		FMApplication.getAppContext().cancelPendingRequests(TAG);
		unregisterReceiver(receiver);
		unregisterReceiver(readProgramReceiver);
		subscribeList = null;
		mListView = null;
		mAdapter = null;
		foot = null;
	}

	@Override
	protected void loadSubscribe() {
		subscribe_empty = findViewById(R.id.subscribe_empty);
		Intent it = getIntent();
		// For another user's list, the spinner shows until getSubscribe answers, the edit button
		// is hidden so nothing can be deleted, and the empty texts switch to a message about that
		// user. subscribeList is left as it is, so on a first load the adapter starts empty, since
		// getCount returns 0 for null.
		if (it.getIntExtra("from", 0) == 1) {
			loading.setVisibility(View.VISIBLE);
			subscribe_empty.setVisibility(View.GONE);
			edit_btn.setVisibility(View.GONE);
			getSubscribe(it.getStringExtra("userId"));

			TextView view = (TextView) findViewById(R.id.fragment_download_empty_top);
			TextView bottom = (TextView) findViewById(R.id.fragment_download_empty_bottom);
			bottom.setVisibility(View.GONE);
			view.setText("TA尚未订阅任何专辑");
		} else {
			subscribeList = SubscribeAction.getSubscribePrograms(AccountHelper
					.getUserId());
			if (subscribeList != null && subscribeList.size() > 0) {
				subscribe_empty.setVisibility(View.GONE);
				// A non-empty local list counts as seen: the current time in seconds is stored as
				// the new update time and the update flag is cleared.
				SubscribeAction.setSubscribeNewUpdateTime(System
						.currentTimeMillis() / 1000);
				SubscribeAction.putSubscribeUpdate(false);
			} else {
				subscribe_empty.setVisibility(View.VISIBLE);
			}
		}
		// The adapter is created here on the first call. That is before the Volley reply can be
		// delivered to parseJson, which uses mAdapter without a null check.
		if (mAdapter == null) {
			mAdapter = new SubscribeListAdapter(subscribeList);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setSubscribeList(subscribeList);
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Reads the "data" field of the reply as a JSON array of Program. A parse failure only logs,
	 * leaves tempList null and shows the empty view. New items are appended to subscribeList, so a
	 * second reply adds to the first instead of replacing it.
	 */
	private void parseJson(String json) {
		ArrayList<Program> tempList = null;
		try {
			JSONObject object = new JSONObject(json);
			Type type = new TypeToken<ArrayList<Program>>() {
			}.getType();
			tempList = JsonTool.parseArrayList(object.get(
					"data").toString(), type);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (tempList != null && tempList.size() > 0) {
			subscribe_empty.setVisibility(View.GONE);
			if (subscribeList == null) {
				subscribeList = new ArrayList<Program>();
				subscribeList.addAll(tempList);
			} else {
				subscribeList.addAll(tempList);
			}
		} else {
			subscribe_empty.setVisibility(View.VISIBLE);
		}
		mAdapter.setSubscribeList(subscribeList);
		mAdapter.notifyDataSetChanged();

	}

	private void getSubscribe(String targetId) {
		Response.Listener<String> successListener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				loading.setVisibility(View.GONE);
				// An empty body or an unparsable base response leaves the screen as it is with no
				// empty view; only a parsed response with a failure code shows it.
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool
							.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						if (RequestTool.httpResponseSuccess(code)) {
							parseJson(response);
						} else {
							subscribe_empty.setVisibility(View.VISIBLE);
						}
					}
				}
			}

		};

		// The error callback only hides the spinner; the user id sent comes from the intent extra.
		RequestTool.getSubscribe(successListener, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				loading.setVisibility(View.GONE);
			}
		}, TAG, getIntent().getStringExtra("userId"));
	}

	/**
	 * Binds programs to rows. It holds its own reference to the list, so setSubscribeList is
	 * called whenever the activity replaces or fills its list.
	 */
	private class SubscribeListAdapter extends BaseAdapter {

		private List<Program> subscribeList;
		private LayoutInflater inflater;
		private boolean edit;

		public boolean isEdit() {
			return edit;
		}

		public void setEdit(boolean edit) {
			this.edit = edit;
		}

		public SubscribeListAdapter(List<Program> subscribeList) {
			this.subscribeList = subscribeList;
			inflater = (LayoutInflater) FMApplication.getAppContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setSubscribeList(List<Program> subscribeList) {
			this.subscribeList = subscribeList;
		}

		@Override
		public int getCount() {
			return (subscribeList != null ? subscribeList.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return (subscribeList != null ? subscribeList.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the view tag, so the view lookups run once
			// per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_subscribe_item, parent, false);
				holder = new ViewHolder();
				holder.iv_programlogo = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.cb_select = (CustomCheckBox) convertView
						.findViewById(R.id.cb_select);
				holder.tv_programname = (TextView) convertView
						.findViewById(R.id.programname);
				holder.tv_subscribe_num_show = (TextView) convertView
						.findViewById(R.id.subscribenumber);
				holder.tv_unread = (TextView) convertView
						.findViewById(R.id.tv_unread);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Program program = (Program) getItem(position);

			// The unread count is read from SubscribeAction on every bind, which is why
			// ReadProgramReceiver only needs to redraw.
			int updateCount = SubscribeAction
					.getProgramUpdateCount(program.getId());
			if (updateCount > 0) {
				holder.tv_unread.setVisibility(View.VISIBLE);
				holder.tv_unread.setText(String.valueOf(updateCount));
			} else {
				holder.tv_unread.setVisibility(View.INVISIBLE);
			}

			// The image falls back from the 100x100 url to the program logo, and then to the
			// bundled default image when both are empty.
			String imageUrl = program.getImg100_100();
			if (TextUtils.isEmpty(imageUrl))
				imageUrl = program.getProgramLogo();
			if (TextUtils.isEmpty(imageUrl)) {
				Picasso.with(FMApplication.getAppContext())
						.load(R.drawable.ic_mini_player_default_image).into(holder.iv_programlogo);
			} else {
				Picasso.with(FMApplication.getAppContext())
						.load(imageUrl)
						.placeholder(
								R.drawable.ic_mini_player_default_image)
						.error(R.drawable.ic_mini_player_default_image)
						.into(holder.iv_programlogo);
			}
			holder.tv_programname.setText(program.getProgramName());

			int programid = program.getId();
			String subTitle = "";
			// The subtitle is the title of the first entry in the program's update audio list, or
			// empty when there is none.
			List<DemandAudio> programUpdateAudio = DynamicAction
					.getProgramUpdateAudio(programid);
			if (programUpdateAudio != null && programUpdateAudio.size() > 0) {
				DemandAudio demandAudio = programUpdateAudio.get(0);
				if (demandAudio != null)
					subTitle = demandAudio.getTitle();
			}

			// For another user's list, the second line shows the resource title instead of the
			// latest update.
			if (getIntent().getIntExtra("from", 0) == 1) {
				holder.tv_subscribe_num_show.setText(program
						.getResourceTitle());
			} else {
				holder.tv_subscribe_num_show.setText(subTitle);
			}

			setCheckBoxStatus(holder, program);
			return convertView;
		}

		/**
		 * The listener is set again on every bind because a recycled check box may now show a
		 * different program; setChecked then restores the tick from selectPrograms.
		 */
		private void setCheckBoxStatus(final ViewHolder holder,
				final Program program) {
			if (edit) {
				holder.cb_select.setVisibility(View.VISIBLE);
				holder.cb_select.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CustomCheckBox cb = (CustomCheckBox) v;
						if (cb.isChecked()) {
							if (!selectPrograms.contains(program)) {
								selectPrograms.add(program);
								setDeleteNum(selectPrograms.size());
							}
							// When a tick completes the selection, doSelectall refills it and
							// switches the base class to its select-all state.
							if (isAllselected()) {
								doSelectall();
							}
						} else {
							if (selectPrograms.contains(program)) {
								selectPrograms.remove(program);
								setDeleteNum(selectPrograms.size());
							}
						}
					}
				});
				holder.cb_select.setChecked(selectPrograms.contains(program));
			} else {
				holder.cb_select.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uses List.equals, so it is true only when both lists hold equal elements in the same order;
	 * a null subscribeList gives false.
	 */
	private boolean isAllselected() {
		return selectPrograms.equals(subscribeList);
	}

	static class ViewHolder {
		TextView tv_programname;
		TextView tv_subscribe_num_show;
		TextView tv_unread;
		ImageView iv_programlogo;
		CustomCheckBox cb_select;
	}

	/**
	 * Runs on "read_program"; the redraw rereads the unread counts in getView.
	 */
	private class ReadProgramReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void doDelete() {
		// An empty selection does nothing. Otherwise the chosen programs are deleted through
		// SubscribeAction and edit mode is left, which clears the selection.
		if (selectPrograms.size() > 0) {
			SubscribeAction.batchDeleteSubscribe(selectPrograms);
			changeEditMode(false);
		}
	}

	@Override
	protected void doSelectall() {
		// Replaces the selection rather than merging into it, so repeated calls cannot add
		// duplicates; with no list loaded nothing changes.
		if (subscribeList != null) {
			selectPrograms.clear();
			selectPrograms.addAll(subscribeList);
			setDeleteNum(subscribeList.size());
			mAdapter.notifyDataSetChanged();
			showSelectallUi();
		}
	}

	@Override
	protected void doDeSelectall() {
		selectPrograms.clear();
		setDeleteNum(0);
		mAdapter.notifyDataSetChanged();
		showDeSelectallUi();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rejects taps on the footer: with three programs the footer is at position 3, which fails
		// position < 3.
		if (mAdapter != null && subscribeList != null
				&& subscribeList.size() != 0 && position < subscribeList.size()) {
			if (subscribeList != null && subscribeList.size() > 0) {
				final Program program = subscribeList.get(position);
				if (program != null) {
					// In edit mode a tap toggles the row's selection, like its check box.
					// Otherwise it opens the detail screen, passing a RecordV with fixed tracking
					// values and the program id.
					if (mAdapter.isEdit()) {
						boolean check = selectPrograms.contains(program);
						if (check) {
							selectPrograms.remove(program);
						} else {
							selectPrograms.add(program);
						}
						setDeleteNum(selectPrograms.size());
						mAdapter.notifyDataSetChanged();
					} else {
						RecordV recordV = new RecordV();
						recordV.setPtype("ra");
						recordV.setType("other");
						recordV.setVid1("other");
						recordV.setVid2("sub");
						recordV.setVid3(String.valueOf(program.getId()));
						getProgramDetail(program.getId(), recordV);
					}
				}
			}
		}
	}

}
