/*
 * Looks up a mail server by the sid in token 1 and writes its formatted audit log back to the
 * client as one string.
 */
package de.ei.eas2.config.mailsrv;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class MailSrvAuditLogLister extends ConfigCommandRunner {

    public MailSrvAuditLogLister(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {
        String sid = commandTokens[1];
        try {
            MailSrv s = db.getMailSrv(sid);
            // The audit log is queried by the record's id, not by the sid token, and is scoped to
            // the MailSrv class.
            String auditLog = AuditLog.getInstance().getFormattedAuditLogForObjectId(s.getId().get(), MailSrv.class);
            h.writeString(auditLog);
        } catch (IOException | SQLException e) {
            throw new CommandRunnerException(e);
        }
    }
}
