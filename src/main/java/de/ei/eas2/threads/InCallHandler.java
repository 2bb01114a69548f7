/*
 * Runs one listener thread per Mode: it opens a server socket for that mode, accepts connections
 * in a loop and hands each one to a new receiver thread. run() calls register(), builds the socket
 * with createServerConnection() and loops on waitForIncomingCall() until stopRequest is set, then
 * calls unregister(). The listening socket is kept in scon, which refreshSSLTrustInfo() also
 * reads. Connections beyond a receiver's active limit are closed at once instead of being started.
 */
package de.ei.eas2.threads;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.ServerConnection;
import de.ei.eas2.tcpip.ServerConnectionHttps;
import de.ei.eas2.threads.receiver.Receiver;
import de.ei.eas2.threads.receiver.ReceiverAliveCheck;
import de.ei.eas2.threads.receiver.ReceiverSmtp;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InCallHandler extends Eas2Thread
{

    private static final Logger logger = LoggerFactory.getLogger(InCallHandler.class);

    /**
     * The mode picks both the socket factory used at startup and the receiver started for each
     * call; HTTP and all four HTTPS variants share startHttpReceiver.
     */
    public enum Mode { HTTP, HTTPS, HTTPS2, HTTPS3, HTTPS4, SMTP, CHECK };

    private final Mode mode;
    private final String modeText;

    /**
     * Set once in run() through createServerConnection(); it stays null when socket setup fails,
     * and run() then ends the thread without serving.
     */
    private ServerSocket scon = null;


    /**
     * The enum constant's name is appended, so Mode.HTTPS2 gives "ICH_HTTPS2".
     */
    protected String getThreadName()
    {
        return "ICH_" + mode;
    }

    public InCallHandler(Mode mode)
    {
        this.mode = mode;
        this.modeText = mode2Text(mode);
    }

    public void run()
    {
        boolean ok = register();
        // A failed registration ends the thread before anything is logged or opened, so there is
        // nothing to unregister.
        if (!ok)
        {
            return;
        }

        logger.info("### START INCOMING CALL HANDLER THREAD FOR {} ###", modeText);

        createServerConnection();
        if (scon == null)
        {
            logger.error("communication initialization problems");
            logger.error("TERMINATING THREAD");
            logger.info("### END INCOMING CALL HANDLER THREAD FOR {} ###", modeText);

            // Balances the successful register() above, because this early return skips the normal
            // unregister at the end of run().
            this.unregister();
            return;
        }

        try
        {
            while (stopRequest.booleanValue() == false)
            {
                IOHandler h = waitForIncomingCall();

                // The flag is checked again after a call arrives, since it may have been set while
                // waiting. The new connection is dropped and the listener closed, and continue
                // returns to the loop condition, which is now false, so the loop ends.
                if (stopRequest.booleanValue() == true)
                {
                    logger.debug("stopping on request");
                    logger.info("disconnecting from {}", h.getRemoteAddress());
                    h.close();
                    scon.close();
                    continue;
                }

                if (mode == Mode.SMTP)
                {
                    startSmtpReceiver(h);
                }
                else if (mode == Mode.CHECK)
                {
                    startAliveCheckReceiver(h);
                }
                else
                {
                    startHttpReceiver(h);
                }
            } // while
        }
        catch (IOException e)
        {
            // An IOException from accepting or dispatching ends the loop through doPanicShutdown;
            // control then falls through to the same end logging and unregister as a normal stop.
            logger.error("communication problems");
            doPanicShutdown(e);
        }

        logger.info("### END INCOMING CALL HANDLER THREAD FOR {} ###", modeText);

        this.unregister();
        System.out.println(buildServerStatusMessage(modeText, "Stopped"));
    }

    /**
     * Each enum value matches exactly one branch. Every factory returns null on failure, so a null
     * scon afterwards means the listener could not be created.
     */
    private void createServerConnection()
    {
        if (mode == Mode.HTTP)   scon = createServerConnectionHttp();
        if (mode == Mode.HTTPS)  scon = createServerConnectionHttps();
        if (mode == Mode.HTTPS2) scon = createServerConnectionHttps2();
        if (mode == Mode.HTTPS3) scon = createServerConnectionHttps3();
        if (mode == Mode.HTTPS4) scon = createServerConnectionHttps4();
        if (mode == Mode.SMTP)   scon = createServerConnectionSmtp();
        if (mode == Mode.CHECK)  scon = createServerConnectionLBCheck();
    }

    /**
     * Health check connections are logged at trace level only, because they arrive often and would
     * crowd the info log.
     */
    private IOHandler waitForIncomingCall() throws IOException
    {
        if (mode != Mode.CHECK)
        {
            logger.info("waiting for data connection - listening on port {}", scon.getLocalPort());
        }
        else
        {
            logger.trace("waiting for health check connection - listening on port {}", scon.getLocalPort());
        }

        // The handler is built from the listening socket, and its remote address is read right
        // after, so an incoming connection is in place by the time the constructor returns.
        IOHandler h = new IOHandler(scon);

        if (mode != Mode.CHECK)
        {
            logger.info("incoming {} connection to port {} from {}", modeText, scon.getLocalPort(), h.getRemoteAddress());
        }
        else
        {
            logger.trace("incoming {} connection to port {} from {}", modeText, scon.getLocalPort(), h.getRemoteAddress());
        }

        return h;
    }

    private void startHttpReceiver(IOHandler h)
    {
        // A rejected call is closed at once rather than queued. An accepted one runs in its own
        // Receiver thread, so the accept loop returns to listening straight away.
        if (Receiver.isMaxActiveReached())
        {
            logger.debug("not accepting HTTP call (max thread limit)");
            logger.info("disconnecting from {}", h.getRemoteAddress());
            h.close();
            return;
        }

        Receiver r = new Receiver(h);

        r.start();
    }

    private void startAliveCheckReceiver(IOHandler h)
    {
        // Alive checks are limited by Receiver's count, the same one HTTP calls use, not by a
        // separate limit.
        if (Receiver.isMaxActiveReached())
        {
            logger.debug("not accepting HTTP CHECK call (max thread limit)");
            logger.info("disconnecting from {}", h.getRemoteAddress());
            h.close();
            return;
        }

        ReceiverAliveCheck aliveCheck = new ReceiverAliveCheck(h);

        aliveCheck.start();
    }

    private void startSmtpReceiver(IOHandler h)
    {
        // SMTP calls use ReceiverSmtp's own limit, so a full HTTP receiver pool does not block
        // mail connections.
        if (ReceiverSmtp.isMaxActiveReached())
        {
            logger.debug("not accepting SMTP call (max thread limit)");
            logger.info("disconnecting from {}", h.getRemoteAddress());
            h.close();
            return;
        }

        ReceiverSmtp r = new ReceiverSmtp(h);
        r.start();
    }

    /**
     * The port comes from the properties. A null bind IP means all interfaces are used. On an
     * IOException a "Failed" status is printed, the stack trace is shown only when debug logging
     * is on, and null is returned.
     */
    private ServerSocket createServerConnectionHttp()
    {
        ServerSocket sock = null;

        try
        {
            int as2port = Integer.parseInt(PropertyReader.getConnHttpPort());

            String bindIp = PropertyReader.getConnHttpBindIp();

            if (bindIp == null)
            {
                logger.debug("binding to all interfaces - listening on port {}", as2port);
                sock = new ServerConnection(as2port);
            }
            else
            {
                logger.debug("binding to {} - listening on port {}", bindIp, as2port);
                sock = new ServerConnection(bindIp, as2port);
            }

            System.out.println(buildServerStatusMessage(modeText, "Ready"));
        }
        catch (IOException e)
        {
            System.out.println(buildServerStatusMessage(modeText, "Failed"));
            if (logger.isDebugEnabled())
            {
                e.printStackTrace();
            }
        }

        return sock;
    }

    /**
     * The health check listener always binds to all interfaces on the configured health check
     * port.
     */
    private ServerSocket createServerConnectionLBCheck()
    {
        ServerSocket sock = null;

        try
        {
            String healthcheckPort = PropertyReader.getHealthcheckPort();
            sock = new ServerConnection(Integer.parseInt(healthcheckPort));
            System.out.println(buildServerStatusMessage(modeText, "Ready"));
        }
        catch (IOException e)
        {
            System.out.println(buildServerStatusMessage(modeText, "Failed"));
            if (logger.isDebugEnabled())
            {
                e.printStackTrace();
            }
        }

        return sock;
    }

    /**
     * Unlike the plain sockets, this catches any Exception, so a bad port number or a failure
     * inside ServerConnectionHttps also gives a "Failed" status and a null socket. A null bind IP
     * property becomes an empty Optional. The status line reports client authentication as on or
     * off, and it adds an SNI line only when a server name is configured.
     */
    private ServerSocket createServerConnectionHttps()
    {
        ServerSocket sock = null;

        try
        {
            int as2port = Integer.parseInt(PropertyReader.getConnHttpsPort());
            String keyAlias = PropertyReader.getConnHttpsCert();
            boolean clientAuth = PropertyReader.isHttpsClientAuthNeeded();
            Optional<String> bindIp = Optional.ofNullable(PropertyReader.getConnHttpsBindIp());
            String sniServerName = PropertyReader.getConnHttpsServerName();

            sock = new ServerConnectionHttps(as2port, keyAlias, clientAuth, bindIp, sniServerName);
            System.out.println(buildServerStatusMessage(modeText,
                    "Ready")
                    +
                    "\r\n    client authentication: " +
                    (clientAuth ? msg.getString("Server.State.On") : msg.getString("Server.State.Off")) +
                    (sniServerName != null ? "\r\n    SNI: " + sniServerName : ""));
        }
        catch (Exception e)
        {
            System.out.println(buildServerStatusMessage(modeText, "Failed"));
            if (logger.isDebugEnabled())
            {
                e.printStackTrace();
            }
        }

        return sock;
    }

    /**
     * Same as createServerConnectionHttps, but it reads the second HTTPS property set. HTTPS3 and
     * HTTPS4 below follow the same pattern with their own properties.
     */
    private ServerSocket createServerConnectionHttps2()
    {
        ServerSocket sock = null;

        try
        {
            int as2port = Integer.parseInt(PropertyReader.getConnHttpsPort2());
            String keyAlias = PropertyReader.getConnHttpsCert2();
            boolean clientAuth = PropertyReader.isHttpsClientAuthNeeded2();
            Optional<String> bindIp = Optional.ofNullable(PropertyReader.getConnHttpsBindIp2());
            String sniServerName = PropertyReader.getConnHttpsServerName2();

            sock = new ServerConnectionHttps(as2port, keyAlias, clientAuth, bindIp, sniServerName);
            System.out.println(buildServerStatusMessage(modeText,
                    "Ready")
                    +
                    "\r\n    client authentication: " +
                    (clientAuth ? msg.getString("Server.State.On") : msg.getString("Server.State.Off")) +
                    (sniServerName != null ? "\r\n    SNI: " + sniServerName : ""));
        }
        catch (Exception e)
        {
            System.out.println(buildServerStatusMessage(modeText, "Failed"));
            if (logger.isDebugEnabled())
            {
                e.printStackTrace();
            }
        }

        return sock;
    }

    private ServerSocket createServerConnectionHttps3()
    {
        ServerSocket sock = null;

        try
        {
            int as2port = Integer.parseInt(PropertyReader.getConnHttpsPort3());
            String keyAlias = PropertyReader.getConnHttpsCert3();
            boolean clientAuth = PropertyReader.isHttpsClientAuthNeeded3();
            Optional<String> bindIp = Optional.ofNullable(PropertyReader.getConnHttpsBindIp3());
            String sniServerName = PropertyReader.getConnHttpsServerName3();

            sock = new ServerConnectionHttps(as2port, keyAlias, clientAuth, bindIp, sniServerName);
            System.out.println(buildServerStatusMessage(modeText,
                    "Ready")
                    +
                    "\r\n    client authentication: " +
                    (clientAuth ? msg.getString("Server.State.On") : msg.getString("Server.State.Off")) +
                    (sniServerName != null ? "\r\n    SNI: " + sniServerName : ""));
        }
        catch (Exception e)
        {
            System.out.println(buildServerStatusMessage(modeText, "Failed"));
            if (logger.isDebugEnabled())
            {
                e.printStackTrace();
            }
        }

        return sock;
    }

    private ServerSocket createServerConnectionHttps4()
    {
        ServerSocket sock = null;

        try
        {
            int as2port = Integer.parseInt(PropertyReader.getConnHttpsPort4());
            String keyAlias = PropertyReader.getConnHttpsCert4();
            boolean clientAuth = PropertyReader.isHttpsClientAuthNeeded4();
            Optional<String> bindIp = Optional.ofNullable(PropertyReader.getConnHttpsBindIp4());
            String sniServerName = PropertyReader.getConnHttpsServerName4();

            sock = new ServerConnectionHttps(as2port, keyAlias, clientAuth, bindIp, sniServerName);
            System.out.println(buildServerStatusMessage(modeText,
                    "Ready")
                    +
                    "\r\n    client authentication: " +
                    (clientAuth ? msg.getString("Server.State.On") : msg.getString("Server.State.Off")) +
                    (sniServerName != null ? "\r\n    SNI: " + sniServerName : ""));
        }
        catch (Exception e)
        {
            System.out.println(buildServerStatusMessage(modeText, "Failed"));
            if (logger.isDebugEnabled())
            {
                e.printStackTrace();
            }
        }

        return sock;
    }

    /**
     * The SMTP listener always binds to all interfaces. A failure follows the same print, optional
     * trace and null-return path as the HTTP listener.
     */
    private ServerSocket createServerConnectionSmtp()
    {
        ServerSocket sock = null;

        try
        {
            int smtpport = Integer.parseInt(PropertyReader.getConnSmtpPort());
            sock = new ServerConnection(smtpport);
            System.out.println(buildServerStatusMessage(modeText, "Ready"));
        }
        catch (IOException e)
        {
            System.out.println(buildServerStatusMessage(modeText, "Failed"));
            if (logger.isDebugEnabled())
            {
                e.printStackTrace();
            }
        }

        return sock;
    }

    /**
     * Every enum value is handled, so "?????" is returned only for a null mode.
     */
    private String mode2Text(Mode m)
    {
        if (m == Mode.HTTP)   return "HTTP";
        if (m == Mode.HTTPS)  return "HTTP/S";
        if (m == Mode.HTTPS2) return "HTTP/S (2)";
        if (m == Mode.HTTPS3) return "HTTP/S (3)";
        if (m == Mode.HTTPS4) return "HTTP/S (4)";
        if (m == Mode.SMTP)   return "SMTP";
        if (m == Mode.CHECK)  return "HEALTH CHECK";

        return "?????";
    }

    /**
     * This acts only when the listener is an ServerConnectionHttps. For HTTP, SMTP and health
     * check modes, or while scon is still null, the instanceof test fails and nothing happens.
     */
    public void refreshSSLTrustInfo() throws NoSuchAlgorithmException, KeyStoreException
    {
        if (scon instanceof ServerConnectionHttps)
        {
            ServerConnectionHttps scssl = (ServerConnectionHttps)scon;
            scssl.refreshSSLTrustInfo();
        }
    }
}
