/*
 * Sends a test mail to the address in token 1 through the stored mail server named in token 2,
 * using that server's settings wrapped in a MailParameterSet. The answer is "DONE" or the
 * MessagingException message; lookup and write failures are wrapped and rethrown.
 */
package de.ei.eas2.config.mailsrv;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.MailParameterSet;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.MailHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import javax.mail.MessagingException;

public class MailSrvSmtpTester extends ConfigCommandRunner {

	public MailSrvSmtpTester(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {

		String address = commandTokens[1];
		String server = commandTokens[2];
		try {
			MailSrv ms = db.getMailSrv(server);
			MailParameterSet smtpPars = new MailParameterSet(ms);
			String answer;
			try {
				createTestMail(address, smtpPars);
				answer = "DONE";
			} catch (MessagingException e) {
				answer = e.getMessage();
			}
			h.writeString(answer);
		}
		catch (IOException | SQLException e) {
			throw new CommandRunnerException(e);
		}
	}

	/**
	 * Appends "/port" and " (User: name)" to the host only when each value is non-null. For
	 * example, host smtp1, port 25 and user u give "smtp1/25 (User: u)", while host alone gives
	 * just "smtp1".
	 */
	private void createTestMail(String address, MailParameterSet pars) throws MessagingException {

		String subject = "e-AS2: test mail";
		String body = "This is an e-AS2 test mail. It was sent through the following SMTP-Server:\n\n" + pars.getHost();
		if (pars.getPort() !=  null) {
			body += "/" + pars.getPort();
		}
		if (pars.getUser() !=  null) {
			body += " (User: " + pars.getUser() + ")";
		}

		MailHandler.sendMail(address, null, null, null, null,
                null, subject, body, pars, new HashMap<>());
	}
}
