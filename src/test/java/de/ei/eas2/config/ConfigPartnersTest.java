/*
 * Tests the partner commands against a real server process that is started once in a temporary
 * directory and shared, with one GUI login session, by every test. Partner changes go through
 * ModelPartners and ClientServerIO, while the protocol checks open IOHandler connections, write
 * tab-separated command strings and read the replies directly. When the server refuses a command
 * without answering, the read throws IOException. The reason is then confirmed in the server's
 * output through waitFor. The first test ends by deleting all partners, so the partner table is
 * left empty for whatever runs after it.
 */
package de.ei.eas2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.c2r.ClientServerIO;
import de.ei.eas2.gui.partners.ModelPartners;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.commons.cli.Option;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The partner commands through a running server, sent by the GUI's own partner model.
 */
class ConfigPartnersTest {

    /**
     * Static, so JUnit makes one directory for the whole class; the server's data tree lives
     * there, which is why the partner's _DEAD_ marker is looked up under it.
     */
    @TempDir
    static Path dir;
    /**
     * Shared by all tests; the session carries the host, port and session id used both by
     * ClientServerIO and by connectToConfigServer(session).
     */
    static ServerProcess server;
    static ConnectionFactory.ConfigurationSession session;

    /**
     * Runs once before any test; guiLogin needs the server process already running.
     */
    @BeforeAll
    static void start() throws Exception {
        server = new ServerProcess(dir);
        session = server.guiLogin();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Builds a complete partner whose fields, apart from the port, come from its id, e.g. "P1"
     * gets hisid "P1-AS2"; the port varies so a connection test can aim at a listening or a closed
     * socket.
     */
    static Partner partner(String pid, int port) {
        Partner p = new Partner();
        p.setPid(pid);
        p.setMyid("ME");
        p.setHisid(pid + "-AS2");
        p.setServer("localhost");
        p.setPortno(port);
        p.setUri("/as2");
        p.setRetryPattern("1,5,*");
        p.setEnabled(Partner.ENABLE_BOTH);
        return p;
    }

    /**
     * Refreshes first, because the model's list does not follow server-side adds, renames and
     * deletes by itself; an unknown id gives -1, as the check after deleting P3 relies on.
     */
    static int index(ModelPartners model, String pid) {
        model.refreshAll();
        return model.getIndexForId(pid);
    }

    @Test
    void partnersAreAddedListedChangedRenamedAndDeleted() throws Exception {
        ModelPartners model = new ModelPartners();
        assertEquals(0, model.addPartner(partner("P1", 1)));
        Partner p2 = partner("P2", 1);
        // With P2 naming P1 as its master, P1 counts as a master or forward profile and P2 does
        // not.
        p2.setMaster("P1");
        model.addPartner(p2);
        assertEquals("P1", ClientServerIO.getRemotePartnerProfile(session, "P1").getPid());
        // An unknown id comes back as null rather than as an exception.
        assertEquals(null, ClientServerIO.getRemotePartnerProfile(session, "NOBODY"));
        assertTrue(model.isMasterOrForwardProfile(index(model, "P1")));
        assertFalse(model.isMasterOrForwardProfile(index(model, "P2")));
        assertEquals("P1", model.getPartnerStatusForId("P1").getPid());

        // The element is edited in place and written back; p keeps the version it was read with,
        // and that version is what makes the second write stale.
        Partner p = model.getElementAt(index(model, "P1"));
        p.setDescr("changed");
        assertTrue(model.setPartnerAt(index(model, "P1"), p));
        assertEquals("changed", ClientServerIO.getRemotePartnerProfile(session, "P1").getDescr());
        // the same, now stale, version is refused
        p.setDescr("stale");
        assertThrows(OptimisticLockingException.class, () -> model.setPartnerAt(index(model, "P1"), p));
        // a stale delete is refused too and leaves the partner's directory active
        try (IOHandler h = ConnectionFactory.connectToConfigServer(session)) {
            // Fields are command, user, partner id and version; 0 is not P1's version after the
            // update, so the delete is refused.
            h.writeString("PARTNERS-DEL\tgui\tP1\t0");
            assertNotEquals("DONE", h.readString());
        }
        assertFalse(Files.exists(dir.resolve("data/interface/out/P1/_DEAD_")));
        // the connect version keeps its audit log only in MySQL
        assertEquals("Audit log is supported for MySQL only!", model.getAuditLogForPartner("P1"));

        // After the rename the old id is gone on the server, and the later steps address the
        // partner only as P3.
        assertTrue(model.setPartnerPidAt(index(model, "P2"), "P3"));
        assertEquals(null, ClientServerIO.getRemotePartnerProfile(session, "P2"));
        // P3 has no transactions, so nothing is released.
        assertEquals(0, model.releaseTransactionsForPartner("P3"));
        model.delPartnerAt(index(model, "P3"));
        assertEquals(-1, index(model, "P3"));
        model.delAllPartners();
        // A new model reads the count afresh, so the check does not depend on the list held by the
        // model that deleted.
        assertEquals(0, new ModelPartners().getTotalPartnerCount());
    }

    @Test
    void connectionTestReachesThePartnerAndItsCertificateIsImported() throws Exception {
        // Port 0 gets a free port; the operating system completes incoming TCP connections into
        // the socket's backlog even though accept is never called, so the test connection
        // succeeds.
        try (ServerSocket peer = new ServerSocket(0)) {
            String[] answer = testConnection(partner("PEER", peer.getLocalPort()));
            assertEquals("OK", answer[0], String.join(" ", answer));
        }
        int closed;
        // Binding and closing at once yields a port number with nothing listening, so the
        // connection attempt gets ConnectException.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String[] answer = testConnection(partner("PEER", closed));
        assertEquals("ERROR", answer[0]);
        // testConnection puts the class name of the server's exception last.
        assertTrue(answer[answer.length - 1].startsWith("java.net.ConnectException"), Arrays.toString(answer));

        X509Certificate cert = TestKeys.selfSigned("CN=ssl peer").cert;
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer(15)) {
            // The command carries the alias, an e-mail address and a description; the server then
            // asks for the certificate and answers OK once it is stored.
            ioH.writeString("PARTNERS-IMPORT_SSL_CERT\tgui\tsslpeer\tops@localhost\tpeer cert");
            assertEquals("SEND CERT", ioH.readString());
            ioH.writeSerializedObject(cert);
            assertEquals("OK", ioH.readString());
        }
        // an object of a class that neither certificates nor connection tests send is refused unread
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer(15)) {
            ioH.writeString("PARTNERS-IMPORT_SSL_CERT\tgui\tother\tops@localhost\tnot a cert");
            assertEquals("SEND CERT", ioH.readString());
            // Option is serializable but not of an accepted class; the server drops the connection
            // without an answer and logs the filter's rejection.
            ioH.writeSerializedObject(new Option("x", "not a certificate"));
            assertThrows(IOException.class, ioH::readString);
        }
        server.waitFor("filter status: REJECTED", 10);
        // The certificate from the first import shows up under its alias.
        assertTrue(Arrays.stream(ClientServerIO.getCertificateList(session)).anyMatch(c -> c.getAlias().equals("sslpeer")));
    }

    @Test
    void unknownCommandsPartnersAndSessionsGetNoAnswer() throws Exception {
        // Each refused command gets no reply: the connection closes, the read fails, and the
        // reason is checked in the server output.
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            ioH.writeString("PARTNERS-RENAME_ALL\tgui");
            assertThrows(IOException.class, ioH::readString);
        }
        server.waitFor("UNKOWN COMMAND: PARTNERS-RENAME_ALL", 10);
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            ioH.writeString("PARTNERS-DEL\tgui\tNOBODY\t0");
            assertThrows(IOException.class, ioH::readString);
        }
        server.waitFor("record 'NOBODY' does not exist", 10);
        // Same host and port as the real session, but a session id the server never issued.
        ConnectionFactory.ConfigurationSession stranger = new ConnectionFactory.ConfigurationSession();
        stranger.host = session.host;
        stranger.port = session.port;
        stranger.sessionId = "SESSION-ID-unknown";
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer(stranger)) {
            ioH.writeString("PARTNERS-TRUNCATE");
            assertThrows(IOException.class, ioH::readString);
        }
        server.waitFor("unauthorized access", 10);
    }

    /** As DialogTryConnection sends it; on an error the exception and certificate chain follow. */
    static String[] testConnection(Partner p) throws IOException, ClassNotFoundException {
        // The whole partner goes in its dumpObject form after the command and user fields.
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer(15)) {
            ioH.writeString("PARTNERS-TEST_CONNECTION\tgui\t" + p.dumpObject());
            String answer = ioH.readString();
            // On success the answer's tab-separated fields are the result.
            if (answer.startsWith("OK")) {
                return answer.split("\t");
            }
            // The reads follow the server's order: the serialized exception first, then the string
            // after it; the result is the status, that string and the exception's class name.
            Object e = ioH.readSerializedObject();
            return new String[] { answer.split("\t")[0], ioH.readString(), e.getClass().getName() };
        }
    }
}
