package de.ei.eas2.prog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.gui.ConnectionFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server starts without a licence file in config-only mode, creates its database and interface
 * directories, serves the configuration port and stops cleanly on SIGTERM.
 */
class ServerStartTest {

    @TempDir
    Path dir;

    @Test
    void startsConfigOnlyServesTheConfigPortAndStopsOnSigterm() throws Exception {
        // The temp directory holds no licence file.
        ServerProcess server = new ServerProcess(dir);
        try {
            assertTrue(server.output().contains("switching to config only mode"), server.output());
            assertTrue(Files.isDirectory(dir.resolve("data/interface/in")));
            assertTrue(Files.exists(dir.resolve("data/db/eas2.script")));

            ConnectionFactory.ConfigurationSession session =
                    ConnectionFactory.loginToConfigServer("localhost", server.configPort(), server.configPassword());
            assertEquals(ConnectionFactory.SessionState.ESTABLISHED, session.state);
            // A wrong password is reported as a session state, not an exception.
            assertEquals(ConnectionFactory.SessionState.WRONG_PASSWORD,
                    ConnectionFactory.loginToConfigServer("localhost", server.configPort(), "wrong").state);
        } finally {
            // close stops the process with SIGTERM. The termination line is checked after it.
            server.close();
        }
        assertTrue(server.output().contains("*** program terminated ***"), server.output());
    }
}
