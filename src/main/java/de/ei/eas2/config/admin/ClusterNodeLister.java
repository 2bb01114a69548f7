/*
 * Lists every cluster server record to the client, first the count and then one dump per server.
 * Before each dump it probes the server's health-check port with a GET STATUS request, using the
 * alive-test timeouts from the properties. The probe result is stored as that server's connectable
 * flag.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.tcpip.ClientConnection;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class ClusterNodeLister extends ConfigCommandRunner {

	public ClusterNodeLister(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			int connectTimeout = Integer.parseInt(PropertyReader.getTcpipConnectTimeoutAliveTest());
			int readTimeout = Integer.parseInt(PropertyReader.getTcpipReadTimeoutAliveTest());
			try (Database.As2ServerIterator it = this.db.selectAs2Server("1=1")) {
				// The count is sent first so the client knows how many dump strings to read
				// afterwards.
				this.h.writeString("" + it.getSize());
				As2Server server;
				while (null != (server = it.next())) {
					// Probes run one after another, so the total time grows with the number of
					// unreachable servers and their timeouts.
					server.setConnectable(this.testConnect(server, connectTimeout, readTimeout));
					this.h.writeString(server.dumpObject());
				}
			}
		}
		catch (IOException | SQLException e) {
			throw new ConfigCommandRunner.CommandRunnerException(e);
		}
	}

	/**
	 * Returns true only when any reply string arrives. A refused connection, a timeout or another
	 * IOException yields false instead of aborting the listing.
	 */
	private boolean testConnect(final As2Server server, final int connectTimeout, final int readTimeout) {
		try (IOHandler handler = new IOHandler(
				new ClientConnection(server.getIp(), server.getHealthCheckPort(), connectTimeout, readTimeout))) {
			handler.writeString("GET STATUS");
			return null != handler.readString();
		}
		catch (IOException e) {
			return false;
		}
	}

}
