/*
 * Shows a list of programs parsed from a JSON string that the owning activity hands in through
 * setData. The parsed list lives in mProgramList, and the inner MyAdapter reads that field
 * directly on every getCount and getView call, so replacing or clearing the field changes what the
 * list shows after the next adapter refresh. A fresh adapter is bound in onStart and again in
 * setData when the fragment is already resumed, so data that arrives before or after the fragment
 * becomes visible both end up on screen. The host activity must be both a MiniPlayBaseActivity and
 * a ProgramListActivity.
 */
package com.tortemex.fhdt.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.activity.MiniPlayBaseActivity;
import com.tortemex.fhdt.activity.ProgramListActivity;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LatestFragment extends Fragment{

	public static String TAG = "LatestFragment";
	private ListView mListView;
	/**
	 * 绑定数据
	 */
	private MyAdapter mMyAdapter;
	/**
	 * 存储解析后的数据
	 */
	private ArrayList<Program> mProgramList;
	
	public LatestFragment(){
		super();
		Log.e(TAG,"LatestFragment");
	}
	
	/**
	 * Parses the JSON array into Program objects. If the fragment is not resumed yet, the list is
	 * only stored, and onStart binds it later.
	 */
	public void setData(String jsonStr) {
		Type type = new TypeToken<ArrayList<Program>>() {
		}.getType();
		mProgramList = JsonTool.parseArrayList(jsonStr, type);
		if (isResumed()) {
            mMyAdapter = new MyAdapter(getActivity());
            mListView.setAdapter(mMyAdapter); 
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("daliu","LatestFragment onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_latest, container, false);
		mListView = (ListView)v.findViewById(R.id.list);
		// The header row takes list position 0; adapter positions in getView are unaffected
		// because ListView offsets them past the header.
		mListView.addHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.view_empty, null));
		((MiniPlayBaseActivity)getActivity()).setScrollHideMiniPlayer(mListView, 
				((ProgramListActivity)getActivity()).getIndicator(),
				-(int)getActivity().getResources().getDimension(R.dimen.default_indicator_height));
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG,"LatestFragment onStart");
		// A new adapter is bound on every start, so data set while the fragment was stopped shows
		// once it returns.
		mMyAdapter = new MyAdapter(getActivity());
        mListView.setAdapter(mMyAdapter); 
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG,"LatestFragment onResume");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG,"LatestFragment onDestroy");
		// Dropping the view references after destroy lets a later clear() skip the refresh,
		// because the adapter is then null.
		mMyAdapter = null;
		mListView = null;
	}
	
	/**
	 * Drops the parsed programs and tells the adapter, which then reports zero rows.
	 */
	public void clear() {
		if(mProgramList != null){
			mProgramList.clear();
			mProgramList = null;
		}
		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
	}
	
	public class MyAdapter extends BaseAdapter {

	    private LayoutInflater mInflater;
	    private Context mContext;
	    
	    public MyAdapter(Context context) {
	    	mContext = context;
	        mInflater = LayoutInflater.from(context);
	    }

	    public int getCount() {
	        // A null list (never set, or dropped by clear) yields zero rows rather than an error.
	        return ((mProgramList == null) ? 0 : mProgramList.size());
	    }

	    public Object getItem(int i) {
	        return null;
	    }

	    public long getItemId(int i) {
	        return i;
	    }

	    /**
	     * Reuses row views through the ViewHolder kept in the view tag, so the findViewById
	     * lookups run only once per inflated row.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	Log.e("daliu","getView");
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

	        Program program = mProgramList.get(position);

	        String img = program.getImg100_100();
	    	// Programs without a thumbnail URL get the launcher icon, so a recycled row never
	    	// keeps the previous program's image.
	    	if (!TextUtils.isEmpty(img)) {
	    		Picasso.with(mContext).load(img).into(holder.icon);
	    	} else {
	    		Picasso.with(mContext).load(io.vov.vitamio.R.drawable.ic_launcher).into(holder.icon);
	    	}

	        holder.programname.setText(program.getProgramName());
	        int num = program.getSubscribesNumShow();
	        // Counts below 11000 are shown as is; larger ones are divided by 10000 and printed
	        // with one decimal plus the R.string.wan suffix, e.g. 12345 becomes "1.2" and 10999
	        // stays "10999".
	        if(num < 11000){
	        	holder.subscribenumber.setText(mContext.getResources().getString(R.string.subscribe) + " " + num);
	        }else{
	        	holder.subscribenumber.setText(mContext.getResources().getString(R.string.subscribe) + " " +
	        			String.format("%.1f", (float)num/(float)10000 ) + mContext.getResources().getString(R.string.wan));
	        }
	        holder.subscribe.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
	          
	        return convertView;
	    }
	    
	}
	
	/**
	 * Caches the row's child views so recycled rows skip the view lookups.
	 */
	static class ViewHolder {
	    RoundedImageView icon;
	    TextView programname;
	    TextView subscribenumber;
	    TextView subscribe;
	}
	
}
