package de.ei.eas2.as2;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.tcpip.IOHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DeEnveloper is responsible for transforming each incoming
 * HTTP/SMTP message into a JavaMail MimeMessage object. This object
 * can be used for further processing.
 */
public class DeEnveloper {
    //HTTP and SMTP commands
    private static final String HTTP_POST = "POST";
    private static final String HTTP_GET = "GET";
    private static final String HTTP_PROTOCOL = "HTTP/1.";
    /**
     * Eight characters, the length of "HTTP/1.1", so cutting the status line there keeps the
     * leading space, e.g. "HTTP/1.1 200 OK" gives " 200 OK"; the response constants therefore
     * start with a space.
     */
    private static final int HTTP_PROTOCOL_LENGTH = "HTTP/x.y".length();
    private static final String HTTP_RESP_OK = " 200 OK";
    private static final String HTTP_RESP_CONTINUE = " 100 Continue";
    private static final String HTTP_RESP_DOCUMENT_FOLLOWS = " 200 Document follows";
    private static final String HTTP_RESP_CREATED = " 201 Created";
    private static final String HTTP_RESP_ACCEPTED = " 202 Accepted";
    private static final String HTTP_RESP_NOCONTENT = " 204 No Content";
    private static final String smtpHelo1 = "HELO";
    private static final String smtpHelo2 = "EHLO";
    private static final String smtpMailFrom = "MAIL FROM:";
    private static final String smtpRcptTo = "RCPT TO:";
    private static final String smtpData = "DATA";
    private static final String smtpQuit = "QUIT";
    private static final String smtpRset = "RSET";
    private static final String smtpRespReady = "220 e-AS2: SERVICE READY";
    private static final String smtpRespClose = "221 e-AS2: SERVICE CLOSE";
    private static final String smtpRespOK = "250 OK";
    private static final String smtpRespError = "502 ERROR";
    private static final String smtpRespData = "354 SEND DATA";

    private static final Logger logger = LoggerFactory.getLogger(DeEnveloper.class);

    //smtp specific variables
    private String smtpBufferForLastReadLine = null;

    //common object variables
    private IOHandler handler = null;
    private Map<String, String> header = new HashMap<>();
    private boolean httpUpload = false;
    private boolean is100continue = false;
    private boolean isChunked = false;
    private boolean isSquidXtfBug = false;
    private ByteArrayOutputStream databuffer = null;

    private long currentTid = 0;
    private String currentDocId = null;

    //default constructor without an IOHandler
    public DeEnveloper() {
    }

    /**
     * constructor to read from a known IOHandler
     *
     * @param h the IOHandler
     */
    public DeEnveloper(IOHandler h) {
        this.handler = h;
    }

    /**
     * constructor to read from a known IOHandler
     *
     * @param h        the IOHandler
     * @param tid      client's database id
     * @param o_msg_id client's own message's id
     */
    public DeEnveloper(IOHandler h, long tid, String o_msg_id) {
        this.handler = h;
        this.currentTid = tid;
        this.currentDocId = o_msg_id;
    }

    /**
     * return true, if last received message was uploaded using the HTTP upload method
     *
     * @return true for an HTTP upload
     */
    public boolean isHttpUpload() {
        return (httpUpload);
    }

    /**
     * return header content for a given header line tag
     *
     * @param key the lower case header line tag
     * @return String
     */
    public String getHeaderValue(String key) {
        // Keys are stored lower-cased, plus "url" and the "mdn_" entries from scanMdn.
        return (header.get(key));
    }

    /**
     * return just the sender's http identification String
     *
     * @return String
     */
    public String getRemoteServerIdentification() {
        String server = header.get("server");
        if (server == null) server = header.get("user-agent");
        if (server == null) server = "unknown";
        // Prefers Server over User-Agent; the value is wrapped in > and < to show its exact
        // bounds.
        return (">" + server + "<");
    }

    /**
     * read the header lines of the received message and store them
     * into the internal Map (key=header line type, value=header line content)
     *
     * @return Optional<Integer> length of the message body as read from the http protocol
     */
    private Optional<Integer> readHeader() throws IOException {
        String line;
        String currLine = "";
        String[] parts;
        String te;
        String expect;
        String xtf;
        String cl;
        Optional<Integer> doclen;
        while (true) {
            line = handler.readString();
            // Every raw header line, including the closing blank line, is copied into the buffer
            // with a CRLF ending, so the buffer holds headers plus body and can be parsed as a
            // whole MimeMessage.
            databuffer.write((line + "\r\n").getBytes());
            if (line.equals("")) break;
            logger.debug("[[{}]]", line);
            // A line starting with blank or tab continues the previous header; the joined text is
            // stored again under the same key, overwriting the shorter value.
            if (line.startsWith(" ") || line.startsWith("\t"))
                currLine = currLine + line;
            else currLine = line;
            // Keys are lower-cased and split at the first colon only, so values may contain
            // colons; the value keeps its case and loses whitespace after the colon. For duplicate
            // headers the last one wins.
            parts = currLine.toLowerCase().split(":", 2);
            if (parts.length == 2) {
                header.put(parts[0], currLine.split(":\\s*", 2)[1]);
            }
        }
        te = header.get("transfer-encoding");
        if (te != null) {
            if (te.equalsIgnoreCase("chunked")) isChunked = true;
        }
        expect = header.get("expect");
        if (expect != null) {
            if (expect.equalsIgnoreCase("100-continue")) is100continue = true;
        }
        xtf = header.get("x-transformed-from");
        if (xtf != null) {
            if (xtf.equalsIgnoreCase("http/0.9")) isSquidXtfBug = true;
        }
        doclen = Optional.empty();
        cl = header.get("content-length");
        if (cl != null) {
            // A non-numeric Content-Length makes Integer.valueOf throw NumberFormatException.
            doclen = Optional.of(Integer.valueOf(cl));
            logger.debug("doclen: {}", doclen.get());
        }
        return (doclen);
    }

    /**
     * read an HTTP message, transform it into a <code>MimeMessage<code> object and return it.
     * An exception will be thrown after one of the following events:
     * - an invalid protocol was received<br/>
     * - uri was unknown<br/>
     * - HTTP upload is not allowed but requested<br/>
     *
     * @return a valid <code>MimeMessage<code> object
     *
     * @throws IOException
     * @throws MessagingException
     */
    public MimeMessage readMessage() throws IOException, MessagingException, NoSuchMethodException {
        return readMessage(false);
    }

    /**
     * read an HTTP acknowledgement, transform it into a <code>MimeMessage<code> object and return it.
     * An exception will be thrown after one of the following events:
     * - an unexpected response line was received<br/>
     * - the remote server returned an error status<br/>
     *
     * @return a valid <code>MimeMessage<code> object
     */
    public MimeMessage readAcknowledgement() throws IOException, MessagingException {
        // NoSuchMethodException only comes from the request-line check, which the acknowledgement
        // path skips; it is wrapped so this method only declares IOException and
        // MessagingException.
        try {
            return readMessage(true);
        } catch (NoSuchMethodException ex) {
            //not OK
            throw new IOException(ex);
        }
    }

    /**
     * read an HTTP message, transform it into a <code>MimeMessage<code> object and return it.
     * An exception will be thrown after one of the following events:
     * - an invalid protocol was received<br/>
     * - uri was unknown<br/>
     * - HTTP upload is not allowed but requested<br/>
     * - the acknowledgment message reported an error status
     *
     * @param isAck whether this is an acknowledgement message /incl. status check/
     *              or to be treated as a normal message
     * @return the <code>MimeMessage<code> object
     * @throws IOException
     * @throws MessagingException
     */
    private MimeMessage readMessage(boolean isAck) throws IOException, MessagingException, NoSuchMethodException {
        Optional<Boolean> ackOK;
        Optional<Integer> doclen;
        String line;
        String response = null;
        String cont;
        // Header map and buffer are replaced for every message, so getHeaderValue only reflects
        // the message read last.
        header = new HashMap<>(); //new header
        databuffer = new ByteArrayOutputStream(); //new buffer for each message
        ackOK = Optional.empty();
        if (isAck) {
            //is an ack-message
            line = handler.readString();
            logger.debug("[[{}]]", line);
            ackOK = Optional.of(Boolean.TRUE);
            if (!line.startsWith(HTTP_PROTOCOL))
                throw new IOException("LOCAL: unexpected response {" + line + "}");
            response = line.substring(HTTP_PROTOCOL_LENGTH);
            // Only the first four characters are compared, e.g. " 200", " 100", " 201", " 202" or
            // " 204", so any reason phrase is accepted; every other status marks the
            // acknowledgement as failed, but its body is still read so it can go into the error
            // text.
            if (response.startsWith(HTTP_RESP_OK.substring(0, 4)) ||
                    response.startsWith(HTTP_RESP_CONTINUE.substring(0, 4)) ||
                    response.startsWith(HTTP_RESP_DOCUMENT_FOLLOWS.substring(0, 4)) ||
                    response.startsWith(HTTP_RESP_CREATED.substring(0, 4)) ||
                    response.startsWith(HTTP_RESP_ACCEPTED.substring(0, 4)) ||
                    response.startsWith(HTTP_RESP_NOCONTENT.substring(0, 4))) {

            } else ackOK = Optional.of(Boolean.FALSE);

        } else {
            //is a real message
            checkIfHttpCommandAndUriAreValid();
        }

        doclen = readHeader();

        if (isSquidXtfBug) {
            throw new IOException("SQUID XTF");
        }

        // A client sending "Expect: 100-continue" waits for this interim answer before sending the
        // body, so it must be written before readContent.
        if (is100continue) {
            //send response
            cont = "HTTP/1.1 100 Continue\r\n"
                    + "Server: e-AS2\r\n"
                    + "Content-Length: 0\r\n"
                    + "\r\n";
            handler.writeFile(cont.getBytes());
        }

        try {
            //an interim 100 Continue answer carries no body
            if (response == null || !response.startsWith(HTTP_RESP_CONTINUE.substring(0, 4))) {
                readContent(doclen);
            }

            if (response != null) {
                //in case of a 100 Continue answer, we now can read the real response.
                if (response.startsWith(HTTP_RESP_CONTINUE.substring(0, 4))) {
                    //read the real answer
                    return readMessage(isAck);
                }
            }

            if (ackOK.isPresent()) {
                if (!ackOK.get()) {
                    //the remote server returned some error message
                    throw new IOException("REMOTE:" + response + " " + databuffer);
                }
            }

            //all fine - return real message
            return (new MimeMessage(null, new ByteArrayInputStream(databuffer.toByteArray())));
        } catch (OutOfMemoryError e) {
            throw new MessagingException("OutOfMemoryError");
        }
    }

    /**
     * limit working to one http method (POST)
     * limit uri to one fix type (connHttpUri)
     * allow uri via http upload (type: /httpUploadUriBase/<sender>/<receiver>/<filename>/<subject>)
     */
    private void checkIfHttpCommandAndUriAreValid() throws IOException, NoSuchMethodException {
        String line = handler.readString();
        String uri;

        checkIfHttpCommandIsValid(line);

        // Request line "POST /uri HTTP/1.1" split on spaces: index 1 is the URI.
        uri = line.split(" ")[1];

        header.put("url", uri);

        checkIfUriIsValid(uri);

        if (httpUpload) {
            // These values are stored before readHeader runs, so real headers with the same names
            // sent by the client overwrite them.
            fillHeaderFromHttpUploadUri(uri);
        }
    }

    private void checkIfHttpCommandIsValid(String line) throws NoSuchMethodException, IOException {
        // GET is refused with NoSuchMethodException only when no health-check port is configured;
        // otherwise it falls through to the POST check and ends in "unknown protocol".
        if (line.startsWith(HTTP_GET) && StringUtils.isEmpty(PropertyReader.getHealthcheckPort())) {
            throw new NoSuchMethodException("Http : Get is not supported.");
        }
        logger.debug("[[{}]]", line);

        if (!line.startsWith(HTTP_POST)) {
            throw new IOException("unknown protocol {" + line + "}");
        }
    }

    private void checkIfUriIsValid(String uri) throws IOException {
        // The connection URI must match exactly; the upload base only needs to be a prefix.
        // httpUpload is only ever set to true here.
        if (!uri.equals(PropertyReader.getConnHttpUri())) {
            if (!uri.startsWith(PropertyReader.getHttpUploadUriBase())) {
                throw new IOException("wrong post request uri {" + uri + "}");
            } else {
                if (!PropertyReader.isHttpUploadAllowed()) {
                    throw new IOException("HTTP upload is NOT allowed");
                } else if (!handler.isSsl() && PropertyReader.isHttpUploadSslOnly()) {
                    throw new IOException("HTTP upload only allowed for secure connections");
                } else httpUpload = true;
            }
        }
    }

    private void fillHeaderFromHttpUploadUri(String uri) {
        // The indexes assume the upload base is one path segment: "/upload/A/B/f.txt/Hi" splits to
        // ["", "upload", "A", "B", "f.txt", "Hi"], giving from A, to B, file f.txt, subject Hi.
        // Missing trailing parts are simply not set.
        String[] uriParts = uri.split("/");

        if (uriParts.length > 2) {
            header.put("as2-from", uriParts[2]);
        }
        if (uriParts.length > 3) {
            header.put("as2-to", uriParts[3]);
        }
        if (uriParts.length > 4) {
            header.put("content-disposition", "attachment; filename=\"" + uriParts[4] + "\"");
        }
        if (uriParts.length > 5) {
            header.put("subject", uriParts[5]);
        }
    }

    /**
     * read the actual message content and put it into the local buffer
     *
     * @param doclen Optional int containing the length if known
     * @throws IOException
     */
    private void readContent(Optional<Integer> doclen) throws IOException {
        // Chunked transfer encoding takes precedence over Content-Length.
        if (!isChunked) {
            if (doclen.isPresent()) {
                try {
                    databuffer.write(handler.readFile(doclen.get()));
                } catch (IOHandler.ReadOverflowException e) {
                    // On overflow, the two partial buffers are appended to what was already read,
                    // and the exception is thrown again with the whole data, headers included.
                    databuffer.write(e.getBuffer1());
                    databuffer.write(e.getBuffer2());
                    throw new IOHandler.ReadOverflowException(databuffer.toByteArray());
                }
            } else {
                // Without a length or chunking, the body ends when the connection closes.
                databuffer.write(handler.readFileUntilEOF());
            }
        } else {
            databuffer.write(handler.readFileChunked());
        }
    }

    /**
     * Standard <code>SMTP</code> handshake (simplified):<br/>
     * server: "220 host.example Simple Mail Receiver"<br/>
     * client: "HELO client.example"<br/>
     * server: "250 OK"<br/>
     * client: "MAIL FROM:&#60;sender@client.example&#62;"<br/>
     * server: "250 OK"<br/>
     * client: "RCPT TO:&#60;recipient@host.example&#62;"<br/>
     * server: "250 OK"<br/>
     * client: "DATA"<br/>
     * server: "354 Start mail input; end with&#60;CRLF&#62;.&#60;CRLF&#62;"<br/>
     * ... the content of the e-mail<br/>
     * client: "&#60;CRLF&#62;.&#60;CRLF&#62;"<br/>
     * server: "250 OK"<br/>
     * client: "QUIT"<br/>
     * server: "221 host.example Service closeing transmission"<br/>
     * The client and server must ends lines with &#60;CRLF&#62;
     *
     * @return a <code>MimeMessage<code> object
     * @throws IOException
     * @throws MessagingException
     */
    public MimeMessage readSmtpMessage() throws IOException, MessagingException {
        String line;
        header = new HashMap<>(); //new header
        databuffer = new ByteArrayOutputStream(); //new buffer for each message

        //the client does not read a beginning answer!?
        //but the first client message is in the buffer
        if (smtpBufferForLastReadLine == null) {
            smtpHandshake(smtpRespReady, smtpHelo1, smtpHelo2);
        }
        smtpHandshake(smtpRespOK, smtpMailFrom);
        smtpHandshake(smtpRespOK, smtpRcptTo);
        smtpHandshake(smtpRespOK, smtpData);
        handler.writeString(smtpRespData);
        // Header lines are copied verbatim; dot handling below applies only to body lines.
        readHeader();
        String buf;
        while (true) {
            line = handler.readString();
            // A lone "." ends the DATA section; other lines lose one leading dot, e.g. "..x"
            // becomes ".x".
            if (line.equals(".")) {
                buf = smtpRespOK;
                handler.writeString(buf);
                try {
                    line = handler.readString();
                    logger.debug("[[{}]]", line);
                    // One more line is read after the 250 answer: QUIT is answered with 221,
                    // anything else is kept for the next readSmtpMessage call and reported by
                    // isMessagePending.
                    if (line.toUpperCase().startsWith(smtpQuit)) {
                        buf = smtpRespClose;
                        handler.writeString(buf);
                    } else {
                        smtpBufferForLastReadLine = line;
                    }
                } catch (IOException ie) {
                    //the message is complete even if the client closed the connection
                }
                break;
            } else { //read body
                int offset = 0;
                if (line.startsWith(".")) offset = 1;
                buf = line.substring(offset) + "\r\n";
                databuffer.write(buf.getBytes());
            }
        }
        return (new MimeMessage(null, new ByteArrayInputStream(databuffer.toByteArray())));
    }

    /**
     * processes a standard SMTP handshake, if the msg. was read by the preceding smtpHeader
     * read - else: first read the client's greeting, then send our standard answer
     *
     * @param sndResponse the message to send back to the client
     * @param expected1   the first string to expect from remote
     * @param expected2   optional 2. expected string
     * @throws IOException
     */
    private void smtpHandshake(String sndResponse, String expected1,
                               String expected2) throws IOException {
        // A stored line is used once and cleared; in that case no answer is sent first, since the
        // 250 after "." already answered it.
        String line = smtpBufferForLastReadLine;
        smtpBufferForLastReadLine = null;
        if (line == null) {
            handler.writeString(sndResponse); //send
            line = handler.readString();
            logger.debug("[[{}]]", line);
        }
        // Commands match case-insensitively by prefix, so "ehlo host" passes as EHLO.
        if ((line.toUpperCase().startsWith(expected1)))
            return;
        if (expected2 != null && (line.toUpperCase().startsWith(expected2)))
            return;
        else {
            // RSET is acknowledged with 250 OK and thrown as SmtpResetException, so callers can
            // tell it apart from other failures.
            if (line.toUpperCase().startsWith(smtpRset)) {
                handler.writeString(smtpRespOK);
                throw new SmtpResetException("received SMTP RSET command but expected " + expected1);
            } else {
                handler.writeString(smtpRespError);
                throw new IOException("unknown or unexpected SMTP command {" + line + "}");
            }
        }
    }

    /**
     * processes a standard SMTP handshake, if the msg. was read by the preceding smtpHeader
     * read - else: first read the client's greeting, then send our standard answer
     *
     * @param sndResponse the message to send back to the client
     * @param expected    the answer to expect from remote
     * @throws IOException
     */
    private void smtpHandshake(String sndResponse, String expected)
            throws IOException {
        smtpHandshake(sndResponse, expected, null);
    }

    /**
     * check, if we have read the last smtp command from a noncompliant client reader
     *
     * @return boolean
     */
    public boolean isMessagePending() {
        return (smtpBufferForLastReadLine != null);
    }

    /**
     * scan the received MDN message data for the MDN (<code>mdn_..</code>) specific
     * header content<br/>
     * Usually, each MDN message includes something like:<br/>
     * Content-Type: multipart/report; report-type=disposition-notification;<br/>
     * boundary="--ClientId_ReceiverId__85144059064719892_--"<br/>
     * Content-Transfer-Encoding: BINARY<br/>
     * MIME-Version: 1.0<br/>
     * Message-ID: &lt;ReceiverId_ClientId_20010424162224@receiver.example&gt;<br/>
     * and possibly a last
     * Recipient-Address: as2_url<br/>
     * line which cannot be decoded by JavaMail functions<br/>
     * This method extracts the <code>Message-ID</code>, <code>Recipient-Address</code><br/>
     * and other fields into a Map, so that they can be used in further processing.
     *
     * @param bb the message content
     */
    public void scanMdn(byte[] bb) {
        try {
            // Scans all lines, body included; any "name: value" line becomes an "mdn_" key, with
            // later lines overwriting earlier ones. The prefix keeps these apart from transport
            // headers in the same map.
            BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bb)));
            String line;
            String currLine = "";
            String[] parts;
            // ready() stays true while unread bytes remain in the array.
            while (in.ready()) {
                line = in.readLine();
                logger.debug("[[mdn_{}]]", line);
                if (line.startsWith(" ") || line.startsWith("\t"))
                    currLine = currLine + line;
                else currLine = line;
                parts = currLine.toLowerCase().split(":\\s*", 2);
                if (parts.length == 2) {
                    header.put("mdn_" + parts[0], currLine.split(":\\s*", 2)[1]);
                }
            }
        } catch (IOException ie) {

        }
    }

    /**
     * retrieve disposition from String obtained via
     * <code>header.get("mdn_disposition")</code>
     *
     * @param disp the disposition header value
     * @return the parsed disposition
     */
    public static MdnDisposition parseDisposition(String disp) {
        MdnDisposition disposition = new MdnDisposition();
        if (disp == null) {
            return (disposition);
        }
        // Expects a ';'. "automatic-action/MDN-sent-automatically; processed/Error:
        // decryption-failed" gives type "processed" and text "error: decryption-failed", hence
        // failed. A value without ';' makes the [1] index throw ArrayIndexOutOfBoundsException.
        String typestring = disp.split(";", 2)[1].trim();
        String[] typeparts = typestring.split("/");
        if (typeparts.length > 1) {
            disposition.text = typeparts[1].toLowerCase();
        }
        // Any other disposition type leaves type null.
        switch (typeparts[0].toLowerCase()) {
            case "processed":
                disposition.type = MdnDisposition.DispositionType.processedOK;
                if (disposition.text != null) {
                    // A "processed" type with a warning:, error: or failure: modifier is
                    // reclassified; without a modifier it stays processedOK.
                    if (disposition.text.startsWith("warning:"))
                        disposition.type = MdnDisposition.DispositionType.processedWarning;
                    if (disposition.text.startsWith("error:"))
                        disposition.type = MdnDisposition.DispositionType.failed;
                    if (disposition.text.startsWith("failure:"))
                        disposition.type = MdnDisposition.DispositionType.failed;
                }
                break;
            case "failed":
                disposition.type = MdnDisposition.DispositionType.failed;
                break;
        }
        return (disposition);
    }

    /**
     * extract data from URL Strings of form (http(s)://)[server](:port)/uri[?..]
     * or mailto:address
     *
     * @param rdo the URL String
     * @return a url data object, or null for an unsupported scheme
     */
    public UrlSpec getUrlFromRDO(String rdo) {
        boolean http = false;
        boolean https = false;
        String[] rdoparts;
        String[] tcpip;
        if (rdo.startsWith("mailto:")) {
            String email = rdo.substring(7);
            UrlSpec u = new UrlSpec();
            u.setEmail(email);
            return (u);
        }
        String rdostring = "";
        if (rdo.startsWith("http://")) {
            rdostring = rdo.substring(7);
            http = true;
        }
        if (rdo.startsWith("https://")) {
            rdostring = rdo.substring(8);
            https = true;
        }
        // Only mailto, http and https are handled; anything else returns null.
        if (!http && !https) return (null);
        rdoparts = rdostring.split("/", 2);
        tcpip = rdoparts[0].split(":");
        UrlSpec u = new UrlSpec();
        u.setServer(tcpip[0]);
        u.setPortno((http ? 80 : 443));
        if (tcpip.length > 1) {
            try {
                u.setPortno(Integer.parseInt(tcpip[1]));
            } catch (NumberFormatException ne) {
            }
        }
        if (rdoparts.length > 1) u.setUri("/" + rdoparts[1]);
        else u.setUri("/");
        u.setSsl(https);
        return (u);
    }

    /**
     * return readable information about a given MICSpec object
     *
     * @param spec the MICSpec object
     * @return the name of the digest algorithm
     */
    public static String getMicAlgFromSpec(MICSpec spec) {
        if (spec == null) {
            return ("unknown");
        }
        if (spec.getAlg() == MICSpec.ALG_SHA1) {
            return ("SHA1");
        }
        if (spec.getAlg() == MICSpec.ALG_MD5) {
            return ("MD5");
        }
        if (spec.getAlg() == MICSpec.ALG_SHA224) {
            return ("sha-224");
        }
        if (spec.getAlg() == MICSpec.ALG_SHA256) {
            return ("sha-256");
        }
        if (spec.getAlg() == MICSpec.ALG_SHA384) {
            return ("sha-384");
        }
        if (spec.getAlg() == MICSpec.ALG_SHA512) {
            return ("sha-512");
        }
        return ("unknown"); //internal error
    }

    /**
     * convert a given <code>mic,micAlg</code> String into a
     * <code>MICSpec</code> object
     *
     * @param rcm the String, possibly something like abcdef12345..., md5
     * @return a MICSpec object
     */
    public static MICSpec getMicFromRCM(String rcm) {
        // "abc123=, sha1" gives mic "abc123=" and algorithm from " sha1"; endsWith in
        // getMicAlgFromString tolerates the leading blank. Without a comma the algorithm stays
        // SHA1.
        String[] micparts = rcm.split(",");
        MICSpec m = new MICSpec();
        m.setMic(micparts[0]);
        if (micparts.length > 1) m.setAlg(getMicAlgFromString(micparts[1]));
        return (m);
    }

    /**
     * return correct digest algorithm from String - default is SHA1!
     *
     * @param alg the algorithm name
     * @return int
     */
    public static int getMicAlgFromString(String alg) {
        if (alg != null) {
            String micalg = alg.toLowerCase();
            // Suffix match, case-insensitive; null or any unknown name falls back to SHA1.
            if (micalg.endsWith("sha-1") || micalg.endsWith("sha1")) {
                return (MICSpec.ALG_SHA1);
            } else if (micalg.endsWith("md5")) {
                return (MICSpec.ALG_MD5);
            } else if (micalg.endsWith("sha-224") || micalg.endsWith("sha224")) {
                return (MICSpec.ALG_SHA224);
            } else if (micalg.endsWith("sha-256") || micalg.endsWith("sha256")) {
                return (MICSpec.ALG_SHA256);
            } else if (micalg.endsWith("sha-384") || micalg.endsWith("sha384")) {
                return (MICSpec.ALG_SHA384);
            } else if (micalg.endsWith("sha-512") || micalg.endsWith("sha512")) {
                return (MICSpec.ALG_SHA512);
            }
        }
        return (MICSpec.ALG_SHA1);
    }

    /**
     * retrieve a <code>MICSpec</code> from
     * <code>signed-receipt-protocol(=required,optional), signed-receipt-micalg=required-mic-alg-list, optional-mic-alg-list</code><br/>
     *
     * @param dno should look like: =required,optional), signed-receipt-micalg=required-mic-alg-list, optional-mic-alg-list
     * @return a <code>MICSpec</code> object, or null if no signed-receipt-micalg option is present
     */
    public static MICSpec getMicFromDNO(String dno) {
        // "signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional,
        // sha1" yields "optional, sha1" for getMicFromRCM, so "optional" becomes the mic and sha1
        // the algorithm.
        String[] dnoparts = dno.split(";\\s*");
        String[] optparts;
        for (String sngleopt : dnoparts) {
            optparts = sngleopt.split("=");
            if (optparts[0].equalsIgnoreCase("signed-receipt-micalg")) {
                return (getMicFromRCM(optparts[1]));
            }
        }
        return (null);
    }

    /**
     * UrlSpec is a data holding class for URIs
     */
    public class UrlSpec {
        private String server = null;
        private int portno = 0;
        private String uri = null;
        private String email = null;
        private boolean ssl = false;

        /**
         * @return Returns the server.
         */
        public String getServer() {
            return server;
        }

        /**
         * @param host The server to set.
         */
        public void setServer(String host) {
            this.server = host;
        }

        /**
         * @return Returns the portno.
         */
        public int getPortno() {
            return portno;
        }

        /**
         * @param port The portno to set.
         */
        public void setPortno(int port) {
            this.portno = port;
        }

        /**
         * @return Returns the uri.
         */
        public String getUri() {
            return uri;
        }

        /**
         * @param uri The uri to set.
         */
        public void setUri(String uri) {
            this.uri = uri;
        }

        /**
         * @return Returns the email.
         */
        public String getEmail() {
            return email;
        }

        /**
         * @param email The email to set.
         */
        public void setEmail(String email) {
            this.email = email;
        }

        /**
         * @return Returns the ssl.
         */
        public boolean isSsl() {
            return ssl;
        }

        /**
         * @param ssl The ssl to set.
         */
        public void setSsl(boolean ssl) {
            this.ssl = ssl;
        }
    }

    //mdn specific data holding classes


    public static class MdnDisposition {
        public enum DispositionType {processedOK, processedWarning, failed}

        public DispositionType type = null;
        public String text = null;
    }

    /**
     * MICSpec is a data holding class for delivery MDNs
     */
    public static class MICSpec {
        /**
         * Array index equals the ALG_ constant, e.g. getDigestAlgorithms()[ALG_SHA256] is
         * "sha-256"; getMicAlgFromSpec returns the same names.
         */
        private static String[] supportedDigests = {"SHA1", "MD5", "sha-224", "sha-256", "sha-384", "sha-512"};

        public static final int ALG_SHA1 = 0;
        public static final int ALG_MD5 = 1;
        public static final int ALG_SHA224 = 2;
        public static final int ALG_SHA256 = 3;
        public static final int ALG_SHA384 = 4;
        public static final int ALG_SHA512 = 5;

        private String mic = "";
        private int alg = ALG_SHA1;

        public MICSpec() {
        }

        /**
         * @return Returns the alg.
         */
        public int getAlg() {
            return alg;
        }

        /**
         * @param alg The alg to set.
         */
        public void setAlg(int alg) {
            this.alg = alg;
        }

        /**
         * @return Returns the mic.
         */
        public String getMic() {
            return mic;
        }

        /**
         * @param mic The mic to set.
         */
        public void setMic(String mic) {
            this.mic = mic;
        }

        /**
         * getDigestAlgorithms
         * the order must match the ..ALG.. constants!
         *
         * @return an array of String objects containing a list of supported algorithms
         */
        public static String[] getDigestAlgorithms() {
            // Returns the shared static array itself, so changes made by a caller are seen by all.
            return supportedDigests;
        }

        /**
         * @return the default digestalgorithm - 0/SHA1
         */
        public static String getDefaultDigestAlgorithm() {
            return "SHA1";
        }

        /**
         * return correct MIC info
         */
        @Override
        public String toString() {
            // The algorithm is printed as its number, e.g. "3: abc" for SHA-256.
            return "" + alg + ": " + mic;
        }
    }

    /**
     * Subclass of IOException, so existing IOException handlers still catch a reset.
     */
    public static class SmtpResetException extends IOException {
        public SmtpResetException(String s) {
            super(s);
        }
    }

}
