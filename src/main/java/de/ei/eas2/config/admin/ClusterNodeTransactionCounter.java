/*
 * Answers with the number of transactions counted for the server whose id is the second command
 * token, sent as a decimal string. A missing or non-numeric token throws before the count.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class ClusterNodeTransactionCounter extends ConfigCommandRunner {

	public ClusterNodeTransactionCounter(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		Long serverId = Long.valueOf(this.commandTokens[1]);
		try {
			long counter = this.db.countTransactionsForServer(serverId);
			this.h.writeString("" + counter);
		}
		catch (IOException e) {
			throw new ConfigCommandRunner.CommandRunnerException(e);
		}
	}

}
