package de.ei.eas2.crypt.encoder;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.KeystoreTemplate;
import de.ei.eas2.crypt.algo.Ciphers;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.mime.Encoding;
import de.ei.eas2.prog.eas2s;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for encrypt the data with the given certificate
 *     <ul>
 *         <li>read certificate of the partner from the local KeyStore</li>
 *         <li>Encrypted data container
 *         Cryptographic Message Syntax (CMS)
 *         RSA Digital Envelope</li>
 *         <li>content encrypted with the configured cipher</li>
 *         <li>MIME type: application/pkcs7-mime; smime-type=enveloped-data;
 *                 name=smime.p7m</li>
 *         <li>Content-Disposition: attachment; filename=smime.p7m</li>
 *         <li>encoded in BASE64 for SMTP partners, otherwise binary</li>
 *     </ul>
 */
public class Encrypter implements Encoder
{
    /** logger */
    private final static Logger logger = LoggerFactory.getLogger(Encrypter.class);

    /** raw encrypted data structure */
    private byte[] encryptedRaw = null;
    /** the body part of encrypted data */
    private byte[] bodyPart = null;
    /** key alias */
    private final String keyAlias;
    /** cipher algorithm name */
    private String cipher = PropertyReader.getAs2EncryptionCipher();
    /** flag: base64 encoding is necessary */
    private final boolean base64;


    /**
     * Constructor
     *
     * @param partner partner
     */
    public Encrypter(Partner partner) {
        // Any non-zero smtp value selects base64; 0 means binary transfer.
        base64 = !(partner.getSmtp() == Partner.SMTP_NO);
        // alias
        this.keyAlias = CertService.getEncryptionCertificateAlias(partner);
        // set specific cipher
        if (!eas2s.isConnectVersion()) {
            // cipher from database
            if (partner.getCipher() != null) {
                // A null cipher in the partner record keeps the configured default; connect
                // versions always use the default.
                cipher = partner.getCipher();
            }
        }
        logger.debug("cipher algorithm: {}", cipher);
    }


    /** {@inheritDoc} */
    @Override
    public void process(byte[] content)
    throws CMSException, IOException, MessagingException, KeyStoreException, NoSuchAlgorithmException,
    NoSuchProviderException, CertificateEncodingException, Ciphers.UnsupportedCipherException {
        encryptedRaw = encrypt(content);
        // build the Mime object
        InternetHeaders headers = new InternetHeaders();
        headers.addHeader("Content-Type", "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m");
        // The header must agree with the body bytes chosen below, or receivers decode the part
        // wrongly.
        headers.addHeader("Content-Transfer-Encoding", base64 ? "base64" : "binary");
        headers.addHeader("Content-Disposition", "attachment; filename=smime.p7m");
        // encryptedRaw stays unencoded DER; only the MIME content is base64 when needed.
        MimeBodyPart mbp = new MimeBodyPart(headers, base64 ? Encoding.base64Encode(encryptedRaw) : encryptedRaw);
        bodyPart = Mimer.conv2ByteArray(mbp);
    }


    /**
     * Encrypt the messageContent
     *
     * @param messageContent message content
     * @return the encrypted message
     */
    private byte[] encrypt(byte[] messageContent)
    throws KeyStoreException, IOException, MessagingException, CMSException, CertificateEncodingException,
    Ciphers.UnsupportedCipherException {
        logger.debug("encrypting for key alias '{}'", keyAlias);
        
        // X509Certificate of partner
        X509Certificate c = getX509Certificate();

        // build enveloped data generator
        CMSEnvelopedDataGenerator envelopedDataGen = new CMSEnvelopedDataGenerator();
        // The content key is wrapped with the partner certificate's public key, so only that
        // partner can open it.
        JceKeyTransRecipientInfoGenerator recipientInfoGenerator = new JceKeyTransRecipientInfoGenerator(c);
        // Requires the BouncyCastle provider to be registered under "BC", otherwise build or
        // generate fails.
        recipientInfoGenerator = recipientInfoGenerator.setProvider("BC");
        envelopedDataGen.addRecipientInfoGenerator(recipientInfoGenerator);

        // encrypt data with a generated content key, wrapped for the partner's certificate
        CMSTypedData msg  = new CMSProcessableByteArray(messageContent);

        try {
            // An unknown or empty cipher name throws UnsupportedCipherException here, after the
            // certificate was already loaded.
            CMSEnvelopedData enveloped =
            envelopedDataGen.generate(msg, new JceCMSContentEncryptorBuilder(Ciphers.getAlgorithmOID(cipher)).setProvider("BC").build());
            return enveloped.getEncoded();
        }
        catch (OutOfMemoryError oe) {
            // Out-of-memory during encryption of large content is turned into a MessagingException
            // carrying no cause.
            throw new MessagingException("OutOfMemoryError");
        }
    }


    /**
     * Get certificate of partner
     *
     * @return X.509 certificate
     */
    private X509Certificate getX509Certificate() throws KeyStoreException {
        KeyStore ks = getKeyStoreForAlias();
        // get certificate from key store
        X509Certificate c = (X509Certificate)ks.getCertificate(keyAlias);
        // A missing alias yields null rather than an exception, so it is turned into one here.
        if (c == null) {
            throw new KeyStoreException("recipient not in keyring");
        }
        return c;
    }


    /**
     * Get the key store holding the key alias
     *
     * @return key store
     */
    private KeyStore getKeyStoreForAlias() {
        // read the key store for the alias from the database
        KeystoreTemplate keystoreTemplate = new KeystoreTemplate();
        Database database = new Database();
        // Each call opens a new Database and reads the key store again; nothing is cached.
        return keystoreTemplate.readKeystore(database.getAs2KeyStore4Alias(keyAlias));
    }


    /** {@inheritDoc} */
    @Override
    public byte[] getRawProcessingResult() {
        return encryptedRaw;
    }


    /** {@inheritDoc} */
    @Override
    public byte[] getMimeBodyPart() {
        return bodyPart;
    }
}
