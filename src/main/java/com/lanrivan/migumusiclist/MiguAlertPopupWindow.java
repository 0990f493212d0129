/*
 * Shows a centered popup for one song whose buttons start music operations on the song id and
 * report each outcome in an AlertDialog. One instance is kept for the current Activity. Callers
 * set the name and id, then call show, which fills the title and places the popup over the
 * Activity's decor view. Each button first dismisses the popup, and most then call an SDK
 * interface with a callback. The two download paths pass the returned URL to MiguDownloadManager
 * while MiguBlockLoadingDialog blocks the screen until the download ends or is cancelled.
 */
package com.lanrivan.migumusiclist;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmsc.cmmusic.common.CMMusicCallback;
import com.cmsc.cmmusic.common.FullSongManagerInterface;
import com.cmsc.cmmusic.common.RingbackManagerInterface;
import com.cmsc.cmmusic.common.VibrateRingManagerInterface;
import com.cmsc.cmmusic.common.data.OrderResult;

public class MiguAlertPopupWindow {
    public static MiguAlertPopupWindow mInstance;
    /**
     * Static, so getInstance and every anonymous callback read the same Activity; each
     * construction overwrites it with the newest Activity.
     */
    private static Activity mContext;

    private PopupWindow mPopupWindow;
    private TextView mSongNameTxt;
    private Button mBuyRing;
    private Button mBuyVibrate;
    private Button mBuyFullSong;

    private RelativeLayout mLayoutColorSong;
    private Button mBuyColorSong;
    private String mAuthor;

    private String mName;
    /**
     * Read only when a button is clicked and passed to the SDK unchanged, so setSongId must run
     * before the user taps a purchase button.
     */
    private String mId;

    private MiguAlertPopupWindow(Activity context) {
        mContext = context;
        initUI();
    }

    /**
     * Reuses the cached instance when the Activity is equal to the stored one. For a different
     * Activity, the old popup is dismissed first, while mContext still points at the old Activity,
     * and then a fresh instance is built. Example: getInstance(A) followed by getInstance(B)
     * discards A's popup along with its name and id, so the caller must set them again.
     */
    public static MiguAlertPopupWindow getInstance(Activity context) {
        if (mInstance == null) {
            mInstance = new MiguAlertPopupWindow(context);
        } else {
            if (!context.equals(mContext)) {
                mInstance.dismiss();
                mInstance = new MiguAlertPopupWindow(context);
            }
        }
        return mInstance;
    }

    private void initUI() {
        Log.d("popupWindow", "initUI");
        // The layout and every view id are resolved at runtime from a resource type and name
        // through MResource.getIdByName, so the names here must match the layout's resources.
        View shareView = LayoutInflater.from(mContext).inflate(MResource.getIdByName(mContext, "layout", "migu_popupwindow"), null);
        mSongNameTxt = (TextView) shareView.findViewById(MResource.getIdByName(mContext, "id", "song_name"));
        mBuyRing = (Button) shareView.findViewById(MResource.getIdByName(mContext, "id", "buy_ring"));
        // The ring button dismisses the popup and then downloads through the vibrate-ring query.
        mBuyRing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                queryVibrateRingDownloadUrl();
            }
        });
        // This button only dismisses the popup and starts no operation.
        mBuyVibrate = (Button) shareView.findViewById(MResource.getIdByName(mContext, "id", "buy_vibrate"));
        mBuyVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mBuyFullSong = (Button) shareView.findViewById(MResource.getIdByName(mContext, "id", "buy_fullsong"));
        mBuyFullSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                getFullSongDownloadUrl();
            }
        });

        mLayoutColorSong = (RelativeLayout) shareView.findViewById(MResource.getIdByName(mContext, "id", "rl_color_song"));
        // The color-ring row is made visible whatever its visibility is in the layout.
        mLayoutColorSong.setVisibility(View.VISIBLE);
        mBuyColorSong = (Button) shareView.findViewById(MResource.getIdByName(mContext, "id", "buy_color_ring"));
        mBuyColorSong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                openRingBack();
            }
        });

        // The final true makes the popup focusable. The transparent background drawable set below,
        // together with setOutsideTouchable, lets a touch outside the popup close it.
        mPopupWindow = new PopupWindow(shareView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    private void openRingBack() {
        // A null result shows nothing. Only a non-null result whose code equals "000000" shows the
        // success dialog, and any other code, including a null one, shows the failure dialog.
        RingbackManagerInterface.openRingback(mContext, new CMMusicCallback<OrderResult>() {
            @Override
            public void operationResult(OrderResult result) {
                if (result != null) {
                    Log.v("ring", "openRing result = " + result.toString());
                    if (result.getResCode() != null && result.getResCode().equals("000000")) {
                        new AlertDialog.Builder(mContext).setTitle("彩铃业务")
                                .setMessage("彩铃开通成功！")
                                .setPositiveButton("确认", null).show();
                    } else {
                        new AlertDialog.Builder(mContext).setTitle("彩铃业务")
                                .setMessage("彩铃开通失败！")
                                .setPositiveButton("确认", null).show();
                    }
                }
            }
        });

    }

    private void getFullSongDownloadUrl() {
        // If the callback gets a null result, nothing happens. A non-null, non-empty URL starts a
        // non-cancelable progress dialog and the download. A null or empty URL shows the failure
        // dialog and logs the result code and message.
        FullSongManagerInterface.getFullSongDownloadUrl(mContext, mId, new CMMusicCallback<OrderResult>() {
            @Override
            public void operationResult(OrderResult downloadResult) {
                if (downloadResult != null) {
                    if (downloadResult.getDownUrl() != null && !downloadResult.getDownUrl().equals("")) {
                        MiguBlockLoadingDialog.getInstance(mContext).showProgressDlg("正在下载...", false);
                        // Progress updates are ignored. Both onResult and onCancel close the
                        // blocking dialog, but only onResult tells the user, showing the saved
                        // path when isOk is true and a failure message otherwise.
                        MiguDownloadManager.getInstante(mContext).downloadUrl(downloadResult.getDownUrl(), new MiguDownloadManager.OnProgressListener() {
                            @Override
                            public void onProgress(int progress, String url) {

                            }

                            @Override
                            public void onResult(boolean isOk, String filePath, String url) {
                                MiguBlockLoadingDialog.getInstance(mContext).dismissProgressDlg();
                                Log.d("tag", "download url = " + filePath);
                                new AlertDialog.Builder(mContext).setTitle("下载全曲")
                                        .setMessage(isOk ? "已下载到：" + filePath : "下载失败！")
                                        .setPositiveButton("确认", null).show();
                            }

                            @Override
                            public void onCancel(String url) {
                                MiguBlockLoadingDialog.getInstance(mContext).dismissProgressDlg();
                            }
                        });

                    } else {
                        new AlertDialog.Builder(mContext).setTitle("下载全曲")
                                .setMessage("获取歌曲地址失败！")
                                .setPositiveButton("确认", null).show();
                        Log.d("tag", "getFullSongDownloadUrl : result = " + downloadResult.getResCode() + "," + downloadResult.getResMsg());
                    }
                }
            }
        });
    }

    private void queryVibrateRingDownloadUrl() {
        // Follows the same flow as getFullSongDownloadUrl, but uses the vibrate-ring query and its
        // own dialog title.
        VibrateRingManagerInterface.queryVibrateRingDownloadUrl(mContext, mId, new CMMusicCallback<OrderResult>() {
            @Override
            public void operationResult(OrderResult downloadResult) {
                if (downloadResult != null) {
                    if (downloadResult.getDownUrl() != null && !downloadResult.getDownUrl().equals("")) {
                        MiguBlockLoadingDialog.getInstance(mContext).showProgressDlg("正在下载...", false);
                        MiguDownloadManager.getInstante(mContext).downloadUrl(downloadResult.getDownUrl(), new MiguDownloadManager.OnProgressListener() {
                            @Override
                            public void onProgress(int progress, String url) {

                            }

                            @Override
                            public void onResult(boolean isOk, String filePath, String url) {
                                MiguBlockLoadingDialog.getInstance(mContext).dismissProgressDlg();
                                Log.d("tag", "download url = " + filePath);
                                new AlertDialog.Builder(mContext).setTitle("下载振铃")
                                        .setMessage(isOk ? "已下载到：" + filePath : "下载失败！")
                                        .setPositiveButton("确认", null).show();
                            }

                            @Override
                            public void onCancel(String url) {
                                MiguBlockLoadingDialog.getInstance(mContext).dismissProgressDlg();
                            }
                        });
                    } else {
                        new AlertDialog.Builder(mContext).setTitle("下载振铃")
                                .setMessage("获取歌曲地址失败！")
                                .setPositiveButton("确认", null).show();
                        Log.d("tag", "queryVibrateRingDownloadUrl : result = " + downloadResult.getResCode() + "," + downloadResult.getResMsg());
                    }
                }
            }
        });
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    public void show() {
        // The name is copied into the title only here, so a setSongName call made while the popup
        // is open takes effect on the next show.
        mSongNameTxt.setText(mName);
        // Centers the popup over the Activity's decor view with zero offsets.
        mPopupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void setSongName(String songName) {
        mName = songName;
    }

    public void setSongAuthor(String songAuthor) {
        mAuthor = songAuthor;
    }

    public void setSongId(String songId) {
        mId = songId;
    }
}
