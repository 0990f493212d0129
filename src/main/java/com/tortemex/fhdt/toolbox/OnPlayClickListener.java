/*
 * Callback for a play request on a PlayList and a RecordV; the second form adds an index and a
 * list type string.
 */
package com.tortemex.fhdt.toolbox;

import com.tortemex.fhdt.model.PlayList;
import com.tortemex.fhdt.model.RecordV;

public interface OnPlayClickListener {
	
	public void onListenerPlayClick(PlayList playList, boolean isUiRefresh, boolean bFormList, RecordV recordV);
	public void onListenerPlayClick(PlayList playList, boolean isUiRefresh, boolean bFormList, RecordV recordV, int schduleIndex, String listType);

}
