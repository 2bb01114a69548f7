package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.mime.Encoding;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * proxy connection methods
 */
public class ProxyConnection
{
	/**
	 * Prefix the status line must start with; the CONNECT request appends "0" to send HTTP/1.0.
	 */
	private static final String hprotcol = "HTTP/1.";
	/**
	 * Length 8, so substring(hprtlen) skips the version, e.g. "HTTP/1.1 200 OK" leaves " 200 OK".
	 */
	private static final int hprtlen = "HTTP/x.y".length();
	
	private static final String respConnected = "200"; // OK

	private static final String proxyHost = PropertyReader.getHttpProxyHost();
	private static final String proxyPort = PropertyReader.getHttpProxyPort(); 
	private static final String proxyUser = PropertyReader.getHttpProxyUser();
	private static final String proxyPwd = PropertyReader.getHttpProxyPwd();

	private static boolean initialized = false;
	private static boolean proxyFlag = false;
	private static int intProxyPort = 0;
	private static String proxyAuth = null;
	
	// public

	public static class ProxyConnectionParameters
	{
		protected String host;
		protected int port;
		
		public String getHost()
		{
			return host;
		}
		public int getPort()
		{
			return port;
		}
	}
	
	public static class ProxyConnectionHeaderModifications
	{
		protected String uri;
		protected String auth;
		
		public String getUri()
		{
			return uri;
		}
		public String getAuth()
		{
			return auth;
		}
	}
	
	/**
	 * initialization
	 */
	private static synchronized void init()
	{
		if (initialized)
			return;
		
		// create proxy parameters
		
		proxyFlag = proxyHost != null;
		try
		{
			// A missing or non-numeric port leaves intProxyPort at 0.
			intProxyPort = Integer.parseInt(proxyPort);
		}
		catch (NumberFormatException e)
		{
		}

		// Empty string, not null, when no user is set, so callers can append it to headers without
		// a null check.
		proxyAuth = "";
		if (proxyUser != null)
		{
			String authString = proxyUser + ":" + proxyPwd;
			byte[] authEncoded = Encoding.base64Encode(authString.getBytes());
			// Header line for Basic auth: base64 of "user:password"; a null password becomes the
			// text "null".
			proxyAuth = "Proxy-Authorization: Basic " + new String(authEncoded);
		}
		
		// done
		
		initialized = true;
	}

	/**
	 * is proxy configured
	 * @return true if proxy is configured
	 */
	public static boolean isProxyConfigured()
	{
		init();
		return proxyFlag;
	}
	
	/**
	 * get host, port
	 * @return parameters
	 */
	public static ProxyConnectionParameters getConnectionParamaters()
	{
		// no check whether a proxy is configured - the caller decides
		
		ProxyConnectionParameters pcp = new ProxyConnectionParameters();
		
		init();
		pcp.host = proxyHost;
		pcp.port = intProxyPort;
		
		return pcp;
	}
	
	/**
	 * get header modifications
	 * @return modifications
	 */
	public static ProxyConnectionHeaderModifications getHeaderModifications(Partner p)
	{
		ProxyConnectionHeaderModifications pchm = new ProxyConnectionHeaderModifications();
		
		// Any nonzero usessl means SSL; such partners get the URI and empty auth as they are.
		if (p.getUsessl() != 0)
		{
			// SSL not affected - return literal values
			pchm.uri = p.getUri();
			pchm.auth =  "";
			return pchm;
		}

		// non-SSL
		
		init();
		if (!proxyFlag)
		{
			// no proxy defined - return literal values
			pchm.uri = p.getUri();
			pchm.auth = "";
		}
		else
		{
			// complete URI 
			pchm.uri = "http://" + p.getServer() + ":" + p.getPortno() + p.getUri();
			pchm.auth = proxyAuth;
		}
		
		return pchm;
	}
	
	/**
	 * create proxy socket for given target
	 * @param targetHost
	 * @param targetPort
	 * @return socket
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public static Socket createProxySocket
	(
			String targetHost, int targetPort
	) throws UnknownHostException, IOException
	{
		// lazy init
		
		init();
		
		// open a clear connection to proxy to issue the connect...
		
		Socket sock = new ClientConnection(proxyHost, intProxyPort);
		IOHandler h = new IOHandler(sock);
		// Lets readString return the empty line that ends the proxy response headers, which the
		// loop below waits for.
		h.setReadEmptyStringAllowed(true);
		
		// ...hand over the connect credentials
		
		String connectstring = 
			"CONNECT " + targetHost + ":" + targetPort + " " + hprotcol + "0" + "\r\n" +
					(proxyAuth.length() > 0 ? proxyAuth + "\r\n" : "") + "\r\n";
				// proxyAuth is empty without a user, so the request then ends with a blank line
				// right after the CONNECT line.
				h.writeFile(connectstring.getBytes());
		
		// read response
		
		String line = h.readString();
		if (!line.startsWith(hprotcol))
			throw new IOException("LOCAL: unexpected response {" + line + "}");
		String response = line.substring(hprtlen);
		
		// Only a status starting with "200" is accepted; anything else fails with the full status
		// line as message.
		if (!response.trim().startsWith(respConnected))
			throw new IOException(line);
		
		while (!(line = h.readString()).equals("")) // skip remaining response headers up to the empty line
			/**/;
		
		// done
		
		return sock;
	}

}
