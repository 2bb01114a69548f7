/*
 * Runs update or DDL text given at call time through the retry wrapper, using a plain Statement
 * created lazily. Both execute and executeUpdate run JDBC executeUpdate; execute simply discards
 * the row count.
 */
package de.ei.eas2.db.conn;

import java.sql.SQLException;

public class ManagedWriteStatement extends ManagedStatement {

    public ManagedWriteStatement(ManagedConnection conn) {
        this.conn = conn;
    }

    String theSQLtoExecute = null;

    public int executeUpdate(String sql) throws SQLException {
        theSQLtoExecute = sql;
        Integer result = (Integer) executeWithExceptionHandlingAndRetries(() -> executeCallback());
        return result.intValue();
    }

    public void execute(String sql) throws SQLException {
        theSQLtoExecute = sql;
        executeWithExceptionHandlingAndRetries(() -> executeCallback());
    }

    private Integer executeCallback() throws SQLException {
        if (statement == null) {
            statement = conn.getConn().createStatement();
        }
        return statement.executeUpdate(theSQLtoExecute);
    }

    /**
     * Returns 0 before any statement exists, and after a retry or close has nulled it.
     */
    public int getUpdateCount() throws SQLException {
        if (statement != null) {
            return statement.getUpdateCount();
        } else {
            return 0;
        }
    }
}
