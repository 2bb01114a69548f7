package de.ei.eas2.gui.c2r.cert;

import de.ei.eas2.db.As2Cert;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.CopyResult;
import de.ei.eas2.gui.y.YStateHoldingLabel;

import java.io.IOException;

/**
 * handles certificate copy to target end point
 * prerequisite: configuration session is present
 *
 */
public class CertificateCopyHandler {
	private ConnectionFactory.ConfigurationSession cfgSession;
	private YStateHoldingLabel stateLabel;
	
	public CertificateCopyHandler(ConnectionFactory.ConfigurationSession cfgSession, YStateHoldingLabel stateLabel) {
		super();
		this.cfgSession = cfgSession;
		this.stateLabel = stateLabel;
	}
	
	/**
	 * copy certificate to remote; use state details from stateLabel in constructor
	 * @return result of copy operation
	 */
	public CopyResult copyCertToRemote() {
		// Checked only when assertions are enabled; otherwise a null session reaches
		// addCertificateToRemote.
		assert(cfgSession != null) : "no configuration session present - check constructor call!";

		CopyResult res = new CopyResult();
		try {
			// The label must hold a CertificateCheckResult from the certificate check; any other
			// details type throws ClassCastException, which is not caught here.
			CertificateCheckResult checkResult = (CertificateCheckResult)stateLabel.getStateDetails();
			As2Cert localCert = checkResult.getLocalCert();
			// Only IOException becomes part of the result; other exceptions reach the caller.
			res.setMessageFromRemote(ClientServerIO.addCertificateToRemote(cfgSession, localCert));
		} catch (IOException e) {
			res.setException(e);
		}
		return res;
	}
	
}
