package com.tellevel.audioclass.rsa;

public class Util {

	/**
	 * Turns hex text such as "0aff" into the bytes {0x0a, 0xff}.
	 */
	public static byte[] hex2byte(byte[] hex) {
		byte[] result = new byte[hex.length / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(new String(hex, i * 2, 2), 16);
		}
		return result;
	}
}
