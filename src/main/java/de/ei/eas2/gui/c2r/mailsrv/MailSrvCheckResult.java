package de.ei.eas2.gui.c2r.mailsrv;

import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.c2r.TestResult;

/**
 * Test result holder for mail server compatibility tests of the copy option
 * to a remote EAS2 server.
 */
public class MailSrvCheckResult extends TestResult {
	
// ///////////////////////////////////////////////////////////////////////////
// Selected attributes
	
	// the computed compatibility of local server to remote server
	private MailSrvCheckStatus	checkStatus					= null;
	
	// ... the input - local mail server to be copied to the remote server
	private MailSrv				localMailSrv			= null;
	// ... the second input - remote mail server, received from remote server
	private MailSrv				remoteMailSrv			= null;
	
// ///////////////////////////////////////////////////////////////////////////

	/** The possible status results of a mail server compatibility check
	 * <ul>
	 * <li>MailSrvCheckStatus.NotApplicable: The status of the MailSrvCheckResult is not applicable in this communication scenario.
	 * <li>MailSrvCheckStatus.FoundOnRemote: The supplied MailSrv object was compared to the remote MailSrv object by SID and matches.
	 * <li>MailSrvCheckStatus.FoundOnRemoteBySidButHostDiffers: The supplied MailSrv object was found on the remote server by SID,
	 *     but the hosts of the local and remote mail server don't match.
	 * <li>MailSrvCheckStatus.FoundOnRemoteByHostButSidDiffers: The remote server has a mail server object with the same host, but a different SID.
	 * <li>MailSrvCheckStatus.NotFoundOnRemote: The supplied MailSrv object was not found on the remote EAS server.
	 * </ul>
	 */
	public enum MailSrvCheckStatus {
		/** The status of the MailSrvCheckResult is not applicable in this communication scenario. */
		NotApplicable,
		/** The supplied MailSrv object was compared to the remote MailSrv object by SID and matches. */
		FoundOnRemote,
		/** The supplied MailSrv object was not found on the remote EAS server. */
		NotFoundOnRemote,
		/** The supplied MailSrv object was found on the remote server by SID, but the host differs. */
		FoundOnRemoteBySidButHostDiffers,
		/** The remote server has a mail server object with the same host, but a different SID. */
		FoundOnRemoteByHostButSidDiffers
	}	
	
// ///////////////////////////////////////////////////////////////////////////

	/** Sets the check status of the MailSrvCheckResult. */
	public void setCheckStatus(MailSrvCheckStatus checkStatus) {
		// Stays null until a check sets it, so readers must allow for a missing status.
		this.checkStatus = checkStatus;
	}
	
	/** Sets the supplied (!) local MailSrv object, i.e. the mail server read from the local EAS server. */
	public void setLocalMailSrv(MailSrv localMailSrv) {
		this.localMailSrv = localMailSrv;
	}

	/** Sets the remote MailSrv object, i.e. the mail server read from the remote EAS server. */
	public void setRemoteMailSrv(MailSrv remoteMailSrv) {
		this.remoteMailSrv = remoteMailSrv;
	}

	/** Gets the check status of the MailSrvCheckResult. */
	public MailSrvCheckStatus getCheckStatus() {
		return checkStatus;
	}

	/** Gets the local server id. */
	public String getLocalServerId() {
		// Null-safe: returns null when no local mail server was supplied, rather than throwing.
		if (localMailSrv != null) {
			return localMailSrv.getSid();
		}
		return null;
	}
	
	/** Gets the host of the local mail server. */
	public String getLocalServerHost() {
		if (localMailSrv != null) {
			return localMailSrv.getHost();
		}
		return null;
	}
	
	/** Gets the (supplied) local mail server. */
	public MailSrv getLocalMailSrv() {
		return localMailSrv;
	}
	
	/** Gets the remote server id. */
	public String getRemoteServerId() {
		// Null when nothing matched on the remote side, such as for NotFoundOnRemote.
		if (remoteMailSrv != null) {
			return remoteMailSrv.getSid();
		}
		return null;
	}
	
	/** Gets the remote server host. */
	public String getRemoteServerHost() {
		// Null when no remote mail server was set.
		if (remoteMailSrv != null) {
			return remoteMailSrv.getHost();
		}
		return null;
	}
	
	/** Gets the remote mail server. */
	public MailSrv getRemoteMailSrv() {
		return remoteMailSrv;
	}
	
}
