/*
 * Picks the external cache directory, falling back to the internal cache when external storage is
 * unavailable, and places the start page image file there.
 */
package com.tortemex.fhdt.toolbox;

import com.tortemex.fhdt.FMApplication;

import java.io.File;

public class FileUtil {

	/**
	 * 获取图片缓存目录
	 */
	public static String getImagePath() {
		File dir = FMApplication.getAppContext().getExternalCacheDir();
		if(dir != null){
			return dir.getPath();
		}else{
			return FMApplication.getAppContext().getCacheDir().getPath();		
		}
	}
	
	/**
	 * 获取开机广告页文件路径
	 */
	public static String getAdPath(){
		return getImagePath()+"/startpage.jpg";
	}
}
