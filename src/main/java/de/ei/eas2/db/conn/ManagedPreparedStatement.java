/*
 * Wraps a JDBC prepared statement so that parameter values are recorded first and bound only when
 * the statement is used. Each set call appends a typed holder to a list. Before every execution or
 * batch add, fillInColumnValues replays the whole list onto the current PreparedStatement. Because
 * of this, when the base class closes and recreates the statement between retry attempts, the same
 * values are bound again. The statement is prepared lazily from the stored SQL; generated keys are
 * requested only when the first use is executeInsertForGeneratedId. Nothing in this class clears
 * the recorded values, so callers must set all parameters before executing.
 */
package de.ei.eas2.db.conn;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

public class ManagedPreparedStatement extends ManagedStatement {

    /**
     * SQL text kept for the life of the object so the statement can be prepared again after a
     * retry has closed and nulled it.
     */
    private String sql;

    /**
     * No database call happens here; the statement is prepared on the first addBatch or execute.
     */
    public ManagedPreparedStatement(ManagedConnection conn, String sql) {
        this.conn = conn;
        this.sql = sql;
    }

    /**
     * Not routed through the retry wrapper. Every recorded value is bound again for each batch
     * entry, in insertion order, so a later set for the same index wins. For example, setInt(1,5),
     * addBatch, setInt(1,7), addBatch binds 5 then 7 for the second entry, which ends up with 7.
     */
    public final void addBatch() throws SQLException {
        if (statement == null) {
            statement = conn.getConn().prepareStatement(sql);
        }
        fillInColumnValues();
        ((PreparedStatement) statement).addBatch();
    }

    /**
     * The callback returns the JDBC row count boxed as an Integer, which is unboxed here.
     */
    public int executeUpdate() throws SQLException {
        Integer result = (Integer) executeWithExceptionHandlingAndRetries(() -> executeUpdateCallback());
        return result.intValue();
    }

    /**
     * Returns column 1 of the first generated-key row, or null when the driver returns no key row.
     */
    public Long executeInsertForGeneratedId() throws SQLException {
        return (Long) executeWithExceptionHandlingAndRetries(() -> executeInsertCallback());
    }

    /**
     * Runs the query with the recorded values; the result set stays valid until close().
     */
    public ResultSet executeQuery() throws SQLException {
        return (ResultSet) executeWithExceptionHandlingAndRetries(() -> executeQueryCallback());
    }

    /**
     * Runs once per attempt. After a failed attempt the base class has closed and nulled the
     * statement, so this prepares it again and rebinds every value.
     */
    private ResultSet executeQueryCallback() throws SQLException {
        if (statement == null) {
            statement = conn.getConn().prepareStatement(sql);
        }
        fillInColumnValues();
        return ((PreparedStatement) statement).executeQuery();
    }

    private Integer executeUpdateCallback() throws SQLException {
        if (statement == null) {
            statement = conn.getConn().prepareStatement(sql);
        }
        fillInColumnValues();
        return ((PreparedStatement) statement).executeUpdate();
    }

    private Long executeInsertCallback() throws SQLException {
        if (statement == null) {
            // Generated keys can only be requested at prepare time, so only this path asks for
            // them.
            statement = conn.getConn().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        }
        fillInColumnValues();
        ((PreparedStatement) statement).executeUpdate();
        // The key result set is closed by try-with-resources before the value is returned.
        try ( ResultSet rs = statement.getGeneratedKeys()) {
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return null;
            }
        }
    }

    /**
     * Does nothing when no addBatch has created a statement. It does not retry. On failure it
     * closes and nulls the statement before rethrowing, so the next addBatch prepares a fresh one.
     */
    public void executeBatchUpdate() throws SQLException {
        if (statement == null) {
            return;
        }

        SQLException ex = null;
        try {
            statement.executeBatch();
        } catch (SQLException sqlException) {
            ex = sqlException;
            closeStatementIfAware();
            throw ex;
        }
    }

    /**
     * Base holder carrying the JDBC parameter index, which counts from 1. A bare ColumnValue
     * matches no branch in fillInColumnValues and is skipped.
     */
    protected class ColumnValue {

        protected int idx;
    }
    /**
     * Used for logging. Index 2 with "abc" formats as "index=2, value=abc (String)".
     */
    protected class ColumnStringValue extends ColumnValue {

        protected String val;

        @Override
        public String toString() {
            return String.format(STATEMENT_PARAMETER_LINE_PATTERN, idx, val, "String");
        }
    }

    /**
     * Bound with setNString rather than setString, but it logs with the same "String" label.
     */
    protected class ColumnUtf8StringValue extends ColumnValue {

        protected String val;

        @Override
        public String toString() {
            return String.format(STATEMENT_PARAMETER_LINE_PATTERN, idx, val, "String");
        }
    }

    protected class ColumnIntValue extends ColumnValue {

        protected int val;

        @Override
        public String toString() {
            return String.format(STATEMENT_PARAMETER_LINE_PATTERN, idx, val, "int");
        }
    }

    protected class ColumnLongValue extends ColumnValue {

        protected long val;

        @Override
        public String toString() {
            return String.format(STATEMENT_PARAMETER_LINE_PATTERN, idx, val, "long");
        }
    }

    protected class ColumnBigDecimalValue extends ColumnValue {

        protected BigDecimal val;

        @Override
        public String toString() {
            return String.format(STATEMENT_PARAMETER_LINE_PATTERN, idx, val, "BigDecimal");
        }
    }

    protected class ColumnTimestampValue extends ColumnValue {

        protected Timestamp val;

        @Override
        public String toString() {
            return String.format(STATEMENT_PARAMETER_LINE_PATTERN, idx, val, "Timestamp");
        }
    }

    /**
     * Logs only the length, counting null as 0. Three bytes at index 4 give "index=4, length=3
     * (byteArray)".
     */
    protected class ColumnByteArrayValue extends ColumnValue {

        protected byte[] val;

        @Override
        public String toString() {
            return String.format(STATEMENT_PARAMETER_LINE_PATTERN_BYTEARRAY, idx, val != null ? val.length : 0);
        }
    }

    protected class ColumnObjectValue extends ColumnValue {

        protected Object val;

        @Override
        public String toString() {
            return String.format(STATEMENT_PARAMETER_LINE_PATTERN, idx, val, "Object");
        }
    }

    /**
     * Insertion order is the replay order.
     */
    private List<ColumnValue> columnValues = new LinkedList<>();
    static final String STATEMENT_PARAMETER_LINE_PATTERN = "index=%s, value=%s (%s)";
    static final String STATEMENT_PARAMETER_LINE_PATTERN_BYTEARRAY = "index=%s, length=%s (byteArray)";

    /**
     * The holder subclasses are siblings, so each entry matches exactly one instanceof branch.
     * Callers must create the statement before calling this.
     */
    private void fillInColumnValues() throws SQLException {
        for (ColumnValue cv : columnValues) {
            if (cv instanceof ColumnStringValue) {
                ColumnStringValue strCv = (ColumnStringValue) cv;
                ((PreparedStatement) statement).setString(cv.idx, strCv.val);
            }
            if (cv instanceof ColumnUtf8StringValue) {
                ColumnUtf8StringValue utf8Cv = (ColumnUtf8StringValue) cv;
                ((PreparedStatement) statement).setNString(cv.idx, utf8Cv.val);
            }
            if (cv instanceof ColumnIntValue) {
                ColumnIntValue intCv = (ColumnIntValue) cv;
                ((PreparedStatement) statement).setInt(cv.idx, intCv.val);
            }
            if (cv instanceof ColumnLongValue) {
                ColumnLongValue longCv = (ColumnLongValue) cv;
                ((PreparedStatement) statement).setLong(cv.idx, longCv.val);
            }
            if (cv instanceof ColumnBigDecimalValue) {
                ColumnBigDecimalValue decimalCv = (ColumnBigDecimalValue) cv;
                ((PreparedStatement) statement).setBigDecimal(cv.idx, decimalCv.val);
            }
            if (cv instanceof ColumnTimestampValue) {
                ColumnTimestampValue tsCv = (ColumnTimestampValue) cv;
                ((PreparedStatement) statement).setTimestamp(cv.idx, tsCv.val);
            }
            if (cv instanceof ColumnByteArrayValue) {
                ColumnByteArrayValue bytesCv = (ColumnByteArrayValue) cv;
                ((PreparedStatement) statement).setBytes(cv.idx, bytesCv.val);
            }
            if (cv instanceof ColumnObjectValue) {
                ColumnObjectValue objCv = (ColumnObjectValue) cv;
                ((PreparedStatement) statement).setObject(cv.idx, objCv.val);
            }
        }
    }

    /**
     * Only records the value; the index is not checked here, so a bad index fails when the
     * statement runs.
     */
    public void setString(int idx, String val) {
        ColumnStringValue cv = new ColumnStringValue();
        cv.idx = idx;
        cv.val = val;
        columnValues.add(cv);
    }

    public void setUtf8String(int idx, String val) {
        ColumnUtf8StringValue cv = new ColumnUtf8StringValue();
        cv.idx = idx;
        cv.val = val;
        columnValues.add(cv);
    }

    public void setInt(int idx, int val) {
        ColumnIntValue cv = new ColumnIntValue();
        cv.idx = idx;
        cv.val = val;
        columnValues.add(cv);
    }

    public void setLong(int idx, long val) {
        ColumnLongValue cv = new ColumnLongValue();
        cv.idx = idx;
        cv.val = val;
        columnValues.add(cv);
    }

    public void setBigDecimal(int idx, BigDecimal val) {
        ColumnBigDecimalValue cv = new ColumnBigDecimalValue();
        cv.idx = idx;
        cv.val = val;
        columnValues.add(cv);
    }

    public void setTimestamp(int idx, Timestamp val) {
        ColumnTimestampValue cv = new ColumnTimestampValue();
        cv.idx = idx;
        cv.val = val;
        columnValues.add(cv);
    }

    public void setByteArray(int idx, byte[] val) {
        ColumnByteArrayValue cv = new ColumnByteArrayValue();
        cv.idx = idx;
        cv.val = val;
        columnValues.add(cv);
    }

    public void setObject(int idx, Object val) {
        ColumnObjectValue cv = new ColumnObjectValue();
        cv.idx = idx;
        cv.val = val;
        columnValues.add(cv);
    }
}
