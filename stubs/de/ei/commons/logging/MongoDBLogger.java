/*
 * Stand-in for the de.ei.commons library, which no package registry serves: writes transfer log
 * entries for a collection. No MongoDB server can be had, so the entries are written as JSON lines
 * (one object per line, UTF-8, appended) to the file <collection>.jsonl in a directory named by
 * the connection string:
 *   - a file: URI or a plain path names that directory (created if missing);
 *   - a mongodb:// or mongodb+srv:// URI names no local place, so the working directory is used.
 * Each line holds: timestamp (ISO instant), extOrgDocId, extDocId, taNum, type, level, message,
 * direction (RECEIVE, SEND or NONE) and extra (an object of the extra strings).
 */
package de.ei.commons.logging;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public class MongoDBLogger {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path file;
    private final BufferedWriter writer;

    private MongoDBLogger(Path file) throws IOException {
        this.file = file;
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        this.writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
    }

    /**
     * @param mongodbUri The connection string; see the file header for how it names the directory
     * @param collection The collection, which names the file
     * @throws UncheckedIOException if the file cannot be opened
     */
    public static MongoDBLogger create(String mongodbUri, String collection) {
        Path dir;
        if (mongodbUri.startsWith("mongodb://") || mongodbUri.startsWith("mongodb+srv://")) {
            dir = Paths.get("");
        } else if (mongodbUri.startsWith("file:")) {
            dir = Paths.get(URI.create(mongodbUri));
        } else {
            dir = Paths.get(mongodbUri);
        }
        Path file = dir.resolve(collection + ".jsonl");
        try {
            return new MongoDBLogger(file);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot open log file " + file, e);
        }
    }

    public synchronized void writeLogEntry(String extOrgDocId, String extDocId, String taNum, String type,
            String level, String message, Direction direction, Map<String, String> extra) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("timestamp", Instant.now().toString());
        entry.put("extOrgDocId", extOrgDocId);
        entry.put("extDocId", extDocId);
        entry.put("taNum", taNum);
        entry.put("type", type);
        entry.put("level", level);
        entry.put("message", message);
        entry.put("direction", direction == null ? null : direction.name());
        entry.put("extra", extra);
        writer.write(MAPPER.writeValueAsString(entry));
        writer.write('\n');
    }

    public synchronized void flush() throws IOException {
        writer.flush();
    }

    /**
     * @throws UncheckedIOException if the file cannot be closed
     */
    public synchronized void close() {
        try {
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot close log file " + file, e);
        }
    }
}
