/*
 * Opens a TLS client connection and presents it as an SSLSocket by relaying the socket methods to
 * an inner SSLSocket built in connect. connect builds an SSLContext from an optional client key
 * chosen by alias and an SslTrustManager. It then opens the socket directly or over a proxy
 * socket, applies SNI and any protocol or cipher overrides, and completes the handshake. Connect
 * and read timeouts, in seconds, start from PropertyReader and can be changed by the setters
 * before connect. The relayed methods need connect to have run, since s is null until then.
 */
package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a simple class to open SSL client connections
 */
public class ClientConnectionHttps extends SSLSocket {
	private static final Logger logger = LoggerFactory.getLogger(ClientConnectionHttps.class);

	/**
	 * Inner socket that carries all traffic; this class never connects the inherited socket, and
	 * every method relaying to s throws NullPointerException until connect has set it.
	 */
	private SSLSocket 					s = null;
	/**
	 * Kept so getServerCertificateChain can ask it for the server chain once connect has run.
	 */
	private SslTrustManager	trustManager = null;

	private int conntimeout;
	private int sotimeout;


	/**
	 * create an SSL client socket connection with mutual authentication with key attached to alias
	 * @param host
	 * @param port
	 * @param alias
	 * @param scm
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 */
	public ClientConnectionHttps(String host, int port, String alias, String snihost, SslCipherManager scm) throws IOException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, KeyManagementException {
        setDefaultTimeoutValues();

        Socket sock = null;

        // With a proxy configured, sock is a socket from ProxyConnection for host and port;
        // otherwise it stays null and connect opens the connection itself.
        if (ProxyConnection.isProxyConfigured()) {
            sock = ProxyConnection.createProxySocket(host, port);
        }
        connect(sock, host, port, alias, snihost, scm);
    }

	/**
	 * Lets subclasses call connect later; the timeouts still load from settings so that the
	 * setters can replace them before connect.
	 */
	protected ClientConnectionHttps() {
        setDefaultTimeoutValues();
	}

    private void setDefaultTimeoutValues() {
        String tcpipstr = PropertyReader.getTcpipConnectTimeout();
        conntimeout = Integer.parseInt(tcpipstr);

        tcpipstr = PropertyReader.getTcpipReadTimeout();
        sotimeout = Integer.parseInt(tcpipstr);
    }

	protected void connect(Socket sock, String host, int port, String alias, String sniServerName, final SslCipherManager scm) throws IOException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, KeyManagementException {
		KeyManager[] kms = null;
		// Without an alias kms stays null, and SSLContext.init then falls back to its default key
		// managers.
		if (alias != null) {
			kms = new KeyManager[1];
			kms[0] = new SslKeyManager(alias);
		}
		else {
		    logger.info("NOT SENDING CLIENT CERTIFICATE");
		}

		trustManager = new SslTrustManager();
		TrustManager[] tms = new TrustManager[1];
		tms[0] = trustManager;

		SSLContext ctx = SSLContext.getInstance("SSL");
		ctx.init(kms, tms, null);
		SSLSocketFactory sf = ctx.getSocketFactory();
		// An existing socket is layered over with autoClose true, so closing s also closes it;
		// host and port then name the TLS peer, and no connect timeout is applied on this path.
		if (sock != null) {
		    s = (SSLSocket) sf.createSocket(sock, host, port, true);
		} else {
            s = (SSLSocket) sf.createSocket();
            s.connect(new InetSocketAddress(host, port), 1000 * conntimeout);
		}
		
		// SNI is set only for a non-null name and replaces any server names already in the
		// socket's parameters; the name may differ from host.
		if (sniServerName != null) {
			SNIHostName serverName = new SNIHostName(sniServerName);
		    List<SNIServerName> serverNames2 = new ArrayList<SNIServerName>(1);
		    serverNames2.add(serverName);
		    SSLParameters params = s.getSSLParameters();
		    params.setServerNames(serverNames2);
		    s.setSSLParameters(params);         
		}	
		
		// Until the handshake ends, reads wait at most the connection timeout, for example 10 s as
		// 10000 ms; the read timeout replaces it after startHandshake.
		s.setSoTimeout(1000 * conntimeout);
		
		SslCipherManager sslcm = SslCipherManager.getDefaultInstance();
		// A partner-specific manager wins only when it reports an override, otherwise the default
		// instance decides; scm must not be null because it is dereferenced here.
		if (scm.isPartnerOverride()) {
			sslcm = scm;
		}
		if (sslcm.isClientProtocolsOverridden()) {
			s.setEnabledProtocols(sslcm.getEnabledClientProtocols());
			logger.debug("enabled protocols for HTTP/S client overridden:");
			for (String ep : sslcm.getEnabledClientProtocols()) {
				logger.debug("    {}", ep);
			}
		}
		if (sslcm.isClientCiphersOverridden()) {
			s.setEnabledCipherSuites(sslcm.getEnabledClientCiphers());
			logger.debug("enabled ciphers for HTTP/S client overridden:");
			for (String ec : sslcm.getEnabledClientCiphers()) {
				logger.debug("    {}", ec);
			}
		}		

		// The handshake runs inside connect, so handshake errors are thrown from connect and from
		// the public constructor.
		s.startHandshake();
		s.setSoTimeout(1000 * sotimeout);
	}

	/**
	 * Takes seconds and affects only a connect call made afterwards.
	 */
	public void setConnectionTimeout(final int timeout) {
		conntimeout = timeout;
	}

	public void setReadTimeout(final int timeout) {
		sotimeout = timeout;
	}

	/**
	 * Returns null before connect has created the trust manager.
	 */
	protected X509Certificate[] getServerCertificateChain() {
		if (trustManager == null)
			return null;

		return trustManager.getServerCertificateChain();
	}

	// override all other methods from SSLSocket to relay to internal s

	@Override
	public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
		s.addHandshakeCompletedListener(listener);
	}

	@Override
	public boolean getEnableSessionCreation() {
		return s.getEnableSessionCreation();
	}

	@Override
	public String[] getEnabledCipherSuites() {
		return s.getEnabledCipherSuites();
	}

	@Override
	public String[] getEnabledProtocols() {
		return s.getEnabledProtocols();
	}

	@Override
	public boolean getNeedClientAuth() {
		return s.getNeedClientAuth();
	}

	@Override
	public SSLSession getSession() {
		return s.getSession();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return s.getSupportedCipherSuites();
	}

	@Override
	public String[] getSupportedProtocols() {
		return s.getSupportedProtocols();
	}

	@Override
	public boolean getUseClientMode() {
		return s.getUseClientMode();
	}

	@Override
	public boolean getWantClientAuth() {
		return s.getWantClientAuth();
	}

	@Override
	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
		s.removeHandshakeCompletedListener(listener);
	}

	@Override
	public void setEnableSessionCreation(boolean flag) {
		s.setEnableSessionCreation(flag);
	}

	@Override
	public void setEnabledCipherSuites(String[] suites) {
		s.setEnabledCipherSuites(suites);
	}

	@Override
	public void setEnabledProtocols(String[] protocols) {
		s.setEnabledProtocols(protocols);
	}

	@Override
	public void setNeedClientAuth(boolean need) {
		s.setNeedClientAuth(need);
	}

	@Override
	public void setUseClientMode(boolean mode) {
		s.setUseClientMode(mode);
	}

	@Override
	public void setWantClientAuth(boolean want) {
		s.setWantClientAuth(want);
	}

	@Override
	public void startHandshake() throws IOException {
		s.startHandshake();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return s.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return s.getOutputStream();
	}

	/**
	 * Closes the inner socket first, which also closes any proxy socket it was layered over, then
	 * closes the inherited socket.
	 */
	@Override
	public synchronized void close() throws IOException {
		if (s != null) {
			s.close();
		}
		super.close();
	}
}
