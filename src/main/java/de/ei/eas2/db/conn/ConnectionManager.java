/*
 * Runs a process-wide pool of ManagedConnection objects kept in static fields, so every
 * ConnectionManager instance shares the same connections, metadata and driver type. The first
 * construction borrows a connection to read database metadata, decides the driver type from its
 * name, rejects combinations the edition does not allow and creates the schema if needed; later
 * constructions skip this. Statements are created on a borrowed connection, which getConnection
 * marks busy, and a connection is handed out again once its busy flag is cleared.
 */
package de.ei.eas2.db.conn;

import de.ei.eas2.db.MetaData;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.Eas2Thread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionManager {

    enum dbDriverType { HSQLDB, MYSQL, UNKNOWN };

	static final String SQL_SHUTDOWN = "shutdown";
	static final String SQL_CHECKPOINT_DEFRAG = "checkpoint defrag";

    /**
     * Guarded by synchronizing on the list itself in getConnection and dbShutdown; connections are
     * added here but never removed.
     */
    private static List<ManagedConnection> connections = new ArrayList<>();


    private static MetaData metaData = null;
    private static dbDriverType dbDriver = dbDriverType.UNKNOWN;

    /**
     * High-water mark of the pool size since the last resetMaxConnectionCount, reported through
     * getMetaData.
     */
    private static int maxConnectionCount = 0;

    public ConnectionManager() throws SQLException {
        this(eas2s.isConnectVersion(), eas2s.isClusterEdition());
    }

    ConnectionManager(final boolean connectVersion, final boolean clusterEdition) throws SQLException {
        // metaData doubles as the initialized marker, so init runs again on each construction
        // until it has succeeded once.
        if (metaData==null) {
            init(connectVersion, clusterEdition);
        }
    }

    static ConnectionManager newConnectionManager()  throws SQLException {
        return new ConnectionManager(false, false);
    }

    void init(final boolean connectVersion, final boolean clusterEdition) throws SQLException {
        ManagedConnection c = getConnection();
        metaData = c.getMetaData();
        // close only clears the busy flag, handing the connection back to the pool.
        c.close();
        String driverName = getMetaData().getDriverName();
        // Matching is by lower-cased prefix, e.g. a driver name starting with "HSQL" becomes
        // "hsql..." and selects HSQLDB; any other name fails with SQLException.
        if (driverName.toLowerCase().startsWith("mysql")) {
            dbDriver = dbDriverType.MYSQL;
        }
        if (driverName.toLowerCase().startsWith("hsql")) {
            dbDriver = dbDriverType.HSQLDB;
        }
        if (dbDriver==dbDriverType.UNKNOWN) {
            throw new SQLException("unsupported database type: " + driverName);
        }
        if (connectVersion && dbDriver!=dbDriverType.HSQLDB) {
            throw new SQLException("database type "+driverName+ " is not supported in connect version");
        }
        if (clusterEdition && dbDriver==dbDriverType.HSQLDB) {
            throw new SQLException("database type "+driverName+ " is not supported in cluster version");
        }
        SchemaCreator.createSchemaIfMissing(this);
    }

    public static boolean isHSQLDB() {
        return (dbDriver==dbDriverType.HSQLDB);
    }

    public static boolean isMySQL() {
        return (dbDriver==dbDriverType.MYSQL);
    }

    ManagedConnection getConnection() {
        synchronized (connections) {
            for (ManagedConnection mc : connections) {
                // The first free connection in list order wins; it is marked busy while the list
                // lock is held, so two threads cannot take the same one.
                if (!mc.isBusy()) {
                    mc.setBusy(true);
                    return mc;
                }
            }
            // no free connection found, create a new one
            ManagedConnection newConn = newManagedConnection();
            newConn.setBusy(true);
            connections.add(newConn);
            if (connections.size() > maxConnectionCount) {
                maxConnectionCount = connections.size();
            }
            return newConn;
        }
    }

    public static MetaData getMetaData() {
        if (metaData==null) {
            try {
                // The constructor fills metaData through init; if that fails the process is
                // stopped by doPanicShutdown.
                new ConnectionManager();
            } catch (SQLException e) {
                Eas2Thread.doPanicShutdown(e);
            }
        }
        metaData.setMaxConcurrentConnections(maxConnectionCount);
        return metaData;
    }

    public static void resetMaxConnectionCount() {
        maxConnectionCount = 0;
    }

    public  ManagedReadStatement createReadStatement() {
        return getConnection().createReadStatement();
    }

    public  ManagedWriteStatement createWriteStatement() {
        return getConnection().createWriteStatement();
    }

    public  ManagedPreparedStatement createPreparedStatement(String sql) {
        return getConnection().createPreparedStatement(sql);
    }

    public  void dbCompact() throws SQLException {
        if (isHSQLDB()) {
            // A fresh connection outside the pool runs the command; for MySQL nothing is done.
            ManagedConnection newConn = newManagedConnection();
            ManagedWriteStatement st = newConn.createWriteStatement();
            st.execute(SQL_CHECKPOINT_DEFRAG);
        }
    }

    public int dbShutdown() throws SQLException {
        // Busy connections are counted before the HSQLDB shutdown command runs, so the caller
        // learns how many were still in use.
        int busyConnectionCount = 0;
        synchronized (connections) {
            for (ManagedConnection mc : connections) {
                if (mc.isBusy()) {
                    busyConnectionCount++;
                }
            }
        }
        if (isHSQLDB()) {
            ManagedConnection newConn = newManagedConnection();
            ManagedWriteStatement st = newConn.createWriteStatement();
            st.execute(SQL_SHUTDOWN);
        }
        return busyConnectionCount;
    }

    ManagedConnection newManagedConnection() {
        return new ManagedConnection();
    }

    public static synchronized void printPoolStatus() {
        System.err.println("*** CONNECTION POOL - CURRENT STATUS OF POOLED CONNECTIONS ***");
        System.err.println("*** CONNECTION POOL - IDLE TIMEOUT IS SET TO "+ManagedConnection.getIdleTimeout()+ " SECONDS ***");
        for (ManagedConnection conn : connections) {
            System.err.println("*** CONNECTION POOL - "+conn.getObjectId()+" - last time busy: "+conn.getLastBusy()+" ***");
        }
        System.err.println("*** CONNECTION POOL - PRINTED STATUS OF "+connections.size()+" POOLED CONNECTIONS ***");
    }

}
