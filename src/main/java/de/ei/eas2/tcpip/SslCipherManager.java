/*
 * Works out which SSL/TLS protocols and cipher suites are enabled for inbound (server) and
 * outbound (client) connections. The shared default instance, created lazily by
 * getDefaultInstance, reads the supported and default lists from an unbound probe server socket of
 * the default SSLContext. It then replaces each of the four enabled lists with its comma-separated
 * property when set, records an overridden flag, and throws if any configured name is unsupported.
 * A per-partner instance copies the default's lists and flags and lets the partner's fields
 * replace only the client lists.
 */
package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * read SSL protocols and ciphers from properties or partner dbfields
 * 
 * Note:
 * - detection of supported SSL protocols and ciphers must not fail
 * - if properties/dbfields are undefined the default protocols and ciphers are used
 */
public class SslCipherManager
{
	private static final Logger logger = LoggerFactory.getLogger(SslCipherManager.class);

	/**
	 * Created lazily and guarded by the synchronized getDefaultInstance.
	 */
	private static SslCipherManager theManager;

	private String supportedProtocols[] = null;
	private String supportedCiphers[] = null;
	private String defaultProtocols[] = null;
	private String defaultCiphers[] = null;

	private String enabledServerProtocols[] = null;
	private String enabledServerCiphers[] = null;
	/**
	 * Each overridden flag is true only when its list came from configuration; otherwise the list
	 * holds the platform defaults and callers such as ServerConnectionHttps leave the socket's
	 * setting alone.
	 */
	boolean serverProtocolsOverridden = false;
	boolean serverCiphersOverridden = false;

	private String enabledClientProtocols[] = null;
	private String enabledClientCiphers[] = null;
	boolean clientProtocolsOverridden = false;
	boolean clientCiphersOverridden = false;
	
	/**
	 * Set by setIfSupported on any unsupported name; the private constructor turns it into an
	 * exception.
	 */
	private boolean error = false;

	private boolean partnerOverride = false;

	//public

	private SslCipherManager() throws NoSuchAlgorithmException
	{
		// Detection must run first because overriding checks names against the supported lists.
		detectSupportedProtocolsAndCiphers();
		overrideEnabledProtocolsAndCiphers();
		if (error)
			throw new NoSuchAlgorithmException("at least one protocol or cipher is not supported");
	}

	public static synchronized SslCipherManager getDefaultInstance() throws NoSuchAlgorithmException
	{
		// The check runs under the class lock, so concurrent first calls build one instance; a
		// failed construction leaves the field null, and the next call tries again.
		if (theManager == null)
			theManager = new SslCipherManager();
		return theManager;
	}

	public SslCipherManager(Partner p) throws NoSuchAlgorithmException
	{
		// With neither partner field set, all lists stay null and every flag, partnerOverride
		// included, stays false.
		if (p.getSslCiphers() == null && p.getSslProtocols() == null)
			return; // no partner specifics
		
		SslCipherManager scmDefault = getDefaultInstance();
		// The arrays are shared with the default instance by reference, not copied.
		supportedProtocols = scmDefault.supportedProtocols;
		supportedCiphers = scmDefault.supportedCiphers;
		defaultProtocols = scmDefault.defaultProtocols;
		defaultCiphers = scmDefault.defaultCiphers;

		enabledServerProtocols = scmDefault.enabledServerProtocols;
		enabledServerCiphers = scmDefault.enabledServerCiphers;
		serverProtocolsOverridden = scmDefault.serverProtocolsOverridden;
		serverCiphersOverridden = scmDefault.serverCiphersOverridden;

		enabledClientProtocols = scmDefault.enabledClientProtocols;
		enabledClientCiphers = scmDefault.enabledClientCiphers;
		clientProtocolsOverridden = scmDefault.clientProtocolsOverridden;
		clientCiphersOverridden = scmDefault.clientCiphersOverridden;

		overrideEnabledProtocolsAndCiphers(p);
		partnerOverride = true;
	}

	public String[] getSupportedProtocols()
	{
		return supportedProtocols;
	}
	public String[] getSupportedCiphers()
	{
		return supportedCiphers;
	}

	public String[] getEnabledClientProtocols()
	{
		return enabledClientProtocols;
	}
	public String[] getEnabledClientCiphers()
	{
		return enabledClientCiphers;
	}

	public String[] getEnabledServerProtocols()
	{
		return enabledServerProtocols;
	}
	public String[] getEnabledServerCiphers()
	{
		return enabledServerCiphers;
	}

	public boolean isServerProtocolsOverridden()
	{
		return serverProtocolsOverridden;
	}
	public boolean isServerCiphersOverridden()
	{
		return serverCiphersOverridden;
	}

	public boolean isClientProtocolsOverridden()
	{
		return clientProtocolsOverridden;
	}
	public boolean isClientCiphersOverridden()
	{
		return clientCiphersOverridden;
	}

	public boolean isPartnerOverride()
	{
		return partnerOverride;
	}

	private void detectSupportedProtocolsAndCiphers()
	{
		logger.info("detecting supported SSL protocols and ciphers");
		try
		{
			SSLContext ctx = SSLContext.getDefault();
			SSLServerSocketFactory ssf = ctx.getServerSocketFactory();
			// try-with-resources closes the probe socket; its enabled lists are the platform
			// defaults.
			try (SSLServerSocket ss = (SSLServerSocket) ssf.createServerSocket())
			{
				supportedProtocols = ss.getSupportedProtocols();
				supportedCiphers = ss.getSupportedCipherSuites();
				defaultProtocols = ss.getEnabledProtocols();
				defaultCiphers = ss.getEnabledCipherSuites();
			}
		}
		catch (NoSuchAlgorithmException | IOException e)
		{
			// detection failures are ignored
		}
	}

	private void overrideEnabledProtocolsAndCiphers()
	{
		logger.info("overriding enabled SSL protocols and ciphers");

		// server (inbound HTTPS)

		enabledServerProtocols = setIfSupported(PropertyReader.getHttpsServerProtocols(), supportedProtocols, "protocol");
		// Example: a property of "TLSv1.2, TLSv1.3" gives a two-element array and sets the flag;
		// an unset property gives null, clears the flag and falls back to the default protocols.
		serverProtocolsOverridden = enabledServerProtocols != null;
		if (!serverProtocolsOverridden)
			enabledServerProtocols = defaultProtocols;

		enabledServerCiphers = setIfSupported(PropertyReader.getHttpsServerCiphers(), supportedCiphers, "cipher");
		serverCiphersOverridden = enabledServerCiphers != null;
		if (!serverCiphersOverridden)
			enabledServerCiphers = defaultCiphers;

		// client (outbound HTTPS)

		enabledClientProtocols = setIfSupported(PropertyReader.getHttpsClientProtocols(), supportedProtocols, "protocol");
		clientProtocolsOverridden = enabledClientProtocols != null;
		if (!clientProtocolsOverridden)
			enabledClientProtocols = defaultProtocols;

		enabledClientCiphers = setIfSupported(PropertyReader.getHttpsClientCiphers(), supportedCiphers, "cipher");
		clientCiphersOverridden = enabledClientCiphers != null;
		if (!clientCiphersOverridden)
			enabledClientCiphers = defaultCiphers;

	}

	private void overrideEnabledProtocolsAndCiphers(Partner p)
	{
		// server settings are not overridden per partner

		// client

		String[] partnerClientProtocols = setIfSupported(p.getSslProtocols(), supportedProtocols, "protocol");
		// A null or unset partner field leaves the copied default list and its flag unchanged.
		if (partnerClientProtocols != null)
		{
			enabledClientProtocols = partnerClientProtocols;
			clientProtocolsOverridden = true;
		}
		String[] partnerClientCiphers = setIfSupported(p.getSslCiphers(), supportedCiphers, "cipher");
		if (partnerClientCiphers != null)
		{
			enabledClientCiphers = partnerClientCiphers;
			clientCiphersOverridden = true;
		}
	}

	/**
	 * Returns the whole split list even when some names are unsupported; those names are only
	 * logged and flagged through error.
	 */
	private String[] setIfSupported(String requestOverride, String supported[], String kind)
	{
		if (requestOverride == null)
			return null;

		// valid elements
		HashSet<String> sup = new HashSet<>(Arrays.asList(supported));

		// split the comma separated list and check each element
		String split[] = requestOverride.split("\\s*,\\s*");
		// The split pattern drops the whitespace around commas, so "A , B" yields "A" and "B";
		// each name then has to match exactly, case included.
		for (String elem : split)
			if (!sup.contains(elem))
			{
				logger.error("{} '{}' is not supported", kind, elem);
				error = true;
			}
		return split;
	}
	
}
