/*
 * Sends three lists of transaction column values in the fixed order PID, MYID, HISID. Each list is
 * a count string followed by one string per value, so a reader must consume them in the same
 * order. An empty column still sends its count, "0".
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.util.ArrayList;

public class IdLister extends ConfigCommandRunner {

    public IdLister(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        try {
            ArrayList<String> ids = this.db.getTransactionColumnValues("PID");
            this.h.writeString(String.valueOf(ids.size()));
            for (final String pid : ids) {
                this.h.writeString(pid);
            }
            // ids is reused because the PID list has already been sent.
            ids = this.db.getTransactionColumnValues("MYID");
            this.h.writeString(String.valueOf(ids.size()));
            for (final String id : ids) {
                this.h.writeString(id);
            }
            ids = this.db.getTransactionColumnValues("HISID");
            this.h.writeString(String.valueOf(ids.size()));
            for (final String id : ids) {
                this.h.writeString(id);
            }
        } catch (final IOException e) {
            throw new CommandRunnerException(e);
        }
    }

}
