/*
 * Shows the downloads still in progress as a list, with a bar above it that starts or pauses all
 * of them at once. Tapping a row pauses or resumes that download, or, in edit mode, picks the row
 * for deletion. The list mAudios is refilled from DownloadManager by allUpdate, or one entry is
 * swapped by update(id), and both the inner adapter and the click handlers read it, while
 * mSelectAudios holds the picked entries. The host activity is cast to IndicatorListener,
 * MiniPlayBaseActivity and DownloadActivity, so it must be all three. Deletion runs in DeleteTask,
 * which reloads the list afterwards.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.DownloadActivity;
import com.tortemex.fhdt.activity.IndicatorListener;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.adapter.MyBaseAdapter;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.model.DownloadAudio;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.view.CustomCheckBox;
import com.tortemex.fhdt.view.ScrollHideListView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DownloadingFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach from the host activity and cleared in onDetach; onViewCreated reads its
	 * indicator view.
	 */
	private IndicatorListener mListener;

	private ScrollHideListView mListView;
	private DownloadingAdapter mAdapter;
	private LinearLayout mAllPause;
	private ImageView mAllPauseImage;
	private TextView mAllPauseTextView;

	/**
	 * True while in edit mode; taps then toggle selection instead of pausing or resuming a
	 * download.
	 */
	private boolean isEdit = false;

	private ArrayList<DownloadAudio> mAudios;
	/**
	 * Entries picked for deletion; every edit-mode change empties it, and its size drives the
	 * delete count and the select-all look shown by the activity.
	 */
	private ArrayList<DownloadAudio> mSelectAudios;
	
	public static final String STATE_PAUSE = "state_pause";
	public static final String STATE_START = "state_start";
	/**
	 * Which action the top bar offers. In STATE_PAUSE a click resumes every download; in
	 * STATE_START a click pauses them all. getState recomputes it from the list, while onClick
	 * flips it directly.
	 */
	private String state = STATE_PAUSE;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that is not an IndicatorListener fails here at attach time, with a message
			// naming the activity.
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
		// Both lists must exist before onCreateView, because the adapter built there is handed
		// mAudios and allUpdate then fills it.
		mAudios = new ArrayList<DownloadAudio>();
		mSelectAudios = new ArrayList<DownloadAudio>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_downloading, container, false);
		mListView = (ScrollHideListView) v.findViewById(R.id.downloading_listview);
		mAllPause = (LinearLayout) v.findViewById(R.id.downloading_top_lay);
		mAllPause.setOnClickListener(this);
		mAllPauseImage = (ImageView) v.findViewById(R.id.downloading_iv);
		mAllPauseTextView = (TextView) v.findViewById(R.id.downloading_tv);
		// The adapter must exist before allUpdate below, which calls notifyDataSetChanged, and
		// the pause-all views must already be found before allUpdate sets their state.
		mAdapter = new DownloadingAdapter(getActivity());
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// The inflated empty-state view is added as a header, so every row position in the
		// ListView is one past its index in mAudios.
		mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_downloading_empty, null));
		allUpdate();
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		int headerHeight = getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
		int indicatorHeight = QuickReturnUtils.dp2px(getActivity(), 3);
		// The slide offset is minus the indicator height plus 3dp, leaving a 3dp strip; for
		// example, a 48px height at density 2 gives -48 + 6 = -42 pixels.
		int headerTranslation = -headerHeight + indicatorHeight;
		((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(mListView, mListener.getIndicator(), mAllPause, headerTranslation);
	}
	
	/**
	 * The bar shows the action a click will perform, the opposite of the current state: paused
	 * shows the start-all icon and text, and started shows pause-all.
	 */
	private void initPauseImage(){
		if(state.equals(STATE_PAUSE)){
			mAllPauseImage.setImageResource(R.drawable.all_start);
			mAllPauseTextView.setText(R.string.all_start);
		}else{
			mAllPauseImage.setImageResource(R.drawable.all_pause);
			mAllPauseTextView.setText(R.string.all_pause);
		}
	}

	/**
	 * Recomputes state from the list's status codes and returns it. With no downloads it also
	 * hides the bar and falls back to STATE_PAUSE. Only codes 0 and 1 count as started, so a list
	 * whose items are all at 2 or 4 yields STATE_PAUSE.
	 */
	private String getState() {
		if (mAudios == null || mAudios.size() == 0) {
			mAllPause.setVisibility(View.INVISIBLE);
			state = STATE_PAUSE;
			return state;
		}
		// any pending or running download means the list is in the started state
		for (DownloadAudio downloadAudio : mAudios) {
			int status = DownloadManager.getInstance().translateStatus(downloadAudio.status);
			if (status == 0 || status == 1) {
				state = STATE_START;
				return state;
			}
		}
		state = STATE_PAUSE;
		return state;
	}
	
	/**
	 * Empties the selection, reports the deselected look and a count of zero to the activity, and
	 * redraws the rows so their check boxes clear.
	 */
	public void doDeSelectall() {
		mSelectAudios.clear();
		showSelectUi();
		showDeleteNum(mSelectAudios.size());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Selects every listed download; with three entries the count becomes 3 and showSelectUi
	 * switches to the select-all look, while an empty list stays deselected.
	 */
	public void doSelectall() {
		mSelectAudios.clear();
		mSelectAudios.addAll(mAudios);
		showSelectUi();
		showDeleteNum(mSelectAudios.size());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Any mode change clears the selection first, so entering or leaving edit mode starts with
	 * nothing picked; the adapter redraws only if its own flag changes.
	 */
	public void doEdit(boolean isEdit) {
		mSelectAudios.clear();
		this.isEdit = isEdit;
		showSelectUi();
		showDeleteNum(mSelectAudios.size());
		mAdapter.setEdit(isEdit);
	}

	/**
	 * Collects the _id of each selected entry and removes them off the main thread; with nothing
	 * selected, no task starts.
	 */
	public void doDelete() {
		if (mSelectAudios.size() != 0) {
			long[] ids = new long[mSelectAudios.size()];
			for (int i = 0; i < mSelectAudios.size(); i++) {
				ids[i] = mSelectAudios.get(i)._id;
			}
			new DeleteTask(ids).execute();
		}
	}

	/**
	 * Select-all is reported only for a non-empty list with every entry selected; an empty list
	 * counts as deselected even though both sizes are zero.
	 */
	private void showSelectUi() {
		if (mAudios.size() == 0) {
			showDeSelectallUi();
		} else if (mSelectAudios.size() == mAudios.size()) {
			showSelectallUi();
		} else {
			showDeSelectallUi();
		}
	}

	/**
	 * This and the next two helpers cast the host to DownloadActivity, which supplies the
	 * select-all look and the delete count.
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

	@Override
	public void onClick(View v) {
		// The id array covers every listed download whatever its status, so one click on the bar
		// pauses or resumes all of them.
		long[] ids = new long[mAudios.size()];
		for (int i = 0; i < mAudios.size(); i++) {
			DownloadAudio audio = mAudios.get(i);
			ids[i] = audio._id;
		}
		switch (v.getId()) {
		case R.id.downloading_top_lay:
			if(state.equals(STATE_PAUSE)){
				DownloadManager.resumeDownload(getActivity(),ids );
				// The state and the bar flip at once, without waiting for new statuses; the next
				// allUpdate recomputes state from the list.
				state = STATE_START;
			}else{
				DownloadManager.pauseDownload(getActivity(), ids);
				state = STATE_PAUSE;
			}
			initPauseImage();
			
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the entry whose _id matches with a fresh copy fetched from DownloadManager, keeping
	 * its position. An unknown id leaves the list unchanged, but the rows are still redrawn.
	 */
	public void update(long id) {
		if (mAudios != null) {
			DownloadAudio downloadAudio = DownloadManager.getDownloadingAudio(id);
			int result = -1;
			for (int i = 0; i < mAudios.size(); i++) {
				DownloadAudio audio = mAudios.get(i);
				if (audio._id == id) {
					result = i;
					break;
				}
			}
			if (result != -1) {
				synchronized (mAudios) {
					mAudios.remove(result);
					mAudios.add(result, downloadAudio);
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	public void allUpdate() {
		// The fetch runs outside the lock; only the clear, refill and redraw synchronize on
		// mAudios, the same lock update takes when swapping one entry.
		ArrayList<DownloadAudio> temp = DownloadManager.getDownloadingAudio();
		synchronized (mAudios) {
			mAudios.clear();
			mAudios.addAll(temp);
			mAdapter.notifyDataSetChanged();
		}
		if (mAudios.size() == 0) {
			mAllPause.setVisibility(View.INVISIBLE);
		} else {
			mAllPause.setVisibility(View.VISIBLE);
		}
		// getState sets the state field, which initPauseImage then draws; its return value is not
		// needed here.
		getState();
		initPauseImage();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position 0 is the header view
		if (mAudios == null || mAudios.size() == 0 || position < 1 || position > mAudios.size()) {
			return;
		}
		// Row position 3, for example, maps to mAudios.get(2).
		DownloadAudio downloadAudio = mAudios.get(position - 1);
		if (isEdit) {
			// In edit mode a tap toggles the row in the selection, then refreshes the activity's
			// select-all look and count.
			boolean checked = mSelectAudios.contains(downloadAudio);
			if (checked) {
				mSelectAudios.remove(downloadAudio);
			} else {
				mSelectAudios.add(downloadAudio);
			}
			showSelectUi();
			showDeleteNum(mSelectAudios.size());
			mAdapter.notifyDataSetChanged();
		} else {
			// Outside edit mode, codes 0 and 1 are paused and codes 2 and 4 resumed, each logging
			// an analytics event; any other code only redraws.
			int status = DownloadManager.getInstance().translateStatus(downloadAudio.status);
			switch (status) {
			case 0:
				UmengProxy.onEvent("download_pause");
				DownloadManager.pauseDownload(getActivity(), downloadAudio._id);
				break;
			case 1:
				UmengProxy.onEvent("download_pause");
				DownloadManager.pauseDownload(getActivity(), downloadAudio._id);
				break;
			case 2:
				UmengProxy.onEvent("download_continue");
				DownloadManager.resumeDownload(getActivity(), downloadAudio._id);
				break;
			case 4:
				UmengProxy.onEvent("download_continue");
				DownloadManager.resumeDownload(getActivity(), downloadAudio._id);
				break;
			default:
				break;
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds one row per entry of mAudios, taking check marks from mSelectAudios and check-box
	 * visibility from its own isEdit flag.
	 */
	public class DownloadingAdapter extends MyBaseAdapter<DownloadAudio> {

		private Context mContext;

		private boolean isEdit = false;

		public DownloadingAdapter(Context context) {
			// Hands the fragment's mAudios to the base adapter, so the list must already exist
			// from onCreate.
			super(mAudios, context);
			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// The child views are looked up once per inflated row and kept as the tag, so recycled
			// rows skip findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_downloading, null);
				vh = new ViewHolder();
				vh.iv = (ImageView) convertView.findViewById(R.id.adapter_downloading_iv);
				vh.title = (TextView) convertView.findViewById(R.id.adapter_downloading_name);
				vh.toast = (TextView) convertView.findViewById(R.id.adapter_downloading_toast);
				vh.progress = (ProgressBar) convertView.findViewById(R.id.pb_upload_progress);
				vh.tvProgress = (TextView) convertView.findViewById(R.id.adapter_downloading_tv_progress);
				vh.cb = (CustomCheckBox) convertView.findViewById(R.id.adapter_downloading_cb);
				vh.cbLay = convertView.findViewById(R.id.adapter_downloading_cb_lay);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			final DownloadAudio downloadAudio = (DownloadAudio) getItem(position);
			if (downloadAudio != null) {
				if (!TextUtils.isEmpty(downloadAudio.logo)) {
					Picasso.with(mContext).load(downloadAudio.logo).into(vh.iv);
				} else {
					Picasso.with(mContext).load(R.drawable.ic_mini_player_default_image).into(vh.iv);
				}
				vh.title.setText(downloadAudio.title);

				vh.progress.setMax(100);
				// A totalByte of -1 shows an empty bar and the text 0B. Otherwise the bar shows
				// the whole-number percent; for example, 512 of 2048 bytes gives 512 * 100 / 2048
				// = 25.
				if (downloadAudio.totalByte == -1) {
					vh.progress.setProgress(0);
					vh.tvProgress.setText("0B");
				} else {
					try {
						long progress = downloadAudio.currentByte * 100 / downloadAudio.totalByte;
						vh.progress.setProgress((int) progress);
						vh.tvProgress.setText(formatSizeMb(downloadAudio.currentByte) + "/" + formatSizeMb(downloadAudio.totalByte));
					} catch (Exception e) {
						// A zero totalByte makes the division throw ArithmeticException, so the
						// bar shows empty while both sizes are still printed.
						vh.progress.setProgress(0);
						vh.tvProgress.setText(formatSizeMb(downloadAudio.currentByte) + "/" + formatSizeMb(downloadAudio.totalByte));
					}

				}

				// Code 1 hides the bar and byte text and shows the pending label in grey. Code 2
				// shows a red paused label, and code 4 shows the manager's error text. Every other
				// code is labelled as running.
				int status = DownloadManager.getInstance().translateStatus(downloadAudio.status);
				if (status == 2) {
					vh.progress.setVisibility(View.VISIBLE);
					vh.tvProgress.setVisibility(View.VISIBLE);
					vh.toast.setTextColor(Color.parseColor("#e84842"));
					vh.toast.setText(R.string.status_pause);
				} else if (status == 4) {
					vh.progress.setVisibility(View.VISIBLE);
					vh.tvProgress.setVisibility(View.VISIBLE);
					vh.toast.setTextColor(Color.parseColor("#e84842"));
					vh.toast.setText(DownloadManager.getInstance().translateError(downloadAudio.status));
				} else if (status == 1) {
					vh.progress.setVisibility(View.INVISIBLE);
					vh.tvProgress.setVisibility(View.INVISIBLE);
					vh.toast.setTextColor(Color.parseColor("#999999"));
					vh.toast.setText(R.string.status_pending);
				} else {
					vh.progress.setVisibility(View.VISIBLE);
					vh.tvProgress.setVisibility(View.VISIBLE);
					vh.toast.setTextColor(Color.parseColor("#e84842"));
					vh.toast.setText(R.string.status_running);
				}

				if (isEdit) {
					vh.cbLay.setVisibility(View.VISIBLE);
				} else {
					vh.cbLay.setVisibility(View.GONE);
				}
				// The check mark is reset from the selection on every bind, because a recycled row
				// keeps the state of the entry it last showed.
				if (mSelectAudios.contains(downloadAudio)) {
					vh.cb.setChecked(true);
				} else {
					vh.cb.setChecked(false);
				}
				// A new listener on each bind makes a recycled box act on the entry now shown. It
				// reads the box's checked state and adds or removes the entry to match, without
				// redrawing the list.
				vh.cb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CustomCheckBox cb = (CustomCheckBox) v;
						if (cb.isChecked()) {
							if (!mSelectAudios.contains(downloadAudio)) {
								mSelectAudios.add(downloadAudio);
							}
						} else {
							if (mSelectAudios.contains(downloadAudio)) {
								mSelectAudios.remove(downloadAudio);
							}
						}
						showSelectUi();
						showDeleteNum(mSelectAudios.size());
					}
				});
			}
			return convertView;
		}

		/**
		 * Redraws only when the flag changes.
		 */
		public void setEdit(boolean b) {
			if (isEdit != b) {
				isEdit = b;
				notifyDataSetChanged();
			}
		}
	}

	static class ViewHolder {
		public ImageView iv;
		public TextView tvProgress;
		public TextView title;
		public TextView toast;
		public ProgressBar progress;
		public CustomCheckBox cb;
		public View cbLay;
	}

	private static final long sz1MB = 1024L * 1024L;

	/**
	 * Formats a byte count in units of 1024 * 1024 with two decimals. Three decimal digits are
	 * built by long division of the remainder, then rounded half-up. For 1572864 bytes the
	 * remainder is 524288, giving digits 5, 0 and 0, so "1.500" becomes 1.50MB; zero gives 0.00MB.
	 * Negative sizes come back as the bare number with no unit.
	 */
	private static String formatSizeMb(long size) {
		if (size < 0)
			return size + "";

		long size_ = size % sz1MB;
		long size__ = size_ * 10 % sz1MB;
		long size___ = size__ * 10 % sz1MB;
		String s = (size / sz1MB) + "." + (10 * size_ / sz1MB) + (10 * size__ / sz1MB) + (10 * size___ / sz1MB);

		BigDecimal bd = new BigDecimal(s).setScale(2, BigDecimal.ROUND_HALF_UP);
		return String.format("%s", bd.toString()) + "MB";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With the lists null, a DeleteTask that finishes after this point stops in onPostExecute
		// instead of reloading.
		mAudios = null;
		mSelectAudios = null;
		mListView = null;
		mAdapter = null;
		mListener = null;
		mAllPause = null;
		mAllPauseImage = null;
		mAllPauseTextView = null;
	}

	/**
	 * Shows a deleting toast, removes the given downloads in the background, then shows a success
	 * toast and reloads the list with the selection cleared.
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
			// An empty id array skips the removal, but the success toast and reload still follow.
			if (ids == null || ids.length == 0) {
				return null;
			}
			DownloadManager.remove(getActivity(), ids);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.delete_success);
			// After onDestroy the lists are null and the activity is gone.
			if (mAudios == null || mSelectAudios == null || getActivity() == null) {
				return;
			}
			// The reload drops the deleted entries; the selection, which may still hold them, is
			// then emptied and the count reset to zero.
			allUpdate();
			mSelectAudios.clear();
			showSelectUi();
			showDeleteNum(0);
		}

	}
}
