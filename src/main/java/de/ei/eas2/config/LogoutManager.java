/*
 * Handles LOGOUT by logging the client's name and IP, then removing the session id from
 * GuiClientManagement. A session that was never registered, or is already gone, is only logged.
 */
package de.ei.eas2.config;

import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.tcpip.IOHandler;

public class LogoutManager extends ConfigCommandRunner {
    
    
    public LogoutManager( IOHandler h, String command ) {
        super( h, command );
    }

    
    @Override
    public void run() {
        
        ClientInstance guiClient = GuiClientManagement.getGuiClientInfos(sessionId);
        if( guiClient == null ) {
            logger.info("unregistered config client logged out - ignoring");
            return;
        }
        logger.info("config client logged out: " + guiClient.getClientName() + " (" + guiClient.getClientIp() + ")");
        GuiClientManagement.unregister(sessionId);
    }

}
