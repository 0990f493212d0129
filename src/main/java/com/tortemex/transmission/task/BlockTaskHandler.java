/*
 * Uploads stored block tasks one at a time. It pops the next BlockTask, copies that slice of the
 * source file into the app's files directory, and posts it with the task's metadata and a checksum
 * through a shared asynchronous HTTP client. The JSON response leads to a file-complete event, a
 * block-progress event followed by the next pop, or a failure event. Each attempt, whether it
 * succeeds or fails, returns quota to TaskManager, and an empty store ends the chain without any
 * event.
 */
package com.tortemex.transmission.task;

import android.content.Context;
import android.util.Log;

import com.tortemex.transmission.event.Event;
import com.tortemex.transmission.event.IEventHandler;
import com.tortemex.transmission.service.BlockTaskService;
import com.tortemex.transmission.util.ChecksumUtils;
import com.tortemex.transmission.util.StatusUtils;
import com.tortemex.transmission.util.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 分块任务处理器
 */
public class BlockTaskHandler {
	public static final String UPLOAD_URL = "http://transmission.portal.example/upload";
	/**
	 * One client is shared by all handler instances and all requests.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	
	/**
	 * Pops the lowest-key task; when the store is empty it does nothing, sending no event and
	 * returning no quota.
	 */
	public void uploadBlock(final Context ctx, final IEventHandler handler){
		BlockTaskService blockTaskService=BlockTaskService.getInstance(ctx);
		final BlockTask blockTask=blockTaskService.pop();
		if(null!=blockTask){
			final UploadTask uploadTask=blockTask.getParent();
			final int blockIndex=blockTask.getBlockIndex();
			long blockSize=uploadTask.getBlockSize();
			RequestParams params=new RequestParams();
			final File blockContent;
			try {
				// The block is copied to its own file so it can be sent as a multipart file
				// parameter and hashed.
				blockContent=divideBlockFile(ctx,uploadTask.getFile(),blockSize,blockIndex);
				final String blockId=ChecksumUtils.shaHexForTransmission(blockContent);
				params.put("fileId", uploadTask.getFileId());
				params.put("appId", uploadTask.getAppId());
				params.put("blockIndex", Integer.toString(blockIndex));
				params.put("successCb", uploadTask.getSuccessCb());
				params.put("storePath", uploadTask.getStorePath());
				params.put("bizId", uploadTask.getBizId());
				params.put("blockContent", blockContent);
				params.put("blockId", blockId);
				params.put("blockCount", Integer.toString(uploadTask.getBlockCount()));
			} catch (IOException e) {
				//文件分块失败，返回令牌，退出重试过程
				Log.e("transmission_sdk", "文件分块失败." + e +",bizId="+uploadTask.getBizId()+",blockIndex="+blockIndex);
				// The popped task was already removed from storage, so after this failure it is
				// not picked up again by a later pop.
				Event failEvent=new Event("文件分块失败。"+e.getMessage(),uploadTask,Event.EventType.BLOCK_FAIL);
				handler.handle(failEvent);
				TaskManager.getInstance().returnQuota();
				return;
			}
			String uploadUrl;
			//如果server不为空，使用server
			if(StringUtils.isBlank(uploadTask.getServer())){
				uploadUrl  = UPLOAD_URL;
			}else{
				uploadUrl = uploadTask.getServer()+"/upload";
			}
			client.post(uploadUrl, params, new AsyncHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers,	byte[] responseBody){
					try {
						String responseData=new String(responseBody,"UTF-8");
						JSONObject responseJson=new JSONObject(responseData);
						boolean success = responseJson.getBoolean("success");
						if(success){
							String status = responseJson.getString("status");
							// The status string decides completion against the block count:
							// complete sends FILE_SUCCESS with rate 1, otherwise BLOCK_SUCCESS
							// with the progress derived from the same status.
							boolean isComplete=StatusUtils.isCompleted(status,uploadTask.getBlockCount());
							if(isComplete){
								Log.i("transmission_sdk", "upload file complete.bizId=" + uploadTask.getBizId());
								Event e=new Event("文件上传完成。",uploadTask,Event.EventType.FILE_SUCCESS,1d);
								handler.handle(e);
							}else{
								Log.i("transmission_sdk", "upload block success.bizId=" + uploadTask.getBizId()+",blockIndex="+blockIndex);
								double rate = StatusUtils.calculateProgress(status);
								Event e=new Event("分块文件上传完成。",uploadTask,Event.EventType.BLOCK_SUCCESS,rate);
								handler.handle(e);
							}
							// The block file is deleted only after a success response; on any
							// failure path it stays in the files directory.
							deleteIfExist(blockContent);
							//重新开始一个任务
							uploadBlock(ctx,handler);
							
						}else{
							// A false success flag sends BLOCK_FAIL with the server's msg, and no
							// further block is started.
							Log.i("transmission_sdk", "upload block failed.bizId=" + uploadTask.getBizId()+",blockIndex="+blockIndex);
							Event e=new Event("分块文件上传失败。"+responseJson.getString("msg"),uploadTask,Event.EventType.BLOCK_FAIL);
							handler.handle(e);
						}
					} catch (UnsupportedEncodingException e) {
						Log.e("transmission_sdk", ""+e);
						Log.i("transmission_sdk", "upload block failed.bizId=" + uploadTask.getBizId()+",blockIndex="+blockIndex);
						Event failEvent=new Event("分块文件上传失败。"+e.getMessage(),uploadTask,Event.EventType.BLOCK_FAIL);
						handler.handle(failEvent);
					} catch (JSONException e) {
						Log.e("transmission_sdk", ""+e);
						Log.i("transmission_sdk", "upload block failed.bizId=" + uploadTask.getBizId()+",blockIndex="+blockIndex);
						Event failEvent=new Event("分块文件上传失败。"+e.getMessage(),uploadTask,Event.EventType.BLOCK_FAIL);
						handler.handle(failEvent);
					}finally{
						// Runs for every outcome of onSuccess, including parse errors, so quota is
						// returned once per response; the returned value is only logged.
						Log.d("Return", TaskManager.getInstance().returnQuota()+"");
					}
				}
				// A transport or HTTP error returns quota before notifying the handler, and the
				// chain stops here.
				public void onFailure(int statusCode, Header[] headers,	byte[] responseBody,Throwable error){
					Log.i("transmission_sdk", "upload block failed.bizId=" + uploadTask.getBizId()+",blockIndex="+blockIndex);
					TaskManager.getInstance().returnQuota();
					Event e=new Event("分块文件上传请求失败。"+error.getMessage(),uploadTask,Event.EventType.BLOCK_FAIL);
					handler.handle(e);
				}
			});
		}
	}
	
	/**
	 * blockIndex is 1-based. For a 5 MiB file with 2 MiB blocks, block 2 is not last (5 > 4) and
	 * reads 2 MiB from offset 2 MiB, while block 3 is last (5 <= 6) and reads the remaining 1 MiB
	 * from offset 4 MiB.
	 */
	private File divideBlockFile(Context ctx,String file, long blockSize, int blockIndex) throws IOException {
		File completeFile=new File(file);
		File fileDir=ctx.getFilesDir();
		// Named index_filename, so an existing file with that name is reused and truncated by the
		// output stream below.
		File blockFile=new File(fileDir,blockIndex+"_"+completeFile.getName());
		if(!blockFile.exists()){
			blockFile.createNewFile();
		}
		RandomAccessFile randomAccessFile=new RandomAccessFile(completeFile,"r");
		FileOutputStream fos=new FileOutputStream(blockFile);
		long size=completeFile.length();
		boolean last=(size<=blockIndex*blockSize)?true:false;
		randomAccessFile.seek((blockIndex-1)*blockSize);
		byte[] buf;
		if(last){
			buf=new byte[(int) (size-(blockIndex-1)*blockSize)];
		}else{
			buf=new byte[(int) blockSize];
		}
		randomAccessFile.read(buf,0,buf.length);
		fos.write(buf,0,buf.length);
		fos.close();
		randomAccessFile.close();
		return blockFile;
	}
	
	/**
	 * Removes a temporary block file if it is still present.
	 */
	private void deleteIfExist(File file){
		if(file.exists()){
			file.delete();
		}
	}
}
