/*
 * Gives JSSE one private key and its X.509 certificate chain during SSL handshakes. The
 * constructor loads both from the key store bytes that the database returns for the alias. Each
 * alias-listing or alias-choosing method offers that single alias only when the requested key
 * type's algorithm prefix matches the key's algorithm, and returns null otherwise.
 * getCertificateChain and getPrivateKey answer only for that same alias. The key and chain are
 * fixed after construction.
 */
package de.ei.eas2.tcpip;

import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.Database;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers exactly one key, the AS2 key stored in the database under the given alias, as the SSL
 * server or client certificate.
 */
public final class SslKeyManager extends X509ExtendedKeyManager {
	private static final Logger logger = LoggerFactory.getLogger(SslKeyManager.class);
	private final String alias;
	private final PrivateKey privateKey;
	private final X509Certificate[] chain;
	final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

	/**
	 * Reads the key and its certificate chain once; an alias without a private key fails here, so
	 * no SSL context is built without a key.
	 */
	public SslKeyManager(String alias)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		this.alias = alias;

		// A null result means no key store is kept for the alias, so the failure surfaces at
		// construction instead of during a handshake.
		byte[] keyStoreBytes = new Database().getAs2KeyStore4Alias(alias);
		if (keyStoreBytes == null) {
			throw new KeyStoreException("no key store found for SSL key '" + alias + "'");
		}
		KeyStore ks = keystoreOperations.readKeystore(keyStoreBytes);

		// getKey returns null for an unknown alias, and a certificate-only entry is not a
		// PrivateKey, so the instanceof check rejects both.
		Key key = ks.getKey(alias, KeystoreTemplate.KEYSTORE_PWD.toCharArray());
		if (!(key instanceof PrivateKey)) {
			throw new KeyStoreException("no private key found for SSL key '" + alias + "'");
		}
		this.privateKey = (PrivateKey) key;

		Certificate[] certs = ks.getCertificateChain(alias);
		if (certs == null || certs.length == 0) {
			throw new KeyStoreException("no certificate chain found for SSL key '" + alias + "'");
		}
		// Each entry is cast to X509Certificate, so a chain entry of another type throws
		// ClassCastException here.
		this.chain = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++) {
			this.chain[i] = (X509Certificate) certs[i];
		}

		// chain[0] is the key's own certificate, and the length check above guarantees that it
		// exists.
		logger.debug("using SSL key '{}':", alias);
		logger.debug("  serial : {}", chain[0].getSerialNumber());
		logger.debug("  subject: {}", chain[0].getSubjectX500Principal());
		logger.debug("  issuer : {}", chain[0].getIssuerX500Principal());
	}

	/**
	 * A key type such as "RSA", "EC" or "EC_RSA" fits if its first part names the key's
	 * algorithm.
	 */
	private boolean matchesKeyType(String keyType) {
		// A null key type counts as a match, so the alias is offered without any type check.
		if (keyType == null) {
			return true;
		}
		// With limit 2, "EC_RSA" gives "EC", which matches an EC key, while "RSA" against an EC
		// key gives false.
		String keyTypeAlgorithm = keyType.split("_", 2)[0];
		return keyTypeAlgorithm.equalsIgnoreCase(privateKey.getAlgorithm());
	}

	private String[] aliasFor(String keyType) {
		return matchesKeyType(keyType) ? new String[] {alias} : null;
	}

	/**
	 * A null list returns the alias at once without logging; otherwise the first matching type
	 * returns it, and no match yields null.
	 */
	private String chooseClient(String[] keyTypes) {
		if (keyTypes == null) {
			return alias;
		}
		for (String keyType : keyTypes) {
			if (matchesKeyType(keyType)) {
				logger.info("SENDING CLIENT CERTIFICATE '{}'", alias);
				return alias;
			}
		}
		return null;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return aliasFor(keyType);
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
		return chooseClient(keyTypes);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return aliasFor(keyType);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return matchesKeyType(keyType) ? alias : null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String requestedAlias) {
		// Any other alias, null included, gets null, since alias.equals(null) is false.
		if (!alias.equals(requestedAlias)) {
			return null;
		}
		// The clone keeps callers from changing the stored array.
		return chain.clone();
	}

	@Override
	public PrivateKey getPrivateKey(String requestedAlias) {
		if (!alias.equals(requestedAlias)) {
			return null;
		}
		return privateKey;
	}

	/**
	 * The issuers and the engine are ignored, so only the key type decides.
	 */
	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return matchesKeyType(keyType) ? alias : null;
	}

	@Override
	public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
		return chooseClient(keyTypes);
	}
}
