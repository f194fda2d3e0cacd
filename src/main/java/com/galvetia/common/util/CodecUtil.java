package com.galvetia.common.util;

public class CodecUtil {

	public static enum CODEC {
		HEXSTR;
	}

	// HEXSTR : two lower-case hex digits a byte, null stays null
	public static String getString(byte[] bytes, CODEC codec) {
		if (bytes == null) return null;

		StringBuilder rv = new StringBuilder(bytes.length * 2);

		for (byte b : bytes)
			rv.append(String.format("%02x", b & 0xff));

		return rv.toString();
	}
}
