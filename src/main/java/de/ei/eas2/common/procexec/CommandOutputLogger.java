/*
 * Reads one process output stream line by line on its own thread and forwards each line to the
 * slf4j logger. A line opening with a level word and a colon, such as "WARN: disk full", is logged
 * at that level without the prefix; any other line uses the level given to the constructor.
 */
package de.ei.eas2.common.procexec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandOutputLogger extends Thread {
    private final static Logger logger = LoggerFactory.getLogger(CommandOutputLogger.class);
    /**
     * Group 1 is the level plus colon and spaces, group 2 the level word; at least one non-space
     * character must follow, so a bare "INFO:" is logged whole at the default level.
     */
    private static final Pattern pattern = Pattern.compile("^((TRACE|DEBUG|INFO|ERROR|FATAL|WARN):\\s*)\\S+.*");
    InputStream in;
    Level defaultLevel;
    long tid;
    
    public CommandOutputLogger(InputStream in, Level defaultLevel, long tid) {
        this.in = in;
        this.defaultLevel = defaultLevel;
        this.tid = tid;
    }

    /**
     * Close failures are ignored.
     */
    public void close() {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        setName("COMMAND");
        try (BufferedReader bri = new BufferedReader(new InputStreamReader(in))) {
            String line;
            // Runs until the stream ends or a read fails; read errors just end the thread.
            while ((line = bri.readLine()) != null)
                logFlexible(line);
        } catch (IOException e) {
            // ignorieren
        }
    }

    public void logFlexible(String message) {
        Matcher matcher = pattern.matcher(message);
        Level logLevel;
        if (matcher.matches()) {
            String prefix = matcher.group(1);
            String levelstring = matcher.group(2);
            logLevel = Level.toLevel(levelstring);
            message = message.substring(prefix.length());
        } else {
            logLevel = defaultLevel;
        }

        // FATAL goes to error because slf4j has no fatal level; a level outside these five logs
        // nothing.
        if (logLevel.equals(Level.FATAL) || logLevel.equals(Level.ERROR)) {
            logger.error(message);
        } else if (logLevel.equals(Level.WARN)) {
            logger.warn(message);
        } else if (logLevel.equals(Level.INFO)) {
            logger.info(message);
        } else if (logLevel.equals(Level.DEBUG)) {
            logger.debug(message);
        } else if (logLevel.equals(Level.TRACE)) {
            logger.trace(message);
        }
    }

}
