/*
 * Lists downloaded programs from DownloadManager, with an edit mode in which rows can be selected
 * and then deleted in the background. mSelectPrograms is a subset of mPrograms. After every
 * selection change, the select-all state and the delete count are pushed to the host, which must
 * be a DownloadActivity and an IndicatorListener. A header view takes list position 0, so clicked
 * positions are shifted by one. After deletion, allUpdate reloads mPrograms in place.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.DownloadActivity;
import com.tortemex.fhdt.activity.IndicatorListener;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.adapter.MyBaseAdapter;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.model.DownloadProgram;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.view.CustomCheckBox;
import com.tortemex.fhdt.view.ScrollHideListView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DownloadedFragment extends Fragment implements AdapterView.OnItemClickListener {

	private ScrollHideListView mListView;
	private DownloadedAdapter mAdapter;
	private ArrayList<DownloadProgram> mPrograms;
	private ArrayList<DownloadProgram> mSelectPrograms;
	private boolean isEdit = false;
	private RelativeLayout empty;
	private IndicatorListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails early with a clear message when the host does not implement IndicatorListener.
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
		// Loaded here, before the adapter exists, because the adapter's constructor takes this
		// same list object.
		mPrograms = DownloadManager.getDownloadProgram();
		mSelectPrograms = new ArrayList<DownloadProgram>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_downloaded, container, false);
		mListView = (ScrollHideListView) v.findViewById(R.id.downloaded_listview);
		mAdapter = new DownloadedAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		// The header fills position 0, which is why onItemClick maps position p to index p - 1.
		mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_empty, null));
		mListView.setOnItemClickListener(this);
		empty = (RelativeLayout) v.findViewById(R.id.fragment_download_empty);
		initEmptyView();
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		int headerHeight = getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
		int indicatorHeight = QuickReturnUtils.dp2px(getActivity(), 3);
		// The mini player is moved up by the header height less a 3dp indicator strip. For
		// example, a 120px header with 3dp = 9px gives -111.
		int headerTranslation = -headerHeight + indicatorHeight;
		((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(mListView, mListener.getIndicator(), headerTranslation);
	}

	/*
	 * 取消全选
	 */
	public void doDeSelectall() {
		// Clearing always shows the deselected state, because showSelectUi only shows select-all
		// when the counts match.
		mSelectPrograms.clear();
		showSelectUi();
		showDeleteNum(mSelectPrograms.size());
		mAdapter.notifyDataSetChanged();
	}

	/*
	 * 全选
	 */
	public void doSelectall() {
		mSelectPrograms.clear();
		// Clearing first keeps duplicates out, so the size check in showSelectUi stays valid.
		mSelectPrograms.addAll(mPrograms);
		showSelectUi();
		showDeleteNum(mSelectPrograms.size());
		mAdapter.notifyDataSetChanged();
	}

	/*
	 * 编辑
	 */
	public void doEdit(boolean isEdit) {
		// Entering or leaving edit mode drops any selection. setEdit only redraws when the mode
		// actually changes.
		mSelectPrograms.clear();
		this.isEdit = isEdit;
		showSelectUi();
		showDeleteNum(mSelectPrograms.size());
		mAdapter.setEdit(isEdit);
	}

	public void doDelete() {
		// Does nothing when nothing is selected. Otherwise the ids are copied in selection order
		// and passed to the task.
		if (mSelectPrograms.size() != 0) {
			long[] ids = new long[mSelectPrograms.size()];
			for (int i = 0; i < mSelectPrograms.size(); i++) {
				ids[i] = mSelectPrograms.get(i).id;
			}
			new DeleteTask(ids).execute();
		}
	}

	private void showSelectUi() {
		// Select-all state appears only when the list is non-empty and the counts match. For
		// example, 3 of 3 selected gives select-all, 2 of 3 or 0 of 0 gives deselected. Equal
		// counts mean "all" only because additions are guarded against duplicates.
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
	 * Throws ClassCastException if the host is not a DownloadActivity.
	 */
	private void showSelectallUi() {
		((DownloadActivity) getActivity()).showSelectallUi();
	}

	private void showDeSelectallUi() {
		((DownloadActivity) getActivity()).showDeSelectallUi();
	}

	private void showDeleteNum(int num) {
		((DownloadActivity) getActivity()).setDeleteNum(num);
	}

	public void allUpdate() {
		ArrayList<DownloadProgram> temp = DownloadManager.getDownloadProgram();
		// Refills the existing list so the adapter, which holds this same reference, sees the new
		// data. A new list is made only when onDestroy has nulled the field.
		if (mPrograms == null) {
			mPrograms = new ArrayList<DownloadProgram>();
		} else {
			mPrograms.clear();
		}
		mPrograms.addAll(temp);

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		initEmptyView();
	}

	private void initEmptyView() {
		// empty is null until onCreateView runs, so calls made before that are ignored.
		if (empty != null) {
			if (mPrograms.size() == 0) {
				empty.setVisibility(View.VISIBLE);
			} else {
				empty.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mPrograms == null || mPrograms.size() == 0) {
		} else {
			// Ignores the header at position 0. Positions 1 to size map to indexes 0 to size - 1.
			if (position >= 1 && position <= mPrograms.size()) {
				if (isEdit) {
					DownloadProgram audio = mPrograms.get(position - 1);
					// Each click toggles membership, then updates the host and redraws the
					// checkboxes.
					boolean checked = mSelectPrograms.contains(audio);
					if (checked) {
						mSelectPrograms.remove(audio);
					} else {
						mSelectPrograms.add(audio);
					}
					showSelectUi();
					showDeleteNum(mSelectPrograms.size());
					mAdapter.notifyDataSetChanged();
				} else {
					DownloadProgram p = mPrograms.get(position - 1);
					// Outside edit mode, a click opens the program's downloaded audio using its id
					// and name.
					ActivityHelper.toDownloadAudio(getActivity(), p.id, p.name);
				}
			}
		}
	}

	public class DownloadedAdapter extends MyBaseAdapter<DownloadProgram> {

		private boolean isEdit = false;
		private Context mContext;

		public DownloadedAdapter(Context context) {
			// Passes the fragment's mPrograms reference, so in-place changes to that list are what
			// the adapter shows.
			super(mPrograms, context);
			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				// inflater is inherited from MyBaseAdapter.
				convertView = inflater.inflate(R.layout.adapter_download_program, null);
				vh = new ViewHolder();
				vh.iv = (ImageView) convertView.findViewById(R.id.adapter_download_program_iv);
				vh.title = (TextView) convertView.findViewById(R.id.adapter_download_program_name);
				vh.num = (TextView) convertView.findViewById(R.id.adapter_download_program_num);
				vh.cb = (CustomCheckBox) convertView.findViewById(R.id.adapter_download_program_cb);
				vh.cbLay = convertView.findViewById(R.id.adapter_download_program_cb_lay);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final DownloadProgram downloadProgram = (DownloadProgram) getItem(position);

			if (!TextUtils.isEmpty(downloadProgram.logo)) {
				Picasso.with(mContext).load(downloadProgram.logo).into(vh.iv);
			} else {
				Picasso.with(mContext).load(R.drawable.ic_mini_player_default_image).into(vh.iv);
			}

			vh.title.setText(downloadProgram.name);
			vh.num.setText("已下载" + downloadProgram.num + "个节目");
			if (isEdit) {
				vh.cbLay.setVisibility(View.VISIBLE);
			} else {
				vh.cbLay.setVisibility(View.GONE);
			}

			// Checkbox state comes from the selection each time a row is bound, so recycled rows
			// never keep a stale check.
			if (mSelectPrograms.contains(downloadProgram)) {
				vh.cb.setChecked(true);
			} else {
				vh.cb.setChecked(false);
			}

			// The listener is replaced on every bind so it refers to this row's program. It reads
			// the checkbox's state at click time and only adds or removes when needed, keeping the
			// selection free of duplicates. No redraw is needed because the box shows its own
			// state.
			vh.cb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CustomCheckBox cb = (CustomCheckBox) v;
					if (cb.isChecked()) {
						if (!mSelectPrograms.contains(downloadProgram)) {
							mSelectPrograms.add(downloadProgram);
						}
					} else {
						if (mSelectPrograms.contains(downloadProgram)) {
							mSelectPrograms.remove(downloadProgram);
						}
					}

					showSelectUi();
					showDeleteNum(mSelectPrograms.size());
				}
			});

			return convertView;
		}

		public void setEdit(boolean edit) {
			if (isEdit != edit) {
				isEdit = edit;
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Started with no arguments. The ids come in through the constructor, and params is unused.
	 */
	class DeleteTask extends AsyncTask<Long, Void, Void> {

		long[] ids;

		public DeleteTask(long[] ids) {
			this.ids = ids;
		}

		@Override
		protected void onPreExecute() {
			ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.deleteing);
		}

		@Override
		protected Void doInBackground(Long... params) {
			if (ids != null && ids.length != 0) {
				// Runs on a worker thread. Note that getActivity() is read here, off the main
				// thread.
				DownloadManager.removeProgram(getActivity(), ids);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.delete_success);
			// Runs on the main thread and reloads the list before the guard below.
			allUpdate();

			// Stops before touching the host when the fragment has been destroyed (selection
			// nulled) or detached.
			if (mSelectPrograms == null || getActivity() == null) {
				return;
			}
			mSelectPrograms.clear();
			showSelectUi();
			showDeleteNum(0);
		}

	}

	static class ViewHolder {
		public ImageView iv;
		public TextView title;
		public TextView num;
		public CustomCheckBox cb;
		public View cbLay;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops references so a late DeleteTask result finds nulls and returns early.
		mPrograms = null;
		mSelectPrograms = null;
		mListView = null;
		mListener = null;
		empty = null;
		mAdapter = null;
	}

}
