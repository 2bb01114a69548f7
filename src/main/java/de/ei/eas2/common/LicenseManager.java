/*
 * Holds the fields of a license file and checks them against the running host. The initializing
 * constructor captures today's date as yyyyMMdd, the local IP address and the configured HTTP and
 * SMTP ports. readLicense takes a text block framed by BEGIN and END LICENSE lines, base64-decodes
 * it, decrypts it twice with SymCipher and parses each "TOKEN: value" line into the lic fields.
 * The is...OK methods compare those fields with the captured values, so a license must be read
 * first for them to mean anything. writeLicense reverses this path, from fields to an encrypted,
 * base64-encoded, framed block.
 */
package de.ei.eas2.common;

import de.ei.eas2.crypt.SymCipher;
import de.ei.eas2.mime.Encoding;
import de.ei.eas2.tcpip.TcpMisc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes the encrypted license file
 <pre>
 license tokens:
 
 IP, PORT, HTTP, SMTP, LIC, COM, LIMIT, PAR, MCL,
 MYALIAS, CCALIAS, CC-PID, PROVIDER-MODE
 
 instance methods:
 
 read
 write
 
 test methods:
 
 isLicenseOK: boolean
 isIPAddressOK: boolean
 isIPAddressUnrestricted: boolean
 isPortNoOK: boolean
 isPortNoUnrestricted: boolean
 isTimeLimitOK: boolean
 isTimeLimitUnrestricted: boolean
 
 </pre>
 */

public class LicenseManager {
	
	// conventions:
	
	public static final String unrestrictedIPAddress = "*.*.*.*";
	/**
	 * Port that the HTTP port must equal when the license has no PORT token (see isPortNoOK).
	 */
	public static final String defaultPortNo = "5080";
	public static final String unrestrictedPortNo = "0";  // either HTTP and SMTP
	/**
	 * An eight-digit yyyyMMdd string that sorts at or after any eight-digit date, so isTimeLimitOK
	 * passes for it.
	 */
	public static final String unrestrictedTimeLimit = "99999999";
	public static final String unrestrictedPartners = "0";
	  
	/**
	 * Values of the LIC token; readLicense treats any non-null LIC as the non-connect edition, and
	 * only CE also sets clusterEdition.
	 */
	public static final String enterpriseLicense = "CC";
	public static final String clusterEditionLicense = "CE";
	
	/**
	 * Values of PROVIDER-MODE; isMultiProvider tests only for MULTI, so any other value or null
	 * counts as single.
	 */
	public static final String providerModeSingle = "SINGLE";
	public static final String providerModeMulti = "MULTI";
	
	/**
	 * Frame lines around the base64 body; readLicense requires the begin line to be the very first
	 * line of input.
	 */
	private static final String beginLic = "-----BEGIN LICENSE-----";
	private static final String endLic = "-----END LICENSE-----";
	
	/**
	 * Token names; readLicenseLine matches them case-insensitively, while writeLicense spells them
	 * out literally.
	 */
	private static final String tokenIp = "IP";
	private static final String tokenPort = "PORT";
	private static final String tokenHttp = "HTTP";
	private static final String tokenSmtp = "SMTP";
	private static final String tokenLic = "LIC";
	private static final String tokenCom = "COM";
	private static final String tokenLimit = "LIMIT";
	private static final String tokenPartners = "PAR";
	private static final String tokenMcl = "MCL";  // may create licenses
	private static final String tokenMyAlias = "MYALIAS";
	private static final String tokenCcAlias = "CCALIAS";
	private static final String tokenCcPid = "CC-PID";
	private static final String tokenProviderMode = "PROVIDER-MODE";
  
	// derived values

	private String myIPAddress = "0.0.0.0"; 
	/**
	 * Ports are kept as text and compared as text with licPortNo, so the license value must match
	 * the configured text exactly.
	 */
	private String myPortNoHttp = "0"; 
	private String myPortNoSmtp = "0";
	/**
	 * Current date as yyyyMMdd, set only by the initializing constructor; it stays null otherwise.
	 */
	private String today = null;

	// license data

	private String licIPAddress = null;
	private String licPortNo = null;
	/**
	 * When the license has no such token, HTTP stays allowed and SMTP stays not allowed.
	 */
	private String licHttp = "1"; // must be a "default"
	private String licSmtp = "0"; // must be a "default"
	private String licLicenseType = null;
	private String licCompanyName = null;
	private String licTimeLimit = null;
	/**
	 * Zero means an unrestricted partner count (see isPartnersUnrestricted).
	 */
	private String licPartners = "0"; // must be a "default"
	private String licMayCreateLicenses = null;
	private String licCertMyAlias = null;  // our own certificate alias
	private String licCertCcAlias = null; // alias of the CC certificate
	private String licPartnerCcPid = null; // CC partner id
	private String licProviderMode = null; // null ==> SINGLE 
	
	/**
	 * Set as soon as the framed lines have been collected, before decoding and decryption, so it
	 * is true even when the body cannot be decrypted.
	 */
	private boolean licFileHasBeenRead = false;
	/**
	 * Recomputed by readLicense: it stays true only while no LIC token has been read.
	 */
	private boolean connectVersion = true;
	private boolean clusterEdition = false;
	
	public String getLicIPAddress() {
		return licIPAddress;
	}
	public void setLicIPAddress(String licIPAddress) {
		this.licIPAddress = licIPAddress;
	}
	public String getLicPortNo() {
		return licPortNo;
	}
	public void setLicPortNo(String licPortNo) {
		this.licPortNo = licPortNo;
	}
	public String getLicHttp() {
		return licHttp;
	}
	public void setLicHttp(String licHttp) {
		this.licHttp = licHttp;
	}
	public String getLicSmtp() {
		return licSmtp;
	}
	public void setLicSmtp(String licSmtp) {
		this.licSmtp = licSmtp;
	}
	public String getLicLicenseType() {
		return licLicenseType;
	}
	public void setLicLicenseType(String licLicenseType) {
		this.licLicenseType = licLicenseType;
	}
	public String getLicCompanyName() {
		return licCompanyName;
	}
	public void setLicCompanyName(String licCompanyName) {
		this.licCompanyName = licCompanyName;
	}
	public String getLicTimeLimit() {
		return licTimeLimit;
	}
	public void setLicTimeLimit(String licTimeLimit) {
		this.licTimeLimit = licTimeLimit;
	}

	public String getLicPartners() {
		return licPartners;
	}
	public void setLicPartners(String licPartners) {
		this.licPartners = licPartners;
	}
	public String getLicMayCreateLicenses() {
		return licMayCreateLicenses;
	}

	public String getLicCertMyAlias() {
		return licCertMyAlias;
	}
	public void setLicCertMyAlias(final String licCertMyAlias) {
		this.licCertMyAlias = licCertMyAlias;
	}
	public String getLicCertCcAlias() {
		return licCertCcAlias;
	}
	public void setLicCertCcAlias(final String licCertCcAlias) {
		this.licCertCcAlias = licCertCcAlias;
	}
	public String getLicPartnerCcPid() {
		return licPartnerCcPid;
	}
	public void setLicPartnerCcPid(final String licPartnerCcPid) {
		this.licPartnerCcPid = licPartnerCcPid;
	}
	public String getLicProviderMode() {
		return licProviderMode;
	}

	public void setLicProviderMode(final String licProviderMode) {
		this.licProviderMode = licProviderMode;
	}

	
	public String getMyIPAddress() {
		// a configured HTTP bind address takes precedence over the local address
		return PropertyReader.getConnHttpBindIp() != null ? PropertyReader.getConnHttpBindIp() : myIPAddress;
	}
	/**
	 * Integer.parseInt throws NumberFormatException if the configured HTTP port is null or not
	 * numeric.
	 */
	public int getMyPortNoHttp() {
		return Integer.parseInt(myPortNoHttp);
	}

	public boolean hasLicFileBeenRead() {
		return licFileHasBeenRead;
	}
	public boolean isConnectVersion() {
		return connectVersion;
	}
	public boolean isMultiProvider () {
		
		if (licProviderMode == null) { return false; } 
		else { return licProviderMode.equals(providerModeMulti); }
		
	}
	public boolean isClusterEdition() {
		return clusterEdition;
	}
	/**
	 * The IP check and the date check are both required. The port check passes either on an exact
	 * match or when PORT is 0. IP wildcards are handled inside isIPAddressOK.
	 */
	public boolean isLicenseOK() {
		return
		   this.isIPAddressOK()
		   &&
		   (this.isPortNoOK() || this.isPortNoUnrestricted())
		   &&
		   this.isTimeLimitOK();
	}
	/**
	 * Compares with the captured local address, not getMyIPAddress, so a configured bind address
	 * does not affect this check.
	 */
	public boolean isIPAddressOK() {

		if (licIPAddress == null) { return false; }

		return areIPAdressesComponentWiseEqual(this.licIPAddress, this.myIPAddress);
	}
	public boolean isIPAddressUnrestricted() {

		if (licIPAddress == null) { return false; }

		return licIPAddress.equals(unrestrictedIPAddress);
	}
	private boolean areIPAdressesComponentWiseEqual(final String ip1, final String ip2) {

		String[] comp1 = ip1.split("\\.");
		String[] comp2 = ip2.split("\\.");
		if (comp1.length != comp2.length) {
			return false;
		}

		for (int i=0; i<comp1.length; i++) {
			if( !comp1[i].equals("*") && !comp2[i].equals("*") && !comp1[i].equals(comp2[i])) {
				return false;
			}
		}

		return true;

	}
	public boolean isPortNoOK() {

		// a license file without PORT only allows the default HTTP port
		if (this.licPortNo == null) {
			return defaultPortNo.equals(this.myPortNoHttp);
		}
		// When HTTP is allowed, the license port is checked against the HTTP port, otherwise
		// against the SMTP port; PORT 0 is handled by isPortNoUnrestricted instead.
		if (this.isHttpModeAllowed()) {
			return this.licPortNo.equals(this.myPortNoHttp);
		}
		
		return this.licPortNo.equals(this.myPortNoSmtp); 
	}
	public boolean isPortNoUnrestricted() {

		if (this.licPortNo == null) { return false; }

		return this.licPortNo.equals(unrestrictedPortNo);
	}

	public boolean isTimeLimitOK() {

		if (this.licTimeLimit == null) { return false; }

		// Text comparison works as date comparison because both sides are eight-digit yyyyMMdd
		// strings; a limit equal to today still passes, so the limit day itself is the last valid
		// day.
		return this.licTimeLimit.compareTo(this.today) >= 0;
	}
	public boolean isTimeLimitUnrestricted() {

		if (this.licTimeLimit == null) { return false; }

		return this.licTimeLimit.equals(unrestrictedTimeLimit);
	}
	public boolean isPartnersUnrestricted() {

		if (this.licPartners == null) { return false; }

		return this.licPartners.equals(unrestrictedPartners);
	}
	public boolean isHttpModeAllowed() {

		// Only the exact text "1" enables a mode; any other value, such as "true" or "yes",
		// disables it.
		return this.licHttp.equals("1");
	}
	public boolean isSmtpModeAllowed() {

		return this.licSmtp.equals("1");
	}

	public LicenseManager () {
		this(true);
	}

	/**
	 * With init false nothing is captured: today stays null and the address and ports keep their
	 * placeholder values.
	 */
	public LicenseManager (boolean init) {

		if (init) {
			// assumption: no checks on IP changeability performed
			today = this.genCurrentDate();
			myIPAddress = TcpMisc.getLocalIpAddress().getRealAddress();
			myPortNoHttp = PropertyReader.getConnHttpPort();
			myPortNoSmtp = PropertyReader.getConnSmtpPort();
		}
	}

	// public methods
	
	public void readLicense (String filename) {

		// A missing file is ignored and leaves every field unset, so isLicenseOK then returns
		// false because licIPAddress is null.
		try {

			this.readLicense(new FileReader(filename));

		}
		catch (FileNotFoundException fnf) {
			// simple no-op!
		}

	}
	public void readLicense (Reader licReader) {

		// Closing the BufferedReader also closes the caller's Reader. Every failure is swallowed
		// by the final catch and leaves the fields as far as they were read, including empty
		// input, where readLine returns null and the equals call throws.
		try (BufferedReader in = new BufferedReader(licReader)) {

			// first line must be beginLic

			String firstLine = in.readLine();

			if (!firstLine.equals(beginLic)) { return; } // simple no-op!

			// collect lines until endLic

			String line;

			ByteArrayOutputStream tmp = new ByteArrayOutputStream();

			while (true) {

				line = in.readLine();

				if (line == null || line.equals(endLic)) { break; }
				// Line breaks are dropped, so the base64 lines are rejoined into one block; if no
				// END line comes, collecting stops at end of input.
				tmp.write(line.getBytes());
			}

			// set flag

			this.licFileHasBeenRead = true;

			// base64 decode
			byte[] binary = Encoding.base64Decode(tmp.toByteArray());

			// decrypt (the content is encrypted twice)
			SymCipher sc = new SymCipher();
			// If decrypt returns null at either pass, the read ends quietly and the fields stay
			// untouched.
			byte[] result = sc.decrypt(binary);
			if (result == null) { return; }

			result = sc.decrypt(result);
			if (result == null) { return; }

			BufferedReader licIn = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(result)));

			while (true) {

				String licLine = licIn.readLine();
				if (licLine == null) { break; }
				this.readLicenseLine (licLine);
			}

			// derive the edition from the license type

			connectVersion = true;
			// The flags are reset before they are derived, so a second read replaces the result of
			// the first.
			clusterEdition = false;

			if (this.licLicenseType != null) {

				connectVersion = false;

				if (this.licLicenseType.equals(clusterEditionLicense)) {
					clusterEdition = true;
				}

			}
		} catch (Exception e) {
			// simple no-op!
		}

	}

	// private methods
	
	private void readLicenseLine (final String line) {

		// Splits on a colon plus any following whitespace. A line without a colon, or with a
		// second colon such as "COM: a: b", does not give exactly two parts and is ignored. So is
		// "COM:", because split drops trailing empty strings.
		String[] parts = line.split(":\\s*");

		if (parts.length != 2) {
			return;
		}

		// A repeated token overwrites the earlier value; an unknown token falls through every
		// check and is dropped.
		String token = parts[0];
		String value = parts[1];

		if (token.equalsIgnoreCase(tokenIp)) {
			this.licIPAddress = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenPort)) {
			this.licPortNo = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenHttp)) {
			this.licHttp = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenSmtp)) {
			this.licSmtp = value;
			return;
		}	
		if (token.equalsIgnoreCase(tokenLic)) {
			this.licLicenseType = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenCom)) {
			this.licCompanyName = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenLimit)) {
			this.licTimeLimit = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenPartners)) {
			this.licPartners = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenMyAlias)) {
			this.licCertMyAlias = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenCcAlias)) {
			this.licCertCcAlias = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenCcPid)) {
			this.licPartnerCcPid = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenProviderMode)) {
			this.licProviderMode = value;
			return;
		}
		if (token.equalsIgnoreCase(tokenMcl)) {
			this.licMayCreateLicenses = value;
			return;
		}

	}
	/**
	 * The written lines depend on licLicenseType. With a type, HTTP, SMTP, LIC and COM are
	 * written; without one, the alias, CC-PID and provider-mode lines are written. IP, PORT, LIMIT
	 * and PAR are always written, and a null field appears as the text "null".
	 */
	public void writeLicense (OutputStream out) throws Exception {
		
		// encrypt -> base64 encode -> write to out
		SymCipher sc = new SymCipher();
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();

		// The writer has to be closed by the try block before tmp is read, otherwise characters
		// still buffered in the writer would be missing from the encrypted content.
		try (
		OutputStreamWriter buf = new OutputStreamWriter(tmp); )
		{
			buf.write("IP: " + this.licIPAddress + "\r\n");
			buf.write("PORT: " + this.licPortNo + "\r\n");
			if (StringUtils.isNotBlank(this.licLicenseType)) {
				buf.write("HTTP: " + this.licHttp + "\r\n");
				buf.write("SMTP: " + this.licSmtp + "\r\n");
			}
			if (StringUtils.isNotBlank(this.licLicenseType)) {
				buf.write("LIC: " + this.licLicenseType + "\r\n");
				buf.write("COM: " + this.licCompanyName + "\r\n");
			}
			buf.write("LIMIT: " + this.licTimeLimit + "\r\n");
			buf.write("PAR: " + this.licPartners + "\r\n");
			if (StringUtils.isBlank(this.licLicenseType)) {
				buf.write("MYALIAS: " + this.licCertMyAlias + "\r\n");
				buf.write("CCALIAS: " + this.getLicCertCcAlias() + "\r\n");
				buf.write("CC-PID: " + this.getLicPartnerCcPid() + "\r\n");
				buf.write("PROVIDER-MODE: " + this.getLicProviderMode() + "\r\n");
			}
		}

		byte[] content = tmp.toByteArray();

		// The two encryption passes mirror the two decryption passes in readLicense.
		byte[] result = sc.encrypt(content);

		// encrypted twice
		result = sc.encrypt(result);
		
		// The layout is what readLicense expects: the begin marker on the very first line, then
		// the base64 body, then the end marker.
		out.write(beginLic.getBytes());	
		out.write("\r\n".getBytes());	
		out.write(Encoding.base64Encode(result));	
		out.write(endLic.getBytes());	
		out.write("\r\n".getBytes());

	}
	private String genCurrentDate () {

		return licDateToString (new GregorianCalendar());
	}
	/**
	 * Parses the first eight characters as yyyyMMdd. Shorter input throws
	 * StringIndexOutOfBoundsException and non-digits throw NumberFormatException. The month is
	 * shifted to Calendar's zero-based months, so month 03 becomes 2.
	 */
	public static GregorianCalendar licStringToDate (String d) {

		if (d == null) { return null; }

		int year = Integer.parseInt(d.substring(0, 4));
		int month = Integer.parseInt(d.substring(4, 6));
		int day = Integer.parseInt(d.substring(6, 8));

		@SuppressWarnings("MagicConstant")
		GregorianCalendar cal = new GregorianCalendar(year, month - 1, day);
		return cal;
	}
	/**
	 * Inverse of licStringToDate: the year is written as is, and the month plus one and the day
	 * are each padded to two digits. For example, month field 0 and day 5 give the suffix 0105.
	 */
	public static String licDateToString (GregorianCalendar cal) {

		if (cal == null) { return null; }

		DecimalFormat df = new DecimalFormat("00");

		@SuppressWarnings("MagicConstant")
		String strDate = "" + (cal.get(Calendar.YEAR)) + (df.format(cal.get(Calendar.MONTH) + 1)) + df.format(cal.get(Calendar.DATE));

		return strDate;
	}

	// exceptions

	public static class LicenseViolationException extends Exception  {

		public LicenseViolationException (String s) {

			super(s);
		}
		
	}

}
