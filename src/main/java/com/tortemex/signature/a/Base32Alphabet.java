/*
 * Maps a value to one of 32 characters; the 0x1F mask uses only the low five bits, so any byte is
 * in range and 33 maps to 'B'.
 */
package com.tortemex.signature.a;

/**
 * Base32 字母表（RFC 4648）：把 0~31 的 5 位值映射为字符。
 */
public final class Base32Alphabet {
	private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

	public static char charAt(byte b) {
		return ALPHABET[b & 0x1F];
	}
}
