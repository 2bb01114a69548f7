/*
 * Streams the transactions that match a where-clause from the second token, one dumpObject()
 * string each, and ends with DONE. Unlike the multifile listing, no count is sent up front, so the
 * reader must stop at the DONE marker.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.sql.SQLException;

public class TransactionLister extends ConfigCommandRunner {

    public TransactionLister(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        final String sqlwhere = this.commandTokens[1];
        try (Database.TransactionIterator ti = this.db.selectTransactions(sqlwhere)) {
            Transaction t;
            while ((t = ti.next()) != null) {
                this.h.writeString(t.dumpObject());
            }
            this.h.writeString("DONE");
        } catch (final IOException | SQLException e) {
            throw new CommandRunnerException(e);
        }
    }

}
