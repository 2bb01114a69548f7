/*
 * Runs the server side of the LOGIN handshake. It sends a ClientServerSyncer dump and checks the
 * client's reply against the configured connection password. It then reports ADMIN or NORMAL mode
 * and registers the session id with GuiClientManagement, answering OK or DENIED.
 */
package de.ei.eas2.config;

import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.common.ClientServerSyncer;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;

public class LoginManager extends ConfigCommandRunner {

    public LoginManager(IOHandler h, String command) {
        super(h, command);
    }

    @Override
    public void run() {

        try {
            ClientServerSyncer css = new ClientServerSyncer();
            h.writeString(css.dumpObject());

            String ans = h.readString();
            // Both a NOK reply and a wrong password end the method without writing anything back,
            // so the client never receives OK.
            if (ans.equals("NOK")) {
                logger.info("config client rejected");
                return;
            } else if (!ans.equals(PropertyReader.getConnConfigPwd())) {
                logger.info("config client access - password mismatch");
                return;
            } else {
                logger.info("config client accepted - password OK");
                h.writeString("OK");
            }
            
            String clientName = h.readString();    
            // Mode depends only on the client-supplied name and is sent before registration, so a
            // client can receive its mode and then DENIED.
            ClientInstance.Mode mode = PropertyReader.isAdminClient(clientName) ? ClientInstance.Mode.ADMIN : ClientInstance.Mode.NORMAL;
            h.writeString( mode.toString() );

            boolean ok = GuiClientManagement.register(sessionId);

            if (ok) {
                h.writeString("OK");
                String clientIp = h.getRemoteAddress();
                // Name, mode and IP are set only after register succeeded, because these setters
                // ignore unknown ids.
                GuiClientManagement.setGuiClientInfos(sessionId, clientName, mode);
                GuiClientManagement.setGuiClientIp(sessionId, clientIp);
                logger.info("config session established: " + clientName + " (" + clientIp + "/" + mode + ")");
            } else {
                logger.info("config client access denied - we're shutting down");
                h.writeString("DENIED");
            }

        } catch (IOException e) {
            throw new CommandRunnerException(e);
        }

    }

}
