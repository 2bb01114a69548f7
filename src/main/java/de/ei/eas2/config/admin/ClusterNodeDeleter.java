/*
 * Deletes the cluster server record whose id is the second command token. If a third token is
 * given, that server's transactions are first moved to the server with that id. The client gets
 * RUNNING, and nothing is deleted, while the server is running. It gets DONE both after a deletion
 * and when no record has the id.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

public class ClusterNodeDeleter extends ConfigCommandRunner {

	public ClusterNodeDeleter(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		// A missing or non-numeric id throws out of run before the database is touched.
		Long serverId = Long.valueOf(this.commandTokens[1]);
		Optional<Long> serverId4MoveTransactions = Optional.empty();

		// Example: tokens "cmd 5 7" move the transactions of server 5 to server 7 and then delete
		// server 5.
		if (this.commandTokens.length > 2)
			serverId4MoveTransactions = Optional.of(Long.valueOf(this.commandTokens[2]));

		try {
			// The lookup iterator is closed before the transactions are moved or the record is
			// deleted.
			try (Database.As2ServerIterator it = this.db.selectAs2Server("id=%s".formatted(serverId)))
            {
				As2Server server = it.next();

				if (null == server) {
					this.h.writeString("DONE");
					return;
				}

				if (server.isRunning()) {
					this.h.writeString("RUNNING");
					return;
				}
            }

			if (serverId4MoveTransactions.isPresent())
				this.db.moveTransactions(serverId, serverId4MoveTransactions.get());

			this.db.deleteAS2Server(serverId);
			this.h.writeString("DONE");
		}
		catch (IOException | SQLException e) {
			throw new ConfigCommandRunner.CommandRunnerException(e);
		}
	}

}
