/*
 * Shows a list of programs, each with an image, a name and a subscriber count, parsed from a JSON
 * string passed to setData. The adapter reads mProgramList directly, so data may arrive before or
 * after the view exists. onStart always attaches a fresh adapter, and setData attaches one itself
 * only while the fragment is resumed. clear empties the data and redraws, and onDestroy cancels
 * the application's pending requests tagged with TAG.
 */
package com.tortemex.fhdt.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.activity.ProgramListActivity;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class HotFragment extends Fragment {
	public HotFragment(){
		super();
		Log.e(TAG, "HotFragment");
	}
	/**
	 * Parses the JSON array into Program objects using a Gson TypeToken for ArrayList<Program>;
	 * when the fragment is not resumed, the new list is shown at the next onStart.
	 */
	public void setData(String data) {
		Type type = new TypeToken<ArrayList<Program>>() {
		}.getType();
		this.mProgramList = JsonTool.<Program>parseArrayList(data,
				type);
		if (isResumed()) {
			mMyAdapter = new MyAdapter(getActivity());
			mListView.setAdapter(mMyAdapter);
		}
	}

	public static String TAG = HotFragment.class.getSimpleName();
	private ListView mListView;
	private MyAdapter mMyAdapter;
	private ArrayList<Program> mProgramList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_hot, container, false);
		mListView = (ListView) v.findViewById(R.id.list);
		mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(
				R.layout.view_empty, null));
		// The offset passed to the scroll-hide helper is minus the indicator height, and the host
		// is cast to both MiniPlayBaseActivity and ProgramListActivity.
		int minusHeight = -(int) getActivity().getResources().getDimension(R.dimen.default_indicator_height);
		((MiniPlayBaseActivity)getActivity()).setScrollHideMiniPlayer(mListView, ((ProgramListActivity) getActivity()).getIndicator(),minusHeight);
		
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "HotFragment onStart");
		mMyAdapter = new MyAdapter(getActivity());
		mListView.setAdapter(mMyAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "HotFragment onResume");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "HotFragment onDestroy");
		mMyAdapter = null;
		mListView = null;
		// Cancels requests queued in the application under this fragment's TAG.
		FMApplication.getAppContext().cancelPendingRequests(TAG);
	}

	/**
	 * 删除数据
	 */
	public void clear() {
		// Nulling the list makes getCount return 0, so the redraw that follows shows an empty
		// list.
		if (mProgramList != null) {
			mProgramList.clear();
			mProgramList = null;
		}
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public MyAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, which covers the time before setData and after clear.
			return mProgramList == null ? 0 : mProgramList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Log.e("daliu","getView");
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.program_list_item,
						parent, false);
				holder.icon = (RoundedImageView) convertView
						.findViewById(R.id.icon);
				holder.programname = (TextView) convertView
						.findViewById(R.id.programname);
				holder.subscribenumber = (TextView) convertView
						.findViewById(R.id.subscribenumber);
				holder.subscribe = (TextView) convertView
						.findViewById(R.id.subscribe);
				// 获得convertView的时候就要setTag，要不然下次再获得的时候就要converView中没有考虑到null converView carsh掉
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// position is the adapter index; the header view added in onCreateView is not counted
			// here.
			final Program program = mProgramList.get(position);
			String url = program.getImg100_100();
			if (!TextUtils.isEmpty(url)) {
				Picasso.with(mContext).load(url).into(holder.icon);
			} else {
				Picasso.with(mContext).load(io.vov.vitamio.R.drawable.ic_launcher)
						.into(holder.icon);
			}
			holder.programname.setText(program.getProgramName());
			// Counts below 11000 are shown as they are. From 11000 up, the count is divided by
			// 10000 and shown with one decimal plus the R.string.wan text, so 12345 becomes 1.2
			// while 10999 stays 10999. The format follows the default locale's decimal separator.
			int num = program.getSubscribesNumShow();
			if (num < 11000) {
				holder.subscribenumber.setText(mContext.getResources()
						.getString(R.string.subscribe)
						+ " "
						+ num);
			} else {
				holder.subscribenumber.setText(mContext.getResources()
						.getString(R.string.subscribe)
						+ " "
						+ String.format("%.1f", num / 10000f)
						+ mContext.getResources().getString(R.string.wan));
			}
			holder.subscribe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			return convertView;
		}
	}

	static class ViewHolder {
		RoundedImageView icon;
		TextView programname;
		TextView subscribenumber;
		TextView subscribe;
	}
}
