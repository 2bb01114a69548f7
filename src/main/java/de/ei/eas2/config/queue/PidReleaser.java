/*
 * Releases all transactions of one partner id for the given user. The reply is DONE, a tab and the
 * count returned by releasePartnerTransactions; for example, three released transactions give
 * DONE, a tab and 3.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class PidReleaser extends ConfigCommandRunner {

    public PidReleaser(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        final String username = this.commandTokens[1];
        final String pid = this.commandTokens[2];
        try {
            final int count = this.db.releasePartnerTransactions(username, pid);
            this.h.writeString("DONE\t" + count);
        } catch (final IOException e) {
            throw new CommandRunnerException(e);
        }
    }

}
