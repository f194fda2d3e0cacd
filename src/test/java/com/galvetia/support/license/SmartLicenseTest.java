/*
 * Tests SmartLicense and SmartLicenseSigner: a signature verifies, also in upper case, only under
 * the same key and unchanged content. Licences round-trip through a JSON file and a signature
 * file, or through text. Reading yields null on a missing signature, an edited file, a foreign key
 * or non-JSON text. Signer keys come from the trimmed first line of a key file, with a default
 * when the file is absent.
 */
package com.galvetia.support.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvetia.smart.common.Smart;
import com.galvetia.support.license.model.License;
import com.galvetia.support.license.model.License.ApplicationLicense;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmartLicenseTest {

	@Rule
	public TemporaryFolder		folder	= new TemporaryFolder();

	/**
	 * Every test signs and reads with this key, so signatures made with any other key must fail.
	 */
	private SmartLicenseSigner	signer	= new SmartLicenseSigner("test-key");

	static License newLicense() {
		return new License("L-001", "C-001", "TEST", "20260101", "20271231", 1, 2, new String[] { "10.0.0.1", "fe80::1" }, "USER", 50, 0,
				new ApplicationLicense[] { new ApplicationLicense("app.mail", "Mail") });
	}

	private static void write(File file, String text) throws IOException {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	@Test
	public void signAndVerify() {
		License license = newLicense();
		String sign = signer.sign(license);

		// 64 lower-case hex digits, that is 32 bytes.
		assertTrue(sign.matches("[0-9a-f]{64}"));
		assertTrue(signer.verify(license, sign.toUpperCase()));
		assertFalse(new SmartLicenseSigner("other-key").verify(license, sign));

		// Changing one field after signing must break the signature, so the user count is part of
		// the signed content.
		license.getValidate().setUserCount(51);
		assertFalse(signer.verify(license, sign));
	}

	@Test
	public void writeAndReadFiles() throws IOException {
		File licenseFile = folder.newFile("license.json");
		File signFile = folder.newFile("license.sign");
		License license = newLicense();

		SmartLicense.setLicense(license, licenseFile, signFile, signer);
		License read = SmartLicense.getLicense(licenseFile, signFile, signer);

		assertEquals(license.toString(), read.toString());
		assertNull(SmartLicense.getLicense(licenseFile, new File(folder.getRoot(), "missing.sign"), signer));

		String text = new String(Files.readAllBytes(licenseFile.toPath()), "UTF-8");
		// Swaps 50 for 500 in the stored JSON without touching the signature file, so reading must
		// reject it; the replace depends on the exact spacing the writer produces.
		write(licenseFile, text.replace("\"user_count\" : 50", "\"user_count\" : 500"));
		assertNull(SmartLicense.getLicense(licenseFile, signFile, signer));
	}

	@Test
	public void readFromText() {
		License license = newLicense();
		String text = license.toString();

		assertEquals(text, SmartLicense.getLicense(text, signer.sign(license), signer).toString());
		assertNull(SmartLicense.getLicense(text, new SmartLicenseSigner("other-key").sign(license), signer));
		assertNull(SmartLicense.getLicense("not json", signer.sign(license), signer));
	}

	@Test
	public void signingKey() throws IOException {
		File keyFile = folder.newFile("license.key");
		// Surrounding blanks and everything after the first line must be dropped from the key.
		write(keyFile, "  file-key \nsecond line\n");
		assertEquals("file-key", SmartLicenseSigner.createSigner(keyFile.getPath()).getSingKey());
		assertEquals("<DEFAULT_LICENSE_KEY>", SmartLicenseSigner.createSigner(new File(folder.getRoot(), "missing.key").getPath()).getSingKey());

		// createSigner() with no path reads conf/license/license.key under Smart.HOME_DIR, so this
		// writes outside the temporary folder.
		File homeKey = new File(Smart.HOME_DIR, "conf/license/license.key");
		homeKey.getParentFile().mkdirs();
		write(homeKey, "home-key\n");
		assertEquals("home-key", SmartLicenseSigner.createSigner().getSingKey());
		assertEquals("home-key", SmartLicenseSigner.getInstance().getSingKey());
	}
}
