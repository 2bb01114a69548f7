/*
 * Runs a connectivity test to the partner described by a serialized record. If the partner uses
 * SMTP, the test connects to the partner's mail server or the default one; otherwise it connects
 * over HTTP or HTTPS to the partner's server and port. Success answers "OK" with tab-separated
 * local, remote and NAT addresses. Any exception answers "ERROR" with the same fields, then the
 * serialized exception, then the server certificate chain or "NO CERTS". The address fields are
 * instance state filled in along the way, so whatever was learned before a failure is still
 * reported.
 */
package de.ei.eas2.config.partners;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Partner;
import de.ei.eas2.tcpip.ClientConnectionHttp;
import de.ei.eas2.tcpip.DiagnosticConnectionHttps;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.tcpip.SslCipherManager;
import de.ei.eas2.tcpip.TcpMisc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

public class ConnectionTester extends ConfigCommandRunner {

    /**
     * Both timeouts are in seconds: the SMTP path multiplies by 1000 for Socket.connect, while the
     * HTTP(S) connection classes receive the raw value.
     */
    private static final int CONNECTION_TIMEOUT = 10;
    private static final int READ_TIMEOUT = 10;

    /**
     * Filled by the socket getters when a connection gets that far, otherwise by the fallback
     * lookups; on the SMTP path nothing fills them after a failed connect, so the reply carries
     * the text null.
     */
    private String localAddress;
    /**
     * Set from TcpMisc's externally visible address detection, and only on the HTTP/HTTPS path.
     */
    private String natAddress;
    private String remoteAddress;
    /**
     * Captured from the HTTPS connection even when connect fails; it stays null for HTTP and SMTP
     * tests.
     */
    private X509Certificate[] serverCertificateChain;

    public ConnectionTester(IOHandler h, String command) {
        super(h, command, 3);
    }

    @Override
    public void run() {

        String user = commandTokens[1];
        String record = commandTokens[2];
        try {
            try {
                Partner p = new Partner();
                p.loadObject(record);
                logger.info("user '{}' initiated connection test to partner '{}'", user, p);
                connectTo(p);
                logger.info("user initiated connection test OK");
                h.writeString("OK" + "\t" + localAddress + "\t" + remoteAddress + "\t" + natAddress);
            } catch (Exception e) {
                logger.info("user initiated connection test failed with '{}'", e.getClass().getName());
                h.writeString("ERROR" + "\t" + localAddress + "\t" + remoteAddress + "\t" + natAddress);
                h.writeSerializedObject(e);
                sendCertificateChainToClient();

            }
        } catch (IOException e) {
            throw new CommandRunnerException(e);
        }
    }

    /**
     * For a chain of 3 certificates this writes the marker, then "3", then three serialized
     * objects; with no chain it writes only "NO CERTS".
     */
    private void sendCertificateChainToClient() throws IOException {
        if (serverCertificateChain != null) {
            h.writeString("CERTCHAIN FOLLOWS");
            h.writeString(String.valueOf(serverCertificateChain.length));
            for (X509Certificate cert : serverCertificateChain) {
                h.writeSerializedObject(cert);
            }
        } else {
            h.writeString("NO CERTS");
        }
    }

    private void connectTo(Partner p) throws UnrecoverableKeyException, KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {

        // Any SMTP setting other than SMTP_NO routes the test to a mail server; the address
        // fallbacks and NAT detection belong to the HTTP(S) branch only.
        if (p.getSmtp() != Partner.SMTP_NO) {
            connectViaSmtp(p);
        }
        else {
            try {
                if (p.getUsessl() != 0) {
                    connectViaHttps(p);
                } else {
                    connectViaHttp(p);
                }
            } finally {
                getLocalAddress();
                getRemoteAddress(p);
                natAddress = TcpMisc.detectExternallyVisibleLocalIpAddress();
            }
        }
    }

    /**
     * Falls back to TcpMisc's local address only if no connected socket has already reported one.
     */
    private void getLocalAddress() {
        if (localAddress == null) {
            TcpMisc.IpNameAndAddress localNameAndAddress = TcpMisc.getLocalIpAddress();
            localAddress = localNameAndAddress.getRealAddress();
        }
    }

    private void getRemoteAddress(Partner p) {
        if (remoteAddress == null) {
            remoteAddress = getRemoteInetAddress(p);
        }
    }

    /**
     * Resolves the partner's host through InetSocketAddress. If resolution fails, getAddress is
     * null and the placeholder "?.?.?.?" is returned.
     */
    private String getRemoteInetAddress(Partner p) {
        String host = p.getServer();
        int port = p.getPortno();
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        if (socketAddress.getAddress() != null) {
            return socketAddress.getAddress().getHostAddress();
        }
        return "?.?.?.?";
    }

    private void connectViaHttp(Partner p) throws IOException {

        String host = p.getServer();
        int port = p.getPortno();
        try (ClientConnectionHttp cc = new ClientConnectionHttp(host, port, CONNECTION_TIMEOUT, READ_TIMEOUT)) {
            getLocalAddress(cc);
            getRemoteAddress(cc);
        }
    }

    private void connectViaHttps(Partner p) throws UnrecoverableKeyException, KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {

        String host = p.getServer();
        int port = p.getPortno();
        String alias = p.getMysslkey();
        // The SNI host name is passed only when usesni is nonzero; otherwise null is passed.
        String snihost = p.getUsesni() == 0 ? null : p.getSniServerName();
        SslCipherManager scm = new SslCipherManager(p);
        try (DiagnosticConnectionHttps cc = new DiagnosticConnectionHttps(host, port)) {
            try {
                cc.setConnectionTimeout(CONNECTION_TIMEOUT);
                cc.setReadTimeout(READ_TIMEOUT);
                cc.connect(alias, snihost, scm);
            } finally {
                getLocalAddress(cc);
                getRemoteAddress(cc);
                serverCertificateChain = cc.getServerCertificateChain();
            }
        }
    }

    private void connectViaSmtp(Partner p) throws IOException {

        // Host and port default to the mail properties. A partner-specific server whose sid
        // resolves overrides both, e.g. a stored server on port 587 replaces the property port.
        String host = PropertyReader.getMailHost();
        int port = Integer.parseInt(PropertyReader.getMailPort());
        MailSrv partnerSpecificMailServer = getMailServerForSid(p.getMailsrv());
        if (partnerSpecificMailServer != null) {
            host = partnerSpecificMailServer.getHost();
            port = partnerSpecificMailServer.getPort();
        }

        try (Socket s = new Socket()) {
            // Socket.connect expects milliseconds
            s.connect(new InetSocketAddress(host, port), CONNECTION_TIMEOUT * 1000);
            getLocalAddress(s);
            getRemoteAddress(s);
        }
    }

    /**
     * Overwrites the field whenever the socket has an address, so these values take precedence
     * over the fallback getters called later.
     */
    private void getLocalAddress(Socket s) {
        if (s.getLocalAddress() != null) {
            localAddress = s.getLocalAddress().getHostAddress();
        }
    }

    private void getRemoteAddress(Socket s) {
        if (s.getInetAddress() != null) {
            remoteAddress = s.getInetAddress().getHostAddress();
        }
    }

    /**
     * A null sid or a failed lookup both yield null, which leaves the property defaults in place.
     */
    private MailSrv getMailServerForSid(String sid) {
        if (sid == null) {
            return null;
        }
        try {
            return db.getMailSrv(sid);
        } catch (SQLException | IOException e) {
            return null;
        }
    }
}
