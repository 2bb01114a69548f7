package de.ei.eas2.db.conn;

import de.ei.eas2.common.TestSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;

/**
 * A private MariaDB server (Debian's mariadb-server) for a test: its own data directory, socket and
 * a free port on localhost, with database "eas2" and user "eas2". The test is skipped where MariaDB
 * is not installed.
 */
public final class MariaDb implements AutoCloseable {

    private static final Path SERVER = Paths.get("/usr/sbin/mariadbd");
    private final Process process;
    public final int port;

    public MariaDb(Path dir) throws IOException, InterruptedException {
        // Without the server binary the test is skipped, not failed.
        Assumptions.assumeTrue(Files.isExecutable(SERVER), "MariaDB is not installed");
        Path data = dir.resolve("mariadb");
        String socket = dir.resolve("mariadb.sock").toString();
        // This creates a data directory of its own. --no-defaults keeps any option files on the
        // host out of it.
        run(List.of("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=root",
                "--auth-root-authentication-method=normal", "--skip-test-db"));
        port = TestSettings.freePort();
        process = new ProcessBuilder(SERVER.toString(), "--no-defaults", "--datadir=" + data, "--socket=" + socket,
                "--port=" + port, "--bind-address=127.0.0.1", "--user=root")
                .redirectErrorStream(true).redirectOutput(dir.resolve("mariadb.log").toFile()).start();
        // The shutdown hook stops the server if the JVM ends before close() runs.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String sql = "create database eas2; create user eas2@'127.0.0.1' identified by 'pw';"
                + " grant all on eas2.* to eas2@'127.0.0.1';";
        // The socket appears only once the server is up. The loop tries about every 200 ms, for
        // about 20 s, and gives up early if the server died. The server log becomes the error
        // message.
        for (int i = 0; ; i++) {
            try {
                run(List.of("mariadb", "--no-defaults", "-S", socket, "-uroot", "-e", sql));
                break;
            } catch (IOException e) {
                if (i > 100 || !process.isAlive()) {
                    throw new IOException(Files.readString(dir.resolve("mariadb.log")), e);
                }
                Thread.sleep(200);
            }
        }
    }

    /** The settings that point the programs at this database. */
    public String[] settings() {
        // The user and password are the ones created in the constructor.
        return new String[] { "db.url=jdbc:mysql://127.0.0.1:" + port + "/eas2", "db.user=eas2", "db.pwd=pw" };
    }

    /**
     * Opens the pool and creates the schema the way a server with a cluster edition licence does
     * (ConnectionManager(connectVersion false, clusterEdition true)); without a licence the server
     * itself refuses MySQL.
     */
    public static void openAsClusterEdition() throws SQLException {
        new ConnectionManager(false, true);
    }

    private static void run(List<String> command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/mariadb-commands.log"))).start();
        // A command fails if it runs over 60 s or exits non-zero. Its output is appended under
        // target/ of the working directory.
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException("failed: " + command);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // The wait is bounded, so a hung server cannot block the test end.
        process.waitFor(30, TimeUnit.SECONDS);
    }
}
