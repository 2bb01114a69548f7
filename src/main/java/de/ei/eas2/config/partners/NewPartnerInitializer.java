/*
 * Base class for commands that create or rename a partner. After the change, refreshForPid creates
 * the partner's directory. In the cluster edition it then flags each running processing node for
 * refresh; otherwise it reinitializes the dispatcher's partner transfer-state management.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;

import java.io.IOException;
import java.sql.SQLException;

public abstract class NewPartnerInitializer extends ConfigCommandRunner {

	protected NewPartnerInitializer(IOHandler h, String command) {
		super(h, command);
	}

	protected NewPartnerInitializer(IOHandler h, String command, int splitLimit) {
		super(h, command, splitLimit);
	}

	protected void refreshForPid(final String pid) throws IOException, SQLException {
		FileIOInterfaceDirs.createPartnerDirectory(pid);
		if (eas2s.isClusterEdition()) {
			refreshProcessingNodes();
		}
		else {
			Dispatcher.initializePartnerTransferStateManagement();
		}
	}

	/**
	 * Each server row with status 'Running' is set to Refresh and written back one at a time;
	 * nodes in other states are left untouched.
	 */
	private void refreshProcessingNodes() throws IOException, SQLException {
		try (Database.As2ServerIterator it = db.selectAs2Server("status='Running'")) {
			As2Server as2Server;
			while ((as2Server = it.next()) != null) {
				as2Server.setStatus(As2Server.Status.Refresh);
				db.updServer(as2Server);
			}
		}
	}
}
