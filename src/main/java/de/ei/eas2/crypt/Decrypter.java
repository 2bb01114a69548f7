/*
 * Decrypts an S/MIME enveloped message using a locally stored private key that matches one of the
 * message's recipient entries. decrypt reads the recipient infos and then tries either the single
 * license key (connect version) or each CertService decryption candidate in turn, returning the
 * first success. For each alias, the keystore is loaded through Database, and the certificate's
 * issuer and serial form the recipient id looked up in the message. The decrypted bytes are parsed
 * into a new MimeMessage with no mail session.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.crypt.algo.Ciphers;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.prog.eas2s;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Decrypter {

	private static final Logger logger = LoggerFactory.getLogger(Decrypter.class); //$NON-NLS-1$

	private final KeystoreTemplate keystoreOperations = new KeystoreTemplate();

	/**
	 * An OutOfMemoryError during parsing or decryption is turned into a MessagingException, so
	 * callers see it as a failed message.
	 */
	public MimeMessage decrypt(MimeMessage msg, Partner partner) throws MessagingException, KeyStoreException, CMSException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			SMIMEEnveloped smime = new SMIMEEnveloped(msg);
			logger.debug("cipher algorithm: {}", Ciphers.getAlgorithmName(smime.getEncryptionAlgOID())); //$NON-NLS-1$
			RecipientInformationStore recipients = smime.getRecipientInfos();
			if (eas2s.isConnectVersion()) {
				return decryptForConnectVersion(recipients);
			}
			return decryptForEnterpriseVersion(partner, recipients);
		} catch (OutOfMemoryError e) {
			throw new MessagingException("OutOfMemoryError"); //$NON-NLS-1$
		}
	}

	/**
	 * Skips aliases that are missing from the keystore or have no matching recipient entry. A
	 * CMSException from the content decryption itself propagates at once, without trying the next
	 * key.
	 */
	private MimeMessage decryptForEnterpriseVersion(Partner p, RecipientInformationStore recipients)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, MessagingException, CMSException {

		for (PartnerCert partnerCert : CertService.getDecryptionPartnerCerts(p)) {
			String alias = partnerCert.getKeyAlias();
			final PrivateKeyInfo privateKeyInfo = retrieveKey(alias);

			if (privateKeyInfo != null) {
				if (partnerCert.isGlobal()) {
					if (partnerCert.isPrimary()) {
						logger.debug("decrypt - trying global default private key 1");
					} else {
						logger.debug("decrypt - trying global default private key 2");
					}
				} else {
					logger.debug("decrypt - trying private key '{}' from partner profile", alias);
				}
				MimeMessage res = tryDecrypt(recipients, privateKeyInfo);
				if (res != null) {
					return res;
				}
			}
		}
		// Reached when there are no candidates or none matched a recipient.
		throw new KeyStoreException("decryption of received messsage failed - tried all available private keys");
	}

	private MimeMessage decryptForConnectVersion(RecipientInformationStore recipients) throws KeyStoreException,
			UnrecoverableKeyException, NoSuchAlgorithmException, MessagingException, CMSException {
		// If the license alias is null, retrieveKey gives null, tryDecrypt gives null and the
		// exception below is thrown.
		final PrivateKeyInfo connectPrivKey = retrieveKey(eas2s.getLicenseManager().getLicCertMyAlias());
		logger.debug("decrypt - trying connect version private key"); //$NON-NLS-1$
		final MimeMessage res = tryDecrypt(recipients, connectPrivKey);
		if (res == null) {
			throw new KeyStoreException("decryption of received messsage failed"); //$NON-NLS-1$
		}
		return res;
	}

	/**
	 * Returns null when there is no key or the message has no entry for the key's issuer and
	 * serial, so the caller moves on.
	 */
	private MimeMessage tryDecrypt(RecipientInformationStore recipients, final PrivateKeyInfo privKey)
			throws MessagingException, CMSException {
		if (privKey == null)
			return null;
		RecipientInformation recipient = recipients.get(privKey.recId);
		if (recipient == null)
			return null;
		logger.debug("decrypting for '{}'", privKey.name); //$NON-NLS-1$
		byte[] content = recipient.getContent(new JceKeyTransEnvelopedRecipient((PrivateKey) privKey.key).setProvider("BC")); //$NON-NLS-1$
		return new MimeMessage(null, new ByteArrayInputStream(content));
	}

	/**
	 * Private key, its issuer-and-serial recipient id, and the issuer name used for logging.
	 */
	record PrivateKeyInfo(Key key, RecipientId recId, X500Name name) {
	}

	/**
	 * Returns null for a null alias or when the keystore has no certificate under it.
	 */
	private PrivateKeyInfo retrieveKey(String alias) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		if (alias == null)
			return null;
		final KeyStore ks = keyStoreForAlias(alias);
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		if (cert == null) {
			// alias not known in the keystore
			logger.error("could not load private key '{}' from keystore", alias); //$NON-NLS-1$
			return null;
		}
		return getPrivateKeyInfo(alias, ks, cert);
	}

	private PrivateKeyInfo getPrivateKeyInfo(String alias, final KeyStore ks, X509Certificate cert)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		final X500Name name;
		final String pwd;
		// The issuer DN plus the certificate serial must equal the KeyTransRecipientId written
		// into the message for recipients.get to find it.
		name = new X500Name(cert.getIssuerX500Principal().toString());
		// Every key is read with the shared KEYSTORE_PWD.
		pwd = KeystoreTemplate.KEYSTORE_PWD;
		PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(ks.getKey(alias, pwd.toCharArray()),
				new KeyTransRecipientId(name, cert.getSerialNumber()), name);
		logger.debug("loaded private key '{}' from keystore", alias); //$NON-NLS-1$
		return privateKeyInfo;
	}

	/**
	 * Each lookup creates a new Database and reads the keystore that holds this alias; being
	 * protected, a subclass can override where keystores come from.
	 */
	protected KeyStore keyStoreForAlias(final String alias) {
		Database database = new Database();
		return keystoreOperations.readKeystore(database.getAs2KeyStore4Alias(alias));
	}
}
