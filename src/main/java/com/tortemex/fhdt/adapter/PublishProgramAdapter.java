/*
 * Shows a list of CardProgram entries, each as a row with a logo, a name and an update date. Rows
 * are inflated once and reused through a ViewHolder tag, while inflater and getItem come from
 * MyBaseAdapter, which receives the list.
 */
package com.tortemex.fhdt.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortemex.fhdt.model.CardProgram;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PublishProgramAdapter extends MyBaseAdapter<CardProgram> {
    private Context mContext;

    public PublishProgramAdapter(ArrayList<CardProgram> list, Context context) {
        super(list, context);
        this.mContext=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
           ViewHolder vh;
            if(convertView==null){
                convertView=inflater.inflate(R.layout.adapter_publish_program, null);
                vh=new ViewHolder();
                vh.iv=(ImageView)convertView.findViewById(R.id.adapter_publish_program_iv);
                vh.title=(TextView)convertView.findViewById(R.id.adapter_publich_program_name);
                vh.time=(TextView)convertView.findViewById(R.id.adapter_publich_program_time);
                convertView.setTag(vh);
            }else{
                vh=(ViewHolder)convertView.getTag();
            }
            CardProgram cardprogram=(CardProgram)getItem(position);
            if(!TextUtils.isEmpty(cardprogram.getProgramLogo())){
                Picasso.with(mContext).load(cardprogram.getProgramLogo()).into(vh.iv);
            }else{
                // Cancelling any pending load on this recycled ImageView and clearing it keeps an
                // earlier row's logo from showing or arriving late.
                Picasso.with(mContext).cancelRequest(vh.iv);
                vh.iv.setImageDrawable(null);
            }
            vh.title.setText(cardprogram.getProgramName());
            // The stored time is in seconds and Date takes milliseconds; multiplying by 1000L
            // makes the product a long, so 1500 seconds becomes 1500000 ms. The pattern formats in
            // the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // update time is in seconds
            String sd = sdf.format(new Date(cardprogram.getUpdateTime()*1000L));
            vh.time.setText(sd);
            return convertView;
    }

    static class ViewHolder {
        ImageView iv;
        TextView title;
        TextView time;

    }
}
