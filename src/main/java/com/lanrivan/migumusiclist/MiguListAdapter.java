/*
 * Adapter that shows one row per ChartInfo, with only the chart name filled in; the activity's
 * item click reads the same list by position.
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

import com.cmsc.cmmusic.common.data.ChartInfo;

import java.util.List;

public class MiguListAdapter extends BaseAdapter {

    private List<ChartInfo> mList;
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Stores the list reference it is given, so getCount and getView see that list's current
     * contents.
     */
    public MiguListAdapter(Context context, List<ChartInfo> list) {
        this.mContext = context;
        this.mList = list;
        mInflater = LayoutInflater.from(mContext);
    }

    public int getCount() {
        Log.d("tag", "getCount : list.size() = " + (mList != null ? mList.size() : 0));
        // A null list counts as empty.
        return mList != null ? mList.size() : 0;
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0; callers identify rows by position.
        return 0;
    }

    public List<ChartInfo> getData() {
        return mList;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("tag", "getView : list.size() = " + mList.size());
        // Views are inflated once and then reused: the holder with the found child views is stored
        // as the tag, so a reused row skips the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(
                    MResource.getIdByName(mContext, "layout","migu_list_item"),
                    null);
            ViewHolder holder = new ViewHolder();
            holder.songName = (TextView) convertView.findViewById(MResource
                    .getIdByName(mContext, "id","song_name"));
            holder.songAuthor = (TextView) convertView.findViewById(MResource
                    .getIdByName(mContext, "id","song_author"));
            // The author text and the control button are hidden in every row; only songName is set
            // below.
            holder.songAuthor.setVisibility(View.GONE);

            holder.button = (ImageView) convertView.findViewById(MResource
                    .getIdByName(mContext, "id","control_button"));

            holder.button.setVisibility(View.GONE);
            convertView.setTag(holder);
        }
        ChartInfo item = mList.get(position);
        ViewHolder holder = (ViewHolder) convertView
                .getTag();
        holder.songName.setText(item.getChartName());


        return convertView;
    }

    class ViewHolder {
        public TextView songName;
        public TextView songAuthor;
        public ImageView button;

    }

}
