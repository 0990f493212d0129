/*
 * Runs queued uploads one after another. Each item first gets its rid, callback and directory from
 * a getid request, then its file is sent in blocks by an Uploader task, and then its server-side
 * status is polled on a scheduler until it reaches an end state. Progress and failures go out as
 * EventBus events keyed by the item's _id and rtype. Every end of an item, success or failure,
 * passes through uploadComplete, which clears the shared task, running and queryTime state and
 * takes the next item from the queue.
 */
package com.tortemex.fhdt.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.event.GetIdEvent;
import com.tortemex.fhdt.event.GetStatusEvent;
import com.tortemex.fhdt.event.UploadingEvent;
import com.tortemex.fhdt.model.httpModel.UgcGetInfoData;
import com.tortemex.fhdt.model.httpModel.UgcGetInfoResponse;
import com.tortemex.fhdt.model.httpModel.UgcGetidData;
import com.tortemex.fhdt.model.httpModel.UgcGetidResponse;
import com.tortemex.fhdt.toolbox.JsonTool;
import com.tortemex.fhdt.toolbox.RequestTool;
import com.tortemex.fhdt.toolbox.ToastTool;
import com.tortemex.transmission.Uploader;
import com.tortemex.transmission.event.Event;
import com.tortemex.transmission.event.IEventHandler;
import com.tortemex.transmission.task.UploadTask;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UploadManager {
	
	private static final String TAG = "UploadManager";

	private static final String APPID = "2";
	
	/**
	 * One thread runs the delayed Beeper polls; each poll is a one-shot task, and the next one is
	 * scheduled only after a response says the item is still processing or has no URL yet.
	 */
	private final ScheduledExecutorService scheduler = 
			Executors.newScheduledThreadPool(DEFAULT_POOLSIZE);//轮询查询转码状态
	/**
	 * Set only after the getid response has filled item.data, so it stays null while the id is
	 * being fetched; that is why startUpload also checks running.
	 */
	private UploadTask task;
	
	//上传队列
	private LinkedList<UploadItem> uploadQueue = new LinkedList<UploadItem>();
	private Uploader uploader = new Uploader();

	/**
	 * Counts status responses that carried data for the current item; uploadComplete resets it,
	 * and at QUERY_TIME polling stops with a failure event.
	 */
	private int queryTime;

	/**
	 * True from the moment an item is taken off the queue until uploadComplete or an empty queue
	 * clears it, covering the getid phase where task is still null.
	 */
	private boolean running;

	/**
	 * Instances come only from getInstance.
	 */
	private UploadManager(){}
	
	private void addToQueue(UploadItem item){
		uploadQueue.offer(item);
	}
	
	private UploadItem takeTask(){
		return uploadQueue.poll();
	}
	
	public void startUpload(Context context,UploadItem item){
		
		// A null item is rejected here instead of being queued, where the chain would fail on it
		// later.
		if(item == null){
			throw new NullPointerException(" item is null ");
		}
		addToQueue(item);
		// A set running flag (or a non-null task) means an item is being uploaded; the new item then
		// waits in the queue until uploadComplete takes it.
		if(task == null && !running){
			getExecTask(context);
		}
	}
	
	private void getExecTask(Context context){
		UploadItem item = takeTask();
		// An empty queue clears task and running, so the next startUpload begins a new chain.
		if(item == null){
			resetTask();
		}else{
			// Set before execUpload so that a startUpload arriving during the getid request only
			// queues its item.
			running = true;
			execUpload(context, item);
		}
	}
	
	private void resetTask(){
		task = null;
		running = false;
	}
	
	private void execUpload(final Context context,final UploadItem item){
		
		// Two passes: the first call fetches the id data, and getUgcId calls back in here once
		// item.data is set, which then takes the upload branch.
		if(item.data == null){
			getUgcId(context,item);
		}else{
			// The rid, callback and dir from the getid response configure the task; the same rid
			// is used again for the status queries.
			task =
					new UploadTask(item.localFilePath, item.blockSize,
					APPID, item.data.getRid(),
					item.data.getCallback(),
					item.data.getDir());
			
			uploader.add(context, task, new IEventHandler(){
				@Override
				public void handle(Event event) {
					Event.EventType type = event.getType();
					
					// Only the two failure types and FILE_SUCCESS end the upload phase;
					// QUERY_SUCCESS and BLOCK_SUCCESS just forward the progress rate.
					switch(type){
					case QUERY_FAIL:
						Log.e(TAG,"查询失败");
						// The next queued item is started before the failure event for this one is
						// posted.
						uploadComplete(context);
						uploadingFailed(item._id,"查询失败",item.rtype);
						break;
					case QUERY_SUCCESS:
						Log.e(TAG,"上传进度" + event.getUploadRate());
						Log.e(TAG,"查询成功");
						uploadingRate(item._id, item.rtype, event.getUploadRate());
						break;
					case BLOCK_FAIL:
						Log.e(TAG,"上传失败");
						uploadComplete(context);
						uploadingFailed(item._id,"上传失败",item.rtype);
						break;
					case BLOCK_SUCCESS:
						Log.e(TAG,"上传进度" + event.getUploadRate());
						Log.e(TAG,"单块上传成功");
						uploadingRate(item._id, item.rtype, event.getUploadRate());
						break;
					case FILE_SUCCESS:
						Log.e(TAG,"上传成功");
						Log.e(TAG,"上传成功，可以获取转码状态");
						// Progress is reported as 1 and status polling begins; uploadComplete is
						// not called here, so the chain stays busy until polling reaches an end
						// state.
						uploadingRate(item._id, item.rtype, 1);
						getUgcInfo(item);
						break;
					}
				}
			});
		}
	}
	
	/**
	 * 获取ID
	 * @param context
	 * @param item
	 */
	private void getUgcId(final Context context,final UploadItem item) {
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "getUgcId response is " + response);
				// Empty text, unparsable JSON, a null data part, a non-zero code and a network
				// error each end this item through getIdFailed and uploadComplete.
				if (TextUtils.isEmpty(response)) {
					getIdFailed(item._id, "无法获取凤凰UGC ID", item.rtype);
					uploadComplete(context);
				} else {
					// Parsing takes two steps: the outer response gives code and message, and its
					// data part is turned into UgcGetidData by Gson.
					UgcGetidResponse res = JsonTool.parseObject(response, UgcGetidResponse.class);
					if (res == null) {
						getIdFailed(item._id, "无法获取凤凰UGC ID", item.rtype);
						uploadComplete(context);
					} else if (res.getCode() == 0) {
						Log.d(TAG, "获取ID成功，可以上传");
						item.data = new Gson().fromJson(res.getData(), UgcGetidData.class);
						if (item.data == null) {
							Log.d(TAG, "获取ID返回数据为空,请检查");
							getIdFailed(item._id, "无法获取凤凰UGC ID", item.rtype);
							uploadComplete(context);
						} else {
							// Re-entering execUpload now builds the upload task because item.data
							// is set.
							execUpload(context, item);
						}
					} else {
						getIdFailed(item._id, res.getMessage(), item.rtype);
						uploadComplete(context);
						ToastTool.showDefaultSuperToast(context, res.getMessage());
						Log.d(TAG, res.getMessage());
					}
				}
			}

		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "获取ID错误，请检查");
				getIdFailed(item._id, "网络连接失败", item.rtype);
				uploadComplete(context);
				error.printStackTrace();
			}
		};
		// The item's title, desc, tags and rtype go with the id request; the listeners above run
		// when it completes.
		RequestTool.ugc_getid(item.ifengsid, listener, errorListener, TAG,item.title,item.desc,item.tags,item.rtype);
	}
	/**
	 * Lazily creates the one shared manager; synchronized so two first calls at once cannot create
	 * two instances.
	 */
	public synchronized static UploadManager getInstance(){
		if(instance == null){
			instance = new UploadManager();
		}
		return instance;
	}
	
	private static UploadManager instance;
	
	private static final int DEFAULT_POOLSIZE = 1;

	
	private void getUgcInfo(final UploadItem item){
		
		Context context = FMApplication.getAppContext();
		// Image items (rtype "3") are polled every 2 seconds, others every 5; the first poll also
		// waits one period.
		int period = 5;
		if("3".equals(item.rtype)){
			period = 2;
		}
		Beeper beeper = new Beeper(item, context,period);
		scheduler.schedule(beeper, period, TimeUnit.SECONDS);
	}
	
	/**
	 * One Beeper per uploaded item is rescheduled for every poll of that item, carrying the delay
	 * to use each time.
	 */
	private class Beeper implements Runnable{

		public final UploadItem item;
		public final Context context;
		public final int period;
		public Beeper(UploadItem item,Context context,int period) {
			this.item = item;
			this.context = context;
			this.period = period;
		}
		
		@Override
		public void run() {
				Response.Listener<String> listener = new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response == null) {
							getStatusFailed(item._id, "查询转码状态失败", item.rtype);
							uploadComplete(context);
							Log.d(TAG, "获取转码状态空返回值");
						} else {
							Log.d(TAG, "response = " + response);
							UgcGetInfoResponse res = JsonTool.parseObject(response, UgcGetInfoResponse.class);
							if (res == null) {
								getStatusFailed(item._id, "查询转码状态失败", item.rtype);
								uploadComplete(context);
							} else {
								if (res.getCode() == 0) {
									if(res.getData() == null){
										getStatusFailed(item._id, "查询转码状态失败", item.rtype);
										Log.d(TAG, "获取转码状态data为空");
										uploadComplete(context);
									}else{
										// The data object is turned back into text and parsed
										// again as UgcGetInfoData.
										item.infoData = JsonTool.parseObject(res.getData().toString(), UgcGetInfoData.class);
										// Example: with QUERY_TIME 50, the 50th response with data
										// fails the item without its status being read, so at most
										// 49 reach parseStatus.
										queryTime++;
										if(queryTime >= QUERY_TIME){
											getStatusFailed(item._id, "查询转码状态次数超限", item.rtype);
											uploadComplete(context);
										}else{
											// Beeper.this is passed so that parseStatus and
											// checkResult can reschedule this same runnable.
											parseStatus(item.infoData,item._id,item.localFilePath,item.rtype,Beeper.this);
										}
									}
								} else {
									Log.d(TAG, res.getMessage());
									getStatusFailed(item._id, res.getMessage(), item.rtype);
									uploadComplete(context);
									ToastTool.showDefaultSuperToast(context, res.getMessage());
								}
							}
						}
					}
				};
				Response.ErrorListener errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "获取转码状态错误，请检查");
						getStatusFailed(item._id, "网络连接失败", item.rtype);
						uploadComplete(context);
						error.printStackTrace();
					}
				};
				// The rid comes from the getid data, which is set because polling starts only
				// after an upload built from it.
				RequestTool.ugc_info(item.ifengsid, listener, errorListener, TAG, item.data.getRid(),item.rtype);
		}
		
	}
	
	/**
	 * With 49 usable polls, image items are polled for at least about 98 seconds and other items
	 * for about 245 before giving up.
	 */
	private static final int QUERY_TIME = 50;

	/**
	 * Status 1 schedules another poll, 0 and 2 go to checkResult, 3 and 4 end the item with a
	 * failure event; any other code only logs.
	 */
	private void parseStatus(UgcGetInfoData data,int _id,String localFilePath,String rtype,Beeper beeper){
		
		Context context = FMApplication.getAppContext();
		// The builder only gathers text for the log line at the end.
		StringBuilder sb = new StringBuilder("文件状态: ");
		switch (data.getStatus()) {
			case 0:// 正常
				sb.append("正常");
				Log.e(TAG, "状态正常");
				checkResult(data,_id,rtype,context,localFilePath,beeper);
				break;
			case 1:// 处理中
				sb.append("处理中");
				/**
				 * 重新开启一个定时任务
				 */
				scheduler.schedule(beeper, beeper.period , TimeUnit.SECONDS);
				break;
			case 2:// 未审核
				sb.append("未审核");
				Log.e(TAG, "状态未审核");
				checkResult(data,_id,rtype,context,localFilePath,beeper);
				break;
			case 3:// 审核未通过
				sb.append("审核未通过");
					uploadComplete(context);
					getStatusFailed(_id, "审核未通过", rtype);
				break;
			case 4:// 已删除
				sb.append("已删除");
				uploadComplete(context);
				getStatusFailed(_id, "已删除", rtype);
				break;
			}
		Log.d(TAG,sb.toString());
	}

	/**
	 * Image items (rtype "3") finish once a URL arrives; an empty URL means it is not ready yet, so
	 * polling goes on. Any other type finishes at once.
	 */
	private void checkResult(UgcGetInfoData data,int _id,String rtype,Context context,String localPath,Beeper beeper) {
		//图片返回URL
		if("3".equals(rtype)){
			String url = data.getUrl();
			if(!TextUtils.isEmpty(url)){
				postImageStatus(_id, true, rtype, data.getStatus(), url,localPath);
				uploadComplete(context);
			}else{
				scheduler.schedule(beeper, beeper.period , TimeUnit.SECONDS);
			}
		}else{
			// Non-image items finish here without posting a success status event.
			uploadComplete(context);
		}
	}

	/**
	 * Ends the current item and at once starts the next queued one; on an empty queue getExecTask
	 * just resets again.
	 */
	private void uploadComplete(Context context) {
		// Clearing the counter here gives each item its own QUERY_TIME budget.
		queryTime = 0;
		resetTask();
		getExecTask(context);
	}

	/**
	 * Drops every waiting item and asks the uploader to stop the current task if there is one.
	 */
	public void stop(){
		if(uploadQueue.size() > 0){
			uploadQueue.clear();
		}
		if(uploader != null && task != null){
			uploader.stop(FMApplication.getAppContext(), task);
		}
	}
	
	/**
	 * Failure helpers post an event with false and a message; the rate and image-status helpers
	 * below use the other event constructors for progress and success.
	 */
	private void getIdFailed(int _id,String errorMsg,String rtype){
		EventBus.getDefault().post(new GetIdEvent(_id,false,errorMsg,rtype));
	}
	
	private void uploadingFailed(int _id,String errorMsg,String rtype){
		EventBus.getDefault().post(new UploadingEvent(_id, false, errorMsg,rtype));
	}
	
	private void getStatusFailed(int _id,String errorMsg,String rtype){
		EventBus.getDefault().post(new GetStatusEvent(_id,false,errorMsg,rtype));
	}
	
	/**
	 * FILE_SUCCESS reports completion through this helper with a rate of 1.
	 */
	private void uploadingRate(int _id,String rtype,double rate){
		EventBus.getDefault().post(new UploadingEvent(_id, rtype, rate,true));
	}
	
	private void postImageStatus(int _id,boolean isSuccessed,String rtype,int status,String url,String localPath){
		EventBus.getDefault().post(new GetStatusEvent(_id,isSuccessed,rtype,status,url,localPath));
	}

	/*************************************** 异步分享 **************************************/

	private void share(boolean shareSina, boolean shareTweibo,String resourceid,String qqtoken,String qqopenid,String sinaaccess_token) {
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "share  response = " + response);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		};
		RequestTool.getShare_610(getSynctype(shareSina, shareTweibo), qqtoken, qqopenid, sinaaccess_token, resourceid, listener, errorListener, "tag_share");
	}

	private String getSynctype(boolean shareSina, boolean shareTweibo) {
		return (shareSina && shareTweibo) ? "all" : (shareSina ? "sina" : (shareTweibo ? "qq" : ""));
	}
}
