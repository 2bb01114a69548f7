/*
 * Adapts one pooled connection to the JaVers ConnectionProvider interface; the connection is
 * borrowed at construction and stays busy until shutdown.
 */
package de.ei.eas2.db.conn;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionProvider implements org.javers.repository.sql.ConnectionProvider {
    private ManagedConnection connection = null;
    public ConnectionProvider() throws SQLException {
        connection = ConnectionManager.newConnectionManager().getConnection();
    }

    public Connection getConnection() throws SQLException {
        Connection conn = connection.getConn();
        // isValid(0) sets no time limit on the check; an invalid connection is reopened in place.
        if (!conn.isValid(0)) {
            connection.reconnect();
            conn = connection.getConn();
        }

        return conn;
    }

    public void shutdown() {
        connection.close();
    }
}
