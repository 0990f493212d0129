package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortemex.ipush.protocol.model.AppInfo;
import com.tortemex.ipush.protocol.model.FeedbackMsgPacket;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;
import com.tortemex.ipush.protocol.model.ReportMsgPacket;
import com.tortemex.ipush.protocol.util.MsgConvertHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Push server for com.tortemex.ipush on 127.0.0.1 (PushService.PORTS). Frames as MsgConvertHelper
 * lays them out: 1 type byte, 4-byte body length, body. Takes reports (type 1) and feedback (2),
 * answers heartbeats (3) and sends notify packets (4) when asked.
 */
public class PushServer {
    /** PushService.PORTS */
    public static final int[] PORTS = {9011, 9012};

    /** msgIds keep increasing for the whole JVM, since the client drops ids not above the last one it saw */
    private static final AtomicLong nextMsgId = new AtomicLong(System.currentTimeMillis());

    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final List<ReportMsgPacket> reports = new CopyOnWriteArrayList<>();
    private final List<FeedbackMsgPacket> feedbacks = new CopyOnWriteArrayList<>();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private volatile boolean running = true;

    private static class Conn {
        final Socket socket;
        volatile ReportMsgPacket report;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(MsgPacket p) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(MsgConvertHelper.getInstance().encode(p));
            out.flush();
        }
    }

    /** Listens on the given ports, or on PORTS when none are given. */
    public static PushServer start(int... ports) throws IOException {
        PushServer s = new PushServer();
        try {
            for (int port : ports == null || ports.length == 0 ? PORTS : ports) {
                ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(InetAddress.getByName("push.example"), port));
                s.listeners.add(ss);
                daemon(() -> s.accept(ss), "push-accept-" + port);
            }
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public void stop() {
        running = false;
        for (ServerSocket ss : listeners) {
            closeQuietly(ss);
        }
        for (Conn c : conns) {
            closeQuietly(c.socket);
        }
        conns.clear();
        synchronized (this) {
            notifyAll();
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private void accept(ServerSocket ss) {
        while (running) {
            try {
                Socket socket = ss.accept();
                socket.setTcpNoDelay(true);
                Conn c = new Conn(socket);
                conns.add(c);
                daemon(() -> serve(c), "push-conn-" + socket.getPort());
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (running) {
                byte type = in.readByte();
                int len = in.readInt();
                if (len < 0 || len > 1 << 20) {
                    throw new IOException("bad body length " + len);
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream(len + 5);
                DataOutputStream head = new DataOutputStream(frame);
                head.writeByte(type);
                head.writeInt(len);
                byte[] body = new byte[len];
                in.readFully(body);
                frame.write(body);
                handle(c, MsgConvertHelper.getInstance().decode(frame.toByteArray()));
            }
        } catch (IOException e) {
            // 连接断开或数据错误
        } finally {
            conns.remove(c);
            closeQuietly(c.socket);
        }
    }

    private void handle(Conn c, MsgPacket p) throws IOException {
        if (p instanceof ReportMsgPacket) {
            c.report = (ReportMsgPacket) p;
            reports.add(c.report);
        } else if (p instanceof FeedbackMsgPacket) {
            feedbacks.add((FeedbackMsgPacket) p);
        } else if (p.getMsgType() == MsgConvertHelper.TYPE_HEARTBEAT) {
            heartbeats.incrementAndGet();
            MsgPacket answer = new MsgPacket();
            answer.setMsgType(MsgConvertHelper.TYPE_HEARTBEAT);
            answer.setMsg("0");
            c.write(answer);
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Sends a notify packet (notifyType 1 notification, 2 pass-through message) to the reported
     * device deviceId, or to every reported device when deviceId is null. msgJson must be a JSON
     * object; "notifyType" and "feedback" (which the client requires) are added when absent.
     * Returns the packet's msgId; feedback for it arrives with the same id.
     */
    public long sendNotification(String deviceId, int notifyType, String msgJson) throws IOException {
        long msgId = nextMsgId.incrementAndGet();
        JsonObject json = JsonParser.parseString(msgJson).getAsJsonObject();
        if (!json.has("notifyType")) {
            json.addProperty("notifyType", String.valueOf(notifyType));
        }
        if (!json.has("feedback")) {
            json.addProperty("feedback", String.valueOf(msgId));
        }
        for (Conn c : conns) {
            ReportMsgPacket r = c.report;
            if (r == null || (deviceId != null && !deviceId.equals(r.getDeviceId()))) {
                continue;
            }
            NotifyMsgPacket p = new NotifyMsgPacket();
            p.setMsgType(MsgConvertHelper.TYPE_NOTIFY);
            List<AppInfo> apps = r.getAppInfos();
            p.setAppId(apps == null || apps.isEmpty() ? "" : apps.get(0).getAppId());
            p.setMsgId(msgId);
            p.setNotifyType(notifyType);
            p.setMsg(json.toString());
            try {
                c.write(p);
            } catch (IOException e) {
                conns.remove(c);
                closeQuietly(c.socket);
            }
        }
        return msgId;
    }

    /** Waits until a connected device has sent its report; returns that report, or null on timeout. */
    public synchronized ReportMsgPacket waitForClient(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (running) {
            for (Conn c : conns) {
                if (c.report != null) {
                    return c.report;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return null;
    }

    /** Waits for feedback with this msgId and msgStatus (0 received, 1 opened); null on timeout. */
    public synchronized FeedbackMsgPacket waitForFeedback(long msgId, int msgStatus, long timeoutMs)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (running) {
            for (FeedbackMsgPacket f : feedbacks) {
                if (f.getMsgId() == msgId && f.getMsgStatus() == msgStatus) {
                    return f;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        return null;
    }

    /** Latest report of a connected device, or null. */
    public ReportMsgPacket device(String deviceId) {
        ReportMsgPacket found = null;
        for (Conn c : conns) {
            ReportMsgPacket r = c.report;
            if (r != null && r.getDeviceId().equals(deviceId)) {
                found = r;
            }
        }
        return found;
    }

    /** Every report received, in order. */
    public List<ReportMsgPacket> reports() {
        return new ArrayList<>(reports);
    }

    /** Every feedback received, in order. */
    public List<FeedbackMsgPacket> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public int heartbeatCount() {
        return heartbeats.get();
    }
}
