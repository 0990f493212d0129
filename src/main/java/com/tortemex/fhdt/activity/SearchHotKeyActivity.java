/*
 * Shows the hot search words passed in the "list" extra and returns the one that is tapped. The
 * list is read once in onCreate and backs the adapter directly. A tap logs an analytics event,
 * sets RESULT_OK with the word under "hotkey", and closes the page, so the caller must start it
 * for a result. onPause and onResume report the page session to MobclickAgent.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 全部热搜词：列出"list"中的热词，选中后以"hotkey"返回给搜索页。
 */
public class SearchHotKeyActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ArrayList<String> mHotKeyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hot_key);
        initBackTopBar(R.string.search_hot_key_title);
        mHotKeyList = getIntent().getStringArrayListExtra("list");
        // A missing extra becomes an empty list, so the adapter and onItemClick still work and
        // nothing can be tapped.
        if (mHotKeyList == null) {
            mHotKeyList = new ArrayList<String>();
        }
        ListView listView = (ListView) findViewById(R.id.lv_hot_key);
        // This ArrayAdapter constructor writes each string into the row layout, so that layout's
        // root must be a TextView.
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.adapter_search_hot_key_item, mHotKeyList));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UmengProxy.onEvent("search_hotclick");
        Intent data = new Intent();
        data.putExtra("hotkey", mHotKeyList.get(position));
        // Callers read the chosen word from the "hotkey" extra of the result Intent.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent expects onPause and onResume to be called in pairs for every page.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
