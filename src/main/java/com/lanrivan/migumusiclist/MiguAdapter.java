/*
 * Adapter that binds MiguListItem rows to recycled item views and turns taps on a row's button
 * into Callback play or pause calls. getView reuses a ViewHolder stored as the view's tag, draws
 * the play or pause icon from the item's playing flag, and tags the button with its position. On a
 * click, changeButtonBg reads the flag for that position, swaps the icon and calls the matching
 * callback. The list is kept by reference, so changes the caller makes through getData show up
 * after notifyDataSetChanged.
 */
package com.lanrivan.migumusiclist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MiguAdapter extends BaseAdapter {

	private Context mContext;
	private List<MiguListItem> mList;
	private LayoutInflater mInflater;
	private Callback mCallback;

	public MiguAdapter(Context context, List<MiguListItem> list) {
		this(context, list, null);
	}

	
	public MiguAdapter(Context context, List<MiguListItem> list, Callback callback) {
		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(mContext);
		mCallback = callback;
	}

	@Override
	public int getCount() {
		// A null list is shown as empty.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	public List<MiguListItem> getData() {
		return mList;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only new views are inflated and given a holder; recycled views keep the holder set as
		// their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					MResource.getIdByName(mContext, "layout", "migu_item"), null);
			ViewHolder holder = new ViewHolder();

			holder.songName = (TextView) convertView
					.findViewById(MResource.getIdByName(mContext, "id", "song_name"));
			holder.songAuthor = (TextView) convertView
					.findViewById(MResource.getIdByName(mContext, "id", "song_author"));
			holder.button = (ImageView) convertView
					.findViewById(MResource.getIdByName(mContext, "id", "control_button"));
			convertView.setTag(holder);
		}

		MiguListItem item = mList.get(position);
		Log.d("tag", "MusicInfo musicid: " + item.getMusicId());
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.songName.setText(item.getSongName());
		holder.songAuthor.setText(item.getSongAuthor());

		// Set on every bind, because a recycled view may have shown a different position before.
		holder.button.setTag(position);

		if (item.isPlaying()) {
			holder.button.setImageResource(MResource.getIdByName(mContext, "drawable", "migu_button_pause"));
		} else {
			holder.button.setImageResource(MResource.getIdByName(mContext, "drawable", "migu_button_play"));
		}

		holder.button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a callback, a click changes neither the icon nor the player.
				if (mCallback != null) {
					int pos = (Integer) v.getTag();
					// 切换按钮图标并通知回调
					changeButtonBg(pos, holder.button);

				}
			}
		});
		return convertView;
	}

	/**
	 * The icon changes at once; the callback then updates the flags and notifies, which redraws
	 * every row from those flags.
	 */
	private void changeButtonBg(int pos, ImageView button) {
		if (mList.get(pos).isPlaying()) {
			button.setImageResource(MResource.getIdByName(mContext, "drawable", "migu_button_play"));
			mCallback.pause(pos);
		} else {
			button.setImageResource(MResource.getIdByName(mContext, "drawable", "migu_button_pause"));
			mCallback.play(pos);
		}
	}
	
	class ViewHolder {
		public TextView songName;
		public TextView songAuthor;
		public ImageView button;
	}

	/**
	 * Positions are indices into the adapter's list.
	 */
	public interface Callback {
		public abstract void play(int position);

		public abstract void pause(int position);
	}
}
