package de.ei.eas2.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.ei.eas2.ServerProcess;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.certs.ModelCerts;
import de.ei.eas2.gui.partners.DryRunParameters;
import de.ei.eas2.gui.partners.ModelPartners;
import de.ei.eas2.gui.partners.SendFileParameters;
import de.ei.eas2.gui.queue.ModelLogMessages;
import de.ei.eas2.gui.queue.ModelMultifile;
import de.ei.eas2.gui.queue.ModelQueue;
import de.ei.eas2.tcpip.IOHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The direct commands (dry-run receive, send file, send certificate, fetch) and the queue
 * commands on the transactions they leave, through a running server. The partner's AS2 URL is a
 * small HTTP server in this test that records what it gets and acknowledges it with "200 OK".
 */
class ConfigDirectAndQueueTest {

    @TempDir
    static Path dir;
    static ServerProcess server;
    static HttpServer peer;
    static final List<byte[]> received = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        peer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        peer.createContext("/as2", x -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            x.getRequestBody().transferTo(body);
            received.add(body.toByteArray());
            byte[] ack = "200 OK".getBytes();
            x.getResponseHeaders().add("Content-Type", "text/plain");
            x.sendResponseHeaders(200, ack.length);
            x.getResponseBody().write(ack);
            x.close();
        });
        peer.start();
        server = new ServerProcess(dir.resolve("server"));
        server.guiLogin();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        peer.stop(0);
    }

    static ModelPartners partners(Partner... add) throws IOException, Exception {
        ModelPartners model = new ModelPartners();
        for (Partner p : add) {
            model.addPartner(p);
        }
        model.refreshAll();
        return model;
    }

    /** The transactions QUEUE-LIST gives for the condition, as AsyncTransactionLoader reads them. */
    static List<Transaction> queue(String where) throws Exception {
        List<Transaction> list = new ArrayList<>();
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            ioH.writeString("QUEUE-LIST\t" + where);
            for (String record; !(record = ioH.readString()).equals("DONE"); ) {
                Transaction t = new Transaction();
                t.loadObject(record);
                list.add(t);
            }
        }
        return list;
    }

    static String send(String command) throws IOException {
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            ioH.writeString(command);
            return ioH.readString();
        }
    }

    @Test
    void dryRunReceiveLeavesATransactionTheQueueCommandsWorkOn() throws Exception {
        ModelPartners model = partners(ConfigPartnersTest.partner("DRY", peer.getAddress().getPort()));
        Path file = Files.writeString(dir.resolve("order.edi"), "UNA:+.? 'UNB+UNOC:3+A+B'");
        Path more = Files.writeString(dir.resolve("more.txt"), "more");
        assertTrue(model.recvFileFromPartnerAt(model.getIndexForId("DRY"), dryRun(file, more)), model.getErrMsg());

        ModelQueue modelQueue = new ModelQueue();
        assertEquals(1, modelQueue.getDates().length);
        assertTrue(Arrays.asList(modelQueue.getPIDs()).contains("DRY"));
        Transaction t = queue("PID = 'DRY'").get(0);
        assertEquals("R", t.getDir());
        assertEquals(2, new ModelMultifile(t).getRowCount());
        // log lines are written to a MySQL log database only
        assertEquals(0, new ModelLogMessages(t, Level.DEBUG).getRowCount());

        String id = String.valueOf(t.getId());
        assertTrue(send("QUEUE-STOP\tgui\t" + id + "\tfalse\t" + t.getVersion()).startsWith("DONE\t"));
        try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
            // as the GUI's queue model downloads: the received message has no MDN file to offer
            ioH.writeString("QUEUE-DOWNLOAD\t" + id + "\tMDN");
            assertEquals("EXCEPTION", ioH.readString());
            ioH.writeString("ACK");
            assertTrue(ioH.readString().contains("file not found"));
        }
        assertEquals("DONE", send("QUEUE-MDNREMOVE\tDRY\t" + t.getMsgid()));
        assertTrue(send("QUEUE-RELEASE\tgui\t" + id + "\tfalse\t" + t.getVersion())
                .startsWith("de.ei.eas2.db.OptimisticLockingException"), "stale version");
        t = queue("ID = '" + id + "'").get(0);
        assertEquals("DONE", send("QUEUE-RELEASE\tgui\t" + id + "\ttrue\t" + t.getVersion()));
        t = queue("ID = '" + id + "'").get(0);
        assertEquals(Transaction.ST_REPARSE, t.getStatus());
        assertEquals("DONE", send("QUEUE-MDNRELEASE\tgui\t" + id + "\tDRY\t" + t.getMsgid() + "\t" + t.getVersion()));
        assertEquals(Transaction.ST_MDN_RLSD, queue("ID = '" + id + "'").get(0).getStatus());
    }

    @Test
    void filesAndCertificatesAreSentAndFetchesRequested() throws Exception {
        ModelPartners model = partners(ConfigPartnersTest.partner("PEER", peer.getAddress().getPort()));
        Path file = Files.writeString(dir.resolve("invoice.edi"), "UNA:+.? 'UNB+UNOC:3+A+B'");
        int peerIndex = model.getIndexForId("PEER");
        assertTrue(model.sendFileToPartnerAt(peerIndex, sendFile(file)), model.getErrMsg());
        assertEquals(1, received.size());
        assertTrue(new String(received.get(0)).contains("UNB+UNOC"));
        assertEquals(1, queue("PID = 'PEER' and DIR = 'S'").size());

        ModelCerts certs = new ModelCerts();
        certs.importPubKey("peercert", TestKeys.selfSigned("CN=peer").cert.getEncoded());
        certs.refreshList();
        assertTrue(model.sendCertToPartnerAt(peerIndex, certs.getValueAt(certs.getIndexForAlias("peercert"))), model.getErrMsg());
        assertEquals(2, received.size());

        // a fetch request is signed; without a licence the connect version has no key of its own to sign with
        assertFalse(model.fetchFromPartnerAt(peerIndex));
        assertEquals("can't find a private key!", model.getErrMsg());
        assertEquals(2, received.size());
        assertEquals("partner 'NOBODY' not in database", send("DIRECT-FETCH\tNOBODY"));
    }

    static DryRunParameters dryRun(Path file, Path more) {
        return new DryRunParameters() {
            public String getAs2From() { return "DRY-AS2"; }
            public String getAs2To() { return "ME"; }
            public String getMailTo() { return null; }
            public String getMailCc() { return null; }
            public String getMailReplyTo() { return null; }
            public String getSubject() { return "dry run"; }
            public String getFile2Receive() { return file.toString(); }
            public String getContentType() { return "application/edifact"; }
            public String[] getAdditionalFile2Receive() { return new String[] { more.toString() }; }
            public String[] getAdditionalContentType() { return new String[] { "text/plain" }; }
            public boolean isDryRun() { return true; }
            public boolean receiveTheFile() { return true; }
        };
    }

    static SendFileParameters sendFile(Path file) {
        return new SendFileParameters() {
            public String getMailTo() { return null; }
            public String getMailCc() { return null; }
            public String getMailBcc() { return null; }
            public String getMailReplyTo() { return null; }
            public String getSubject() { return "invoice"; }
            public String getFile2Send() { return file.toString(); }
            public String getContentType() { return "application/edifact"; }
            public String[] getAdditionalFile2Send() { return new String[0]; }
            public String[] getAdditionalContentType() { return new String[0]; }
            public int getMdnTimeout() { return 10; }
            public boolean sendTheFile() { return true; }
        };
    }
}
