/*
 * Logs in to a remote server and reports each stage to one registered callback, first under
 * Connection and then under Compatibility. The last server passed to checkServerConnect is kept in
 * static state for later lookup. A session is returned only when every check passes, and null
 * otherwise.
 */
package de.ei.eas2.gui.c2r;

import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.object.EAS2Srv;

import java.util.function.BiConsumer;

public class ConnectionChecker {
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private static EAS2Srv lastConnectedServer = null;
	
	private static BiConsumer<TestCategory,TestResult> updateTestState = null;

	public static void registerUpdateTestStateCallback(BiConsumer<TestCategory,TestResult> updateState) {
		// Replaces any earlier callback. It must be set before checkServerConnect, which calls it
		// without a null check.
		updateTestState = updateState;
	}

	
	public static EAS2Srv getLastConnectedServer() {
		return lastConnectedServer;
	}

	public static ConnectionFactory.ConfigurationSession checkServerConnect(EAS2Srv server) {
		// Recorded before login, so it holds the server even when the connection fails.
		lastConnectedServer = server;
		TestResult res = new TestResult();
		ConnectionFactory.ConfigurationSession session = ConnectionFactory.loginToConfigServer(server.getHost(), server.getPort(), server.getPasswd());
		
		if (session.state != ConnectionFactory.SessionState.ESTABLISHED) {
			res.setOk(false);
			String errMsg = msg.getString("Gui.DialogCopy2Remote.MsgConnectionFailed");
			if (session.exception != null) { 
				// The exception class and message are appended, e.g. '
				// (java.net.ConnectException/Connection refused)', so the user sees why the login
				// failed.
				errMsg += " (" + session.exception.getClass().getName() + "/" + session.exception.getMessage() + ")";
			}
			res.setErrorMessage(errMsg);
			updateTestState.accept(TestCategory.Connection, res);
			return null;
		}
		
		// We reach here: connected
		res.setOk(true);
		updateTestState.accept(TestCategory.Connection, res);

		if (session.state == ConnectionFactory.SessionState.SERVER_NOT_COMPATIBLE) {
			res.setOk(false);
			res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.MsgVersionMismatch"));
			updateTestState.accept(TestCategory.Compatibility, res);
			return null;
		}

		ClientServerSyncer remoteServerCss = session.srvCss;
		
		// A server whose syncer reports isConnectVersion is refused as an edition mismatch.
		if (remoteServerCss.isConnectVersion()) {
			res.setOk(false);
			res.setErrorMessage(msg.getString("Gui.DialogCopy2Remote.MsgEditionMismatch"));
			updateTestState.accept(TestCategory.Compatibility, res);
			return null;
		}
		
		// We reach here: fully compatible
		res.setOk(true);
		updateTestState.accept(TestCategory.Compatibility, res);
		
		return session;
	}
	
	
}
