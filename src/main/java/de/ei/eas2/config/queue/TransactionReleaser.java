/*
 * Releases one transaction for a user, with a reparse flag and a version check, then queues a
 * release event with TTHandler. It replies DONE on success, or sends the dump() of an
 * OptimisticLockingException.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;

public class TransactionReleaser extends ConfigCommandRunner {

    public TransactionReleaser(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        final String username = this.commandTokens[1];
        final String id = this.commandTokens[2];
        // Boolean.parseBoolean yields true only for "true", ignoring case; any other token means
        // no reparse.
        final boolean reparse = Boolean.parseBoolean(this.commandTokens[3]);
        final long version = Long.parseLong(this.commandTokens[4]);

        // The event is built from this object, which is fetched before the release. The event is
        // queued only after releaseTransaction returns without throwing.
        final Transaction transaction = this.db.getTransactionFromId(id);

        try {
            Logging.setTransactionNum(Long.parseLong(id));
            try {
                this.db.releaseTransaction(username, id, reparse, version);
                final TTEvent event = TTEventFactory.createReleaseTransEvent(transaction);
                TTHandler.queueEvent(event);
            } catch (final OptimisticLockingException oe) {
                this.h.writeString(oe.dump());
                // The early return skips DONE, but the finally block still resets the log
                // transaction number.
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
