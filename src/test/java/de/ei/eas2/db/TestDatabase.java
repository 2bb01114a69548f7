package de.ei.eas2.db;

import de.ei.eas2.db.conn.ManagedConnection;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Points the connection layer at a fresh HSQLDB file database below target/ before anything opens
 * the database. The pool is static, so this happens once per test JVM; the settings otherwise come
 * from EAS2.properties in the working directory (the repository root under surefire).
 */
public final class TestDatabase {

    /**
     * This stays null until the first call, then stays fixed for the JVM.
     */
    private static Path databaseFile;

    private TestDatabase() {
    }

    public static synchronized Path useFreshDatabase() {
        if (databaseFile == null) {
            // The millisecond directory gives each run an empty database, and "eas2" is its file
            // name.
            databaseFile = Paths.get("target", "test-db", "db-" + System.currentTimeMillis(), "eas2").toAbsolutePath();
            ManagedConnection.overRideDatabasePath(databaseFile.toString());
        }
        return databaseFile;
    }

    /** A key that no other test run uses, so tests stay independent in a shared database. */
    public static String unique(String prefix) {
        return prefix + "-" + System.nanoTime();
    }
}
