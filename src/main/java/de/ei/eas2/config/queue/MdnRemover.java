/*
 * Deletes the MDN file for a partner id and message id from the errors directory through
 * FileIOInterfaceDirs, then replies DONE.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class MdnRemover extends ConfigCommandRunner {

    public MdnRemover(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        final String pid = this.commandTokens[1];
        final String msgid = this.commandTokens[2];
        try {
            FileIOInterfaceDirs.removeMdnFileFromErrorsDir(pid, msgid);
            // DONE is written only if the removal call returns without throwing.
            this.h.writeString("DONE");
        } catch (final IOException e) {
            throw new CommandRunnerException(e);
        }
    }

}
