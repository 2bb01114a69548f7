package de.ei.eas2.stats;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;

import java.sql.Timestamp;

public class PartnerStatusManager {

	private final static Database db = new Database();
	private static final As2Server as2Server = db.createOrGetServer(eas2s.getLicenseManager().getMyIPAddress(),
			eas2s.getLicenseManager().getMyPortNoHttp());

	private static final Long serverId = as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));

	/**
	 * Both flags are read once at class load; changes need a restart.
	 */
	private static final boolean connectVersion = eas2s.isConnectVersion();
	private final static boolean incidentHandlingEnabled = PropertyReader.isIncidentHandlingEnabled();
	
	/**
	 * Add error statistics to the protocol entry: transmission error for one outgoing transfer
	 * @param t transaction the error is associated with
	 */
	public synchronized static void recordTransferFailure( Transaction t, String hostIp, String userAgent) {
	    // hostIp is remote hostname or IP address of transmission Partner
		recordConnectForTransfer(t,hostIp,userAgent,true);
	}

	/**
	 * Add statistics to the protocol entry: successful outgoing transfer
	 * @param t Transaction 
	 */
	public synchronized static void recordTransferSuccess( Transaction t, String hostIp, String userAgent) {
	    // hostIp is remote hostname of transmission Partner
		recordConnectForTransfer(t,hostIp,userAgent,false);
	}

	private static void recordConnectForTransfer(Transaction t,String hostIp,String userAgent,boolean fail) {

		// For the connect version no partner statistics are kept at all.
		if ( connectVersion ) return;

		Timestamp now = new Timestamp(System.currentTimeMillis());
		
		PartnerStatus ps = db.getPartnerStatus( t.getPid(), serverId);
		// The first outgoing connection time is set once and never overwritten.
		if ( ps.getFirstConnOutgoing() == null ) ps.setFirstConnOutgoing(now);
		ps.setLastConnOutgoing(now);
		ps.setLastOutgoingIP(hostIp);
		ps.setConnCountOutgoing(ps.getConnCountOutgoing()+1);
		// Failures also count as connections, so the fail count never exceeds the connection
		// count.
		if ( fail) ps.setFailCountOutgoing(ps.getFailCountOutgoing()+1);
		// A null user agent keeps the previously stored one.
		if ( userAgent != null ) ps.setLastUserAgent(userAgent);
		db.updatePartnerStatus( ps);
	}
	
	/**
	 * Returns an IncidentStatus object and prepares it with infos to report an incident if necessary.
	 * Uses PartnerStatus directly. 
	 * @param t Transaction
	 * @return IncidentStatus
	 */	
	public synchronized static IncidentStatus recordTransactionError( Transaction t){
		final IncidentStatus is = new IncidentStatus();

		// The returned status is unchanged, so callers report no incident.
		if( connectVersion || !incidentHandlingEnabled ) return is;
		
		PartnerStatus ps = db.getPartnerStatus( t.getPid(), serverId);
		// The cause is updated on every error, even while the partner is already down, so it holds
		// the most recent error.
		ps.setIncidentCause(t.getDescr());			// Error cause of transaction
		if (ps.getPartnerDown() == 0) {
			// Faulty status: set incident parameters
			// Only the status change gets reported.
			ps.setIncidentId(db.getNextIncidentId(t.getServerId()));
			ps.setIncidentCount(ps.getIncidentCount()+1L); 
			ps.setPartnerDown(1); // for status interface
			// The partner status is attached only on the transition, so callers get null when no
			// change is to be reported.
			is.setPartnerStatus(ps);
			is.setIncidentStatusChange(IncidentStatus.IncidentStatusChange.systemWentDown); // for incident reporting
		}
		// Leave date for last received transfer unchanged
		db.updatePartnerStatus(ps);

		return is;
	}
	
	/**
	 * Returns an IncidentStatus and prepares it with infos to report an incident if necessary.
	 * @param t Transaction 
	 * @return IncidentStatus
	 */
	public synchronized static IncidentStatus recordErrorFreeTransfer( Transaction t){
		
		Timestamp now = new Timestamp(System.currentTimeMillis());
		IncidentStatus is = new IncidentStatus();
		
		if ( connectVersion ) return is;
		
		PartnerStatus ps = db.getPartnerStatus( t.getPid(), serverId);
		// Recovery clears the cause and down flag; the incident ID and count are kept.
		if (ps.getPartnerDown() != 0) {
			// recover
			ps.setIncidentCause(null);
			ps.setPartnerDown(0); // reset incident condition in DB
			is.setPartnerStatus(ps);
			is.setIncidentStatusChange(IncidentStatus.IncidentStatusChange.systemWentUp);
		}
		// Every error-free transfer sets the last sent time, whether or not it ended an incident.
		ps.setLastSent(now);		// error free transaction
		
		db.updatePartnerStatus( ps);

		// The command is queued after the update so the row already shows the partner as up.
		if ( is.hasRecoveredFromIncident() ) {
			db.addCommandToCommandQueue("INCIDENT RECOVER PID:" + ps.getPid());
		}
		
		return is;
	}

	/**
	 * Add statistics to the protocol entry: successful incoming transfer
	 * @param t Transaction 
	 */
	public synchronized static void recordIncomingTransfer( Transaction t, String hostIp, String userAgent) {
	    // hostIp is remote hostname of transmission Partner

		if ( connectVersion ) return;
		
		Timestamp now = new Timestamp(System.currentTimeMillis());
		
		PartnerStatus ps = db.getPartnerStatus( t.getPid(), serverId);
		if ( ps.getFirstConnIncoming() == null ) ps.setFirstConnIncoming(now);
		ps.setLastConnIncoming(now);
		ps.setLastIncomingIP(hostIp);
		ps.setConnCountIncoming(ps.getConnCountIncoming()+1);
		// The last received time moves only for transfers without error; the connection count
		// rises either way.
		if ( t.getError() == 0 ) ps.setLastReceived(now);
		if ( userAgent != null ) ps.setLastUserAgent(userAgent);
		db.updatePartnerStatus( ps);
	}
}
