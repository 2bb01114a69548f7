/*
 * Creates an operator mail whose severity name is the second command token and whose body is the
 * third token, then answers DONE.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.common.omail.OperatorMail;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class OperatorMailSender extends ConfigCommandRunner {

	public OperatorMailSender(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		String severity = this.commandTokens[1];
		String mailBody = this.commandTokens[2];
		try {
			// valueOf needs the exact enum constant name. An unknown severity throws
			// IllegalArgumentException, which is not caught here, so no answer is written.
			OperatorMailCreator.createNonSpecificOperatorMail(OperatorMail.SEVERITY.valueOf(severity), mailBody);
			this.h.writeString("DONE");
		}
		catch (IOException e) {
			throw new ConfigCommandRunner.CommandRunnerException(e);
		}
	}

}
