/*
 * Sends tracking events to the configured tracking service as hand-written HTTP/1.1 requests over
 * a socket, or checks the service with a ping GET. Host, port and credentials are read from
 * PropertyReader once per instance, and the port falls back to 5051 when it cannot be parsed. A
 * caller constructs the transmitter, calls probeService or sendToTTService, and then reads
 * wasSuccessful, getReceivedAck or getReceivedHttpStatus, which report only the latest call.
 * Success means the status line ends with "200 OK", or that the event was suppressed. Sending
 * needs the constructor that takes an event.
 */
package de.ei.eas2.threads.tt;

import de.ei.commons.util.StringUtil;
import de.ei.eas2.common.Constants;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.mime.Encoding;
import de.ei.eas2.tcpip.ClientConnectionHttp;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TTEventTransmitter {

    private static final Logger logger = LoggerFactory.getLogger(TTEventTransmitter.class);

    private static final String serverIdentification = "acme-edi AS2 Server V " + Constants.APP_VERSION;

    //-----------------------------------------------------------------------------------------------------------------
    private TTEvent event;

    /**
     * Read during construction, so a configuration change affects only transmitters created
     * afterwards.
     */
    private final String ttServiceHost = PropertyReader.getTtServiceHost();
    private final String ttServicePort = PropertyReader.getTtServicePort();
    private final String ttServiceUser = PropertyReader.getTtServiceUser();
    private final String ttServicePassword = PropertyReader.getTtServicePassword();

    private int ttServicePortInt;
    private boolean success;
    private String receivedAck;

    //=================================================================================================================
    public TTEventTransmitter() {
        try {
            // A null or non-numeric setting makes parseInt throw; the catch then uses port 5051
            // instead of failing construction.
            ttServicePortInt = Integer.parseInt(ttServicePort);
        }
        catch(Exception x) {
            ttServicePortInt = 5051;
        }

        success = false;
        receivedAck = null;
    } // Constructor

    //=================================================================================================================
    public TTEventTransmitter(TTEvent event) {
        try {
            ttServicePortInt = Integer.parseInt(ttServicePort);
        }
        catch(Exception x) {
            ttServicePortInt = 5051;
        }

        success = false;
        receivedAck = null;

        this.event = event;
    } // Constructor

    //=================================================================================================================
    public void probeService() throws IOException {
        // Without a host no connection is attempted: success is false and receivedAck stays as it
        // was.
        if (StringUtil.isEmpty(ttServiceHost)) {
            logger.trace("TTService is not configured correctly. Not probing service.");

            success = false;
            return;
        }

        logger.trace("# probing service on {} #", ttServiceHost);

        Socket sock = new ClientConnectionHttp(ttServiceHost, ttServicePortInt, 3, 3);
        // try-with-resources closes the handler even when reading fails; the IOException reaches
        // the caller and success keeps its previous value.
        try (IOHandler h = new IOHandler(sock)) {
            h.writeFile(encodeForProbeService());

            // The first response line is the status line: "HTTP/1.1 200 OK" sets success, while
            // "HTTP/1.1 401 Unauthorized" does not.
            String	line = h.readString();
            success = line.endsWith("200 OK");

            // Reads to end of stream, which relies on the server closing the connection as the
            // request's Connection: close header asks; the body is decoded with the platform
            // default charset.
            byte[] allTheRest = h.readFileUntilEOF();
            receivedAck = line + "\r\n" + new String(allTheRest);
        }
    } // probeService

    //=================================================================================================================
    public void sendToTTService() throws IOException {
        // Suppressed events count as delivered without any network traffic, and receivedAck stays
        // null.
        if (event.shallBeSupressed()) {
            logger.trace("# NOT sending {} - suppressed #", event);
            success = true;
            return;
        }

        // This check comes after the suppression check, so a suppressed event reports success even
        // when no host is configured.
        if (StringUtil.isEmpty(ttServiceHost)) {
            logger.trace("TTService is not configured correctly. Not sending {} - suppressed #", event);

            success = false;
            return;
        }

        logger.trace("# sending {} #", event);

        Socket sock = new ClientConnectionHttp(ttServiceHost, ttServicePortInt, 3, 3);
        try (IOHandler h = new IOHandler(sock)) {
            h.writeFile(encodeEventForHttpTransfer());

            String	line = h.readString();
            success = line.endsWith("200 OK");

            byte[] allTheRest = h.readFileUntilEOF();
            receivedAck = line + "\r\n" + new String(allTheRest);
        }
    } // sendToTTService

    //=================================================================================================================
    public boolean wasSuccessful() {
        return success;
    }

    //=================================================================================================================
    public String getReceivedAck() {
        return receivedAck;
    }

    //=================================================================================================================
    public String getReceivedHttpStatus() {
        // Returns the part before the first CRLF, for example "HTTP/1.1 200 OK", or an empty
        // string before any response was received.
        if (receivedAck != null) {
            return receivedAck.split("\r\n")[0];
        } else {
            return "";
        }
    } // getReceivedHttpStatus

    //=================================================================================================================
    private byte[] encodeForProbeService() {
        StringBuffer	sb = new StringBuffer();

        // A GET without a body, so no Content-Length header is needed.
        sb.append("GET /rest/1/tt/ping HTTP/1.1").append("\r\n");
        sb.append("Host: ").append(ttServiceHost).append(':').append(ttServicePort).append("\r\n");

        sb.append(httpBasicAuthorization());

        sb.append("Connection: close").append("\r\n");
        sb.append("User-Agent: ").append(serverIdentification).append("\r\n");
        sb.append("\r\n");

        return sb.toString().getBytes();
    } // encodeForProbeService

    //=================================================================================================================
    private byte[] encodeEventForHttpTransfer() {
        String eventAsJsonString = event.asJSON();

        // *ALWAYS* use UTF-8 instead of platform default charset!!!
        int byteCount = eventAsJsonString.length();
        // Content-Length must count UTF-8 bytes, not characters: a JSON string containing "ä" is
        // one character longer in bytes, and a character count would make the server cut off the
        // body.
        try {
            byteCount = eventAsJsonString.getBytes("UTF-8").length;
        }
        catch(UnsupportedEncodingException x) {
            ; // cannot happen with UTF-8 !!!
        }

        StringBuffer sb = new StringBuffer();

        sb.append("POST /rest/1/tt HTTP/1.1").append("\r\n");

        sb.append("Host: ").append(ttServiceHost).append(':').append(ttServicePort).append("\r\n");

        sb.append(httpBasicAuthorization());

        sb.append("Connection: close").append("\r\n");
        sb.append("User-Agent: ").append(serverIdentification).append("\r\n");
        sb.append("Content-Length: ").append(byteCount).append("\r\n");
        sb.append("Content-Type: application/json;charset=UTF-8").append("\r\n");
        sb.append("\r\n");

        sb.append(eventAsJsonString);

        // The whole request is encoded as UTF-8 so the body bytes match the Content-Length
        // computed above.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    } // encodeEventForHttpTransfer

    //=================================================================================================================
    private String httpBasicAuthorization() {
        // The Authorization header is produced only when both user and password are configured;
        // otherwise an empty string adds nothing to the request.
        if ((ttServiceUser != null) && (ttServicePassword != null)) {
            String authString = ttServiceUser + ":" + ttServicePassword;

            // Base64 of "user:password", taking the bytes in the platform default charset.
            byte[] authEncoded = Encoding.base64Encode(authString.getBytes());

            return ("Authorization: Basic " + new String(authEncoded));
        } else {
            return "";
        }
    }

} // class TTEventTransmitter
