/*
 * Computes a file's SHA-1 as 40 lowercase hex characters by streaming the file through the digest
 * in 8 KB chunks, so a large file is never loaded whole. A read error or a missing algorithm is
 * rethrown as IllegalStateException, and the stream is closed on every path.
 */
package com.tortemex.transmission.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 文件内容的 SHA-1 摘要，40 位小写十六进制。服务端用同样的算法校验分块（blockId）和整个文件（fileId 前缀）。
     * @throws IllegalStateException 文件读取失败
     */
    public static String shaHexForTransmission(File file) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file, and the chunks go in in order, so the digest covers
            // the whole file.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            byte[] digest = md.digest();
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Each byte gives two characters, high nibble first; the 0x0F mask turns negative
                // bytes into indexes 0 to 15.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0F];
                out[i * 2 + 1] = HEX[digest[i] & 0x0F];
            }
            return new String(out);
        } catch (IOException e) {
            throw new IllegalStateException("读取文件失败：" + file, e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            if (in != null) {
                try {
                    // A close failure is swallowed so it cannot replace the computed result or the
                    // original exception.
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
