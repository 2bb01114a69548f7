/*
 * Reports the GUI client instances held by GuiClientManagement. It sends their count first and
 * then one dump string per client, so the reader knows how many strings follow.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.GuiClientManagement;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.util.HashMap;

public class GuiClientLister extends ConfigCommandRunner {

	public GuiClientLister(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			HashMap<String, ClientInstance> clients = GuiClientManagement.getGuiClientList();
			this.h.writeString(String.valueOf(clients.size()));
			// Only the map values are sent; the keys are never written.
			for (ClientInstance c : clients.values())
				this.h.writeString(c.dumpObject());
		}
		catch (IOException e) {
			throw new ConfigCommandRunner.CommandRunnerException(e);
		}
	}

}
