package de.ei.eas2;

import de.ei.eas2.common.TestSettings;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.GuiMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The AS2 server started as a user starts it: eas2s in its own JVM, in a working directory that
 * holds test settings (free ports on this machine). No licence file is there, so it runs config-only.
 */
public class ServerProcess implements AutoCloseable {

    private final Process process;
    private final Thread reader;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    public final Path dir;
    public final Properties settings = new Properties();

    public ServerProcess(Path dir, String... overrides) throws IOException, InterruptedException {
        this.dir = dir;
        Path file = TestSettings.write(dir, overrides);
        try (var in = java.nio.file.Files.newInputStream(file)) {
            settings.load(in);
        }
        // The child runs on the same Java binary and class path as the test, and in dir, so eas2s
        // reads the EAS2.properties written there.
        process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "de.ei.eas2.prog.eas2s")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Drains the merged stdout and stderr. Without a reader, the child could block once the
        // pipe buffer fills, and waitFor would have no lines to scan.
        reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    output.add(line);
                }
            } catch (IOException e) {
                // the process ended
            }
        });
        // Daemon, so a child that never closes its output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The constructor returns only after this line has appeared. It throws AssertionError
        // after 60 s, or earlier if the process exits.
        waitFor("*** all threads started ***", 60);
    }

    public int configPort() {
        return Integer.parseInt(settings.getProperty("conn.config.port"));
    }

    public String configPassword() {
        return settings.getProperty("conn.config.pwd");
    }

    /**
     * Logs in as the GUI does and makes the session the GUI's own, so that the GUI's model classes
     * send their commands to this server (prog.gui and GuiMain.runGui do the same).
     */
    public ConnectionFactory.ConfigurationSession guiLogin() {
        // Security.addProvider returns -1 and changes nothing when the provider is already
        // installed, so repeated logins are harmless.
        Security.addProvider(new BouncyCastleProvider());
        ConnectionFactory.ConfigurationSession login =
                ConnectionFactory.loginToConfigServer("localhost", configPort(), configPassword());
        if (login.state != ConnectionFactory.SessionState.ESTABLISHED) {
            throw new AssertionError("login failed: " + login.state + "\n" + output(), login.exception);
        }
        // Fields are copied into the existing object rather than replacing it, because model
        // classes fetch it through GuiMain.getConfigurationSession().
        ConnectionFactory.ConfigurationSession gui = GuiMain.getConfigurationSession();
        gui.sessionId = login.sessionId;
        gui.host = login.host;
        gui.port = login.port;
        gui.pwd = login.pwd;
        gui.adminSession = login.adminSession;
        gui.state = login.state;
        gui.guiCss = login.guiCss;
        gui.srvCss = login.srvCss;
        DbObject.setCompatibility(login.srvCss.getSchemaGeneration());
        return gui;
    }

    /** Waits until the server has printed a line containing text; fails if it ends or time runs out. */
    public void waitFor(String text, int seconds) throws InterruptedException {
        // 1000L keeps the product in long, so large values of seconds cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Streaming a synchronizedList needs its lock held by hand. Otherwise an add from the
            // reader thread can cause a ConcurrentModificationException.
            synchronized (output) {
                if (output.stream().anyMatch(l -> l.contains(text))) {
                    return;
                }
            }
            // Checked after the scan, so a line printed just before the process exited is still
            // found.
            if (!process.isAlive()) {
                break;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("server did not print '" + text + "':\n" + output());
    }

    public String output() {
        synchronized (output) {
            return String.join("\n", output);
        }
    }

    public Process process() {
        return process;
    }

    /** Stops the server with SIGTERM, which runs its shutdown hook. */
    @Override
    public void close() throws InterruptedException {
        // Process.destroy() would also close the pipes, and the shutdown output would be lost
        process.toHandle().destroy();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // Bounded wait for the reader to collect the last output lines before close returns.
        reader.join(10000);
    }
}
