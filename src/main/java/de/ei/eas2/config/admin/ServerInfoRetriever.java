/*
 * Answers with the server information returned by eas2s.getServerInfos, sent as the single string
 * produced by its dumpObject method. A write failure becomes a CommandRunnerException.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.common.ServerInfos;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class ServerInfoRetriever extends ConfigCommandRunner {

	public ServerInfoRetriever(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			ServerInfos si = eas2s.getServerInfos();
            this.h.writeString(si.dumpObject());
        }
        catch (IOException e) {
            throw new ConfigCommandRunner.CommandRunnerException(e);
        }
	}

}
