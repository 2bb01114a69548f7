/*
 * Builds sysprofile.zip, a support archive, in the process working directory.
 * collectAndSaveSystemInformation opens the archive and writes two folder entries. It then copies
 * three configuration files into files/ when they exist and adds three generated text reports
 * under reports/: license data, sorted JVM system properties and software versions. Every helper
 * writes through the shared zip field, so they only work between its creation and its close in
 * that one method. Each report is first printed into a byte buffer and then copied into the
 * archive like a file.
 */
package de.ei.eas2.common;

import de.ei.eas2.config.ConfigDispatcher;
import de.ei.eas2.db.Database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Gather system profile information (environment, config, license info) for
 * error analysis and support. The gathered information may contain sensitive
 * data, like user names, company name, directory info.
 */
public class SystemProfiler {

	private static final String filesFolder = "files/"; //$NON-NLS-1$
	private static final String reportsFolder = "reports/"; //$NON-NLS-1$
	/**
	 * Set only inside collectAndSaveSystemInformation; every addZipEntry call writes the next
	 * entry into it.
	 */
	private ZipOutputStream zip;

	public void collectAndSaveSystemInformation(final LicenseManager lm) throws IOException {
		// Relative name, so the archive lands in the working directory and replaces any existing
		// file of that name.
		this.zip = new ZipOutputStream(new FileOutputStream("sysprofile.zip")); //$NON-NLS-1$
		// Entry names ending in "/" are folder entries; each putNextEntry also closes the entry
		// still open before it.
		zip.putNextEntry(new ZipEntry(filesFolder));
		zip.putNextEntry(new ZipEntry(reportsFolder));
		addZipEntry("EAS2.properties"); //$NON-NLS-1$
		addZipEntry("log4j.properties"); //$NON-NLS-1$
		addZipEntry("eas2.lic"); //$NON-NLS-1$
		addLicenseInformation(lm);
		addSystemProperties();
		addSoftwareVersion();
		// Closing writes the archive's central directory; the file is not a readable ZIP until
		// this runs.
		zip.close();
	}

	/**
	 * The name is resolved against the working directory and stored under files/. A missing file
	 * is skipped, but other I/O errors propagate.
	 */
	private void addZipEntry(final String filename) throws IOException {
		try {
			addZipEntry(filesFolder + filename, new FileInputStream(filename));
		} catch (final FileNotFoundException e) {
			// optional file - simply ignore
		}
	}

	/**
	 * Copies the stream in 1 KB chunks into a new entry and closes the input afterwards, so
	 * callers hand the stream over to this method.
	 */
	private void addZipEntry(final String name, final InputStream in) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		final byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			zip.write(buffer, 0, len);
		}
		zip.closeEntry();
		in.close();
	}

	private void addLicenseInformation(final LicenseManager lm) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the writer at the end of this block flushes its buffered text into out; calling
		// toByteArray before that could yield missing text.
		try (final PrintWriter pw = new PrintWriter(out)) {
			pw.println("License Information"); //$NON-NLS-1$
			pw.println("-------------------"); //$NON-NLS-1$
			// Details are printed only when the license file was read; otherwise the report holds
			// the header and a single note.
			if (lm.hasLicFileBeenRead() == true) {
				pw.println("   IP   : " + lm.getLicIPAddress()); //$NON-NLS-1$
				pw.println("   PORT : " + lm.getLicPortNo()); //$NON-NLS-1$
				pw.println("   HTTP : " + lm.getLicHttp()); //$NON-NLS-1$
				pw.println("   SMTP : " + lm.getLicSmtp()); //$NON-NLS-1$
				pw.println("   LIC  : " + lm.getLicLicenseType()); //$NON-NLS-1$
				pw.println("   COM  : " + lm.getLicCompanyName()); //$NON-NLS-1$
				pw.println("   LIMIT: " + lm.getLicTimeLimit()); //$NON-NLS-1$
				pw.println("   PAR  : " + lm.getLicPartners()); //$NON-NLS-1$
				pw.println("   MY IP: " + lm.getMyIPAddress()); //$NON-NLS-1$
				if (lm.isLicenseOK() == true) {
					pw.println("   license is OK"); //$NON-NLS-1$
				} else {
					pw.println("   license is NOT VALID"); //$NON-NLS-1$
				}
			} else {
				pw.println("no license file found or license could not be read"); //$NON-NLS-1$
			}
		}
		addZipEntry(reportsFolder + "license_information.txt", new ByteArrayInputStream(out.toByteArray())); //$NON-NLS-1$
	}

	private void addSystemProperties() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (final PrintWriter pw = new PrintWriter(out)) {
			final ArrayList<String> sortedKeys = new ArrayList<>();
			final Properties props = System.getProperties();
			// Keys are cast to String and sorted so the report lists properties alphabetically; a
			// non-String key would throw ClassCastException.
			for (final Object o : props.keySet()) {
				sortedKeys.add((String) o);
			}
			Collections.sort(sortedKeys);
			for (final String s : sortedKeys) {
				pw.println(s + " = " + props.get(s)); //$NON-NLS-1$
			}
		}
		addZipEntry(reportsFolder + "java_system_properties.txt", new ByteArrayInputStream(out.toByteArray())); //$NON-NLS-1$
	}

	private void addSoftwareVersion() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (final PrintWriter pw = new PrintWriter(out)) {
			pw.println("e-AS2 version:        " + Constants.APP_VERSION); //$NON-NLS-1$
			pw.println("e-AS2 revision:       " + Constants.APP_REVISION); //$NON-NLS-1$
			// The protocol and schema versions come from static getters on the configuration
			// dispatcher and the database classes.
			pw.println("C/S protocol version: " + ConfigDispatcher.getProtocolVersion()); //$NON-NLS-1$
			pw.println("DB schema version:    " + Database.getSchemaVersion()); //$NON-NLS-1$
		}
		addZipEntry(reportsFolder + "software_versions.txt", new ByteArrayInputStream(out.toByteArray())); //$NON-NLS-1$
	}
}
