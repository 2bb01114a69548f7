package de.ei.eas2.gui.c2r.cert;

import de.ei.eas2.db.As2Cert;
import de.ei.eas2.gui.c2r.TestResult;

/**
 * Result of a certificate check; either certificate may be null, and every getter below returns
 * null in that case instead of failing.
 */
public class CertificateCheckResult extends TestResult {
	
	public enum CertificateCheckStatus {
		NotApplicable,
		FoundOnRemote,
		NotFoundOnRemote,
		FoundOnRemoteByAliasButSerialDiffers,
		FoundOnRemoteBySerialButAliasDiffers;
	};
	/**
	 * Null until set; NotApplicable is a separate value, not the unset state.
	 */
	private CertificateCheckStatus checkStatus;


	private As2Cert localCert;
	
	private As2Cert remoteCert;

	
	
	public void setCheckStatus(CertificateCheckStatus checkStatus) {
		this.checkStatus = checkStatus;
	}

	public void setLocalCert(As2Cert localCert) {
		this.localCert = localCert;
	}

	public void setRemoteCert(As2Cert remoteCert) {
		this.remoteCert = remoteCert;
	}


	public CertificateCheckStatus getCheckStatus() {
		return checkStatus;
	}


	/**
	 * @return Alias of local certificate, when this certificate is present
	 */
	public String getLocalAlias() {
		if (localCert != null) {
			return localCert.getAlias();
		} else {
			return null;
		}
	}

	/**
	 * @return Serial of local certificate as hexadecimal string, when this certificate is present
	 */
	public String getLocalSerial() {
		if (localCert != null) {
			// Assumes getCert() is non-null whenever the As2Cert itself is present.
			return localCert.getCert().getSerialAsHex();
		} else {
			return null;
		}
	}

	
	public As2Cert getLocalCert() {
		return localCert;
	}
	
	/**
	 * @return Alias of remote certificate, when this certificate is present
	 */
	public String getRemoteAlias() {
		if (remoteCert != null) {
			return remoteCert.getAlias();
		} else {
			return null;
		}
	}

	/**
	 * @return Serial of remote certificate as hexadecimal string, when this certificate is present
	 */
	public String getRemoteSerial() {
		if (remoteCert != null) {
			// Same assumption as for the local certificate.
			return remoteCert.getCert().getSerialAsHex();
		} else {
			return null;
		}
	}
	public As2Cert getRemoteCert() {
		return remoteCert;
	}
	
	
}
