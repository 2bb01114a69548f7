/*
 * Base for the scheduled background jobs. A subclass sets its schedule sources in its constructor,
 * then schedule() turns them into cron4j patterns and registers the thread itself as the task, so
 * cron4j calls run() at each match. Times, interval and a raw cron pattern are handled in that
 * order, and several may apply at once. The scheduled flag records whether any registration
 * succeeded, and subclasses read it through isScheduled.
 */
package de.ei.eas2.threads.scheduled;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Scheduler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all schedulable threads
 */
public abstract class SchedulableThread extends Thread {
	protected static final Logger logger = LoggerFactory.getLogger(SchedulableThread.class);
	
	private String name;
	private String scheduledTimes = null;
	private String scheduledInterval = null;
	private String cronPattern = null;
	/**
	 * parsedTimes and cronPatterns are parallel arrays shared by both parsers; each parse
	 * overwrites them, so each parse must be followed by scheduleAtParsedTimes before the next
	 * one.
	 */
	private String[] parsedTimes = null;
	private String[] cronPatterns = null;
	private boolean scheduled = false;
	
	protected SchedulableThread(String name) {
		this.name = name;
	}

	protected void setScheduledTimes(String scheduledTimes) {
		this.scheduledTimes = scheduledTimes;
	}

	protected void setScheduledInterval(String scheduledInterval) {
		this.scheduledInterval = scheduledInterval;
	}

	protected void setCronPattern(String cronPattern) {
		this.cronPattern = cronPattern;
	}

	protected abstract void runOnce();
	
	public void schedule(Scheduler sched) {
		// "off" in either source, in any letter case, skips all scheduling, including a raw cron
		// pattern.
		if ("off".equalsIgnoreCase(scheduledTimes)) {
			logger.debug("{} is switched off", name);
			return;
		}
		
		if ("off".equalsIgnoreCase(scheduledInterval)) {
			logger.debug("{} is switched off", name);
			return;
		}
		
		parseScheduledTimes();
		scheduleAtParsedTimes(sched);
		parseScheduledInterval();
		scheduleAtParsedTimes(sched);
		scheduleAtGivenCronPattern(sched);
		
		if (!scheduled) {
			logger.warn("time setting invalid - turning off {}", name);
		}
	}

	private void parseScheduledTimes() {
		if (scheduledTimes == null) {
			parsedTimes = new String[0];
			cronPatterns = new String[0];
			return;
		}

		// Accepts comma-separated HH:MM entries with exactly two digits each side, e.g.
		// "07:30,18:05" gives "30 7 * * *" and "5 18 * * *". An entry with spaces, such as "
		// 18:05", fails the length check and keeps a null pattern.
		parsedTimes = scheduledTimes.split(",");
		cronPatterns = new String[parsedTimes.length];
		
		for(int i = 0; i < parsedTimes.length; i++) {
			cronPatterns[i] = null;
			
			String[] parts = parsedTimes[i].split(":");
			
			if ((parts.length != 2) || (parts[0].length() != 2) || (parts[1].length() != 2)) {
				continue;
			}

			int scheduledHour = Integer.parseInt(parts[0]);
			
			if ((scheduledHour < 0) || (scheduledHour > 23)) {
				continue;
			}

			int scheduledMinute = Integer.parseInt(parts[1]);
				
			if ((scheduledMinute < 0) || (scheduledMinute > 59)) {
				continue;
			}

			// The "at" prefix only labels the log line in scheduleAtParsedTimes.
			parsedTimes[i] = "at " + parsedTimes[i];
			cronPatterns[i] = scheduledMinute + " " + scheduledHour + " * * *"; 		
		}
	}
	
	private void parseScheduledInterval() {
		// The interval is a number of hours; a null interval leaves empty arrays, so nothing is
		// registered from this source.
		if (scheduledInterval == null) {
			parsedTimes = new String[0];
			cronPatterns = new String[0];
			return;
		}

		parsedTimes = new String[1];
		cronPatterns = new String[1];
		
		int intervalHours = 0;
		int intervalDays = 0;
		
		try {
			intervalHours = Integer.parseInt(scheduledInterval);
		} catch (NumberFormatException e) {
			// "debug" gives an every-minute pattern; any other non-number leaves intervalHours at
			// 0, and no pattern is set.
			if (scheduledInterval.equalsIgnoreCase("debug")) {
				parsedTimes[0] = "in debug mode - every minute";
				cronPatterns[0] = "* * * * *"; 		
				return;
			}
		}
			
		if (intervalHours <= 0) {
			cronPatterns[0] = null;
			return;
		}	
		
		// Intervals of a day or more run once a day at a fixed hour on every n-th day of the
		// month, e.g. 50 gives days 2, hours 2 and "0 2 2-31/2 * *". The day cycle restarts each
		// month.
		if (intervalHours > 23) {
			intervalDays = intervalHours / 24;
			intervalHours = intervalHours % 24;
		}
		
		if (intervalDays > 0) {
			parsedTimes[0] = "every " + intervalDays + " days at " + intervalHours + ":00";
			cronPatterns[0] = "0 " + intervalHours + " " + intervalDays + "-31/" + intervalDays + " * *"; 		
		
		} else if (intervalHours > 0) {
			parsedTimes[0] = "every " + intervalHours + " hours";
			cronPatterns[0] = "0 */" + intervalHours + " * * *"; 		
		}
	}
	
	private void scheduleAtParsedTimes(Scheduler sched) {
		// A pattern cron4j rejects is logged and skipped; only a successful registration sets
		// scheduled.
		for(int i = 0; i < cronPatterns.length; i++) {
			if (cronPatterns[i] != null) {
				logger.info("scheduling {} {} ({})", name, parsedTimes[i], cronPatterns[i]);

				try {
					sched.schedule(cronPatterns[i], this);
				} catch (InvalidPatternException e) {
					logger.error("invalid cron pattern: {}", cronPatterns[i]);
					continue;
				}
				
				scheduled = true;
			}
		}
	}

	private void scheduleAtGivenCronPattern(Scheduler sched) {
		if (cronPattern == null) return;

		try {
			logger.info("scheduling {} ({})", name, cronPattern);
			sched.schedule(cronPattern, this);
			scheduled = true;
			
		} catch (InvalidPatternException e) {
			logger.error("invalid cron pattern: {}", cronPattern);
		}
	}	
	
	protected boolean isScheduled() {
		return scheduled;
	}
}
