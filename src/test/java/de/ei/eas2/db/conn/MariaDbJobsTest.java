/*
 * Starts a private MariaDB server, installs settings that point the connection layer at it and
 * opens the pool as a cluster edition server would, then starts the config server in this JVM and
 * logs in to it. The tests send commands through that login the way the GUI does, then check both
 * the answers and the rows left in the database. The fields are static and filled once in start(),
 * so both tests share one server, one schema and one session. Their assertions do not depend on
 * which test runs first.
 */
package de.ei.eas2.db.conn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.TestSettings;
import de.ei.eas2.threads.ConfigServer;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.config.audit.AuditableClasses;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.LogLine;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.rest.SpringIntegration;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.MaintenanceWatcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MySQL branches on MariaDB: the audit log and the cluster edition, their pieces started
 * directly as a licensed server would start them (no licence here: eas2s itself stays config-only
 * and refuses MySQL).
 */
class MariaDbJobsTest {

    /**
     * Static so that one directory serves the whole class; it holds the MariaDB data, the settings
     * and the log4j configuration written by the cluster test.
     */
    @TempDir
    static Path dir;
    static MariaDb mariaDb;
    static Database db;
    /**
     * Set only after a login reports ESTABLISHED; if none of the attempts succeeds it stays null.
     */
    static ConnectionFactory.ConfigurationSession session;

    @BeforeAll
    static void start() throws Exception {
        mariaDb = new MariaDb(dir);
        String[] settings = mariaDb.settings();
        // The first three entries are db.url, db.user and db.pwd from MariaDb.settings();
        // max.queue.count=1 is the size the cluster test later waits for the queue to shrink to.
        TestSettings.install(dir, settings[0], settings[1], settings[2], "max.queue.count=1",
                "dbwatcher.pause=1", "dbwatcher.delete.interval=1", "database.logging=1");
        // Must follow install so that the pool reads the MariaDB settings; it also creates the
        // schema before Database and the audit log use it.
        MariaDb.openAsClusterEdition();
        db = new Database();
        // as eas2s.initializeAuditLog on MySQL
        AuditableClasses.registerClass(Partner.class, List.of("version"));
        AuditableClasses.registerClass(As2Cert.class, List.of("version", "keyStore"));
        AuditableClasses.registerClass(MailSrv.class, List.of("version"));
        AuditLog.registerConnectionProvider(new ConnectionProvider());
        // Right after the schema is created and the audited classes are registered, the audit log
        // is not yet reported as in place; orElseThrow fails the setup if no answer comes back at
        // all.
        assertEquals(false, db.isAuditLogInPlace().orElseThrow());
        new ConfigServer().start();
        int port = Integer.parseInt(PropertyReader.getConnConfigPort());
        // Up to 100 login attempts 100 ms apart, so the config server has about ten seconds to
        // start listening.
        for (int i = 0; i < 100 && session == null; i++) {
            ConnectionFactory.ConfigurationSession s =
                    ConnectionFactory.loginToConfigServer("localhost", port, PropertyReader.getConnConfigPwd());
            if (s.state == ConnectionFactory.SessionState.ESTABLISHED) {
                session = s;
            } else {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the embedded REST service that the cluster test starts, before the database
        // beneath it goes away.
        SpringIntegration.stopSpringApplication();
        // Stays null when the MariaDb constructor skipped the class (no server installed) or
        // failed.
        if (mariaDb != null) {
            mariaDb.close();
        }
    }

    /** Sends one command the way the GUI does and returns the first answer line. */
    static String send(String command) throws Exception {
        // Each call opens its own connection from the session and closes it afterwards; answers of
        // more than one line need their own handler, as the node listing does.
        try (IOHandler h = ConnectionFactory.connectToConfigServer(session)) {
            h.writeString(command);
            return h.readString();
        }
    }

    @Test
    void changesToPartnersCertificatesAndMailServersShowInTheAuditLog() throws Exception {
        Partner p = new Partner();
        p.setPid("AUDITED");
        p.setMyid("ME");
        p.setHisid("HIM");
        p.setRetryPattern("1,5,*");
        p.setDescr("first");
        // The second tab-separated field is the acting user, which the audit output shows in
        // parentheses, as the checks below expect.
        assertEquals("DONE", send("PARTNERS-ADD\talice\t" + p.dumpObject()));
        // Read back from the database so that the modification sends the stored record, not the
        // one built locally.
        p = db.getPartner("AUDITED");
        p.setDescr("second");
        assertEquals("DONE", send("PARTNERS-MOD\tbob\t" + p.dumpObject()));

        As2Cert cert = new As2Cert();
        cert.setAlias("audited-cert");
        cert.setName("CN=audited");
        // Added directly rather than through the config server, so only the CERTS-UPDATE by carol
        // is expected under her name; that command takes the alias, address, comment and current
        // version.
        db.addAs2Cert(cert);
        assertEquals("OK", send("CERTS-UPDATE\tcarol\taudited-cert\tcert@localhost\tnew comment\t"
                + db.getAs2Cert("audited-cert").getVersion()));

        MailSrv m = new MailSrv();
        m.setSid("audited-mail");
        m.setHost("localhost");
        m.setPort(25);
        assertEquals("DONE", send("MAILSRV-ADD\tdave\t" + m.dumpObject()));

        String partnerLog = send("PARTNERS-AUDITLOG\tAUDITED");
        // The partner's log must hold both its creation and bob's later change to the description.
        assertTrue(partnerLog.contains("Partner 'AUDITED'") && partnerLog.contains("(bob)")
                && partnerLog.contains("second") && partnerLog.contains("record created"), partnerLog);
        String certLog = send("CERTS-AUDITLOG\taudited-cert");
        assertTrue(certLog.contains("As2Cert 'audited-cert'") && certLog.contains("(carol)")
                && certLog.contains("new comment"), certLog);
        String mailLog = send("MAILSRV-AUDITLOG\taudited-mail");
        assertTrue(mailLog.contains("MailSrv 'audited-mail'") && mailLog.contains("(dave)"), mailLog);
        String all = send("ADMIN-AUDITLOG");
        assertTrue(all.contains("(bob)") && all.contains("(carol)") && all.contains("(dave)"), all);
    }

    @Test
    void clusterNodesAreListedCountedStoppedAndDeletedAndTheirPiecesRun() throws Exception {
        // each node's server row, as DBWatcher keeps it on a processing node
        As2Server node1 = db.createOrGetServer("127.0.0.1", 1001);
        As2Server node2 = db.createOrGetServer("127.0.0.1", 1002);
        assertEquals(node1.getId(), db.createOrGetServer("127.0.0.1", 1001).getId());
        node1.setName("node1");
        node1.setStatus(As2Server.Status.Running);
        db.updServer(node1);
        node2.setName("node2");
        node2.setStatus(As2Server.Status.Stopped);
        db.updServer(node2);
        long id1 = node1.getId().orElseThrow();
        long id2 = node2.getId().orElseThrow();
        // Two finished transactions on node2 give the count of 2 asserted for it below.
        for (int i = 0; i < 2; i++) {
            Transaction t = new Transaction();
            t.setServerId(id2);
            t.setMsgid("cluster-" + i);
            t.setDir("R");
            t.setDone(1);
            db.writeTransaction(t);
        }

        try (IOHandler h = ConnectionFactory.connectToConfigServer(session)) {
            h.writeString("ADMIN-LIST_CLUSTER_NODES");
            // The answer is a count line followed by one line per node: here "2" and then two
            // lines naming node1 and node2.
            assertEquals("2", h.readString());
            String nodes = h.readString() + h.readString();
            assertTrue(nodes.contains("node1") && nodes.contains("node2"), nodes);
        }
        assertEquals("2", send("ADMIN-COUNT_NODE_TRANSACTIONS\t" + id2));
        // While node1's status is Running the delete answers RUNNING instead of DONE; the stop
        // request that follows marks its row as shut down.
        assertEquals("RUNNING", send("ADMIN-DELETE_CLUSTER_NODE\t" + id1));
        assertEquals("DONE", send("ADMIN-REQUEST_STOP_CLUSTER\t" + id1));
        assertTrue(db.createOrGetServer("127.0.0.1", 1001).isShutdown());
        // Deleting node2 with node1 as second id moves node2's two transactions to node1:
        // afterwards node1 counts 2 and node2 counts 0.
        assertEquals("DONE", send("ADMIN-DELETE_CLUSTER_NODE\t" + id2 + "\t" + id1));
        assertEquals("2", send("ADMIN-COUNT_NODE_TRANSACTIONS\t" + id1));
        assertEquals("0", send("ADMIN-COUNT_NODE_TRANSACTIONS\t" + id2));

        // configuration node: the maintenance watcher trims the queue to max.queue.count
        MaintenanceWatcher watcher = new MaintenanceWatcher();
        // With max.queue.count=1 the watcher trims node1's two transactions to one; the loop polls
        // for up to about ten seconds.
        watcher.start();
        for (int i = 0; i < 100 && db.countTransactionsForServer(id1) > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, db.countTransactionsForServer(id1));

        // processing node: the REST service, embedded, on this node's server id
        RestApplication.setServerId(id1);
        SpringIntegration.startSpringApplication();
        // HTTP Basic credentials: "username:password" encoded in ISO-8859-1 and then Base64.
        String auth = Base64.getEncoder().encodeToString((PropertyReader.getRestServiceUsername() + ":"
                + PropertyReader.getRestServicePassword()).getBytes(StandardCharsets.ISO_8859_1));
        HttpResponse<String> partners = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + PropertyReader.getRestServicePort() + PropertyReader.getRestServicePath()
                        + "/partners")).header("Authorization", "Basic " + auth).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, partners.statusCode(), partners.body());

        // the MySQL log appender writes a transaction's log lines into LOGLINE
        Path config = dir.resolve("log4j2-mysql.xml");
        // Loads appender plugins from de.ei.eas2.logging and routes every info-level event to the
        // MySQL appender named "db".
        Files.writeString(config, "<Configuration packages=\"de.ei.eas2.logging\"><Appenders><MySQL name=\"db\"/>"
                + "</Appenders><Loggers><Root level=\"info\"><AppenderRef ref=\"db\"/></Root></Loggers></Configuration>");
        Configurator.reconfigure(config.toUri());
        Transaction t = db.getTransactionFromMsgId("cluster-1", "R");
        // Ties the next logged line to t, so that reading the log lines by t's id finds exactly
        // that one line.
        Logging.setTransactionParameter(t);
        LogManager.getLogger("de.ei.eas2.test").info("logged into MySQL");
        LogLine[] lines = db.getLogLinesForTid(String.valueOf(t.getId()));
        assertEquals(1, lines.length);
        assertEquals("logged into MySQL", lines[0].getText());
    }
}
