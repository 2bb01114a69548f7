/*
 * Answers "true" or "false" for whether the partner id in token 1 is a master or forward profile,
 * as decided by the database. Write failures are wrapped and rethrown.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class MasterOrForwardChecker extends ConfigCommandRunner {

	public MasterOrForwardChecker(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		String pid = commandTokens[1];
		try {
			boolean answer = db.isMasterOrForwardProfile(pid);
			h.writeString(String.valueOf(answer));
		}
		catch (IOException e) {
			throw new CommandRunnerException(e);
		}
	}
}
