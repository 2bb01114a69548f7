/*
 * Listens on the configured config port and hands each incoming connection to a new
 * ConfigDispatcher thread. The port is read once from the properties when the class loads. If the
 * server socket cannot be opened, the thread logs, unregisters and returns without a panic
 * shutdown. An IOException inside the loop instead triggers doPanicShutdown. The status lines
 * Ready, Failed and Stopped are printed to standard output.
 */
package de.ei.eas2.threads;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.ConfigDispatcher;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.ServerConnection;

import java.io.IOException;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the EAS2S config server main loop<br>
 * 
 */
public class ConfigServer extends Eas2Thread {
	private static final Logger logger = LoggerFactory.getLogger(ConfigServer.class);
	/**
	 * Shared by all instances and parsed when the class loads, so a non-numeric property value
	 * makes class initialization fail.
	 */
	static int port; // listening port
	private ServerSocket scon;

	static {
		port = Integer.parseInt(PropertyReader.getConnConfigPort());
	}
	
	public ConfigServer() { scon = null; }
	
	@Override
	protected String getThreadName() {
		return "CFG";
	}
	
	@Override
	public void run() {
		boolean ok = register();
		if (!ok) return;
		
		logger.info ("### START CONFIG CALL HANDLER THREAD ###");
		// initialize communication
		try {
			scon = new ServerConnection (port);
			System.out.println(buildServerStatusMessage("CONFIG", "Ready"));
		} catch (IOException e1) {
			System.out.println(buildServerStatusMessage("CONFIG", "Failed"));
		}
		if (scon == null) {
			logger.error("communication initialization problems");
			logger.error("TERMINATING THREAD");		
			logger.info ("### END CONFIG CALL HANDLER THREAD ###");
			unregister();
			return;
		}
		// main loop
		try {
			while (!stopRequest.booleanValue()) {
				IOHandler h;
				// wait for a connection
				logger.trace ("waiting for cfg connection - listening on port {}", scon.getLocalPort());
				h = new IOHandler(scon);
				logger.trace ("incoming cfg connection to port {} from {}", scon.getLocalPort(), h.getRemoteAddress());
				
				// check for server shutdown
				if (stopRequest.booleanValue()) { 
					logger.trace ("stopping on request");
					h.close();
					scon.close();
					continue;
				}
				// we have the connection, now we have to pass the connection to select the appropriate dispatcher.
				new ConfigDispatcher(h).start();
			}
		} catch (IOException e) {
			logger.error("communication problems");
			doPanicShutdown(e);
		}
		logger.info ("### END CONFIG CALL HANDLER THREAD ###");
		unregister();
		System.out.println(buildServerStatusMessage("CONFIG", "Stopped"));
	}
}
