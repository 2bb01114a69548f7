/*
 * Runs Database.compact and sends the returned text to the client unchanged. Only a failure to
 * write that answer is turned into a CommandRunnerException.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class DatabaseCompactor extends ConfigCommandRunner {

	public DatabaseCompactor(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			String answer = Database.compact();
			this.h.writeString(answer);
		}
		catch (IOException e) {
			throw new ConfigCommandRunner.CommandRunnerException(e);
		}
	}

}
