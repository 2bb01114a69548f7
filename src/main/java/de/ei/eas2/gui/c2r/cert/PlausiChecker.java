package de.ei.eas2.gui.c2r.cert;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RestartableThread;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject.LoadObjectException;
import de.ei.eas2.gui.ConnectionFactory.ConfigurationSession;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.ConnectionChecker;
import de.ei.eas2.gui.c2r.TestCategory;
import de.ei.eas2.gui.c2r.TestResult;
import de.ei.eas2.gui.c2r.cert.CertificateCheckResult.CertificateCheckStatus;
import de.ei.eas2.object.EAS2Srv;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.BiConsumer;

/**
 * The class holding the plausibility checks for certificates to be copied to a remote server.
 */
public class PlausiChecker extends RestartableThread {
	
// ///////////////////////////////////////////////////////////////////////////
// Selected attributes
	
	private static final MessageFactory 		msg 			= new MessageFactory( PropertyReader.getEas2Language() );
	
	private EAS2Srv 							remoteServer 	= null;
	private ConfigurationSession				cfgSession		= null;
	/**
	 * Keyed by alias; if two remote certificates share an alias, the one listed later replaces the
	 * earlier one.
	 */
	private HashMap<String, As2Cert>			remoteCertsByAlias		= new HashMap<>();
    /**
     * Keyed by the hex form of the serial, so lookups must use the same hex form as the local
     * serial.
     */
    private HashMap<String, As2Cert>			remoteCertsBySerial		= new HashMap<>();
	private boolean								ignoreCertError	= false;
	private As2Cert								localCert 		= null;
	
	// callbacks into the GUI
    private static Runnable							 		resetState			= null;
    /**
     * Called on every exit of run(), so it must be registered before the thread starts or run()
     * fails with a NullPointerException.
     */
    private static BiConsumer<Boolean, Exception>			allDone				= null;
	private static BiConsumer<TestCategory, TestResult> 	updateTestState = null;
	
// ///////////////////////////////////////////////////////////////////////////
	
	PlausiChecker(EAS2Srv remoteServer, As2Cert localCert) {
		this.remoteServer = remoteServer;
		this.localCert = localCert;
	}
	
// ///////////////////////////////////////////////////////////////////////////
	
	/** Sets the call back for resetting the state of all tests.
     *  @param 	resetStateAction Parameterless Runnable.
	*/
    static void registerResetStateAction(Runnable resetStateAction) {
    	resetState = resetStateAction;
    }
    
    /** Sets the call for telling the GUI that all checks are done. */
	static void registerAllDoneCallback(BiConsumer<Boolean, Exception> allChecksDone) {
		allDone = allChecksDone;

	}
	
	/** Sets the callback into the GUI to update test results. */
    static void registerUpdateTestStateCallback(BiConsumer<TestCategory, TestResult> updateState) {
    	updateTestState = updateState;
        // The connection check reports through the same callback, so connection and certificate
        // results reach one GUI handler.
        ConnectionChecker.registerUpdateTestStateCallback(updateState);
    }
	
	/** Sets whether an error in a certificate for transmission should be ignored. */
    void setIgnoreCertError(boolean value) {
		ignoreCertError = value;
	}
    
	/** Gets the configuration session for the selected server - mainly used for transmission of data afterwards, elsewhere null. */
    ConfigurationSession getConfigurationSession() {
    	return cfgSession;
    }
	
// ///////////////////////////////////////////////////////////////////////////
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// First step: Reset any previous plausi check result
		if (resetState != null) resetState.run();
		
		// Next step: check connection of this instance to the remote EAS2 server
		cfgSession = ConnectionChecker.checkServerConnect(remoteServer);
		// A null session means the server could not be reached; the reason has already been shown
		// by the connection check, so no exception is passed on.
		if (cfgSession == null) {
			allDone.accept(Boolean.FALSE, null);
			return;
		}
		
		// Next step: access list of certificates on remote server and cache them in memory
		try {
			// Both maps are filled during this run and never cleared, so one instance is meant for
			// one check.
			As2Cert[] remoteCerts = ClientServerIO.getCertificateList(cfgSession);
			
			// fill HashMaps as caches for the next steps
			for (As2Cert cert : remoteCerts) {
				remoteCertsByAlias.put(cert.getAlias(), cert);
			}
			for (As2Cert cert : remoteCerts) {
				// Assumes every remote certificate carries a loaded certificate; a null here ends
				// the thread rather than reaching allDone.
				remoteCertsBySerial.put(cert.getCert().getSerialAsHex(), cert);
			}
		}
		catch (IOException | LoadObjectException e) {
			// The exception goes to the GUI so it can show it; the certificate check is skipped.
			allDone.accept(Boolean.FALSE, e);
			return;
		}
		
		// Next step: check certificate
		boolean certificateCheckOK = handleCertificateCheck();
		// A failed check is already reported through updateTestState, so no exception travels with
		// the FALSE flag.
		if (!certificateCheckOK) {
			allDone.accept(Boolean.FALSE, null);
			return;
		}
		
		// last step
		allDone.accept(Boolean.TRUE, null);
	}
	
// ///////////////////////////////////////////////////////////////////////////

	/**
	 * This is the plausibility check before a certificate is transferred.
	 * Handles what happens, if the given 'cert' does exist on the receiving end, either by serial or by alias:
	 * E.g. certificate with alias "xyz" and serial "4711" does exist on remote and is requested by 'cert.' to be transferred.
	 *  - if ignoreCertError is true:
	 *    We are in an "Ignore Errors" mode, go to next page by "...result.setOk(true)"
	 *  - if ignoreCertError is false: 
	 *    - If equal serial and alias, it's the same certificate -
	 *      return and do not set CertificateCheckResult.setOK(TRUE) => message "A certificate with alias 'xyz' and serial '4711' does already exist on this server."
	 *    - If matching alias but foreign serial => return and do not set CertificateCheckResult.setOK(TRUE)) => message "A certificate with alias 'xyz', but a different serial '4711' does already exist on this server and must be removed first before adding an object of the same name."
	 *    - If matching serial but foreign alias => return and do not set CertificateCheckResult.setOK(TRUE) => message "This certificate with serial '4711' does already exist on this server, but with alias 'abc'."
	 * @return <code>true</code>: plausi check successful or to be ignored because of CertificateCheckResult.setOK(TRUE),
	 * <code>false</code>: plausi check failed and must be manually handled in GUI
	 */
	private boolean handleCertificateCheck() {
		// result of this check, reported to the GUI in any case
		CertificateCheckResult 	res = new CertificateCheckResult();
		// Set before the early return, so the GUI result always names the local certificate, even
		// when the check is ignored.
		res.setLocalCert(localCert);
		
		try {
			// No certificate to copy, or errors are ignored: the check passes without looking at
			// the remote maps.
			if ((localCert == null) || ignoreCertError) {
				res.setOk(true);
				return true;
			}
			
			// check for same certificate alias on remote server
			As2Cert remoteCertByAlias = remoteCertsByAlias.get(res.getLocalAlias());
			// The alias is checked first: an alias hit decides the outcome even when a different
			// certificate has the same serial.
			if (remoteCertByAlias == null) {
				// certificate alias doesn't exist on remote server ...
				
				// check for same certificate serial# on remote server
				As2Cert remoteCertBySerial = remoteCertsBySerial.get(res.getLocalSerial());
				if (remoteCertBySerial == null) {
					// certificate serial# does not exist on remote server ... this is why we are here
					res.setCheckStatus(CertificateCheckStatus.NotFoundOnRemote);
					res.setOk(true);
					return true;
				}
				
				// certificate serial# does exist on remote server ... 
				res.setRemoteCert(remoteCertBySerial);
				// ... but found by serial#, not by alias
				res.setCheckStatus(CertificateCheckStatus.FoundOnRemoteBySerialButAliasDiffers);
				// The text shows the remote alias and serial, so the user can see which remote
				// entry is in the way.
				res.setErrorMessage(
						msg.getString("Gui.DialogCopy2Remote.MsgCertExistsAliasDiffers") + ": " + 	// alias on remote server differs from local alias
								res.getRemoteAlias() + " / " + res.getRemoteSerial());
				res.setOk(false);
				return false;
			}
			
			// certificate alias already exists on remote server ...
			res.setRemoteCert(remoteCertByAlias);
			// ... but has foreign serial# 
			if (!res.getLocalSerial().equals(res.getRemoteSerial())) {
				res.setCheckStatus(CertificateCheckStatus.FoundOnRemoteByAliasButSerialDiffers);
				res.setErrorMessage(
						msg.getString("Gui.DialogCopy2Remote.MsgCertExistsSerialDiffers") + ": " + 	// serial# on remote server differs from local serial#
								res.getRemoteAlias() + " / " + res.getRemoteSerial());
				res.setOk(false);
				return false;
			}
			
			// certificate alias already exists on remote server and serial is equal
			res.setCheckStatus(CertificateCheckStatus.FoundOnRemote);
			res.setErrorMessage(
					msg.getString("Gui.DialogCopy2Remote.MsgCertExists") + ": " + 	// combination of serial# and alias already exists on remote server
							res.getRemoteAlias() + " / " + res.getRemoteSerial());
			res.setOk(false);
			return false;
		}
		finally {
			// Runs on every return path, including the ignore case, so the GUI always gets one
			// certificate result per run.
			updateTestState.accept(TestCategory.Certificate, res);
		}
	}
}
