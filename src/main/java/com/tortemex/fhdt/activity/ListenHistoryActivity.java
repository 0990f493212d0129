/*
 * Shows the user's listening history as a list grouped under pinned date headers, lets the user
 * pick entries for batch deletion, and plays the whole history starting from a tapped entry. The
 * activity owns the history list and the current selection. HistoryAdapter flattens the history
 * into header and audio rows and reads the selection to draw checkboxes. Edit mode, select-all,
 * deselect-all, delete and row taps each change the selection first, then call setList and
 * notifyDataSetChanged so the rows are rebuilt from historyList. A receiver for the listen history
 * reload action is registered in onCreate and unregistered in onDestroy.
 */
package com.tortemex.fhdt.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.TimeUtil;
import com.tortemex.fhdt.useraction.HistoryAction;
import com.tortemex.fhdt.view.CustomCheckBox;
import com.tortemex.fhdt.view.PinnedSectionListView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ListenHistoryActivity extends MiniPlayBaseActivity implements AdapterView.OnItemClickListener{
	
	/**
	 * historyList is replaced on each load. selectAudios holds the entries picked in edit mode and
	 * shares the same DemandAudio objects, so its contains and remove calls depend on DemandAudio
	 * equality.
	 */
	private List<DemandAudio> historyList,selectAudios=new ArrayList<DemandAudio>();
	private HistoryAdapter mAdapter;
	private PinnedSectionListView listview;
	private View foot;
	private ImageView back;
	private TextView edit_btn;
	private ReLoadUserActionReceiver receiver;
	
	@Override
	protected void onResume() {
		super.onResume();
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
		setContentView(R.layout.activity_listen_history);
		findView();
		// The filter matches only the listen history reload action. The receiver is registered
		// before the first load and unregistered in onDestroy.
		receiver = new ReLoadUserActionReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_reload_listen_history");
		registerReceiver(receiver, filter);
		loadListenHistory();
	}

	private void initActionBar() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_edit, null);
		initTopBar(view);
		TextView title = (TextView) view.findViewById(R.id.actionbar_title);
		title.setText(R.string.title_activity_listen_history);
		back = (ImageView) view.findViewById(R.id.actionbar_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    edit_btn = (TextView) view.findViewById(R.id.actionbar_edit);
	    edit_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The adapter only exists once loadListenHistory has run, so the button does
				// nothing before the first load.
				if(mAdapter!=null) {
					if(mAdapter.isEdit()) {
						changeEditMode(false);
					} else {
						changeEditMode(true);
					}
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in onCreate; without it the receiver would stay
		// registered with the destroyed activity.
		unregisterReceiver(receiver);
		listview = null;
		mAdapter = null;
		historyList = null;
		selectAudios = null;
		back = null;
		edit_btn =null;
		foot = null;
	}

	@Override
	protected void loadListenHistory() {
		// Each call builds a fresh adapter that starts outside edit mode. The empty placeholder is
		// shown when the history is null or has no entries.
		historyList = HistoryAction.getListenHistoryAudios();
		mAdapter = new HistoryAdapter(historyList,false);
		listview.setAdapter(mAdapter);
		View history_empty = findViewById(R.id.history_empty);
		if(historyList!=null&&historyList.size()>0) {
			history_empty.setVisibility(View.GONE);
		} else {
			history_empty.setVisibility(View.VISIBLE);
		}
	}

	private void findView() {
		foot = getLayoutInflater().inflate(R.layout.empty_foot, null);
		listview = (PinnedSectionListView) findViewById(R.id.listview);
		// The footer is added here, before loadListenHistory sets the adapter, because older
		// ListView versions only accept footers added before the adapter.
		listview.addFooterView(foot);
		listview.setNoMoreToLoad();
		listview.setShadowVisible(false);
		listview.setOnItemClickListener(this); 
		setScrollHideMiniPlayer(listview, null, -(int)getResources().getDimension(R.dimen.default_indicator_height));
		listview.setFooterDividersEnabled(false);
	}

	/**
	 * List.equals is true only when both lists hold equal elements in the same order. Ticking
	 * every row one by one in a different order from the history therefore does not count as all
	 * selected.
	 */
	private boolean isAllselected() {
		  return selectAudios.equals(historyList);
	}
	
	@Override
	protected void doDeSelectall() {
		selectAudios.clear();
		setDeleteNum(0);
		// Rebuilding after the clear makes every checkbox redraw unchecked.
		mAdapter.setList(historyList);
		mAdapter.notifyDataSetChanged();
		showDeSelectallUi();
	}

	@Override
	protected void doDelete() {
        // Acts only when something is selected. Leaving edit mode afterwards clears the selection
        // and rebuilds the rows from historyList.
        if(selectAudios.size()>0) {
        	HistoryAction.batchDeleteHistory(selectAudios);
            changeEditMode(false);
            UmengProxy.onEvent("playhistory_clear");
        }
	}

	@Override
	protected void doSelectall() {
  	    // The history is copied in its own order, so a later isAllselected check compares equal.
  	    if(historyList!=null){
  			selectAudios.clear();
  			selectAudios.addAll(historyList);
  			setDeleteNum(selectAudios.size());
  			mAdapter.setList(historyList);
  			mAdapter.notifyDataSetChanged();
  			showSelectallUi();
  	    }
	}

	private void changeEditMode(boolean edit) {
	  if(edit) {
		  edit_btn.setText(R.string.cancel);
	  } else {
		  edit_btn.setText(R.string.edit);
	  }
	  // The selection is cleared before the adapter is rebuilt, so rows in either mode draw with
	  // no box ticked.
	  selectAudios.clear();
	  setDeleteNum(0);
	  showEditModeUi(edit);
	  mAdapter.setEdit(edit);
	  mAdapter.setList(historyList);
	  mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Date header rows are ignored, and so are positions at or beyond getCount, such as the
		// footer row.
		if(mAdapter!=null&&position<mAdapter.getCount()) {
			Item item = (Item) mAdapter.getItem(position);
			if(item!=null&&item.type==Item.AUDIO) {
				HistoryAudioItem his = (HistoryAudioItem) item;
				DemandAudio audio = his.audio;
			    if(mAdapter.isEdit()) {
					// In edit mode a tap toggles the entry in the selection and redraws the rows
					// instead of playing the entry.
					boolean checked = selectAudios.contains(audio); 
				    if(checked) {
				    	selectAudios.remove(audio);
				    } else {
				    	selectAudios.add(audio);
				    }
				    setDeleteNum(selectAudios.size());
				    mAdapter.setList(historyList);
				    mAdapter.notifyDataSetChanged();
			    } else {
			    	// Outside edit mode the whole history becomes a demand playlist that starts at
			    	// the tapped entry. For example, tapping the third audio row plays index 2,
			    	// because indexOf searches a list that has no header rows.
			    	ArrayList<Audio> audioList = new ArrayList<Audio>();
			    	audioList.addAll(historyList);
			        int playIndex = audioList.indexOf(audio);
			        PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, playIndex);
			    	//播放统计参数，vid3 为节目id
		            RecordV mRecordV = new RecordV();
		            mRecordV.setPtype("ra");
		            mRecordV.setType("other");
		            mRecordV.setVid1("other");
		            mRecordV.setVid2("his");
		            mRecordV.setVid3(String.valueOf(audio.getProgramId()));
			    	onPlayClick(playList, true,false,mRecordV);
			    	UmengProxy.onEvent("playhistory_play");
				}
			}			
		}
	}
	
	@Override
	public void updatePlayStatus(int playStatus) {
		super.updatePlayStatus(playStatus);
		// Redraws the rows so the entry that started or stopped playing switches to or from the
		// listening label.
		if(mAdapter!=null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Row tag shared by header and audio rows. type doubles as the adapter view type, so DATE and
	 * AUDIO must stay between 0 and getViewTypeCount minus one.
	 */
	static class Item {
		
		public static final int DATE = 0;
		
		public static final int AUDIO = 1;
		
		public final int type;
		
		public Item(int type) {
			this.type = type;
		}
	}
	
	/**
	 * Header row that carries the formatted date text shown above a group.
	 */
	static class DateItem extends Item {

		public String date;
		
		public DateItem(int type,String date) {
			super(type);
			this.date=date;
		}
	}
	
	/**
	 * Audio row wrapping one history entry; getView and onItemClick read its audio.
	 */
	static class HistoryAudioItem extends Item {
		
		public DemandAudio audio;
		
		public HistoryAudioItem(int type, DemandAudio audio) {
			super(type);
			this.audio = audio;
		}
	}
	
	/**
	 * Caches the child views of an audio row so a recycled row skips the findViewById calls.
	 */
	public static class AudioViewHolder {
		ImageView iv_history_audio_image;
		CustomCheckBox cb_select;
		TextView tv_audio_name;
		TextView tv_listen_position;
		TextView tv_programname;
	}
	
	/**
	 * Turns the flat history into header and audio rows and pins header rows while the list
	 * scrolls. edit only controls whether checkboxes are shown.
	 */
	class HistoryAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
	
		private List<Item> items;
		private boolean edit;
		
		public boolean isEdit() {
			return edit;
		}

		public void setEdit(boolean edit) {
			this.edit = edit;
		}

		public HistoryAdapter(List<DemandAudio> historyList,boolean edit) {
			buildItems(historyList);
			this.edit = edit;
		}
		
		public void setList(List<DemandAudio> historyList) {
			buildItems(historyList);
		}
		
		/**
		 * A null or empty history leaves items null, which getCount reports as zero rows.
		 * Otherwise the first entry always gets a header.
		 */
		private void buildItems(List<DemandAudio> historyList) {
			if(historyList==null||historyList.isEmpty()) {
				items = null;
			} else {
				if(items==null) {
					items = new ArrayList<Item>();
				}
				if(items.size()>0) {
					items.clear();
				}
				items = new ArrayList<Item>();
				// Set once a header's date fails both TimeUtil checks against the current time,
				// which is taken in seconds. After that, every later entry goes under that header
				// and no more headers are added.
				boolean longAgoExists = false;//hasLongAgoTime
				final long todayTime = System.currentTimeMillis() / 1000;
				long targetTime = historyList.get(0).getListenHistoryCreateTime();
				final DateItem item = new DateItem(Item.DATE, TimeUtil.getDynamicDate(targetTime));
				items.add(item);
				if(!TimeUtil.isSameWeek(todayTime, targetTime)&&!TimeUtil.isYestoday(todayTime, targetTime)) {
					longAgoExists = true;
				}
				// For entries on days d1, d1, d2, d3, d4, where only d3 fails both checks, the
				// rows are: header d1, two rows, header d2, one row, header d3, then two rows with
				// no header for d4.
				for(DemandAudio audio:historyList) {
					if(longAgoExists) {
						final HistoryAudioItem hai = new HistoryAudioItem(Item.AUDIO, audio);
						items.add(hai);
					} else {
						// Each entry is compared with the date of the current header, not with the
						// previous entry, so a new header starts whenever the day changes.
						if(TimeUtil.isSameDay(targetTime, audio.getListenHistoryCreateTime())) {
							final HistoryAudioItem hai = new HistoryAudioItem(Item.AUDIO, audio);
					        items.add(hai);
					    } else {
					    	targetTime = audio.getListenHistoryCreateTime();
					        final DateItem item1 = new DateItem(Item.DATE, TimeUtil.getDynamicDate(targetTime));
					        items.add(item1);
						    final HistoryAudioItem hai = new HistoryAudioItem(Item.AUDIO, audio);
						    items.add(hai);
						    if(!TimeUtil.isSameWeek(todayTime, targetTime)&&!TimeUtil.isYestoday(todayTime, targetTime)) {
						    	longAgoExists = true;
						    }
					    }
					}
				}
			}
		}
		
		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null, which both getItemViewType and onItemClick check
			// for.
			return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			AudioViewHolder avholder = null;
			int itemViewType = getItemViewType(position);
			// Only audio rows get a holder. Date rows are inflated fresh below on every call,
			// whatever convertView holds.
			if (convertView == null) {			
				switch (itemViewType) {
				case Item.AUDIO:
					convertView = getLayoutInflater().inflate(R.layout.adapter_listen_history_audio,parent,false);
					avholder = new AudioViewHolder();
					avholder.cb_select = (CustomCheckBox)convertView.findViewById(R.id.cb_select);
					avholder.iv_history_audio_image = (ImageView)convertView.findViewById(R.id.iv_history_audio_image);
					avholder.tv_audio_name = (TextView)convertView.findViewById(R.id.tv_audio_name);
					avholder.tv_listen_position = (TextView)convertView.findViewById(R.id.tv_listen_position);
					avholder.tv_programname = (TextView)convertView.findViewById(R.id.tv_audio_duration);
					convertView.setTag(avholder);
					break;
				default:
					break;
				}
			} else {
		        switch (itemViewType) {
				case Item.AUDIO:
					avholder = (AudioViewHolder)convertView.getTag();
					break;
				default:
					break;
				}
			}
			final Item item = (Item) getItem(position);
	        switch (itemViewType) {
	        case Item.DATE:
	        	// The header is inflated without a parent, so its root layout attributes are not
	        	// applied; the height is therefore set explicitly from resources.
	        	convertView = getLayoutInflater().inflate(R.layout.adapter_listen_history_date, null);
	        	final AbsListView.LayoutParams para = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						(int)convertView.getResources().getDimension(R.dimen.height_of_listen_history_date_item));
	        	convertView.setLayoutParams(para);
	        	final DateItem dateItem = (DateItem) item;
	            final TextView tv_date = (TextView)convertView.findViewById(R.id.tv_date);			
			    tv_date.setText(dateItem.date);
				break;
	        case Item.AUDIO:
				final HistoryAudioItem hai = (HistoryAudioItem) item;
				final DemandAudio audio = hai.audio;
			    // Uses the first non-empty value among the 100_100 image, the program logo and the
			    // small picture. When all three are empty, the default drawable is loaded
			    // directly.
			    String imageUrl = audio.getImg100_100();
			    if(TextUtils.isEmpty(imageUrl)){
			    	imageUrl = audio.getProgramLogo();
			    }
			    if(TextUtils.isEmpty(imageUrl)){
			    	imageUrl = audio.getSmallPictureUrl();
			    }
			    if(TextUtils.isEmpty(imageUrl)){
			    	Picasso.with(ListenHistoryActivity.this).load(R.drawable.ic_mini_player_default_image).into(avholder.iv_history_audio_image);
			    }else{
			    	Picasso.with(ListenHistoryActivity.this).load(imageUrl)
			    		.placeholder(R.drawable.ic_mini_player_default_image)
			    		.error(R.drawable.ic_mini_player_default_image)
			    		.into(avholder.iv_history_audio_image);
			    }
			    avholder.tv_audio_name.setText(audio.getTitle());
			    avholder.tv_programname.setText(audio.getProgramName());
			    int listenPosition = audio.getListenPosition();
			    final String text = setListenPostionText(audio,listenPosition);
			    avholder.tv_listen_position.setText(text);
			    setCheckBoxStatus(avholder, audio);
				break;
	        default:
	        	break;
			}
			return convertView;
		}
		
		/**
		 * Playing state takes priority over progress. Otherwise a position within 5000 of the
		 * duration, in the units getDuration uses, counts as complete: a duration of 300000 and a
		 * position of 296000 differ by 4000. Any other position is shown formatted as
		 * position/duration.
		 */
		private String setListenPostionText(DemandAudio audio,int listenPosition) {
			String text;
			if(isAudioPlaying(Item.AUDIO, audio.getId())) {
				text = getString(R.string.listening);
			} else if(Math.abs(audio.getDuration()-audio.getListenPosition())<=5000) {
				text = getString(R.string.listen_complete);
			} else {
				final String s = TimeUtil.castToListenHistoryTime(audio.getListenPosition())+"/"+
						TimeUtil.castToListenHistoryTime(audio.getDuration());
				text = getString(R.string.listen_position,s);
		    }
			return text;
		}
		
		/**
		 * The click listener is rebound on every bind because a recycled row may now show a
		 * different audio.
		 */
		private void setCheckBoxStatus(AudioViewHolder avholder,final DemandAudio audio) {
			if(edit) {
			   avholder.cb_select.setVisibility(View.VISIBLE);
			   avholder.cb_select.setOnClickListener(new View.OnClickListener() {
				   @Override
				   public void onClick(View v) {
					   CustomCheckBox cb = (CustomCheckBox) v;
					   if(cb.isChecked()){
						   if(!selectAudios.contains(audio)){
							   selectAudios.add(audio);
							   setDeleteNum(selectAudios.size());
						   }
						   // When the selection now equals historyList, doSelectall rebuilds it
						   // from the history and switches to the select-all UI.
						   if(isAllselected()) {
							   doSelectall();
						   }
					   }else{
						   if(selectAudios.contains(audio)){
							   selectAudios.remove(audio);
							   setDeleteNum(selectAudios.size());
						   }
					   }
				   }
			   });
			   // The checked state is read from the shared selection, so it survives recycling and
			   // rebuilds.
			   avholder.cb_select.setChecked(selectAudios.contains(audio));
	        } else {
	    	   avholder.cb_select.setVisibility(View.GONE);
	        }
		}
		
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// Only date headers stick to the top while scrolling.
			return viewType == Item.DATE;
		}

		@Override
		public int getViewTypeCount() {
			// Two types, DATE and AUDIO, so the list keeps separate recycle pools for header rows
			// and audio rows.
			return 2;
		}
		
		@Override
	    public int getItemViewType(int position) {
		    final Item item = (Item) getItem(position);
		    // A null item falls back to the BaseAdapter type, which is 0.
		    return item != null ? item.type : super.getItemViewType(position);
	    }
		
	}
	
}
