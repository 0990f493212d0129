/*
 * Demo screen that, on creation, builds one upload task for a fixed local video path and registers
 * a handler that logs the reported upload rate.
 */
package com.tortemex.transmission.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tortemex.transmission.R;
import com.tortemex.transmission.Uploader;
import com.tortemex.transmission.event.Event;
import com.tortemex.transmission.event.IEventHandler;
import com.tortemex.transmission.task.UploadTask;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Uploader uploader = new Uploader();
		
		UploadTask uploadTask = new UploadTask(
				"/mnt/sdcard/DCIM/Camera/aaaa.mp4", 2 * 1024 * 1024, "videoapp",
				"hello_world_5", "http://www.portal.example", "/20140619/15");
		uploader.add(this, uploadTask, new IEventHandler() {
			@Override
			public void handle(Event e) {
				// Only QUERY_FAIL, BLOCK_SUCCESS and FILE_SUCCESS are logged; BLOCK_FAIL and
				// QUERY_SUCCESS fall through the switch unhandled.
				switch (e.getType()) {
				case QUERY_FAIL:
					Log.d("Test", "" + e.getUploadRate());
					break;
				case BLOCK_SUCCESS:
					Log.d("Test", "" + e.getUploadRate());
					break;
				case FILE_SUCCESS:
					Log.d("Test", "" + e.getUploadRate());
					break;
				}
			}
		});

	}
}
