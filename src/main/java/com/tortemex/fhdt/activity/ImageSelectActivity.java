/*
 * Shows a grid of device images, newest first, with a take-photo cell at the front, and returns
 * the chosen paths as the activity result. list backs the adapter: resetList puts the TAKE_PHOTO
 * marker at index 0, and the CursorLoader callbacks append MediaStore paths after it. Tapping an
 * image returns the adapter's selected list plus that path. Tapping the marker starts the camera;
 * its result triggers a media scan and a loader restart, then returns the new photo's path. Both
 * results use the key_selected_photos key.
 */
package com.tortemex.fhdt.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tortemex.fhdt.adapter.ImageGridViewAdapter;
import com.tortemex.fhdt.toolbox.ActivityHelper;
import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ImageSelectActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private static final int REQUEST_CODE_TAKE_PHOTO = 138;
	/**
	 * A marker entry, not a path; onItemClick compares items to it to tell the camera cell apart
	 * from images.
	 */
	public static final String TAKE_PHOTO = "take_photo";
	/**
	 * The adapter gets this same list, so changes here only appear after notifyDataSetChanged.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private ImageGridViewAdapter mAdapter;
    /**
     * Holds the camera's output Uri from takeAPhoto until onActivityResult reads it.
     */
    private Uri fileUri;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar(getResources().getString(R.string.select_image));
		setContentView(R.layout.activity_image_select);
		GridView mGridView = (GridView) findViewById(R.id.gridview_image_select);
		resetList();
		mAdapter = new ImageGridViewAdapter(list);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		// Loader id 0 is reused by restartLoader after a photo is taken.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Keeps the marker as the first entry every time the list is rebuilt.
	 */
	private void resetList() {
		list.clear();
		list.add(TAKE_PHOTO);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = mAdapter.getItem(position);
		if(TAKE_PHOTO.equals(item)) {
			fileUri = ActivityHelper.takeAPhoto(this, REQUEST_CODE_TAKE_PHOTO);
		}
		else {
			// Appends the tapped path to the adapter's current selection and returns the whole
			// list.
			ArrayList<String> sellist = mAdapter.getSelectedList();
			sellist.add((String)item);
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putStringArrayList(getString(R.string.key_selected_photos), sellist);
			i.putExtras(b);
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_CODE_TAKE_PHOTO is handled; other request codes are ignored.
		switch (requestCode) {
        case REQUEST_CODE_TAKE_PHOTO:
        	if(resultCode==RESULT_OK) {
                if (fileUri != null) {
                	Log.d("avatar","uri is:"+fileUri.toString());
                	Intent mediaScanIntent = new Intent();
                	mediaScanIntent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                	mediaScanIntent.setData(fileUri);
                	sendBroadcast(mediaScanIntent);
                	// Reloads the images so the new photo is included in the cursor.
                	getSupportLoaderManager().restartLoader(0, null, this);  
                    ArrayList<String> sellist = new ArrayList<String>();
                    sellist.add(fileUri.getPath());
                    Intent i = new Intent();
                    Bundle b = new Bundle();
                    b.putStringArrayList(getString(R.string.key_selected_photos), sellist);
                    i.putExtras(b);
                    setResult(RESULT_OK, i);
            	    finish();
                }
            }
        	else {
                // A cancelled or failed capture drops the Uri, so a later result cannot reuse it.
                fileUri = null;
            }
        	break;
        }
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null or empty cursor leaves list untouched; only a cursor with at least one row
		// replaces the paths after the marker.
		if(data!=null && data.moveToFirst()) {
			resetList();
			do {
				int dataColumnIndex = data.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
				list.add(data.getString(dataColumnIndex));
			} while(data.moveToNext());
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		resetList();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Queries the external image store using the STORE_IMAGES projection, sorted by DATE_ADDED
		// descending, so the newest image comes first.
		return new CursorLoader(this.getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES, null, null,
				MediaStore.Images.ImageColumns.DATE_ADDED + " DESC ");
	}

	
}
