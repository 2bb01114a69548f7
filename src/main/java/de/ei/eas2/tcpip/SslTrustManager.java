/*
 * Wraps the platform's default X509 trust manager and logs every received certificate before
 * passing the trust decision to it. The delegate is built by refreshTrustInfo from one keystore
 * merged from all AS2 keystores in the database. When a client or server chain is rejected, its
 * certificates are written as .cer files to the in_cert directory under the primary interface
 * root. The same exception is then rethrown, so the handshake still fails. The constructor runs
 * refreshTrustInfo, and it can be called again later to rebuild the delegate.
 */
package de.ei.eas2.tcpip;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIO;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.Database;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SslTrustManager implements X509TrustManager {
	private static final Logger logger = LoggerFactory.getLogger(SslTrustManager.class);
	/**
	 * Delegate that makes every trust decision. It stays null until refreshTrustInfo has run,
	 * which the constructor ensures.
	 */
	private X509TrustManager tm = null;
	/**
	 * Holds the chain from the most recent checkServerTrusted call. It is stored before
	 * validation, so it is set even when the server is rejected.
	 */
	private X509Certificate[] schain = null;
	final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

	public SslTrustManager() 
			throws NoSuchAlgorithmException, KeyStoreException {
		this.refreshTrustInfo();
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain != null) {
			for (X509Certificate c : chain) {
				logger.info("AUTHENTICATING RECEIVED SSL CLIENT CERTIFICATE:");
				logger.info("  serial : {}", c.getSerialNumber());
				logger.info("  subject: {}", c.getSubjectX500Principal());
				logger.info("  issuer : {}", c.getIssuerX500Principal());
			} 
		}
		
		try {
			this.tm.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			logger.error("THIS CLIENT IS NOT TRUSTED - ADD CERT TO KEYSTORE");
			// The rejected chain is saved so it can be imported into a keystore; the rethrow below
			// keeps the rejection in effect.
			saveCertificateChainToDisk(chain);
			throw e;
		}
		logger.info("SUCCESS! CLIENT AUTHENTICATED!");
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		this.schain = chain;

		if (chain != null) {
			for (X509Certificate c : chain) {
				logger.info("AUTHENTICATING RECEIVED SSL SERVER CERTIFICATE:");
				logger.info("  serial : {}", c.getSerialNumber());
				logger.info("  subject: {}", c.getSubjectX500Principal());
				logger.info("  issuer : {}", c.getIssuerX500Principal());
			} 
		}
		
		try {
			this.tm.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			logger.error("THIS SERVER IS NOT TRUSTED - ADD CERT TO KEYSTORE");
			saveCertificateChainToDisk(chain);
			throw e;
		}
		logger.info("SUCCESS! SERVER AUTHENTICATED!");
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	public void refreshTrustInfo() throws NoSuchAlgorithmException, KeyStoreException {

		String tmfAlgorithm = Security.getProperty("ssl.TrustManagerFactory.algorithm");
		if (tmfAlgorithm == null) {
			tmfAlgorithm = "SunX509";
		}

		// construct the keystore from all AS2 keystores in the database
		Database database = new Database();
		KeyStore ks = keystoreOperations.mergeKeyStores(
				database.getAs2KeyStores());

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(ks);
		// Only the first trust manager the factory returns is used, cast to X509TrustManager.
		this.tm = (X509TrustManager) tmf.getTrustManagers()[0];
	}

	public X509Certificate[] getServerCertificateChain() {
		return schain;
	}

	private static final String interfaceRoot = PropertyReader.getPrimaryInterfaceRoot();
	/**
	 * Target directory for rejected certificates, resolved once when the class loads.
	 */
	private static final Path incertdir = Paths.get(interfaceRoot, "in_cert");
	private static void saveCertificateChainToDisk(X509Certificate[] chain) {
		try {
			for (X509Certificate c : chain) {
				// Each certificate's file is named after its sanitized subject name, so a later
				// certificate with the same subject replaces the earlier file.
				try (OutputStream fos = Files.newOutputStream(
						incertdir.resolve(FileIO.sanitize(c.getSubjectX500Principal().toString()) + ".cer"))) {
					fos.write(c.getEncoded());
				}
			}
		} catch (Exception e) {
		}
	}
}
