/*
 * Loads and saves signed licenses. A License is read from JSON, either from a file or a string,
 * and signed again with the given SmartLicenseSigner. It is kept only if that signature matches
 * the stored one, ignoring case. setLicense writes the JSON and its signature to two separate
 * files. Because the signature is computed from the parsed object rather than the raw text,
 * indentation and unknown JSON fields do not affect it.
 */
package com.galvetia.support.license;

import com.galvetia.common.util.IOUtil;
import com.galvetia.common.util.StringUtil;
import com.galvetia.support.license.model.License;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class SmartLicense {

	private static final Logger	logger	= Logger.getLogger(SmartLicense.class);

	private static ObjectMapper objectMapper = new ObjectMapper();

	static {
		// Unknown JSON fields are dropped on read, so they are neither kept on the License nor
		// covered by its signature.
		objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Indenting only changes the written license file, since signing uses the signer's own
		// compact mapper.
		objectMapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
	}

	public static License getLicense(File licenseFile, File signFile, SmartLicenseSigner signer) {
		if (logger.isDebugEnabled()) {
			logger.debug("Start::getLicense()");
			logger.debug("  > licenseFile : " + licenseFile);
			logger.debug("  > signFile : " + signFile);
			logger.debug("  > signer key : " + StringUtil.ellipsis(signer.getSingKey(), 3));
		}

		License license = null;
		String signedValue = null;
		BufferedReader reader = null;
		
		try {
			license = getObjectMapper().readValue(licenseFile, License.class);
			reader = new BufferedReader(new FileReader(signFile));

			// Only the first line of the sign file is used. An empty file makes readLine return
			// null, and the exception that follows is caught below, so the method returns null.
			signedValue = reader.readLine().trim();

			// A null signature from the signer is compared as an empty string. On a mismatch the
			// parsed license is dropped and null is returned.
			if (!StringUtil.defaultString(signer.sign(license), "").equalsIgnoreCase(signedValue)) {
				logger.warn("Invalid sign!");
				license = null;
			} else {
				logger.debug("License No : " + license.getLicenseNo());
			}

		} catch (Exception e) {
			// Any parse, read or signing failure also yields null, the same result as a wrong
			// signature.
			logger.warn("Failed to read signed value! Cause: ", e);
			return null;
		} finally {
			IOUtil.closeQuietly(reader);
			logger.debug("End::getLicense()");
		}
		
		return license;
	}
	
	public static License getLicense(String licenseStr, String signStr, SmartLicenseSigner signer) {
		if (logger.isDebugEnabled()) {
			logger.debug("Start::getLicense()");
			logger.debug("  > licenseText : " + licenseStr);
			logger.debug("  > signedValue : " + signStr);
			logger.debug("  > signer key : " + StringUtil.ellipsis(signer.getSingKey(), 3));
		}

		License license = null;
		
		try {
			license = getObjectMapper().readValue(licenseStr, License.class);

			// Unlike the file variant, signStr is compared without trimming, so surrounding
			// whitespace makes the check fail, and a null signStr never matches.
			if (!StringUtil.defaultString(signer.sign(license), "").equalsIgnoreCase(signStr)) {
				logger.warn("Invalid sign!");
				license = null;
			} else {
				logger.debug("License No : " + license.getLicenseNo());
			}

		} catch (Exception e) {
			logger.warn("Failed to read signed value! Cause: ", e);
			return null;
		} finally {
			logger.debug("End::getLicense()");
		}
		
		return license;
	}

	public static void setLicense(License license, File licenseFile, File signFile, SmartLicenseSigner signer) {
		if (logger.isDebugEnabled()) {
			logger.debug("Start::setLicense()");
			logger.debug("  > license no. : " + license.getLicenseNo());
			logger.debug("  > licenseFile : " + licenseFile);
			logger.debug("  > signFile : " + signFile);
			logger.debug("  > signer key : " + StringUtil.ellipsis(signer.getSingKey(), 3));
		}

		// The signature is computed before anything is written, and if it is empty neither file is
		// touched.
		String signedValue = StringUtil.defaultString(signer.sign(license), "");
		BufferedWriter writer = null;

		if (signedValue.length() > 0) {
			try {
				// The license file is written first, so if writing the sign file then fails, the
				// new license file is left without a matching signature. Errors are only logged.
				getObjectMapper().writeValue(licenseFile, license);
				writer = new BufferedWriter(new FileWriter(signFile));
				writer.write(signedValue);
				writer.flush();
				logger.info("Success to write a license!");
			} catch (Exception e) {
				logger.warn("Failed to write a license! Cause: ", e);
			} finally {
				IOUtil.closeQuietly(writer);
			}
		} else {
			logger.warn("Failed to write a license due to fail to create a sign!");
		}

		logger.debug("End::setLicense()");
	}

	public static ObjectMapper getObjectMapper() {
		return objectMapper;
	}
}
