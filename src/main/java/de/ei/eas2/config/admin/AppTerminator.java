/*
 * Handles an admin command by starting a new de.ei.eas2.threads.AppTerminator thread and then
 * answering DONE without waiting for that thread to finish.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class AppTerminator extends ConfigCommandRunner {

	public AppTerminator(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			new de.ei.eas2.threads.AppTerminator().start();
			h.writeString("DONE");
		}
		catch (IOException e) {
			throw new ConfigCommandRunner.CommandRunnerException(e);
		}
	}

}
