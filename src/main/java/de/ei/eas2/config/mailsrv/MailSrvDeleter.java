/*
 * Deletes one mail server given the user, sid and expected version, then drops its POP3 account.
 * The record is read before deletion so the audit entry can still describe it. Database errors and
 * version conflicts become the reply text in place of "DONE"; only write failures are rethrown.
 */
package de.ei.eas2.config.mailsrv;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;

import java.io.IOException;
import java.sql.SQLException;

public class MailSrvDeleter extends ConfigCommandRunner {

	public MailSrvDeleter(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		String user = commandTokens[1];
		String sid = commandTokens[2];
		// The version is parsed outside the try blocks, so a non-numeric token surfaces as
		// NumberFormatException rather than as a reply.
		long version = Long.valueOf(commandTokens[3]);
		try {
			String answer = "DONE";
			try {
				MailSrv s = db.getMailSrv(sid);
				db.delMailSrv(sid, version);
				Pop3MailRetriever.removePop3Account(sid);
				AuditLog.getInstance().logDeletedObject(user, s, s.getSid());
			}
			catch (SQLException e) {
				// Newlines in the driver message are turned into spaces before the message is sent
				// as the answer.
				answer = e.getMessage().replace('\n', ' ');
			} catch (OptimisticLockingException oe) {
				answer = oe.dump();
			}
			h.writeString(answer);
		}
		catch (IOException e) {
			throw new CommandRunnerException(e);
		}
	}
}
