package de.ei.eas2.config.direct;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;

import java.io.IOException;
import java.security.KeyStore;

/**
 * Send certificate to partner.
 * 
 * 
 */
public class CertificateSender extends ConfigCommandRunner {

	/**
	 * Loads keystores from the database bytes; one instance serves every run of this command.
	 */
	private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

	public CertificateSender(final IOHandler h, final String command) {
		super(h, command);
	}

	@Override
	public void run() {

		// retrieve command parameters from socket command
		final String pid = this.commandTokens[1];
		// Token 2 is used twice: to choose the keystore in the database and as the certificate
		// alias inside it.
		final String keyAlias = this.commandTokens[2];

		/*
		 * NOTE: the result of the transfer is written directly back through
		 * the socket.
		 */
		try {
			Transaction tr = null;
			try {
				// read keyStore from database
				KeyStore keyStore = this.keystoreOperations.readKeystore(this.db.getAs2KeyStore4Alias(keyAlias));

				// get certificate of key with specified alias
				byte[] certificateBytes = keyStore.getCertificate(keyAlias).getEncoded();

				// replace null value with empty array
				if (certificateBytes == null) {
					// An empty array keeps the dispatch call uniform, so the partner receives a
					// zero-length certificate rather than a failure.
					certificateBytes = new byte[0];
				}

				// dispatch certificate
				Dispatcher dispatcher = new Dispatcher();
				tr = dispatcher.dispatchCertificateTransfer(pid, certificateBytes);
			} catch (final Exception e) {
				e.printStackTrace();
				// Any failure, including a null certificate for an unknown alias, becomes an error
				// transaction so its message reaches the socket client.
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
			// Only socket write failures leave this method, wrapped as a runner exception.
			throw new CommandRunnerException(e);
		}
	}
}
