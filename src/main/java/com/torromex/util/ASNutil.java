package com.torromex.util;

import org.bouncycastle.util.encoders.Hex;

public class ASNutil {

	/**
	 * 十六进制字符串转换为字节数组
	 * 
	 * @param hexString
	 *            String 十六进制字符串
	 * @return byte[]
	 */
	public static byte[] HexStringToBytes(String hexString) {
		// Each pair of hex digits becomes one byte, e.g. "0a1B" gives the two bytes 0x0a and 0x1b.
		return Hex.decode(hexString);
	}
}
