package de.ei.eas2.logging;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Database;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.Message;

/**
 * Enables to store log messages in MySQL database.
 *
 */
public class DatabaseLogger {
	private static Database db;
	
	/**
	 * Each instance replaces the shared static db. A Database is created only while the switch is
	 * on, so turning it off first leaves db unset.
	 */
	public DatabaseLogger() {
		if (isDatabaseLogging) {
			db = new Database();
		}
	}
	
	/**
	 * Switch for database writing.
	 */
	private static boolean isDatabaseLogging = PropertyReader.isDatabaseLogging();

	/**
	 * Force disable database logging.
	 */
	public static void forceDatabaseLoggingOff() {
		// Affects later constructors and every later log call. The flag is checked on each call
		// rather than cached.
		isDatabaseLogging = false;
	}

    /**
     * Routes log messages into database.
     * 
     * @param level log level
     * @param tid transaction id
     * @param message log message
     */
    protected void log(Level level, long tid, Message message) {

		// Returns before db is touched, so db can stay unset while logging is off.
		if (isDatabaseLogging == false) {
			return;
		}
    	
        String thread = Thread.currentThread().getName();
        String text = message.getFormattedMessage();
        
        db.writeLogEntry(level.intLevel(), tid, thread, text);
    }
    
}
