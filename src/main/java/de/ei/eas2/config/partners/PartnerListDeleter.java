/*
 * Deletes all partners in one database call and answers "DONE". Any SQL or write failure is
 * wrapped in CommandRunnerException rather than reported as text.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class PartnerListDeleter extends ConfigCommandRunner {

	public PartnerListDeleter(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			db.delAllPartners();
			h.writeString("DONE");
		}
		catch (IOException | SQLException e) {
			throw new CommandRunnerException(e);
		}
	}
}
