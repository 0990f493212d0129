/*
 * Wraps one AutoExtendingBufferReadStream that received bytes are filled into, and reads
 * big-endian numbers back out of it; getReadStream hands out that same stream. Factory gives each
 * caller a new protocol with its own buffer.
 */
package com.tortemex.ipush.protocol;

import com.tortemex.ipush.protocol.stream.AutoExtendingBufferReadStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 二进制协议：从读取流中按大端序读出数值。
 */
public class BinaryProtocol {
    private final AutoExtendingBufferReadStream readStream = new AutoExtendingBufferReadStream();

    public InputStream getReadStream() {
        return readStream;
    }

    /** 读出 4 字节大端序整数，数据不足时抛出 EOFException */
    public int readInt() throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = readStream.read();
            if (b < 0) {
                throw new EOFException("not enough data for int");
            }
            // Each byte shifts the earlier ones left by eight bits, so the bytes 00 00 01 02 give
            // 258.
            value = (value << 8) | b;
        }
        return value;
    }

    public static class Factory {
        public BinaryProtocol getProtocol() {
            return new BinaryProtocol();
        }
    }
}
