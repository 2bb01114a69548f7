package de.ei.eas2.gui.c2r.mailsrv;

import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.ConnectionFactory.ConfigurationSession;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.c2r.CopyResult;
import de.ei.eas2.gui.y.YStateHoldingLabel;

import java.io.IOException;

/**
 * The guy to handle and finally copy a mail server to a remote EAS2 server.
 * Covers the add of the mailsrv object.
 */
public class MailSrvCopyHandler {
	
// ///////////////////////////////////////////////////////////////////////////
// Selected attributes

	// to be supplied by DialogCopy2Remote => session to the remote server
	private ConfigurationSession	cfgSession		= null;
	
	// to be supplied by DialogCopy2Remote => holds the check result including the local mail server
	private YStateHoldingLabel		stateLabel		= null;
	
// ///////////////////////////////////////////////////////////////////////////
	
	/** The constructor of the MailSrvCopyHandler
	 * @param cfgSession The configuration session of the DialogCopy2Remote MailSrv copy dialog.
	 * @param stateLabel The YStateHoldingLabel from DialogCopy2Remote, containing the mail server check result.
	 */
	public MailSrvCopyHandler(ConfigurationSession cfgSession, YStateHoldingLabel stateLabel) {
		this.cfgSession = cfgSession;
		this.stateLabel = stateLabel;
	}
	
/////////////////////////////////////////////////////////////////////////////
	
	/** Copies the mail server to a remote EAS2 server.
	 * @return An organised collection of results from different copy steps.
	 */
	public CopyResult copyMailSrvToRemote() {
		// Only checked with assertions enabled; without them a null session goes on to the add
		// call.
		assert cfgSession != null : "no configuration session present - check constructor call!";
		
		CopyResult res = new CopyResult();

		// get the MailSrvCheckResult from the holding object
		try {
			// ***** "add" section *****
			MailSrvCheckResult checkResult = (MailSrvCheckResult)stateLabel.getStateDetails();
			
			// retrieve the (supplied!) local mail server
			MailSrv localMailSrv = checkResult.getLocalMailSrv();
			
			// all right, now copy the local mail server to the remote EAS2 server.
			res.setMessageFromRemote(ClientServerIO.addMailSrvToRemote(cfgSession, localMailSrv) );
		}
		catch (IOException e) {
			// An I/O error is recorded in the result instead of thrown, so the results dialog can
			// still be shown.
			res.setException(e);
		}
		
		// return all transmission status information to DialogCopy2Remote
		return res;
	}
}
