/*
 * Polls a database command queue and turns INCIDENT RECOVER commands into releases of held
 * transactions. The run loop checks the stop request before and after each sleep. Whenever the
 * interval checker reports elapsed, it takes the first queued command, processes it and removes
 * it, repeating until the queue returns null. A PID target releases that partner's transactions
 * and resets their retry counters. A SID target does the same for every partner linked to that
 * mail server. Any exception ends the loop through doPanicShutdown.
 */
package de.ei.eas2.threads;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IntervalChecker;
import de.ei.eas2.db.Database;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandQueueWatcher extends Eas2Thread {
	private static final Logger logger = LoggerFactory.getLogger(CommandQueueWatcher.class);
	
	public static final String cmdIncidentRecover = "INCIDENT RECOVER";
	
	private Database db = new Database();
	private IntervalChecker commandInterval = new IntervalChecker (30, 10);
	
	public CommandQueueWatcher() throws IntervalChecker.IntervalCheckerException {}
	
	@Override
	public void run() {
		boolean ok = register();
		if (!ok) return;
		
		logger.info ("### START COMMAND QUEUE WATCHER  THREAD ###");
		
		try {
			while (true) {
				if (commandInterval.isElapsed())
					processCommands();
				
				if (stopRequest.booleanValue()) {
					logger.debug("# stopping on request #");
					break;
				}
				logger.trace("# sleeping a while #");
				Helper.sleep(10, stopRequest);
				logger.trace("# woke up #");
				if (stopRequest.booleanValue()) {
					logger.debug("# stopping on request #");
					break;
				}
			}
		}catch (Exception ex) {
			doPanicShutdown(ex);
		}

		logger.info ("### END COMMAND QUEUE THREAD ###");
		unregister();
	}
	@Override
	protected String getThreadName() {
		return "CQWATCHER";
	}
	
	private void processCommands(){
		logger.trace("processing commands");
		for (String command = db.getFirstCommandFromCommandQueue(); 
		     command != null; 
		     command = db.getFirstCommandFromCommandQueue()) {
			processCommand (command);
			// Removal follows processing, so the next fetch in the loop header returns the
			// following command.
			db.removeCommandFromCommandQueue(command);
		}
	}
	private void processCommand (final String command) {
		logger.debug("processing: {}", command);
		
		// Format is "INCIDENT RECOVER <entity>"; a command equal to the bare keyword is ignored.
		if (command.startsWith(cmdIncidentRecover)
				&& command.length() > cmdIncidentRecover.length()) {
			// For "INCIDENT RECOVER PID:P1" the keyword is 16 characters long, so substring(17)
			// yields "PID:P1".
			final String recoveredEntity = 
			  command.substring(cmdIncidentRecover.length() + 1); // the +1 is for the Blank after the command
			processIncidentRecover (recoveredEntity);
		}
	}
	
	private void processIncidentRecover (final String recoveredEntity) 
	{
		// The four-character prefix PID: or SID: selects the target kind, and any other text is
		// ignored. For "PID:P1" the partner id passed on is "P1".
		if (recoveredEntity.startsWith("PID:"))
			processPartnerIncidentRecover (
					recoveredEntity.substring(4));

		if (recoveredEntity.startsWith("SID:"))
			processMailSrvIncidentRecover (
					recoveredEntity.substring(4));
	}
	private void processPartnerIncidentRecover (final String pid) {
		logger.info (
				"releasing transactions for PID '{}'",
				pid);
		// Both database updates are tagged with this thread's name, CQWATCHER, together with the
		// partner id.
		int releaseCount = db.releasePartnerTransactions(
				getThreadName(),
				pid);
		logger.info (
				"{} transactions were released for PID '{}'",
				releaseCount,
				pid);
		int resetCount = db.resetRetryCountForPartnerTransactions (
				getThreadName(),
				pid);
		logger.info (
				"retry counter was reset in {} for PID '{}'",
				resetCount,
				pid);
	}	
	private void processMailSrvIncidentRecover (final String sid) 
	{
		logger.info (
				"releasing transactions dependent on mail server '{}'",
				sid);
		
		// get all partners that can be affected by this MailServerOutage
		// and perform a normal PID
		final String[] allPidsForSid = 
				db.getPartnersForMailSrv(sid);
		// Each partner gets the full release and retry reset, so one SID command logs two counts
		// per affected partner.
		for (final String pid : allPidsForSid)
			processPartnerIncidentRecover (
					pid);
	}
}
