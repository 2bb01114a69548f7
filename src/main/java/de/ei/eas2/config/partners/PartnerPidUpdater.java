/*
 * Renames a partner id from token 2 to token 3, guarded by the version in token 4. After the
 * database rename, refreshForPid prepares the new id's directory and node state, and the renamed
 * row is audit-logged. The auto-disable bookkeeping is then moved to the new id before "DONE" is
 * sent. Version conflicts and an already-used new id both answer with the exception dump.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.config.audit.AuditLog;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.stats.AutoDisableManager;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class PartnerPidUpdater extends NewPartnerInitializer {

    public PartnerPidUpdater(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {

        String user = commandTokens[1];
        String oldPid = commandTokens[2];
        String newPid = commandTokens[3];
        long version = Long.valueOf(commandTokens[4]);
        try {
            try {
                db.updPartnerId(oldPid, newPid, version);
                // The refresh runs before the audit read, so it has already happened if reading or
                // logging the renamed partner then fails.
                refreshForPid(newPid);
                Partner p = db.getPartner(newPid);
                AuditLog.getInstance().logChangedObject(user, p, p.getPid());
                // Moves auto-disable state from the old id to the new one; it is reached only
                // after the rename, refresh and audit all succeeded.
                AutoDisableManager.changePartnerId(oldPid, newPid);
                h.writeString("DONE");
            } catch (OptimisticLockingException oe) {
                h.writeString(oe.dump());
            } catch (DuplicateKeyException duplicateKeyException) {
                h.writeString(duplicateKeyException.dump());
            }
        } catch (IOException | SQLException e) {
            throw new CommandRunnerException(e);
        }
    }
}
