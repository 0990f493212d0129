/*
 * Runs one push connection for PushService: run picks a server address, connects a DataClient on
 * PushService.PORTS and calls its read, and the DataClient, given this object as listener,
 * delivers connect, data-read and broken-pipe events to handleEvent. On connect it registers the
 * device, app and saved tags. On each notify packet it checks the message id, sends a received
 * feedback and hands the packet to the service; other packets reset the heartbeat flag. Failures
 * in run, tick, register, feedback and handleEvent all end in destory, which drops the client and
 * detaches this thread from the service.
 */
package com.tortemex.ipush.client.service;

import android.util.Log;

import com.tortemex.ipush.client.DataClient;
import com.tortemex.ipush.client.Ipush;
import com.tortemex.ipush.client.event.DataReadEvent;
import com.tortemex.ipush.client.event.IEvent;
import com.tortemex.ipush.client.event.IEventListener;
import com.tortemex.ipush.client.util.AndroidHelper;
import com.tortemex.ipush.client.util.PushHelper;
import com.tortemex.ipush.client.util.ServerIpResolveHelper;
import com.tortemex.ipush.protocol.model.AppInfo;
import com.tortemex.ipush.protocol.model.FeedbackMsgPacket;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;
import com.tortemex.ipush.protocol.model.ReportMsgPacket;
import com.tortemex.ipush.protocol.util.MsgConvertHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * PushService里边实际处理数据的线程。
 */
public class ProcessThread extends Thread implements IEventListener {
    private static final String TAG = "PushService";
    /**
     * Cleared by destory, after which this thread no longer updates the service's state or
     * processThread.
     */
    private PushService service;
    /**
     * Created in run and set to null by destoryDataClient; tick, register and feedback check it
     * for null and only log when it is missing.
     */
    private DataClient dataClient;

    public ProcessThread(PushService service) {
        this.service = service;
    }

    /**
     * 发送心跳包的方法，若发送出错，则 destory 当前连接
     */
    public void tick() {
        try {
            if (dataClient != null) {
                // Any exception from the heartbeat write is treated as a dead connection and tears
                // it down through destory.
                dataClient.tick();
            } else {
                Log.w(TAG, "dataClient is null in heartbeat.");
            }
        } catch (Throwable e) {
            Log.w(TAG, "ErrMsg : " + e.getMessage());
            destory();
        }

    }

    public void run() {
        try {
            String ip = null;
            // Debug mode uses a fixed test address; otherwise the production host name is passed
            // to ServerIpResolveHelper.getRandomIp, whose result becomes the connect address.
            if (PushHelper.isDebugMode(service)) {
                ip = "203.0.113.10";// 测试服务器
            } else {
                ip = "push.example";// 正式服务器
                if (ip != null && !"".equals(ip)) {
                    ip = ServerIpResolveHelper.getRandomIp(service, ip);
                } else {
                    ip = ServerIpResolveHelper.getRandomIp("".split(","));
                }
            }
            dataClient = new DataClient(this, ip, PushService.PORTS);
            // connect runs before read on this same thread; an exception from either lands in the
            // catch and destroys the connection.
            dataClient.connect();
            if (dataClient != null) {
                dataClient.read();
            } else {
                Log.w(TAG, "dataclient is null....");
            }
        } catch (Throwable e) {
            Log.w(TAG, "ErrMsg : " + e.getMessage());
            destory();
        }
    }

    public void register(String tags, String msg) {
        try {
            final ReportMsgPacket rp = new ReportMsgPacket();
            rp.setDeviceId(AndroidHelper.getDeviceID(service));
            rp.setSysVersion(AndroidHelper.getSystemVersionInfo(service));
            JSONObject jobj = null;
            // A null msg starts an empty JSON object; otherwise msg must be a JSON object string,
            // or the parse throws and the connection is destroyed.
            if (msg == null)
                jobj = new JSONObject();
            else
                jobj = new JSONObject(msg);
            jobj.put("brand", AndroidHelper.getBrand(service));
            jobj.put("model", AndroidHelper.getModel(service));
            jobj.put("net", AndroidHelper.getActiveNetworkType(service));
            jobj.put("ver", Ipush.IPUSH_SDK_VERSION);
            // 如果是首次客户端运行，则上传首次运行标记
            if (PushHelper.checkFirstRun(service)) {
                Log.d(TAG, "first run.");
                jobj.put("FirstRun", "1");
            }
            final String s = jobj.toString();
            List<AppInfo> list = new ArrayList<AppInfo>();
            // Exactly one AppInfo is reported: the current app with its version, flagged as
            // changed.
            AppInfo info = new AppInfo();
            info.setAppId(AndroidHelper.getCurrentAppID(service));
            info.setAppVersion(AndroidHelper.getCurrentVersion(service));
            info.setChangeFlag(true);
            list.add(info);
            rp.setAppInfos(list);
            // Tags keep the comma-wrapped form built in handleEvent, e.g. ",news,sports,"; null
            // leaves tags unset.
            if (tags != null)
                rp.setTags(tags);
            if (s != null)
                rp.setMsg(s);
            rp.setMsgType(MsgConvertHelper.TYPE_REPORT);
            if (dataClient != null) {
                Log.d(TAG, "Send a report to server.");
                dataClient.writePacket(rp);
            } else {
                Log.w(TAG, "dataClient is null.(Send report)");
            }
        } catch (Throwable e) {
            Log.w(TAG, "ErrMsg : " + e.getMessage());
            destory();
        }
    }

    public void feedback(String appId, long msgId, String fb, int msgStatus) {
        try {
            FeedbackMsgPacket pp = new FeedbackMsgPacket();
            pp.setAppId(appId);
            pp.setMsgId(msgId);
            // The status is narrowed to a byte; the callers here pass 0 for received, and
            // EventService passes 1 for opened.
            pp.setMsgStatus((byte) msgStatus);
            pp.setMsgType(MsgConvertHelper.TYPE_FEEDBACK);
            String msg = "";
            // A null or empty fb sends an empty message string; otherwise the body is {"feedback":
            // fb}.
            if (fb != null && !"".equals(fb)) {
                JSONObject jobj_fb = new JSONObject();
                jobj_fb.put("feedback", fb);
                msg = jobj_fb.toString();
            }
            pp.setMsg(msg);
            if (dataClient != null) {
                Log.d(TAG, "Send a feedback to server.");
                dataClient.writePacket(pp);
            } else {
                Log.w(TAG, "dataClient is null.(Send feedback)");
            }
        } catch (Throwable e) {
            Log.w(TAG, "ErrMsg : " + e.getMessage());
            destory();
        }
    }

    /**
     * 服务器发来的不同的包的消息处理：
     *
     * 1、如果是 NotifyMsgPacket , 则试着发送 feedback。
     *
     * 2、如果是其他数据包（心跳包）, 则重置发送心跳标记。
     *
     * 3、如果是事件类型 1，则发送Register消息给服务器端，上报本机信息及本地的Tags。
     *
     * 4、如果是 IEvent.BROKEN_PIPE， 则 destory 当前连接。
     */
    @Override
    public void handleEvent(IEvent event) {
        try {
            if (event.getEventType() == IEvent.DATA_READ) {
                DataReadEvent dataEvt = (DataReadEvent) event;
                MsgPacket mp = dataEvt.getData();
                if (mp instanceof NotifyMsgPacket) {
                    NotifyMsgPacket p = (NotifyMsgPacket) dataEvt.getData();
                    PushService.State state = PushHelper.getServiceStateFromSP(service);
                    // Messages are handled while the saved state is not stopped; a stopped state
                    // tears down the connection and stops PushService.
                    if (state == null || !(state.equals(PushService.State.stopped)) || service == null) {
                        Log.d(TAG, p.getMsgId() + "->" + p.getMsg());
                        JSONObject jobj = new JSONObject(p.getMsg());
                        // Both keys must be present: getString throws when either is missing, and
                        // the outer catch then destroys the connection.
                        String feedback = jobj.getString("feedback");
                        String notifyType = jobj.getString("notifyType");
                        Long msgId = p.getMsgId();
                        // Only notify types "1" and "2" with a non-zero id are processed; anything
                        // else is ignored without feedback, e.g. notifyType "3".
                        if (msgId != null && msgId != 0 && notifyType != null && ("1".equals(notifyType) || ("2".equals(notifyType)))) {
                            // PushHelper.checkAndSetLastMsgId decides whether this id is accepted
                            // for its notify type; a false result is logged as not newer than the
                            // last stored id and the message is dropped.
                            boolean flag = PushHelper.checkAndSetLastMsgId(service, msgId, Integer.parseInt(notifyType));
                            if (flag) {
                                // Feedback status 0 goes to the server before the packet is handed
                                // to PushService.processMessage.
                                feedback(p.getAppId(), p.getMsgId(), feedback, 0);
                                service.processMessage(p);
                            } else {
                                Log.w(TAG, "msgId(" + msgId + ") is smaller than lastMsgId.");
                            }
                        }
                    } else if (service != null) {
                        // destory() clears the service field, keep a reference for stopping it
                        PushService stoppedService = service;
                        destory();
                        stoppedService.stopSelf();
                    }
                } else {
                    // Any non-notify packet counts as a heartbeat reply and resets the flag to 0.
                    PushHelper.setHeartBeatFlag(service, 0);
                }
            } else if (event.getEventType() == IEvent.CONNECT) {
                try {
                    // Short pause before registering; an interrupt just cuts it short.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                final Set<String> set = PushHelper.getTags(service);
                StringBuffer tag_str = null;
                if (set != null && set.size() > 0) {
                    // Tags are joined with commas at both ends, e.g. {a, b} gives ",a,b," in the
                    // set's iteration order; with no saved tags null is sent.
                    tag_str = new StringBuffer(",");
                    for (String tag : set) {
                        tag_str.append(tag + ",");
                    }
                }
                register(tag_str == null ? null : tag_str.toString(), null);
            } else if (event.getEventType() == IEvent.BROKEN_PIPE) {
                Log.e(TAG, "IEvent.BROKEN_PIPE");
                destory();
            }
        } catch (Throwable e) {
            Log.e(TAG, "ErrMsg : " + e.getMessage());
            destory();
        }
    }

    public void destoryDataClient() {
        // The client is set to null even when destroy throws, so a second call does nothing.
        if (dataClient != null) {
            try {
                dataClient.destroy();
            } catch (Throwable e) {
                Log.e(TAG, "ErrMsg : " + e.getMessage());
            } finally {
                dataClient = null;
            }
        }
    }

    /**
     * Drops the connection first, then marks the service paused and clears its processThread;
     * clearing service last makes repeated calls skip the service updates.
     */
    private void destory() {
        destoryDataClient();
        if (service != null) {
            service.state = PushService.State.paused;
            service.processThread = null;
            service = null;
        }
    }

}
