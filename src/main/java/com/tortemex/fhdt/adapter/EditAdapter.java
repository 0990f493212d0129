/*
 * Backs a drag-sortable card editor whose rows are split at mDivPos: rows before it use a layout
 * with a delete button, rows from it onward one with an add button. add and del move a card across
 * the split by reinserting it at the split and shifting mDivPos, while drop reorders rows by
 * index. Every refresh goes through the overridden notifyDataSetChanged, which renumbers mList and
 * saves it as JSON under "local_card"; isChanged records that an edit happened.
 */
package com.tortemex.fhdt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tortemex.fhdt.model.Card;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdthy.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

/**
 * 编辑卡片页面适配器
 * 
 * 
 */
public class EditAdapter extends BaseAdapter implements DragSortListView.DropListener {
	/**
	 * Rows shown and edited; mList, not this list, is what gets saved.
	 */
	private List<Card> mSubList;
	private List<Card> mList;
	/**
	 * Index of the first row of section two, equal to the number of rows in section one.
	 */
	private int mDivPos;
	private LayoutInflater mInflater;

	public static final int SECTION_ONE = 0;
	public static final int SECTION_TWO = 1;

	private boolean isChanged = false;

	private Object mLock = new Object();

	public EditAdapter(Context context, List<Card> list, List<Card> subList,
			int divPos) {
		mList = list;
		mSubList = subList;
		mDivPos = divPos;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mSubList == null ? 0 : mSubList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSubList == null ? null : mSubList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types make the ListView recycle a row only into the same layout, which the
		// getTag casts in getView depend on.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < mDivPos ? SECTION_ONE : SECTION_TWO;
	}

	public int getDivPos() {
		return mDivPos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder1 vh1 = null;
		ViewHolder2 vh2 = null;
		Card info = (Card) getItem(position);
		int type = getItemViewType(position);
		if (convertView == null) {
			switch (type) {
			case SECTION_ONE:
				convertView = mInflater.inflate(R.layout.adapter_edit_yes,
						null);
				vh1 = new ViewHolder1();
				vh1.tv = (TextView) convertView
						.findViewById(R.id.adapter_edit_text_del);
				vh1.del = (ImageButton) convertView
						.findViewById(R.id.adapter_edit_del);
				vh1.iv_new = (ImageView) convertView.findViewById(R.id.iv_new);
				convertView.setTag(vh1);
				break;
			case SECTION_TWO:
				convertView = mInflater.inflate(R.layout.adapter_edit_no, null);
				vh2 = new ViewHolder2();
				vh2.tv = (TextView) convertView
						.findViewById(R.id.adapter_edit_text_add);
				vh2.add = (ImageButton) convertView
						.findViewById(R.id.adapter_edit_add);
				vh2.iv_new = (ImageView) convertView.findViewById(R.id.iv_new);
				convertView.setTag(vh2);
				break;

			default:
				break;
			}
		} else {
			switch (type) {
			case SECTION_ONE:
				vh1 = (ViewHolder1) convertView.getTag();
				break;
			case SECTION_TWO:
				vh2 = (ViewHolder2) convertView.getTag();
				break;

			default:
				break;
			}
		}
		switch (type) {
		case SECTION_ONE:
			vh1.tv.setText(info.getCardTitle());

			// The listener is set again on every bind so the captured position matches the
			// recycled row.
			vh1.del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 删除卡片
					del(position);
				}
			});

			if (info.isNewCard()) {
				vh1.iv_new.setVisibility(View.VISIBLE);
			} else {
				vh1.iv_new.setVisibility(View.GONE);
			}
			break;
		case SECTION_TWO:
			vh2.tv.setText(info.getCardTitle());

			vh2.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 添加卡片
					add(position);
				}
			});

			if (info.isNewCard()) {
				vh2.iv_new.setVisibility(View.VISIBLE);
			} else {
				vh2.iv_new.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}
		return convertView;
	}

	@Override
	public void drop(int from, int to) {
		synchronized (mLock) {
			// mDivPos is not adjusted, so a dragged row's section follows its new index; drop(0,
			// 2) on [A, B, C] gives [B, C, A].
			if (from != to) {
				Card item = mSubList.remove(from);
				mSubList.add(to, item);
				isChanged = true;
				notifyDataSetChanged();
			}
		}
	}

	public void add(int position) {
	    synchronized (mLock) {
		Card item = mSubList.remove(position);
		// With rows [A, B | C, D], mDivPos 2 and add(3), D is removed and reinserted at 2, giving
		// [A, B, D | C] and mDivPos 3.
		mSubList.add(mDivPos, item);
		mDivPos++;
		item.setLocalType("2");
		isChanged = true;
		notifyDataSetChanged();

		/* 友盟统计 */
		UmengProxy.onEditAddEvent(item.getCardTitle());
	    }
	}

	public void del(int position) {
	    synchronized (mLock) {
		Card item = mSubList.remove(position);
		// The divider moves first because removing a section-one row shifts it left; del(0) on [A,
		// B | C, D] gives [B | A, C, D] with mDivPos 1.
		mDivPos--;
		mSubList.add(mDivPos, item);
		item.setLocalType("3");
		isChanged = true;
		notifyDataSetChanged();

		/* 友盟统计 */
		UmengProxy.onEditDelEvent(item.getCardTitle());
	    }
	}

	@Override
	public void notifyDataSetChanged() {
		// Saved before the views rebind, and on every refresh, including ones triggered outside
		// this class.
		writeCards(mList);
		super.notifyDataSetChanged();
	}

	private void writeCards(List<Card> list) {
		// Sort numbers start at 1 in list order, so three cards get 1, 2 and 3.
		int orderNum = 1;
		for (Card card : list) {
			card.setLocalSort(orderNum++);
		}
		Gson gson = new Gson();
		String json = gson.toJson(list);
		DictionaryUtils.getInstance().putString("local_card", json);
	}

	static class ViewHolder1 {
		TextView tv;
		ImageButton del;
		ImageView iv_new;
	}

	static class ViewHolder2 {
		TextView tv;
		ImageButton add;
		ImageView iv_new;
	}

	public boolean isChanged() {
		return isChanged;
	}

	public void setChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}
}
