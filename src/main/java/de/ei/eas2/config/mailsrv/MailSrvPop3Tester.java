/*
 * Tests POP3 access to the mail server named in token 1 by listing its mails. The reply is the
 * count, then each dumped mail, then "DONE" or the MessagingException message.
 */
package de.ei.eas2.config.mailsrv;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;

import java.io.IOException;

import javax.mail.MessagingException;

public class MailSrvPop3Tester extends ConfigCommandRunner {

	public MailSrvPop3Tester(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {

		String server = commandTokens[1];

		try {
			Pop3MailRetriever.Pop3Mail[] mails;
			String answer;
			try {
				mails = Pop3MailRetriever.listMails(server);
				answer = "DONE";
			} catch (MessagingException e) {
				// On failure an empty array keeps the same reply shape: a count of "0" followed
				// directly by the error text.
				mails = new Pop3MailRetriever.Pop3Mail[]{};
				answer = e.getMessage();
			}
			h.writeString(String.valueOf(mails.length));
			for (Pop3MailRetriever.Pop3Mail m : mails) {
				h.writeString(m.dumpObject());
			}
			h.writeString(answer);
		}
		catch (IOException e) {
			throw new CommandRunnerException(e);
		}
	}
}
