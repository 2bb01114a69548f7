/*
 * Sends the log lines of one transaction: the second command token is the transaction id, and the
 * reply is the line count followed by each line's dumpObject() string.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.LogLine;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class LogLister extends ConfigCommandRunner {

    public LogLister(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        // Throws ArrayIndexOutOfBoundsException if the command carries no id token.
        final String tid = this.commandTokens[1];
        try {
            final LogLine[] lines = this.db.getLogLinesForTid(tid);
            this.h.writeString(String.valueOf(lines.length));
            for (final LogLine ll : lines) {
                this.h.writeString(ll.dumpObject());
            }
        } catch (final IOException e) {
            throw new CommandRunnerException(e);
        }
    }

}
