/*
 * Encodes a string's UTF-8 bytes as base32 text: each 5 bits become one Base32Alphabet character,
 * the last group is zero-filled, and no padding is added.
 */
package com.tortemex.signature.a;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Base32编码：将字符串的 UTF-8 字节按每 5 位映射为一个字符，末尾不足 5 位时用 0 补齐，不补等号
 */
public final class Base32Encoder {
	public static String encode(String sSrc) {

		final int nShift = 3;
		final int nMask = (1 << 5) - 1;
		final int nbSrc = 8;
		final int nbDest = 5;

		final Charset charset = Charset.forName("UTF-8");
		ByteBuffer byteBuffer = charset.encode(sSrc);
		byte[] data = new byte[byteBuffer.limit() - byteBuffer.position()];

		byteBuffer.get(data);

		final int dataLength = data.length;

		final char[] chars = new char[(dataLength * nbSrc / nbDest)
				+ (dataLength % 5 == 0 ? 0 : 1)];
		int idx = 0;

		// rem is the bit offset of the next group inside data[idx]. Up to 3, the group fits in
		// that byte; above 3, it joins the byte's low 8-rem bits with the top bits of the next
		// byte. For "A" (0x41): rem 0 gives (0x41>>3)&31 = 8, then rem 5 gives (0x41&7)<<2 = 4,
		// giving two characters.
		for (int i = 0, rem = 0; i < chars.length; i++) {
			if (rem > nShift) {
				byte cbyte = (byte) (data[idx] & (0xFF >> rem));
				rem = (rem + 5) % 8;
				cbyte = (byte) (cbyte << rem);

				if (idx < data.length - 1) {
					final byte nbyte = data[idx + 1];
					cbyte |= (nbyte & 0xFF) >> (8 - rem);
				}
				chars[i] = Base32Alphabet.charAt(cbyte);
				idx++;
			} else {
				chars[i] = Base32Alphabet.charAt((byte) (((0xFF & data[idx]) >> (8 - (rem + 5))) & nMask));
				rem = (rem + nbDest) % 8;
				if (rem == 0)
					idx++;
			}

		}
		return new String(chars);
	}
}
