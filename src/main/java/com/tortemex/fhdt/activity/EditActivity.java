/*
 * Lets the user reorder a stored list of Card objects by long-press drag and saves the list when
 * the screen closes. getCards parses the JSON kept under "local_card", and initDivPos finds where
 * the leading cards end; both go to EditAdapter, which also receives the drops. MyDSController
 * keeps each drag on its own side of that divider. onDestroy clears every card's new flag and
 * writes the list back as JSON. Every back path first sets a result whose "edit_changed" extra
 * reports the adapter's isChanged(), and a guide overlay is shown only on the first visit, tracked
 * in SharedPreferences.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.adapter.EditAdapter;
import com.tortemex.fhdt.model.Card;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.WeakHandler;
import com.tortemex.fhdthy.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EditActivity extends BaseActivity {
    private ArrayList<Card> mCards;
    private DragSortListView mListView;
    private EditAdapter mEditAdpater;
    /**
     * Tail of mCards starting after the last type "1" card of the leading run. As a subList it is
     * a view sharing storage with mCards, and it stays null when no cards are stored.
     */
    private List<Card> mSubCards;
    private View popupView;
    private View help3;
    private PopupWindow popupWindow;
    /**
     * Message code that EditActivityHandler answers by calling showHelp.
     */
    private static final int SHOWHELP = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending handler messages, so showHelp cannot run on a destroyed activity.
        popupHandler.removeCallbacksAndMessages(null);
        mListView.setAdapter(null);
        // Clears each card's new flag before serialising mCards as it stands now, so a card is
        // shown as new only until this screen closes.
        if (null != mCards) {
            for (Card c : mCards) {
                c.setNewCard(false);
            }
            Gson gson = new Gson();
            String json = gson.toJson(mCards);
            DictionaryUtils.getInstance().putString("local_card", json);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        initBackTopBar(R.string.title_activity_edit);
        mCards = getCards();
        // Must follow getCards, because it reads mCards and fills mSubCards before the adapter is
        // built.
        int mDivPos = initDivPos();
        mListView = (DragSortListView) findViewById(R.id.edit_listView);
        mEditAdpater = new EditAdapter(this, mCards, mSubCards, mDivPos);
        DragSortController mController = new MyDSController(mListView, mEditAdpater);
        mController.setDragHandleId(R.id.adpater_edit_container);
        // A drag starts on a long press of the handle view inside each row.
        mController.setDragInitMode(DragSortController.ON_LONG_PRESS);
        mListView.setFloatViewManager(mController);
        mListView.setOnTouchListener(mController);
        mListView.setDropListener(mEditAdpater);
        mListView.setDragEnabled(true);

        mListView.setAdapter(mEditAdpater);

        SharedPreferences sharedPreferences = getSharedPreferences("firstEnterEdit", 0);
        // The flag is written as false right away, so the guide stub is inflated only on the very
        // first entry; apply() saves asynchronously.
        boolean isFirstEnter = sharedPreferences.getBoolean("firstEnter", true);
        Log.d("editdev", "isFirstEnter = " + isFirstEnter);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("firstEnter", false);
        edit.apply();
        if (isFirstEnter) {
            ViewStub stub = (ViewStub) findViewById(R.id.viewstub_newguide);
            stub.inflate();
            ImageButton btn = (ImageButton) findViewById(R.id.hint);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the hint hides it for this visit.
                    v.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Drag controller that refuses to pick up rows at or after the divider, and clamps the
     * floating row so it cannot cross the divider row.
     */
    private class MyDSController extends DragSortController {
        private DragSortListView mDslv;
        private EditAdapter mAdapter;
        /**
         * Position of the row being dragged; set in onCreateFloatView and read in onDragFloatView.
         */
        private int mPos;

        private int origHeight = -1;

        public MyDSController(DragSortListView dslv, EditAdapter adapter) {
            super(dslv);
            mDslv = dslv;
            mAdapter = adapter;
        }

        @Override
        public View onCreateFloatView(int position) {
            mPos = position;
            View v = super.onCreateFloatView(position);
            v.setBackgroundResource(R.drawable.edit_card_bg);
            return v;
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            super.onDestroyFloatView(floatView);
        }

        /**
         * Returns MISS for positions at or after getDivPos() and for touches at or past the list's
         * right edge. For example, with divPos 3, a long press on row 4 starts no drag.
         */
        @Override
        public int startDragPosition(MotionEvent ev) {
            int res = super.dragHandleHitPosition(ev);
            if (res >= mAdapter.getDivPos()) {
                res = DragSortController.MISS;
            } else {
                int width = mDslv.getWidth();
                int textWidth = (int) ev.getX();
                if (textWidth >= width) {
                    res = DragSortController.MISS;
                }

            }
            return res;
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            int first = mDslv.getFirstVisiblePosition();

            final int lvDivHeight = mDslv.getDividerHeight();

            if (origHeight == -1) {
                // set originalHeight to whatever it is the first time here
                origHeight = floatView.getHeight();
            }

            // Child views are indexed from the first visible row, hence the subtraction. When the
            // divider row is scrolled off screen, getChildAt returns null and no clamping happens.
            View div = mDslv.getChildAt(mAdapter.getDivPos() - first);

            if (div != null) {
                if (mPos > mAdapter.getDivPos()) {
                    // don't allow floating View to go above
                    // un-draggable
                    final int limit = div.getBottom() + lvDivHeight;
                    if (floatPoint.y < limit) {
                        floatPoint.y = limit;
                    }
                } else {
                    // don't allow floating View to go below
                    // un-draggable
                    final int limit = div.getTop() - lvDivHeight - floatView.getHeight();
                    if (floatPoint.y > limit) {
                        floatPoint.y = limit;
                    }
                }
            }
        }

    }

    /**
     * Creates the popup once and reuses it on later calls; -2 is WRAP_CONTENT for both width and
     * height. Tapping the popup dismisses it, and any dismissal stores "help_3" as true.
     */
    private void showHelp() {

        if (popupWindow == null) {
            if (popupView == null) {
                popupView = LayoutInflater.from(this).inflate(R.layout.main_help3, null);
            }
            popupView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });
            popupWindow = new PopupWindow(popupView, -2, -2, true);
            ColorDrawable cd = new ColorDrawable(Color.parseColor("#00000000"));
            popupWindow.setBackgroundDrawable(cd);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    DictionaryUtils.getInstance().putBoolean("help_3", true);
                }
            });
            popupWindow.setFocusable(true);
        }
        popupWindow.showAsDropDown(help3);
        popupWindow.update();
    }

    /**
     * Reaches the activity through WeakHandler; when getOwner returns null the activity is gone
     * and the message is ignored.
     */
    private static class EditActivityHandler extends WeakHandler<EditActivity> {

        public EditActivityHandler(EditActivity owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            EditActivity owner = getOwner();
            if (owner != null) {
                switch (msg.what) {
                    case SHOWHELP:
                        owner.showHelp();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private final EditActivityHandler popupHandler = new EditActivityHandler(this);


    @Override
    protected void onTopBarBackClick() {
        setBackResult();
        super.onTopBarBackClick();
    }

    private ArrayList<Card> getCards() {
        String str = DictionaryUtils.getInstance().getString("local_card");
        ArrayList<Card> list;
        if (TextUtils.isEmpty(str)) {
            list = null;
        } else {
            Type type = new TypeToken<ArrayList<Card>>() {
            }.getType();
            list = JsonTool.parseArrayList(str, type);
        }

        return list;
    }

    /**
     * Scans cards from the front: type "1" advances start and resets divider, type "2" counts
     * toward divider, and anything else stops the scan. The result is the number of "2" cards
     * after the last "1" in that leading run. Types 1,1,2,2,3 return 2, with mSubCards holding the
     * last three cards; types 1,2,1,2,2 also return 2, with start 2. With no stored cards the
     * result is 0.
     */
    private int initDivPos() {
        int start = 0;
        int divider = 0;
        int divPos = 0;
        if (null != mCards) {
            int size = mCards.size();
            for (int i = 0; i < size; i++) {
                Card card = mCards.get(i);
                if (card.getLocalType().equals("1")) {
                    start++;
                    divider = 0;
                } else if (card.getLocalType().equals("2")) {
                    divider++;
                } else {
                    break;
                }
            }
            divPos = divider;
            mSubCards = mCards.subList(start, size);
        }
        return divPos;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            setBackResult();
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        setBackResult();
        super.onBackPressed();
    }

    /**
     * Called from the top-bar back button, the home menu item and the system back button, so the
     * caller always receives "edit_changed". It relies on mEditAdpater having been created in
     * onCreate.
     */
    private void setBackResult() {
        Intent intent = new Intent();
        intent.putExtra("edit_changed", mEditAdpater.isChanged());
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session tracking, paired with the onResume call below.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
