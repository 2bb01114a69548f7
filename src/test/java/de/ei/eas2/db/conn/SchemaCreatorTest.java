/*
 * Checks SchemaCreator against HSQLDB file databases: that a schema is created on an empty
 * database, that a second start finds it present and keeps both data and the admin row, and that
 * the HSQLDB and MySQL scripts hold equal statement counts. It also checks that opening the
 * connection layer through TestDatabase already leaves the schema in place.
 */
package de.ei.eas2.db.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.db.Database;
import de.ei.eas2.db.TestDatabase;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaCreatorTest {

    @TempDir
    Path tmp;

    /**
     * Returns null when ADMIN has no row for the key; the key is concatenated into the SQL and is
     * only ever a constant here.
     */
    private static String adminValue(Connection c, String key) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select AVALUE from ADMIN where AKEY = '" + key + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void schemaIsCreatedOnAnEmptyDatabaseAndLeftAloneOnTheNextStart() throws Exception {
        // A fresh temp directory for each test, so the first createSchemaIfMissing always meets an
        // empty database.
        String url = "jdbc:hsqldb:file:" + tmp.resolve("eas2");
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            // true means the schema was created on this call; on the second start the same call
            // returns false.
            assertTrue(SchemaCreator.createSchemaIfMissing(c, false));
            assertEquals(Database.getSchemaGeneration(), adminValue(c, "SCHEMA_GENERATION"));
            assertEquals(Database.getSchemaVersion(), adminValue(c, "SCHEMA_VERSION"));
            try (Statement st = c.createStatement()) {
                st.executeUpdate("insert into PARTNER (PID) values ('kept')");
                // shutdown closes the file database, so the second connection reopens it from disk
                // and checks what was actually stored.
                st.execute("shutdown");
            }
        }
        try (Connection c = DriverManager.getConnection(url, "sa", "");
             Statement st = c.createStatement()) {
            assertFalse(SchemaCreator.createSchemaIfMissing(c, false));
            try (ResultSet rs = st.executeQuery("select count(*) from PARTNER where PID = 'kept'")) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
            // Exactly one row: the second start added no duplicate admin entry.
            try (ResultSet rs = st.executeQuery("select count(*) from ADMIN where AKEY = 'SCHEMA_GENERATION'")) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
            st.execute("shutdown");
        }
    }

    @Test
    void bothScriptsHoldTheSameTables() throws Exception {
        // Compares only the number of statements in each script, not their contents.
        assertEquals(SchemaCreator.readStatements(SchemaCreator.HSQLDB_SCHEMA).size(),
            SchemaCreator.readStatements(SchemaCreator.MYSQL_SCHEMA).size());
    }

    @Test
    void theConnectionLayerCreatesTheSchemaOnFirstOpen() throws Exception {
        // Must run before the ConnectionManager opens the pool; the path is chosen once per JVM,
        // so tests that ran earlier share the same file.
        TestDatabase.useFreshDatabase();
        ConnectionManager cm = new ConnectionManager();
        // Already false here because constructing the ConnectionManager created the schema.
        assertFalse(SchemaCreator.createSchemaIfMissing(cm));
        try (ManagedReadStatement st = cm.createReadStatement();
             ResultSet rs = st.executeQuery("select AVALUE from ADMIN where AKEY = 'SCHEMA_GENERATION'")) {
            assertTrue(rs.next());
            assertEquals(Database.getSchemaGeneration(), rs.getString(1));
        }
    }
}
