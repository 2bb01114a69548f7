/*
 * Removes idle GUI client sessions through GuiClientManagement at the times set by the idle check
 * property, and brackets each run with start and end log lines.
 */
package de.ei.eas2.threads.scheduled;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.GuiClientManagement;

/**
 * remove zombie logins from GUI
 */
public class IdleGuiClientRemover extends SchedulableThread {
	public IdleGuiClientRemover() {
		super("idle GUI client cleanup");
		// A value of "off" makes schedule() skip this thread.
		super.setScheduledTimes(PropertyReader.getIdleGuiIdleCheck());
	}

	@Override
	public void run() {
		Thread.currentThread().setName("IGCC");
		runOnce();
	}

	@Override
	public void runOnce() {
		logger.info("=== IDLE GUI CLIENT CLEANUP START ===");
		GuiClientManagement.removeIdleSessions();
		logger.info("=== IDLE GUI CLIENT CLEANUP END ===");
	}
}
