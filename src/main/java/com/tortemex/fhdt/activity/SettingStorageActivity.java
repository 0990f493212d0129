/*
 * Lets the user choose which storage location receives downloads. The list of locations comes from
 * StorageManager, and each one is drawn as a row with its 1-based number, its free space in
 * gigabytes and a check mark on the current path. Tapping an unchecked row saves that path as
 * StorageManager.CURRENT_PATH, calls StorageManager.resetDir and redraws every row. If any row was
 * tapped, leaving the screen returns RESULT_OK with an is_changed extra so the caller can refresh
 * its own display.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortemex.fhdt.download.StorageManager;
import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SettingStorageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Values for one row: the 1-based index shown to the user, the path, its available size in
     * bytes and whether it is the stored current path.
     */
    static class StorageItem {
        int index;
        String storagePath;
        long size;
        boolean isChecked;
    }

    private ArrayList<String> sdcards;

    private LinearLayout lay;

    /**
     * Set by any row tap that reaches the listener and read only in onBackPressed.
     */
    private boolean isChanged = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_storage);
        View customView = LayoutInflater.from(this).inflate(R.layout.actionbar_back, null);
        initTopBar(customView);
        TextView title = (TextView) customView.findViewById(R.id.actionbar_title);
        title.setText(R.string.title_activity_setting_storage);
        ImageView back = (ImageView) customView.findViewById(R.id.actionbar_back);
        // The back arrow goes through onClick to onBackPressed, so it reports the result the same
        // way the system back key does.
        back.setOnClickListener(this);
        StorageManager.init();
        sdcards = StorageManager.list;
        lay = (LinearLayout) findViewById(R.id.lay);
        notifyDatasetChanged();
    }

    private View getStorgateView(final StorageItem item) {
        View v = LayoutInflater.from(this).inflate(R.layout.adapter_storage_view, null);
        String text = getString(R.string.storage_text, item.index);
        String remain = getString(R.string.storage_remain, formatSizeGb(item.size));
        TextView tv = (TextView) v.findViewById(R.id.storage_text);
        tv.setText(text);
        tv = (TextView) v.findViewById(R.id.storage_remain);
        tv.setText(remain);
        ImageView cb = (ImageView) v.findViewById(R.id.storage_checkbox);
        if (item.isChecked) {
            cb.setClickable(false);
            cb.setImageResource(R.drawable.check_true);
            cb.setTag(Boolean.TRUE);
        } else {
            cb.setClickable(true);
            cb.setImageResource(R.drawable.check_false);
            // The tag holds the checked state at build time, and the click listener reads it to
            // decide whether to act.
            cb.setTag(Boolean.FALSE);
        }
        cb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                isChanged = true;
                Boolean b = (Boolean) v.getTag();
                // Only an unchecked row saves a new path; tapping the row that is already current
                // changes nothing but the isChanged flag.
                if (!b) {
                    DictionaryUtils.getInstance().putString(StorageManager.CURRENT_PATH, item.storagePath);
                    StorageManager.resetDir();
                    notifyDatasetChanged();
                }
            }
        });
        return v;
    }

    /**
     * Removes every row and builds the list again, reading the current path and each location's
     * free space fresh each time, so exactly the rows whose path equals the stored path are
     * marked.
     */
    private void notifyDatasetChanged() {
        lay.removeAllViews();
        String path = DictionaryUtils.getInstance().getString(StorageManager.CURRENT_PATH);
        for (int i = 0; i < sdcards.size(); i++) {
            StorageItem item = new StorageItem();
            item.index = i + 1;
            item.storagePath = sdcards.get(i);
            item.size = StorageManager.getAvailableSize(item.storagePath);
            item.isChecked = path.equals(item.storagePath);
            lay.addView(getStorgateView(item), LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onClick(final View v) {
        onBackPressed();
    }

    // Formats a byte count as gigabytes rounded to two decimals.
    private static String formatSizeGb(final long size) {
        String finalResult;
        long sz1GB = 1024 * 1024 * 1024;
        if (size < 0) {
            finalResult = "" + size;
            return finalResult;
        }

        long rem1 = size % (sz1GB);
        long rem2 = (rem1 * 10) % (sz1GB);
        long rem3 = (rem2 * 10) % (sz1GB);

        String final_result_string = String.valueOf(size / sz1GB) + "." + String.valueOf((rem1 * 10) / (sz1GB))
                + String.valueOf((rem2 * 10) / (sz1GB)) + String.valueOf((rem3 * 10) / (sz1GB));
        BigDecimal bd = new BigDecimal(final_result_string);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        final_result_string = String.format("%s", bd.toString()) + "GB";

        return final_result_string;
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

    @Override
    public void onBackPressed() {
        // When nothing changed, no result is set, so the caller gets the default RESULT_CANCELED.
        if (isChanged) {
            Intent intent = new Intent();
            intent.putExtra("is_changed", isChanged);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }
}
