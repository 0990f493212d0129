/*
 * A centered popup that offers two purchases for one song through the CMMusic SDK: downloading the
 * full song or opening the ringback service. getInstance keeps one static instance and builds a
 * new one when a different Activity asks. The caller sets the song id, service id, name and
 * handler before show(). Layout and view ids are looked up by name through MResource, and each SDK
 * result is reported in an AlertDialog.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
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
import com.cmsc.cmmusic.common.CPManagerInterface;
import com.cmsc.cmmusic.common.RingbackManagerInterface;
import com.cmsc.cmmusic.common.data.OrderResult;
import com.lanrivan.migumusiclist.MResource;
import com.lanrivan.migumusiclist.MiguBlockLoadingDialog;
import com.lanrivan.migumusiclist.MiguDownloadManager;
import com.tortemex.fhdt.DebugLog;

public class MiguPopupWindow {
	/**
	 * Static, so it keeps the last Activity it was built for until another Activity replaces it.
	 */
	public static MiguPopupWindow mInstance = null;
	public static String TAG = "MiguPopupWindow";

	private PopupWindow mPopupWindow = null;
	private Activity mContext = null;
	private TextView mSongNameTxt = null;
	private Button mBuyRing, mBuyVibrate, mBuyFullSong;
	private RelativeLayout mLayoutColorSong;
	private Button mBuyColorSong = null;
	
	private String mName;
	private String mAuthor;
	private String mId;
	
	/**
	 * Sent together with mId when the full-song download address is requested.
	 */
	private String serviceId;
	
	/**
	 * Receives the UI work posted from the full-song callback, so it must be set before that
	 * button is tapped or post fails with a NullPointerException.
	 */
	private Handler mhandle;
	
	/**
	 * A different Activity gets a new instance. Its caller sets the song and handler before
	 * show().
	 */
	public static MiguPopupWindow getInstance (Activity context) {
		if (mInstance == null || mInstance.mContext != context) {
			mInstance = new MiguPopupWindow(context);
		}
		return mInstance;
	}
	
	private MiguPopupWindow(Activity context) {
		mContext = context;
		initUI();
	}
	
	private void initUI () {
		DebugLog.v(TAG, "initUI");
		// Resources are found by their names through MResource rather than through generated R
		// constants.
		View contentView = LayoutInflater.from(mContext).inflate(MResource.getIdByName(mContext, "layout", "migu_popupwindow"), null);
		
		mSongNameTxt = (TextView) contentView.findViewById(MResource.getIdByName(mContext, "id", "song_name"));
		mBuyRing = (Button) contentView.findViewById(MResource.getIdByName(mContext, "id", "buy_ring"));
		mBuyRing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		mBuyRing.setVisibility(View.GONE);
		
		mBuyVibrate = (Button) contentView.findViewById(MResource.getIdByName(mContext, "id", "buy_vibrate"));
		mBuyVibrate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		mBuyFullSong = (Button) contentView.findViewById(MResource.getIdByName(mContext, "id", "buy_fullsong"));
		mBuyFullSong.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup closes before the request starts; the result appears later in its own
				// dialog.
				dismiss();
				getFullSongDownloadUrl();
			}
		});

		mLayoutColorSong = (RelativeLayout) contentView.findViewById(MResource.getIdByName(mContext, "id", "rl_color_song"));
		mLayoutColorSong.setVisibility(View.VISIBLE);
		mBuyColorSong = (Button) contentView.findViewById(MResource.getIdByName(mContext, "id", "buy_color_ring"));
		mBuyColorSong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				openRingBack();
			}
		});

		// The content is sized to fit, and together with the background set below a tap outside
		// the popup dismisses it.
		mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
	}

	private void openRingBack() {
		// A result code of "000000" counts as success and any other code as failure; a null result
		// shows no dialog.
		RingbackManagerInterface.openRingback(mContext, new CMMusicCallback<OrderResult>() {
			@Override
			public void operationResult(OrderResult orderResult) {
				if (orderResult != null) {
					Log.v("ring", "openRing result = " + orderResult.toString());
					String status = orderResult.getResCode();
					if (status != null && status.equals("000000")) {
						new AlertDialog.Builder(mContext)
								.setTitle("彩铃业务")
								.setMessage("彩铃开通成功！")
								.setPositiveButton("确认", null)
								.show();
					} else {
						new AlertDialog.Builder(mContext)
								.setTitle("彩铃业务")
								.setMessage("彩铃开通失败！")
								.setPositiveButton("确认", null)
								.show();
					}
				}
			}

		});
	}

	private void getFullSongDownloadUrl() {
		// Requests the address for song mId under serviceId; a null result shows nothing and logs
		// nothing.
		CPManagerInterface.queryCPFullSongDownloadUrl(mContext, serviceId, mId, "", new CMMusicCallback<OrderResult>() {

			@Override
			public void operationResult (final OrderResult result) {
				if (result != null) {
					if (result.getDownUrl() != null && !result.getDownUrl().equals("")) {
						// The progress dialog and download are started by posting to mhandle
						// rather than from inside the SDK callback.
						mhandle.post(new Runnable() {
							@Override
							public void run () {
								MiguBlockLoadingDialog.getInstance(mContext).showProgressDlg("正在下载...", false);
								// When the download ends the progress dialog closes and the saved
								// path or a failure is shown; a cancel only closes the progress
								// dialog, and progress updates are ignored.
								MiguDownloadManager.getInstante(mContext).downloadUrl(result.getDownUrl(), new MiguDownloadManager.OnProgressListener() {
									@Override
									public void onResult(boolean ret, final String filePath, String url) {
										MiguBlockLoadingDialog.getInstance(mContext).dismissProgressDlg();
										Log.d("tag", "download url = " + filePath);
										new AlertDialog.Builder(mContext)
												.setTitle("下载全曲")
												.setMessage(ret ? "已下载到：" + filePath : "下载失败！")
												.setPositiveButton("确认", null)
												.show();
									}

									@Override
									public void onProgress(int percent, String url) {
									}

									@Override
									public void onCancel(String url) {
										MiguBlockLoadingDialog.getInstance(mContext).dismissProgressDlg();
									}
								});
							}
						});
					} else {
						// A missing or empty address also goes through mhandle, to a failure
						// dialog, and the SDK's code and message are logged.
						mhandle.post(new Runnable() {
							@Override
							public void run () {
								new AlertDialog.Builder(mContext)
										.setTitle("下载全曲")
										.setMessage("获取歌曲地址失败！")
										.setPositiveButton("确认", null)
										.show();
							}
						});
						DebugLog.v("tag", "getFullSongDownloadUrl : result = " + result.getResCode() + "," + result.getResMsg());
					}
				}
			}
		});
	}

	public boolean isShowing () {
		return mPopupWindow.isShowing();
	}
	public void dismiss () {
		mPopupWindow.dismiss();
	}
	public void show () {
		// The name is applied on each show, so setSongName must be called first for the right
		// title to appear.
		mSongNameTxt.setText(mName);
		mPopupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
	
	public void setSongName (String songName) {
		mName = songName;
	}
	public void setSongAuthor (String songAuthor) {
		mAuthor = songAuthor;
	}
	public void setSongId (String songId) {
		mId = songId;
	}
	public void setServiceId(String serviceid){
		this.serviceId = serviceid;
	}
	public void setHandler(Handler handler){
		mhandle = handler;
	}
}
