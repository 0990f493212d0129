/*
 * Turns packets into framed bytes and back, using the layout in the class comment. Both methods
 * hold no state, so the one shared instance can serve any thread. encode chooses the body layout
 * by Java class but writes msgType as the header, while decode chooses by that header byte, so
 * msgType and class must agree. Every body ends with msg, and the field order in encode and decode
 * must change together.
 */
package com.tortemex.ipush.protocol.util;

import com.tortemex.ipush.protocol.model.AppInfo;
import com.tortemex.ipush.protocol.model.FeedbackMsgPacket;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.model.NotifyMsgPacket;
import com.tortemex.ipush.protocol.model.ReportMsgPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息包编解码。
 *
 * 帧格式：1 字节类型 + 4 字节大端序包体长度 + 包体。
 * 包体用 DataOutputStream 写出（UTF = writeUTF：2 字节长度 + 修改版 UTF-8；null 写作 ""）：
 *   类型 1 上报（客户端→服务器）：UTF deviceId, UTF sysVersion, UTF tags, int appCount,
 *          每个应用 {UTF appId, UTF appVersion, boolean changeFlag}, UTF msg（JSON）
 *   类型 2 反馈（客户端→服务器）：UTF appId, long msgId, byte msgStatus（0 收到, 1 打开）, UTF msg
 *   类型 3 心跳（双向）：UTF msg（客户端发 "0"）
 *   类型 4 通知（服务器→客户端）：UTF appId, long msgId, byte notifyType, UTF msg（JSON，
 *          含 "feedback"、"notifyType" 以及 title/content/extra 等）
 *   其他类型：UTF msg，解码为 MsgPacket
 */
public class MsgConvertHelper {
    public static final byte TYPE_REPORT = 1;
    public static final byte TYPE_FEEDBACK = 2;
    public static final byte TYPE_HEARTBEAT = 3;
    public static final byte TYPE_NOTIFY = 4;

    private static final MsgConvertHelper instance = new MsgConvertHelper();

    public static MsgConvertHelper getInstance() {
        return instance;
    }

    /** 编码为带消息头的完整数据包 */
    public byte[] encode(MsgPacket packet) throws IOException {
        // The body goes into its own buffer first because its length must be known before the
        // header is written.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        if (packet instanceof ReportMsgPacket) {
            ReportMsgPacket p = (ReportMsgPacket) packet;
            writeStr(out, p.getDeviceId());
            writeStr(out, p.getSysVersion());
            writeStr(out, p.getTags());
            List<AppInfo> infos = p.getAppInfos();
            // The count comes before the entries so decode knows how many to read; a null list
            // sends 0.
            out.writeInt(infos == null ? 0 : infos.size());
            if (infos != null) {
                for (AppInfo info : infos) {
                    writeStr(out, info.getAppId());
                    writeStr(out, info.getAppVersion());
                    out.writeBoolean(info.isChangeFlag());
                }
            }
        } else if (packet instanceof FeedbackMsgPacket) {
            FeedbackMsgPacket p = (FeedbackMsgPacket) packet;
            writeStr(out, p.getAppId());
            out.writeLong(p.getMsgId());
            out.writeByte(p.getMsgStatus());
        } else if (packet instanceof NotifyMsgPacket) {
            NotifyMsgPacket p = (NotifyMsgPacket) packet;
            writeStr(out, p.getAppId());
            out.writeLong(p.getMsgId() == null ? 0 : p.getMsgId());
            // writeByte keeps only the low 8 bits, so a notifyType of 260 would be sent as 4.
            out.writeByte(p.getNotifyType());
        }
        // Every kind, including a plain MsgPacket such as a heartbeat, ends with msg; a null msg
        // goes out as "".
        writeStr(out, packet.getMsg());
        out.flush();

        // Room for the body plus 5 header bytes. For example, a type-3 packet with msg "0" has a
        // 3-byte body (2 length bytes and one char), giving the 8-byte frame 03 00 00 00 03 00 01
        // 30.
        ByteArrayOutputStream frame = new ByteArrayOutputStream(body.size() + 5);
        DataOutputStream fout = new DataOutputStream(frame);
        fout.writeByte(packet.getMsgType());
        // The length counts body bytes only, not the 5 header bytes.
        fout.writeInt(body.size());
        body.writeTo(fout);
        fout.flush();
        return frame.toByteArray();
    }

    /** 按消息头解码一个数据包，data 中该包之后的多余字节被忽略 */
    public MsgPacket decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // An array shorter than 5 bytes makes readByte or readInt throw EOFException.
        byte type = in.readByte();
        int len = in.readInt();
        // The declared length must fit after the header, and trailing bytes are allowed; a 20-byte
        // array can carry a body of at most 15 bytes.
        if (len < 0 || len > data.length - 5) {
            throw new IOException("incomplete packet : " + len);
        }
        in = new DataInputStream(new ByteArrayInputStream(data, 5, len));
        MsgPacket packet;
        if (type == TYPE_NOTIFY) {
            NotifyMsgPacket p = new NotifyMsgPacket();
            p.setAppId(in.readUTF());
            p.setMsgId(in.readLong());
            // readByte is signed, so a notify type byte above 127 comes back negative.
            p.setNotifyType(in.readByte());
            packet = p;
        } else if (type == TYPE_REPORT) {
            ReportMsgPacket p = new ReportMsgPacket();
            p.setDeviceId(in.readUTF());
            p.setSysVersion(in.readUTF());
            p.setTags(in.readUTF());
            // n comes from the data; a negative n reads no apps, and a body shorter than n entries
            // throws EOFException.
            int n = in.readInt();
            List<AppInfo> infos = new ArrayList<AppInfo>();
            for (int i = 0; i < n; i++) {
                AppInfo info = new AppInfo();
                info.setAppId(in.readUTF());
                info.setAppVersion(in.readUTF());
                info.setChangeFlag(in.readBoolean());
                infos.add(info);
            }
            p.setAppInfos(infos);
            packet = p;
        } else if (type == TYPE_FEEDBACK) {
            FeedbackMsgPacket p = new FeedbackMsgPacket();
            p.setAppId(in.readUTF());
            p.setMsgId(in.readLong());
            p.setMsgStatus(in.readByte());
            packet = p;
        } else {
            // Any other type, heartbeats included, keeps only its type and msg.
            packet = new MsgPacket();
        }
        packet.setMsgType(type);
        packet.setMsg(in.readUTF());
        return packet;
    }

    private static void writeStr(DataOutputStream out, String s) throws IOException {
        // null becomes "", so decode cannot tell null from empty; a string longer than 65535 bytes
        // in modified UTF-8 makes writeUTF throw UTFDataFormatException.
        out.writeUTF(s == null ? "" : s);
    }
}
