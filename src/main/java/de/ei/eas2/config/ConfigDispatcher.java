/*
 * Serves one configuration connection on its own thread through a fixed handshake: request a
 * session id, acknowledge it, then read the command name. For commands other than LOGIN and LOGOUT
 * the session must be registered with GuiClientManagement, whose last-access time is then
 * refreshed. An unknown session aborts with an IOException. The command goes to a runner from
 * ConfigRunnerFactory, and the listed exceptions are printed.
 */
package de.ei.eas2.config;

import de.ei.eas2.common.ClientInstance;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;

import java.io.IOException;

public class ConfigDispatcher extends Eas2Thread {
    private static int currentNumber = 0;
    private final IOHandler h;
    private static final String protocolVersion = "9.16.0";
    private static final String protocolGeneration = "23";

    public static String getProtocolVersion() {
        return protocolVersion;
    }

    public static String getProtocolGeneration() {
        return protocolGeneration;
    }
    public ConfigDispatcher(IOHandler h) {
        this.h = h;
    }

    protected String getThreadName() {
        // Static counter shared by all dispatchers, giving thread names CFG-1, CFG-2 and so on.
        currentNumber++;
        return "CFG-" + currentNumber;
    }

    public void run() {
        try {
            h.writeString("OK - NEED SESSION ID");
            String sessionId = h.readString();
            
            h.writeString("THANKS");
            String command = h.readString();
 
            // LOGIN and LOGOUT skip the check, since they run without a registered session.
            if (!command.equals("LOGIN") && !command.equals("LOGOUT")) {
                if (GuiClientManagement.isGuiClientRegistered(sessionId)) {
                    ClientInstance guiClient = GuiClientManagement.getGuiClientInfos(sessionId);
                    guiClient.updateLastAccess();
                } else 
                    throw new IOException("unauthorized access");
            }
            
            ConfigCommandRunner runner = ConfigRunnerFactory.makeInstanceOf(h, command);
            runner.setSessionId(sessionId);
            runner.run();
            runner.close();
            
        } catch (IOException | ConfigCommandRunner.CommandRunnerException | ConfigRunnerFactory.RunnerFactoryException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            // Closes the connection on every path, including after the runner's own close.
            h.close();
        }
    }
    
}
