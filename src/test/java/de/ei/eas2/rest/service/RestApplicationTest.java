/*
 * Tests the REST application with real HTTP requests made by java.net.http. settings() installs
 * test settings in a temporary directory, registers a licence manager and creates the interface
 * directories. call builds each request from PropertyReader's port, path and credentials, and
 * parses the body as JSON when it begins with a brace or bracket. All tests share one database and
 * one set of interface directories, so each test uses its own partner ids and the paging check
 * filters by customer number.
 */
package de.ei.eas2.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.KeyValueFile;
import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.TestSettings;
import de.ei.eas2.common.fileio.DeliveryReportSaver;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.mail.internet.MimeBodyPart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Every endpoint family of the REST application over HTTP, on the port, path and user of test
 * settings written before Spring starts. Received transactions and delivery reports are laid down
 * with the server's own savers, as the server does after a transfer.
 */
@SpringBootTest(classes = RestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class RestApplicationTest {

    /**
     * Shared by all requests of all tests.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static Path dir;

    @BeforeAll
    static void settings() throws Exception {
        // The settings and every data and interface directory go below this directory.
        dir = Files.createTempDirectory("rest");
        // Puts the secondary interface root below dir and switches on interface.in.res.file, in
        // addition to the default test settings.
        TestSettings.install(dir, "secondary.interface.root=" + dir.resolve("data/interface2"), "interface.in.res.file=true");
        // as RestApplication.main does: no licence file exists, so this registers the connect version
        LicenseManager lm = new LicenseManager();
        lm.readLicense(dir.resolve("eas2.lic").toString());
        eas2s.setLicman(new RestApplication(), lm);
        // Creates the interface directories that the send, MDN, receive and report tests write
        // into and read from.
        FileIOInterfaceDirs.createInterfaceDirs();
    }

    /**
     * json is null when the body does not begin with { or [, such as the plain status text; text
     * always holds the raw body.
     */
    record Answer(int status, JsonNode json, String text) {
    }

    static Answer call(String method, String path, String body, boolean auth) throws Exception {
        // The URL joins the configured port and base path with path, so path must begin with a
        // slash.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + PropertyReader.getRestServicePort()
                + PropertyReader.getRestServicePath() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json");
        // Without auth no Authorization header is sent, which the tests use to expect 401.
        if (auth) {
            String credentials = PropertyReader.getRestServiceUsername() + ":" + PropertyReader.getRestServicePassword();
            // HTTP Basic: the username and password are joined by a colon, encoded as UTF-8, then
            // as Base64.
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        String text = r.body();
        // Only a body whose first character is { or [ is parsed; JSON with leading whitespace
        // would keep json null.
        return new Answer(r.statusCode(), text.startsWith("{") || text.startsWith("[") ? JSON.readTree(text) : null, text);
    }

    static Answer call(String method, String path, String body) throws Exception {
        // Authenticated, as every test uses except the authentication checks.
        return call(method, path, body, true);
    }

    @Test
    void statusAndAuthentication() throws Exception {
        // /status answers without credentials, while the v2 and the older partner lists both
        // refuse them with 401.
        Answer status = call("GET", "/status", null, false);
        assertEquals(200, status.status());
        assertEquals("eAS2", status.text());
        assertEquals(401, call("GET", "/v2/partners", null, false).status());
        assertEquals(401, call("GET", "/partners", null, false).status());
    }

    @Test
    void partners() throws Exception {
        // common holds the fields shared by create and update; created adds the customer number C1
        // that the paging check filters on.
        String common = "\"status\":\"BOTH\",\"interfaces\":[\"primary\"],";
        String created = common + "\"customerNumber\":\"C1\",";
        Answer email = call("POST", "/v2/partners/email", "{\"id\":\"p-email\",\"from\":\"a@example.com\",\"to\":\"b@example.com\","
                + created + "\"ackMode\":\"NONE\",\"emailReceiptMode\":\"ALWAYS\"}");
        assertEquals(201, email.status(), email.text());
        assertEquals("ALWAYS", email.json().get("emailReceiptMode").asText());
        assertEquals(201, call("POST", "/v2/partners/as2", "{\"id\":\"p-as2\",\"from\":\"me\",\"to\":\"you\"," + created
                + "\"ackMode\":\"SYNC\",\"server\":\"localhost\",\"port\":1,\"uri\":\"/as2\",\"password\":\"pw\"}").status());
        assertEquals(201, call("POST", "/v2/partners/http", "{\"id\":\"p-http\",\"from\":\"me\",\"to\":\"you\"," + created
                + "\"server\":\"localhost\",\"port\":1,\"uri\":\"/upload\"}").status());

        Answer as2 = call("GET", "/v2/partners/as2/p-as2", null);
        assertEquals("SYNC", as2.json().get("ackMode").asText());
        // The password given at creation is not part of the answer.
        assertFalse(as2.json().has("password"));
        assertEquals("C1", call("GET", "/v2/partners/email/p-email", null).json().get("customerNumber").asText());
        assertEquals("/upload", call("GET", "/v2/partners/http/p-http", null).json().get("uri").asText());

        // An update body carries no id, since the path names the partner.
        Answer upd = call("PUT", "/v2/partners/email/p-email", "{\"from\":\"a@example.com\",\"to\":\"c@example.com\","
                + "\"status\":\"SEND\",\"interfaces\":[\"primary\"],\"ackMode\":\"MAIL\"}");
        assertEquals(200, upd.status(), upd.text());
        assertEquals("c@example.com", call("GET", "/v2/partners/email/p-email", null).json().get("to").asText());
        assertEquals("ASYNC", call("PUT", "/v2/partners/as2/p-as2", "{\"from\":\"me\",\"to\":\"you\"," + common
                + "\"ackMode\":\"ASYNC\",\"server\":\"localhost\",\"port\":2,\"uri\":\"/as2\"}").json().get("ackMode").asText());
        // The update answers the stored partner, whose port is now 3.
        assertEquals(3, call("PUT", "/v2/partners/http/p-http", "{\"from\":\"me\",\"to\":\"you\"," + common
                + "\"server\":\"localhost\",\"port\":3,\"uri\":\"/upload\"}").json().get("port").asInt());

        // other tests add partners without a customer number
        JsonNode page = call("GET", "/v2/partners?customerNumber=C1&sort=id,desc&size=2&page=0", null).json();
        // Sorted by id in descending order, page 0 of size 2 holds p-http and then p-email, and
        // page 1 holds only p-as2; type names each partner's transport.
        assertEquals("p-http", page.get(0).get("id").asText());
        assertEquals("HTTP", page.get(0).get("type").asText());
        assertEquals("p-email", page.get(1).get("id").asText());
        assertEquals("EMAIL", page.get(1).get("type").asText());
        JsonNode next = call("GET", "/v2/partners?customerNumber=C1&sort=id,desc&size=2&page=1", null).json();
        assertEquals(1, next.size());
        assertEquals("p-as2", next.get(0).get("id").asText());
        // The older /partners endpoint answers an object with a flag for the primary interface and
        // a partner list, not a plain array.
        JsonNode v1 = call("GET", "/partners", null).json();
        assertTrue(v1.get("primaryInterfaceActive").asBoolean());
        assertTrue(v1.get("partners").findValuesAsText("id").containsAll(List.of("p-email", "p-as2", "p-http")));

        // After the delete, reading the partner answers 404 with a message naming it.
        assertEquals(200, call("DELETE", "/v2/partners/p-http", null).status());
        Answer gone = call("GET", "/v2/partners/http/p-http", null);
        assertEquals(404, gone.status());
        assertEquals("Partner 'p-http' not found.", gone.json().get("message").asText());

        // The invalid body reuses an existing id, gives a from that is not an address, has no to
        // or ackMode and an empty interface list; each of these fields must appear under errors.
        Answer invalid = call("POST", "/v2/partners/email", "{\"id\":\"p-email\",\"from\":\"nomail\",\"status\":\"BOTH\",\"interfaces\":[]}");
        assertEquals(400, invalid.status());
        for (String field : List.of("id", "from", "to", "ackMode", "interfaces")) {
            assertTrue(invalid.json().get("errors").has(field), field);
        }
    }

    @Test
    void mailServersAndInterfaces() throws Exception {
        // The mail server goes straight into the database. Its numeric type 1 comes back as SMTP,
        // and the POP3 filter finds nothing.
        MailSrv smtp = new MailSrv();
        smtp.setSid("smtp1");
        smtp.setType(1);
        smtp.setHost("localhost");
        smtp.setPort(25);
        new Database().addMailSrv(smtp);
        JsonNode all = call("GET", "/v2/mailServers?type=SMTP", null).json();
        assertEquals("smtp1", all.get(0).get("id").asText());
        assertEquals("SMTP", all.get(0).get("type").asText());
        assertEquals(0, call("GET", "/v2/mailServers?type=POP3", null).json().size());

        // Two interfaces are active, the second with code secondary, out of six in total.
        JsonNode active = call("GET", "/v2/interfaces?active=true", null).json();
        assertEquals(2, active.size());
        assertEquals("secondary", active.get(1).get("code").asText());
        assertEquals(6, call("GET", "/v2/interfaces", null).json().size());
    }

    @Test
    void sendAndMdn() throws Exception {
        // The example endpoint answers a sample send request.
        assertEquals("mueller_gmbh", call("GET", "/transactions/send/example", null).json().get("partnerId").asText());
        call("POST", "/v2/partners/as2", "{\"id\":\"p-send\",\"from\":\"me\",\"to\":\"you\",\"status\":\"BOTH\",\"interfaces\":[\"primary\"],"
                + "\"ackMode\":\"SYNC\",\"server\":\"localhost\",\"port\":1,\"uri\":\"/as2\"}");
        String file = "{\"data\":\"" + Base64.getEncoder().encodeToString("payload".getBytes()) + "\",\"as2Name\":\"a.txt\",\"contentType\":\"text/plain\"}";
        // A send is accepted with 204 and no body; the existing comment below describes the files
        // it leaves in the primary cache out directory.
        assertEquals(204, call("POST", "/transactions/send/primary", "{\"partnerId\":\"p-send\",\"subject\":\"s\",\"files\":[" + file + "]}").status());

        // the .inf the server's DirWatcher picks up from the REST cache, read by the server's own parser
        Path out = FileIOInterfaceDirs.getCacheOutDirectoryPrimary();
        // The first .inf found is read; it is the only one because no other test sends on primary.
        try (var infs = Files.newDirectoryStream(out, "*.inf")) {
            Path inf = infs.iterator().next();
            KeyValueFile kv = new KeyValueFile(inf);
            assertEquals("p-send", kv.get("P_INT_ID"));
            assertEquals("a.txt", kv.get("AS2NAME"));
            // FILENAME in the .inf names the data file beside it, which holds the Base64-decoded
            // payload.
            assertEquals("payload", Files.readString(out.resolve(kv.get("FILENAME"))));
        }

        Answer unknown = call("POST", "/transactions/send/primary", "{\"partnerId\":\"nobody\",\"files\":[" + file + "]}");
        // An unknown partner gives 416, a missing file list gives 400 with a constraint message,
        // and an unknown interface name gives 500.
        assertEquals(416, unknown.status());
        assertEquals("Partner doesn't exist: nobody", unknown.json().get("message").asText());
        Answer noFile = call("POST", "/transactions/send/primary", "{\"partnerId\":\"p-send\"}");
        assertEquals(400, noFile.status());
        assertTrue(noFile.json().get("message").asText().startsWith("Constraint violation(s)"));
        assertEquals(500, call("POST", "/transactions/send/bogus", "{\"partnerId\":\"p-send\",\"files\":[" + file + "]}").status());

        assertTrue(call("GET", "/transactions/mdn/example", null).json().has("messageId"));
        // The MDN request is written as a .mdn file into the primary MDN cache and read back with
        // the server's MDNFile.
        assertEquals(204, call("POST", "/transactions/mdn/primary", "{\"messageId\":\"m1@localhost\",\"mdnBody\":\"fine\"}").status());
        try (var mdns = Files.newDirectoryStream(FileIOInterfaceDirs.getCacheMdnDirectoryPrimary(), "*.mdn")) {
            MDNFile mdn = new MDNFile();
            mdn.loadFile(mdns.iterator().next());
            assertEquals("m1@localhost", mdn.getMsgid());
        }
        // An empty MDN body is refused with 400.
        assertEquals(400, call("POST", "/transactions/mdn/primary", "{}").status());
    }

    @Test
    void receive() throws Exception {
        assertTrue(call("GET", "/transactions/receive/example", null).json().has("files"));
        // Channel names in mixed case are accepted for listing both receipts and delivery reports.
        for (String channel : List.of("primary", "Secondary", "tertiary", "QUATERNARY")) {
            assertEquals(200, call("GET", "/transactions/receive/" + channel + "?delivered=false", null).status(), channel);
            assertEquals(200, call("GET", "/transactions/dr/" + channel, null).status(), channel);
        }
        // The partner is set to the primary.rest interface, so the receive endpoint below hands
        // out what is saved for it.
        call("POST", "/v2/partners/as2", "{\"id\":\"p-recv\",\"from\":\"you\",\"to\":\"me\",\"status\":\"BOTH\",\"interfaces\":[\"primary.rest\"],"
                + "\"ackMode\":\"SYNC\",\"server\":\"localhost\",\"port\":1,\"uri\":\"/as2\"}");
        Database db = new Database();
        Partner partner = db.getPartner("p-recv");
        // as the server's receiver does: the transaction, the files in the REST cache, done
        Transaction t = new Transaction();
        t.setDir("R");
        t.setMsgid("recv-1@localhost");
        t.setPid(partner.getPid());
        t.setMyid("me");
        t.setHisid("you");
        // Copies the partner's interface choice onto the transaction before it is first written.
        t.setInterfaceUsage(partner);
        db.writeTransaction(t);
        ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
        atts.setPartner(partner);
        atts.setTransaction(t);
        MimeBodyPart part = new MimeBodyPart();
        part.setText("order");
        part.setFileName("order.txt");
        // MessageSaver saves the body part for the partner and transaction held in atts; its first
        // used file name gives the physical data file.
        MessageSaver saver = new MessageSaver(atts, Optional.empty());
        saver.saveDataToFileSystem(part, Optional.empty());
        Path data = saver.getUsedFileNames()[0].getPhysfile();
        // The transaction is pointed at that data file and marked done before the endpoint is
        // called.
        t.setName(data);
        t.setStatus(1);
        t.setDone(1);
        db.updateTransaction(t);
        String id = String.valueOf(t.getId());

        // The refused call comes before the first real POST, so it does not use up the
        // transaction.
        refusedWhileShuttingDown("/transactions/receive/primary");
        // A POST hands out the next undelivered transaction, with the file content as Base64 that
        // binaryValue decodes; a second POST finds nothing and answers 404.
        Answer got = call("POST", "/transactions/receive/primary", null);
        assertEquals(200, got.status(), got.text());
        assertEquals(id, got.json().get("transactionId").asText());
        assertEquals("order", new String(got.json().get("files").get(0).get("data").binaryValue()));
        assertEquals(404, call("POST", "/transactions/receive/primary", null).status());
        listGetUndeliverClean("/transactions/receive/primary", id);
        // Cleaning the transaction also deletes its data file.
        assertFalse(Files.exists(data));
        // Once cleaned, the id answers 412, while an id that was never stored answers 404 with a
        // message.
        assertEquals(412, call("GET", "/transactions/receive/primary/" + id, null).status());
        Answer none = call("GET", "/transactions/receive/primary/999999", null);
        assertEquals(404, none.status());
        assertEquals("Transaction 999999 doesn't exist.", none.json().get("message").asText());
        // An unknown interface name on receive answers 404, unlike send, which answered 500.
        Answer bogus = call("POST", "/transactions/receive/bogus", null);
        assertEquals(404, bogus.status());
        assertTrue(bogus.json().get("message").asText().startsWith("Invalid interface: bogus"));
    }

    /** Once a shutdown has begun, a POST on the channel hands out nothing; the flag is cleared after. */
    static void refusedWhileShuttingDown(String channel) throws Exception {
        // shuttingDown is static, so it is reset through reflection in finally; later requests in
        // this JVM are then served again even if the assertion fails.
        RestApplication.announceServerShutdown();
        try {
            assertEquals(503, call("POST", channel, null).status());
        } finally {
            Field flag = RestApplication.class.getDeclaredField("shuttingDown");
            flag.setAccessible(true);
            flag.set(null, false);
        }
    }

    /** After a delivery: listed as delivered, got by id, undelivered, delivered again and cleaned. */
    static void listGetUndeliverClean(String channel, String id) throws Exception {
        // The sequence expects exactly this one id on the channel, at index 0 of the delivered
        // list.
        assertEquals(id, call("GET", channel + "?delivered=true", null).json().get("ids").get(0).asText());
        assertEquals(200, call("GET", channel + "/" + id, null).status());
        // Undeliver moves the id back to the undelivered list, the next POST delivers it again,
        // and DELETE then cleans it.
        assertEquals(204, call("POST", channel + "/undeliver/" + id, null).status());
        assertEquals(id, call("GET", channel + "?delivered=false", null).json().get("ids").get(0).asText());
        assertEquals(200, call("POST", channel, null).status());
        assertEquals(204, call("DELETE", channel + "/" + id, null).status());
    }

    @Test
    void deliveryReport() throws Exception {
        // Partner p-dr is never created; the transaction only names it.
        assertTrue(call("GET", "/transactions/dr/example", null).json().has("transactionId"));
        // a sent transaction that asked for a report, reported by the server into the REST cache
        Database db = new Database();
        Transaction t = new Transaction();
        t.setDir("S");
        t.setMsgid("send-1@localhost");
        t.setPid("p-dr");
        t.setName("DATA.1");
        t.setAs2Name("order.txt");
        // The report request and the primary REST interface are both set, so createDeliveryReport
        // writes the report into the primary cache in directory as DR_ followed by the id.
        t.setRequestdr(1);
        t.setPrimaryRestInterfaceUsed(1);
        t.setStatus(Transaction.ST_MDN);
        t.setDone(1);
        db.writeTransaction(t);
        DeliveryReportSaver saver = new DeliveryReportSaver();
        saver.setTransaction(t);
        saver.createDeliveryReport();
        String id = String.valueOf(t.getId());

        refusedWhileShuttingDown("/transactions/dr/primary");
        Answer got = call("POST", "/transactions/dr/primary", null);
        assertEquals(200, got.status(), got.text());
        assertEquals(id, got.json().get("transactionId").asText());
        assertEquals("order.txt", got.json().get("files").get(0).get("as2Name").asText());
        listGetUndeliverClean("/transactions/dr/primary", id);
        // Cleaning deletes the DR_ file named by the transaction id.
        assertFalse(Files.exists(FileIOInterfaceDirs.getCacheInDirectoryPrimary().resolve("DR_" + id)));
        // With the only report delivered and cleaned, a POST finds nothing, and an unknown channel
        // also answers 404.
        assertEquals(404, call("POST", "/transactions/dr/primary", null).status());
        assertEquals(404, call("POST", "/transactions/dr/bogus", null).status());
    }
}
