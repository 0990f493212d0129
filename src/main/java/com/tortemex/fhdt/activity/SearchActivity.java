/*
 * Runs a search screen with two pages: a scroll page listing hot words and search history, and a
 * result page holding a two-tab pager with a program fragment and a single-item fragment. History
 * is read into mSearchRecordList at creation, and hot words arrive from a network request and are
 * parsed into mHotKeyList. Each trigger sets keyWord and calls search(): a hot-word tap, a history
 * tap, the keyboard search key, the search button or a word returned from SearchHotKeyActivity.
 * search() swaps to the result page and tells both fragments to clear and search. Back on the
 * result page returns to the scroll page, and changeSearchRecord keeps history newest-first and
 * capped, mirrored to the database through SearchAction.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.etiennelawlor.quickreturn.library.views.NotifyingScrollView;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.fragment.ProgramFragment;
import com.tortemex.fhdt.fragment.SingleFragment;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.useraction.SearchAction;
import com.tortemex.fhdt.view.NoScrollListView;
import com.tortemex.fhdthy.R;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CustomTabPageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends MiniPlayBaseActivity {

    public static String TAG = "SearchActivity";

    /**
     * Cap on history entries kept by changeSearchRecord, which drops the oldest once the list
     * grows past 5.
     */
    private static final int MAX  = 5;

    private EditText mEditText;

    private ImageView mClear;

    private CustomTabPageIndicator mIndicator;

    private ProgramFragment mProgramFragment; // 广播fragment

    private SingleFragment mSingleFragment; // 单品fragment

    private NoScrollListView mListView; // 搜索历史list

    private LinkedList<String> mSearchRecordList; // 搜索历史list

    private MyAdapter mMyAdapter;

    private TextView mDeleteAll;

    private ImageView mBack;   // 返回键

    /**
     * Indexes 0 to 4 show hot words in list order 0, 3, 1, 4, 2 (set in parseJson), and index 5
     * opens the full hot-word list.
     */
    private TextView mName[] = new TextView[6];

    private ArrayList<String> mHotKeyList; // 热词list

    /**
     * Last query, shared by all listeners; changeSearchRecord reads it to update history.
     */
    private String keyWord; // 搜索的关键词

    private NotifyingScrollView mScrollView;

    /**
     * Result page whose visibility is always set opposite to mScrollView by setPageVisiable and
     * onBackPressed.
     */
    private View mPage2;

    // 组view
    private LinearLayout mName1Container;
    private LinearLayout mName3Container;
    private LinearLayout mName5Container;

    private View footer;

    /**
     * Both lists exist before onCreate so querySearchRecord can fill mSearchRecordList and
     * parseJson can append to mHotKeyList.
     */
    public SearchActivity() {
        mHotKeyList = new ArrayList<String>();
        mSearchRecordList = new LinkedList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        /** 读历史记录 */
        SearchAction.querySearchRecord(mSearchRecordList);
        // Flips the order the query filled in; changeSearchRecord treats the head of this list as
        // the newest entry.
        Collections.reverse(mSearchRecordList);
        Log.d(TAG, "mSearchRecordList.size() = " + mSearchRecordList.size());

        mScrollView = (NotifyingScrollView) findViewById(R.id.page1);
        mListView = (NoScrollListView) findViewById(R.id.list);
        mMyAdapter = new MyAdapter(this);

        // The header takes list position 0, which is why the item click handler subtracts 1 from
        // the position.
        View mHeader = LayoutInflater.from(this).inflate(R.layout.searchrecord_header, null);
        mListView.addHeaderView(mHeader);

        footer = LayoutInflater.from(this).inflate(R.layout.searchrecord_footer, null);
        mDeleteAll = (TextView)footer.findViewById(R.id.deleteall);

        mDeleteAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the database records and the in-memory list together, then hides the list
                // so an empty header and footer are not shown.
                if (mSearchRecordList != null) {
                    if (checkEmptyHotKeyList()) {
                        keyWord = mHotKeyList.get(0);
                    }
                    Log.d(TAG, "keyWord = " + keyWord);
                    SearchAction.deleteAllSearchRecordToDb();
                    mSearchRecordList.clear();
                    mMyAdapter.notifyDataSetChanged();
                    mListView.setVisibility(View.GONE);

                }

            }
        });

        // Header and footer are added before setAdapter, which older ListView versions require.
        mListView.addFooterView(footer);

        mListView.setAdapter(mMyAdapter);

        // With no history the list keeps the visibility set in the layout.
        if (mSearchRecordList.size() > 0) {
            mListView.setVisibility(View.VISIBLE);
        }

        mPage2 = findViewById(R.id.page2);

        mProgramFragment = new ProgramFragment();
        mSingleFragment = new SingleFragment();

        mName[0] = (TextView) findViewById(R.id.name1);
        mName[1] = (TextView) findViewById(R.id.name2);
        mName[2] = (TextView) findViewById(R.id.name3);
        mName[3] = (TextView) findViewById(R.id.name4);
        mName[4] = (TextView) findViewById(R.id.name5);
        mName[5] = (TextView) findViewById(R.id.name6);

        mName1Container = (LinearLayout) findViewById(R.id.name1container);
        mName3Container = (LinearLayout) findViewById(R.id.name3container);
        mName5Container = (LinearLayout) findViewById(R.id.name5container);

        // Hot-word taps map views to list indexes: containers 1, 3 and 5 use 0, 1 and 2, and text
        // views mName[1] and mName[3] use 3 and 4. Each tap checks the size first, so with only 3
        // words the taps on indexes 3 and 4 do nothing.
        mName1Container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkEmptyHotKeyList()) {
                    keyWord = mHotKeyList.get(0);
                    Log.d(TAG, "keyWord = " + keyWord);
                    search(keyWord);
                    UmengProxy.onEvent("search_hotclick");
                }
            }
        });

        mName[1].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkEmptyHotKeyList() && mHotKeyList.size() > 3) {
                    keyWord = mHotKeyList.get(3);
                    Log.d(TAG, "keyWord = " + keyWord);
                    search(keyWord);
                    UmengProxy.onEvent("search_hotclick");
                }
            }
        });

        mName3Container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkEmptyHotKeyList() && mHotKeyList.size() > 1) {
                    keyWord = mHotKeyList.get(1);
                    Log.d(TAG, "keyWord = " + keyWord);
                    search(keyWord);
                    UmengProxy.onEvent("search_hotclick");
                }
            }
        });

        mName[3].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkEmptyHotKeyList() && mHotKeyList.size() > 4) {
                    keyWord = mHotKeyList.get(4);
                    Log.d(TAG, "keyWord = " + keyWord);
                    search(keyWord);
                    UmengProxy.onEvent("search_hotclick");
                }
            }
        });

        mName5Container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkEmptyHotKeyList() && mHotKeyList.size() > 2) {
                    keyWord = mHotKeyList.get(2);
                    Log.d(TAG, "keyWord = " + keyWord);
                    search(keyWord);
                    UmengProxy.onEvent("search_hotclick");
                }
            }
        });

        // Opens the full hot-word list with request code 0; the chosen word comes back through
        // onActivityResult.
        mName[5].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "mName[5]");
                if (checkEmptyHotKeyList()) {
                    Intent mIntent = new Intent(SearchActivity.this, SearchHotKeyActivity.class);
                    mIntent.putStringArrayListExtra("list", mHotKeyList);
                    startActivityForResult(mIntent, 0);
                }
            }
        });

        initActionBar();

        // Offscreen limit 2 keeps both result fragments alive, so search() can run both at once
        // whichever tab is showing.
        MainPagerAdapter searchPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        ViewPager mViewpager = (ViewPager) findViewById(R.id.viewpager);
        mViewpager.setAdapter(searchPagerAdapter);
        mViewpager.setOffscreenPageLimit(2);

        mIndicator = (CustomTabPageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewpager);

        // 获取热搜词
        getSearchHot();

        /** 点击历史记录 */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 是列表头
                if (mSearchRecordList != null && mSearchRecordList.size() != 0 && position > 0 && position <= mSearchRecordList.size()) {
                    Log.e(TAG, "setOnItemClickListener position = " + position);
                    keyWord = mSearchRecordList.get(position - 1);
                    search(keyWord);
                    UmengProxy.onEvent("search_historyclick");
                }

            }
        });

        // 设置页面滚动时，隐藏miniPlay
        setScrollHideMiniPlayer(mScrollView);
        // Registered on the indicator, which setViewPager has already attached to the pager.
        mIndicator.setOnPageChangeListener(mPageChangeListener);
    }

    /**
     * Setting the edit text fires the TextWatcher, so the clear icon shows. History is not changed
     * here; changeSearchRecord does that. The result page always reopens on the first tab.
     */
    protected void search(String keyWord) {
        hideSoftInput(mEditText);
        mEditText.setText(keyWord);
        setPageVisiable(View.GONE, View.VISIBLE);

        if (mProgramFragment != null) {
            mProgramFragment.clear();
            mProgramFragment.search(keyWord, "get");
        }
        if (mSingleFragment != null) {
            mSingleFragment.clear();
            mSingleFragment.search(keyWord, "get");
        }
        mIndicator.setCurrentItem(0);
        UmengProxy.onEvent("search_click");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the hot-word request tagged TAG so its listener does not reach parseJson after
        // the lists below are nulled.
        FMApplication.getAppContext().cancelPendingRequests(TAG);

        mClear = null;
        mIndicator = null;
        mPage2 = null;
        mMyAdapter = null;
        mListView = null;

        mSearchRecordList.clear();
        mSearchRecordList = null;

        mHotKeyList.clear();
        mHotKeyList = null;

        mBack = null;
        mEditText = null;

        mName = null;

        mSingleFragment = null;
        mProgramFragment = null;

        mDeleteAll = null;
        footer = null;

        mScrollView = null;

        mName5Container = null;
        mName3Container = null;
        mName1Container = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Only the result code is checked; on RESULT_OK the word is read from the "hotkey" extra
        // and searched directly.
        switch (resultCode) {
            case Activity.RESULT_OK:
                keyWord = data.getStringExtra("hotkey");
                Log.d(TAG, "keyWord = " + keyWord);
                search(keyWord);
                break;

            default:
                break;
        }

    }

    public View getIndicator() {
        return mIndicator;
    }

    /**
     * Must run before any search() can fire, since it assigns mEditText and mClear, which search()
     * and the TextWatcher use.
     */
    private void initActionBar() {
        View customView = LayoutInflater.from(this).inflate(R.layout.search_actionbar, null);

        initTopBar(customView);

        mBack = (ImageView) customView.findViewById(R.id.back);
        mEditText = (EditText) customView.findViewById(R.id.edittext);
        mClear = (ImageView) customView.findViewById(R.id.clear);
        Button mSearch = (Button) customView.findViewById(R.id.btn_search);

        /** 点击软键盘搜索键 */
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "onEditorAction, actionId = " + actionId + ",event = " + event);

                // Unlike searchClick, this path searches even when the text is empty.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.d(TAG, "go search, text : " + v.getText());
                    keyWord = v.getText().toString();
                    search(keyWord);
                    UmengProxy.onEvent("search_click");
                }
                // Returning false lets the editor's default action handling run as well.
                return false;
            }
        });

        /** 输入内容变化时显示或隐藏清除按钮 */
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // INVISIBLE keeps the icon's space in the bar, so the text field does not shift as
                // it appears and disappears.
                if (s.length() == 0) {
                    mClear.setVisibility(View.INVISIBLE);

                } else {
                    mClear.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Takes a View so its signature fits a layout onClick handler, as clearClick and searchClick
     * do.
     */
    public void backClick(View view) {
        onBackPressed();
    }

    public void clearClick(View view) {
        mEditText.setText("");
    }

    public void searchClick(View view) {
        Log.d("mm", "searchClick");

        keyWord = mEditText.getText().toString();

        // An empty query shows a toast and starts no search.
        if (TextUtils.isEmpty(keyWord)) {
            Log.d("mm", "XXXXXXXXXXXXXXXXXXXXXXXXXX");
            Toast.makeText(SearchActivity.this, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
        } else {
            search(keyWord);
            UmengProxy.onEvent("search_click");

        }
    }

    /**
     * Sends the hot-word request with no error listener and the TAG tag that onDestroy cancels. A
     * success code goes to parseJson. An expired-token code refreshes the token and, only if it
     * was updated, calls this method again; any other code or an empty response is dropped.
     */
    private void getSearchHot() {
        Log.d(TAG, "getSearchHot");

        Response.Listener<String> listener = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                if (!TextUtils.isEmpty(response)) {

                    FMHttpResponse br = RequestTool.parseBaseHttpResponse(response);

                    if (br != null) {

                        int code = br.getCode();

                        // 正常
                        if (RequestTool.httpResponseSuccess(code)) {
                            Log.d(TAG, "br.getData().toString() = " + br.getData().toString());
                            // 成功
                            parseJson(br.getData().toString());

                        } else if (RequestTool.shouldRefreshToken(code)) {
                            // 过期
                            RequestTool.refreshToken(new RequestTool.TokenRefreshListener() {

                                @Override
                                public void onComplete(boolean isTokenUpdate) {
                                    if (isTokenUpdate) {
                                        // 重新获取热词
                                        getSearchHot();
                                    }
                                }
                            });
                        }
                    }

                }
            }
        };

        RequestTool.getSearchHot(listener, null, TAG);

    }

    /**
     * Expects a JSON array whose first object has a "detailList" array of objects, each with a
     * "hotWord" string. Words are appended without clearing, so a repeated call adds duplicates.
     * If fewer than five words arrive, a later get throws and is caught: with 3 words, mName[0]
     * gets word 0, then get(3) throws and mName[1] to mName[4] keep their layout text.
     */
    private void parseJson(String json) {
        try {
            JSONArray list = new JSONArray(json);
            JSONObject detailList = (JSONObject) list.get(0);
            JSONArray hotList = detailList.getJSONArray("detailList");
            int size = hotList.length();
            for (int i = 0; i < size; i++) {
                JSONObject word = (JSONObject) hotList.get(i);
                mHotKeyList.add(word.getString("hotWord"));

            }
            mName[0].setText(mHotKeyList.get(0));
            mName[1].setText(mHotKeyList.get(3));
            mName[2].setText(mHotKeyList.get(1));
            mName[3].setText(mHotKeyList.get(4));
            mName[4].setText(mHotKeyList.get(2));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches the result pager to its second tab.
     */
    public void scroll() {
        mIndicator.setCurrentItem(1);
    }

    /**
     * On the scroll page, back leaves the activity. On the result page it restores the scroll
     * page, empties the query, moves the mini player back into view and resets both fragments and
     * the tab. If neither page is visible, nothing happens.
     */
    @Override
    public void onBackPressed() {
        if (mScrollView.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else if (mPage2.getVisibility() == View.VISIBLE) {
            mScrollView.setVisibility(View.VISIBLE);
            mPage2.setVisibility(View.GONE);
            mEditText.setText("");
            ViewHelper.setTranslationY(getMiniPlayView(), 0);
            mProgramFragment.clear();
            mSingleFragment.clear();
            mIndicator.setCurrentItem(0);
        }
    }

    /**
     * First argument is the scroll page's visibility, second is the result page's.
     */
    public void setPageVisiable(int i, int j) {
        mScrollView.setVisibility(i);
        mPage2.setVisibility(j);
    }

    /**
     * Moves keyWord to the head of history and mirrors each change in the database. With
     * [a,b,c,d,e] and keyWord c, c is removed and re-added, giving [c,a,b,d,e]. With keyWord f the
     * list becomes [f,a,b,c,d,e], over MAX, so e is deleted from both. Only the first match is
     * removed; breaking at once also avoids indexing past the shrunk list.
     */
    public void changeSearchRecord() {
        int size = mSearchRecordList.size();
        for (int i = 0; i < size; i++) {
            if (mSearchRecordList.get(i).equals(keyWord)) {
                mSearchRecordList.remove(i);
                SearchAction.deleteSearchRecordToDb(keyWord);
                break;
            }
        }
        SearchAction.addSearchRecordToDb(keyWord);
        mSearchRecordList.addFirst(keyWord);
        int size2 = mSearchRecordList.size();
        if (size2 > MAX) {
            SearchAction.deleteSearchRecordToDb(mSearchRecordList.getLast());
            mSearchRecordList.removeLast();
        }
    }

    /**
     * Resets the indicator and mini player translation to 0 while swiping, so views that scrolling
     * may have moved reappear.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

            if (mIndicator != null) {
                ViewHelper.setTranslationY(mIndicator, 0);
            }
            View mMiniPlayView = getMiniPlayView();
            if (mMiniPlayView != null) {
                ViewHelper.setTranslationY(mMiniPlayView, 0);
            }
        }

        @Override
        public void onPageSelected(int arg0) {

        }
    };

    /**
     * Shows the history list and redraws it from mSearchRecordList.
     */
    public void showResult() {
        mListView.setVisibility(View.VISIBLE);
        mMyAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Reads mSearchRecordList directly with no copy; getItem returns null, so the click handlers
     * index the list themselves.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            Log.e(TAG, "getCount, mList.size() = " + mSearchRecordList.size());
            return mSearchRecordList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.searchrecord_list_item, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.delete = (ImageView) convertView.findViewById(R.id.delete);
                holder.divider = convertView.findViewById(R.id.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 删除按钮的id记录当前行位置
            holder.delete.setId(position);
            holder.name.setText(mSearchRecordList.get(position));

            holder.delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deletes from the database before removing from the list, since the lookup
                    // needs the entry still present.
                    SearchAction.deleteSearchRecordToDb(mSearchRecordList.get(v.getId()));
                    mSearchRecordList.remove(v.getId());
                    mMyAdapter.notifyDataSetChanged();
                    if (mSearchRecordList.size() == 0) {
                        mListView.setVisibility(View.GONE);
                    }
                }
            });

            Log.e(TAG, "getItem, position = " + position);
            Log.e(TAG, "getItem, mSearchRecordList.size() = " + mSearchRecordList.size());
            // Hides the divider only under the last record, so none sits above the footer.
            if (position == mSearchRecordList.size() - 1) {
                Log.e(TAG, "View.GONE");
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

    }

    static class ViewHolder {
        TextView name;
        ImageView delete;
        View divider;
    }

    /**
     * Fixed two-tab adapter; POSITION_NONE makes the pager rebuild its pages whenever the adapter
     * is notified of a change.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.title_program) : getString(R.string.title_audio);
        }

        @Override
        public Fragment getItem(int position) {
            Log.e(TAG, "getItem, position = " + position);
            // Returns the fragments created in onCreate; instantiateItem re-points the fields at
            // the instances the pager shows, for search() and onBackPressed.
            return position == 0 ? mProgramFragment : position == 1 ? mSingleFragment : null;
        }

        /**
         * When the FragmentManager already holds a fragment for this position, such as after state
         * restore, super returns it without calling getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mProgramFragment = (ProgramFragment) fragment;
            } else if (position == 1) {
                mSingleFragment = (SingleFragment) fragment;
            }
            return fragment;
        }
    }

    /**
     * True only when the list exists and has at least one word; after onDestroy nulls the list it
     * is false.
     */
    private boolean checkEmptyHotKeyList() {
        return mHotKeyList != null && mHotKeyList.size() > 0;
    }

}
