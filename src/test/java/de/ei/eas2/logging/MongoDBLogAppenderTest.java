package de.ei.eas2.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ei.eas2.db.Transaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.MDC;

/**
 * The MongoDB appender, configured in log4j2 as a user configures it, writes the log events of a
 * transaction through the MongoDB logger (the stand-in writes JSON lines) and drops the others;
 * without immediateFlush each entry at once, with it off all of them by the time log4j stops it.
 */
class MongoDBLogAppenderTest {

    @TempDir
    Path dir;

    @Test
    void transactionLogEventsAreWrittenOthersAreDropped() throws Exception {
        Path config = dir.resolve("log4j2-mongodb.xml");
        // The packages attribute lets log4j find the MongoDB plugin. Entries appear in
        // <collection>.jsonl in the directory of mongodbUri.
        Files.writeString(config, "<Configuration packages=\"de.ei.eas2.logging\"><Appenders>"
                + "<MongoDB name=\"mongo\" mongodbUri=\"" + dir.toUri() + "\" collection=\"eas2log\" immediateFlush=\"true\"/>"
                + "</Appenders><Loggers><Root level=\"info\"><AppenderRef ref=\"mongo\"/></Root></Loggers></Configuration>");
        // reconfigure replaces the configuration of the whole logger context of this JVM.
        Configurator.reconfigure(config.toUri());
        Logger logger = LogManager.getLogger("de.ei.eas2.test");

        // This is logged before any transaction parameters are set, so it is not written: 2 lines,
        // not 3.
        logger.info("outside any transaction");
        startTransaction();
        logger.warn("received {} bytes", 12);
        Logging.resetTransactionParameter();
        logger.info("after the transaction");

        List<String> lines = Files.readAllLines(dir.resolve("eas2log.jsonl"));
        assertEquals(2, lines.size(), lines.toString());
        JsonNode entry = new ObjectMapper().readTree(lines.get(0));
        assertEquals("received 12 bytes", entry.path("message").asText());
        assertEquals("WARN", entry.path("level").asText());
        // Direction R appears as RECEIVE.
        assertEquals("RECEIVE", entry.path("direction").asText());
        assertEquals("D-7@SYS", entry.path("extDocId").asText());
        assertEquals("D-1@SYS", entry.path("extOrgDocId").asText());
        // Id 42 is padded with zeros to eleven digits.
        assertEquals("00000000042", entry.path("taNum").asText());
        assertEquals("EAS2", entry.path("type").asText());
        // after a reset the ids are "-": still written, without a direction
        assertEquals("NONE", new ObjectMapper().readTree(lines.get(1)).path("direction").asText());
    }

    @Test
    void entriesAreWrittenWithImmediateFlushLeftOutOrOff() throws Exception {
        Path config = dir.resolve("log4j2-flush.xml");
        Files.writeString(config, "<Configuration packages=\"de.ei.eas2.logging\"><Appenders>"
                + "<MongoDB name=\"default\" mongodbUri=\"" + dir.toUri() + "\" collection=\"default\"/>"
                + "<MongoDB name=\"off\" mongodbUri=\"" + dir.toUri() + "\" collection=\"off\" immediateFlush=\"false\"/>"
                + "</Appenders><Loggers><Root level=\"info\"><AppenderRef ref=\"default\"/><AppenderRef ref=\"off\"/>"
                + "</Root></Loggers></Configuration>");
        Configurator.reconfigure(config.toUri());
        startTransaction();
        LogManager.getLogger("de.ei.eas2.test").warn("received");
        // The entries are written by now. Clearing the MDC keeps the transaction from the next
        // test.
        MDC.clear();
        // left out, it is on: written at once
        assertEquals(1, Files.readAllLines(dir.resolve("default.jsonl")).size());
        // off: written when log4j stops the appender, as at the end of the server
        Configurator.reconfigure(new DefaultConfiguration());
        assertEquals(1, Files.readAllLines(dir.resolve("off.jsonl")).size());
    }

    private static void startTransaction() {
        Transaction t = new Transaction();
        t.setId(42L);
        t.setDir("R");
        t.setDocid("D-7@SYS");
        t.setOrgDocid("D-1@SYS");
        Logging.setTransactionParameter(t);
    }
}
