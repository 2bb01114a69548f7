/*
 * Lists the multifiles that match a where-clause taken from the second command token. It sends the
 * iterator's size first, then each multifile's dumpObject() until next() returns null.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class MultifileLister extends ConfigCommandRunner {

    public MultifileLister(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        final String sqlwhere = this.commandTokens[1];
        // try-with-resources closes the iterator on every exit, even when a write fails. Both
        // IOException and SQLException are wrapped in CommandRunnerException.
        try (Database.MultifileIterator mfi = this.db.selectMultifiles(sqlwhere)) {
            this.h.writeString(String.valueOf(mfi.getSize()));
            Multifile f;
            while ((f = mfi.next()) != null) {
                this.h.writeString(f.dumpObject());
            }
        } catch (final IOException | SQLException e) {
            throw new CommandRunnerException(e);
        }
    }

}
