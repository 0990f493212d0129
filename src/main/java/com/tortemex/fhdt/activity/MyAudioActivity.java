/*
 * Shows the signed-in user's subscribed programs as a horizontal RecyclerView inside the header of
 * a paged list of single audio tracks. Both collections are fetched page by page through
 * RequestTool with Volley listeners, using tags that onDestroy cancels. The program list pages
 * when its last card is bound, and the track list pages through the LoadMoreListView callback.
 * Each track row can expand a footer with favorite, share, comment and download actions. Expansion
 * goes through a weak-reference handler, and the open row index is kept in the static mOpenItem.
 * Three broadcast receivers are registered in onCreate and unregistered in onDestroy, and each
 * refreshes an adapter.
 */
package com.tortemex.fhdt.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.animation.ViewExpandAnimation;
import com.tortemex.fhdt.download.DownloadManager;
import com.tortemex.fhdt.event.ProgramLoadedEvent;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.notification.FMNotification;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.toolbox.GetProgramDetailListener;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.useraction.FavoriteAction;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAudioActivity extends TouchEventBaseActivity
		implements LoadMoreListView.OnLoadMoreListener,AdapterView.OnItemClickListener {

	public static String TAG = "MyAudioActivity";

	/** 请求代码 */
	public static int REQUESTCODE_DETAIL = 100;

	/** 下一次请求的页码 */
	private int nextProgramPage = 1;
	private int nextSinglePage = 1;
	/**
	 * Guards getMyProgram against overlapping requests: it is set just before sending and cleared
	 * by both the success and error listeners.
	 */
	private boolean mProgramLoading;

	/**
	 * Total program count reported by the server; onBindViewHolder compares the loaded list size
	 * with it to decide whether another page exists.
	 */
	private int mProgramCount;
	/**
	 * Total track count from the server; a value of zero shows iv_empty instead of attaching the
	 * track adapter.
	 */
	private int mSingleCount;

	/**上一次从服务器取到的单曲数量**/
	private int mOnceCatchSingleData;

    /** 订阅列表适配器 */
    private RecyclerViewAdapter mAdapter;
    private MyAdapter mSingleAdapter;
    private RecyclerView mRecyclerView;
    private LoadMoreListView mListView;
    private ImageView iv_empty;
	/**
	 * 订阅列表
	 */
	private ArrayList<Program> mProgramList = new ArrayList<Program>();

	/**
	 * Shared by MyAdapter, onItemClick and the row play button, which all index into it directly;
	 * onDestroy clears it and sets it to null.
	 */
	private ArrayList<DemandAudio> mSingleList = new ArrayList<DemandAudio>();


	private String mDeleteSingleId;
	private int mDeleteSinglePosition;

	private BaseActivity.ReLoadUserActionReceiver receiver;
	private BaseActivity.AddDownloadReceiver adReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置显示的 XML 文件
		setContentView(R.layout.my_audio_main);

		registerReceivers();
        hideTopBar();
        // The header is inflated without a parent and carries the horizontal program RecyclerView,
        // so program cards scroll away with the track list.
        View headerView = LayoutInflater.from(this).inflate(R.layout.mysingle_list_header, null);
        mRecyclerView = (RecyclerView)headerView.findViewById(R.id.horizontallistview);
        iv_empty = (ImageView)findViewById(R.id.iv_empty);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mListView = (LoadMoreListView)findViewById(R.id.listview);
        mListView.setOnLoadMoreListener(this);
        // The header is added here, before the first track response sets the adapter, so list
        // positions are shifted by one and onItemClick subtracts 1.
        mListView.addHeaderView(headerView);
        mListView.setOnItemClickListener(this);
		setScrollHideMiniPlayer(mListView);

		// Programs and tracks are requested in parallel, and each starts at page 1; the empty
		// string is the track request's last parameter.
		getMyProgram();
		getMySingle("");
	}

	private void registerReceivers() {
		receiver = new ReLoadUserActionReceiver();
		IntentFilter rlFilter = new IntentFilter("action_reload_favorite");
		registerReceiver(receiver, rlFilter);

		adReceiver = new AddDownloadReceiver();
		IntentFilter adFilter = new IntentFilter("action_add_download");
		registerReceiver(adReceiver, adFilter);

		// The download field is declared near the end of the class and receives both
		// download-finished and player-favorite broadcasts.
		download = new DownloadReceiver();
		IntentFilter downFilter = new IntentFilter();
		downFilter.addAction("action_player_fav_command");
		downFilter.addAction("update_finish");
		registerReceiver(download, downFilter);
	}

	protected void loadFavorite() {
		if (mSingleAdapter != null) {
			mSingleAdapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onDownloadAdded() {
		if (mSingleAdapter != null) {
			mSingleAdapter.notifyDataSetChanged();
		}

	}

	protected void onResume() {
		super.onResume();
		// Rebinds the program cards each time the activity comes back to the foreground, once the
		// first program response has created the adapter.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// All three receivers registered in registerReceivers are released here, so they must have
		// been registered first.
		unregisterReceiver(receiver);
		unregisterReceiver(adReceiver);
		unregisterReceiver(download);
		Picasso.with(this).cancelTag(this);
        // These two tags match those passed to RequestTool in getMyProgram and getMySingle, so
        // in-flight Volley requests are dropped.
        FMApplication.getAppContext().cancelPendingRequests(MyAudioActivity.class.getName());
		FMApplication.getAppContext().cancelPendingRequests(MyAudioActivity.class.getName()+"single");
        mProgramList.clear();
        mProgramList = null;
		mSingleList.clear();
		mSingleList = null;
		// Drops queued EXPAND messages so the handler does no view work after the activity is
		// gone.
		myHandler.removeCallbacksAndMessages(null);

	}

	/**
	 * 返回按钮点击事件
	 */
	public void backClick(View view) {
		finish();
	}

	public void moreClick(View view){
		Log.d(TAG,"moreClick");
		UmengProxy.onEvent("Ms_moreAlbum");
		Intent intent = new Intent(this, MyProgramActivity.class);
		startActivity(intent);
	}

	private void getMyProgram() {
		Log.d(TAG,"getMyProgram");
		// A request is already in flight, so this call is ignored; this is what stops repeated
		// last-card binds from firing duplicate page requests.
		if (mProgramLoading) {
			return;
		}
		Response.Listener<String> successListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Cleared before parsing, so a malformed response still lets the next page request
				// go out.
				mProgramLoading = false;
				if (!TextUtils.isEmpty(response)) {
					Log.d(TAG, "getMyProgram,response = " + response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						String code = jsonObject.getString("code");

						Log.d(TAG,"code = " + code);
						if (code.equals("0")) {
							JSONObject contentObject = jsonObject.getJSONObject("data");
							// count arrives as a string; a non-numeric value throws and is caught
							// below, which leaves the list unchanged.
							mProgramCount = Integer.valueOf(contentObject.getString("count"));
							Log.d(TAG,"mProgramCount = " + mProgramCount);
							JSONArray jsonArray = contentObject.getJSONArray("list");

							Type listType = new TypeToken<ArrayList<Program>>() {
							}.getType();

							ArrayList<Program> tempList = JsonTool
									.parseArrayList(jsonArray.toString(), listType);

							if (tempList != null && tempList.size() > 0) {

								// A first-page result replaces the list contents in place, keeping
								// the reference that RecyclerViewAdapter holds.
								if(nextProgramPage==1){
									resetList();
								}

								mProgramList.addAll(tempList);

								nextProgramPage++;
							}



							// The adapter is created only once and holds mProgramList itself, so
							// later pages only need notifyDataSetChanged after addAll.
							if (mAdapter == null) {
                                mAdapter = new RecyclerViewAdapter(MyAudioActivity.this,mProgramList);
                                mAdapter.setOnItemClickLitener(new OnItemClickLitener() {
                                    @Override
                                    public void onItemClick(View view, int position) {
										UmengProxy.onEvent("Ms_albumDetails");
										Log.d(TAG,"mAdapter.onItemClick, position = "+position);
										// position is the holder's layout position at click time,
										// which indexes straight into mProgramList because the
										// horizontal list has no header.
										Program program = mProgramList.get(position);

										// The RecordV values describe where the click came from
										// and are passed along with the program id to the detail
										// screen.
										RecordV record = new RecordV();
										record.setPtype("ra");
										record.setType("other");

										record.setVid1("other");
										record.setVid2("upload");
										record.setVid3(String.valueOf(program.getId()));



										ActivityHelper.toProgramDetail(MyAudioActivity.this,
                                                String.valueOf(program.getId()) ,
                                                String.valueOf(program.getIsYss()),record);
                                    }

                                    @Override
                                    public void onItemLongClick(View view, int position) {
										Log.d(TAG,"mAdapter.onItemLongClick, position = "+position);
                                    }
                                });
								mRecyclerView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG,"Exception e = "+e);
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mProgramLoading = false;
				ToastTool.showDefaultNoConnectionError(getApplicationContext());
			}
		};
		Log.d(TAG,"AccountHelper.getUserId() = " +AccountHelper.getUserId());
		// Set only after both listeners exist and immediately before the request is sent.
		mProgramLoading = true;
		RequestTool.getMyProgram(successListener, errorListener, MyAudioActivity.class.getName(), AccountHelper.getUserId(),String.valueOf(nextProgramPage));
	}



	/**
	 * mSnId is passed through as the request's last parameter; every call in this class passes an
	 * empty string.
	 */
	private void getMySingle(String mSnId) {
		Response.Listener<String> successListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					Log.d(TAG, "getMySingle,response = " + response);
					// Called only for a non-empty response; the error listener also completes the
					// load.
					mListView.onLoadMoreComplete();
					try {
						JSONObject jsonObject = new JSONObject(response);
						String code = jsonObject.getString("code");
						Log.d(TAG,"code = " + code);
						if (code.equals("0")) {
							JSONObject contentObject = jsonObject.getJSONObject("data");
							mSingleCount = Integer.valueOf(contentObject.getString("count"));
							Log.d(TAG,"mSingleCount = " + mSingleCount);
							JSONArray jsonArray = contentObject.getJSONArray("list");

							// The raw array length is stored before parsing, so onLoadMore decides
							// on paging from the server's page size even if parsing yields
							// nothing.
							mOnceCatchSingleData = jsonArray.length();
							Log.d(TAG,"mOnceCatchSingleData = " + mOnceCatchSingleData);
							Type listType = new TypeToken<ArrayList<DemandAudio>>() {
							}.getType();

							ArrayList<DemandAudio> tempList = JsonTool
									.parseArrayList(jsonArray.toString(), listType);



							// Tracks are only appended and never cleared, unlike the program list,
							// so the track list grows one page at a time.
							if (tempList != null && tempList.size() > 0) {
								mSingleList.addAll(tempList);
								nextSinglePage++;
							}

							// With a total of zero no adapter is attached, so the list shows only
							// its header and the empty image.
							if(mSingleCount==0){
								iv_empty.setVisibility(View.VISIBLE);
							}else{
								// The first non-empty response creates MyAdapter, which reads
								// mSingleList directly; later pages only need a refresh.
								if (mSingleAdapter == null) {
									mSingleAdapter = new MyAdapter(MyAudioActivity.this);
									mListView.setAdapter(mSingleAdapter);
								} else {
									mSingleAdapter.notifyDataSetChanged();
								}

							}



						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG,"onErrorResponse");
				mListView.onLoadMoreComplete();
			}
		};

		RequestTool.getMySingle(successListener, errorListener, MyAudioActivity.class.getName()+"single", AccountHelper.getUserId(),String.valueOf(nextSinglePage),mSnId);

	}




	@Override
	public void onLoadMore() {
		Log.e(TAG, "onLoadMore");
		// Example: a page of 20 tracks requests the next page, while a page of 13 calls
		// setNoMoreToLoad. Before any response arrives the value is 0, so nothing more is loaded.
		if(mOnceCatchSingleData==0||mOnceCatchSingleData<20){
			mListView.setNoMoreToLoad();
		}else{
			getMySingle("");
		}
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    if (mSingleList == null || mSingleList.size() == 0) {

			return;
		}

		try {

			UmengProxy.onEvent("Ms_playSound");

			// List positions include the header at 0, so position 1 is track 0; a header click
			// gives -1, which throws and is swallowed by the catch below.
			DemandAudio audio = mSingleList.get(position-1);
			RecordV record = new RecordV();
			record.setPtype("ra");
			record.setType("other");

			record.setVid1("other");
			record.setVid2("upload");
			record.setVid3(String.valueOf(audio.getProgramId()));

			// The tracks are copied into an Audio list so PlayList receives the whole page set,
			// and the clicked index becomes the start position.
			ArrayList<Audio> audioList = new ArrayList<Audio>(mSingleList.size());
			audioList.addAll(mSingleList);
			PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, position-1);
			MyAudioActivity.this.onPlayClick(playList, true, false, record);
		} catch (IndexOutOfBoundsException e) {

		}
    }

    @Override
	public void updatePlayStatus(int playStatus) {
		super.updatePlayStatus(playStatus);
		if (mSingleAdapter != null) {
			mSingleAdapter.notifyDataSetChanged();
		}
	}





	public void onEvent(ProgramLoadedEvent event) {
		// The event is only applied once the program adapter exists, and the list is replaced only
		// when the event carries more programs than are already loaded.
		if (mAdapter != null) {
			if(mProgramList==null){
				mProgramList = new ArrayList<Program>();
                mProgramList.addAll(event.mProgramList);
                mProgramCount = event.mProgramCount;
                nextProgramPage = event.nextPage;
			}else if(mProgramList.size() < event.mProgramList.size()){
                // resetList clears in place so the adapter, which shares this list, sees the new
                // contents after notifyDataSetChanged.
                resetList();
                mProgramList.addAll(event.mProgramList);
                mProgramCount = event.mProgramCount;
                nextProgramPage = event.nextPage;
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private void resetList() {
        // Clears rather than reallocates because RecyclerViewAdapter keeps a reference to this
        // same list.
        mProgramList.clear();
	}


    private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An update_finish broadcast without an _id extra yields -1 and causes no refresh.
			long downloadId = intent.getLongExtra("_id", -1);
			if (action.equals("update_finish")) {
				if (downloadId != -1) {
					if (mSingleAdapter != null) {
						mSingleAdapter.notifyDataSetChanged();
					}
				}
			} else if (action.equals("action_player_fav_command")&&mSingleAdapter!=null) {
				int type = intent.getIntExtra("type", 0);
				// Any non-zero type counts as favorited; the flag is activity-wide, and every
				// track row reads it when it redraws.
				audioFavorited = type != 0;
				mSingleAdapter.notifyDataSetChanged();
			}
		}
	}

	private void download(DemandAudio channel) {
		// The download logo is cleared first. The track is then queued at once, or after the user
		// confirms in the dialog when isDownloadToast requests one.
		channel.setDownloadLogo(null);

		if (isDownloadToast()) {
			showDownloadToast(new MyDownloadClickListener(channel));
		} else {
			{
				setUrl(channel);
				DownloadManager.download(MyAudioActivity.this, channel);
				ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
			}
		}
	}
	  private void setUrl(DemandAudio channel) {
			// Copies the 100x100 image into the program logo before the track is handed to
			// DownloadManager; both download paths call it.
			channel.setProgramLogo(channel.getImg100_100());
	  }

	  /**
	   * Confirmation path for the download dialog: it queues the captured track and records in
	   * Const.downloadNetAlertAlready that the alert was accepted.
	   */
	  private class MyDownloadClickListener implements DialogInterface.OnClickListener {

			DemandAudio mChannel;

			public MyDownloadClickListener(DemandAudio channel) {
				mChannel = channel;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UmengProxy.onPopdownloadClickEvent("1");
				setUrl(mChannel);
				DownloadManager.download(MyAudioActivity.this, mChannel);
				ToastTool.showDefaultSuperToast(FMApplication.getAppContext(), R.string.download_queued);
				Const.downloadNetAlertAlready = true;
			}
		}



	// ////////////////////////////////////////////////////////////////////////////////////////////


	public class MyAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		/** 每项的底部边距 */
		private final float program_detail_list_item_bottom_margin;

		public MyAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
			program_detail_list_item_bottom_margin = mContext.getResources().getDimension(
					R.dimen.program_detail_list_item_bottom_margin);
		}

		@Override
		public int getCount() {
			// The count is read live from the activity's mSingleList, so appending tracks and
			// calling notifyDataSetChanged is all an update needs.
			return mSingleList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.e(TAG, "position = " + position);
			ViewHolder viewHolder;
			// Standard holder reuse: views are looked up once per inflated row and kept in the
			// tag, and recycled rows only rebind data and listeners.
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.adapter_my_audio_item, parent, false);


				viewHolder.programname = (TextView) convertView.findViewById(R.id.name);
				viewHolder.listennum = (TextView) convertView.findViewById(R.id.listen);
				viewHolder.favnnum = (TextView) convertView.findViewById(R.id.fav);
				viewHolder.duration = (TextView) convertView.findViewById(R.id.duration);
				viewHolder.updatetime = (TextView) convertView.findViewById(R.id.updatetime);
				viewHolder.expand = (RelativeLayout) convertView.findViewById(R.id.expand);
				viewHolder.comment = (ImageView) convertView.findViewById(R.id.comment);
				viewHolder.footer = (LinearLayout) convertView.findViewById(R.id.footer);
				viewHolder.download = (ImageView) convertView.findViewById(R.id.download);
				viewHolder.status = (ImageView) convertView.findViewById(R.id.status);

				viewHolder.logo = (RoundedImageView) convertView.findViewById(R.id.logo);
				viewHolder.favorite = (ImageView) convertView.findViewById(R.id.favorite);
				viewHolder.share = (ImageView) convertView.findViewById(R.id.share);
				viewHolder.expandHint = (ImageView) convertView.findViewById(R.id.expandhint);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}


			final DemandAudio demandAudio = mSingleList.get(position);
			final String title = demandAudio.getTitle();

	        String itemLogo = demandAudio.getMiniPlayerImage(null);
			if (TextUtils.isEmpty(itemLogo)) {
				Picasso.with(MyAudioActivity.this).load(R.drawable.ic_mini_player_default_image).into(viewHolder.logo);
			} else {
                Picasso.with(MyAudioActivity.this).load(itemLogo).into(viewHolder.logo);
			}

			// Play status 2 is treated as playing; it shows the pause icon and keeps the
			// notification's favorite state in sync.
			final int playStatus = getPlayStatus(demandAudio.getId(),1);

			// 改变收藏的图片状态
			int favResourceID;
			// The icon comes from the activity-wide audioFavorited flag rather than from this
			// row's track, so every row shows the same state.
			if (audioFavorited) {
				favResourceID = R.drawable.ic_fav_yes;
			} else {
				favResourceID = R.drawable.favbig;
			}
			viewHolder.favorite.setImageResource(favResourceID);
			viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (audioFavorited) {
						FavoriteAction.deleteFavorite(demandAudio.getId());
					} else {
						FavoriteAction.addFavorite(demandAudio);

					}
					UmengProxy.onSoundOpenLikeEvent("\u6211\u7684\u4e0a\u4f20");
					// After toggling, the flag is re-read from FavoriteAction for the current user
					// and track, and all rows are redrawn with it.
					audioFavorited = FavoriteAction.isAudioFavorited(
							AccountHelper.getUserId(), demandAudio.getId());
					notifyDataSetChanged();

					// 正在播放时同步通知栏的收藏状态
					if (playStatus == 2) {
						FMNotification.getInstance(MyAudioActivity.this).setFavoriteStatus(demandAudio.getId());
					}
				}
			});
			 //如果有图，分享这张图片
			viewHolder.share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String imageurl = demandAudio.getImg100_100();
					// Without a 100x100 image the share waits for the program detail, and only
					// goes out if that detail's id matches the track's program id.
					if(TextUtils.isEmpty(imageurl)){
						demandAudio.getMiniPlayerImage(new GetProgramDetailListener() {
							@Override
							public void onGetProgramDetail(Program programDetail) {
								if(programDetail!=null && programDetail.getId() == demandAudio.getProgramId())share("share_audio" , title,
										demandAudio.getProgramName(), demandAudio.getMiniPlayerImage(null), demandAudio.builderShareUrl(), demandAudio.getPlayUrl(), "ra", String.valueOf(demandAudio.getId()));
							}
						});
					}else{
						share("share_audio" , title, null, imageurl, demandAudio.builderShareUrl(), demandAudio.getPlayUrl(), "ra", String.valueOf(demandAudio.getId()));
						UmengProxy.onSoundOpenShareEvent("\u6211\u7684\u4e0a\u4f20");
					}
					
				}
			});

			// Example: a listen count of 123456 shows as "12.3" followed by the wan string; counts
			// under 10000 are shown as given.
			int listen = Integer.valueOf(demandAudio.getListenNumShow());
			if (listen < 10000) {
				viewHolder.listennum.setText(demandAudio.getListenNumShow());
			} else {
				String listenn = String.format("%.1f", listen / 10000f)
						+ mContext.getResources().getString(R.string.wan);
				viewHolder.listennum.setText(listenn);
			}
			// The collect count falls back to 0 when the string cannot be parsed as an integer, so
			// the row still renders.
			int collectNum = 0;
			try{
				collectNum = Integer.valueOf(demandAudio.getCollectNumShow());
			}catch(NumberFormatException e){
				
			}
			if (collectNum < 10000) {
				viewHolder.favnnum.setText(String.valueOf(collectNum));
			} else {
				String favnn = String.format("%.1f", (float) (collectNum / 10000f))
						+ mContext.getResources().getString(R.string.wan);
				viewHolder.favnnum.setText(favnn);
			}
			// Integer division by 60: a duration of 150 shows as 2 followed by the min string.
			viewHolder.duration.setText((demandAudio.getDuration() / 60)
					+ mContext.getResources().getString(R.string.min));
			viewHolder.updatetime.setText(TimeUtil.showUpdateTime(demandAudio.getCreateTime())
					+ mContext.getResources().getString(R.string.update));
			// The footer becomes the view's tag and the row position its id; the expand click
			// sends them to the handler as msg.obj and mOpenItem.
			viewHolder.expand.setTag(viewHolder.footer);
			viewHolder.expand.setId(position);

			viewHolder.expand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					audioFavorited = FavoriteAction.isAudioFavorited(
							AccountHelper.getUserId(), demandAudio.getId());
					// Clicks are ignored while the static ViewExpandAnimation.isPlay flag is set.
					if (!ViewExpandAnimation.isPlay) {
						Message msg = new Message();
						msg.what = EXPAND;
						msg.obj = v.getTag();
						mOpenItem = v.getId();
						Log.e(TAG, "mOpenItem = " + mOpenItem);
						myHandler.sendMessage(msg);
						UmengProxy.onEvent("soundopen");
					}
				}
			});

			// 评论按钮的事件
			viewHolder.comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					RecordV record = new RecordV();
					record.setPtype("ra");
					record.setType("other");

					record.setVid1("other");
					record.setVid2("upload");

					ActivityHelper.toCommentActivity(
							MyAudioActivity.this,
							demandAudio.getcommentUrl(),
							title,
							String.valueOf(demandAudio.getProgramId()), demandAudio.getId(), "",record,demandAudio.getMiniPlayerImage(null),demandAudio.builderShareUrl(),demandAudio.getProgramName(),demandAudio.getPlayUrl());

					Log.e("daliu", "builderShareUrl = " + demandAudio.builderShareUrl());
					UmengProxy.onEvent("soundopen_comment");
				}
			});

			// There are three download states: complete disables the button and removes its
			// listener, isDownloaded only disables it, and any other state wires the click to
			// download.
			if (demandAudio.isDownloadComplete()) {
				viewHolder.programname.setText(title);
				viewHolder.download.setImageResource(R.drawable.audio_downloaded);
				viewHolder.download.setEnabled(false);
				viewHolder.download.setOnClickListener(null);

			} else if (demandAudio.isDownloaded()) {
				viewHolder.download.setEnabled(false);
				viewHolder.download.setImageResource(R.drawable.download);
				viewHolder.programname.setText(title);
			} else {
				viewHolder.download.setEnabled(true);
				viewHolder.download.setImageResource(R.drawable.download);

				viewHolder.download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						download(demandAudio);
						UmengProxy.onEvent("soundopen_download");
					}
				});
				viewHolder.programname.setText(title);
			}

			if (HistoryAction.audioInHistory(demandAudio.getId())) {
				viewHolder.programname.setTextColor(getResources().getColor(R.color.played_text_color));
			} else {
				viewHolder.programname.setTextColor(getResources().getColor(R.color.main_program_text_color));
			}
			// Recycled rows get their expanded or collapsed footer back from mOpenItem, because
			// the footer's visibility is not stored with the track.
			if (position == mOpenItem) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.footer.getLayoutParams();
				layoutParams.bottomMargin = 0;
				viewHolder.footer.requestLayout();
				viewHolder.footer.setVisibility(View.VISIBLE);
				viewHolder.expandHint.setImageResource(R.drawable.expand_red);
			} else {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.footer
						.getLayoutParams();
				layoutParams.bottomMargin = (int) program_detail_list_item_bottom_margin;
				viewHolder.footer.requestLayout();
				viewHolder.footer.setVisibility(View.GONE);
				viewHolder.expandHint.setImageResource(R.drawable.expand);
			}

			Log.e(TAG, "playStatus = " + playStatus);
			if (playStatus == 2) {
				viewHolder.status.setImageResource(R.drawable.pause);
			} else if (playStatus == 3) {
				// 图片不变
				viewHolder.status.setImageResource(R.drawable.play);
			} else {
				viewHolder.status.setImageResource(R.drawable.play);
			}
			viewHolder.status.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Log.d(TAG, "v.getId() = " + v.getId());

					ArrayList<Audio> audioList = new ArrayList<Audio>();
					audioList.addAll(mSingleList);
					// The adapter position passed to getView has no header offset, so it indexes
					// mSingleList directly, unlike onItemClick.
					PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, position);

					RecordV record = new RecordV();
					record.setVid1("other");
					record.setVid2("upload");
					record.setVid3(String.valueOf(demandAudio.getProgramId()));
					MyAudioActivity.this.onPlayClick(playList, false,true, record);

				}
			});

			return convertView;
		}
	}

	static class ViewHolder {
		RoundedImageView logo;
		TextView programname;
		TextView listennum;
		TextView favnnum;
		TextView duration;
		TextView updatetime;
		RelativeLayout expand;
		LinearLayout footer;
		ImageView download;
		ImageView status;
		ImageView comment;
		ImageView favorite;
		ImageView share;
		ImageView expandHint;
	}

	public static interface OnItemClickLitener {
		void onItemClick(View view, int position);

		void onItemLongClick(View view, int position);
	}


	public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
		private ImageView logo;
		private ImageButton item;
		private TextView name;
		private TextView subscribeNumber;
		private ImageView iv_shadow;
		private View convertView;

		public RecyclerViewHolder(View v) {
			super(v);
			convertView = v;
			logo = (ImageView) v.findViewById(R.id.logo);
			item = (ImageButton) v.findViewById(R.id.item);
			name = (TextView) v.findViewById(R.id.name);
			subscribeNumber = (TextView) v.findViewById(R.id.subscribenumber);
			iv_shadow = (ImageView)v.findViewById(R.id.iv_shadow);
		}
	}

	public class RecyclerViewAdapter extends
			RecyclerView.Adapter<RecyclerViewHolder> {
		private Context mContext;
		private ArrayList<Program> mList;
		private OnItemClickLitener mOnItemClickLitener;
		public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
			this.mOnItemClickLitener = mOnItemClickLitener;
		}
		/**
		 * The list is kept by reference, so changes made to mProgramList in the activity show up
		 * after a notify.
		 */
		public RecyclerViewAdapter(Context context, ArrayList<Program> list){
			this.mContext = context;
			this.mList = list;
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}

		@Override
		public RecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.horizontallistview_item, viewGroup, false);
			RecyclerViewHolder holder = new RecyclerViewHolder(view);
			return holder;
		}

		@Override
		public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
			RecyclerView.LayoutParams para;
			para = (RecyclerView.LayoutParams) holder.convertView.getLayoutParams();
			// Every card gets a 12dp right margin, and the first card also gets 12dp on its left.
			int margin = QuickReturnUtils.dp2px(MyAudioActivity.this.getApplicationContext(), 12);
			if(position == 0){
				para.setMargins(margin, 0, margin, 0);
			}else{
				para.setMargins(0, 0, margin, 0);
			}
			 //滑动到最后一个item加载网络数据
			if(position == mList.size() -1){
				Log.d(TAG, "RecyclerView scroll to the last one");
				if(mList.size()>=mProgramCount){
					Log.d(TAG, "do not load more");
				}else{
					getMyProgram();
				}
			}
			Program program = mList.get(position);
			holder.iv_shadow.setVisibility(View.VISIBLE);
			// The item image is cleared on each bind so a recycled card does not keep a previous
			// drawable.
			holder.item.setImageDrawable(null);
			holder.name.setText(program.getProgramName());
			holder.subscribeNumber.setText(mContext.getString(R.string.subscribe) + " " + program.getSubscribesNumShow());
			if(TextUtils.isEmpty(program.getImg370_370())){
				holder.logo.setImageResource(R.drawable.program_detail_error_image);
			}else{
				Picasso.with(mContext).load(program.getImg370_370()).fit().into(holder.logo);
			}	
			if (mOnItemClickLitener != null) {
				holder.item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getLayoutPosition is read at click time rather than captured at bind, so
						// the index stays correct after the list shifts.
						mOnItemClickLitener.onItemClick(holder.item, holder.getLayoutPosition());
					}
				});
				holder.item.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						mOnItemClickLitener.onItemLongClick(holder.item, holder.getLayoutPosition());
						// Returning false leaves the long click unconsumed, so the normal click
						// handling still applies.
						return false;
					}
				});

			}
		}
	}

    private DownloadReceiver download;
	private boolean audioFavorited;
    /**
     * Static, so the open row survives activity recreation and is shared across instances; -1
     * means no row is expanded.
     */
    private static int mOpenItem = -1;

	/** 展开 */
	private static final int EXPAND = 99;
	/** 开始动画 */
	private static final int PLAYANI = 100;
	


	/**
	 * Holds the activity weakly; when getOwner returns null the message is dropped.
	 */
	private static class MyAudioActivityHandler extends WeakHandler<MyAudioActivity> {
		public MyAudioActivityHandler(MyAudioActivity owner) {
			super(owner);
		}
		@Override
		public void handleMessage(Message msg) {
			MyAudioActivity ma = getOwner();
			if (ma != null) {
				switch (msg.what) {
				case EXPAND:
					try {

						// 先收起所有已展开的项
						for (int i = 0; i < ma.mListView.getChildCount(); i++) {
							Log.d("childcount", ma.mListView.getChildCount() + "");
							View v = ma.mListView.getChildAt(i);
							View footer = v.findViewById(R.id.footer);

							ImageView expandHint = (ImageView) v.findViewById(R.id.expandhint);

							if (footer != null && footer.getVisibility() == View.VISIBLE) {
								ViewExpandAnimation eva = new ViewExpandAnimation(footer);
								footer.startAnimation(eva);
								expandHint.setImageResource(R.drawable.expand);
							}
						}

						View view = (View) msg.obj;
						// If the clicked footer was already visible, the row is being closed and
						// mOpenItem resets to -1.
						if (view.getVisibility() == View.VISIBLE) {
							mOpenItem = -1;
						} else {
							int idx = ma.mListView.getFirstVisiblePosition();
							// The child index converts an adapter position to a visible child.
							// Example: mOpenItem 5, first visible 3 and one header give child 3.
							View item = ma.mListView.getChildAt(mOpenItem-idx+ma.mListView.getHeaderViewsCount());
							ImageView expandHint = (ImageView) item.findViewById(R.id.expandhint);
							ImageView favorite = (ImageView) item.findViewById(R.id.favorite);
							int favResourceID;
							if (ma.audioFavorited) {
								favResourceID = R.drawable.ic_fav_yes;
							} else {
								favResourceID = R.drawable.favbig;
							}
							favorite.setImageResource(favResourceID);
							expandHint.setImageResource(R.drawable.expand_red);

						}
						ViewExpandAnimation eva = new ViewExpandAnimation(view);
						view.startAnimation(eva);
					} catch (Exception e) {
					}

					break;
				case PLAYANI:
					// msg.obj must be an ImageView whose background is an AnimationDrawable, or
					// the cast fails.
					ImageView status = (ImageView) msg.obj;
					AnimationDrawable anim = (AnimationDrawable) status.getBackground();
					anim.start();
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Created during construction with this activity as its weak owner; onDestroy clears its
	 * queue.
	 */
	private final MyAudioActivityHandler myHandler = new MyAudioActivityHandler(this);

}
