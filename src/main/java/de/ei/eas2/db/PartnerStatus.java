package de.ei.eas2.db;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Contains/manages Partner status data.
 * Each node in a cluster will have its own record in the database,
 * and each partner will have its own instance of that record.
 * The table stores data about connections to and from the partner.
 */
public class PartnerStatus extends DbObject implements Serializable {

    /**
     * Bump when the field set changes so older serialized forms are rejected.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Column order must match the value order appended in getSqlStatement; id is not inserted.
     */
    static final String INSERT_STATEMENT = "insert into PARTNER_STATUS (PID,AS2SERVER_ID," +
        "FIRST_CONN_OUTGOING,FIRST_CONN_INCOMING,LAST_CONN_OUTGOING,LAST_CONN_INCOMING," +
        "LAST_SENT,LAST_RECEIVED,LAST_OUTGOING_IP,LAST_INCOMING_IP,LAST_USER_AGENT," +
        "CONN_COUNT_OUTGOING,FAIL_COUNT_OUTGOING,CONN_COUNT_INCOMING," +
        "PARTNER_DOWN,INCIDENT_CAUSE,INCIDENT_ID,INCIDENT_COUNT) values (";

    private long id;
    private long as2ServerId;       // foreign key: server ID
    private String pid;             // Partner ID
    private Timestamp firstConnOutgoing;         // when did we first connect to this partner?
    private Timestamp firstConnIncoming;         // when did the partner first connect to us?
    private Timestamp lastConnOutgoing;          // when did we last connect to this partner?
    private Timestamp lastConnIncoming;          // when did the partner last connect to us?
    private Timestamp lastSent;                  // when did we last send a message to this partner?
    private Timestamp lastReceived;              // when did we get a message from this partner?
    private String lastOutgoingIP;               // client IP used for outgoing messages
    private String lastIncomingIP;               // client IP from incoming messages
    private String lastUserAgent;
    private long connCountOutgoing;
    private long failCountOutgoing;
    private long connCountIncoming;

    /**
     * After updateFrom this holds the sum over merged records, not just a flag.
     */
    private int partnerDown;            // non-zero indicates that the partner is down
    private String incidentCause;       // reason for setting partnerDown
    private long incidentId;
    private long incidentCount;         // number of times this partner has gone down

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAs2ServerId() {
        return as2ServerId;
    }

    public void setAs2ServerId(long as2ServerId) {
        this.as2ServerId = as2ServerId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Timestamp getFirstConnOutgoing() {
        return firstConnOutgoing;
    }

    public void setFirstConnOutgoing(Timestamp firstConnOutgoing) {
        this.firstConnOutgoing = firstConnOutgoing;
    }

    public Timestamp getFirstConnIncoming() {
        return firstConnIncoming;
    }

    public void setFirstConnIncoming(Timestamp firstConnIncoming) {
        this.firstConnIncoming = firstConnIncoming;
    }

    public Timestamp getLastConnOutgoing() {
        return lastConnOutgoing;
    }

    public void setLastConnOutgoing(Timestamp lastConnOutgoing) {
        this.lastConnOutgoing = lastConnOutgoing;
    }

    public Timestamp getLastConnIncoming() {
        return lastConnIncoming;
    }

    public void setLastConnIncoming(Timestamp lastConnIncoming) {
        this.lastConnIncoming = lastConnIncoming;
    }

    public Timestamp getLastSent() {
        return lastSent;
    }

    public void setLastSent(Timestamp lastSent) {
        this.lastSent = lastSent;
    }

    public Timestamp getLastReceived() {
        return lastReceived;
    }

    public void setLastReceived(Timestamp lastReceived) {
        this.lastReceived = lastReceived;
    }

    public String getLastOutgoingIP() {
        return lastOutgoingIP;
    }

    public void setLastOutgoingIP(String lastOutgoingIP) {
        this.lastOutgoingIP = lastOutgoingIP;
    }

    public String getLastIncomingIP() {
        return lastIncomingIP;
    }

    public void setLastIncomingIP(String lastIncomingIP) {
        this.lastIncomingIP = lastIncomingIP;
    }

    public String getLastUserAgent() {
        return lastUserAgent;
    }

    public void setLastUserAgent(String lastUserAgent) {
        this.lastUserAgent = lastUserAgent;
    }

    public long getConnCountOutgoing() {
        return connCountOutgoing;
    }

    public void setConnCountOutgoing(long connCountOutgoing) {
        this.connCountOutgoing = connCountOutgoing;
    }

    public long getFailCountOutgoing() {
        return failCountOutgoing;
    }

    public void setFailCountOutgoing(long failCountOutgoing) {
        this.failCountOutgoing = failCountOutgoing;
    }

    public long getConnCountIncoming() {
        return connCountIncoming;
    }

    public void setConnCountIncoming(long connCountIncoming) {
        this.connCountIncoming = connCountIncoming;
    }

    public int getPartnerDown() {
        return partnerDown;
    }

    public void setPartnerDown(int partnerDown) {
        this.partnerDown = partnerDown;
    }

    public String getIncidentCause() {
        return incidentCause;
    }

    public void setIncidentCause(String incidentCause) {
        this.incidentCause = incidentCause;
    }

    public long getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(long incidentId) {
        this.incidentId = incidentId;
    }

    public long getIncidentCount() {
        return incidentCount;
    }

    public void setIncidentCount(long incidentCount) {
        this.incidentCount = incidentCount;
    }

    /**
     * Returns a string representation of the object to be stored in the backup
     *
     * @return the string representation of that object
     */
    @Override
    public String dumpObject() {
        // Field order must match loadObject; the trailing "." keeps split from dropping empty
        // trailing fields.
        return (id + "\t" + as2ServerId + "\t" + pid +
            "\t" + firstConnOutgoing + "\t" + firstConnIncoming +
            "\t" + lastConnOutgoing + "\t" + lastConnIncoming +
            "\t" + lastSent + "\t" + lastReceived +
            "\t" + lastOutgoingIP + "\t" + lastIncomingIP +
            "\t" + lastUserAgent + "\t" + connCountOutgoing +
            "\t" + failCountOutgoing + "\t" + connCountIncoming +
            "\t" + partnerDown + "\t" + incidentCause +
            "\t" + incidentId + "\t" + incidentCount +
            "\t" + '.'
        );
    }

    /**
     * Loads the object from a string
     *
     * @param o the string representation of that object
     * @throws LoadObjectException when something is wrong with the object data
     */
    @Override
    public void loadObject(String o) throws LoadObjectException {
        // Fields are read positionally in dumpObject's order; a short line fails with
        // ArrayIndexOutOfBoundsException, wrapped below.
        String[] fields = o.split("\t");
        try {
            int i = 0;
            id = Long.parseLong(fields[i++]);
            as2ServerId = Long.parseLong(fields[i++]);
            // nullify and timestampOrNull turn the text dumpObject writes for null back into null.
            pid = nullify(fields[i++]);
            firstConnOutgoing = timestampOrNull(fields[i++]);
            firstConnIncoming = timestampOrNull(fields[i++]);
            lastConnOutgoing = timestampOrNull(fields[i++]);
            lastConnIncoming = timestampOrNull(fields[i++]);
            lastSent = timestampOrNull(fields[i++]);
            lastReceived = timestampOrNull(fields[i++]);
            lastOutgoingIP = nullify(fields[i++]);
            lastIncomingIP = nullify(fields[i++]);
            lastUserAgent = nullify(fields[i++]);
            connCountOutgoing = Long.parseLong(fields[i++]);
            failCountOutgoing = Long.parseLong(fields[i++]);
            connCountIncoming = Long.parseLong(fields[i++]);
            partnerDown = Integer.parseInt(fields[i++]);
            incidentCause = nullify(fields[i++]);
            incidentId = Long.parseLong(fields[i++]);
            incidentCount = Long.parseLong(fields[i++]);
        } catch (NumberFormatException e) {
            // Both parse failures become LoadObjectException so callers handle one kind of
            // corrupt-backup error.
            throw new LoadObjectException(e);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new LoadObjectException(e);
        }
    }

    /**
     * Returns the SQL string to write this object into the database.
     *
     * @return the SQL string to store its data in the database
     */
    public String getSqlStatement() {
        // Values are appended in INSERT_STATEMENT's column order; adding a field means changing
        // both.
        String s = INSERT_STATEMENT;
        s += Database.makeSqlString(getPid()) + ",";
        s += Database.makeSqlString(getAs2ServerId()) + ",";
        s += Database.makeSqlString(getFirstConnOutgoing()) + ",";
        s += Database.makeSqlString(getFirstConnIncoming()) + ",";
        s += Database.makeSqlString(getLastConnOutgoing()) + ",";
        s += Database.makeSqlString(getLastConnIncoming()) + ",";
        s += Database.makeSqlString(getLastSent()) + ",";
        s += Database.makeSqlString(getLastReceived()) + ",";
        s += Database.makeSqlString(getLastOutgoingIP()) + ",";
        s += Database.makeSqlString(getLastIncomingIP()) + ",";
        s += Database.makeSqlString(getLastUserAgent()) + ",";
        s += Database.makeSqlString(getConnCountOutgoing()) + ",";
        s += Database.makeSqlString(getFailCountOutgoing()) + ",";
        s += Database.makeSqlString(getConnCountIncoming()) + ",";
        s += Database.makeSqlString(getPartnerDown()) + ",";
        s += Database.makeSqlString(getIncidentCause()) + ",";
        s += Database.makeSqlString(getIncidentId()) + ",";
        s += Database.makeSqlString(getIncidentCount()) + ")";

        return s;
    }

    /**
     * Compares two objects of this class; all status records compare as equal.
     *
     * @param o object to be compared to this one
     */
    @Override
    public int compareTo(DbObject o) {
        // All status records compare as equal, so sorting keeps their existing order.
        return 0;
    }

    /**
     * Returns a string representation of the object
     */
    @Override
    public String toString() {
        return pid + " - " + (partnerDown != 0 ? "down" : "up");
    }

    /**
     * Returns a string representation of the object - useful when dumping data fields to stdout (but not for a file or database)
     */
    public String printMe() {
        return
            "Cluster Node ID:            " + as2ServerId + "\n" +
                "Partner ID:                 " + pid + "\n" +
                "First outgoing connection:  " + firstConnOutgoing + "\n" +
                "First incoming connection:  " + firstConnIncoming + "\n" +
                "Last outgoing connection:   " + lastConnOutgoing + "\n" +
                "Last incoming connection:   " + lastConnIncoming + "\n" +
                "Last successful send:       " + lastSent + "\n" +
                "Last successful receive:    " + lastReceived + "\n" +
                "Last outgoing IP:           " + lastOutgoingIP + "\n" +
                "Last incoming IP:           " + lastIncomingIP + "\n" +
                "Last remote user agent:     " + lastUserAgent + "\n" +
                "Total outgoing connections: " + connCountOutgoing + "\n" +
                "Total connection failures:  " + failCountOutgoing + "\n" +
                "Total incoming connections: " + connCountIncoming + "\n" +
                "Incident cause:             " + incidentCause + "\n" +
                "Incident ID:                " + incidentId + "\n" +
                "Total number of incidents:  " + incidentCount + "\n";
    }

    /**
     * Updates this object from another PartnerStatus object.
     */
    public void updateFrom(PartnerStatus ps) {
        // for these fields, we remember the user agent and IP address
        // from the most recent connection - use the one from the past as default
        // and overwrite it if we have a newer one
        if (isLaterThan(ps.lastConnOutgoing, lastConnOutgoing)) lastOutgoingIP = ps.lastOutgoingIP;
        // Compared against this object's timestamp before the max steps below overwrite it, so
        // these checks must stay ahead of them.
        if (isLaterThan(ps.lastConnIncoming, lastConnIncoming)) lastIncomingIP = ps.lastIncomingIP;
        if (isLaterThan(ps.lastConnOutgoing, lastConnOutgoing)) lastUserAgent = ps.lastUserAgent;

        // When the incoming connection is newer, its user agent wins over the one from the
        // outgoing check above.
        if (isLaterThan(ps.lastConnIncoming, lastConnIncoming)) lastUserAgent = ps.lastUserAgent;

        // for these items, we remember the earliest timestamp
        firstConnOutgoing = minTimestamp(firstConnOutgoing, ps.firstConnOutgoing);
        // Null means never connected, so the earliest non-null timestamp is kept.
        firstConnIncoming = minTimestamp(firstConnIncoming, ps.firstConnIncoming);

        // for these items, we always take the highest value
        lastConnOutgoing = maxTimestamp(lastConnOutgoing, ps.lastConnOutgoing);
        lastConnIncoming = maxTimestamp(lastConnIncoming, ps.lastConnIncoming);
        lastSent = maxTimestamp(lastSent, ps.lastSent);
        lastReceived = maxTimestamp(lastReceived, ps.lastReceived);

        // accumulate connection counts
        connCountOutgoing += ps.connCountOutgoing;
        failCountOutgoing += ps.failCountOutgoing;
        // Counts are summed across merged records, one per cluster node.
        connCountIncoming += ps.connCountIncoming;

        // store the cause and ID for the first incident here
        partnerDown += ps.partnerDown;
        // The first merged record with a cause wins, and its incident id is taken along with it.
        if (incidentCause == null) {
            incidentCause = ps.incidentCause;
            incidentId = ps.incidentId;
        }
        incidentCount += ps.incidentCount;
    }

    private Timestamp minTimestamp(Timestamp a, Timestamp b) {
        // Null is treated as unknown, so the other value is returned, which may also be null.
        if (a == null) return b;  // return a non-null value if possible
        if (b == null) return a;
        if (a.after(b)) return b;
        return a;

    }

    private Timestamp maxTimestamp(Timestamp a, Timestamp b) {
        if (a == null) return b;
        if (b == null) return a;
        if (a.after(b)) return a;
        return b;

    }

    /**
     * A known time counts as later than an unknown one; two nulls or equal times give false.
     */
    private boolean isLaterThan(Timestamp a, Timestamp b) {
        if (a == null) return false;
        if (b == null) return true;
        if (a.after(b)) return true;
        return false;
    }


}
