/*
 * Runs SELECT text given at call time through the base class's retry wrapper. It uses a
 * forward-only, read-only plain Statement that is created on the first attempt and again after any
 * failed attempt. The SQL is stored in a field so that every retry callback runs the same text.
 */
package de.ei.eas2.db.conn;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ManagedReadStatement extends ManagedStatement {

    public ManagedReadStatement(ManagedConnection conn) {
        this.conn = conn;
    }

    String theSQLtoExecute = null;

    public ResultSet executeQuery(String sql) throws SQLException {
        theSQLtoExecute = sql;
        return (ResultSet) executeWithExceptionHandlingAndRetries(() -> executeQueryCallback());
    }

    private ResultSet executeQueryCallback() throws SQLException {
        if (statement == null) {
            statement = conn.getConn().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        }
        return statement.executeQuery(theSQLtoExecute);
    }
}
