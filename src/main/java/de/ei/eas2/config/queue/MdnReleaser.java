/*
 * Releases the MDN of one transaction for a named user under a version check. It replies DONE on
 * success, or sends the dump() of an OptimisticLockingException instead.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class MdnReleaser extends ConfigCommandRunner {

    public MdnReleaser(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        final String username = this.commandTokens[1];
        final String id = this.commandTokens[2];
        // Tokens 3 and 4 are not read here; the version is the sixth token. Long.parseLong throws
        // NumberFormatException before any database call if that token is not a number.
        final long version = Long.parseLong(this.commandTokens[5]);
        try {
            // The id must be numeric as well, since it is parsed to tag log output with the
            // transaction number. The finally block clears that tag on every exit, including the
            // early return.
            Logging.setTransactionNum(Long.parseLong(id));
            try {
                this.db.releaseMdnForTransaction(username, id, version);
            } catch (final OptimisticLockingException oe) {
                this.h.writeString(oe.dump());
                return;
            }
            this.h.writeString("DONE");
        } catch (final IOException e) {
            throw new CommandRunnerException(e);
        } finally {
            Logging.resetTransactionNum();
        }
    }

}
