/*
 * Prints the database connection pool status every minute; the cron pattern "* * * * *" is fixed
 * here and not read from the properties.
 */
package de.ei.eas2.threads.scheduled;

import de.ei.eas2.db.conn.ConnectionManager;

/**
 * Database connection debugging
 */
public class DbConnPoolPrinter extends SchedulableThread {
	public DbConnPoolPrinter() {
		super("database connection pool debugging");
		super.setCronPattern("* * * * *");
	}

	@Override
	public void run() {
		Thread.currentThread().setName("POOLDEBUG");
		runOnce();
	}

	@Override
	public void runOnce() {
		ConnectionManager.printPoolStatus();
	}
}
