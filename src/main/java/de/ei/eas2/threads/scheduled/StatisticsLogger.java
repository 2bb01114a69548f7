/*
 * At the configured hourly interval, logs uptime, partner transfer and receiver peak counts
 * (skipped in the connect version), the peak number of concurrent database connections, and memory
 * figures. The connection peak is reset after it is logged, so each report covers the time since
 * the previous one. MemoryStatus takes a snapshot of JVM memory in megabytes, with a garbage
 * collection first for the log and without one through getMemoryStatus.
 */
package de.ei.eas2.threads.scheduled;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.receiver.Receiver;
import de.ei.eas2.threads.receiver.ReceiverSmtp;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;

import java.text.DecimalFormat;

/**
 * logging server statistics
 */
public class StatisticsLogger extends SchedulableThread {
	/**
	 * Set when this class is initialised, so uptime is counted from first use of the class.
	 */
	private static final long serverStart = System.currentTimeMillis(); 

	public StatisticsLogger() {
		super("statistics logging");
		super.setScheduledInterval(PropertyReader.getStatLogInterval());
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("STATLOG");
		runOnce();
	}
	
	@Override
	public void runOnce() {
		logger.info("=== SERVER STATISTICS START ===");
		
		long now = System.currentTimeMillis();
		long uptime = now - serverStart;
		logger.info("server uptime: {}", formatDuration(uptime));
		
		if (!eas2s.isConnectVersion()) {
			Dispatcher.logPartnerTransferStateMaximums();
			
			Receiver.logMaxReceiversActivatedInParallel();
			ReceiverSmtp.logMaxReceiversActivatedInParallel();
		}
		
		int count = ConnectionManager.getMetaData().getMaxConcurrentConnections();
		logger.info("maximum number of concurrent database connections: {}", count);
		
		// Reset after logging, so the next report's peak starts fresh.
		ConnectionManager.resetMaxConnectionCount();
		
		// true requests a garbage collection first, so garbage not yet collected has less effect
		// on the figures.
		MemoryStatus ms = new MemoryStatus(true);
		logger.info("currently available free memory: {} MB", ms.getFreemem());
		logger.info("currently assigned total memory: {} MB", ms.getTotalmem());
		logger.info("currently used memory: {} MB", ms.getUsedmem());
		logger.info("maximum available memory: {} MB", ms.getMaxmem());
		logger.info("total unused memory: {} MB", ms.getUnused());
		
		logger.info("=== SERVER STATISTICS END ===");
	}

	public static MemoryStatus getMemoryStatus() {
		return new MemoryStatus(false);
	}
	
	public static class MemoryStatus {
		private final long freemem;
		private final long totalmem;
		private final long usedmem;
		private final long maxmem;
		private final long unused;
		
		protected MemoryStatus(boolean gc) {
			Runtime r = Runtime.getRuntime();
					
			if (gc) {
				r.gc();
			}
			
			// Each value is cut to whole megabytes before the derived values are computed.
			freemem = r.freeMemory() / 1024 / 1024;
			totalmem = r.totalMemory() / 1024 / 1024;
			// Example: max 1024, total 512 and free 200 give used 312 and unused 712.
			usedmem = totalmem - freemem;
			
			maxmem = r.maxMemory() / 1024 / 1024;
			unused = maxmem - usedmem;
		}
		
		public long getFreemem() {
			return freemem;
		}
		
		public long getTotalmem() {
			return totalmem;
		}
		
		public long getUsedmem() {
			return usedmem;
		}
		
		public long getMaxmem() {
			return maxmem;
		}
		
		public long getUnused() {
			return unused;
		}
	}
	
	private static DecimalFormat df = new DecimalFormat("00");
	
	private static String formatDuration(long millis) {
		// Example: 93,784,000 ms is 93,784 s, i.e. secs 4, mins 3, hours 2 and days 1, formatted
		// as "1 days 02:03:04 hours".
		long calc = millis / 1000;
		
		long secs = calc % 60;
		calc /= 60;
		
		long mins = calc % 60;
		calc /= 60;

		long hours = calc % 24;
		calc /= 24;
	
		long days = calc;
		
		return days + " days " + df.format(hours) + ":" + df.format(mins) + ":" + df.format(secs) + " hours";
	}
}
