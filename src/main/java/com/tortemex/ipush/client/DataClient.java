/*
 * Keeps one socket connection to a push server and turns its bytes into MsgPacket events for the
 * listener. connect tries the ports in order until one succeeds; read then blocks on the selector
 * and hands each chunk to assembleDataPacket. That method splits the stream into packets framed by
 * a 5-byte header whose bytes 1 to 4 give the body length. A connect, read or write failure closes
 * the channel and selector through destroy and fires BrokenPipeEvent. needRead, set by stopReading
 * and startReading, makes the next write or wakeup tear the connection down instead. connect must
 * succeed before writePacket, read or tick, which use the channel it opens.
 */
package com.tortemex.ipush.client;

import android.util.Log;

import com.tortemex.ipush.client.event.BrokenPipeEvent;
import com.tortemex.ipush.client.event.ConnectEvent;
import com.tortemex.ipush.client.event.DataReadEvent;
import com.tortemex.ipush.client.event.IEvent;
import com.tortemex.ipush.client.event.IEventListener;
import com.tortemex.ipush.protocol.BinaryProtocol;
import com.tortemex.ipush.protocol.model.MsgPacket;
import com.tortemex.ipush.protocol.stream.AutoExtendingBufferReadStream;
import com.tortemex.ipush.protocol.util.MsgConvertHelper;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class DataClient {

	private IEventListener listener;
	private SocketChannel sockChannel;
	private Selector selector;
	private boolean needRead = true;
	private String host;
	private int[] port;
	private static final String TAG = "DataClient";

	public DataClient(IEventListener listener, String host, int[] port) {
		this.listener = listener;
		this.host = host;
		this.port = port;

	}

	private void init(int port) throws Exception {
		try {
			// The connect runs in blocking mode with a 10-second timeout. The channel is switched
			// to non-blocking only afterwards, because selector registration requires non-blocking
			// mode.
			sockChannel = SocketChannel.open();
			sockChannel.socket().connect(new InetSocketAddress(host, port),
					1000 * 10);
			sockChannel.configureBlocking(false);
			selector = Selector.open();
			sockChannel.register(selector, SelectionKey.OP_READ);
			fireEvent(new ConnectEvent(this));
		} catch (Exception e) { throw e; }

	}

	public void connect() {

		// Each failed port is destroyed before the next try. An empty port array, or a failure on
		// every port, ends in BrokenPipeEvent.
		for (int i = 0; i < port.length; i++) {
			try {
				init(port[i]);
				Log.d(TAG, "Connection success." + "port=" + port[i]);
				return;
			} catch (Exception e) {
				Log.w(TAG, "Connection failed." + "port=" + port[i]
						+ "." + e.getMessage());
				this.destroy();
				continue;
			} catch (Error error) {
				Log.w(TAG, "Connection failed(FATAL EXCEPTION)."
						+ "port=" + port[i] + "." +error.getMessage());
				this.destroy();
				continue;
			}
		}

		// 所有端口都连接失败
		fireEvent(new BrokenPipeEvent(this));
	}

	public void writePacket(MsgPacket packet) {
		// If needRead is off, the packet is dropped and the connection is closed without an event.
		if (needRead) {
			try {
				byte[] writeByte = MsgConvertHelper.getInstance().encode(
						packet);
				ByteBuffer buffWrite = ByteBuffer.wrap(writeByte);
				sockChannel.write(buffWrite);
			} catch (Exception ex) {
				Log.w(TAG, "Exception(write)." +
						ex.getMessage());
				Log.d(TAG, "Notify listener to reconnect.");
				destroy();
				fireEvent(new BrokenPipeEvent(this));
			}
		} else {
			destroy();
		}
	}

	public void read() {
		try {
			// needRead is checked only after select returns, so stopReading takes effect at the
			// next readiness.
			while (selector.select() > 0) {
				if (!needRead) {
					destroy();
					return;
				}
				for (SelectionKey sk : selector.selectedKeys()) {
					if (sk.isReadable()) {
						ByteBuffer siBuff = ByteBuffer.allocate(1024);
						SocketChannel sc = (SocketChannel) sk.channel();
						sc.configureBlocking(false);
						int readCount = sc.read(siBuff);
						siBuff.flip();
						// A read shorter than the 5-byte header is completed from the channel
						// during assembly.
						if (readCount > 0) {																//读取到数据
							byte[] readedBytes = new byte[readCount];
							siBuff.get(readedBytes);
							assembleDataPacket(readedBytes, sc);
						} else if (readCount == -1) {
							// -1 means the peer closed the stream; throwing sends it to the catch
							// below, which fires BrokenPipeEvent.
							throw new Exception("readCount : -1");
						}
						sk.interestOps(SelectionKey.OP_READ);
					}
					// Removing the key from the selected set keeps it from being handled again
					// after the next select.
					selector.selectedKeys().remove(sk);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception(read)." + e.getMessage());
			Log.i(TAG, "Notify listener to reconnect.");
			destroy();
			fireEvent(new BrokenPipeEvent(this));
		}
	}
	
	/**  
	 * @Title: assembleDataPacket
	 * @Description: 消息拆包
	 * @param readedBytes 已读出的数据
	 * @param sc 用于继续读取不完整数据的通道
	 */
	private void assembleDataPacket(byte[] readedBytes, SocketChannel sc)
			throws Exception {
		// Fewer than 5 bytes cannot hold the header, so the rest of it is read from the channel,
		// looping while the non-blocking read returns 0.
		if (readedBytes.length < 5) {
			ByteBuffer headBuff = ByteBuffer.allocate(5 - readedBytes.length);
			while (headBuff.hasRemaining()) {
				if (sc.read(headBuff) == -1) {
					throw new Exception("readCount : -1");
				}
			}
			byte[] fullHead = new byte[5];
			System.arraycopy(readedBytes, 0, fullHead, 0, readedBytes.length);
			System.arraycopy(headBuff.array(), 0, fullHead, readedBytes.length,
					headBuff.capacity());
			readedBytes = fullHead;
		}
		byte[] packetLengthBytes = new byte[4];
		System.arraycopy(readedBytes, 1, packetLengthBytes, 0, 4);

		// 读出多少字节的packet
		BinaryProtocol bpro = (BinaryProtocol) new BinaryProtocol.Factory().getProtocol();
		((AutoExtendingBufferReadStream) bpro.getReadStream()).fillinData(
				packetLengthBytes, 0, 4);
		int bodyLen = bpro.readInt();
		// The upper bound keeps bodyLen + 5 from overflowing int.
		if (bodyLen < 0 || bodyLen > Integer.MAX_VALUE - 5) {
			throw new Exception("invalid packet length : " + bodyLen);
		}
		int packetLen = bodyLen + 5;

		// 如果包长度小于读出的数据长度，说明数据里面包含多个包，则拆分
		if (packetLen < readedBytes.length) {
			MsgPacket packet = MsgConvertHelper.getInstance().decode(readedBytes);
			DataReadEvent event = new DataReadEvent(packet, this);
			fireEvent(event);

			byte[] remainData = new byte[readedBytes.length - packetLen];
			System.arraycopy(readedBytes, packetLen, remainData, 0,
					remainData.length);
			assembleDataPacket(remainData, sc);
		}

		// 如果读出的数据等于总长度，则直接解析整个数据
		else if (packetLen == readedBytes.length) {

			MsgPacket packet = MsgConvertHelper.getInstance().decode(
					readedBytes);
			DataReadEvent event = new DataReadEvent(packet, this);
			fireEvent(event);
		}

		// 如果读出的数据小于包长度，说明数据不完整
		else if (packetLen > readedBytes.length) {

			ByteArrayOutputStream packetData = new ByteArrayOutputStream();
			packetData.write(readedBytes, 0, readedBytes.length);
			ByteBuffer siBuff = ByteBuffer.allocate(1024);

			int remain = packetLen - readedBytes.length;
			int readTotal = 0;
			while (readTotal < remain) {
				siBuff.clear();
				// Capping the limit at the bytes still owed stops the read from taking bytes of
				// the next packet. For example, 100 bytes read of a 1500-byte packet leaves 1400,
				// which are read as 1024 and then 376.
				siBuff.limit(Math.min(siBuff.capacity(), remain - readTotal));
				int rc = sc.read(siBuff);
				if (rc > 0) {
					packetData.write(siBuff.array(), 0, rc);
					readTotal += rc;
				} else if (rc == -1) {
					throw new Exception("readCount : -1");
				}
			}
			MsgPacket packet = MsgConvertHelper.getInstance().decode(
					packetData.toByteArray());
			DataReadEvent event = new DataReadEvent(packet, this);
			fireEvent(event);
		}
	}

	public void destroy() {
		// Each close sits in its own try, so a failure in one still lets the rest run.
		if (sockChannel != null) {
			try {
				Socket s = sockChannel.socket();
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
				Log.w(TAG, "Exception(destroy)." + e.getMessage());
			}

			try {
				sockChannel.close();
			} catch (Exception e) {
				Log.w(TAG, "Exception(destroy)." + e.getMessage());
			}
		}

		if (selector != null) {
			if (selector.isOpen()) {
				try {
					selector.close();
				} catch (Exception e) {
					Log.w(TAG, "Exception(destroy)." + e.getMessage());
				}
			}
		}
	}

	public void stopReading() {
		needRead = false;
	}

	public void startReading() {
		needRead = true;
	}

	public void tick() {
		// Each tick sends one heartbeat on a new thread, so the caller does not wait on the socket
		// write.
		TickWorker worker = new TickWorker();
		Thread t = new Thread(worker);
		t.start();
	}

	private class TickWorker implements Runnable {

		@Override
		public void run() {
			// 心跳包
			MsgPacket packet = new MsgPacket();
			packet.setMsgType(MsgConvertHelper.TYPE_HEARTBEAT);
			packet.setMsg("0");
			writePacket(packet);
		}
	}
	
	/**
	 * Listeners run synchronously on the calling thread, which for data events is the thread
	 * running read.
	 */
	private void fireEvent(IEvent event){
		listener.handleEvent(event);
	}
}
