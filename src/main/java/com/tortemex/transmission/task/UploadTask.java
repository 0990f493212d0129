/*
 * Describes one file upload that is split into fixed-size blocks, and drives its resumable
 * transfer. The constructor validates the local file and derives the block count and a
 * content-based fileId; no network work happens there. makeBlockUploadTasks then posts these
 * identifiers to the query endpoint and reads back a per-block status string. If every block is
 * done it reports FILE_SUCCESS to the IEventHandler. Otherwise it reports QUERY_SUCCESS with a
 * progress fraction, queues a BlockTask for each pending block in the Context-scoped
 * BlockTaskService, and may start a BlockTaskHandler.
 */
package com.tortemex.transmission.task;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.Expose;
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UploadTask
 *   负责文件上传所需信息，并且启动进度查询任务
 */
public class UploadTask {
    /**
     * Used whenever server is blank; any other server gets "/query" appended to it instead.
     */
    public static final String QUERY_URL = "http://transmission.upload.example/query";

    @Expose
    private String file = null;
    @Expose
    private String appId = null;
    @Expose
    private String bizId = null;
    @Expose
    private String successCb = null;
    @Expose
    private String storePath = null;
    @Expose
    private long blockSize = 0;
    @Expose
    private String fileId = null;
    @Expose
    private String id = null;
    @Expose
    private int blockCount = 0;
    @Expose
    private String server = null;


    private AsyncHttpClient client;


    /**
     * 构造函数只做参数的初始化和检查，不会触发任何后续动作。
     * @param file 原始文件的存储路径
     * @param blockSize 输入参数，分块大小
     * @param appId 该文件所属的AppId
     * @param bizId 该文件对应的biz
     * @param successCb  文件上传成功后的回调
     * @param storePath 服务端存放该文件的相对路径前缀
     * @param server   查询服务器地址，为空时使用默认地址
     * @throws  IllegalArgumentException
     *           文件路径为空、文件不存在或文件长度为0
     */
    public UploadTask(String file, long blockSize, String appId, String bizId, String successCb, String storePath, String server) {
        // Checks run in order: blank path, then missing file, then (inside calculateBlockCount)
        // zero length. Each throws IllegalArgumentException before any request is made.
        if( StringUtils.isBlank(file)){
            throw new IllegalArgumentException("file不允许为空");
        }
        File _file = new File(file);
        if(! _file.exists()){
            throw new IllegalArgumentException("file对应的文件不存在");
        }

        this.file = file;
        this.appId = appId;
        this.bizId = bizId;
        this.successCb = successCb;
        this.storePath = storePath;
        this.blockSize = blockSize;
        this.client = new AsyncHttpClient();
        this.server = server;

        // 设置id
        this.id = appId + "_" + bizId ;

        //设置blockCount
        this.blockCount = (int) calculateBlockCount(file, blockSize);

        //设置fileId
        this.fileId = ChecksumUtils.shaHexForTransmission(_file) + "_" + blockCount;

    }

    /**
     * Passes null storePath and server, so queries go to QUERY_URL.
     */
    public UploadTask(String file, long blockSize, String appId, String bizId, String successCb) {
        this(file, blockSize, appId, bizId, successCb, null);
    }

    public UploadTask(String file, long blockSize, String appId, String bizId, String successCb, String storePath) {
        this(file, blockSize, appId, bizId, successCb, storePath,null);
    }


    /**
     * 查询文件进度，拿到上传数据的状态，并生成BlockTask。如果生成了上传分块任务，则触发BlockTask的执行逻辑
     * @param handler   事件处理器，可以通过事件处理器，扩展添加自己的事件处理逻辑
     */
    public void makeBlockUploadTasks(final IEventHandler handler, final Context ctx){
        RequestParams params = new RequestParams();
        params.put("fileId", fileId);
        params.put("appId", appId);
        // blockCount is sent as decimal text, for example "3".
        params.put("blockCount", Integer.toString(blockCount));
        params.put("bizId", bizId);
        params.put("successCb", successCb);

        String queryUrl = null;
        if( StringUtils.isBlank(server)){
            queryUrl = QUERY_URL;
        } else {
            queryUrl = server + "/query";
        }


        client.post(queryUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String responseData = new String(responseBody, "UTF-8");
                    Log.i("transmission_sdk", "Query result:" + responseData);

                    JSONObject responseJson = new JSONObject(responseData);
                    // When success is false nothing else runs and the handler receives no event.
                    boolean success = responseJson.getBoolean("success");
                    if(success){
                        String status = responseJson.getString("status");
                        // Character 0 of status is a header; character i for i ≥ 1 stands for
                        // block i. With blockCount 3 and status "1101", the task is not complete
                        // (only "1111" is), progress is 2/3, and one BlockTask is made for block
                        // 3.
                        boolean isCompleted = StatusUtils.isCompleted(status, blockCount);

                        if(isCompleted){
                            Log.i("transmission_sdk", "文件上传完成。bizId=" + bizId);
                            Event completeEvent = new Event("文件上传完成。", UploadTask.this,
                                    Event.EventType.FILE_SUCCESS, 1.0);
                            handler.handle(completeEvent);
                        }
                        else {
                            double progress = StatusUtils.calculateProgress(status);
                            Event event = new Event("文件进度查询成功。", UploadTask.this,
                                    Event.EventType.QUERY_SUCCESS, progress);
                            handler.handle(event);
                            Log.i("transmission_sdk", "Upload not complete.bizId=" + bizId);

                            List<BlockTask> blockTaskList = assembleBlockTasks(status);

                            // Pending blocks are stored in the service first. A BlockTaskHandler
                            // is started only when borrowQuota returns a non-negative value;
                            // otherwise the tasks stay queued there.
                            BlockTaskService.getInstance(ctx).pushAllIfAbsent(blockTaskList);

                            if( TaskManager.getInstance().borrowQuota() >= 0){
                                Log.i("transmission_sdk", "Borrow quota.bizId" + bizId);
                                BlockTaskHandler taskHandler = new BlockTaskHandler();
                                taskHandler.uploadBlock(ctx, handler);
                            }

                        }
                    }

                } catch (UnsupportedEncodingException e) {
                    // Parse failures are logged and reported to the handler as QUERY_FAIL, like
                    // onFailure.
                    Log.e("transmission_sdk", "" + e);
                    Log.e("transmission_sdk", "Query Progress Failed.bizId" + bizId);
                    handler.handle(new Event("Query Progress Failed", UploadTask.this,
                            Event.EventType.QUERY_FAIL, -1.0));
                } catch (JSONException e) {
                    Log.e("transmission_sdk", "" + e);
                    Log.e("transmission_sdk", "Query Progress Failed.bizId" + bizId);
                    handler.handle(new Event("Query Progress Failed", UploadTask.this,
                            Event.EventType.QUERY_FAIL, -1.0));
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network or HTTP error is reported the same way as a parse error: QUERY_FAIL
                // with progress -1.0.
                Log.e("transmission_sdk", "Query Progress Failed.bizId=" + bizId);
                Event queryFailEvent = new Event("Query Progress Failed", UploadTask.this,
                        Event.EventType.QUERY_FAIL, -1.0);
                handler.handle(queryFailEvent);
            }
        });
    }

    /**
     *
     * 终止上传，移除所有待完成的任务。考虑到无从跟踪正在上传的任务，所以，此处无法对正在上传的任务做shutdown。等待其完成即可
     */
    public void shutdown(Context ctx){
        BlockTaskService.getInstance(ctx).removeAllRemainingTasks(this);
    }





    @Override
    public String toString() {
        // Leaves out fileId, id, server and blockSize.
        return "UploadTask{" +
                "file='" + file + '\'' +
                ", blockCount=" + blockCount +
                ", appId='" + appId + '\'' +
                ", bizId='" + bizId + '\'' +
                ", successCb='" + successCb + '\'' +
                ", storePath='" + storePath + '\'' +
                '}';
    }

    /**
     * The loop starts at 1, so the header character never yields a task. The id is the current
     * millisecond text followed by the block index, for example 42 and block 5 give "425".
     */
    private List<BlockTask> assembleBlockTasks(String status){
        // 封装BlockTask
        List<BlockTask> blockTaskList = new ArrayList<BlockTask>();
        char[] chars = status.toCharArray();
        for(int i=1; i < chars.length; i++){
            if(chars[i] == '0'){
                BlockTask task = new BlockTask("" + System.currentTimeMillis() + i, this, i);
                blockTaskList.add(task);
            }
        }
        return blockTaskList;
    }

    private long calculateBlockCount(String file, long blockSize){
        File _file = new File(file);
        long length = _file.length();
        if( length <= 0 ){
            throw new IllegalArgumentException("文件长度为0");
        }
       // Ceiling division: 10 bytes with blockSize 4 gives 2 + 1 = 3, and 8 bytes gives exactly 2.
       // The caller casts the result to int.
       return (length % blockSize > 0) ? length/blockSize + 1 : length/blockSize;
    }

    public String getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    public String getAppId() {
        return appId;
    }

    public String getBizId() {
        return bizId;
    }

    public String getSuccessCb() {
        return successCb;
    }

    public String getStorePath() {
        return storePath;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public String getFileId() {
        return fileId;
    }

    public int getBlockCount() {
        return blockCount;
    }

    /**
     * The setters write fields directly and do not recompute id, blockCount or fileId. For
     * example, setBlockSize after construction leaves the old block count in place.
     */
    public void setFile(String file) {
        this.file = file;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public void setSuccessCb(String successCb) {
        this.successCb = successCb;
    }

    public void setStorePath(String storePath) {
        this.storePath = storePath;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
