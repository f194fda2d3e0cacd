/*
 * Computes and checks license signatures. sign serializes a License to compact JSON and builds a
 * key by MD5-hashing the signer key joined to a fixed salt over repeated rounds. It passes both to
 * CryptoUtil.doHmac and returns the result as a hex string. verify signs the license again and
 * compares the two signatures, ignoring case. getInstance creates one shared signer from the key
 * file on first use; if that file cannot be read, the built-in default key is used.
 */
package com.galvetia.support.license;

import com.galvetia.common.util.CodecUtil;
import com.galvetia.common.util.CryptoUtil;
import com.galvetia.common.util.IOUtil;
import com.galvetia.smart.common.Smart;
import com.galvetia.support.license.model.License;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class SmartLicenseSigner {

	private static final Logger			logger			= Logger.getLogger(SmartLicenseSigner.class);
	/**
	 * Resolves to conf/license/license.key under Smart.HOME_DIR, using the platform separator.
	 */
	private static final String			KEY_FILE		= Smart.HOME_DIR + File.separator + "conf" + File.separator + "license" + File.separator + "license.key";
	private static  ObjectMapper		mapper			= new ObjectMapper();

	static {
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Output is not indented, so the signed text is compact JSON in the property order fixed
		// by the License annotations.
		mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, false);
	}

	String singKey;
	/**
	 * Set on the first getInstance call and reused after that.
	 */
	static SmartLicenseSigner instance;

	public SmartLicenseSigner(String singKey) {
		this.singKey = singKey;
	}
	
	public static SmartLicenseSigner getInstance() {
		if (instance == null) instance = createSigner();
		return instance;
	}
		
	public String getSingKey() {
		return singKey;
	}

	public void setSingKey(String singKey) {
		this.singKey = singKey;
	}

	public String sign(License license) {
		if (logger.isDebugEnabled()) {
			logger.debug("Start::sign()");
			try {
				logger.debug("  > license : " + mapper.writeValueAsString(license));
			} catch (Exception e) {
				logger.debug("  > license : " + license);
			}
		}

		// If serialization fails, the empty string is signed instead, so a signature is still
		// returned.
		String normVal = normalize(license);
		String digest = digest("<LICENSE_SALT>");
		String rv = null;
		byte[] encoded = null;

		try {
			// A fixed UTF-8 encoding gives the same bytes for the same license on every platform.
			// The default-charset fallback runs only if UTF-8 is reported as unsupported.
			encoded = normVal.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.warn("UTF-8 unsupported!");
			encoded = normVal.getBytes();
		}

		// The digest derived from the key is the HMAC key, and the normalized JSON bytes are the
		// message.
		encoded = CryptoUtil.doHmac(encoded, digest);
		rv = CodecUtil.getString(encoded, CodecUtil.CODEC.HEXSTR);

		if (logger.isDebugEnabled()) {
			logger.debug("  > RV(value) : " + rv);
			logger.debug("End::sign()");
		}

		return rv;
	}

	public boolean verify(License license, String signValue) {
		if (logger.isDebugEnabled()) {
			logger.debug("Start::verify()");
			logger.debug("  > signValue : " + signValue);
			try {
				logger.debug("  > license : " + mapper.writeValueAsString(license));
			} catch (Exception e) {
				logger.debug("  > license : " + license);
			}
		}

		boolean rv = false;
		String license_sign_value = sign(license);

		// The comparison ignores case, so a hex signature matches whether it is stored in upper or
		// lower case.
		rv = license_sign_value.equalsIgnoreCase(signValue);

		if (logger.isDebugEnabled()) {
			logger.debug("Signed Value from license : " + license_sign_value);
			logger.debug("  > RV(verify) : " + rv);
			logger.debug("End::verify()");
		}

		return rv;
	}

	private String normalize(License license) {
		String rv = null;

		try {
			rv = mapper.writeValueAsString(license);
		} catch (Exception e) {
			logger.warn("Normalization failed! Cause: ", e);
			rv = "";
		}

		return rv;
	}

	private String digest(String salt) {
		byte[] encoded = null;

		try {
			encoded = (singKey + salt).getBytes("UTF-8");
		} catch (Exception e) {
			encoded = (singKey + salt).getBytes();
		}

		// Runs nine rounds of doHashMD5 over the key-plus-salt bytes, then doHashMD5String
		// produces the string digest. Changing the round count, the salt or the key changes every
		// signature.
		for (int i = 0, max = 9; i < max; i++)
			encoded = CryptoUtil.doHashMD5(encoded);

		return CryptoUtil.doHashMD5String(encoded);
	}
	
	public static SmartLicenseSigner createSigner() {
		return createSigner(KEY_FILE);
	}

	public static SmartLicenseSigner createSigner(String keyFile) {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(new File(keyFile)));
			// Only the first line of the key file is used, trimmed. An empty file makes readLine
			// return null, which falls through to the default-key branch.
			return new SmartLicenseSigner(reader.readLine().trim());

		} catch (Exception e) {
			logger.warn("Failed to read a key for license verification! Cause: ", e);
			logger.warn("Use default key!");
			// If the key file cannot be opened or read for any reason, a signer with the built-in
			// default key is returned instead of failing.
			return new SmartLicenseSigner("<DEFAULT_LICENSE_KEY>");
		} finally {
			IOUtil.closeQuietly(reader);
		}
	}
}
