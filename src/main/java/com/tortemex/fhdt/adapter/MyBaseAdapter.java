/*
 * Base list adapter that answers count, item and id from the caller's list and leaves view
 * creation to subclasses.
 */
package com.tortemex.fhdt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 基于一个列表的适配器。列表是调用方自己的那一个（不复制），调用方改动列表后调用
 * notifyDataSetChanged 即可。子类只需实现 getView，可用 inflater 加载布局。
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    private final List<T> list;
    protected LayoutInflater inflater;

    public MyBaseAdapter(List<T> list, Context context) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so an attached AdapterView asks for no items.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
