/*
 * Opens a TLS connection in two steps so a caller can inspect the server certificate chain. The
 * constructor only obtains a proxy socket when a proxy is configured. connect later runs the full
 * setup and handshake with the given alias, SNI name and cipher manager. getServerCertificateChain
 * is made public and returns null before connect.
 */
package de.ei.eas2.tcpip;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class DiagnosticConnectionHttps extends ClientConnectionHttps {

    private final Socket proxy;
    private final String host;
    private final int port;

    public DiagnosticConnectionHttps(final String host, final int port) throws IOException {
        if (ProxyConnection.isProxyConfigured()) {
            proxy = ProxyConnection.createProxySocket(host, port);
        } else {
            proxy = null;
        }
        this.host = host;
        this.port = port;
    }

    public void connect(final String alias, final String snihost, final SslCipherManager scm) throws IOException,
            NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, CertificateException,
            KeyManagementException {
        super.connect(proxy, host, port, alias, snihost, scm);
    }

    @Override
    public X509Certificate[] getServerCertificateChain() {
        return super.getServerCertificateChain();
    }
}
