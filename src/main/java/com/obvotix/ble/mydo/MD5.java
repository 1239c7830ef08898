/*
 * Hashes a string with MD5 and returns the 16 digest bytes as 32 uppercase hex characters, or null
 * if any exception is thrown, including when message is null.
 */
package com.obvotix.ble.mydo;

import java.security.MessageDigest;

public class MD5 {
	public static String getMD5(String message) {

		char hex[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };

		String md5str = null;
		try {
			// 1传入的算法：MD5
			MessageDigest digest = MessageDigest.getInstance("MD5");

			// 2把数据给摘要
			byte[] bs = message.getBytes();
			// 这个是对应的16个字节
			byte[] hash = digest.digest(bs);

			// 3生成32位的16进制数
			int j = 16;
			char str[] = new char[j * 2];
			int k = 0;

			for (byte b : hash) {
				// Each byte gives two hex digits, high nibble first; for 0xAB, >>>4 then &0xf
				// gives 10 ('a') and &0xf gives 11 ('b'), which become "AB" after toUpperCase.
				str[k++] = hex[b >>> 4 & 0xf];
				str[k++] = hex[b & 0xf];
			}

			md5str = new String(str).toUpperCase();
		} catch (Exception e) {
		}
		return md5str;
	}
}
