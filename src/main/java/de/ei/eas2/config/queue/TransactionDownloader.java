/*
 * Sends the stored data of one transaction. It looks up the transaction by id, loads its bytes
 * with DataLoader using the option token, then sends the size, reads once from the peer, and sends
 * the raw bytes. On an IOException it instead sends EXCEPTION, waits for one read, then sends the
 * exception's class name and message.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.common.fileio.DataLoader;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class TransactionDownloader extends ConfigCommandRunner {

    public TransactionDownloader(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        final String id = this.commandTokens[1];
        final String opt = this.commandTokens[2];
        final Transaction t = this.db.getTransactionFromId(id);
        try {
            Logging.setTransactionParameter(t);
            final DataLoader dl = new DataLoader();
            dl.setTransaction(t);
            final byte[] bb = dl.loadDataFromFileSystem(opt);
            this.h.writeString(String.valueOf(bb.length));
            // The string read here is not used; it only waits for the other side before the file
            // bytes go out.
            this.h.readString();
            this.h.writeFile(bb);
        } catch (final IOException e) {
            try {
                this.h.writeString("EXCEPTION");
                this.h.readString();
                this.h.writeString(e.getClass().getSimpleName() + ": " + e.getMessage());
            } catch (final IOException e1) {
                throw new CommandRunnerException(e1);
            }
        } finally {
            // Clears the logging context taken from the transaction, also after an error.
            Logging.resetTransactionParameter();
        }
    }

}
