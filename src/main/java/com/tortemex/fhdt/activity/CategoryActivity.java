/*
 * Shows the child nodes of a category, received through the intent along with a title, as a grid
 * of logos. A tap is routed by node type: special nodes open SpecialActivity, live nodes open
 * LiveActivity, nodes with children open CategorySecondActivity, and the rest go to the program
 * list. Each route builds a RecordV from the node's id, and every tap is reported to UmengProxy
 * with the node name. initActionBar must run before the title is set because it assigns mTitle.
 * Umeng session tracking is paired in onResume and onPause.
 */
package com.tortemex.fhdt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.etiennelawlor.quickreturn.library.views.NotifyingScrollView;
import com.tortemex.fhdt.fragment.CategoryFragment;
import com.tortemex.fhdt.model.RecordV;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdt.toolbox.Const;
import com.tortemex.fhdt.view.NoScrollGridView;
import com.tortemex.fhdt.view.RoundedImageView;
import com.tortemex.fhdthy.R;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CategoryActivity extends MiniPlayBaseActivity {

    public static String TAG = "CategoryActivity";

    private NoScrollGridView mGridview;
    private MyAdapter mMyAdapter;

    /**
     * Filled once from the "list" extra in onCreate. The adapter and click listener both index
     * into it by grid position.
     */
    ArrayList<CategoryFragment.Node> mList;

    private ImageView mBack;
    private TextView mTitle;
    private ImageView mSearch;

    private NotifyingScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondcategory_main);

        initActionBar();
        // mTitle is only non-null after initActionBar has inflated the bar, so these two steps
        // must stay in this order.
        mTitle.setText(getIntent().getStringExtra("name"));
        // The caller must put the list under "list". Without it mList is null, and the size() call
        // on the next line throws.
        mList = (ArrayList<CategoryFragment.Node>) getIntent().getSerializableExtra("list");
        Log.d(TAG, "mList.size() = " + mList.size());
        mScrollView = (NotifyingScrollView) findViewById(R.id.root);
        mGridview = (NoScrollGridView) findViewById(R.id.gridview);
        mMyAdapter = new MyAdapter(this);
        mGridview.setAdapter(mMyAdapter);
        mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Log.d(TAG, "onItemClick, position = " + position);
                CategoryFragment.Node node = mList.get(position);

                // equals is called on node.type, so each node needs a non-null type; isChild
                // likewise needs a non-null value for the later check.
                if (node.type.equals(Const.programType_Special)) {
                    Intent intent = new Intent(CategoryActivity.this, SpecialActivity.class);
                    Bundle bundle = new Bundle();
                    RecordV recordV = new RecordV();
                    recordV.setPtype("ra");
                    recordV.setType("content");
                    recordV.setVid1(node.id);
                    recordV.setVid2("0");
                    bundle.putParcelable("key_recordv", recordV);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (node.type.equals(Const.programType_Live)) {
                    Intent intent = new Intent(CategoryActivity.this, LiveActivity.class);
                    Bundle bundle = new Bundle();
                    RecordV recordV = new RecordV();
                    recordV.setPtype("la");
                    recordV.setType("content");
                    recordV.setVid1(String.valueOf(node.id));
                    recordV.setVid2("0");
                    bundle.putParcelable("key_recordv", recordV);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    // Nodes with children go one level deeper through startSecond. This RecordV
                    // leaves vid2 unset, unlike the other branches, which set it to "0".
                    if (node.isChild.equals(Const.categoryHasChild)) {
                        RecordV recordV = new RecordV();
                        recordV.setPtype("ra");
                        recordV.setType("content");
                        recordV.setVid1(String.valueOf(node.id));
                        startSecond(node.name, node.id, node.type, recordV);
                    } else {
                        RecordV recordV = new RecordV();
                        recordV.setPtype("ra");
                        recordV.setType("content");
                        recordV.setVid1(String.valueOf(node.id));
                        recordV.setVid2("0");
                        ActivityHelper.toProgramList(CategoryActivity.this, node.id, node.name, node.type, recordV);
                    }
                }
                //统计
                UmengProxy.onSecondCategoryEvent(node.name);
            }
        });

        // Hands the scroll view to the base class so scrolling can hide the mini player.
        setScrollHideMiniPlayer(mScrollView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy(). The adapter reads mList directly, so it must not be asked
        // for views after this point.
        mList.clear();
        mList = null;
        mGridview = null;
        mMyAdapter = null;
        mBack = null;
        mTitle = null;
        mSearch = null;
        mScrollView = null;

    }

    /**
     * Passes name, id and type as plain extras and the RecordV under "key_recordv", the same key
     * the other branches use.
     */
    private void startSecond(String name, String id, String type, RecordV recordV) {
        Intent intent = new Intent(this, CategorySecondActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_recordv", recordV);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Inflates the action bar without a parent and hands it to initTopBar. It then wires back to
     * finish() and search to ActivityHelper.toSearch.
     */
    private void initActionBar() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.common_actionbar_withsearch, null);
        initTopBar(v);
        mBack = (ImageView) v.findViewById(R.id.back);
        mTitle = (TextView) v.findViewById(R.id.title);
        mSearch = (ImageView) v.findViewById(R.id.search);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryActivity.this.finish();
            }
        });

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.toSearch(CategoryActivity.this);
            }
        });
    }

    private class MyAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public MyAdapter(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }

        /**
         * One cell per node. getItem returns null, so callers look nodes up in mList by position,
         * as the click listener does.
         */
        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView through the ViewHolder tag and binds only the logo for each position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_category_roundlistitem, parent, false);
                holder.logo = (RoundedImageView) convertView.findViewById(R.id.logo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A null or empty logoUrl falls back to the launcher icon from the vitamio resources;
            // otherwise Picasso loads the URL into the logo.
            if (TextUtils.isEmpty(mList.get(position).logoUrl)) {
                holder.logo.setImageResource(io.vov.vitamio.R.drawable.ic_launcher);
            } else {
                Picasso.with(mContext).load(mList.get(position).logoUrl).into(holder.logo);
            }
            return convertView;
        }
    }

    static class ViewHolder {
        RoundedImageView logo;
        TextView name;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with MobclickAgent.onResume in onResume for Umeng session statistics.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
