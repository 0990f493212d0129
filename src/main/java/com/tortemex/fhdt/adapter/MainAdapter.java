/*
 * Feeds a list view of home-page cards. Row 0 is a fixed index header, each following row renders
 * one Card from mList, and a final row opens card editing. getItemViewType picks a row kind from
 * the card's source type. getView inflates or reuses a layout with a view holder for that kind,
 * and the matching set* method fills it and wires its clicks. Program, resource and live clicks
 * build a PlayList and pass it, together with the shared mrecRecordV, to the OnPlayClickListener,
 * while play icons come from the hosting MainActivity. Two help popups are shown over contentView
 * while the header and edit rows are bound, gated by public flags the owner sets.
 */
package com.tortemex.fhdt.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.tortemex.fhdt.activity.MainActivity;
import com.tortemex.fhdt.model.Audio;
import com.tortemex.fhdt.model.Card;
import com.tortemex.fhdt.model.CardCategory;
import com.tortemex.fhdt.model.CardProgram;
import com.tortemex.fhdt.model.CardResource;
import com.tortemex.fhdt.model.CardSpecial;
import com.tortemex.fhdt.model.CardTv;
import com.tortemex.fhdt.model.LiveAudio;
import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.OnPlayClickListener;
import com.tortemex.fhdt.toolbox.PlayConst;
import com.tortemex.fhdt.toolbox.PlayController;
import com.tortemex.fhdt.useraction.DynamicAction;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MainAdapter extends BaseAdapter {

	/**
	 * Log tag for the per-call counter that getView logs.
	 */
	private static final String TAG = "MainAdapter";
	private Context mContext;
	/**
	 * Set from outside. showHelp1 shows its popup only while this is true and clears it at once,
	 * so each set to true yields at most one display.
	 */
	public boolean showDynamicHelp = false; // 是否显示动态的帮助
	/**
	 * Set from outside. showHelp2 clears it on its first check and shows the popup only if the
	 * stored showEditHelp value is still false.
	 */
	public boolean showEditHelp = false; // 是否显示编辑精选帮助图
	protected final LayoutInflater mInflater;
	/**
	 * Cards for the middle rows. Row position p maps to list index p - 1 because row 0 is the
	 * header. It may be null, which getCount and getItemViewType treat as empty.
	 */
	protected ArrayList<Card> mList;
	/**
	 * Row kinds returned by getItemViewType. getView uses them both to choose a layout and to know
	 * which holder class a recycled view's tag holds.
	 */
	private static final int TYPE_INDEX = 0;
	private static final int TYPE_SPECIAL = 1;
	private static final int TYPE_LIVE = 2;
	private static final int TYPE_PROGRAM = 3;
	private static final int TYPE_RANK = 4;
	private static final int TYPE_AUDIO = 5;
	private static final int TYPE_EDIT_PROGRAM = 6;
	/**
	 * Returned for a source type not matched in getItemViewType. It and TYPE_RANK get a bare empty
	 * layout with no holder and no binding.
	 */
	private static final int TYPE_NULL = 7;// 加载空的视图返回
	
	/**
	 * Receives play requests and is cleared by release. The program and resource slot clicks check
	 * it for null before playing.
	 */
	private OnPlayClickListener playClickListener;
	/**
	 * One record reused by every live, program and resource click. Each click overwrites only the
	 * fields it sets, so any field it skips keeps the value from the previous click.
	 */
	private final RecordV mrecRecordV;
	private Fragment mFragment;
	/**
	 * Becomes true once showHelp2 has actually displayed its popup; it is read through
	 * editHelpShowed().
	 */
	private boolean editHelpShowed;
	/**
	 * Each popup and its view are created on first show and reused after that; release drops them.
	 */
	private PopupWindow popupWindow1;
	private View popupView1;
	private PopupWindow popupWindow2;
	private View popupView2;
	/**
	 * Anchor view passed to showAtLocation for both help popups, so it must be attached to a
	 * window when a popup is shown.
	 */
	private View contentView;
	/**
	 * Takes the context from the fragment's activity, so the fragment must be attached when the
	 * adapter is built. The list is kept by reference, so later changes to it appear after
	 * notifyDataSetChanged.
	 */
	public MainAdapter(ArrayList<Card> list, Fragment fragment,OnPlayClickListener listener,View contentView) {
		this.contentView=contentView;
		mList = list;
		mContext = fragment.getActivity();
		mInflater = (LayoutInflater) mContext
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFragment = fragment;
		playClickListener = listener;
		// Type is set once here; the other fields are filled in per click.
		mrecRecordV = new RecordV();
		mrecRecordV.setType("other");
	}

	/**
	 * Drops the references to the list, context, fragment, listener and popups. After this,
	 * getCount reports only the header and edit rows.
	 */
	public void release() {
		mList = null;
		mContext = null;
		mFragment = null;
		playClickListener = null;
		popupWindow1 = null;
		popupView1 = null;
		popupWindow2 = null;
		popupView2 = null;
	}

	@Override
	public int getItemViewType(int position) {
		// A null list counts as empty. Example: with 3 cards, position 0 is the header, positions
		// 1 to 3 map to cards 0 to 2, and position 4 equals count + 1, which is the edit row. With
		// no cards, position 1 is the edit row.
		int count = mList == null ? 0 : mList.size();
		if (position == 0) {
			return TYPE_INDEX;
		} else if (position == count + 1) {
			return TYPE_EDIT_PROGRAM;
		} else {
			// Shift by one to skip the header row.
			Card card = (Card) getItem(position - 1);
			// Source type codes map to row kinds: 3 special, 2 live, 5 audio, 1 program, 4 rank.
			// Any other value falls through to TYPE_NULL. A null source type throws
			// NullPointerException on equals.
			if (card.getSourceType().equals("3")) {
				return TYPE_SPECIAL;
			} else if (card.getSourceType().equals("2")) {
				return TYPE_LIVE;
			} else if (card.getSourceType().equals("5")) {
				return TYPE_AUDIO;
			} else if (card.getSourceType().equals("1")) {
				return TYPE_PROGRAM;
			} else if (card.getSourceType().equals("4")) {// 排行
				return TYPE_RANK;
			}
			return TYPE_NULL;
		}
	}

	@Override
	public int getViewTypeCount() {
		// ListView recycles a convertView only among rows of the same type, and every value
		// getItemViewType returns is below this count.
		return 9;
	}

	@Override
	public int getCount() {
		// The header and edit rows are always present. Example: 3 cards give 5 rows, while a null
		// or empty list gives 2.
		return mList != null && mList.size() != 0 ? mList.size() + 2 : 2;
	}

	@Override
	public Object getItem(int position) {
		// Indexes the card list directly. Callers pass position - 1, and only for middle rows, so
		// the header and edit rows never reach here.
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0, so ids carry no identity.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Logs and increments a counter on every bind, new or recycled.
		Log.d(TAG,String.valueOf(count++));
		ViewHolderIndex vhi = null;
		ViewHolderSubject vhs = null;
		ViewHolderProgram vhp = null;
		ViewHolderEdit vhe = null;
		// Computed once and used for the inflate, the holder lookup and the binding, so all three
		// stay in step.
		int itemViewType = getItemViewType(position);
		// A new row inflates the layout for its kind and caches its child views in a holder set as
		// the tag. A recycled row comes from the same kind, so the tag cast matches.
		if (convertView == null) {
			switch (itemViewType) {
				case TYPE_INDEX:
					vhi = new ViewHolderIndex();
					// Inflated without a parent, so the list applies its own layout params when it
					// adds the row.
					convertView = mInflater.inflate(R.layout.adapter_main_index, null);

					vhi.hot = (RelativeLayout) convertView.findViewById(R.id.main_index_hot);
					vhi.dynamic = (RelativeLayout) convertView.findViewById(R.id.main_index_dynamic);
					vhi.iv_new_update = (ImageView) convertView
					                .findViewById(R.id.iv_new_update);
					vhi.help1 = convertView.findViewById(R.id.help1);
					convertView.setTag(vhi);
					break;

				case TYPE_SPECIAL:
					vhs = new ViewHolderSubject();
					convertView = mInflater.inflate(R.layout.adapter_main_special, null);

					vhs.tv = (TextView) convertView.findViewById(R.id.main_special_title);
					vhs.more = (RelativeLayout) convertView.findViewById(R.id.main_special_more);
					vhs.container = (LinearLayout) convertView
					                .findViewById(R.id.main_special_container);
					convertView.setTag(vhs);
					break;

				case TYPE_LIVE:
				case TYPE_PROGRAM:
				case TYPE_AUDIO:
					vhp = new ViewHolderProgram();
					convertView = mInflater.inflate(R.layout.adapter_main_program, null);

					vhp.tv = (TextView) convertView.findViewById(R.id.main_program_title);
					vhp.more = (RelativeLayout) convertView.findViewById(R.id.main_program_more);
					vhp.container = (LinearLayout) convertView
					                .findViewById(R.id.main_program_container);
					convertView.setTag(vhp);
					break;
				// Rank and unknown rows inflate an empty layout with no tag. Neither the recycled
				// branch nor the binding switch has a case for them, so nothing is filled in.
				case TYPE_NULL:
				case TYPE_RANK:
					convertView = mInflater.inflate(R.layout.adapter_main_empty, null);
					break;

				case TYPE_EDIT_PROGRAM:
					vhe = new ViewHolderEdit();
					convertView = mInflater.inflate(R.layout.adapter_main_edit, null);
					vhe.lay = (RelativeLayout) convertView.findViewById(R.id.main_edit_lay);
					vhe.iv = (ImageView) convertView.findViewById(R.id.edit_new_update);
					vhe.help2 = convertView.findViewById(R.id.help2);
					convertView.setTag(vhe);
					break;
			}
		} else { // convertView != null
			switch (itemViewType) {
				case TYPE_INDEX:
					vhi = (ViewHolderIndex) convertView.getTag();
					break;

				case TYPE_SPECIAL:
					vhs = (ViewHolderSubject) convertView.getTag();
					break;

				case TYPE_LIVE:
				case TYPE_PROGRAM:
				case TYPE_AUDIO:
					vhp = (ViewHolderProgram) convertView.getTag();
					break;

				case TYPE_EDIT_PROGRAM:
					vhe = (ViewHolderEdit) convertView.getTag();
					break;
			}
		}
		// Binding runs on every call, for new and recycled views alike, so each set* method must
		// reset everything it shows rather than assume a fresh view.
		switch (itemViewType) {
			case TYPE_INDEX:
				setIndex(vhi);
				break;

			case TYPE_SPECIAL:
				// The special, live, program and audio binders all take the raw row position and
				// subtract one themselves.
				setSpecial(vhs, position);
				break;

			case TYPE_LIVE:
				setLive(vhp, position);
				break;

			case TYPE_PROGRAM:
				setProgram(vhp, position);
				break;

			case TYPE_AUDIO:
				setAudio(vhp, position);
				break;

			case TYPE_EDIT_PROGRAM:
				setEditCard(vhe);
				break;
		}
		return convertView;
	}

	/**
	 * 第一个帮助显示 动态
	 */
	private void showHelp1() {
		// Clearing the flag before showing makes this one-shot per set, even though setIndex calls
		// it on every header bind.
		if (showDynamicHelp) {
			showDynamicHelp = false;
			// The popup is built on first use only; later shows reuse it along with its listeners.
			if (popupWindow1 == null) {
				if (popupView1 == null) {
					popupView1 = mInflater.inflate(R.layout.main_help1, null);
				}
				popupView1.findViewById(R.id.iv_help1).setOnClickListener(
				                new View.OnClickListener() {

					                @Override
					                public void onClick(View v) {
						                // Tapping the help image dismisses the popup, which fires
						                // the dismiss listener registered below.
						                popupWindow1.dismiss();
					                }
				                });
				// Full-screen and focusable, so it covers contentView and takes touches until it
				// is dismissed.
				popupWindow1 = new PopupWindow(popupView1, LayoutParams.FILL_PARENT,
				                LayoutParams.FILL_PARENT, true);
				// A background drawable is set along with outside-touchable, which PopupWindow
				// uses for dismissing on touches outside its content.
				ColorDrawable cd = new ColorDrawable(Color.parseColor("#00000000"));
				popupWindow1.setAnimationStyle(android.R.style.Animation_InputMethod);
				popupWindow1.setBackgroundDrawable(cd);
				popupWindow1.setOutsideTouchable(true);
				popupWindow1.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {

						// Stores in DictionaryUtils that the first help was dismissed; help_1 is
						// not read anywhere in this adapter.
						DictionaryUtils.getInstance().putBoolean("help_1", true);
					}
				});
				popupWindow1.setFocusable(true);
			}
			// Shown centred over contentView, then update applies the settings made above.
			popupWindow1.showAtLocation(contentView, Gravity.CENTER, 0, 0);
			popupWindow1.update();
		}
	}

	/**
	 * 第二个帮助显示 编辑精选
	 */
	private void showHelp2() {
		if (showEditHelp) {
			showEditHelp = false;
			// Unlike help 1, this checks a stored flag and sets it before showing, so the edit
			// help appears at most once for as long as showEditHelp stays stored as true.
			boolean editHelpShown = DictionaryUtils.getInstance().getBoolean("showEditHelp");
			if (!editHelpShown) {
				DictionaryUtils.getInstance().putBoolean("showEditHelp", true);
				if (popupWindow2 == null) {
					if (popupView2 == null) {
						popupView2 = mInflater.inflate(R.layout.main_help2, null);
					}
					popupView2.findViewById(R.id.iv_help2).setOnClickListener(
					                new View.OnClickListener() {

						                @Override
						                public void onClick(View v) {
							                popupWindow2.dismiss();
						                }
					                });
					popupWindow2 = new PopupWindow(popupView2, LayoutParams.FILL_PARENT,
					                LayoutParams.FILL_PARENT, true);
					ColorDrawable cd = new ColorDrawable(Color.parseColor("#00000000"));
					popupWindow2.setAnimationStyle(android.R.style.Animation_InputMethod);
					popupWindow2.setBackgroundDrawable(cd);
					popupWindow2.setOutsideTouchable(true);
					popupWindow2.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss() {
							// Dismissing stores help_2. The gate above uses the separate
							// showEditHelp key.
							DictionaryUtils.getInstance().putBoolean("help_2", true);
						}
					});
					popupWindow2.setFocusable(true);
				}
				popupWindow2.showAtLocation(contentView, Gravity.CENTER,
				                0, 0);
				popupWindow2.update();
				// Set only after an actual display, so editHelpShowed() stays false when the
				// stored flag blocked the popup.
				editHelpShowed = true;
			}
		}
	}

	/**
	 * Cached child views of the header row.
	 */
	static class ViewHolderIndex {
		RelativeLayout hot, dynamic;
		ImageView iv_new_update;
		View help1;

	}

	/**
	 * Cached child views of a special row: the title, the more button and the container that items
	 * are rebuilt into on each bind.
	 */
	static class ViewHolderSubject {
		TextView tv;
		RelativeLayout more;
		LinearLayout container;
	}

	/**
	 * Shared by live, program and audio rows, which all inflate the same program layout.
	 */
	static class ViewHolderProgram {
		TextView tv;
		RelativeLayout more;
		LinearLayout container;
	}

	/**
	 * Cached child views of the edit row: the tap target, the new badge and the help view.
	 */
	static class ViewHolderEdit {

		RelativeLayout lay;
		ImageView iv;
		View help2;
	}

	/**
	 * Listeners are reattached on every bind. The badge follows DynamicAction.getDynamicUpate each
	 * time the header is bound, and the dynamic help is offered last.
	 */
	private void setIndex(ViewHolderIndex vhi) {
		vhi.hot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengProxy.onEvent("H_page_totlist");
				ActivityHelper.toHotPlayActivity(mContext);
			}
		});

		vhi.dynamic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengProxy.onEvent("H_page_listendynamic");
				// The cast holds because mContext came from the fragment's getActivity.
				ActivityHelper.toListenDynamicActivity((Activity) mContext);
			}
		});
		// 动态更新标记
		if (DynamicAction.getDynamicUpate()) {
			vhi.iv_new_update.setVisibility(View.VISIBLE);
		} else {
			vhi.iv_new_update.setVisibility(View.GONE);
		}
		// 动态帮助
		showHelp1();

	}

	/**
	 * Separator placed between special items. Its height comes from the layout params the caller
	 * passes, and its color comes from divider_color.
	 */
	private View getDivider() {
		ImageView iv = new ImageView(mContext);
		iv.setBackgroundColor(mContext.getResources().getColor(R.color.divider_color));
		return iv;
	}

	/**
	 * Rebuilds the container on every bind with up to three specials. The first is a wide item;
	 * each later one is a small item preceded by a divider.
	 */
	private void setSpecial(ViewHolderSubject vhs, int position) {
		final Card card = (Card) getItem(position - 1);
		vhs.tv.setText(card.getCardTitle());
		vhs.more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A jumpType of 1 opens the recommend list for this card; any other value opens
				// the specials page with a freshly built record.
				if (card.getJumpType().equals("1")) {
					ActivityHelper.toRecommend(mContext, card.getId(),
					                card.getCardTitle(), card.getSourceType());
				} else {
					RecordV recordV = new RecordV();
					recordV.setPtype("ra");
					recordV.setType("other");
					recordV.setVid1("other");
					recordV.setVid2("hpage");
					recordV.setTag("t3");
					ActivityHelper.toSpecial(mContext, recordV);
				}
			}
		});
		List<CardSpecial> specials = card.getListSpecial();
		// A null or empty list still clears the container in the else branch, so a recycled row
		// shows no stale items.
		if (specials != null && specials.size() > 0) {
			vhs.container.removeAllViews();
			// Example: five specials show entries 0 to 2 only. Two specials show entry 0 wide and
			// entry 1 after a divider.
			for (int i = 0; i < 3 && i < specials.size(); i++) {
				final CardSpecial special = specials.get(i);
				LinearLayout.LayoutParams params;
				// A null first entry is skipped entirely, so the next non-null entry then gets a
				// divider and the small layout.
				if (i == 0 && special != null) {
					params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.FILL_PARENT,
					                LinearLayout.LayoutParams.WRAP_CONTENT);

					LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(
					                R.layout.adapter_main_special_item_1, null);
					RoundedImageView iv = (RoundedImageView) mLinearLayout
					                .findViewById(R.id.main_special_item_1_iv);
					vhs.container.addView(mLinearLayout, params);
					// Image fallback order: 640x292, then 640x640, then the Android logo. If all
					// are empty, no Picasso load starts and the image view stays as inflated.
					String imgUrl = special.getImg640_292();
					if (TextUtils.isEmpty(imgUrl)) {
						imgUrl = special.getImg640_640();
					}
					if (TextUtils.isEmpty(imgUrl)) {
						imgUrl = special.getAndroidLogo();
					}
					if (!TextUtils.isEmpty(imgUrl)) {
						Picasso.with(mContext).load(imgUrl).into(iv);
					}

					mLinearLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							RecordV recordV = new RecordV();
							recordV.setPtype("ra");
							recordV.setType("other");
							recordV.setVid1("other");
							recordV.setVid2("hpage");
							// A recommandType of 1 opens the special detail; null or any other
							// value opens the special program. Both paths report a category event
							// and the card title.
							String recommandType = special.getRecommandType();
							if (recommandType != null && recommandType.equals("1")) {
								ActivityHelper.toSpecialDetail(mContext,
								                special.getId(), recordV);
								UmengProxy.onEvent("click_special", "专题类");
							} else {
								ActivityHelper.toSpecialProgram(mContext,
								                special.getId(), recordV);
								UmengProxy.onEvent("click_special", "节目类");
							}
							UmengProxy.onMainEvent(card.getCardTitle());
						}
					});
				} else if (special != null) {
					// Height 1 makes the divider a single-pixel line across the full width.
					params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.FILL_PARENT, 1);
					vhs.container.addView(getDivider(), params);

					params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.FILL_PARENT,
					                LinearLayout.LayoutParams.WRAP_CONTENT);
					LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(
					                R.layout.adapter_main_special_item_2, null);
					RoundedImageView iv = (RoundedImageView) mLinearLayout
					                .findViewById(R.id.main_special_item_2_iv);
					TextView tv = (TextView) mLinearLayout
					                .findViewById(R.id.main_special_item_2_tv);
					vhs.container.addView(mLinearLayout, params);

					// Text prefers the recommendation description and falls back to the plain
					// description when that is empty.
					String title = special.getReSpecialDesc();
					if (TextUtils.isEmpty(title)) {
						title = special.getSpecialDesc();
					}
					tv.setText(title);

					// Small items use the 194x194 image first, then 640x640, then the Android
					// logo.
					String imgUrl = special.getImg194_194();
					if (TextUtils.isEmpty(imgUrl)) {
						imgUrl = special.getImg640_640();
					}
					if (TextUtils.isEmpty(imgUrl)) {
						imgUrl = special.getAndroidLogo();
					}
					if (!TextUtils.isEmpty(imgUrl)) {
						Picasso.with(mContext).load(imgUrl).into(iv);
					}

					mLinearLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							RecordV recordV = new RecordV();
							recordV.setPtype("ra");
							recordV.setType("other");
							recordV.setVid1("other");
							recordV.setVid2("hpage");
							String recommandType = special.getRecommandType();
							if (recommandType != null && recommandType.equals("1")) {
								ActivityHelper.toSpecialDetail(mContext,
								                special.getId(), recordV);
								UmengProxy.onEvent("click_special", "专题类");
							} else {
								ActivityHelper.toSpecialProgram(mContext,
								                special.getId(), recordV);
								UmengProxy.onEvent("click_special", "节目类");
							}
							UmengProxy.onMainEvent(card.getCardTitle());
						}
					});
				}
			}
		} else {
			vhs.container.removeAllViews();
		}
	}

	/**
	 * Fills a program row with two or three weighted slots, chosen by showNum. Each slot shows one
	 * program. Its play icon plays in place, and tapping the slot plays and opens the program
	 * page.
	 */
	private void setProgram(ViewHolderProgram vhp, int position) {
		final Card card = (Card) getItem(position - 1);
		// Captured at bind time, so the more-button click uses this card's values even after the
		// row is recycled for another card.
		final String jumpType = card.getJumpType();
		final CardCategory cardCategory = card.getListCategory();
		vhp.tv.setText(card.getCardTitle());
		vhp.more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A jumpType of 1 opens recommend. Otherwise the category page opens, or nothing
				// happens if the card has no category.
				if (jumpType.equals("1")) {
					ActivityHelper.toRecommend(mContext, card.getId(),
					                card.getCardTitle(), card.getSourceType());
				} else {
					if (cardCategory != null) {
						RecordV recordV = new RecordV();
						recordV.setPtype("ra");
						recordV.setType("other");
						recordV.setVid1("other");
						recordV.setVid2("hpage");
						recordV.setTag("t3");
						ActivityHelper.mainToCategory(mContext,
						                cardCategory.getId(),
						                cardCategory.getNodeName(),
						                cardCategory.getNodeType(), recordV);
					}
				}
			}
		});
		List<CardProgram> programs = card.getListProgram();
		if (programs != null && programs.size() > 0) {
			vhp.container.removeAllViews();
			LinearLayout.LayoutParams params;
			// A showNum of 2 gives two wide slots; any other value gives three.
			if (card.getShowNum().equals("2")) {
				// Always adds two slots, even with fewer programs. A missing or null entry leaves
				// an unbound inflated slot, so the weights still split the width evenly.
				for (int i = 0; i < 2; i++) {
					params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.FILL_PARENT,
					                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					// The outer edges get 10 and the shared edge gets 4 on each side, both passed
					// through dp2px.
					if (i == 0) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 10);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 4);
					} else if (i == 1) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 4);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 10);
					}
					View v = mInflater.inflate(R.layout.adapter_main_program_2_item,
					                null);
					if (i < programs.size()) {
						final CardProgram program = programs.get(i);
						if (program != null) {
							TextView title = (TextView) v
							                .findViewById(R.id.main_program_2_title);
							TextView subtitle = (TextView) v
							                .findViewById(R.id.main_program_2_subtitle);
							RoundedImageView iv = (RoundedImageView) v
							                .findViewById(R.id.main_program_2_iv);
							ImageView play = (ImageView) v
							                .findViewById(R.id.main_program_2_play);

							// The title prefers the recommended name, while the subtitle always
							// shows the plain program name.
							String t = program.getRecProgramName();
							if (TextUtils.isEmpty(t)) {
								t = program.getProgramName();
							}
							title.setText(t);
							subtitle.setText(program.getProgramName());

							String imgUrl = program.getImg297_194();
							if (TextUtils.isEmpty(imgUrl)) {
								imgUrl = program.getMiddlePictureUrl();
							}
							if (!TextUtils.isEmpty(imgUrl)) {
								Picasso.with(mContext).load(imgUrl).into(iv);
							}
							// The icon comes from MainActivity with play type 1 for on-demand
							// items. updatePlayStatus triggers a rebind, which fetches it again.
							int nowid = getAudioPlayImageDrawable(program.getResourceid(), 1);
							play.setImageResource(nowid);
							play.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (playClickListener != null) {
										// false means play without opening the program page.
										playCardProgram(program, false);
									}
								}
							});

							v.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (playClickListener != null) {
										// true means play and open the program page, passing the
										// program id and isYss.
										playCardProgram(program, true);
									}
									UmengProxy.onMainEvent(card.getCardTitle());
								}
							});
						}
					}
					vhp.container.addView(v, params);
				}
			} else {
				// Three slots with margins 10/4, 4/4 and 4/10. Each inner gap is 4 + 4 = 8 before
				// dp2px, and the outer edges are 10.
				for (int i = 0; i < 3; i++) {
					params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.FILL_PARENT,
					                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					if (i == 0) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 10);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 4);
					} else if (i == 1) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 4);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 4);
					} else {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 4);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 10);
					}
					View v = mInflater.inflate(R.layout.adapter_main_program_3_item,
					                null);
					if (i < programs.size()) {
						final CardProgram program = programs.get(i);
						if (program != null) {
							TextView title = (TextView) v
							                .findViewById(R.id.main_program_3_title);
							TextView subtitle = (TextView) v
							                .findViewById(R.id.main_program_3_subtitle);
							RoundedImageView iv = (RoundedImageView) v
							                .findViewById(R.id.main_program_3_iv);
							ImageView play = (ImageView) v
							                .findViewById(R.id.main_program_3_play);

							String t = program.getRecProgramName();
							if (TextUtils.isEmpty(t)) {
								t = program.getProgramName();
							}
							title.setText(t);
							subtitle.setText(program.getProgramName());

							// The three-slot layout uses the square 194x194 image and falls back
							// to the middle picture.
							String imgUrl = program.getImg194_194();
							if (TextUtils.isEmpty(imgUrl)) {
								imgUrl = program.getMiddlePictureUrl();
							}
							if (!TextUtils.isEmpty(imgUrl)) {
								Picasso.with(mContext).load(imgUrl).into(iv);
							}
							int nowid = getAudioPlayImageDrawable(program.getResourceid(), 1);
							play.setImageResource(nowid);
							play.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (playClickListener != null) {
										playCardProgram(program, false);
									}
								}
							});

							v.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (playClickListener != null) {
										playCardProgram(program, true);
									}
									UmengProxy.onMainEvent(card.getCardTitle());
								}
							});
						}
					}
					vhp.container.addView(v, params);
				}
			}
		} else {
			vhp.container.removeAllViews();
		}
	}

	/**
	 * 由MainActivity返回播放按钮的图标
	 */
	private int getAudioPlayImageDrawable(int resourceid, int playType) {
		// Requires the context to be a MainActivity; any other host activity makes this cast throw
		// ClassCastException.
		MainActivity ma = ((MainActivity) mContext);
		return ma.getAudioPlayImageDrawable(resourceid, playType);
	}

	/**
	 * Live rows reuse the program slot layouts but hide the subtitle. Only the play icon gets a
	 * click, and it queues every live entry of the card.
	 */
	private void setLive(ViewHolderProgram vhp, int position) {
		final Card card = (Card) getItem(position - 1);
		vhp.tv.setText(card.getCardTitle());
		// The card is stored as the more button's tag; the click below does not read it.
		vhp.more.setTag(card);
		vhp.more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Writes into the shared mrecRecordV without setting vid3, so vid3 keeps whatever
				// value the last play click gave it.
				mrecRecordV.setPtype("la");
				mrecRecordV.setType("other");
				mrecRecordV.setVid1("other");
				mrecRecordV.setTag("t3");
				mrecRecordV.setVid2("hpage");
				ActivityHelper.toLive(mContext, mrecRecordV);
			}
		});
		final List<CardTv> lives = card.getListTv();
		if (lives != null && lives.size() > 0) {
			vhp.container.removeAllViews();
			LinearLayout.LayoutParams params;
			if (card.getShowNum().equals("2")) {
				for (int i = 0; i < 2; i++) {
					params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.FILL_PARENT,
					                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					if (i == 0) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 10);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 4);
					} else if (i == 1) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 4);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 10);
					}
					View v = mInflater.inflate(R.layout.adapter_main_program_2_item,
					                null);
					// The loop always adds two slots, so a card with one live still shows two
					// equal columns, the second left unbound.
					if (i < lives.size()) {
						final CardTv tv = lives.get(i);
						if (tv != null) {
							TextView title = (TextView) v
							                .findViewById(R.id.main_program_2_title);
							TextView subtitle = (TextView) v
							                .findViewById(R.id.main_program_2_subtitle);
							RoundedImageView iv = (RoundedImageView) v
							                .findViewById(R.id.main_program_2_iv);
							ImageView play = (ImageView) v
							                .findViewById(R.id.main_program_2_play);

							String t = tv.getReTvName();
							if (TextUtils.isEmpty(t)) {
								t = tv.getTvName();
							}
							title.setText(t);
							// INVISIBLE rather than GONE keeps the subtitle's space, so live slots
							// match the height of program slots.
							subtitle.setVisibility(View.INVISIBLE);

							String imgUrl = tv.getImg297_194();
							if (TextUtils.isEmpty(imgUrl)) {
								imgUrl = tv.getTvLogo();
							}
							if (!TextUtils.isEmpty(imgUrl)) {
								Picasso.with(mContext).load(imgUrl).into(iv);
							}
							// Play type 2 asks MainActivity for the icon of this live entry by its
							// id.
							int nowid = getAudioPlayImageDrawable(tv.getId(), 2);
							play.setImageResource(nowid);
							play.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The whole live list of the card is converted, not just the
									// shown slots, and playback starts at the tapped entry.
									// Example: four lives with the second one tapped give a
									// four-item list starting at index 1.
									ArrayList<Audio> audioList = new ArrayList<Audio>();
									for (CardTv cardTv : lives) {
										LiveAudio la = cardTv.convertToTv();
										audioList.add(la);
									}
									final PlayList playList = new PlayList(
									                2, audioList,
									                lives.indexOf(tv));
									mrecRecordV.setPtype("la");
									mrecRecordV.setVid1("other");
									mrecRecordV.setVid2("hpage");
									mrecRecordV.setVid3(String.valueOf(tv.getId()));
									mrecRecordV.setTag("t2");
									playClickListener.onListenerPlayClick(playList, false,
									                true, mrecRecordV);
								}
							});
						}
					}
					vhp.container.addView(v, params);
				}
			} else {
				for (int i = 0; i < 3; i++) {
					params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.FILL_PARENT,
					                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					if (i == 0) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 10);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 4);
					} else if (i == 1) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 4);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 4);
					} else {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 4);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 10);
					}
					View v = mInflater.inflate(R.layout.adapter_main_program_3_item,
					                null);
					if (i < lives.size()) {
						final CardTv tv = lives.get(i);
						if (tv != null) {
							TextView title = (TextView) v
							                .findViewById(R.id.main_program_3_title);
							TextView subtitle = (TextView) v
							                .findViewById(R.id.main_program_3_subtitle);
							RoundedImageView iv = (RoundedImageView) v
							                .findViewById(R.id.main_program_3_iv);
							ImageView play = (ImageView) v
							                .findViewById(R.id.main_program_3_play);

							String t = tv.getReTvName();
							if (TextUtils.isEmpty(t)) {
								t = tv.getTvName();
							}
							title.setText(t);
							subtitle.setVisibility(View.INVISIBLE);

							String imgUrl = tv.getImg194_194();
							if (TextUtils.isEmpty(imgUrl)) {
								imgUrl = tv.getTvLogo();
							}
							if (!TextUtils.isEmpty(imgUrl)) {
								Picasso.with(mContext).load(imgUrl).into(iv);
							}
							int nowid = getAudioPlayImageDrawable(tv.getId(), 2);
							play.setImageResource(nowid);
							play.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									ArrayList<Audio> audioList = new ArrayList<Audio>();
									for (CardTv cardTv : lives) {
										LiveAudio la = cardTv.convertToTv();
										audioList.add(la);
									}
									final PlayList playList = new PlayList(
									                2, audioList,
									                lives.indexOf(tv));
									mrecRecordV.setPtype("la");
									mrecRecordV.setVid1("other");
									mrecRecordV.setVid2("hpage");
									mrecRecordV.setVid3(String.valueOf(tv.getId()));
									mrecRecordV.setTag("t2");
									playClickListener.onListenerPlayClick(playList, false,
									                true, mrecRecordV);
								}
							});
						}
					}
					vhp.container.addView(v, params);
				}
			}
		} else {
			vhp.container.removeAllViews();
		}
	}

	/**
	 * Counter for the getView log; it is never reset.
	 */
	private int count = 0;

	/**
	 * Fills an audio row like setProgram does. The difference is that the two-slot loop stops at
	 * the list size and slots skip resources with a null id.
	 */
	private void setAudio(ViewHolderProgram vhp, int position) {
		final Card card = (Card) getItem(position - 1);
		final String jumpType = card.getJumpType();
		final CardCategory cardCategory = card.getListCategory();
		vhp.tv.setText(card.getCardTitle());
		// The more button's tag holds the card id here, whereas the live row stores the whole
		// card.
		vhp.more.setTag(card.getId());
		vhp.more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (jumpType.equals("1")) {
					ActivityHelper.toRecommend(mContext, card.getId(),
					                card.getCardTitle(), card.getSourceType());
				} else {
					if (cardCategory != null) {
						RecordV recordV = new RecordV();
						recordV.setPtype("ra");
						recordV.setType("other");
						recordV.setVid1("other");
						recordV.setVid2("hpage");
						recordV.setTag("t3");
						ActivityHelper.mainToCategory(mContext,
						                cardCategory.getId(),
						                cardCategory.getNodeName(), cardCategory.getNodeType(), recordV);
					}
				}
			}
		});
		List<CardResource> resources = card.getListReource();
		if (resources != null && resources.size() > 0) {
			vhp.container.removeAllViews();
			LinearLayout.LayoutParams params;
			if (card.getShowNum().equals("2")) {
				// Bounded by the list size, so one resource in a two-slot card yields a single
				// slot, which takes the full width through its weight.
				for (int i = 0; i < 2 && i < resources.size(); i++) {
					params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.FILL_PARENT,
					                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					if (i == 0) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 10);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 4);
					} else if (i == 1) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 4);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 10);
					}
					View v = mInflater.inflate(R.layout.adapter_main_program_2_item,
					                null);

					if (i < resources.size()) {
						final CardResource resource = resources.get(i);
						// A resource with a null id is left unbound; otherwise the id goes through
						// Integer.valueOf for the icon lookup.
						if (resource != null && resource.getId() != null) {
							TextView title = (TextView) v
							                .findViewById(R.id.main_program_2_title);
							TextView subtitle = (TextView) v
							                .findViewById(R.id.main_program_2_subtitle);
							RoundedImageView iv = (RoundedImageView) v
							                .findViewById(R.id.main_program_2_iv);
							ImageView play = (ImageView) v
							                .findViewById(R.id.main_program_2_play);

							String t = resource.getReTitle();
							if (TextUtils.isEmpty(t)) {
								t = resource.getTitle();
							}
							title.setText(t);
							subtitle.setText(resource.getProgramName());
							String imgUrl = resource.getImg297_194();
							if (TextUtils.isEmpty(imgUrl)) {
								imgUrl = resource.getMiddlePictureUrl();
							}
							if (!TextUtils.isEmpty(imgUrl)) {
								Picasso.with(mContext).load(imgUrl).into(iv);
							}
							// The resource id is converted to an int for the same type-1 icon
							// lookup that programs use.
							int nowid = getAudioPlayImageDrawable(Integer.valueOf(resource.getId()), 1);
							play.setImageResource(nowid);
							play.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (playClickListener != null) {
										// togoDetail false selects the four-argument listener
										// call, so the 0 and the empty string are not passed on.
										playCardResource(resource, false, false, 0,"");
									}
								}
							});

							v.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (playClickListener != null) {
										/** 跳转到详情页面的时候，需要从resource信息中获取节目id和isYss */
										playCardResource(resource, false, true,
												Integer.valueOf(resource.getProgramId()),resource.getIsYss());
									}
									// A slot tap reports the card title through
									// UmengProxy.onMainEvent even when no listener is set.
									UmengProxy.onMainEvent(card.getCardTitle());
								}
							});
						}
					}
					vhp.container.addView(v, params);
				}
			} else {
				// The three-slot branch always adds three slots regardless of the list size,
				// leaving slots past the end unbound.
				for (int i = 0; i < 3; i++) {
					params = new LinearLayout.LayoutParams(
					                LinearLayout.LayoutParams.FILL_PARENT,
					                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					if (i == 0) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 10);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 4);
					} else if (i == 1) {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 4);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 4);
					} else {
						params.leftMargin = QuickReturnUtils.dp2px(mContext, 4);
						params.rightMargin = QuickReturnUtils.dp2px(mContext, 10);
					}
					View v = mInflater.inflate(R.layout.adapter_main_program_3_item,
					                null);
					if (i < resources.size()) {
						final CardResource resource = resources.get(i);
						if (resource != null && resource.getId() != null) {
							TextView title = (TextView) v
							                .findViewById(R.id.main_program_3_title);
							TextView subtitle = (TextView) v
							                .findViewById(R.id.main_program_3_subtitle);
							RoundedImageView iv = (RoundedImageView) v
							                .findViewById(R.id.main_program_3_iv);
							ImageView play = (ImageView) v
							                .findViewById(R.id.main_program_3_play);

							String t = resource.getReTitle();
							if (TextUtils.isEmpty(t)) {
								t = resource.getTitle();
							}
							title.setText(t);
							subtitle.setText(resource.getProgramName());
							String imgUrl = resource.getImg194_194();
							if (TextUtils.isEmpty(imgUrl)) {
								imgUrl = resource.getMiddlePictureUrl();
							}
							if (!TextUtils.isEmpty(imgUrl)) {
								Picasso.with(mContext).load(imgUrl).into(iv);
							}
							int nowid = getAudioPlayImageDrawable(Integer.valueOf(resource.getId()), 1);
							play.setImageResource(nowid);
							play.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (playClickListener != null) {
										playCardResource(resource, false, false, 0,"");
									}
								}
							});

							v.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (playClickListener != null) {
										/** 跳转到详情页面的时候，需要从resource信息中获取节目id和isYss */
										playCardResource(resource, false, true,
												Integer.valueOf(resource.getProgramId()),resource.getIsYss());
									}
									UmengProxy.onMainEvent(card.getCardTitle());
								}
							});
						}
					}
					vhp.container.addView(v, params);
				}
			}
		} else {
			vhp.container.removeAllViews();
		}
	}

	/**
	 * cardNew is read and captured at bind time. A click clears the stored flag and calls
	 * notifyDataSetChanged, so the next bind hides the badge, and then the edit screen opens.
	 */
	private void setEditCard(ViewHolderEdit vhe) {
		final boolean cardNew = DictionaryUtils.getInstance().getBoolean("card_new", false);
		vhe.lay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cardNew) {
					DictionaryUtils.getInstance().putBoolean("card_new", false);
					notifyDataSetChanged();
				}
				UmengProxy.onEvent("H_suggest_banner");
				ActivityHelper.toEdit(mFragment);
			}
		});

		if (cardNew) {
			vhe.iv.setVisibility(View.VISIBLE);
		} else {
			vhe.iv.setVisibility(View.GONE);
		}

		// Called on every bind; showHelp2's own flags limit it to one display.
		showHelp2();
	}

	/**
	 * Wraps the single resource in a one-item PlayList starting at index 0 and fills the shared
	 * record. It then calls one of two listener overloads and finally asks PlayController for the
	 * list around that audio.
	 */
	private void playCardResource(CardResource resource, boolean backplay, boolean togoDetail, int program_id,String isYss) {
		ArrayList<Audio> audioList = new ArrayList<Audio>();
		Audio audio = resource.convertToAudio();
		audioList.add(audio);
		// Uses PlayConst.PLAY_TYPE_DEMAND here, whereas live play passes the literal 2.
		final PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, 0);
		mrecRecordV.setPtype("ra");
		mrecRecordV.setVid1("other");
		mrecRecordV.setVid2("hpage");
		mrecRecordV.setTag("t2");
		// vid3 takes the resource's program id here, whereas playCardProgram uses the program's
		// own id.
		mrecRecordV.setVid3(String.valueOf(resource.getProgramId()));
		// 到详情页面播放
		if (togoDetail) {
			playClickListener.onListenerPlayClick(playList, backplay, true, mrecRecordV,program_id,isYss);
		} else {
			playClickListener.onListenerPlayClick(playList, backplay, true, mrecRecordV);
		}
		// The ids are taken from the converted Audio rather than the resource and passed as
		// strings after the listener call has returned.
		String rid = String.valueOf(audio.getId());
		String pid = String.valueOf(audio.getProgramId());
		PlayController.getPlayListByDirection(rid, pid);
	}

	/**
	 * Same flow as playCardResource, with toProram choosing the overload that carries the program
	 * id and isYss.
	 */
	private void playCardProgram(CardProgram program, boolean toProram) {
		ArrayList<Audio> audioList = new ArrayList<Audio>();
		Audio audio = program.convertToAudio();
		audioList.add(audio);
		final PlayList playList = new PlayList(PlayConst.PLAY_TYPE_DEMAND, audioList, 0);
		mrecRecordV.setPtype("ra");
		mrecRecordV.setVid1("other");
		mrecRecordV.setVid2("hpage");
		mrecRecordV.setVid3(String.valueOf(program.getId()));
		mrecRecordV.setTag("t2");
		if (toProram) {
			// Integer.valueOf(...).intValue() turns the program id into the primitive int this
			// overload takes.
			playClickListener.onListenerPlayClick(playList, false, true, mrecRecordV,
			                Integer.valueOf(program.getId()).intValue(),program.getIsYss());
		} else {
			playClickListener.onListenerPlayClick(playList, false, true, mrecRecordV);
		}
		String rid = String.valueOf(audio.getId());
		String pid = String.valueOf(audio.getProgramId());
		PlayController.getPlayListByDirection(rid, pid);
	}

	/**
	 * True once this adapter instance has actually shown the edit help popup.
	 */
	public boolean editHelpShowed() {
		return editHelpShowed;
	}

	/**
	 * 再关联一下adapter 类似于notifydatasetchange
	 * @param playStatus
	 */
	public void updatePlayStatus(int playStatus) {
		// playStatus is not used. A rebind alone refreshes the play icons, because each slot
		// queries MainActivity again.
		notifyDataSetChanged();
	}
}
