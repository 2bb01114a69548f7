/*
 * Signs byte content as S/MIME with Bouncy Castle. The constructor picks a key alias and signature
 * algorithm, either from the license manager in connect mode or from the certificate service and
 * the partner record. It then loads that alias's keystore from the database and sets up one
 * SMIMESignedGenerator with the private key and its certificate. process() parses the input as a
 * MIME body part and signs it into a multipart. It keeps two serializations of that multipart: the
 * bare multipart, and a complete MIME message wrapping it. The getters return null until process
 * has succeeded, and each later call overwrites the results.
 */
package de.ei.eas2.crypt.encoder;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.prog.eas2s;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Signer implements Encoder {

	private static final Logger logger = LoggerFactory.getLogger(Encoder.class);

	private final SMIMESignedGenerator smimeSignedGenerator;
	
	private byte[] signedRaw = null;
	private byte[] bodyPart = null;
	private MimeMultipart signedMimeMultipart = null;

	/**
	 * Everything the generator needs is fixed here, so one instance always signs with the same
	 * key, certificate and algorithm; a missing alias or key aborts construction with
	 * KeyStoreException.
	 */
	public Signer(final Partner partner) 
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateEncodingException, OperatorCreationException {

		final String keyAlias = getKeyAlias(partner);
		final String signAlgo = getSignAlgo(partner);
		
		// signer specific initialization
		final KeyStore keyStore = getKeyStore(keyAlias);								
		final PrivateKey privateKey = getPrivateKey(keyStore, keyAlias);
		// The certificate stored under the same alias as the private key identifies the signer and
		// is also embedded in the signature.
		final X509Certificate publicCert = (X509Certificate)keyStore.getCertificate(keyAlias);
				
		// initialize
		smimeSignedGenerator = new SMIMESignedGenerator(SMIMESignedGenerator.RFC3851_MICALGS);		
		// Building fails unless the "BC" provider is registered with the JCA.
		smimeSignedGenerator.addSignerInfoGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().setProvider("BC").build(signAlgo, privateKey, publicCert));

		// add the list of certs to the generator
		final List<X509Certificate> certList = new ArrayList<>();
		certList.add(publicCert);
		final JcaCertStore certs = new JcaCertStore(certList);
		smimeSignedGenerator.addCertificates(certs);
		
		logger.debug("signer ready for signature generation");
	}
	
	@Override
	public void process(final byte[] bb) throws Exception {
		try {
			
			createSignature(bb);
			// The raw result is the signed multipart alone, without the outer message headers that
			// createMimeMessageFromSignature adds.
			signedRaw = Mimer.conv2ByteArray(signedMimeMultipart);
			bodyPart = createMimeMessageFromSignature();
		    
			logger.debug("signature generation successful");
			
		} catch (OutOfMemoryError e) {
			throw new MessagingException("OutOfMemoryError");
		}
	}

	@Override
	public byte[] getRawProcessingResult() {
		return signedRaw;
	}

	@Override
	public byte[] getMimeBodyPart() {
		return bodyPart;
	}


	/**
	 * The same multipart that both byte results were serialized from; null before process.
	 */
	public MimeMultipart getSignatureAsMimeMultipart() {
		return signedMimeMultipart;
	}

	//////////////////////////////////////////////////////
	// private methods
	//////////////////////////////////////////////////////
	
	/**
	 * Get key alias, connect specific or from the certificate service
	 */
	private String getKeyAlias(final Partner partner) throws KeyStoreException {
		String keyAlias;
		// In connect mode the alias comes from the license manager, whatever the partner.
		if (eas2s.isConnectVersion()) {
			keyAlias = eas2s.getLicenseManager().getLicCertMyAlias();			
		}
		else {
			keyAlias = CertService.getSignatureCertificateAlias(partner);
		}
		
		// A null alias from either source stops construction before any keystore is read.
		if (keyAlias == null) {
			throw new KeyStoreException("can't find a private key!");
		}
		return keyAlias;
	}
	
	/**
	 * Connect specific, same algo for all partners. Otherwise take information from partner record.
	 */
	private String getSignAlgo(final Partner partner) {
		// The property value is the default; the partner's algorithm replaces it only outside
		// connect mode and only when it is non-null.
		String signAlgo = PropertyReader.getAs2SignatureAlgorithm();
		if (!eas2s.isConnectVersion() && partner.getSignAlgo() != null) {
			signAlgo = partner.getSignAlgo();
		}
		logger.debug("signature algorithm: {}", signAlgo);
		return signAlgo;
	}

	/**
	 * Get KeyStore
	 */	
	private KeyStore getKeyStore(final String keyAlias) {
		Database db = new Database();
		KeystoreTemplate keystoreOperation = new KeystoreTemplate();		
		// The database holds the keystore data per alias, so each alias gets its own keystore read
		// here.
		return keystoreOperation.readKeystore(db.getAs2KeyStore4Alias(keyAlias));		
	}
	
	/**
	 * Get PrivateKey
	 */
	private PrivateKey getPrivateKey(final KeyStore ks, final String keyAlias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// The key is recovered with a fixed literal password; getKey returns null when the alias
		// has no key entry, which becomes a KeyStoreException.
		PrivateKey privateKey = (PrivateKey) ks.getKey(keyAlias, "eas2pw".toCharArray());
		if (privateKey == null)	throw new KeyStoreException("cannot find private key for alias: " + keyAlias);
		logger.debug("loaded private key '{}' from keystore", keyAlias);

		return privateKey;
	}
	
	/**
	 * Create signature
	 */
	private void createSignature(final byte[] input) throws MessagingException, SMIMEException {		
		// The input must already be a MIME entity with its own headers, since it is parsed as one
		// rather than wrapped as plain content.
		MimeBodyPart mimeBodyPart = new MimeBodyPart(new ByteArrayInputStream(input));		
		signedMimeMultipart = smimeSignedGenerator.generate(mimeBodyPart);
	}

	private byte[] createMimeMessageFromSignature() throws MessagingException, IOException {
		// No Session is needed for in-memory serialization; saveChanges lets JavaMail update
		// headers such as MIME-Version and Content-Type from the multipart before it is written.
		MimeMessage signedMessage = new MimeMessage((Session) null);
		signedMessage.setContent(signedMimeMultipart);
		signedMessage.saveChanges();			
		return Mimer.conv2ByteArray(signedMessage);
	}

}
