package de.ei.eas2.config.direct;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;

import java.io.IOException;

/**
 * Send fetch request to partner.
 * 
 * 
 */
public class FetchRequester extends ConfigCommandRunner {

	public FetchRequester(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {

		// retrieve command parameters from socket command
		final String pid = this.commandTokens[1];

		/*
		 * NOTE: the result of the request is written directly back through
		 * the socket.
		 */
		try {
			Transaction tr = null;
			try {

				// dispatch fetch
				Dispatcher dispatcher = new Dispatcher();
				// Unlike the other senders this needs only the partner id; no file or certificate
				// is read from the socket.
				tr = dispatcher.dispatchFetchRequest(pid);
			} catch (final Exception e) {
				// Every failure becomes an error transaction, so the client always gets either
				// "DONE" or an error text.
				tr = new Transaction();
				tr.setError(1);
				tr.setDescr(e.getMessage());
			}
			if (tr.getError() == 0) {
				this.h.writeString("DONE");
			} else {
				this.h.writeString(tr.getDescr());
			}
		} catch (final IOException e) {
			throw new CommandRunnerException(e);
		}
	}
}
