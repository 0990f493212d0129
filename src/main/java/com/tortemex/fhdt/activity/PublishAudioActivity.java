/*
 * Lists the audio resources one user published under one program, fetched a page at a time through
 * RequestTool.getResourceList in descending order. Intent extras supply the user id, program id,
 * program name and logo url, and no request is made when the user id is empty. eventType records
 * which load is in flight. It decides whether results replace or extend mAudios, whether the
 * spinner shows, and whether page is rolled back on failure. Network callbacks post codes to a
 * weak handler, which updates the UI or refreshes the token, and onComplete then repeats the same
 * kind of load.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.adapter.MyBaseAdapter;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.CardResource;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.PublishAudioList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quanqi.circularprogress.CircularProgressView;

public class PublishAudioActivity extends MiniPlayBaseActivity implements LoadMoreListView.OnLoadMoreListener, AdapterView.OnItemClickListener, RequestTool.TokenRefreshListener{
	private static final String TAG = "PublishAudioActivity";
	/**
	 * Message codes posted from the Volley callbacks and onComplete to mNetworkHandler.
	 */
	private static final int GET_PUBLISH_AUDIO_SUCCESS = 0x1;
	private static final int GET_PUBLISH_AUDIO_FAIL    = 0x2;
	private static final int TOKEN_WRONG               = 0x3;
	public static final String PUBLISH_USER_ID = "userid";
	public static final String PUBLISH_PROGRAM_NAME = "programname";
	public static final String PUBLISH_PROGRAM_ID = "programid";
	public static final String PUBLISH_PROGRAM_LOGO = "programlogo";
	private String eventType = "get"; // get->refresh->more
	private PublishAudioAdapter mAdapter;
	/**
	 * Page numbers start at 1, and clear resets the page to 1 for get and refresh.
	 */
	private int page = 1;
	private String userId, programId, url;
	/**
	 * Total item count the server reported in the last successful response, compared against
	 * mAudios.size() in onLoadMore.
	 */
	private int totalCount;
	private final PublishAudioActivityHandler mNetworkHandler = new PublishAudioActivityHandler(this);
	private ArrayList<CardResource> mAudios;
	private RelativeLayout empty;
	private LoadMoreListView mListView;
	private CircularProgressView mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_audio);
		userId = getIntent().getStringExtra(PUBLISH_USER_ID);
		String programName = getIntent().getStringExtra(PUBLISH_PROGRAM_NAME);
		programId = getIntent().getStringExtra(PUBLISH_PROGRAM_ID);
		url = getIntent().getStringExtra(PUBLISH_PROGRAM_LOGO);
		mAudios = new ArrayList<CardResource>();
		initBackTopBar(programName);
		initView();
		if (!TextUtils.isEmpty(userId)) {
			onGet();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void initView() {
		mListView = (LoadMoreListView) findViewById(R.id.publish_audio_listview);
		mAdapter = new PublishAudioAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnLoadMoreListener(this);
		mListView.setOnItemClickListener(this);
		// The footer adds a row past the data, so ListView positions can exceed mAudios;
		// onItemClick guards against that.
		mListView.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.view_foot_empty, null));
		mProgressBar = (CircularProgressView) findViewById(R.id.publish_audio_progressBar);
		empty = (RelativeLayout) findViewById(R.id.publish_audio_tv);
		setScrollHideMiniPlayer(mListView);
	}
	
	private void onGet() {
		// reset eventType and page
		eventType = "get";
		clear();
		getData();
	}

	/**
	 * Same as onGet, but eventType "refresh" leaves the list visible, with no spinner.
	 */
	private void onRefresh() {
		eventType = "refresh";
		clear();
		getData();
	}

	private void onGetMore() {
		eventType = "more";
		// The page advances before the request. The handler steps it back if the request fails, so
		// the next try asks for the same page.
		page++;
		getData();
	}

	private void clear() {
		page = 1;
	}

	public void getData() {
		// Only the first load swaps the list for the spinner; refresh and more keep the current
		// rows on screen.
		if (eventType.equals("get")){
			mProgressBar.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		}
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// An empty body, an unparsable envelope, a non-zero code or null data each end in
				// GET_PUBLISH_AUDIO_FAIL. The one exception is a code shouldRefreshToken accepts,
				// which posts TOKEN_WRONG instead.
				if (!TextUtils.isEmpty(response)) {
					FMHttpResponse br = RequestTool
							.parseBaseHttpResponse(response);
					if (br != null && br.getCode() == 0) {
						PublishAudioList temp = JsonTool.parseObject(br
								.getData().toString(),
								PublishAudioList.class);
						if (temp != null) {
							// setData runs before the success message, so the rows and the empty
							// view are updated before showListView ends the loading UI.
							setData(temp);
							mNetworkHandler
									.sendEmptyMessage(GET_PUBLISH_AUDIO_SUCCESS);
						} else {
							mNetworkHandler
									.sendEmptyMessage(GET_PUBLISH_AUDIO_FAIL);
						}
					} else { 
						if (br != null && RequestTool.shouldRefreshToken(br.getCode())){
							mNetworkHandler.sendEmptyMessage(TOKEN_WRONG);
						}else{
							mNetworkHandler.sendEmptyMessage(GET_PUBLISH_AUDIO_FAIL);
						}
					} 
				} else {
					mNetworkHandler
					.sendEmptyMessage(GET_PUBLISH_AUDIO_FAIL);
				}
			}

		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mNetworkHandler
				.sendEmptyMessage(GET_PUBLISH_AUDIO_FAIL);
				error.printStackTrace();
			}
		};
		RequestTool.getResourceList(listener,
				errorListener, userId, programId, page, "desc", TAG);
	}
	
	private static class PublishAudioActivityHandler extends
	WeakHandler<PublishAudioActivity> {

		public PublishAudioActivityHandler(PublishAudioActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			PublishAudioActivity owner = getOwner();
			// The owner is null once the activity has been collected, and then the message is
			// dropped.
			if (owner == null) {
				return;
			}
			switch (msg.what) {
			case GET_PUBLISH_AUDIO_SUCCESS:
				owner.showListView();
				break;
			case GET_PUBLISH_AUDIO_FAIL:
				// Example: a "more" request for page 3 fails, page goes back to 2, and the next
				// onLoadMore asks for page 3 again.
				if (owner.eventType.equals("more"))
					owner.page--;
				owner.showListView();
				break;
			case TOKEN_WRONG:
				// The activity is passed as the TokenRefreshListener, so the outcome comes back
				// through onComplete.
				RequestTool.refreshToken(owner);
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping queued messages and cancelling requests tagged TAG keeps late callbacks from
		// touching views after destroy.
		mNetworkHandler.removeCallbacksAndMessages(null);
		FMApplication.getAppContext().cancelPendingRequests(TAG);
	}


	private void setData(PublishAudioList publish) {
		List<CardResource> audios = publish.getList();
		// An empty or null list leaves mAudios untouched, even on refresh, but totalCount is still
		// updated below.
		if (audios != null && audios.size() > 0) {
			if (eventType.equals("get") || eventType.equals("refresh")){
				mAudios.clear();
				mAudios.addAll(audios);
				mAdapter.notifyDataSetChanged();
			} else {
				mAudios.addAll(audios);
				mAdapter.notifyDataSetChanged();
			}
		}
		totalCount = publish.getCount();
		// The empty view follows the server's count, not the size of the local list.
		if (totalCount == 0) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
	}

	class PublishAudioAdapter extends MyBaseAdapter<CardResource> {

		private Context mContext;
		private boolean isEdit = false;

		public PublishAudioAdapter(Context context) {
			// The adapter is backed by mAudios itself, so setData's changes appear once
			// notifyDataSetChanged is called.
			super(mAudios, context);
			this.mContext = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_publish_audio, null);
				vh = new ViewHolder();
				vh.iv = (ImageView) convertView.findViewById(R.id.adapter_publish_audio_iv);
				vh.title = (TextView) convertView.findViewById(R.id.adapter_publish_audio_title);
				vh.subtitle = (TextView) convertView.findViewById(R.id.adapter_publish_audio_subtitle);
				vh.time = (TextView) convertView.findViewById(R.id.adapter_publish_audio_time);
				vh.play = (ImageView) convertView.findViewById(R.id.adapter_publish_audio_play);
				vh.playIcon = (ImageView) convertView.findViewById(R.id.playing);
				vh.cbLay = (LinearLayout) convertView.findViewById(R.id.adapter_publish_audio_cb_lay);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// The checkbox layout is hidden on every bind.
			vh.cbLay.setVisibility(View.GONE);
			final CardResource cardResource = (CardResource) getItem(position);
			// Every row shows the same program logo from the intent, or a default image when there
			// is no url.
			if (!TextUtils.isEmpty(url)){
				Picasso.with(mContext).load(url).into(vh.iv);
			}else{
				Picasso.with(mContext).load(R.drawable.ic_mini_player_default_image).into(vh.iv);
			}
			vh.title.setText(cardResource.getTitle());
			vh.subtitle.setText(cardResource.getProgramName());
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			// updateTime is read as seconds and multiplied by 1000 to get the milliseconds Date
			// expects.
			String sd=sdf.format(new Date(Long.parseLong(cardResource.getUpdateTime())*1000));
			vh.time.setText(sd);
			vh.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playCardResource(mAudios,cardResource);
				}
			});
			int id = Integer.parseInt(cardResource.getId());
			// A pause drawable marks this row as the playing item: its animation starts and the
			// button shows pause. Otherwise the animation is stopped and hidden, which also clears
			// a running animation a recycled row carried from an earlier item.
			if (getAudioPlayImageDrawable(id, 1) == R.drawable.pause) {
				vh.playIcon.setVisibility(View.VISIBLE);
				AnimationDrawable ani = (AnimationDrawable) vh.playIcon.getBackground();
				ani.start();
				vh.play.setImageResource(R.drawable.pause);
			} else {
				AnimationDrawable ani = (AnimationDrawable) vh.playIcon.getBackground();
				ani.stop();
				vh.playIcon.setVisibility(View.GONE);
				vh.play.setImageResource(R.drawable.play);
			}
			return convertView;
		}
		
		public void setEdit(boolean isEdit) {
			// Notifies only on a real change, so repeated calls with the same value do not rebind
			// the list.
			if (this.isEdit != isEdit) {
				this.isEdit = isEdit;
				this.notifyDataSetChanged();
			}
		}
	}

	static class ViewHolder {
		public ImageView iv;
		public TextView title;
		public TextView subtitle;
		public TextView time;
		public ImageView play;
		public ImageView playIcon;
		public LinearLayout cbLay;

	}

	@Override
	public void onLoadMore() {
		// Example: with totalCount 25 and 20 rows loaded, the next page is fetched; with 25
		// loaded, the list is told there is nothing more.
		if (totalCount > mAudios.size()) {
			onGetMore();
		} else {
			mListView.setNoMoreToLoad();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// The bound check skips the footer row, whose position equals mAudios.size().
		if (mAudios != null && mAudios.size() != 0 && position < mAudios.size()) {
			CardResource cardResource = (CardResource) mAdapter.getItem(position);
			playCardResource(mAudios,cardResource);
		}
	}
	
	/**
	 * Converts every loaded item into the play list and starts at the tapped item's index in
	 * `list`, so the player can move through all loaded rows.
	 */
	private void playCardResource(List<CardResource> list,CardResource previousCardResource){
			ArrayList<Audio> audioList = new ArrayList<Audio>();
			for(CardResource audio : list){
				Audio a = audio.convertToAudio();
				audioList.add(a);
			}
			PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND,audioList,list.indexOf(previousCardResource));
			RecordV recordV = new RecordV();
			recordV.setPtype("ra");
			recordV.setType("other");
			recordV.setVid1("other");
			recordV.setVid2("upload");
			recordV.setVid3(previousCardResource.getProgramId());
			onPlayClick(playList, false, true,recordV);
	}

	/**
	 * After a token refresh, get and refresh restart from page 1. For more, getData is called
	 * directly, because page was already advanced by onGetMore. A failed refresh takes the failure
	 * path, which for more rolls the page back.
	 */
	@Override
	public void onComplete(boolean isSuccess) {
		if (isSuccess){
			if (eventType.equals("get")){
				onGet();
			}else if (eventType.equals("refresh")){
				onRefresh();
			}else if (eventType.equals("more")){
				getData();
			}
		} else {
			mNetworkHandler.sendEmptyMessage(GET_PUBLISH_AUDIO_FAIL);
		}
	}
	
	/**
	 * Only the first load has a spinner to end, and only more has a load-more footer to complete;
	 * refresh needs neither.
	 */
	private void showListView(){
		if (eventType.equals("get")){
			mProgressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
		if (eventType.equals("more"))
			mListView.onLoadMoreComplete();
	}
	
	@Override
	public void updatePlayStatus(int status) {
		super.updatePlayStatus(status);
		// Rebinding every row lets getView recheck which item is playing and move the play icon to
		// match.
		mAdapter.notifyDataSetChanged();
	}
}
