package de.ei.eas2.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Settings for a test: the repository's EAS2.properties with free ports on this machine, its
 * database and directories below the test's own directory (the shipped trace directory aside),
 * and the test's overrides ("key=value").
 */
public final class TestSettings {

    private static final String[] PORT_KEYS = { "conn.http.port", "conn.config.port", "healthcheck.port", "rest.service.port" };
    private static final String[] DIRECTORY_KEYS = { "primary.interface.root", "db.export.directory" };
    /** The trace directory ships with the repository; tests use it where it is, not a copy of their own. */
    private static final String[] SHIPPED_DIRECTORY_KEYS = { "iotrace.directory", "iotrace.trigger" };

    private TestSettings() {
    }

    /** Writes EAS2.properties into dir, the working directory of a program started there. */
    public static Path write(Path dir, String... overrides) throws IOException {
        Properties p = new Properties();
        // The path is relative to the JVM's working directory, so tests must run from the
        // repository root.
        try (InputStream in = Files.newInputStream(Paths.get(PropertyStore.SETTINGS_FILE))) {
            p.load(in);
        }
        for (String key : PORT_KEYS) {
            p.setProperty(key, String.valueOf(freePort()));
        }
        for (String key : DIRECTORY_KEYS) {
            // Relative values end up below dir. Path.resolve returns an absolute value unchanged.
            // The key must be present, or resolve gets null.
            p.setProperty(key, dir.resolve(p.getProperty(key)).toString());
        }
        for (String key : SHIPPED_DIRECTORY_KEYS) {
            // Made absolute against the repository, so a child started in dir still finds the
            // shipped trace files.
            p.setProperty(key, Paths.get(p.getProperty(key)).toAbsolutePath().toString());
        }
        // An HSQLDB file database below dir, so each test gets its own.
        p.setProperty("db.url", "jdbc:hsqldb:file:" + dir.resolve("data/db/eas2"));
        // Overrides are applied last and win over the ports and paths above. Limit 2 keeps any "="
        // inside the value, and an override without "=" throws.
        for (String override : overrides) {
            String[] kv = override.split("=", 2);
            p.setProperty(kv[0], kv[1]);
        }
        Files.createDirectories(dir);
        Path file = dir.resolve(PropertyStore.SETTINGS_FILE);
        try (OutputStream out = Files.newOutputStream(file)) {
            p.store(out, "test settings");
        }
        return file;
    }

    /** Writes the settings and makes them the settings of this JVM. */
    public static Path install(Path dir, String... overrides) throws IOException {
        Path file = write(dir, overrides);
        PropertyReader.setAlternatePropertyStore(new PropertyStore(file));
        return file;
    }

    /** Makes the settings written into dir (e.g. by ServerProcess) the settings of this JVM too. */
    public static void use(Path dir) {
        PropertyReader.setAlternatePropertyStore(new PropertyStore(dir.resolve(PropertyStore.SETTINGS_FILE)));
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket closes again before the port is
        // returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
