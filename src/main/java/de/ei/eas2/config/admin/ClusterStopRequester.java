/*
 * Requests a stop by setting the stored status of running cluster servers to Shutdown in the
 * database; the servers themselves are not contacted here. Without an argument all servers are
 * affected, and with an id token only that one.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class ClusterStopRequester extends ConfigCommandRunner {

	public ClusterStopRequester(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		String where = "1 = 1";
		if (this.commandTokens.length > 1) {
			try {
				where = "id = " + Long.parseLong(this.commandTokens[1]);
			}
			catch (NumberFormatException e) {
				// a non-numeric id matches no server
				where = "1 = 0";
			}
		}

		try {
			try (Database.As2ServerIterator it = this.db.selectAs2Server(where))
            {
				As2Server server;
				while (null != (server = it.next())) {
					// Servers that are not running keep their stored status unchanged.
					if (!server.isRunning())
						continue;

					server.setStatus(As2Server.Status.Shutdown);
					this.db.updServer(server);
				}
            }
            catch (SQLException e) {
				// A database error is sent to the client as text, and DONE still follows it.
				this.h.writeString(e.getMessage());
            }
            this.h.writeString("DONE");
		}
		catch (IOException e) {
		    throw new ConfigCommandRunner.CommandRunnerException(e);
		}
	}

}
