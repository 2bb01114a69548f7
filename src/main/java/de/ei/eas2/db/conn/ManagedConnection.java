/*
 * Wraps one JDBC connection with a busy flag and a last-borrowed time for the pool in
 * ConnectionManager. URL, user, password and idle timeout are static, so every instance connects
 * with the same settings and the latest positive timeout applies to all. Borrowing through
 * setBusy(true) reopens a connection idle longer than the timeout, and reconnect waits out a full
 * database before giving up.
 */
package de.ei.eas2.db.conn;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MetaData;
import de.ei.eas2.threads.Eas2Thread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.time.Duration;
import java.time.LocalDateTime;

public class ManagedConnection {

	static final int SLEEP_TIME_CONNECT_RETRY = 5;  // seconds
	/**
	 * Twelve retries after the first attempt, so up to thirteen attempts with 60 seconds of
	 * waiting.
	 */
	static final int MAX_RETRIES_CONNECT = 12; // * SLEEP_TIME_CONNECT_RETRY = 60 seconds

    private static String url = PropertyReader.getDbUrl();
    private static String user = PropertyReader.getDbUser();
    private static String pwd = PropertyReader.getDbPwd();

    private Connection conn;
    private boolean busy;
    private LocalDateTime lastBusy;
    /**
     * Long.MAX_VALUE means idle connections are not reopened unless a positive timeout is
     * configured.
     */
    private static long idleTimeout = Long.MAX_VALUE;

    protected ManagedConnection() {
    	url = fixMySqlUrl(url);
    	lastBusy = LocalDateTime.now();
    	String timeoutAsString = PropertyReader.getPooledConnectionIdleTimeout();
    	// A non-numeric value throws NumberFormatException from the constructor; zero or negative
    	// keeps the current timeout.
    	long timeoutAsLong = Long.parseLong(timeoutAsString);
    	if (timeoutAsLong>0) {
    		idleTimeout = timeoutAsLong;
    	}
        reconnect();
    }

    protected void close() {
        busy = false;
    }

    protected void commit() throws SQLException {
        conn.commit();
    }

    protected MetaData getMetaData() throws SQLException {
        return new MetaData(conn.getMetaData());
    }

    protected ManagedReadStatement createReadStatement() {
        return new ManagedReadStatement(this);
    }

    protected ManagedWriteStatement createWriteStatement() {
        return new ManagedWriteStatement(this);
    }

    protected ManagedPreparedStatement createPreparedStatement(String sql) {
        return new ManagedPreparedStatement(this, sql);
    }

    protected void reconnect() {
        System.err.println("*** CONNECTION POOL - "+getObjectId()+": (RE)CONNECT ***");
        try {
            if (conn!=null) {
                conn.close();
                conn = null;
            }
            int count = MAX_RETRIES_CONNECT;
            while (conn==null) {
                try {
                    conn = DriverManager.getConnection(url,user,pwd);
                    break;
                } catch (SQLRecoverableException | SQLNonTransientConnectionException e) {
                    // Only error 1040, logged here as too many open connections, is retried; any
                    // other connection error is rethrown at once.
                    if (e.getErrorCode() != 1040) {
                        System.err.println("*** CONNECTION POOL - "+getObjectId()+": CONNECT FAILED ***");
                        e.printStackTrace();
                        throw e;
                    }
                    System.err.println("*** CONNECTION POOL - "+getObjectId()+": TOO MANY OPEN CONNECTIONS ***");
                    // count is checked before each wait and reduced after it, so after twelve
                    // waits it reaches 0 and the next failure gives up.
                    if (count <= 0) {
                        System.err.println("*** CONNECTION POOL - "+getObjectId()+": GIVING UP ***");
                        e.printStackTrace();
                        throw e;
                    }
                    System.err.println("*** CONNECTION POOL - "+getObjectId()+": waiting "+SLEEP_TIME_CONNECT_RETRY+" seconds ***");
                    Helper.sleep(SLEEP_TIME_CONNECT_RETRY);
                    count--;
                    System.err.println("*** CONNECTION POOL - "+getObjectId()+": RETRY! ***");
                }
            }
        } catch (SQLException e) {
            // Any SQLException, including a failed close of the old connection or exhausted
            // retries, ends in a panic shutdown rather than an exception to the caller.
            Eas2Thread.doPanicShutdown(e);
        }
    }

    protected Connection getConn() {
        return conn;
    }

    protected boolean isBusy() {
        return busy;
    }

    protected void setBusy(boolean busy) {
        this.busy = busy;
        if (busy) {
        	final LocalDateTime now = LocalDateTime.now();
        	Duration duration = Duration.between(lastBusy,now);
        	// Idle time runs from the previous borrow, since lastBusy is set only here; e.g.
        	// timeout 300, last borrowed 301 seconds ago, gives 301 > 300 and a reconnect.
        	if (duration.getSeconds()>idleTimeout) {
        		System.err.println("*** CONNECTION POOL - "+getObjectId()+": CONNECTION IDLE TIMEOUT ("+idleTimeout+") REACHED! ***");
        		reconnect();
        	}
        	lastBusy = now;
        }
    }

    protected String getObjectId() {
    	// Takes the part after '@' of the default toString, the hex hash code.
    	return this.toString().split("@")[1];
    }

    protected LocalDateTime getLastBusy() {
    	return lastBusy;
    }

    protected static long getIdleTimeout() {
    	return idleTimeout;
    }

    private static String fixMySqlUrl(String u) {
    	if (u.startsWith("jdbc:mysql:")) {
    		String[] parts = u.split("\\?");
    		String urlonly = parts[0];
    		String options = "";
    		String separator = "?";
    		if (parts.length>1) {
    			options = "?"+parts[1];
    			separator = "&";
    		}
    		if (PropertyReader.getMySqlDriverOptions()!=null) {
    			options += separator+PropertyReader.getMySqlDriverOptions();
    		}
    		return urlonly+options;
    	} else {
    		return u;
    	}
    }

    /**
     * Switches the static settings to an HSQLDB file database; only connections opened or
     * reconnected afterwards use them.
     */
    public static void overRideDatabasePath(String databasePath) {
        url = "jdbc:hsqldb:file:" + databasePath;
        user = "sa";
        pwd = "";
    }

}
