/*
 * Computes HmacSHA256 signatures and MD5 digests of byte arrays, the MD5 one also as lower-case
 * hex through CodecUtil. An HMAC failure, including a null key, is logged and returns null, while
 * a missing MD5 algorithm is rethrown unchecked.
 */
package com.galvetia.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

public class CryptoUtil {

	private static final Logger	logger	= Logger.getLogger(CryptoUtil.class);

	// HmacSHA256 of data keyed with the UTF-8 bytes of key, null when it fails
	public static byte[] doHmac(byte[] data, String key) {
		byte[] rv = null;

		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			rv = mac.doFinal(data);
		} catch (Exception e) {
			logger.warn("Failed to make HMAC! Cause: ", e);
		}

		return rv;
	}

	public static byte[] doHashMD5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException("MD5 unsupported!", e);
		}
	}

	/**
	 * Gives 32 lower-case hex characters, since MD5 yields 16 bytes and CodecUtil writes two
	 * digits for each byte.
	 */
	public static String doHashMD5String(byte[] data) {
		return CodecUtil.getString(doHashMD5(data), CodecUtil.CODEC.HEXSTR);
	}
}
