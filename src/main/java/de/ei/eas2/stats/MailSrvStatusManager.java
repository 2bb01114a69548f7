package de.ei.eas2.stats;

import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.MailSrvStatus;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;

import java.sql.Timestamp;

/**
 * The Mail Server Statistics Manager holds all statistics needed for SMTP and POP3 servers.
 */
public class MailSrvStatusManager {
	
	/**
	 * The server row is resolved once at class load; failing to obtain an ID throws and makes this
	 * class unusable.
	 */
	private static Database db = new Database();

	private static final As2Server as2Server = db.createOrGetServer( eas2s.getLicenseManager().getMyIPAddress(), eas2s.getLicenseManager().getMyPortNoHttp());
	private static final Long serverId = as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));
	
	/**
	 * @param t Email-Transaction which led to exception
	 * @return IncidentStatus
	 */
	public synchronized static IncidentStatus recordSMTPFailure( Transaction t) {
		return( recordMailTransfer(t,"SMTP",true));
	}

	/**
	 * @param t Transaction 
	 * @return IncidentStatus
	 */
	public synchronized static IncidentStatus recordSMTPSuccess( Transaction t) {
		return( recordMailTransfer(t,"SMTP",false));
	}

	/**
	 * @param t Email-Transaction which led to exception
	 * @return IncidentStatus
	 */
	public synchronized static IncidentStatus recordPOP3Failure( Transaction t) {
		return( recordMailTransfer(t,"POP3",true));
	}

	/**
	 * @param t Transaction 
	 * @return IncidentStatus
	 */
	public synchronized static IncidentStatus recordPOP3Success( Transaction t) {
		return( recordMailTransfer(t,"POP3",false));
	}

	/**
	 * Here we don't return things like partner stats, because no partner is involved in an SMTP or POP3 error.
	 */
	private static IncidentStatus recordMailTransfer(Transaction t, String protocol, boolean fail) {

		// One timestamp so first, last connection and last mail share the same instant.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		
		IncidentStatus is = new IncidentStatus();
		MailSrvStatus mss = db.getMailSrvStatus( t.getMailsrv(), protocol, serverId);
		// The first connection time is set once and never overwritten.
		if ( mss.getFirstConn() == null ) {
			mss.setFirstConn(now);
		}
		mss.setLastConn(now);
		mss.setConnCount(mss.getConnCount()+1);
		if ( fail) {
			mss.setFailCount(mss.getFailCount()+1);
			// An incident ID and count are assigned only on the up-to-down transition; repeated
			// failures while down only raise the fail count.
			if ( mss.getServerDown() == 0 ) {
				// new faulty status
				mss.setIncidentCause(t.getDescr());			// Error cause of transaction
				mss.setIncidentId(db.getNextIncidentId(t.getServerId()));
				mss.setIncidentCount(mss.getIncidentCount()+1);
				mss.setServerDown(1);
				is.setIncidentStatusChange(IncidentStatus.IncidentStatusChange.systemWentDown);
			}
		} else {
			// The last mail time is updated only on success.
			mss.setLastMail(now);
			if ( mss.getServerDown() != 0 ) {
				// recover
				mss.setIncidentCause(null);
				mss.setServerDown(0);
				is.setIncidentStatusChange(IncidentStatus.IncidentStatusChange.systemWentUp);
			}
		}
		is.setMailSrvStatus(mss);
		db.updateMailSrvStatus( mss);
		// The recover command is queued only after the status row is written, so the row already
		// shows the server as up.
		if ( is.hasRecoveredFromIncident() ) {
			db.addCommandToCommandQueue("INCIDENT RECOVER SID:" + mss.getSid());
		}
		return is;
	}
}
