/*
 * Streams the mail servers that match the SQL where clause in token 1. It writes the iterator's
 * size first and then one dumped record per line, so the client receives a count before the
 * records.
 */
package de.ei.eas2.config.mailsrv;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class MailSrvLister extends ConfigCommandRunner {

	public MailSrvLister(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		MailSrv s;

		String sqlwhere = commandTokens[1];
		// try-with-resources closes the iterator even when a write fails partway through.
		try (Database.MailSrvIterator si = db.selectMailSrvs(sqlwhere)) {
			h.writeString(String.valueOf(si.getSize()));
			while ((s = si.next()) != null) {
				h.writeString(s.dumpObject());
			}
		}
		catch (IOException | SQLException e) {
			throw new CommandRunnerException(e);
		}
	}
}
