/*
 * Answers with the database metadata from ConnectionManager, sent as the single string produced by
 * its dumpObject method. A write failure is rethrown as CommandRunnerException.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.MetaData;
import de.ei.eas2.db.conn.ConnectionManager;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class MetadataRetriever extends ConfigCommandRunner {

	public MetadataRetriever(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			MetaData md = ConnectionManager.getMetaData();
			this.h.writeString(md.dumpObject());
		}
		catch (IOException e) {
			throw new ConfigCommandRunner.CommandRunnerException(e);
		}
	}

}
