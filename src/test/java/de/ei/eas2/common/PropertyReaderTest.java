/*
 * Checks that PropertyReader reads typed values, defaults and "not configured" states from a
 * settings file. Each test first calls useSettings, which writes the file into the shared
 * temporary directory and makes it the reader's store; only after that do the getters see those
 * values. The store is reset once after all tests.
 */
package de.ei.eas2.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads settings through PropertyReader from a settings file written by each test.
 */
class PropertyReaderTest {

    /**
     * Static, so all tests write the same file in one directory; each useSettings overwrites
     * whatever an earlier test left there.
     */
    @TempDir
    static Path dir;

    /**
     * Without the reset, later test classes in the same JVM would still read this class's
     * temporary store.
     */
    @AfterAll
    static void restoreDefaultStore() {
        PropertyReader.resetPropertyStore();
    }

    /**
     * Creates a new PropertyStore after every write, so each call replaces all earlier keys rather
     * than adding to them.
     */
    private static void useSettings(String... lines) throws IOException {
        Path file = dir.resolve(PropertyStore.SETTINGS_FILE);
        Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
        PropertyReader.setAlternatePropertyStore(new PropertyStore(file));
    }

    @Test
    void typedValuesAreReadBackTrimmed() throws IOException {
        // Spaces around values are trimmed: "conn.config.port = 18081  " reads as "18081", and "
        // Config " still marks a configuration node. The flag "0" reads as false.
        useSettings("conn.config.port = 18081  ", "dirwatcher.pause=10", "max.file.age=7",
                "jacars.port=18095", "shutdown.timeout=30", "ce.node.type= Config ",
                "debug.connection.pool=true", "eas2.instance.create.partner.enabled=0");

        assertEquals("18081", PropertyReader.getConnConfigPort());
        assertEquals(10L, PropertyReader.getDirWatcherPause());
        assertEquals(7, PropertyReader.getMaxFileAge());
        assertEquals(Integer.valueOf(18095), PropertyReader.getJacarsPort());
        assertEquals(30, PropertyReader.getShutdownTimeout());
        assertTrue(PropertyReader.isCeConfigurationNode());
        assertTrue(PropertyReader.isDebugConnectionPool());
        assertFalse(PropertyReader.getEas2InstanceCreatePartnerEnabled());
    }

    @Test
    void absentOrEmptyKeysReadAsNotConfigured() throws IOException {
        // An empty mail.to reads as null, but an empty db.pwd reads as "". The unparsable "soon"
        // gives a null timeout. The absent shutdown.timeout falls back to 60. A value of only
        // spaces leaves command.on.receive inactive. The absent partner flag defaults to true.
        useSettings("mail.to=", "db.pwd=", "jacars.timeout=soon", "command.on.receive=  ");

        assertNull(PropertyReader.getMailHost());
        assertNull(PropertyReader.getMailTo());
        assertEquals("", PropertyReader.getDbPwd());
        assertNull(PropertyReader.getJacarsTimeout());
        assertEquals(60, PropertyReader.getShutdownTimeout());
        assertFalse(PropertyReader.isHttpsConfigured());
        assertFalse(PropertyReader.isCommandOnReceiveActive());
        assertFalse(PropertyReader.isPartnerDisableThresholdConfigured());
        assertFalse(PropertyReader.isCeConfigurationNode());
        assertTrue(PropertyReader.getEas2InstanceCreatePartnerEnabled());
    }

    @Test
    void missingFileGivesAnEmptyStore() {
        // A settings file that does not exist raises no error here; each getter just reads as
        // unset.
        PropertyReader.setAlternatePropertyStore(new PropertyStore(dir.resolve("missing.properties")));

        assertNull(PropertyReader.getEas2Language());
        assertFalse(PropertyReader.isSmtpConfigured());
    }

    @Test
    void zeroOneFlagsKeepTheirKeyAndDefault() throws IOException {
        useSettings("errhandling.connect.refused.retry=0", "errhandling.reply.mdn.retry=1",
                "conn.https.port=18443", "secondary.interface.root=interface2");

        // A BooleanProperty keeps the key it was read from, as well as its value.
        PropertyStore.BooleanProperty refused = PropertyReader.isErrHandlingConnectRefusedRetry();
        assertEquals("errhandling.connect.refused.retry", refused.getProperty());
        assertFalse(refused.isTrue());
        assertTrue(PropertyReader.isErrHandlingReplyMdnRetry().isTrue());
        // defaults: connect retries on, reply retries and implicit retry off
        assertTrue(PropertyReader.isErrHandlingConnectTimeoutRetry().isTrue());
        assertFalse(PropertyReader.isErrHandlingReplyHttpRetry().isTrue());
        assertFalse(PropertyReader.isErrHandlingConnectRetryImplicit().isTrue());
        // a feature counts as configured once its port or directory is set
        assertTrue(PropertyReader.isHttpsConfigured());
        assertTrue(PropertyReader.isSecondaryInterfaceRootActive());
    }

    @Test
    void coloursAndAdminClients() throws IOException {
        // Colours are accepted both as "r, g, b" triples and as hex. The admin list is split on
        // commas with spaces trimmed, so "bob" matches.
        useSettings("gui.alternate.rows.color=10, 20, 30", "gui.highlight.rows.color=#ff0000",
                "eas2.admin.clients=alice, bob");

        assertEquals(new Color(10, 20, 30), PropertyReader.getAlternateRowsColor());
        assertEquals(Color.RED, PropertyReader.getHighlightRowsColor());
        assertTrue(PropertyReader.isAdminClient("bob"));
        assertFalse(PropertyReader.isAdminClient("carol"));
        assertFalse(PropertyReader.isAdminClient(null));

        // This replaces the whole file. An unparsable or missing colour still yields a non-null
        // colour, and bob is no longer an admin.
        useSettings("gui.alternate.rows.color=light grey");
        assertNotNull(PropertyReader.getAlternateRowsColor());
        assertNotNull(PropertyReader.getHighlightRowsColor());
        assertFalse(PropertyReader.isAdminClient("bob"));
    }
}
