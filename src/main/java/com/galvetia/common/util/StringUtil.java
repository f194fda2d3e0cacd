/*
 * Null-aware string helpers: a default for null, and truncation to length characters followed by
 * three dots.
 */
package com.galvetia.common.util;

public class StringUtil {

	public static String defaultString(String value, String defaultValue) {
		return (value == null) ? defaultValue : value;
	}

	public static String ellipsis(String value, int length) {
		if (value == null || value.length() <= length) return value;

		return value.substring(0, length) + "...";
	}
}
