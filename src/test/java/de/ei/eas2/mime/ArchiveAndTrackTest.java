package de.ei.eas2.mime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.TestSettings;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.jacars.server.ArchiveServer;
import de.ei.tt.server.TTServer;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A message received over SMTP goes to the archive and its track-and-trace events go to the T&T
 * service, with the stand-in servers as peers. Without a licence the server starts neither the
 * SMTP receiver nor the T&T handler; they are started here as a licensed server would.
 */
class ArchiveAndTrackTest {

    @TempDir
    static Path dir;
    /**
     * Both servers are started with port 0 and the port they return goes into the settings.
     */
    static ArchiveServer archive = new ArchiveServer("archivist", "pw", null);
    static TTServer tt = new TTServer("tracker", "pw", null);
    static int ttPort;

    @BeforeAll
    static void start() throws Exception {
        // The port is kept so the T&T server can restart on the port the settings name.
        ttPort = tt.start(0);
        TestSettings.install(dir, "jacars.host=localhost", "jacars.port=" + archive.start(0), "jacars.scheme=http",
                "jacars.username=archivist", "jacars.password=pw", "jacars.archive=EDI", "jacars.timeout=10",
                "tt.service.host=localhost", "tt.service.port=" + ttPort, "tt.service.user=tracker",
                "tt.service.password=pw", "tt.handler.pause=1");
        // what RestApplication.main sets when it finds no licence file
        eas2s.setLicman(new RestApplication(), new LicenseManager());
        // This creates the interface directories the processor delivers received files into.
        FileIOInterfaceDirs.createInterfaceDirs();
        Partner p = new Partner();
        p.setPid("MAILER");
        p.setMyid("me@localhost");
        // The mail addresses match the From and To of receive(), which is how the message is tied
        // to MAILER.
        p.setHisid("partner@localhost");
        p.setRetryPattern("1,5,*");
        p.setEnabled(Partner.ENABLE_BOTH);
        new Database().addPartner(p);
    }

    static void receive(String content) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress("partner@localhost"));
        msg.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress("me@localhost"));
        msg.setSubject("EDI");
        msg.setText(content);
        // saveChanges sets the headers before the processor reads the message.
        msg.saveChanges();
        new MimeMessageProcessor(msg).process();
    }

    @Test
    void aReceivedFileIsArchived() throws Exception {
        receive("UNA:+.? 'archived");
        // Both tests send to the same archive server, so the document is found by its marker text.
        ArchiveServer.Document doc = archive.getDocuments().stream()
                .filter(d -> new String(d.content(), StandardCharsets.UTF_8).contains("archived")).findFirst().orElseThrow();
        assertEquals("RECEIVE", doc.metadata().path("direction").asText());
        assertEquals("EDI", doc.metadata().path("archive").asText());
        assertEquals("MAILER", doc.metadata().path("sender").asText());
        assertTrue(doc.metadata().path("taId").asLong() > 0, doc.metadata().toString());
    }

    @Test
    void theEventsOfATransferReachTheServiceAndUnsentOnesSurviveARestart() throws Exception {
        // as eas2s starts the handler
        TTHandler handler = new TTHandler();
        handler.readQueueFromPersistentStore();
        assertTrue(handler.probeService());
        handler.start();
        receive("UNA:+.? 'tracked");
        // The three event types of one received and archived file.
        List<String> types = waitForEvents(3);
        assertTrue(types.containsAll(List.of("EAS2_RECV_MSG", "EAS2_FILE_DELIVERED", "EAS2_ARCHIVE")), types.toString());
        JsonNode archived = tt.getEvents().stream().filter(e -> e.path("type").asText().equals("EAS2_ARCHIVE"))
                .findFirst().orElseThrow();
        assertTrue(archived.toString().contains(String.valueOf(archive.getDocuments().get(archive.getDocuments().size() - 1).id())),
                archived.toString());

        // the service goes away; at shutdown the unsent events are written to the persistent queue
        tt.stop();
        assertFalse(handler.probeService());
        receive("UNA:+.? 'queued");
        // The handler thread is stopped first, so the queue is drained and stored only from this
        // thread.
        Eas2Thread.requestAllThreadsToStop();
        handler.join(10000);
        handler.drainEventQueue();
        assertFalse(handler.isQueueEmpty());
        handler.makeQueuePersistent();
        // The queue file is relative, in the working directory.
        Path queueFile = Paths.get("ttqueue.bin");
        assertTrue(Files.exists(queueFile));

        // next start: the events are reloaded and sent
        tt.start(ttPort);
        TTHandler next = new TTHandler();
        next.readQueueFromPersistentStore();
        // Reading the stored queue removes the file.
        assertFalse(Files.exists(queueFile));
        assertFalse(next.isQueueEmpty());
        next.drainEventQueue();
        assertTrue(next.isQueueEmpty());
        // The six events are the three from before the stop plus the requeued ones; at least two
        // receive events.
        assertTrue(waitForEvents(6).stream().filter("EAS2_RECV_MSG"::equals).count() >= 2);
    }

    /**
     * This waits up to 100 × 100 ms = 10 s and returns whatever arrived. The caller checks the
     * count.
     */
    static List<String> waitForEvents(int count) throws InterruptedException {
        for (int i = 0; i < 100 && tt.getEvents().size() < count; i++) {
            Thread.sleep(100);
        }
        return tt.getEvents().stream().map(e -> e.path("type").asText()).collect(Collectors.toList());
    }
}
