/*
 * Stand-in for the track-and-trace (T&T) service that de.ei.eas2.threads.TTHandler sends its
 * events to (through threads.tt.TTEventTransmitter); no such service can be had. It answers the
 * two requests the transmitter makes:
 *
 *   GET  /rest/1/tt/ping   the probe; answered 200 OK
 *   POST /rest/1/tt        one event, a JSON object (application/json;charset=UTF-8); recorded
 *                          and answered 200 OK (400 if the body is no JSON object)
 *
 * The transmitter sends "Authorization: Basic base64(user:password)" when tt.service.user and
 * tt.service.password are set, and takes only a status line ending in "200 OK" as success.
 * Started with a user and password, the stand-in answers 401 to requests without them; started
 * without, it takes any request. Received events are kept in memory (getEvents) and, when a
 * storage directory is given, appended one JSON object a line to <dir>/tt-events.jsonl.
 *
 * Run: java de.ei.tt.server.TTServer <port> [<user> <password>] [<storage dir>]
 */
package de.ei.tt.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TTServer {

    private static final Logger logger = LogManager.getLogger(TTServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String expectedAuthorization;
    private final Path storageDir;
    private final List<JsonNode> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger pings = new AtomicInteger();
    private HttpServer server;

    /**
     * @param user the user to require, or null to take any request
     * @param password the password to require with the user
     * @param storageDir where to append the events, or null to keep them in memory only
     */
    public TTServer(String user, String password, Path storageDir) {
        // The transmitter encodes the credentials with the platform charset.
        this.expectedAuthorization = user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
        this.storageDir = storageDir;
    }

    /**
     * Starts listening on localhost.
     *
     * @param port the port, 0 for any free one
     * @return the port listened on
     */
    public synchronized int start(int port) throws IOException {
        if (storageDir != null) {
            Files.createDirectories(storageDir);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/1/tt", this::handle);
        server.start();
        logger.info("T&T stand-in listening on port {}", getPort());
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the events received so far, in the order received */
    public List<JsonNode> getEvents() {
        return List.copyOf(events);
    }

    /** @return how many probes (pings) were answered */
    public int getPingCount() {
        return pings.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (expectedAuthorization != null
                    && !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tt\"");
                exchange.sendResponseHeaders(401, -1);
            } else if (path.equals("/rest/1/tt/ping") && method.equals("GET")) {
                pings.incrementAndGet();
                exchange.sendResponseHeaders(200, -1);
            } else if (path.equals("/rest/1/tt") && method.equals("POST")) {
                exchange.sendResponseHeaders(receive(body) ? 200 : 400, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private boolean receive(byte[] body) throws IOException {
        JsonNode event;
        try {
            event = MAPPER.readTree(body);
        } catch (IOException e) {
            return false;
        }
        if (event == null || !event.isObject()) {
            return false;
        }
        if (storageDir != null) {
            Files.writeString(storageDir.resolve("tt-events.jsonl"), event + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        events.add(event);
        logger.info("T&T event {} for transaction {}", event.path("type").asText(), event.path("taId").asText());
        return true;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 4) {
            System.err.println("usage: TTServer <port> [<user> <password>] [<storage dir>]");
            System.exit(1);
        }
        boolean withUser = args.length >= 3;
        String storage = args.length == 2 ? args[1] : args.length == 4 ? args[3] : null;
        TTServer ttServer = new TTServer(withUser ? args[1] : null, withUser ? args[2] : null,
                storage == null ? null : Paths.get(storage));
        int port = ttServer.start(Integer.parseInt(args[0]));
        System.out.println("T&T stand-in listening on localhost:" + port);
    }
}
