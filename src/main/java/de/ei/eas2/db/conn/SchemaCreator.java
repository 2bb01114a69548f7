package de.ei.eas2.db.conn;

import de.ei.eas2.db.Database;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the tables when a database is opened for the first time: if the PARTNER table cannot be
 * read, the schema script for the detected database type (resources de/ei/eas2/db/schema-*.sql)
 * is run and the schema version and generation are recorded in ADMIN. A database that has the
 * table is left alone.
 */
final class SchemaCreator {

    private static final Logger logger = LoggerFactory.getLogger(SchemaCreator.class);

    /**
     * "where 1 = 0" matches no rows, so the query tests only that the table exists and can be
     * read, however large it is.
     */
    static final String PROBE_SQL = "select count(*) from PARTNER where 1 = 0";
    static final String HSQLDB_SCHEMA = "/de/ei/eas2/db/schema-hsqldb.sql";
    static final String MYSQL_SCHEMA = "/de/ei/eas2/db/schema-mysql.sql";
    static final String ADMIN_INSERT = "insert into ADMIN (AKEY, AVALUE) values (?, ?)";

    private SchemaCreator() {
    }

    /**
     * Runs on the first open of the database by the connection layer; returns true if the schema
     * was created.
     */
    static boolean createSchemaIfMissing(ConnectionManager cm) throws SQLException {
        ManagedConnection mc = cm.getConnection();
        try {
            // The connection is closed in finally, also when the script fails partway.
            return createSchemaIfMissing(mc.getConn(), ConnectionManager.isMySQL());
        } finally {
            mc.close();
        }
    }

    static boolean createSchemaIfMissing(Connection conn, boolean mySql) throws SQLException {
        // Any SQLException from the probe counts as a missing schema, not just a missing table.
        if (hasSchema(conn)) {
            return false;
        }
        String script = mySql ? MYSQL_SCHEMA : HSQLDB_SCHEMA;
        logger.info("empty database - creating the schema from {}", script);
        try (Statement st = conn.createStatement()) {
            for (String sql : readStatements(script)) {
                // Statements run one at a time in script order. The first failure stops the run,
                // and then no ADMIN rows are written.
                st.execute(sql);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement(ADMIN_INSERT)) {
            ps.setString(1, "SCHEMA_VERSION");
            ps.setString(2, Database.getSchemaVersion());
            ps.executeUpdate();
            ps.setString(1, "SCHEMA_GENERATION");
            ps.setString(2, Database.getSchemaGeneration());
            ps.executeUpdate();
        }
        // In auto-commit mode every statement is already committed, and JDBC rejects commit()
        // there, so it is called only otherwise.
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
        return true;
    }

    private static boolean hasSchema(Connection conn) {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(PROBE_SQL)) {
            return true;
        } catch (SQLException e) {
            logger.debug("no PARTNER table: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Splits the script at semicolons that end a line; lines starting with "--" are comments.
     */
    static List<String> readStatements(String resource) throws SQLException {
        String text;
        try (InputStream in = SchemaCreator.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new SQLException("schema script not found: " + resource);
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException(e);
        }
        List<String> statements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // "\\R" matches any line break, so a script with CRLF endings splits the same as one with
        // LF endings.
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("--") || trimmed.isEmpty()) {
                continue;
            }
            // The untrimmed line is kept, so indentation inside a statement survives. The last ";"
            // and the surrounding whitespace are cut, e.g. "create table A (X int);" becomes
            // "create table A (X int)".
            sb.append(line).append('\n');
            if (trimmed.endsWith(";")) {
                statements.add(sb.substring(0, sb.lastIndexOf(";")).trim());
                sb.setLength(0);
            }
        }
        // Text after the last line-ending semicolon forms no statement and is not run.
        return statements;
    }
}
