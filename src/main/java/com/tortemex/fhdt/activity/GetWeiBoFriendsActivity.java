/*
 * Loads Weibo friends page by page into a load-more list and lets the user invite each friend by
 * sharing a post that @-mentions them. onCreate wires up the list, the adapter and the sharing
 * platform, then calls loadweibodata; after that, each onLoadMore from the list calls it again for
 * the next page. Friend-list results come back through an anonymous listener, are moved to the
 * main thread through the handler, tagged with an "isinvitefriends" flag and appended to the users
 * list that the adapter reads. Tapping invite marks the friend as invited, redraws the rows and
 * shares through plat, whose completion callback makes the handler show a toast.
 */
package com.tortemex.fhdt.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.quanqi.circularprogress.CircularProgressView;

public class GetWeiBoFriendsActivity extends TouchEventBaseActivity implements LoadMoreListView.OnLoadMoreListener,
		PlatformActionListener {

	private LoadMoreListView mListView;
	private WeiBoFriendsAdapter weiBoFriendsAdapter;
	private CircularProgressView loading;
	/**
	 * Page index passed to listFriend; starts at 0 and is advanced as soon as a request is sent,
	 * before any result for it arrives.
	 */
	private int nextpage = 0;
	/**
	 * Backing list for the adapter: each map is one friend as returned under "users", plus the
	 * "isinvitefriends" flag ("0" not invited, "1" invited) that this class adds.
	 */
	private ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
	/**
	 * Platform used only for sending invites; its listener is this activity, while friend-list
	 * requests go through the separate weibo instance and its own listener.
	 */
	private Platform plat;
	private SinaWeibo weibo;
	private ImageView backbtn;
	private View header;
	private GetWeiBoFriendsActivityHandler handler;

	/**
	 * Shows the outcome of an invite as a toast: what == 1 gives the success text, any other value
	 * the failure text; the activity also uses it to run list updates on the main thread.
	 */
	private static class GetWeiBoFriendsActivityHandler extends WeakHandler<GetWeiBoFriendsActivity> {

		GetWeiBoFriendsActivity owner = null;

		public GetWeiBoFriendsActivityHandler(GetWeiBoFriendsActivity t) {
			super(t);
			owner = t;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Toast.makeText(owner, "邀请成功", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(owner, "邀请失败", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Created in the constructor so the handler exists before onCreate starts the first friend
	 * request.
	 */
	public GetWeiBoFriendsActivity() {
		handler = new GetWeiBoFriendsActivityHandler(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getlistener);
		initActionBar();

		weibo = new SinaWeibo(this);
		mListView = (LoadMoreListView) findViewById(R.id.listview);
		mListView.setOnLoadMoreListener(this);
		findViewById(R.id.root).setBackgroundColor(getResources().getColor(R.color.white));

		loading = (CircularProgressView) this.findViewById(R.id.loading);
		loading.setVisibility(View.VISIBLE);
		weiBoFriendsAdapter = new WeiBoFriendsAdapter();
		// The SDK is initialised before getPlatform is asked for the Weibo platform a few lines
		// below.
		ShareSDK.initSDK(this);
		mListView.setAdapter(weiBoFriendsAdapter);

		plat = ShareSDK.getPlatform(GetWeiBoFriendsActivity.this, SinaWeibo.NAME);
		plat.setPlatformActionListener(GetWeiBoFriendsActivity.this);
		loadweibodata();

		AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
		setScrollHideMiniPlayer(mListView, scrollListener);

	}

	protected void initActionBar() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_edit, null);
		initTopBar(view);
		TextView title = (TextView) view.findViewById(R.id.actionbar_title);
		TextView edit = (TextView) view.findViewById(R.id.actionbar_edit);
		edit.setVisibility(View.GONE);
		title.setText(R.string.invite_weibo_friends);
		view.findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetWeiBoFriendsActivity.this.finish();
			}
		});

	}

	/**
	 * Re-installs the friend-list listener on every call, replacing the previous one, then
	 * requests 50 friends for the current page.
	 */
	public void loadweibodata() {

		// action 2 is the friend list request issued by listFriend
		weibo.setPlatformActionListener(new PlatformActionListener() {
			// Ends the loading state on the main thread when the friend list fails or is cancelled.
			private final Runnable endLoading = new Runnable() {
				@Override
				public void run() {
					mListView.onLoadMoreComplete();
					loading.setVisibility(View.GONE);
				}
			};

			public void onError(Platform weibo, int action, Throwable t) {
				t.printStackTrace();
				if (action == Platform.ACTION_GETTING_FRIEND_LIST) {
					handler.post(endLoading);
				}
			}

			public void onComplete(Platform weibo, int action, final HashMap<String, Object> res) {
				if (action == Platform.ACTION_GETTING_FRIEND_LIST) {
					// The result is handled on the main thread one second after the callback,
					// because it touches the list view and the adapter.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							mListView.onLoadMoreComplete();
							loading.setVisibility(View.GONE);
							@SuppressWarnings("unchecked")
							ArrayList<HashMap<String, Object>> array = (ArrayList<HashMap<String, Object>>) res
									.get("users");
							// An empty page ends paging: for example, if page 3 returns 0 users,
							// setNoMoreToLoad is called and users stays as it was.
							if (array.size() > 0) {
								for (int i = 0; i < array.size(); i++) {
									// Each new friend starts as not invited, so its row shows the
									// invite button.
									array.get(i).put("isinvitefriends", "0");
								}
								users.addAll(array);
								weiBoFriendsAdapter.notifyDataSetChanged();
							} else {
								mListView.setNoMoreToLoad();
							}

						}
					}, 1000);

				}
			}

			public void onCancel(Platform weibo, int action) {
				if (action == Platform.ACTION_GETTING_FRIEND_LIST) {
					handler.post(endLoading);
				}
			}
		});
		weibo.listFriend(50, nextpage, null);
		nextpage++;

	}

	/**
	 * Cancelled shares show nothing.
	 */
	@Override
	public void onCancel(Platform platform, int action) {

	}

	/**
	 * Fires for plat's share calls and sends message 1, so the handler shows the success toast.
	 */
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		handler.sendEmptyMessage(1);
	}

	/**
	 * Share errors show nothing.
	 */
	@Override
	public void onError(Platform platform, int action, Throwable t) {

	}

	@Override
	public void onLoadMore() {
		loadweibodata();
	}

	class WeiBoFriendsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// final so that the click listener below keeps the map for this position even after
			// the row view is recycled.
			final HashMap<String, Object> itemdata = users.get(position);
			ViewHolder viewHolder;
			String isverify;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(GetWeiBoFriendsActivity.this).inflate(R.layout.getweiboitem, null);
				viewHolder.headerview = (RoundedImageView) convertView.findViewById(R.id.headerImage);
				viewHolder.weiboname = (TextView) convertView.findViewById(R.id.weiboname);
				viewHolder.isvertify = (ImageView) convertView.findViewById(R.id.vertify);
				viewHolder.invite = (TextView) convertView.findViewById(R.id.invitperson);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// String.valueOf matches both a Boolean true and the text "true"; a missing key
			// becomes "null", which hides the badge.
			isverify = String.valueOf(itemdata.get("verified"));
			viewHolder.weiboname.setText(String.valueOf(itemdata.get("name")));
			if (isverify.equals("true")) {
				viewHolder.isvertify.setVisibility(View.VISIBLE);
			} else {
				viewHolder.isvertify.setVisibility(View.GONE);
			}

			String isinvitefriends = String.valueOf(itemdata.get("isinvitefriends"));

			if (isinvitefriends.equals("0")) {
				viewHolder.invite.setBackgroundResource(R.drawable.personalfocus);
				viewHolder.invite.setText("邀请");
			} else {
				viewHolder.invite.setBackgroundResource(R.drawable.personalunfocus);
				viewHolder.invite.setText("已邀请");
			}

			// The default icon is shown while the avatar loads and also if loading fails.
			Picasso.with(GetWeiBoFriendsActivity.this.getApplicationContext()).load(String.valueOf(itemdata.get("avatar_large"))).placeholder(R.drawable.default_icon_m)
					.error(R.drawable.default_icon_m).into(viewHolder.headerview);

			// The listener is replaced on every bind, so a recycled row invites the friend it
			// shows now, not the friend it first held.
			viewHolder.invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is set before sharing, so the button switches to the invited look
					// as soon as notifyDataSetChanged rebinds the rows.
					itemdata.put("isinvitefriends", "1");
					weiBoFriendsAdapter.notifyDataSetChanged();
					SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
					// The text starts with @name so the shared post mentions the invited friend.
					sp.text = "@" + itemdata.get("name") + " 我正在使用示例FM，听有声小说、音乐、相声、评书、新闻、脱口秀、笑话段子、英语、儿歌儿童故事......你想听的这里都有，赶快来用用看吧！手机客户端下载地址：网页链接（分享自@示例FM电台）http://diantai.example/m/";
					plat.share(sp);
				}
			});

			return convertView;
		}
	}

	class ViewHolder {
		TextView weiboname;
		ImageView isvertify;
		TextView invite;
		RoundedImageView headerview;
	}
}
