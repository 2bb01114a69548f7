/*
 * Stand-in for the archive server that the archive client (de.ei.jacars.client) sends documents
 * to; no such server can be had. It speaks the client's wire format (see
 * DocumentDTORestServiceImpl):
 *
 *   POST /documents, HTTP basic auth, multipart/form-data with a "metadata" part (the
 *   ArchiveTransfer as JSON) and a "file" part (the document, with its file name).
 *
 * A request without the user and password the server was started with gets 401. Each document
 * gets the next id (1, 2, ...), is kept in memory (getDocuments) and, when a storage directory
 * is given, written to <dir>/<id>/<file name> with its metadata in <dir>/<id>.metadata.json;
 * ids then continue after the highest one already stored there. The answer is 201 with the JSON
 * {"id": <id>}.
 *
 * Run: java de.ei.jacars.server.ArchiveServer <port> <user> <password> [<storage dir>]
 */
package de.ei.jacars.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;

public class ArchiveServer {

    private static final Logger logger = LogManager.getLogger(ArchiveServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A received document: its id, metadata, file name, content type and content. */
    public record Document(long id, JsonNode metadata, String fileName, String contentType, byte[] content) {
    }

    private record Part(String fileName, String contentType, byte[] content) {
    }

    private final String expectedCredentials;
    private final Path storageDir;
    private final List<Document> documents = new CopyOnWriteArrayList<>();
    private final AtomicLong lastId = new AtomicLong();
    private HttpServer server;

    /**
     * @param storageDir where to write the documents, or null to keep them in memory only
     */
    public ArchiveServer(String user, String password, Path storageDir) {
        // The client encodes the credentials as ISO-8859-1 (Spring's HttpHeaders.setBasicAuth).
        this.expectedCredentials = Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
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
            try (Stream<Path> stored = Files.list(storageDir)) {
                lastId.set(stored.map(p -> p.getFileName().toString()).filter(n -> n.matches("\\d{1,18}"))
                        .mapToLong(Long::parseLong).max().orElse(0L));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/documents", this::handle);
        server.start();
        logger.info("archive stand-in listening on port {}", getPort());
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

    /** @return the documents received so far, in the order received */
    public List<Document> getDocuments() {
        return List.copyOf(documents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Read first, so that a refused client still gets to send its whole body and sees the answer.
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"/documents".equals(exchange.getRequestURI().getPath())) {
                answer(exchange, 404, null);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, null);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.equals("Basic " + expectedCredentials)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"archive\"");
                answer(exchange, 401, null);
                return;
            }
            String boundary = null;
            try {
                boundary = MediaType.parseMediaType(exchange.getRequestHeaders().getFirst("Content-Type"))
                        .getParameter("boundary");
            } catch (RuntimeException e) {
                // no or a bad content type: answered below
            }
            Map<String, Part> parts = boundary == null ? Map.of()
                    : parseMultipart(body, boundary.replace("\"", ""));
            Part metadata = parts.get("metadata");
            Part file = parts.get("file");
            JsonNode metadataJson;
            try {
                metadataJson = metadata == null ? null : MAPPER.readTree(metadata.content());
            } catch (IOException e) {
                metadataJson = null;
            }
            if (metadataJson == null || !metadataJson.isObject() || file == null) {
                answer(exchange, 400, null);
                return;
            }
            Document document = new Document(lastId.incrementAndGet(), metadataJson, file.fileName(),
                    file.contentType(), file.content());
            if (storageDir != null) {
                store(document);
            }
            documents.add(document);
            logger.info("archived document {}: {} ({} bytes)", document.id(), document.fileName(),
                    document.content().length);
            answer(exchange, 201, MAPPER.createObjectNode().put("id", document.id()).toString());
        }
    }

    private void store(Document document) throws IOException {
        String name = document.fileName() == null ? "" : document.fileName().replaceAll(".*[/\\\\]", "");
        Path dir = storageDir.resolve(Long.toString(document.id()));
        Files.createDirectories(dir);
        Files.write(dir.resolve(name.isEmpty() || name.equals("..") ? "document" : name), document.content());
        Files.write(storageDir.resolve(document.id() + ".metadata.json"),
                MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(document.metadata()));
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Splits a multipart/form-data body into its parts by name.
     */
    static Map<String, Part> parseMultipart(byte[] body, String boundary) {
        Map<String, Part> parts = new HashMap<>();
        // With a CR LF in front, the first delimiter looks like all the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break; // the closing delimiter
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String name = null;
            String fileName = null;
            String contentType = null;
            for (String line : new String(data, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String header = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (header.equalsIgnoreCase("Content-Disposition")) {
                    ContentDisposition disposition = ContentDisposition.parse(value);
                    name = disposition.getName();
                    fileName = disposition.getFilename();
                } else if (header.equalsIgnoreCase("Content-Type")) {
                    contentType = value;
                }
            }
            if (name != null) {
                parts.put(name, new Part(fileName, contentType, Arrays.copyOfRange(data, headersEnd + 4, next)));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: ArchiveServer <port> <user> <password> [<storage dir>]");
            System.exit(1);
        }
        ArchiveServer archiveServer = new ArchiveServer(args[1], args[2], args.length > 3 ? Paths.get(args[3]) : null);
        int port = archiveServer.start(Integer.parseInt(args[0]));
        System.out.println("archive stand-in listening on localhost:" + port);
    }
}
