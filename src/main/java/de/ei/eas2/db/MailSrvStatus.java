package de.ei.eas2.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Class representing a row from table MAILSRV_STATUS. An
 * instance of this class represents the status of a connection between a local
 * EAS server and a mail server.<BR>
 * A <code>MailSrvStatus</code> object is identified by its server ID,
 * the mail protocol (SMTP or POP3) and the ID of the EAS interface node.<BR>
 * After a successful connection, the following fields must be set:<BR>
 * <UL>
 * <LI>at least one of firstConn and lastConn</LI>
 * <LI>lastMail</LI>
 * <LI>connCount = 1</LI>
 * <LI>failCount = 0</LI>
 * <LI>serverDown = 0</LI>
 * <LI>incidentCause = null</LI>
 * <LI>incidentId = 0</LI>
 * <LI>incidentCount = 0</LI>
 * </UL>
 * <BR>
 * After a failed connection, the following fields must be set:<BR>
 * <UL>
 * <LI>at least one of firstConn and lastConn</LI>
 * <LI>connCount = 1</LI>
 * <LI>failCount = 1</LI>
 * <LI>serverDown = 0 or 1</LI>
 * <LI>incidentCause = cause message, or null</LI>
 * <LI>incidentId = incident ID, or 0</LI>
 * <LI>incidentCount = 0 or 1</LI>
 * </UL>
 * 
 */
public class MailSrvStatus extends DbObject implements Serializable {
	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * The column order here is the one getSqlStatement must follow, and it differs from the
	 * dumpObject order. id is not inserted.
	 */
	static final String INSERT_STATEMENT = "insert into MAILSRV_STATUS "
			+ "(SID,PROTOCOL,AS2SERVER_ID,FIRST_CONN,LAST_CONN,LAST_MAIL,"
			+ "CONN_COUNT,FAIL_COUNT,SERVER_DOWN,INCIDENT_CAUSE,"
			+ "INCIDENT_ID,INCIDENT_COUNT) values (";

	/**
	 * Only set through setId and loadObject, and not part of the INSERT statement.
	 */
	private long id;

	/**
	 * ID of the interface node.
	 */
	private long as2ServerId;

	/**
	 * Key field. Host ID (IP address or complete host name) of the 3rd-party
	 * mail server.
	 */
	private String sid;

	/**
	 * Key field. "SMTP" or "POP3".
	 */
	private String protocol;

	/**
	 * Up to ms seconds resolution timestamp of time when the connection was
	 * setup for the first time (see semantics of CONN_COUNT below). In general
	 * the first time when the 3rd-party mail server became reachable.
	 */
	private Timestamp firstConn;

	/**
	 * Up to ms seconds resolution timestamp of the time when the last
	 * connection attempt occurred.
	 */
	private Timestamp lastConn;

	/**
	 * Up to ms seconds resolution timestamp of the time when the last message
	 * was sent to or last retrieved from the corresponding 3rd-party mail
	 * server.
	 */
	private Timestamp lastMail;

	/**
	 * Number of successful connections.
	 */
	private long connCount;

	/**
	 * Number of failed connection attempts.
	 */
	private long failCount;

	/**
	 * Equals to 1 if the 3rd-party server is currently not reachable; otherwise
	 * 0.
	 */
	private int serverDown;

	/**
	 * If an incident currently exists for this 3rd-party mail server, contains
	 * the server connection error message of the first of them.
	 */
	private String incidentCause;

	/**
	 * If an incident currently exists for this 3rd-party mail server, contains
	 * the ID of the first of them.
	 */
	private long incidentId;

	/**
	 * Number of cumulated incidents for this 3rd-party mail server.
	 */
	private long incidentCount;

	/**
	 * 
	 * @return the record ID.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the record ID.
	 * 
	 * @param id
	 *            the ID to set.
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * 
	 * @return the ID of the interface node.
	 */
	public long getAs2ServerId() {
		return as2ServerId;
	}

	/**
	 * Sets the ID of the interface node.
	 * 
	 * @param as2ServerId
	 *            the ID to set.
	 */
	public void setAs2ServerId(long as2ServerId) {
		this.as2ServerId = as2ServerId;
	}

	/**
	 * 
	 * @return the sid
	 */
	public String getSid() {
		return sid;
	}

	/**
	 * @param sid
	 *            the sid to set
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * 
	 * @return the protocol
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * @param protocol
	 *            the protocol to set
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * 
	 * @return the firstConn
	 */
	public Timestamp getFirstConn() {
		return firstConn;
	}

	/**
	 * @param firstConn
	 *            the firstConn to set
	 */
	public void setFirstConn(Timestamp firstConn) {
		this.firstConn = firstConn;
	}

	/**
	 * 
	 * @return the lastConn
	 */
	public Timestamp getLastConn() {
		return lastConn;
	}

	/**
	 * @param lastConn
	 *            the lastConn to set
	 */
	public void setLastConn(Timestamp lastConn) {
		this.lastConn = lastConn;
	}

	/**
	 * 
	 * @return the lastMail
	 */
	public Timestamp getLastMail() {
		return lastMail;
	}

	/**
	 * @param lastMail
	 *            the lastMail to set
	 */
	public void setLastMail(Timestamp lastMail) {
		this.lastMail = lastMail;
	}

	/**
	 * 
	 * @return the connCount
	 */
	public long getConnCount() {
		return connCount;
	}

	/**
	 * @param connCount
	 *            the connCount to set
	 */
	public void setConnCount(long connCount) {
		this.connCount = connCount;
	}

	/**
	 * 
	 * @return the failCount
	 */
	public long getFailCount() {
		return failCount;
	}

	/**
	 * @param failCount
	 *            the failCount to set
	 */
	public void setFailCount(long failCount) {
		this.failCount = failCount;
	}

	/**
	 * 
	 * @return the serverDown
	 */
	public int getServerDown() {
		return serverDown;
	}

	/**
	 * @param serverDown
	 *            the serverDown to set
	 */
	public void setServerDown(int serverDown) {
		this.serverDown = serverDown;
	}

	/**
	 * 
	 * @return the incidentCause
	 */
	public String getIncidentCause() {
		return incidentCause;
	}

	/**
	 * @param incidentCause
	 *            the incidentCause to set
	 */
	public void setIncidentCause(String incidentCause) {
		this.incidentCause = incidentCause;
	}

	/**
	 * 
	 * @return the incidentId
	 */
	public long getIncidentId() {
		return incidentId;
	}

	/**
	 * @param incidentId
	 *            the incidentId to set
	 */
	public void setIncidentId(long incidentId) {
		this.incidentId = incidentId;
	}

	/**
	 * 
	 * @return the incidentCount
	 */
	public long getIncidentCount() {
		return incidentCount;
	}

	/**
	 * @param incidentCount
	 *            the incidentCount to set
	 */
	public void setIncidentCount(long incidentCount) {
		this.incidentCount = incidentCount;
	}

	/**
	 * 
	 * Dumps this MailSrvStatus object (all its fields) into a
	 * tab-separated string.
	 * 
	 * @see DbObject#dumpObject()
	 */
	public String dumpObject() {
		// Field order: id, as2ServerId, sid, protocol, firstConn, lastConn, lastMail, connCount,
		// failCount, serverDown, incidentCause, incidentId, incidentCount. The trailing "." keeps
		// empty fields when the string is split on tabs.
		return id + "\t" + as2ServerId + "\t" + sid + "\t" + protocol + "\t"
				+ firstConn + "\t" + lastConn + "\t" + lastMail + "\t"
				+ connCount + "\t" + failCount + "\t" + serverDown + "\t"
				+ incidentCause + "\t" + incidentId + "\t" + incidentCount
				+ "\t.";
	}

	/**
	 * Fills the fields of this MailSrvStatus object from the elements of the
	 * tab-separated string in <code>o</code>.
	 * 
	 * @param o
	 *            the tab-separated string.
	 */
	public void loadObject(String o) throws LoadObjectException {
		// Must follow the dumpObject order, not the INSERT column order. Timestamps go through
		// timestampOrNull.
		String[] fields = o.split("\t");
		try {
			int i = 0; // next field number
			id = Long.parseLong(fields[i++]);
			as2ServerId = Long.parseLong(fields[i++]);
			sid = nullify(fields[i++]);
			protocol = nullify(fields[i++]);
			firstConn = timestampOrNull(fields[i++]);
			lastConn = timestampOrNull(fields[i++]);
			lastMail = timestampOrNull(fields[i++]);
			connCount = Long.parseLong(fields[i++]);
			failCount = Long.parseLong(fields[i++]);
			serverDown = Integer.parseInt(fields[i++]);
			incidentCause = nullify(fields[i++]);
			incidentId = Long.parseLong(fields[i++]);
			incidentCount = Long.parseLong(fields[i++]);
		} catch (NumberFormatException e) {
			throw new LoadObjectException(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new LoadObjectException(e);
		}
	}

	/**
	 * 
	 * Creates an SQL INSERT statement string from the values of the fields of
	 * this object.
	 */
	public String getSqlStatement() {
		// sid and protocol come before as2ServerId here, as in INSERT_STATEMENT.
		String statement = INSERT_STATEMENT;
		statement += Database.makeSqlString(getSid()) + ",";
		statement += Database.makeSqlString(getProtocol()) + ",";
		statement += Database.makeSqlString(getAs2ServerId()) + ",";
		statement += Database.makeSqlString(getFirstConn()) + ",";
		statement += Database.makeSqlString(getLastConn()) + ",";
		statement += Database.makeSqlString(getLastMail()) + ",";
		statement += Database.makeSqlString(getConnCount()) + ",";
		statement += Database.makeSqlString(getFailCount()) + ",";
		statement += Database.makeSqlString(getServerDown()) + ",";
		statement += Database.makeSqlString(getIncidentCause()) + ",";
		statement += Database.makeSqlString(getIncidentId()) + ",";
		statement += Database.makeSqlString(getIncidentCount()) + ")";
		return statement;
	}

	/**
	 * Not implemented; always returns 0.
	 * 
	 * @see DbObject#compareTo(DbObject)
	 */
	public int compareTo(DbObject o) {
		return 0;
	}

	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Any nonzero serverDown shows as "down", so merged values above 1 also read as down.
		return sid + " - " + protocol + " - " + (serverDown != 0 ? "down" : "up");
	}

	/**
	 * Prints all the fields (in human readable format) of this object.
	 * 
	 * @return a key-value multi-line String enlisting the fields and the values
	 *         of this object.
	 */
	public String printMe() {
		return "Cluster Node ID:           " + as2ServerId + "\n"
			+ "Partner ID:                " + sid + "\n"
			+ "Protocol:                  " + protocol + "\n" 
			+ "First connection:          " + firstConn + "\n"
			+ "Last connection:           " + lastConn + "\n"
			+ "Last successful mail:      " + lastMail + "\n"
			+ "Total connections:         " + connCount + "\n"
			+ "Total connection failures: " + failCount + "\n"
			+ "Incident cause:            " + incidentCause + "\n"
			+ "Incident ID:               " + incidentId + "\n"
			+ "Total number of incidents: " + incidentCount + "\n";
	}

	/**
	 * Updates the values of the fields of this object from another object. No
	 * integrity checks are done! All the fields must correspond!
	 * 
	 * @param mss
	 *            the other MailSrvStatus object.
	 */
	public void updateFrom(MailSrvStatus mss) {
		// Merges a record with the same key: the earliest firstConn, the latest lastConn and
		// lastMail, and summed counters. Example: connCount 3 and 2 give 5, and serverDown 1 and 1
		// give 2.
		firstConn = minTimestamp(firstConn, mss.firstConn);
		lastConn = maxTimestamp(lastConn, mss.lastConn);
		lastMail = maxTimestamp(lastMail, mss.lastMail);
		connCount += mss.connCount;
		failCount += mss.failCount;
		serverDown += mss.serverDown;
		// Only the first incident is kept. The cause and ID come from mss only while this object
		// has no cause, so incidentId is replaced even when mss.incidentCause is null.
		if (incidentCause == null) {
			incidentCause = mss.incidentCause;
			incidentId = mss.incidentId;
		}
		incidentCount += mss.incidentCount;
	}

	/**
	 * Calculates and returns the minimum value of two timestime stamps. Takes
	 * the null value into consideration.
	 * 
	 * @param a
	 *            the first timestamp.
	 * @param b
	 *            the second timestamp.
	 * @return min(a, b).
	 */
	private Timestamp minTimestamp(Timestamp a, Timestamp b) {
		// A null value gives way to the other one, two nulls give null, and equal timestamps
		// return a.
		if (a == null)
			return b;
		if (b == null)
			return a;
		if (a.after(b))
			return b;
		return a;
	}

	/**
	 * Calculates and returns the maximum value of two timestime stamps. Takes
	 * the null value into consideration.
	 * 
	 * @param a
	 *            the first timestamp.
	 * @param b
	 *            the second timestamp.
	 * @return max(a, b).
	 */
	private Timestamp maxTimestamp(Timestamp a, Timestamp b) {
		// A null value gives way to the other one, two nulls give null, and equal timestamps
		// return b.
		if (a == null)
			return b;
		if (b == null)
			return a;
		if (a.after(b))
			return a;
		return b;
	}

} // end of class MailSrvStatus
