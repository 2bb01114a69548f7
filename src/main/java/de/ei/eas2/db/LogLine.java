package de.ei.eas2.db;

import de.ei.eas2.common.Helper;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One row of the LOGLINE table: a log message written for a transaction by the database log
 * appender. Level is the log4j intLevel (200 error ... 500 debug).
 */
public class LogLine extends DbObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long tid;
    private int level;
    private String thread;
    private Timestamp created;
    private String text;

    public long getId() {
        return id;
    }

    void setId(long id) {
        this.id = id;
    }

    public long getTid() {
        return tid;
    }

    void setTid(long tid) {
        this.tid = tid;
    }

    public int getLevel() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }

    public String getThread() {
        return thread;
    }

    void setThread(String thread) {
        this.thread = thread;
    }

    /**
     * The creation time in JDBC timestamp text form, e.g. "2024-01-31 12:00:00.123", or null.
     */
    public String getCreated() {
        return created == null ? null : created.toString();
    }

    void setCreated(Timestamp created) {
        this.created = created;
    }

    public String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    /**
     * Thread name and text are base64 encoded, so tabs and line breaks in a message cannot break
     * the tab-separated line.
     */
    @Override
    public String dumpObject() {
        // The closing "." field keeps trailing fields from being lost. String.split drops trailing
        // empty strings, so an empty encoded text would otherwise leave fields[5] missing when the
        // row is loaded.
        return id + TAB + tid + TAB + level + TAB
            + Helper.base64encode(thread) + TAB
            + created + TAB
            + Helper.base64encode(text) + TAB
            + ".";
    }

    @Override
    public void loadObject(String o) throws LoadObjectException {
        // Fields are read in the order dumpObject writes them, and the trailing "." is ignored. A
        // row with fewer than six fields raises ArrayIndexOutOfBoundsException, which is reported
        // as a LoadObjectException.
        String[] fields = o.split(TAB);
        try {
            int i = 0;
            id = Long.parseLong(fields[i++]);
            tid = Long.parseLong(fields[i++]);
            level = Integer.parseInt(fields[i++]);
            thread = Helper.base64decode(nullify(fields[i++]));
            created = timestampOrNull(fields[i++]);
            text = Helper.base64decode(nullify(fields[i++]));
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // NumberFormatException and bad base64 or timestamp text are IllegalArgumentExceptions.
            throw new LoadObjectException(e);
        }
    }

    @Override
    public int compareTo(DbObject o) {
        // Orders by id only. The argument must be a LogLine; any other DbObject fails the cast
        // with ClassCastException.
        return Long.compare(id, ((LogLine) o).id);
    }

    @Override
    public String toString() {
        return text;
    }
}
