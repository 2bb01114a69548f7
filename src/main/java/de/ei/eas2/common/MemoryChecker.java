/*
 * Compares unused memory with two thresholds derived from configured percentages of maximum
 * memory. check initializes the thresholds on its first call, then runs the warning check and the
 * shutdown check on the same reading. The warning check mails the operator once per low-memory
 * episode and only ends an episode once free memory is back roughly 10% above the threshold. The
 * shutdown check mails and starts an AppTerminator. All thresholds and state are static and shared
 * by every caller.
 */
package de.ei.eas2.common;

import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.threads.AppTerminator;
import de.ei.eas2.threads.scheduled.StatisticsLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryChecker {

	/**
	 * -1 means that check is switched off; otherwise initialize sets maxmem * percent / 100.
	 */
	private static long warningThreshold = -1;
	private static long shutdownThreshold = -1;

	private static boolean initialized = false;

	/**
	 * True from the first warning of an episode until it relaxes; read and written under lock.
	 */
	private static Boolean fallenBelowWarningThreshold = false;

	private static Object lock = new Object();

    private static final Logger logger = LoggerFactory.getLogger(MemoryChecker.class);

	public static void check() {

		initialize();

		StatisticsLogger.MemoryStatus mem = StatisticsLogger.getMemoryStatus();

		checkWarningThreshold(mem.getUnused());

		checkShutdownThreshold(mem.getUnused());

	}

	/**
	 * Runs once. A missing, non-numeric or out-of-range percentage leaves that threshold at -1.
	 * Example: maxmem 1000 and 20 percent give 200.
	 */
	private static void initialize() {

		if (initialized) {
			return;
		}

		initialized = true;

		StatisticsLogger.MemoryStatus mem = StatisticsLogger.getMemoryStatus();

		String threshold = PropertyReader.getLowMemoryWarningThresholdPercent();

		if (threshold != null) {
			try {
				int percent = Integer.parseInt(threshold);
				if (percent < 0 || percent > 100) {
						throw new NumberFormatException();
					}
					warningThreshold = mem.getMaxmem() * percent / 100;
					logger.info("setting low memory warning threshold to {} MB", warningThreshold);
				}
				catch (NumberFormatException e) {
					logger.info("can't set low memory warning threshold to {} percent - low memory warning check will be switched off",
						threshold);
				}
		}

		threshold = PropertyReader.getLowMemoryShutdownThresholdPercent();

		if (threshold != null) {
			try {
				int percent = Integer.parseInt(threshold);
				if (percent < 0 || percent > 100) {
					throw new NumberFormatException();
				}
				shutdownThreshold = mem.getMaxmem() * percent / 100;
				logger.info("setting low memory shutdown threshold to {} MB", shutdownThreshold);
			}
			catch (NumberFormatException e) {
				logger.info("can't set low memory shutdown threshold to {} percent - low memory shutdown check will be switched off",
						threshold);
			}
		}

	}

	// must only be called if warningThreshold is initialized
	private static void checkWarningThreshold(long unused) {

		if (warningThreshold < 0) {
			return;
		}

		synchronized(lock) {

			// Hysteresis: with threshold 200, about 220 or more free ends an episode, anything
			// below 200 warns, and values in between change nothing.
			if (warningThreshold * 1.1 <= unused) {
				if (fallenBelowWarningThreshold) {
					// relax
					logger.warn("LOW MEMORY SITUATION RELAXED - FOUND {} MB OF FREE MEMORY", unused);
					fallenBelowWarningThreshold = false;
				}
				return;
			}

			if (warningThreshold <= unused) {
				return;
			}

			// new warning?

			logger.warn("FOUND ONLY {} MB OF FREE MEMORY", unused);

			// Every low reading is logged, but only the first one of an episode goes on to send
			// mail.
			if (fallenBelowWarningThreshold) {
				return;
			}

			fallenBelowWarningThreshold = true;

		} // synchronized

		// The mail is created after leaving the synchronized block, so the lock is not held during
		// mail creation.
		logger.warn("LOW MEMORY SITUATION DETECTED (LESS THAN {} MB FREE) - SENDING OPERATOR MAIL", warningThreshold);

		OperatorMailCreator.createLowMemoryOperatorMail(unused, warningThreshold, shutdownThreshold);


	}

	// must only be called if shutdownThreshold is initialized

	private static void checkShutdownThreshold(long unused) {

		// With an unset threshold of -1, any non-negative reading returns here, which keeps the
		// check off.
		if (shutdownThreshold <= unused) {
			return;
		}

		logger.warn("FOUND {} MB OF FREE MEMORY", unused);

		logger.error("LOW MEMORY DETECTED (LESS THAN {} MB FREE) - SHUTTING SERVER DOWN", shutdownThreshold);

		OperatorMailCreator.createLowMemoryOperatorMail(unused, shutdownThreshold);

		// Every call below the threshold mails again and starts another AppTerminator.
		new AppTerminator().start();

		return;
	}

}
