/*
 * Shows a paged list of programs for one category and tag, loaded through RequestTool into a
 * LoadMoreListView. The first page loads lazily: onCreateView and setUserVisibleHint both call
 * lazyLoad, which fetches only once the view exists, the page is visible and no load has yet
 * succeeded. getProgramList sends the request, and its listeners hand successful data to
 * parseJson, which fills mProgramList, the list both adapters read. A "get" load replaces the list
 * behind a spinner, while a "more" load appends and advances mCurrentPage, which is rolled back on
 * any failure. ProgramListActivity.sType picks BookAdapter or MyAdapter, and tapping a row opens
 * one of two detail activities.
 */
package com.tortemex.fhdt.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.activity.ProgramDetailActivity;
import com.tortemex.fhdt.activity.ProgramDetailBookActivity;
import com.tortemex.fhdt.activity.ProgramListActivity;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;
import org.quanqi.circularprogress.CircularProgressView;

public class ProgramListFragment extends Fragment implements LoadMoreListView.OnLoadMoreListener {
	/**
	 * Used as the log tag and also as the request tag passed to RequestTool, which onDestroy
	 * cancels by.
	 */
	public static String TAG = "ProgramListFragment";
	private ArrayList<Program> mProgramList;
	/**
	 * Page sent to the server, starting at 1; onLoadMore increments it before a "more" request,
	 * and every failed or empty "more" reply decrements it again so the same page is asked for
	 * next time.
	 */
	private int mCurrentPage = 1;
	private String mTag;
	private String mCategoryId;
	private CircularProgressView mProgress;
	private LoadMoreListView mListView;
	private BaseAdapter mMyAdapter;
	/**
	 * Item total reported by the server for the current tag; it stays 0 until a reply is parsed,
	 * and while it is 0 onLoadMore never requests another page.
	 */
	private int totalCount = 0;
	private View foot;
	/**
	 * Passed on to the detail activity, with its vid3 set to the tapped program's id.
	 */
	private RecordV mRecordV;
	// 懒加载使用
	private boolean isPrepared;
	private boolean isVisibleToUser;
	/**
	 * Set after the first successful reply and never cleared, so later visibility changes do not
	 * reload.
	 */
	private boolean setDataComplete;

	/**
	 * Records visibility and tries a load on becoming visible; the view may not exist yet, which
	 * lazyLoad checks through isPrepared.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		this.isVisibleToUser = isVisibleToUser;
		if (isVisibleToUser) {
			onVisible();
		}
	}

	private void onVisible() {
		lazyLoad();
	}

	/**
	 * A failed first load leaves setDataComplete false, so the next time the page becomes visible
	 * it tries again.
	 */
	private void lazyLoad() {
		if (!isPrepared || !isVisibleToUser || setDataComplete) {
			return;
		}
		System.out.println("lazyLoad");
		getProgramList("get");
	}

	/**
	 * Arguments go into a Bundle so onCreate can read them back when the system recreates the
	 * fragment.
	 */
	public static ProgramListFragment newInstance(String tag, String categoryId, RecordV recordV) {
		ProgramListFragment fragment = new ProgramListFragment();
		Bundle args = new Bundle();
		args.putString("tag", tag);
		args.putString("categoryId", categoryId);
		args.putParcelable("key_recordv", recordV);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mTag = getArguments().getString("tag");
			mCategoryId = getArguments().getString("categoryId");
			mRecordV = getArguments().getParcelable("key_recordv");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "RecommandFragment onCreateView, mTag = " + mTag);
		View v = inflater.inflate(R.layout.listview_common, container, false);
		mProgress = (CircularProgressView) v.findViewById(R.id.list_progressBar);
		foot = inflater.inflate(R.layout.empty_foot, null);
		mListView = (LoadMoreListView) v.findViewById(R.id.list);
		mListView.setOnLoadMoreListener(this);
		// The empty header takes position 0, so every list position is one more than its index in
		// mProgramList.
		mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_empty, null));
		mListView.setFooterDividersEnabled(false);
		mListView.addFooterView(foot);
		// If the indicator height is 120px and 3dp converts to 6px, headerTranslation is -120 + 6
		// = -114.
		int headerHeight = getResources().getDimensionPixelSize(R.dimen.default_indicator_height);
		int indicatorHeight = QuickReturnUtils.dp2px(getActivity(), 3);
		// The host must be both a MiniPlayBaseActivity and a ProgramListActivity, or the casts
		// that follow fail; the list, indicator and offset go to setScrollHideMiniPlayer.
		int headerTranslation = -headerHeight + indicatorHeight;
		((MiniPlayBaseActivity) getActivity()).setScrollHideMiniPlayer(mListView,
				((ProgramListActivity) getActivity()).getIndicator(), headerTranslation);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header; position n maps to index n-1, so position 3 opens the
				// third program, and positions past the list size or an empty list are ignored.
				if (position != 0) {
					if (mProgramList == null || mProgramList.size() == 0 || position > mProgramList.size()) {
						return;
					}
					Program program = mProgramList.get(position - 1);
					if (program != null) {
						String programid = String.valueOf(program.getId());
						// getIsYss() equal to 1 opens ProgramDetailBookActivity and any other
						// value opens ProgramDetailActivity; both receive the id, the name and
						// mRecordV.
						if (program.getIsYss() == 1) {
							Intent intent = new Intent(getActivity(), ProgramDetailBookActivity.class);
							intent.putExtra("id", programid);
							intent.putExtra("name", String.valueOf(program.getProgramName()));
							Bundle extras = new Bundle();
							extras.putParcelable("key_recordv", mRecordV);
							mRecordV.setVid3(programid);
							intent.putExtras(extras);
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(), ProgramDetailActivity.class);
							Bundle extras = new Bundle();
							extras.putParcelable("key_recordv", mRecordV);
							mRecordV.setVid3(programid);
							intent.putExtras(extras);
							intent.putExtra("id", programid);
							intent.putExtra("name", String.valueOf(program.getProgramName()));
							startActivity(intent);
						}
					}
				}
			}
		});
		// isPrepared must be set before this lazyLoad call, which otherwise returns; this covers a
		// page that was already visible before its view was built.
		isPrepared = true;
		lazyLoad();
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "ProgramListFragment onStart, mTag = " + mTag);
		// The adapter is created once, with the same sType rule as parseJson; on a later start it
		// is reattached if the list lost it and refreshed so rows rebind with the current
		// subscription state.
		if (mMyAdapter == null) {
			if (ProgramListActivity.sType.equals("1")) {
				mMyAdapter = new BookAdapter(getActivity());
				mListView.setAdapter(mMyAdapter);
			} else {
				mMyAdapter = new MyAdapter(getActivity());
				mListView.setAdapter(mMyAdapter);
			}
		} else {
			if (mListView.getAdapter() == null) {
				mListView.setAdapter(mMyAdapter);
			}
			mMyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "ProgramListFragment onResume, mTag = " + mTag);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling requests queued under TAG before the views are nulled keeps a late reply from
		// reaching them.
		FMApplication.getAppContext().cancelPendingRequests(TAG);
		mListView = null;
		mMyAdapter = null;
		foot = null;
		if (mProgramList != null) {
			mProgramList.clear();
			mProgramList = null;
		}
		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
			mProgress = null;
		}
	}

	/**
	 * Only the initial "get" load shows the spinner, so only it swaps the spinner back for the
	 * list; "more" loads use the list footer instead.
	 */
	private void progressGone(String getType) {
		if (getType.equals("get")) {
			mProgress.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * getType is "get" for the first page, which replaces the list, or "more" for the next page,
	 * which appends; each failure path for "more" undoes the page increment and ends the load-more
	 * state so another scroll can retry.
	 */
	private void getProgramList(final String getType) {
		if (getType.equals("get")) {
			mProgress.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					// The loading footer is removed as soon as any non-empty body arrives,
					// whatever its code.
					mListView.removeFooterView();
					// 解析并处理返回接口数据
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						// setDataComplete is set on any success code, even when parseJson found no
						// items.
						if (RequestTool.httpResponseSuccess(code)) {
							// parse data
							parseJson(br.getData().toString(), getType);
							progressGone(getType);
							setDataComplete = true;
						} else if (RequestTool.shouldRefreshToken(code)) {
							RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {

								@Override
								public void onComplete(boolean success) {
									if (success) {
										getProgramList(getType);
									} else {
										if ("more".equals(getType)) {
											mCurrentPage--;
											mListView.onLoadMoreComplete();
										}
										progressGone(getType);
									}
								}
							});
						} else {
							if ("more".equals(getType)) {
								mCurrentPage--;
								mListView.onLoadMoreComplete();
							}
							progressGone(getType);
						}
					} else {
						if ("more".equals(getType)) {
							mCurrentPage--;
							mListView.onLoadMoreComplete();
						}
						progressGone(getType);
					}

				} else {
					// 返回数据为空
					if ("more".equals(getType)) {
						mCurrentPage--;
						mListView.onLoadMoreComplete();
					}
					progressGone(getType);
				}
			}
		};

		// Network errors undo the page increment for "more", remove the footer, hide the spinner
		// for "get" and show a network error toast.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if ("more".equals(getType)) {
					mCurrentPage--;
					mListView.onLoadMoreComplete();
				}
				mListView.removeFooterView();
				progressGone(getType);
				ToastTool.showNetworkError(error);
			}
		};

		// mCategoryId, the page as a string and mTag are the request parameters; TAG marks the
		// request so onDestroy can cancel it.
		RequestTool.getProgramList(listener, errorListener, TAG, mCategoryId, String.valueOf(mCurrentPage), mTag);
	}

	/**
	 * mTag must parse as an integer: 1, 2 and 3 read reList, newList and hotList with their count
	 * fields. Any other number leaves tempList null, and a non-numeric mTag throws inside the try;
	 * both count as an empty reply.
	 */
	private void parseJson(String json, String getType) {
		ArrayList<Program> tempList = null;
		try {
			JSONObject object = new JSONObject(json);
			Type type = new TypeToken<ArrayList<Program>>() {
			}.getType();
			switch (Integer.valueOf(mTag)) {
			case 1:
				totalCount = object.getInt("reListCount");
				tempList = JsonTool.parseArrayList(object.get("reList").toString(), type);
				break;
			case 2:
				totalCount = object.getInt("newListCount");
				tempList = JsonTool.parseArrayList(object.get("newList").toString(), type);
				break;
			case 3:
				totalCount = object.getInt("hotListCount");
				tempList = JsonTool.parseArrayList(object.get("hotList").toString(), type);
				break;

			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty or unparsed page leaves the list unchanged; for "more" it rolls the page back
		// and ends the load-more state.
		if (tempList == null || tempList.size() <= 0) {
			if ("more".equals(getType)) {
				mCurrentPage--;
				mListView.onLoadMoreComplete();
			}
			return;
		}
		// "get" replaces the current list and "more" appends, so 20 loaded items plus a 20-item
		// page gives 40.
		if (mProgramList == null) {
			mProgramList = new ArrayList<Program>();
			mProgramList.addAll(tempList);
		} else {
			if (!getType.equals("more")) {
				mProgramList.clear();
			}
			mProgramList.addAll(tempList);
		}
		if ("more".equals(getType)) {
			mListView.onLoadMoreComplete();
		}
		// The sType rule from onStart is repeated here so the list gets an adapter even if none
		// was set yet.
		if (ProgramListActivity.sType.equals("1")) {
			if (mMyAdapter == null) {
				mMyAdapter = new BookAdapter(getActivity());
				mListView.setAdapter(mMyAdapter);
			} else {
				mMyAdapter.notifyDataSetChanged();
			}
		} else {
			if (mMyAdapter == null) {
				mMyAdapter = new MyAdapter(getActivity());
				mListView.setAdapter(mMyAdapter);
			} else {
				mMyAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoadMore() {
		// The next page is requested only while the server total exceeds what is loaded: with
		// totalCount 45 and 40 loaded, the page increments and one request goes out; at 45 of 45,
		// or while totalCount is 0, the footer is removed and the list is marked as having nothing
		// more.
		if (totalCount != 0 && mProgramList != null && totalCount > mProgramList.size()) {
			mListView.addFooterView();
			mCurrentPage += 1;
			getProgramList("more");
		} else {
			mListView.removeFooterView();
			mListView.setNoMoreToLoad();
		}
	}

	/**
	 * Rows with an image, name, compere, details, resource count and subscribe toggle, read by
	 * index straight from the enclosing fragment's mProgramList.
	 */
	public class BookAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public BookAdapter(Context context) {
			Log.e(TAG, "BookAdapter");
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mProgramList == null ? 0 : mProgramList.size();
		}

		/**
		 * Returns null; row data is taken by index from mProgramList instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e(TAG, "BookAdapter,getView");
			ViewHolder holder;
			// Views are looked up once per inflated row and kept in its tag; recycled rows reuse
			// those references.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.specialdetail_list_item_book, parent, false);
				holder.index = ((TextView) convertView.findViewById(R.id.index));
				holder.logo = ((ImageView) convertView.findViewById(R.id.logo));
				holder.name = ((TextView) convertView.findViewById(R.id.name));
				holder.number = ((TextView) convertView.findViewById(R.id.number));
				holder.compere = ((TextView) convertView.findViewById(R.id.compere));
				holder.content = ((TextView) convertView.findViewById(R.id.content));
				holder.subscribe = ((TextView) convertView.findViewById(R.id.subscribe));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Program program = mProgramList.get(position);
			holder.index.setVisibility(View.GONE);
			// The image falls back from getImg180_240 to getProgramLogo, then to the bundled
			// launcher icon when both are empty.
			if (TextUtils.isEmpty(program.getImg180_240())) {
				if (TextUtils.isEmpty(program.getProgramLogo())) {
					Picasso.with(mContext).load(io.vov.vitamio.R.drawable.ic_launcher).into(holder.logo);
				} else {
					Picasso.with(mContext).load(program.getProgramLogo()).into(holder.logo);
				}
			} else {
				Picasso.with(mContext).load(program.getImg180_240()).into(holder.logo);
			}
			holder.name.setText(program.getProgramName());
			holder.compere.setText(program.getCompere());
			// Rows whose tag equals ProgramListActivity.mRecommandTag show getReProgramDetails;
			// other tags show getProgramDetails.
			if (mTag.equals(ProgramListActivity.mRecommandTag)) {
				holder.content.setText(program.getReProgramDetails());
			} else {
				holder.content.setText(program.getProgramDetails());
			}
			holder.number.setVisibility(View.VISIBLE);
			// The resource count is followed by the R.string.ji text.
			holder.number.setText(program.getResourceNum() + mContext.getResources().getString(R.string.ji));
			// The button label and colour follow the signed-in user's subscription state, read
			// again on every bind.
			if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), program.getId())) {
				holder.subscribe.setText(mContext.getResources().getString(R.string.cancel));
				holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.bottom_text_color));
			} else {
				holder.subscribe.setText(mContext.getResources().getString(R.string.subscribe));
				holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.main_more_text_color));
			}
			// On click the state is checked again rather than read from the label, the
			// subscription is toggled, a subscribe event with a fixed label goes to UmengProxy,
			// and all rows rebind so the label changes.
			holder.subscribe.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UmengProxy.onSubscribeEvent("\u8282\u76ee\u5217\u8868");
					if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), program.getId())) {
						SubscribeAction.deleteSubscribe(program.getId());
					} else {
						SubscribeAction.addSubscribe(program);
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}

	/**
	 * Both adapters share this holder: BookAdapter fills index, logo, name, number, compere,
	 * content and subscribe, MyAdapter fills icon, programname, subscribenumber and subscribe, and
	 * the rest stay null.
	 */
	static class ViewHolder {
		RoundedImageView icon;
		TextView index;
		ImageView logo;
		TextView name;
		TextView number;
		TextView compere;
		TextView content;
		TextView programname;
		TextView subscribenumber;
		TextView subscribe;
	}

	/**
	 * Compact rows with an icon, name, subscriber count and subscribe toggle, over the same
	 * mProgramList as BookAdapter.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public MyAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mProgramList == null ? 0 : mProgramList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("daliu", "getView");
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.program_list_item, parent, false);
				holder.icon = (RoundedImageView) convertView.findViewById(R.id.icon);
				holder.programname = (TextView) convertView.findViewById(R.id.programname);
				holder.subscribenumber = (TextView) convertView.findViewById(R.id.subscribenumber);
				holder.subscribe = (TextView) convertView.findViewById(R.id.subscribe);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Program program = mProgramList.get(position);
			// The icon falls back from getImg100_100 to getProgramLogo, then to the bundled
			// launcher icon.
			if (TextUtils.isEmpty(program.getImg100_100())) {
				if (TextUtils.isEmpty(program.getProgramLogo())) {
					Picasso.with(mContext).load(io.vov.vitamio.R.drawable.ic_launcher).into(holder.icon);
				} else {
					Picasso.with(mContext).load(program.getProgramLogo()).into(holder.icon);
				}
			} else {
				Picasso.with(mContext).load(program.getImg100_100()).into(holder.icon);
			}
			holder.programname.setText(program.getProgramName());
			int num = program.getSubscribesNumShow();
			// Counts under 10000 show as they are; larger ones are divided by 10000 to one decimal
			// with R.string.wan appended, so 12345 becomes 1.2 followed by that text.
			if (num < 10000) {
				holder.subscribenumber.setText(mContext.getResources().getString(R.string.subscribe) + " " + num);
			} else {
				holder.subscribenumber.setText(mContext.getResources().getString(R.string.subscribe) + " "
						+ String.format("%.1f", num / 10000f) + mContext.getResources().getString(R.string.wan));
			}
			if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), program.getId())) {
				holder.subscribe.setText(mContext.getResources().getString(R.string.cancel));
				holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.bottom_text_color));
			} else {
				holder.subscribe.setText(mContext.getResources().getString(R.string.subscribe));
				holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.main_more_text_color));
			}
			// Same toggle as in BookAdapter: state rechecked at click time, event reported,
			// subscription flipped and rows rebound.
			holder.subscribe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UmengProxy.onSubscribeEvent("\u8282\u76ee\u5217\u8868");
					if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), program.getId())) {
						SubscribeAction.deleteSubscribe(program.getId());
					} else {
						SubscribeAction.addSubscribe(program);
					}
					notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}
}
