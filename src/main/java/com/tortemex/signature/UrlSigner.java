/*
 * Appends a sign parameter derived from the URL's query. The text after the first '?', or the
 * whole URL if there is none, is hashed with MD5, written as 32 lowercase hex digits and passed to
 * Base32Encoder.encode. Only the text present at this call is covered. null gives null, and any
 * failure returns the URL unsigned.
 */
package com.tortemex.signature;

import com.tortemex.signature.a.Base32Encoder;

import java.security.MessageDigest;

/**
 * 统计 URL 签名。sign(url) 在 URL 末尾追加参数 sign（URL 无 '?' 时以 '?' 开头，否则以 '&'）：
 * sign = Base32Encoder.encode(query 的 UTF-8 字节 MD5 摘要，32 位小写十六进制)，
 * query 为 '?' 之后直到追加 sign 之前的全部内容（无 '?' 时为整个 URL）；Base32 用 RFC 4648 字母表，不补 '='。
 * 调用方之后追加的参数（如 &isupdate=）不在签名范围内，服务端取 "sign=" 之前的 query 重算比对。
 */
public final class UrlSigner {

	public static String sign(String url) {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		String query = q < 0 ? url : url.substring(q + 1);
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(query.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(32);
			for (byte b : digest) {
				// High nibble first, then low; the 0x0F mask keeps negative bytes in range, so
				// byte -1 gives "ff".
				hex.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
			}
			return url + (q < 0 ? "?" : "&") + "sign=" + Base32Encoder.encode(hex.toString());
		} catch (Exception e) {
			return url;
		}
	}
}
