/*
 * Lists the user's subscribed programs. Each row shows a logo, a name, an unread-update count, the
 * title of the newest update, and a control that removes the subscription. The list reference is
 * held as given and may be null, in which case the adapter reports no rows. getView reuses rows
 * through a ViewHolder tag and rebinds every field on each call, reading update counts and update
 * audio from SubscribeAction and DynamicAction by program id.
 */
package com.tortemex.fhdt.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.model.DemandAudio;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.useraction.DynamicAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SubscribeListAdapter extends BaseAdapter {
    
    private List<Program> subscribeList;    
    private LayoutInflater inflater;
    
    public SubscribeListAdapter(List<Program> subscribeList) {
        
        this.subscribeList = subscribeList;
        // The inflater comes from the application context, so building the adapter needs no
        // Activity.
        this.inflater = (LayoutInflater) FMApplication.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
     */
    public void setSubscribeList(List<Program> subscribeList) {
        this.subscribeList = subscribeList;
    }

    @Override
    public int getCount() {
        return subscribeList != null ? subscribeList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return subscribeList != null ? subscribeList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;        
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.adapter_subscribe_item, parent, false);
            holder = new ViewHolder();
            holder.iv_programlogo = (ImageView) convertView
                    .findViewById(R.id.icon);
            holder.tv_programname = (TextView) convertView
                    .findViewById(R.id.programname);
            holder.tv_subscribe = (TextView) convertView
                    .findViewById(R.id.subscribe);
            holder.tv_subscribe_num_show = (TextView) convertView
                    .findViewById(R.id.subscribenumber);
            holder.tv_unread = (TextView) convertView.findViewById(R.id.tv_unread);
            
            convertView.setTag(holder);
        } else {            
            holder = (ViewHolder) convertView.getTag();
        }
        Program program = (Program)getItem(position);
        
        // A positive count is shown as a number, so 3 shows "3", while zero or below hides the
        // badge.
        int updateCount = SubscribeAction.getProgramUpdateCount(program.getId());
        if (updateCount > 0) {
            holder.tv_unread.setVisibility(View.VISIBLE);
            holder.tv_unread.setText(String.valueOf(updateCount));
        } else {
            holder.tv_unread.setVisibility(View.INVISIBLE);
        }
        
        // Image source order is the 100x100 image, then the program logo, then the default
        // drawable when both are empty. The same drawable serves as placeholder and error image,
        // so a recycled row shows it while the new image loads.
        String imageUrl = program.getImg100_100();
        if(TextUtils.isEmpty(imageUrl)){
            imageUrl = program.getProgramLogo();
        }
        if (TextUtils.isEmpty(imageUrl)) {
            Picasso.with(FMApplication.getAppContext()).load(R.drawable.ic_mini_player_default_image)
                    .into(holder.iv_programlogo);
        } else {
            Picasso.with(FMApplication.getAppContext()).load(imageUrl)
                    .placeholder(R.drawable.ic_mini_player_default_image)
                    .error(R.drawable.ic_mini_player_default_image)
                    .into(holder.iv_programlogo);
        }
        holder.tv_programname.setText(program.getProgramName());
        // Captured as final for the click handler, so each bind attaches a handler for this row's
        // program; deleting does not refresh the list here.
        final int programid = program.getId();
        holder.tv_subscribe.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SubscribeAction.deleteSubscribe(programid);
            }
        });
        // Starts empty, so a row with no updates clears any subtitle left on a recycled view;
        // otherwise the title of the first returned audio is used.
        String subTitle = "";
        List<DemandAudio> programUpdateAudio = DynamicAction.getProgramUpdateAudio(programid);
        if(programUpdateAudio != null && programUpdateAudio.size() > 0) {
            DemandAudio demandAudio = programUpdateAudio.get(0);
            if (demandAudio != null) {
                subTitle = demandAudio.getTitle();
            }
        }
        holder.tv_subscribe_num_show.setText(subTitle);
        
        return convertView;
    }

    static class ViewHolder {
        ImageView iv_programlogo;
        TextView tv_programname, tv_subscribe, tv_subscribe_num_show,tv_unread;
    }
}
