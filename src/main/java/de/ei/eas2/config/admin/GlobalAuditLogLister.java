/*
 * Sends the audit history, rendered as text with <br> line breaks and built from at most 250
 * snapshots, to the client as one string. Without an audit repository the string is AuditLog's
 * MySQL-only notice.
 */
package de.ei.eas2.config.admin;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class GlobalAuditLogLister extends ConfigCommandRunner {

	public GlobalAuditLogLister(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			String auditLog = AuditLog.getInstance().getFormattedAuditLog();
            this.h.writeString(auditLog);
        }
        catch (IOException e) {
            throw new ConfigCommandRunner.CommandRunnerException(e);
        }
	}

}
