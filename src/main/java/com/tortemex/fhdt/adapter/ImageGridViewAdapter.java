/*
 * Feeds a grid of square image cells: getView reuses the passed-in ImageView or creates one whose
 * height follows its width. It then shows a camera icon at position 0 and loads the file path at
 * every other position with Picasso. Item ids are positions, and getCount includes index 0, whose
 * entry is never loaded and only counts toward the size.
 */
package com.tortemex.fhdt.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * 选图页的网格：第 0 项是拍照格（显示相机图标），其余每项是一张本地图片的路径，显示为正方形缩略图。
 */
public class ImageGridViewAdapter extends BaseAdapter {

    private final ArrayList<String> mList;

    public ImageGridViewAdapter(ArrayList<String> list) {
        mList = list;
    }

    /**
     * 已选图片的新列表。每次点一张图即选定，没有多选，所以返回空列表，由调用方放入所点的图。
     */
    public ArrayList<String> getSelectedList() {
        return new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ImageView iv = (ImageView) convertView;
        if (iv == null) {
            iv = new ImageView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Measuring with the width spec on both axes makes each cell as tall as it is
                    // wide.
                    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                }
            };
        }
        if (position == 0) {
            // A recycled view may still have a Picasso load in flight from an image position;
            // cancelling it keeps that load from overwriting the camera icon.
            Picasso.with(context).cancelRequest(iv);
            iv.setScaleType(ImageView.ScaleType.CENTER);
            iv.setImageResource(android.R.drawable.ic_menu_camera);
        } else {
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(context).load(new File(mList.get(position))).fit().centerCrop().into(iv);
        }
        return iv;
    }
}
