/*
 * Recomputes the signature of a raw statistics query from the text before the last "&sign=" (MD5
 * hex, then Base32 without padding) and compares it with the sign value, which ends at the next
 * "&".
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a statistics URL signed by com.tortemex.signature.UrlSigner: sign = unpadded RFC 4648 Base32 of
 * the UTF-8 bytes of the lower-case MD5 hex of the query before "&sign=". Parameters after sign
 * (isupdate) are not signed.
 */
public final class StatSignature {
    private static final char[] BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    private StatSignature() {
    }

    /** rawQuery: the query as sent, not URL-decoded (HttpExchange.getRequestURI().getRawQuery()) */
    public static boolean verify(String rawQuery) {
        if (rawQuery == null) {
            return false;
        }
        int at = rawQuery.lastIndexOf("&sign=");
        if (at < 0) {
            return false;
        }
        int end = rawQuery.indexOf('&', at + 6);
        String sign = end < 0 ? rawQuery.substring(at + 6) : rawQuery.substring(at + 6, end);
        return sign.equals(base32(md5Hex(rawQuery.substring(0, at)).getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base32(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                sb.append(BASE32[(buffer >> (bits - 5)) & 0x1F]);
                bits -= 5;
            }
        }
        if (bits > 0) {
            sb.append(BASE32[(buffer << (5 - bits)) & 0x1F]);
        }
        return sb.toString();
    }
}
