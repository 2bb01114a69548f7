/*
 * Removes every mail server row in one call and answers "DONE". An SQLException's message becomes
 * the answer instead, while write failures are wrapped in CommandRunnerException.
 */
package de.ei.eas2.config.mailsrv;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class MailSrvListDeleter extends ConfigCommandRunner {

	public MailSrvListDeleter(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			try {
				db.delAllMailServers();
				h.writeString("DONE");
			}
			catch (SQLException e) {
				h.writeString(e.getMessage());
			}
		}
		catch (IOException e) {
			throw new CommandRunnerException(e);
		}
	}
}
