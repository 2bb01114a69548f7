/*
 * Deletes a partner given the user, pid and expected version, audit-logging the record that was
 * read just before deletion. It then deactivates the partner directory and answers "DONE". A
 * version conflict replies with the exception dump and returns before the directory is touched.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class PartnerDeleter extends ConfigCommandRunner {

    public PartnerDeleter(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {

        String user = commandTokens[1];
        String pid = commandTokens[2];
        // Parsed outside the try blocks, so a non-numeric version surfaces as
        // NumberFormatException instead of a reply.
        long version = Long.valueOf(commandTokens[3]);
        try {
            try {
                Partner p = db.getPartner(pid);
                db.delPartner(pid, version);
                AuditLog.getInstance().logDeletedObject(user, p, p.getPid());
            } catch (OptimisticLockingException oex) {
                h.writeString(oex.dump());
                return;
            }

            FileIOInterfaceDirs.deactivatePartnerDirectory(pid);
            h.writeString("DONE");
        } catch (IOException | SQLException e) {
            throw new CommandRunnerException(e);
        }
    }
}
