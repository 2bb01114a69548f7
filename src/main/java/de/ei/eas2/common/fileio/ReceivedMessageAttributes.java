/*
 * Carries the partner, transaction, signer certificate and MDN flag of a received message.
 * MessageSaver reads these fields directly when choosing paths and writing attribute lines.
 */
package de.ei.eas2.common.fileio;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

public class ReceivedMessageAttributes {
	// Partner, transaction, signer certificate information and whether an MDN
	// is to be sent for the received message
	protected Partner partner;
	protected Transaction transaction;
	protected String signCertSerialNumber;
	protected String signCertAlias;
	/**
	 * Left false unless set, which yields MDN_REQUEST [false] in the attribute file.
	 */
	protected boolean sendMDN = false;

	public Partner getPartner() {
		return partner;
	}

	public void setPartner(Partner partner) {
		this.partner = partner;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public void setSignCertSerialNumber(String signCertSerialNumber) {
		this.signCertSerialNumber = signCertSerialNumber;
	}

	public void setSignCertAlias(String signCertAlias) {
		this.signCertAlias = signCertAlias;
	}

	public void setSendMDN(boolean sendMDN) {
		this.sendMDN = sendMDN;
	}
}
