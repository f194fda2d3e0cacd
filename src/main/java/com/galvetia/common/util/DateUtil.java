package com.galvetia.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String	DATE_FORMAT	= "yyyyMMdd";

	public static String getCurrentDate() {
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}

	// true when date lies outside from..to (both inclusive), or when any of them is empty or no real yyyyMMdd date
	public static boolean isInvalidDateTime(String date, String from, String to) {
		if (!isDate(date) || !isDate(from) || !isDate(to)) return true;

		return date.compareTo(from) < 0 || date.compareTo(to) > 0;
	}

	private static boolean isDate(String value) {
		if (value == null || !value.matches("\\d{8}")) return false;

		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setLenient(false);

		return format.parse(value, new ParsePosition(0)) != null;
	}
}
