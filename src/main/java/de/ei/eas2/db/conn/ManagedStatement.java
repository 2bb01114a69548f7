/*
 * Base for the managed statement types. It holds the connection wrapper and the current JDBC
 * Statement, and runs each execution through a bounded retry loop. Subclass callbacks create the
 * statement lazily. Between attempts the loop closes and nulls the statement and reconnects, so
 * each callback must be able to recreate it. close releases the statement and then the connection
 * wrapper.
 */
package de.ei.eas2.db.conn;

import de.ei.eas2.common.Helper;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransactionRollbackException;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManagedStatement implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(ManagedStatement.class);

    static final int SLEEP_TIME_STATEMENT_RETRY = 1; // wait 1 second before a retry
    static final int MAX_RETRIES_STATEMENT = 5;

    protected ManagedConnection conn;
    protected Statement statement;

    /**
     * Makes up to MAX_RETRIES_STATEMENT attempts. Three kinds of failure are retried: integrity
     * violations whose lowercased message names neither i_msgid nor i_trans_id, recoverable
     * exceptions, and rollback exceptions. Any other exception, including a plain SQLException, is
     * wrapped and thrown at once. Every retried failure, including the last one, is followed by a
     * sleep and a reconnect. Five recoverable failures therefore give five sleeps and five
     * reconnects, and then the fifth exception is thrown.
     */
    protected Object executeWithExceptionHandlingAndRetries(Callable<Object> methodDoingTheRealWork) throws SQLException {
        // This placeholder is thrown only if the loop makes no attempt at all.
        SQLException lastCaughtException = new SQLException();

        for (int count = MAX_RETRIES_STATEMENT; count > 0; count--) {
            try {
                return methodDoingTheRealWork.call();

            } catch (SQLIntegrityConstraintViolationException e) {
                lastCaughtException = e;
                // violations of the message id and transaction id indexes are re-thrown without retry
                if (e.getMessage().toLowerCase().contains("i_msgid")) {
                    throw e;
                } else if (e.getMessage().toLowerCase().contains("i_trans_id")) {
                    throw e;
                } else {
                    logger.warn("*** CONNECTION POOL - {}: STATEMENT EXECUTION FAILED ***", conn.getObjectId());
                    lastCaughtException.printStackTrace();
                }
            } catch (SQLRecoverableException | SQLTransactionRollbackException e) {
                lastCaughtException = e;
                logger.warn("*** CONNECTION POOL - {}: STATEMENT EXECUTION FAILED ***", conn.getObjectId());
                lastCaughtException.printStackTrace();
            } catch (Exception e) {
                throw new SQLException(e);
            }

            // Sleep and retry
            logger.info("*** CONNECTION POOL - {}: waiting {} seconds ***", conn.getObjectId(), SLEEP_TIME_STATEMENT_RETRY);
            Helper.sleep(SLEEP_TIME_STATEMENT_RETRY);
            logger.info("*** CONNECTION POOL - {}: RETRY! ***", conn.getObjectId());
            reconnect();
        }

        throw lastCaughtException;
    }

    /**
     * The statement is closed first so the next callback prepares a new one against the new
     * connection.
     */
    private void reconnect() throws SQLException {
        closeStatementIfAware();
        conn.reconnect();
    }

    protected void closeStatementIfAware() throws SQLException {
        if (statement != null) {
            statement.close();
            statement = null;
        }
    }

    //
    // implements Closeable and AutoCloseable
    // 
    @Override
    public void close() throws IOException {
        // The statement field is nulled in finally, even when closing it fails.
        if (this.statement != null) {
            try {
                this.statement.close();
            } catch (SQLException e) {
                throw new IOException(e);
            } finally {
                this.statement = null;
            }
        }
        closeConn();
    }

    protected void closeConn() {
        if (conn != null) {
            conn.close();
            conn = null;
        }
    }

    /**
     * Does nothing once close has nulled the connection wrapper.
     */
    public void commit() throws SQLException {
        if (conn != null) {
            conn.commit();
        }
    }

}
