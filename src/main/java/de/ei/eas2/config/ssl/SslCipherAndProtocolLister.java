/*
 * Writes every supported SSL cipher name, then an "@DONE@" marker, then every supported protocol
 * name and a second "@DONE@" marker to the command's IO handler, so the reader can tell where each
 * list ends. IO and algorithm failures are rethrown as CommandRunnerException.
 */
package de.ei.eas2.config.ssl;

import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.SslCipherManager;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class SslCipherAndProtocolLister extends ConfigCommandRunner {
	
	public SslCipherAndProtocolLister(IOHandler h, String command) {
		super(h, command);
	}

	@Override
	public void run() {
		try {
			SslCipherManager manager = SslCipherManager.getDefaultInstance();
			for (String s : manager.getSupportedCiphers())
				h.writeString(s);
			h.writeString("@DONE@");
			manager = SslCipherManager.getDefaultInstance();
			for (String s : manager.getSupportedProtocols())
				h.writeString(s);
			h.writeString("@DONE@");
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new CommandRunnerException(e);
		}
	}

}
