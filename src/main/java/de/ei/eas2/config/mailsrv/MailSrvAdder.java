/*
 * Parses a serialized mail server record, inserts it, audit-logs it and registers it with the POP3
 * retriever, then answers "DONE". A duplicate key is answered with the exception's dump and stops
 * the command before POP3 registration.
 */
package de.ei.eas2.config.mailsrv;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;

import java.io.IOException;
import java.sql.SQLException;

public class MailSrvAdder extends ConfigCommandRunner {

	public MailSrvAdder(IOHandler h, String command) {
		// Passes a split limit of 3, so run reads the user from token 1 and the whole record from
		// token 2.
		super(h, command, 3);
	}

	@Override
	public void run() {

		String user = commandTokens[1];
		String record = commandTokens[2];
		try {
			MailSrv s = new MailSrv();
			s.loadObject(record);

			try {
				db.addMailSrv(s);
				// Re-reads by sid so that the audit entry and the POP3 registration use the stored
				// row rather than the client's copy.
				s = db.getMailSrv(s.getSid());
				AuditLog.getInstance().logChangedObject(user, s, s.getSid());
			} catch (DuplicateKeyException duplicateKeyException) {
				h.writeString(duplicateKeyException.dump());
				return;
			}

			Pop3MailRetriever.addOrModifyPop3Account(s);

			h.writeString("DONE");
		}
		catch (IOException | SQLException | DbObject.LoadObjectException e) {
			throw new CommandRunnerException(e);
		}
	}
}
