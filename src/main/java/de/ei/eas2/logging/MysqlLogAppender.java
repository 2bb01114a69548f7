/*
 * Log4j2 appender plugin "MySQL" that passes each event's level, the thread's transaction number
 * and the message to DatabaseLogger. start must run before append, because dbLog is created there.
 */
package de.ei.eas2.logging;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Log4j2 appender for MySQL
 */
@Plugin(name = "MySQL", category = "Core", elementType = "appender")
public class MysqlLogAppender extends AbstractAppender {
    /**
     * Null until start, so append before start would fail.
     */
    private DatabaseLogger dbLog = null;

    protected MysqlLogAppender(String name, Filter filter) {
        super(name, filter, null);
    }

    @PluginFactory
    public static MysqlLogAppender createAppender(@PluginAttribute("name") String name,
            @PluginElement("Filter") Filter filter) {
        return new MysqlLogAppender(name, filter);
    }

    @Override
    public void start() {
        // DatabaseLogger keeps its Database in a static field, so each start of any instance
        // replaces the shared connection object when database logging is on.
        dbLog = new DatabaseLogger();
        super.start();
    }

    public void append(LogEvent event) {
        // Expects a numeric transaction number on this thread, e.g. "00000000042" gives 42. The
        // reset value "-" or an unset key cannot be parsed and is logged as 0.
        long transactionNum;
        try {
            transactionNum = Long.parseLong(Logging.getTransactionNum());
        } catch (NumberFormatException e) {
            transactionNum = 0L;
        }
        // DatabaseLogger returns without writing when database logging is switched off.
        dbLog.log(event.getLevel(), transactionNum, event.getMessage());
    }
}
