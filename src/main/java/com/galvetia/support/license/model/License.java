/*
 * Holds the license data that is serialized to JSON and signed: license and customer numbers, a
 * deploy type, a LicenseValidation and a list of ApplicationLicense entries. The LicenseValidation
 * carries dates, counts, a license type and server addresses. Jackson builds instances through the
 * @JsonCreator constructors. These turn null strings into "", null lists into empty ones and
 * unknown enum names into defaults, so a parsed License has no null top-level fields. expired,
 * containsIp and containsApp answer queries against this data, and toString renders it with the
 * indented mapper from SmartLicense.
 */
package com.galvetia.support.license.model;

import com.galvetia.common.util.DateUtil;
import com.galvetia.common.util.StringUtil;
import com.galvetia.support.license.SmartLicense;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Fixes the serialized order of these four properties so the JSON the signer hashes is stable.
 * Properties not listed, such as app_license, follow them.
 */
@JsonPropertyOrder({ "license_no", "customer_no", "deploy_type", "validation" })
public class License {

	//////////////////////////////////////////////////////////////////
	//
	// for log4j
	//
	//////////////////////////////////////////////////////////////////
	private static final Logger		logger		= Logger.getLogger(License.class);
	
	///////////////////////
	// properties
	///////////////////////
	private String					licenseNo;
	private String					customerNo;
	private DEPLOY					deployType;
	private LicenseValidation		validation;
	// Kept non-null by the constructors, because add and containsApp iterate it directly.
	private ArrayList<ApplicationLicense>				applications;

	///////////////////////////////////////////////////
	//
	// types
	//
	///////////////////////////////////////////////////
	public static enum DEPLOY {
		REAL, TEST;
	}

	///////////////////////////////////////////////////
	//
	// Constructor
	//
	///////////////////////////////////////////////////
	public License() {
		// Chains to the 11-argument constructor with empty strings, zero counts, no server
		// addresses and type UNKNOWN. The empty deploy type parses to TEST.
		this("", "", "", "", "", 0, 0, null, LicenseValidation.TYPE.UNKNOWN.name(), 0, 0);
	}

	// Jackson calls this on read, passing each JSON property by name; properties missing from the
	// JSON arrive as null.
	@JsonCreator
	public License(@JsonProperty("license_no") String licenseNo, @JsonProperty("customer_no") String customerNo, @JsonProperty("deploy_type") String deployType, @JsonProperty("validation") LicenseValidation validation, @JsonProperty("app_license") ArrayList<ApplicationLicense> applications) {
		this.licenseNo = StringUtil.defaultString(licenseNo, "");
		this.customerNo = StringUtil.defaultString(customerNo, "");
		// Any value other than "real" in any case becomes TEST, including null and "".
		this.deployType = parseDeploy(deployType);
		this.validation = (validation == null) ? new LicenseValidation() : validation;
		this.applications = (applications == null) ? new ArrayList<ApplicationLicense>(0) : applications; 
	}
	
	// Builds the validation from the flat arguments and starts with no applications.
	public License(String licenseNo, String customerNo, String deployType, String fromLicense, String toLicense, int companyCount, int adminCount, String[] serverIps, String licenseType, int userCount, int deviceCount) {
		this(licenseNo, customerNo, deployType, new LicenseValidation(fromLicense, toLicense, companyCount, adminCount, serverIps, licenseType, userCount, deviceCount),null);
	}
	
	// Works like the 11-argument constructor, then copies the apps array into a new list. A null
	// or empty array leaves the empty list set by the chained constructor.
	public License(String licenseNo, String customerNo, String deployType, String fromLicense, String toLicense, int companyCount, int adminCount, String[] serverIps, String licenseType, int userCount, int deviceCount, ApplicationLicense[] apps) {
		this(licenseNo, customerNo, deployType, new LicenseValidation(fromLicense, toLicense, companyCount, adminCount, serverIps, licenseType, userCount, deviceCount), null);
		if(apps == null || apps.length == 0) return;
		ArrayList<ApplicationLicense> appList = new ArrayList<ApplicationLicense>(apps.length);
		for(ApplicationLicense app : apps) appList.add(app);
		this.setApplications(appList);
	}
	
	///////////////////////
	// Licese Number
	///////////////////////
	@JsonProperty(value = "license_no")
	public String getLicenseNo() {
		return licenseNo;
	}

	public void setLicenseNo(String licenseNo) {
		this.licenseNo = StringUtil.defaultString(licenseNo, "");
	}
	
	///////////////////////
	// Customer Number
	///////////////////////
	@JsonProperty(value = "customer_no")
	public String getCustomerNo() {
		return customerNo;
	}

	public void setCustomerNo(String customerNo) {
		this.customerNo = StringUtil.defaultString(customerNo, "");
	}

	///////////////////////
	// Deploy Type
	///////////////////////
	@JsonProperty(value = "deploy_type")
	public DEPLOY getDeployType() {
		return deployType;
	}

	public void setDeployType(String deployType) {
		this.deployType = parseDeploy(deployType);
	}

	///////////////////////
	// Validation
	///////////////////////
	@JsonProperty(value = "validation")
	public LicenseValidation getValidate() {
		// The getter is named getValidate, but the JSON name is "validation", which matches the
		// creator parameter.
		return validation;
	}

	// Stores the argument as given; unlike the constructor, it does not replace null with an empty
	// validation.
	public void setValidate(LicenseValidation validation) {
		this.validation = validation;
	}

	@JsonProperty(value = "app_license")
	public ArrayList<ApplicationLicense> getApplications() {
		return applications;
	}

	// Stores the list as given, without the null replacement the constructor applies.
	public void setApplications(ArrayList<ApplicationLicense> applications) {
		this.applications = applications;
	}

	///////////////////////////////////////////////////
	//
	// Public method
	//
	///////////////////////////////////////////////////
	public void add(String serverIp) {
		// Changes the validation's own server list, so the added address becomes part of the
		// signed JSON.
		validation.getServerIps().add(serverIp);
	}
	
	public void add(ApplicationLicense app) {
		applications.add(app);
	}
	
	private DEPLOY parseDeploy(String val) {
		if (DEPLOY.REAL.name().equalsIgnoreCase(val)) 
			return DEPLOY.REAL;
		return DEPLOY.TEST;
	}
	
	///////////////////////////////////////////////////
	//
	// inner Class - LicenseValidation
	//
	///////////////////////////////////////////////////
	@JsonPropertyOrder({ "from_license", "to_license", "license_type", "company_count", "admin_count", "user_count", "device_count", "server_ips" })
	public static class LicenseValidation {

		private String fromLicense;
		private String toLicense;
		private int companyCount;
		private int adminCount;
		ArrayList<String> serverIps;
		private TYPE licenseType;
		private int userCount;
		private int deviceCount;
		
		public static enum TYPE {
			UNLIMIT,					//무제한
			USER,						//사용자 수        	: userCount있음
			DEVICE,						//사용단말(디바이스) 수                    : deviceCount있음
			UNKNOWN;
		}
		
		// When Jackson reads JSON with this constructor, absent int properties such as user_count
		// arrive as 0 and absent strings as null.
		@JsonCreator
		public LicenseValidation(@JsonProperty("from_license") String fromLicense, @JsonProperty("to_license") String toLicense, @JsonProperty("company_count") int companyCount, @JsonProperty("admin_count") int adminCount, @JsonProperty("server_ips") String[] serverIps, @JsonProperty("license_type") String licenseType, @JsonProperty("user_count") int userCount, @JsonProperty("device_count") int deviceCount) {
			this.fromLicense = StringUtil.defaultString(fromLicense, "");
			this.toLicense = StringUtil.defaultString(toLicense, "");
			this.companyCount = companyCount;
			this.adminCount = adminCount;
			this.licenseType = parseType(licenseType);
			this.userCount = userCount;
			this.deviceCount = deviceCount;
			// Copies the array into a new list. A null or empty array gives an empty list, so
			// containsIp can iterate it directly.
			if (serverIps != null && serverIps.length > 0) {
				this.serverIps = new ArrayList<String>(serverIps.length);
				for (String serverIp : serverIps)
					this.serverIps.add(serverIp);
			} else {
				this.serverIps = new ArrayList<String>(0);
			}
		}

		public LicenseValidation() {
			this("", "", 0, 0, null, LicenseValidation.TYPE.UNKNOWN.name(), 0, 0);
		}

		///////////////////////
		// From License
		///////////////////////
		@JsonProperty(value = "from_license")
		public String getFromLicense() {
			return fromLicense;
		}

		public void setFromLicense(String from) {
			this.fromLicense = StringUtil.defaultString(from, "");
		}

		///////////////////////
		// To License
		///////////////////////
		@JsonProperty(value = "to_license")
		public String getToLicense() {
			return toLicense;
		}

		public void setToLicense(String to) {
			this.toLicense = StringUtil.defaultString(to, "");
		}
		
		///////////////////////
		// Company Counr
		///////////////////////
		@JsonProperty(value = "company_count")
		public int getCompanyCount() {
			return companyCount;
		}

		public void setCompanyCount(int companyCount) {
			this.companyCount = companyCount;
		}

		///////////////////////
		// Admin Count
		///////////////////////
		@JsonProperty(value = "admin_count")
		public int getAdminCount() {
			return adminCount;
		}

		public void setAdminCount(int adminCount) {
			this.adminCount = adminCount;
		}

		///////////////////////
		// Server Ips
		///////////////////////
		@JsonProperty(value = "server_ips")
		public ArrayList<String> getServerIps() {
			return serverIps;
		}

		public void setServerIps(ArrayList<String> serverIps) {
			this.serverIps = serverIps;
		}

		///////////////////////////////////////////////////
		//
		// Public method
		//
		///////////////////////////////////////////////////
		// expired()
		public boolean expired() {
			// Passes today's date and the from and to strings to DateUtil. Empty strings from
			// defaulted fields are passed unchanged.
			return DateUtil.isInvalidDateTime(DateUtil.getCurrentDate(), fromLicense, toLicense);
		}
		
		public boolean containsIp(String ip) {
			boolean rv =false;
			
			// A linear scan that ignores case. A null ip matches nothing and the result is false.
			for (String value : serverIps) {
				if (value.equalsIgnoreCase(ip)) {
					rv = true;
					break;
				}
			}
			
			return rv;
		}
		
		///////////////////////
		// LicenseType
		///////////////////////
		@JsonProperty(value = "license_type")
		public TYPE getLicenseType() {
			return licenseType;
		}

		public void setLicenseType(String licenseType) {
			this.licenseType = parseType(licenseType);
		}
		
		///////////////////////
		// UserCount
		///////////////////////
		@JsonProperty(value = "user_count")
		public int getUserCount() {
			return userCount;
		}

		public void setUserCount(int userCount) {
			this.userCount = userCount;
		}
		
		///////////////////////
		// DeviceCount
		///////////////////////
		@JsonProperty(value = "device_count")
		public int getDeviceCount() {
			return deviceCount;
		}

		public void setDeviceCount(int deviceCount) {
			this.deviceCount = deviceCount;
		}
		
		// Matches the enum name ignoring case, so "device" gives DEVICE. Anything else, including
		// null, gives UNKNOWN.
		private TYPE parseType(String val) {
			if (TYPE.UNLIMIT.name().equalsIgnoreCase(val)) 
				return TYPE.UNLIMIT;
			if (TYPE.DEVICE.name().equalsIgnoreCase(val)) 
				return TYPE.DEVICE;
			if (TYPE.USER.name().equalsIgnoreCase(val)) 
				return TYPE.USER;
			
			return TYPE.UNKNOWN;
		}
	}

	// Pairs an application key with its name. A License lists these under app_license.
	public static class ApplicationLicense {

		private String appKey;
		private String appName;
		
		@JsonCreator
		public ApplicationLicense(@JsonProperty("app_key") String appKey,  @JsonProperty("app_name") String appName) {
			// The constructor replaces nulls with "", but the setters store values as given.
			this.appKey = StringUtil.defaultString(appKey, "");
			this.appName = StringUtil.defaultString(appName, "");
		}
		
		@JsonProperty(value="app_key")
		public String getAppKey() {
			return appKey;
		}
		public void setAppKey(String appKey) {
			this.appKey = appKey;
		}
		@JsonProperty(value="app_name")
		public String getAppName() {
			return appName;
		}
		public void setAppName(String appName) {
			this.appName = appName;
		}
		
		public boolean containsApp(String appKey) {
			// An exact, case-sensitive key match, unlike the IP check, which ignores case.
			return this.appKey.equals(appKey);
		}
	}
	
	///////////////////////////////////////////////////
	//
	// Override
	//
	///////////////////////////////////////////////////
	@Override
	public String toString() {
		String rv = null;
		try {
			// Uses the indented mapper from SmartLicense, so this text differs in layout from the
			// compact JSON the signer hashes.
			rv = SmartLicense.getObjectMapper().writeValueAsString(this);
		} catch (IOException e) {
			logger.warn("Failed to write JSON! Cause: ", e);
			// Returns "" rather than null when serialization fails.
			rv = "";
		}
		return rv;
	}
	
	///////////////////////////////////////////////////
	//
	// Public method
	//
	///////////////////////////////////////////////////
	// expired()
	public boolean expired() {
		// A REAL license never expires, whatever its dates; only TEST licenses are checked against
		// the validation dates.
		if (deployType == DEPLOY.REAL) return false;

		return validation.expired();
	}
	
	public boolean containsIp(String ip) {
		return validation.containsIp(ip);
	}
	
	public boolean containsApp(String appKey) {
		// Returns true at the first application whose key matches; an empty list gives false.
		for (ApplicationLicense app : applications) {
			if (app.containsApp(appKey)) return true; 
		}
		
		return false;
	}
}
