/*
 * One byte array acts as a queue between fillinData and read. pos marks the next byte to read and
 * count the end of written data, so available is count minus pos. All methods are synchronized on
 * the stream, so filling and reading may run on different threads. read never blocks: it returns
 * -1 when nothing is waiting, even if more data arrives later.
 */
package com.tortemex.ipush.protocol.stream;

import java.io.InputStream;

/**
 * 可不断追加数据的读取流：fillinData 写入的字节按顺序读出，缓冲区不够时自动扩展。
 */
public class AutoExtendingBufferReadStream extends InputStream {
    private byte[] buf = new byte[64];
    private int pos;
    private int count;

    public synchronized void fillinData(byte[] data, int off, int len) {
        if (count + len > buf.length) {
            // 先丢弃已读部分，仍不够再扩展
            System.arraycopy(buf, pos, buf, 0, count - pos);
            count -= pos;
            pos = 0;
            if (count + len > buf.length) {
                // Grows to at least double: 10 unread bytes plus 100 new ones in a 64-byte buffer
                // give max(128, 110) = 128.
                byte[] nb = new byte[Math.max(buf.length * 2, count + len)];
                System.arraycopy(buf, 0, nb, 0, count);
                buf = nb;
            }
        }
        System.arraycopy(data, off, buf, count, len);
        count += len;
    }

    @Override
    public synchronized int read() {
        return pos < count ? (buf[pos++] & 0xFF) : -1;
    }

    @Override
    public synchronized int available() {
        return count - pos;
    }
}
