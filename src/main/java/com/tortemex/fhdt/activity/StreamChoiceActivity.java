/*
 * Shows which playback and download quality option is selected and lets the user change it. Each
 * choice is kept as an int in DictionaryUtils: "key_play_stream_select" holds 0, 1 or 2 and
 * "key_download_stream_select" holds 0 or 1. onCreate wires the views first, then setData reads
 * both stored ints and shows the check image of the matching row. onClick later updates the same
 * images and writes the new index at once, so the screen and the stored values stay in step
 * without a separate save step.
 */
package com.tortemex.fhdt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.tortemex.fhdt.toolbox.DictionaryUtils;
import com.tortemex.fhdthy.R;

public class StreamChoiceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Check marks for the three playback rows, for stored indexes 0, 1 and 2 in that order; one at
     * a time is made visible.
     */
    private ImageView play_recommand;
    private ImageView play_low;
    private ImageView play_high;

    /**
     * Check marks for the two download rows, for stored indexes 0 and 1.
     */
    private ImageView download_low;
    private ImageView download_high;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar("音质选择");
        setContentView(R.layout.activity_stream_choice);
        // findViews must run before setData, which dereferences the image fields it assigns.
        findViews();
        setData();
    }

    /**
     * A stored value that matches no case, for example 3 for playback or 2 for download, leaves
     * the images with whatever visibility the layout gives them.
     */
    private void setData() {
        int playStream = DictionaryUtils.getInstance().getInt("key_play_stream_select");
        int downloadStream = DictionaryUtils.getInstance().getInt("key_download_stream_select");
        switch (playStream) {
        case 0:
            play_recommand.setVisibility(View.VISIBLE);
            play_low.setVisibility(View.INVISIBLE);
            play_high.setVisibility(View.INVISIBLE);
            break;
        case 1:
            play_recommand.setVisibility(View.INVISIBLE);
            play_low.setVisibility(View.VISIBLE);
            play_high.setVisibility(View.INVISIBLE);
            break;
        case 2:
            play_recommand.setVisibility(View.INVISIBLE);
            play_low.setVisibility(View.INVISIBLE);
            play_high.setVisibility(View.VISIBLE);
            break;
        }

        switch (downloadStream) {
        case 0:
            download_low.setVisibility(View.VISIBLE);
            download_high.setVisibility(View.INVISIBLE);
            break;
        case 1:
            download_low.setVisibility(View.INVISIBLE);
            download_high.setVisibility(View.VISIBLE);
            break;
        }
    }

    private void findViews() {
        play_recommand = (ImageView) findViewById(R.id.iv_stream_selected_recommand);
        play_low = (ImageView) findViewById(R.id.iv_stream_selected_fast);
        play_high = (ImageView) findViewById(R.id.iv_stream_selected_good);

        download_low = (ImageView) findViewById(R.id.iv_stream_download_standard);
        download_high = (ImageView) findViewById(R.id.iv_stream_download_good);

        // Clicks go to the row containers rather than the small check images, so the whole row is
        // the touch target; all five rows share onClick, which tells them apart by id.
        findViewById(R.id.rl_play_recommand).setOnClickListener(this);
        findViewById(R.id.rl_play_fast).setOnClickListener(this);
        findViewById(R.id.rl_play_good).setOnClickListener(this);

        findViewById(R.id.rl_download_fast).setOnClickListener(this);
        findViewById(R.id.rl_download_good).setOnClickListener(this);
    }

    /**
     * Each branch mirrors a case in setData: it shows one check image, hides the others of its
     * group and stores the index. For example, tapping rl_play_good stores 2, which setData later
     * maps back to play_high.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rl_play_recommand:

            play_recommand.setVisibility(View.VISIBLE);
            play_low.setVisibility(View.INVISIBLE);
            play_high.setVisibility(View.INVISIBLE);

            DictionaryUtils.getInstance().putInt("key_play_stream_select", 0);
            break;
        case R.id.rl_play_fast:

            play_recommand.setVisibility(View.INVISIBLE);
            play_low.setVisibility(View.VISIBLE);
            play_high.setVisibility(View.INVISIBLE);

            DictionaryUtils.getInstance().putInt("key_play_stream_select", 1);
            break;
        case R.id.rl_play_good:

            play_recommand.setVisibility(View.INVISIBLE);
            play_low.setVisibility(View.INVISIBLE);
            play_high.setVisibility(View.VISIBLE);

            DictionaryUtils.getInstance().putInt("key_play_stream_select", 2);
            break;
        case R.id.rl_download_fast:

            download_low.setVisibility(View.VISIBLE);
            download_high.setVisibility(View.INVISIBLE);

            DictionaryUtils.getInstance().putInt("key_download_stream_select", 0);
            break;
        case R.id.rl_download_good:

            download_low.setVisibility(View.INVISIBLE);
            download_high.setVisibility(View.VISIBLE);

            DictionaryUtils.getInstance().putInt("key_download_stream_select", 1);
            break;
        }
    }

}
