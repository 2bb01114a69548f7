/*
 * Holds display data for one stored certificate (alias, subject, issuer, serial, validity strings
 * and status flags) and stores it as one tab-separated line. dumpObject writes the fields in a
 * fixed order ending with "."; loadObject reads them back in the same order from an offset, so the
 * two must change together. Ordering and toString use the alias only.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.db.DbObject;

import java.math.BigInteger;

public class Eas2Cert extends DbObject {
	private String alias;
	private String subject;
	private String issuer;
	private String serial;
	private String notBefore; // valid from
	private String notAfter; // valid till
	private boolean expired;
	private boolean nearlyExpired;
	private boolean notYetValid;
	// not persisted:
	private boolean duplicate;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * Newlines become <br> and carriage returns are dropped, so the value stays on one
	 * tab-separated line and still shows line breaks in HTML.
	 */
	public void setSubject(String subject) {
		this.subject = subject.replace("\n", "<br>").replace("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer.replace("\n", "<br>").replace("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public String getSerial() {
		return serial;
	}

	/**
	 * The serial is stored as decimal text; e.g. "255" gives "ff". Non-decimal text throws
	 * NumberFormatException.
	 */
	public String getSerialAsHex() {
		return new BigInteger(serial).toString(16);
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(String notBefore) {
		this.notBefore = notBefore;
	}

	public String getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(String notAfter) {
		this.notAfter = notAfter;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public boolean isNearlyExpired() {
		return nearlyExpired;
	}

	public void setNearlyExpired(boolean nearlyExpired) {
		this.nearlyExpired = nearlyExpired;
	}

	public boolean isNotYetValid() {
		return notYetValid;
	}

	public void setNotYetValid(boolean notYetValid) {
		this.notYetValid = notYetValid;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	@Override
	public String dumpObject() {
		// Null fields are written as the text "null" and come back as that string. The trailing
		// "." is never read back by loadObject.
		return alias + '\t' + subject + '\t' + issuer + '\t' + serial + '\t'
				+ notBefore + '\t' + notAfter + '\t' + expired + '\t' + nearlyExpired + '\t' + notYetValid + '\t' + '.';
	}

	@Override
	public void loadObject(String o) throws LoadObjectException {
		loadObject(o, 0);
	}

	/**
	 * delta skips leading columns; e.g. delta 2 reads the alias from fields[2]. A missing column
	 * raises LoadObjectException, and any flag text other than "true" (case-insensitive) loads as
	 * false.
	 */
	public void loadObject(String o, int delta) throws LoadObjectException {
		String[] fields = o.split("\t"); //$NON-NLS-1$
		try {
			int i = 0;
			alias = fields[delta + i++];
			subject = fields[delta + i++];
			issuer = fields[delta + i++];
			serial = fields[delta + i++];
			notBefore = fields[delta + i++];
			notAfter = fields[delta + i++];
			expired = Boolean.valueOf(fields[delta + i++]);
			nearlyExpired = Boolean.valueOf(fields[delta + i++]);
			notYetValid = Boolean.valueOf(fields[delta + i++]);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new LoadObjectException(e);
		}
	}

	@Override
	public int compareTo(DbObject o) {
		// Assumes the other object is an Eas2Cert and that both aliases are non-null.
		Eas2Cert other = (Eas2Cert) o;
		return this.alias.compareTo(other.alias);
	}

	@Override
	public String toString() {
		return alias;
	}
}
