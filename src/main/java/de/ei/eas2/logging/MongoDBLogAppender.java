/*
 * Log4j2 appender plugin "MongoDB" that writes each event into a MongoDB collection through
 * MongoDBLogger, tagged with the document ids, transaction number and direction that Logging keeps
 * per thread. Log4j2 builds it through createAppender from the config attributes. start creates
 * the logger only when both mongodbUri and collection are non-empty. append skips events when no
 * logger exists or either document id is unset on the current thread. stop closes the logger.
 */
package de.ei.eas2.logging;

import de.ei.commons.logging.Direction;
import de.ei.commons.logging.MongoDBLogger;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "MongoDB", category = "Core", elementType = "appender")
public class MongoDBLogAppender extends AbstractAppender {

    /**
     * Passed as the type value of every entry written.
     */
    private static final String TYPE = "EAS2";

    /**
     * Stays null until start succeeds; append checks it before writing.
     */
    private MongoDBLogger mongoDBLogger = null;

    private String mongodbUri;
    private String collection;
    /**
     * When false, flush is called only for events marked as end of batch.
     */
    private boolean immediateFlush = true;

    protected MongoDBLogAppender(String name, Filter filter, String mongodbUri, String collection, boolean immediateFlush) {
        // No layout is given, because append takes the formatted message text straight from the
        // event.
        super(name, filter, null, true, null);
        this.mongodbUri = mongodbUri;
        this.collection = collection;
        this.immediateFlush = immediateFlush;
    }

    /**
     * Called by Log4j2 with the attributes of the config element; immediateFlush is true when the
     * attribute is absent.
     */
    @PluginFactory
    public static MongoDBLogAppender createAppender(@PluginAttribute("name") String name,
            @PluginElement("Filter") Filter filter,
            @PluginAttribute("mongodbUri") String mongodbUri,
            @PluginAttribute("collection") String collection,
            @PluginAttribute(value = "immediateFlush", defaultBoolean = true) boolean immediateFlush) {
        return new MongoDBLogAppender(name, filter, mongodbUri, collection, immediateFlush);
    }

    @Override
    public void start() {
        // On a missing value it returns before super.start(), so mongoDBLogger stays null and
        // append writes nothing.
        if (StringUtils.isEmpty(mongodbUri)) {
            LOGGER.error("mongodbUri is not set");
            return;
        }

        if (StringUtils.isEmpty(collection)) {
            LOGGER.error("collection is not set");
            return;
        }

        mongoDBLogger = MongoDBLogger.create(mongodbUri, collection);

        LOGGER.info("MongoDB Logging started into {} collection", collection);
        super.start();
    }

    @Override
    public boolean stop(long timeout, TimeUnit timeUnit) {
        if (mongoDBLogger != null) {
            mongoDBLogger.close();
        }
        LOGGER.info("MongoDB Logging stopped");
        return super.stop(timeout, timeUnit);
    }

    public void append(LogEvent event) {

        try {


            // These are the current thread's MDC values. After Logging.resetTransactionParameter
            // they are "-", which is not null and so passes the checks below.
            String extOrgDocId = Logging.getOriginalDocumentId();
            String extDocId = Logging.getDocumentId();
            String taNum = Logging.getTransactionNum();

            if (mongoDBLogger == null) {
                return;
            }

            // Keys never set on this thread, e.g. logging outside any transaction, mean the event
            // is dropped.
            if (extOrgDocId == null) {
                return;
            }

            if (extDocId == null) {
                return;
            }

            // taNum is not checked, so it may be null or "-". An empty map is passed as extra
            // fields.
            mongoDBLogger.writeLogEntry(extOrgDocId, extDocId, taNum,
                    TYPE, event.getLevel().toString(), event.getMessage().getFormattedMessage(),
                    getDirection(), new HashMap<String, String>());

            if (immediateFlush || event.isEndOfBatch()) {
                mongoDBLogger.flush();
            }
        } catch (Exception ex) {
            // Errors go to the Log4j2 status logger and are not rethrown, so a failing write does
            // not reach the caller.
            LOGGER.error("Cannot write log into MongoDB", ex);

        }
    }

    public String getCollection() {
        return collection;
    }

    /**
     * Only takes effect if called before start, since the logger is created there with the current
     * value.
     */
    public void setCollection(String collection) {
        this.collection = collection;
    }


    /**
     * Maps "R" to RECEIVE and "S" to SEND. Null, "-" or any other value gives NONE.
     */
    private Direction getDirection() {
        String direction = Logging.getDirection();

        if (direction != null) {
            if (direction.equals("R")) {
                return Direction.RECEIVE;
            } else if (direction.equals("S")) {
                return Direction.SEND;
            }
        }

        return Direction.NONE;
    }
}
