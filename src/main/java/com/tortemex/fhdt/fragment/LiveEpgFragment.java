/*
 * Shows the program schedule for one TV channel, whose id arrives through the fragment arguments.
 * Each time the view is created, a tagged network request fetches the channel info; its "tvepg"
 * array is parsed into LiveEpg items and bound through EpgListAdapter, which places a title row
 * above them. After binding, a posted task scrolls the list so the item marked as playing sits
 * near the middle of the visible rows. Requests still pending when the fragment is destroyed are
 * cancelled by their tag.
 */
package com.tortemex.fhdt.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.LiveEpg;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdthy.R;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LiveEpgFragment extends Fragment {

	private static final String TAG_LIVE_EPG_FRAGMENT = "tag_live_epg_fragment";
	private ListView epgListView;
	private ArrayList<LiveEpg> epgList;
	private String tvid;

	/**
	 * Stores the channel id under "tvid", which onCreate reads back, so the id survives fragment
	 * re-creation.
	 */
	public static LiveEpgFragment getInstance(String tvid) {
		LiveEpgFragment fragment = new LiveEpgFragment();
		Bundle bundle = new Bundle();
		bundle.putString("tvid", tvid);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (null != bundle) {
			tvid = bundle.getString("tvid");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_live_audio_epg, null);
		epgListView = (ListView) view.findViewById(R.id.epglist);
		// The schedule is requested every time the view is created, not just once per fragment.
		getLiveDeskEPG();
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses the same tag that getLiveDeskEPG passes to the request, so only this fragment's
		// pending calls are dropped.
		FMApplication.getAppContext().cancelPendingRequests(TAG_LIVE_EPG_FRAGMENT);
	}

	/**
	 * No error listener is given. On a token-refresh code the request is retried only after a
	 * successful refresh, and other failures leave the list empty.
	 */
	private void getLiveDeskEPG() {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				FMHttpResponse fr = RequestTool.parseBaseHttpResponse(response);
				if (null != fr) {
					if (RequestTool.httpResponseSuccess(fr.getCode())) {
						Type type = new TypeToken<ArrayList<LiveEpg>>() {
						}.getType();
						epgList = JsonTool.parseArrayList(fr.getData().getAsJsonObject().get("tvepg").toString(), type);
						EpgListAdapter adapter = new EpgListAdapter(epgList);
						epgListView.setAdapter(adapter);
						// Posted so that the list has been laid out with the new adapter before
						// getIndex reads its visible positions.
						epgListView.post(new Runnable() {
							@Override
							public void run() {
								int index = getIndex();
								epgListView.setSelection(index);
							}
						});
					} else if (RequestTool.shouldRefreshToken(fr.getCode())) {
						RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									getLiveDeskEPG();
								}
							}
						});
					}
				}
			}
		};
		RequestTool.getTvInfo(listener, null, TAG_LIVE_EPG_FRAGMENT, tvid);
	}

	/**
	 * Returns 0 while nothing is laid out (last visible is -1). Otherwise it finds the first entry
	 * whose playing flag is "1" (index 0 if none), selects it to measure how many rows fit, and
	 * backs off by half that span. Example: position 10 with visible rows 10 to 18 gives half 4,
	 * so the result is Math.round(6.5) = 7.
	 */
	private int getIndex() {
		int index = 0, position = 0;
		if (epgListView.getLastVisiblePosition() == -1) {
			return index;
		} else {
			if (null != epgList && epgList.size() > 0) {
				for (LiveEpg epg : epgList) {
					if ("1".equals(epg.getPlaying())) {
						position = epgList.indexOf(epg);
						break;
					}
				}
			}
			epgListView.setSelection(position);

			int first = epgListView.getFirstVisiblePosition();
			int last = epgListView.getLastVisiblePosition();
			int halfVisibleItems = (last - first) / 2;
			index = position < halfVisibleItems ? 0 : (int) Math.round(position - halfVisibleItems + 0.5);
		}
		return index;
	}

	class EpgListAdapter extends BaseAdapter {

		private ArrayList<LiveEpg> epgList;
		private LayoutInflater inflater;

		public EpgListAdapter(ArrayList<LiveEpg> epgList) {
			this.epgList = epgList;
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// One extra row for the title at position 0, so even a null list shows the title.
			return epgList != null ? epgList.size() + 1 : 1;
		}

		@Override
		public Object getItem(int position) {
			// Row positions are one ahead of list indexes because of the title row.
			return position == 0 || epgList == null ? null : epgList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_epg_item, null);
			}
			// The row layout's root must be a TextView for this cast to work.
			TextView textView = (TextView) convertView;
			if (position == 0) {
				textView.setText(R.string.epg_list);
				textView.setTextColor(Color.parseColor("#333333"));
			} else {
				LiveEpg epg = (LiveEpg) getItem(position);
				textView.setText((epg.getBeginTime() + "-" + epg.getEndTime()) + "  " + epg.getPname());
				// The entry flagged as playing is drawn in red and all others in the default dark
				// grey; setting both colors keeps recycled rows from carrying the wrong color.
				if ("1".equals(epg.getPlaying())) {
					textView.setTextColor(Color.parseColor("#e84842"));
				} else {
					textView.setTextColor(Color.parseColor("#333333"));
				}
			}
			return convertView;
		}
	}
}
