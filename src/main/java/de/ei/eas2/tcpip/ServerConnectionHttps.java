package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * create SSL server side connection
 */
public final class ServerConnectionHttps extends ServerSocket
{
	//static
	
	// logging
	private static final Logger logger = LoggerFactory.getLogger(ServerConnectionHttps.class);

	/**
	 * This class only wraps ss; accept, getLocalPort and close go to it, so the inherited socket is never
	 * bound.
	 */
	private SSLServerSocket ss = null;
	private SslTrustManager ssltm = null;
	
	/**
	 * creates SSLServerSocket using the key of the given certificate alias
	 * @param port
	 * @param alias
	 * @param clientAuth
	 * @param ipBind
	 * @param sniServerName
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public ServerConnectionHttps(int port, final String alias, boolean clientAuth, final Optional<String> ipBind,
		final String sniServerName)
			throws IOException,
				NoSuchAlgorithmException,
				KeyStoreException,
				UnrecoverableKeyException,
				KeyManagementException
	{
		KeyManager[] kms = new KeyManager[1];
		kms[0] = new SslKeyManager(alias);
		TrustManager[] tms = new TrustManager[1];
		// Kept in a field so refreshSSLTrustInfo can reload the trust data of the running
		// listener.
		ssltm = new SslTrustManager();
		tms[0] = ssltm;
		SSLContext ctx = SSLContext.getInstance("SSL");

		ctx.init(kms, tms, null);

		// specify the server socket factory

		SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
		if (ipBind.isPresent())
		{
			logger.debug("binding to {} - listening on port {}", ipBind.get(), port);
			ss = (SSLServerSocket) ssf.createServerSocket(port, 10, InetAddress.getByName(ipBind.get()));
		}
		else
		{
			logger.debug("binding to all interfaces - listening on port {}", port);
			ss = (SSLServerSocket) ssf.createServerSocket(port, 10);
		}

		// When clientAuth is set, a handshake without a client certificate is refused.
		if (clientAuth)
		{
			ss.setNeedClientAuth(true);
		}
		
		if (sniServerName != null)
		{
			// Handshakes whose SNI name does not match are rejected; clients that send no SNI are
			// not checked by the matcher.
			SNIMatcher matcher = SNIHostName.createSNIMatcher(sniServerName);
			
			Collection<SNIMatcher> matchers = new ArrayList<>(1);
			matchers.add(matcher);
			
			SSLParameters params = ss.getSSLParameters();
			params.setSNIMatchers(matchers);
			ss.setSSLParameters(params);
		}
		
		// propagate overridden protocols and ciphers from properties
		SslCipherManager sslcm = SslCipherManager.getDefaultInstance();
		// Only overridden values are applied; otherwise the factory defaults stay in effect.
		if (sslcm.isServerProtocolsOverridden()) ss.setEnabledProtocols(sslcm.getEnabledServerProtocols());
		if (sslcm.isServerCiphersOverridden()) ss.setEnabledCipherSuites(sslcm.getEnabledServerCiphers());

	}

	@Override
	public Socket accept() throws IOException
	{
		Socket s = ss.accept();
		String timeout = PropertyReader.getTcpipReadTimeout();
		int sotimeout = Integer.parseInt(timeout);
		// Same seconds-to-milliseconds rule as the plain server: "60" gives 60000 ms.
		s.setSoTimeout(1000 * sotimeout);
		return s;
	}
	
	/**
	 * @return local port
	 */
	@Override
	public int getLocalPort()
	{
		return ss.getLocalPort();
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			ss.close();
		}
		finally
		{
			super.close();
		}
	}

	// reload the trust information of the trust manager
	public void refreshSSLTrustInfo() throws NoSuchAlgorithmException, KeyStoreException
	{
		ssltm.refreshTrustInfo();
	}
}
