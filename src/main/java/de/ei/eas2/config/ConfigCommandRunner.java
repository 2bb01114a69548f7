/*
 * Base for handlers of one configuration command received over an IOHandler connection. The
 * command text is split on tabs into tokens, subclasses implement run(), and close() closes the
 * connection.
 */
package de.ei.eas2.config;

import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigCommandRunner {
    protected final static Logger logger = LoggerFactory.getLogger(ConfigCommandRunner.class); 
    
    protected Database db = new Database();
    protected IOHandler h;
    protected String[] commandTokens;
    protected String sessionId = null;

    protected ConfigCommandRunner(IOHandler h, String command) {
        this.h = h;
        commandTokens = command.split("\t");
    }

    /**
     * The limit caps the token count, e.g. limit 2 on "A\tB\tC" gives "A" and "B\tC", keeping
     * later tabs in the last field.
     */
    protected ConfigCommandRunner(IOHandler h, String command, int splitLimit) {
        this.h = h;
        commandTokens = command.split("\t", splitLimit);
    }
    
    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    abstract public void run();

    public void close() {
        h.close();
    }

    

    
    /**
     * Wraps a checked exception as unchecked so run() can throw it.
     */
    public class CommandRunnerException extends RuntimeException {
        public CommandRunnerException(Exception e) {
            super(e);
        }
    }
}
