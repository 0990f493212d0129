/*
 * Runs on the IntentService worker thread: given a non-empty session id extra, it gets avatar
 * bytes either by downloading the image at a supplied URL or by JPEG-encoding a randomly chosen
 * bundled drawable. It then passes those bytes to RequestTool.UploadImg under a timestamped file
 * name. onHandleIntent picks the source from the type extra, and loadBitmapBytes or Bitmap2Bytes
 * produces the byte array. If that array is null, no upload is attempted.
 */
package com.tortemex.fhdt.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.useraction.CommentAction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService，用于上传用户头像
 */
public class UploadUserIconService extends IntentService {
	/**
	 * Used both as the log tag and as the last-but-one argument to RequestTool.UploadImg.
	 */
	private static final String TAG = "UploadUserIconService";
	/**
	 * 上传头像需要的参数
	 */
	public static final String KEY_IFENG_SID = "key_ifeng_sid";
	public static final String KEY_IMAGE_URL = "key_image_url";
	public static final String KEY_TYPE = "key_type";
	/**
	 * Values for KEY_TYPE; only TYPE_URL is compared, so every other value, TYPE_RESOURCE
	 * included, takes the bundled-drawable branch.
	 */
	public static final int TYPE_URL = 10;
	public static final int TYPE_RESOURCE = 11;

	public UploadUserIconService() {
		super("UploadUserIconService");
	}
	
	public UploadUserIconService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		byte[] userIcon = null;
		String ifengsid = intent.getStringExtra(KEY_IFENG_SID);
		// Without a session id nothing is fetched or uploaded.
		if (!TextUtils.isEmpty(ifengsid)) {
			// A missing type extra defaults to TYPE_URL, so an intent carrying just the session id
			// and a URL downloads that URL.
			int type = intent.getIntExtra(KEY_TYPE, TYPE_URL);
			if (TYPE_URL == type) {
				String imageUrl = intent.getStringExtra(KEY_IMAGE_URL);
				if (TextUtils.isEmpty(imageUrl)) {
					return;
				}
				// Null here when the download threw, which skips the upload below.
				userIcon = loadBitmapBytes(imageUrl);
			} else {
				// The returned id is decoded as a drawable resource, and a failed decode leaves
				// userIcon null.
				int randomIconId = CommentAction.randomCommentUserIcon();
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						randomIconId);
				if (null != bm) {
					userIcon = Bitmap2Bytes(bm);
				}
			}
			if (null != userIcon) {
				// Seconds since the epoch, so 12345678 ms gives "fm_img12345.jpg"; two uploads in
				// the same second get the same name.
				String fileName = "fm_img" + System.currentTimeMillis() / 1000
						+ ".jpg";
				UploadImg(userIcon, fileName, ifengsid);
			}
			
			
		}
		
	}

	private byte[] loadBitmapBytes(String imageUrl) {
		byte[] retureBytes = null;
		try {
			URL url = new URL(imageUrl);
			URLConnection conn = url.openConnection();
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setDoInput(true); // 允许从这个连接读取数据
			httpConn.setConnectTimeout(15 * 1000); // 连接超时
			httpConn.setReadTimeout(15 * 1000);
			httpConn.connect(); // 连接
			InputStream inputStream = httpConn.getInputStream(); // 获取返回回来的数据流
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// Copies in chunks of up to 1024 bytes until read returns -1, holding the whole body
			// in memory.
			while ((len = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			inputStream.close();
			httpConn.disconnect();
			// Reading after close still works, because closing a ByteArrayOutputStream has no
			// effect on its contents.
			retureBytes = outStream.toByteArray();
		} catch (Exception e) {
			// Any failure leaves the result null, for example a malformed URL, a non-HTTP URL
			// making the cast throw, a timeout or an I/O error.
			e.printStackTrace();
		}
		return retureBytes;
	}

	private void UploadImg(byte[] bitmapByte, String fileName, String ifengsid) {
		Response.Listener<String> successListener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// optInt gives 0 when code is absent or not numeric, so only an explicit 1
						// counts as success; the returned URL is only logged.
						int code = jsonObject.optInt("code");
						if (1 == code) {
							String imgOrigurl = jsonObject
									.optString("imgOrigurl");
							Log.d(TAG, "imgOrigurl=" + imgOrigurl);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
		RequestTool.UploadImg(successListener, errorListener, fileName,
				bitmapByte, TAG, ifengsid);
	}

	private byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Always re-encodes as JPEG at the maximum quality of 100, whatever the bitmap's source
		// format.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

}
