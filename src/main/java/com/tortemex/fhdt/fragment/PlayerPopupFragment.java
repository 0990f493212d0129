/*
 * Shows a bottom sheet with shortcut actions and a music-volume slider for the player. Item clicks
 * close the sheet and are passed to the host activity, which must implement
 * OnPopupItemClickListener. The slider and the hardware volume keys share currentVolume: key
 * presses move the slider, and every slider change, whether it comes from a drag or from a key,
 * writes the music stream volume. The volume range and the start value are read once in onCreate.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.etiennelawlor.quickreturn.library.utils.QuickReturnUtils;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.tongji.UmengProxy;
import com.tortemex.fhdthy.R;

public class PlayerPopupFragment extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    private static final String TAG = "PlayerPopupFragment";
    /**
     * This comes from the arguments; when it is false the video row and its divider are hidden and
     * the sheet is 50 dp shorter.
     */
    private boolean hasVideo;
    private OnPopupItemClickListener listener;

    private AudioManager mAudioManager;
    private int maxVolume, currentVolume;   //获取系统最大音量和当前音量
    private SeekBar pb_volume;

    /**
     * The range is read through the application context, so it is available before any view
     * exists; it must run before onCreateView, which sets up the slider from these values.
     */
    private void getVolume() {
        mAudioManager = (AudioManager) FMApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static PlayerPopupFragment newInstance(boolean hasVideo) {
        PlayerPopupFragment fragment = new PlayerPopupFragment();
        Bundle args = new Bundle();
        args.putBoolean("hasVideo", hasVideo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hasVideo = getArguments().getBoolean("hasVideo");
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomDialogTheme);
        getVolume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
        p.width = WindowManager.LayoutParams.MATCH_PARENT;    //宽度
        // 202 dp fits the rows without the video item; the extra 50 dp makes room for it.
        int heightDp = hasVideo ? 252 : 202;
        p.height = QuickReturnUtils.dp2px(getActivity(), heightDp);
        View v = inflater.inflate(R.layout.fragment_player_popup, container, false);

        if (!hasVideo) {
            v.findViewById(R.id.player_popup_video).setVisibility(View.GONE);
            v.findViewById(R.id.gone_divider).setVisibility(View.GONE);
        }
        v.findViewById(R.id.player_popup_tohome).setOnClickListener(this);
        v.findViewById(R.id.player_popup_video).setOnClickListener(this);
        v.findViewById(R.id.player_popup_report).setOnClickListener(this);
        v.findViewById(R.id.player_popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        pb_volume = (SeekBar) v.findViewById(R.id.pb_volume);
        pb_volume.setMax(maxVolume);
        pb_volume.setProgress(currentVolume);
        pb_volume.setOnSeekBarChangeListener(this);
        // Volume keys pressed while the sheet has focus go to onKey instead of straight to the
        // system.
        dialog.setOnKeyListener(this);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast is unchecked, so a host that does not implement the interface throws
        // ClassCastException on attach.
        listener = (OnPopupItemClickListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // The sheet closes before the host is notified; the host receives the clicked view and can
        // tell the rows apart by its id.
        dismiss();
        if (listener != null) {
            listener.onPopupItemClick(v);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentVolume = progress;
        // This also runs when the key handlers call setProgress, so key presses reach the system
        // volume through here as well.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        UmengProxy.onEvent("Nowplaying_regulatevolume");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The value stops at maxVolume: with a maximum of 15 and a current value of 15, a press leaves
     * it at 15. It always returns true, so the key is consumed.
     */
    private boolean volumeUp() {
        if (currentVolume < maxVolume) {
            currentVolume ++;
        }
        if (pb_volume != null) {
            pb_volume.setProgress(currentVolume);
        }
        return true;
    }

    /**
     * The value stops at 0: a current value of 1 goes to 0, and a further press leaves it at 0.
     */
    private boolean volumeDown() {
        if (currentVolume > 0) {
            currentVolume --;
        }
        if (pb_volume != null) {
            pb_volume.setProgress(currentVolume);
        }
        return true;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only key-down is handled, so one press moves the volume by one step; key-up and every
        // other key return false and fall through to default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
                return volumeUp();
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
                return volumeDown();
            }
        }
        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public static interface OnPopupItemClickListener {

        public void onPopupItemClick(View view);
    }

}
