/*
 * Tests License's expiry, server IP and application checks against dates relative to today in
 * yyyyMMdd form. A TEST licence is expired outside its inclusive range or when either bound is
 * empty or not a real date, while a REAL one with empty bounds is not. IP matching ignores case,
 * and add extends both lists.
 */
package com.galvetia.support.license.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvetia.support.license.model.License.ApplicationLicense;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class LicenseTest {

	/**
	 * Offset in days from today, e.g. -1 is yesterday.
	 */
	private static String day(int offset) {
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	private static License license(String deployType, String from, String to) {
		return new License("L-001", "C-001", deployType, from, to, 1, 1, new String[] { "fe80::1" }, "UNLIMIT", 0, 0);
	}

	@Test
	public void expiry() {
		assertFalse(license("TEST", day(0), day(0)).expired());
		assertFalse(license("TEST", day(-1), day(1)).expired());
		assertTrue(license("TEST", day(1), day(30)).expired());
		assertTrue(license("TEST", day(-30), day(-1)).expired());
		assertTrue(license("TEST", "", "").expired());
		// Month 13 and day 40 make the end bound unparseable, so the licence counts as expired
		// even though it started yesterday.
		assertTrue(license("TEST", day(-1), "20991340").expired());
		assertFalse(license("REAL", "", "").expired());
	}

	@Test
	public void serverIps() {
		License license = license("TEST", "", "");

		assertTrue(license.containsIp("FE80::1"));
		assertFalse(license.containsIp("10.0.0.2"));
		license.add("10.0.0.2");
		assertTrue(license.containsIp("10.0.0.2"));
	}

	@Test
	public void applications() {
		License license = new License("L-001", "C-001", "TEST", "", "", 1, 1, null, "USER", 1, 0, new ApplicationLicense[] { new ApplicationLicense("app.mail", "Mail") });

		assertTrue(license.containsApp("app.mail"));
		assertFalse(license.containsApp("app.chat"));
		license.add(new ApplicationLicense("app.chat", "Chat"));
		assertTrue(license.containsApp("app.chat"));
	}
}
