/*
 * Shows a topic page: a stretchable cover header and a paged list of programs fetched over HTTP,
 * each row with a subscribe toggle. onCreate wires the two list headers, the scroll listener that
 * fades the top bar and the row clicks, then requests page 1 through getSpecialDetail. parseJson
 * stores the result in mSpecial and creates or refreshes MyAdapter, which reads rows straight from
 * mSpecial's program list. onLoadMore raises mPage and requests again with "more", whose programs
 * are appended, and every failure path lowers mPage again. Receivers registered in onCreate and
 * the player, download and touch callbacks mostly just refresh the adapter or resize the cover.
 */
package com.tortemex.fhdt.activity;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.animation.ViewExpandAnimation;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.Special;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdt.util.CropSquareTransformation;
import com.tortemex.fhdt.view.ExpandableTextView;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdt.view.WrapperView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

public class SpecialProgramActivity extends TouchEventBaseActivity implements LoadMoreListView.OnLoadMoreListener {

	/**
	 * Also tags every detail request, so onDestroy can cancel all of them with this one value.
	 */
	public static String TAG = "SpecialDetailActivity";

	/**
	 * Message codes handled by SpecialDetailActivityHandler; pending EXPAND messages are removed
	 * in onDestroy.
	 */
	private static final int EXPAND = 99;

	private static final int PLAYANI = 100;

	private ReLoadUserActionReceiver receiver;

	private PlayStatusReceiver mReceiver;

	private AddDownloadReceiver adReceiver;

	private DownloadReceiver download;

	private Special mSpecial;

	private RecordV mRecordV;

	private LoadMoreListView mListView;

	/**
	 * Page of the last request; raised before a "more" request and lowered again if that request
	 * fails, so it names the last page that actually loaded.
	 */
	private int mPage = 1;

	private ImageView mIcon;

	private ExpandableTextView mInroduce;

	private TextView mTitle;

	private TextView mTotalNumber;

	private MyAdapter mMyAdapter;

	private View mBar1, mBar2, header1;

	/**
	 * Value from 0 to 255 applied to both bar1's background and the title text; 0 means the bar is
	 * transparent over the cover.
	 */
	private int mAlpha = 0;

	private boolean audioFavorited;

	private WrapperView mWrapperChangeView;

	/**
	 * Static, so every instance shares it; holds the open row as a program-list index (headers not
	 * counted), -1 for none, and is reset in onDestroy.
	 */
	private static int mOpenItem = -1;

	private String mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate called.");
		setContentView(R.layout.program_detail_main);
		hideTopBar();
		mId = getIntent().getStringExtra("id");

		// mRecordV stays null when the intent has no extras; it is forwarded to the program pages
		// on row click.
		getRecordV(getIntent());

		Log.e(TAG, "mId = " + mId);
		mListView = (LoadMoreListView) findViewById(R.id.listview);

		mListView.setOnLoadMoreListener(this);

		// header1 holds the cover, title and introduction; its bottom edge drives the bar fade in
		// onScroll.
		header1 = LayoutInflater.from(this).inflate(R.layout.special_detail_header1, null);

		View header2 = LayoutInflater.from(this).inflate(R.layout.special_detail_header2, null);

		mActionBarTitle = (TextView) findViewById(R.id.title);

		mBar1 = (View) findViewById(R.id.bar1);

		mBar1.setBackgroundColor(Color.parseColor("#e84842"));
		mBar1.getBackground().setAlpha(mAlpha);

		mActionBarTitle.setTextColor(Color.argb(mAlpha, 255, 255, 255));

		mBar2 = findViewById(R.id.bar2);

		mActionBarBack = (ImageView) findViewById(R.id.back);

		mActionBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "mActionBarBack click");
				finish();

			}
		});

		mActionBarShare = (ImageView) findViewById(R.id.share);
		mActionBarShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "mActionBarShare click");
				// Sharing does nothing until the first detail response has filled mSpecial.
				if (mSpecial != null) {
					UmengProxy.onEvent("special_share", "节目类");
					share("share_special", mSpecial.getSpecialTitle(), null, mSpecial.getImg640_640(),
							buildSpecialShareUrl(mId), "", "", "");
					Log.d(TAG, "buildSpecialShareUrl" + buildSpecialShareUrl(mId));
				}
			}
		});
		mIcon = (ImageView) header1.findViewById(R.id.icon);

		RelativeLayout mChangeView = (RelativeLayout) header1.findViewById(R.id.change);

		mTotalNumber = (TextView) header2.findViewById(R.id.totalnum);

		mInroduce = (ExpandableTextView) header1.findViewById(R.id.introdction);

		mTitle = (TextView) header1.findViewById(R.id.title);

		mBar2.findViewById(R.id.sort).setVisibility(View.GONE);

		// The cover's rest height is screenWidth * mScale; scrollDown may stretch it up to
		// screenWidth and touchUp animates it back.
		mWrapperChangeView = new WrapperView(mChangeView, screenWidth, (int) (screenWidth * mScale));

		mWrapperChangeView.setHeight((int) (screenWidth * mScale));

		TextView mTotalDownload1 = (TextView) header2.findViewById(R.id.totaldownload);

		mTotalDownload1.setVisibility(View.GONE);

		TextView mTotalDownload2 = (TextView) mBar2.findViewById(R.id.totaldownload);

		mTotalDownload2.setVisibility(View.GONE);

		// With two headers, list positions are program-list indices plus 2; the click listener and
		// the EXPAND handler both depend on this offset.
		mListView.addHeaderView(header1);

		mListView.addHeaderView(header2);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// position - 2 skips the headers; a header click gives a negative index, and
					// that exception, like a click before mSpecial is loaded, is caught below.
					Program program = mSpecial.getProgramList().get(position - 2);
					String programid = String.valueOf(program.getId());
					// isYss == 1 opens the book-style page, any other value the regular one; both
					// receive the same id, name and record.
					if (program.getIsYss() == 1) {
						Intent intent = new Intent(SpecialProgramActivity.this, ProgramDetailBookActivity.class);
						intent.putExtra("id", programid);
						intent.putExtra("name", String.valueOf(program.getProgramName()));
						Bundle bundle = new Bundle();
						bundle.putParcelable("key_recordv", mRecordV);
						// putParcelable keeps the reference and the bundle is only flattened when
						// startActivity runs, so the vid3 set here still travels with it.
						mRecordV.setVid3(programid);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						Intent intent = new Intent(SpecialProgramActivity.this, ProgramDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("key_recordv", mRecordV);
						mRecordV.setVid3(programid);
						intent.putExtras(bundle);
						intent.putExtra("id", programid);
						intent.putExtra("name", String.valueOf(program.getProgramName()));
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// First load of page 1; the "get" type makes parseJson replace mSpecial.
		getSpecialDetail("get");

		AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem == 0) {

					// Once header1's bottom edge rises above the bar height, the bar is fully
					// opaque.
					if (header1.getBottom() > 0 && header1.getBottom() < actionBarHeight) {
						setBarAlpha(255);
					} else if (header1.getBottom() > 0) {
						// Alpha grows as header1 scrolls off: with height 600, actionBarHeight 100
						// and bottom 350, (250 / 500) * 255 = 127, so alpha is 128; at bottom 600
						// alpha is 0.
						setBarAlpha((255 - (int) ((float) (header1.getBottom() - actionBarHeight)
								/ (header1.getHeight() - actionBarHeight) * 255)));
					}
				} else {
					// Any first visible item past header1 means the cover is gone, so the bar
					// stays opaque.
					setBarAlpha(255);
				}

			}
		};
		setScrollHideMiniPlayer(mListView, onScrollListener);
		registerReceivers();
	}

	/**
	 * 拼专题分享链接
	 */
	private String buildSpecialShareUrl(String mId) {
		// The query carries the special id as sid, type 2, the platform and the app version from
		// resources; Uri.Builder encodes each value.
		Uri uri = Uri.parse("http://diantai.tortemex.com/fmShare/subject.php?");
		Uri.Builder builder = uri.buildUpon();
		builder.appendQueryParameter("sid", mId);
		builder.appendQueryParameter("type", "2");
		builder.appendQueryParameter("pf", "android");
		builder.appendQueryParameter("v", getString(R.string.version_name));

		return builder.toString();
	}

	private void getRecordV(Intent intent) {
		Bundle bd = intent.getExtras();
		if (bd != null) {
			mRecordV = bd.getParcelable("key_recordv");
		}
	}

	/**
	 * 注册广播接受者
	 */
	private void registerReceivers() {
		// 关注状态重载
		receiver = new ReLoadUserActionReceiver();

		// Each of the four receivers registered here is unregistered in onDestroy; registering
		// only in onCreate keeps those calls paired.
		IntentFilter intentFilter = new IntentFilter("action_reload_favorite");
		registerReceiver(receiver, intentFilter);

		// 播放状态接收
		mReceiver = new PlayStatusReceiver();

		IntentFilter filter = new IntentFilter("action_player_audio_info");
		filter.addAction("action_player_status_changed");
		registerReceiver(mReceiver, filter);
		// 添加下载
		adReceiver = new AddDownloadReceiver();

		IntentFilter intentFilter1 = new IntentFilter("action_add_download");
		registerReceiver(adReceiver, intentFilter1);

		// 下载过程
		download = new DownloadReceiver();

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("update_finish");
		registerReceiver(download, filter1);
	}

	@Override
	protected void loadFavorite() {
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart called.");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume called.");
		MobclickAgent.onResume(this);
		// Redraw on return so subscribe labels changed on another screen are current.
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop called.");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSpecial != null) {
			if (mSpecial.getResourceList() != null) {
				mSpecial.getResourceList().clear();
			}
			mSpecial = null;
		}
		// The static open-row index would otherwise carry into the next instance.
		mOpenItem = -1;
		// Drops queued EXPAND messages so they do not walk the list of a destroyed page.
		myHandler.removeMessages(EXPAND);
		unregisterReceiver(mReceiver);
		unregisterReceiver(receiver);
		unregisterReceiver(adReceiver);
		unregisterReceiver(download);

		// Volley does not deliver responses for cancelled requests, so the listeners below never
		// run against torn-down views.
		FMApplication.getAppContext().cancelPendingRequests(TAG);
	}

	private void setBarAlpha(int alpha) {
		Log.d(TAG, "alpha = " + alpha);
		// Skips repeated values, since onScroll calls this on every scroll event.
		if (mAlpha != alpha) {

			mAlpha = alpha;
			mBar1.getBackground().setAlpha(mAlpha);
			if (mActionBarTitle != null) {
				mActionBarTitle.setTextColor(Color.argb(mAlpha, 255, 255, 255));
			}
			// bar2 carries the program count row and only appears at full opacity, when the cover
			// has scrolled away.
			if (mAlpha == 255) {
				mBar2.setVisibility(View.VISIBLE);
			} else {
				mBar2.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void touchUp() {
		Log.d(TAG, "ProgramDetailActivity --> touchUp");
		// Only springs back when stretched: with screenWidth 1080 and mScale 0.5 the rest height
		// is 540, so a release at 800 animates 800 to 540 over 200 ms.
		if (mWrapperChangeView.getHeight() > (int) (screenWidth * mScale)) {
			ValueAnimator animator = ValueAnimator.ofFloat(mWrapperChangeView.getHeight(),
					(int) (screenWidth * mScale));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					Float value = (Float) animation.getAnimatedValue();
					mWrapperChangeView.setHeight(value.intValue());
				}
			});
			animator.setDuration(200).start();
		}
	}

	@Override
	protected void scrollDown(float distanceY) {
		Log.d(TAG, "ProgramDetailActivity --> scrollDown");
		// Stretches only while header1 sits at the very top and the cover is still shorter than
		// screenWidth.
		if (header1.getTop() == 0 && mWrapperChangeView.getHeight() < screenWidth) {
			mWrapperChangeView.addHeight((int) (-distanceY));
		}
	}

	@Override
	protected void scrollUp(float distanceY) {
		Log.d(TAG, "ProgramDetailActivity --> scrollUp");
		// Shrinks back toward rest height first, pinning header1 at the top so the list does not
		// scroll meanwhile.
		if (mWrapperChangeView.getHeight() > screenWidth * mScale) {
			header1.setTop(0);
			mWrapperChangeView.minusHeight((int) distanceY);
		}

	}

	/**
	 * 更新Adapter
	 */
	@Override
	public void updateAudioInfo(Audio audio) {
		super.updateAudioInfo(audio);
		Log.i(TAG, "updateAudioInfo");
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void updatePlayStatus(int playStatus) {
		super.updatePlayStatus(playStatus);
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 加载专题详情
	 */
	private void getSpecialDetail(final String getType) {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// For "more", every failure path lowers mPage and ends the load-more state; for
				// "get" a failure leaves the screen as it was.
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);
					if (br != null) {
						int code = br.getCode();
						Log.i(TAG, "updateAudioInfo" + code + br.getData());
						if(RequestTool.httpResponseSuccess(code)) {
							// The load-more state is ended before parsing so the footer is
							// released even if parsing adds rows.
							if (getType.equals("more")) {
								mListView.onLoadMoreComplete();
							}
							parseJson(br.getData().toString(), getType);
						} else {
							if (getType.equals("more")) {
								mPage--;
								mListView.onLoadMoreComplete();
							}
						}
					} else {
						if (getType.equals("more")) {
							mPage--;
							mListView.onLoadMoreComplete();
						}
					}
				} else {
					if (getType.equals("more")) {
						mPage--;
						mListView.onLoadMoreComplete();
					}
				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (getType.equals("more")) {
					mPage--;
					mListView.onLoadMoreComplete();
				}
				// Network errors are reported for both the first load and later pages.
				ToastTool.showNetworkError(error);
			}
		};

		RequestTool.getSpecialDetail612(listener, errorListener, TAG, mId, String.valueOf(mPage));
	}

	/**
	 * 处理专题详情json
	 * 
	 * @param json
	 */
	private void parseJson(String json, String getType) {

		// For "more" only the new programs are kept; header fields below are re-read from the
		// first page's object.
		Special temp = JsonTool.parseObject(json, Special.class);

		if (getType.equals("more")) {
			mSpecial.getProgramList().addAll(temp.getProgramList());
		} else {
			mSpecial = temp;
		}
		String img = mSpecial.getImg640_640();
		Log.d(TAG, "img = " + img);
		// Cover image falls back from img640_640 to androidLogo to a bundled default; each is
		// cropped square with scale screenWidth / 640, e.g. 1080 gives 1.6875.
		if (TextUtils.isEmpty(img)) {
			String logo = mSpecial.getAndroidLogo();

			if (TextUtils.isEmpty(logo)) {
				Picasso.with(this).load(R.drawable.player_default)
						.transform(new CropSquareTransformation(screenWidth / 640.0f)).into(mIcon);
			} else {
				Picasso.with(this).load(logo).transform(new CropSquareTransformation(screenWidth / 640.0f)).into(mIcon);
			}

		} else {
			Picasso.with(this).load(img).transform(new CropSquareTransformation(screenWidth / 640.0f)).into(mIcon);
		}

		mActionBarTitle.setText(mSpecial.getSpecialTitle());
		((TextView) mBar2.findViewById(R.id.totalnum)).setText("专辑 " + mSpecial.getResourceNum());
		mTotalNumber.setText("专辑 " + mSpecial.getResourceNum());
		mTitle.setText(mSpecial.getSpecialTitle());
		mInroduce.setText(mSpecial.getSpecialDesc());

		// The adapter is created once; it reads mSpecial directly, so later pages only need a
		// redraw.
		if (mMyAdapter == null) {

			mMyAdapter = new MyAdapter(this);

			mListView.setAdapter(mMyAdapter);
		}
		else {
		mMyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoadMore() {
		// Requests another page only while fewer programs are loaded than resourceNum: with
		// resourceNum "25" and 20 loaded, page 2 is fetched; at 25 the list is marked done.
		if (mSpecial == null || mSpecial.getProgramList() == null
				|| Integer.valueOf(mSpecial.getResourceNum()) <= mSpecial.getProgramList().size()) {

			mListView.setNoMoreToLoad();
		} else {
			mPage++;
			getSpecialDetail("more");
		}

	}

	private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			long id = intent.getLongExtra("_id", -1);
			// Reacts only to update_finish broadcasts that carry an _id.
			if (action.equals("update_finish") && id != -1 && mMyAdapter != null) {
				mMyAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDownloadAdded() {
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows come straight from mSpecial's program list; positions here exclude the headers, and a
	 * null list gives a count of 0.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private Context mContext;

		public MyAdapter(Context context) {

			mContext = context;

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mSpecial.getProgramList() == null ? 0 : mSpecial.getProgramList().size();
		}

		@Override
		public Object getItem(int position) {
			return mSpecial.getProgramList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View rv, ViewGroup parent) {
			Log.e("daliu", "getView");
				ViewHolder holder = null;
				// Rows are inflated once and reused; the holder saves the child lookups on
				// recycled views.
				if (rv == null) {
					
					holder = new ViewHolder();
					rv = mInflater.inflate(R.layout.program_detail_special, parent, false);
	
					holder.icon = (RoundedImageView) rv.findViewById(R.id.icon);
					holder.programname = (TextView) rv.findViewById(R.id.programname);
					holder.subscribenumber = (TextView) rv.findViewById(R.id.subscribenumber);
					holder.subscribe = (TextView) rv.findViewById(R.id.subscribe);
	
					rv.setTag(holder);
				} else {
					holder = (ViewHolder) rv.getTag();
				}
	
				final Program program = mSpecial.getProgramList().get(position);
				// Row icon falls back from img100_100 to programLogo to a bundled launcher icon.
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
				int number = program.getSubscribesNumShow();
				// Counts below 10000 show as is; 12345 becomes 1.2345 formatted to "1.2" followed
				// by the wan string, using the default locale.
				if (number < 10000) {
					holder.subscribenumber.setText(mContext.getResources().getString(R.string.subscribe) + " " + number);
				} else {
					holder.subscribenumber.setText(mContext.getResources().getString(R.string.subscribe) + " "
							+ String.format("%.1f", (float) number / 10000) + mContext.getResources().getString(R.string.wan));
				}
	
				// A subscribed program shows the cancel label in one color, otherwise the
				// subscribe label in another.
				if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), program.getId())) {
					holder.subscribe.setText(mContext.getResources().getString(R.string.cancel));
					holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.bottom_text_color));
				} else {
					holder.subscribe.setText(mContext.getResources().getString(R.string.subscribe));
					holder.subscribe.setTextColor(mContext.getResources().getColor(R.color.main_more_text_color));
				}
	
				holder.subscribe.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UmengProxy.onSubscribeEvent("节目列表");
						// Subscription is re-checked at click time rather than taken from render
						// time, so a stale row still toggles the right way; the redraw then
						// updates the label.
						if (SubscribeAction.isProgramSubscribed(AccountHelper.getUserId(), program.getId())) {
							SubscribeAction.deleteSubscribe(program.getId());
						} else {
							SubscribeAction.addSubscribe(program);
						}
						notifyDataSetChanged();
					}
				});
			return rv;
		}
	}

	/**
	 * Holds child views of one row so getView looks them up only when inflating.
	 */
	static class ViewHolder {
		TextView index;
		RoundedImageView icon;

		TextView name;

		ImageView logo;

		TextView content;

		TextView compere;

		TextView subscribenumber;

		TextView number;

		TextView programname;

		TextView subscribe;
	}

	/**
	 * Handler bound to this activity through WeakHandler; queued EXPAND messages are cleared in
	 * onDestroy.
	 */
	private final SpecialDetailActivityHandler myHandler = new SpecialDetailActivityHandler(this);

	private static class SpecialDetailActivityHandler extends WeakHandler<SpecialProgramActivity> {

		public SpecialDetailActivityHandler(SpecialProgramActivity owner) {
			super(owner);

		}

		@Override
		public void handleMessage(Message msg) {
			SpecialProgramActivity owner = getOwner();
			// getOwner can return null, in which case the message is dropped.
			if (owner != null) {
				switch (msg.what) {
				case EXPAND:
					{
							// First collapses every visible row footer that is currently shown and
							// resets its hint icon.
							for (int i = 0; i < owner.mListView.getChildCount(); i++) {
								View item = owner.mListView.getChildAt(i);
	
								View footer = item.findViewById(R.id.footer);
								ImageView expandhint = (ImageView) item.findViewById(R.id.expandhint);
								if (footer != null && footer.getVisibility() == View.VISIBLE) {
									footer.startAnimation(new ViewExpandAnimation(footer));
									expandhint.setImageResource(R.drawable.expand);
	
								}
							}
	
							View view = (View) msg.obj;
	
							// A visible target means this message closes it, so no row stays open;
							// otherwise the open row gets its icons updated.
							if (view.getVisibility() == View.VISIBLE) {
								mOpenItem = -1;
							}
							else {
								int first = owner.mListView.getFirstVisiblePosition();
		
								// Child index is list position minus first visible position:
								// mOpenItem 5 is list position 7, so with first visible 3 it is
								// child 4.
								View targetItem = owner.mListView.getChildAt(mOpenItem - first + 2);
		
								ImageView expandhint = (ImageView) targetItem.findViewById(R.id.expandhint);
		
								ImageView favorite = (ImageView) targetItem.findViewById(R.id.favorite);
								int resId;
								if (owner.audioFavorited) {
									resId = R.drawable.ic_fav_yes;
								} else {
									resId = R.drawable.favbig;
								}
								favorite.setImageResource(resId);
								expandhint.setImageResource(R.drawable.expand_red);
							}
							// The same expand animation both opens and closes the passed view.
							view.startAnimation(new ViewExpandAnimation(view));
						}
						break;
	
				case PLAYANI:
						ImageView play = (ImageView) msg.obj;
	
						// PLAYANI expects an ImageView whose background is a frame animation and
						// starts it.
						AnimationDrawable ani = (AnimationDrawable) play.getBackground();
	
						ani.start();
					break;
				default:
					break;
				}
			}
		}
	}
}
