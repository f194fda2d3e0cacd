/*
 * Builds a signer from license.key in the chosen folder, and writes a one-year signed License
 * starting today when license.json is absent. It then reads the pair back and prints the licence,
 * its expiry and, when given, whether the server IP and application key are covered. A read that
 * fails signature checking prints a message and stops.
 */
package com.galvetia.support.license.example;

import com.galvetia.support.license.SmartLicense;
import com.galvetia.support.license.SmartLicenseSigner;
import com.galvetia.support.license.model.License;
import com.galvetia.support.license.model.License.ApplicationLicense;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

// The README's example: plays a caller of the library. Args: [folder] [server ip] [application key].
public class LicenseExample {

	public static void main(String[] args) {
		File folder = new File(args.length > 0 ? args[0] : "target/example");
		File keyFile = new File(folder, "license.key");
		File licenseFile = new File(folder, "license.json");
		File signFile = new File(folder, "license.sign");

		System.out.println("key file: " + keyFile + (keyFile.exists() ? "" : " (absent: the default key is used)"));
		SmartLicenseSigner signer = SmartLicenseSigner.createSigner(keyFile.getPath());

		// An existing license.json is never overwritten, so a hand edit to it shows up as an
		// invalid licence on the next run.
		if (!licenseFile.exists()) {
			LocalDate today = LocalDate.now();
			// BASIC_ISO_DATE writes yyyyMMdd with no separators.
			License license = new License("EX-0001", "CUST-0001", "TEST", today.format(DateTimeFormatter.BASIC_ISO_DATE), today.plusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE), 1, 1,
					new String[] { "192.168.0.10", "192.168.0.11" }, "USER", 100, 0, new ApplicationLicense[] { new ApplicationLicense("app.mail", "Mail") });

			folder.mkdirs();
			SmartLicense.setLicense(license, licenseFile, signFile, signer);
			System.out.println("wrote: " + licenseFile + ", " + signFile);
		}

		License license = SmartLicense.getLicense(licenseFile, signFile, signer);

		if (license == null) {
			System.out.println("licence invalid: " + licenseFile + " does not match " + signFile);
			return;
		}

		System.out.println(license);
		System.out.println("expired: " + license.expired());
		if (args.length > 1) System.out.println("server ip " + args[1] + ": " + license.containsIp(args[1]));
		if (args.length > 2) System.out.println("application " + args[2] + ": " + license.containsApp(args[2]));
	}
}
