/*
 * Lists partners that match the SQL where clause in token 1, writing the iterator's size first and
 * then one dumped partner per line. try-with-resources closes the iterator on every path.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class PartnerLister extends ConfigCommandRunner {

	public PartnerLister(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		Partner p;

		String sqlwhere = commandTokens[1];
		try (Database.PartnerIterator pi = db.selectPartners(sqlwhere)) {
			h.writeString(String.valueOf(pi.getSize()));
			while ((p = pi.next()) != null) {
				h.writeString(p.dumpObject());
			}
		}
		catch (IOException | SQLException e) {
			throw new CommandRunnerException(e);
		}
	}
}
