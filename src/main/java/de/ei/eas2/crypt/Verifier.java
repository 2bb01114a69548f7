/*
 * Checks the S/MIME signature of a multipart/signed message against the certificates configured
 * for a trading partner, and returns the signed content as a new MimeMessage. Callers set the
 * message, and whether it was enveloped, through the setters before calling verify. verify looks
 * up the partner's certificate aliases and tries each one in turn, loading the certificate from
 * the keystore that the database assigns to that alias. Each attempt stores the alias and the
 * certificate serial number in fields, so getKeyAlias and getSerialNumber report the last attempt.
 * getVerifiedDigest hashes the message bytes with the requested MIC algorithm and returns the
 * Base64 text.
 */
package de.ei.eas2.crypt;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.crypt.algo.SigAlgs;
import de.ei.eas2.crypt.bco.SMIMESignedOverride;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.mime.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Verifier {
    private static final Logger logger = LoggerFactory.getLogger(Verifier.class);

    /**
     * Must be set through setMsg before verify, which uses it without a null check;
     * getVerifiedDigest instead returns "none" when it is null.
     */
    private MimeMessage msg = null;
    /**
     * In getVerifiedDigest this decides between hashing the whole serialized message and hashing
     * only the body part contents.
     */
    private boolean hasBeenEnveloped = false;
    
    /**
     * Set by getX509Certificate on every attempt and compared in verifySignerSerial with the
     * signer's serial; stays null until a certificate has been loaded.
     */
    private BigInteger serialNumber = null;
    /**
     * Holds the alias of the latest attempt: after a successful verify it is the alias that
     * matched, and after a full failure it is the last alias in the list.
     */
    private String keyAlias = null;
    private final Partner partner;

    private final KeystoreTemplate  keystoreOperations = new KeystoreTemplate();

    /**
     * constructor
     * @param partner used to deliver the certificate
     */
    public Verifier(final Partner partner) {
        this.partner = partner;
    }

    public void setMsg(final MimeMessage msg) {
        this.msg = msg;
    }

    public void setHasBeenEnveloped(final boolean enveloped) {
        this.hasBeenEnveloped = enveloped;
    }

    /**
     * verify signature of message
     *
     * @return the verified message, i.e. the original message
     * without signature
     * @throws MessagingException in case of a problem during the verification
     **/
    public MimeMessage verify()
            throws MessagingException, SignatureVerificationException,
            IOException, KeyStoreException, CMSException {

        // The MIME type is checked before the partner, so a message that is not multipart/signed
        // fails here even when there is no partner data.
        if (!msg.isMimeType("multipart/signed")) {
            throw new SignatureVerificationException("wrong mime type");
        }

        if (partner == null) {
            logger.debug("no partner info - no verification");
            throw new SignatureVerificationException("signature verify failed - no partner info");
        }

        // The list order decides which certificate is tried first.
        List<String> publicPartnerCertAliases = CertService.getVerifySignatureCertificateAliases(partner);

        if (publicPartnerCertAliases.isEmpty()) {
            logger.debug("no key configured - not verifying");
            // If no partner certificates are configured, verification is not performed.
            // The message itself is not checked for signature.
            return dontVerify();
        }

        return verifyWithPublicPartnerCert(publicPartnerCertAliases);
    }

    /**
     * Tries the aliases in list order and returns the first successful result. A
     * SignatureVerificationException for one alias is logged and swallowed unless that alias is
     * the last one, in which case it is rethrown. Other exceptions, such as KeyStoreException or
     * CMSException, end the loop at once. For example, with aliases a and b, if a fails on a
     * serial mismatch and b succeeds, the method returns b's content and keyAlias ends as b.
     */
    private MimeMessage verifyWithPublicPartnerCert(
            final List<String> publicPartnerCertAliases) throws MessagingException,
            KeyStoreException, IOException, CMSException, SignatureVerificationException {
        MimeMessage retval = null;

        // Fetched once and reused for every alias.
        MimeMultipart mm = getMimeMultipart();

        Iterator<String> aliasIterator = publicPartnerCertAliases.iterator();
        while (aliasIterator.hasNext()) {
            keyAlias = aliasIterator.next();
            logger.info("verifying - using certificate '{}'.", keyAlias);

            try {
                retval = tryVerification(mm, keyAlias);
                break;
            } catch (SignatureVerificationException e) {
                logger.debug("verifying with certificate '{}' failed: {}", keyAlias, e.getMessage());
                if(!aliasIterator.hasNext()) {
                    throw e;
                }
            }
        }
        return retval;
    }

    private MimeMultipart getMimeMultipart() throws IOException, MessagingException {
        MimeMultipart mm = null;

        if (this.hasBeenEnveloped) {
            mm = (MimeMultipart) msg.getContent();
        }
        else {
            mm = (MimeMultipart) msg.getContent();
        }

        // A signed multipart needs at least the content part and the signature part, so fewer than
        // two parts means the structure is broken.
        if (mm.getCount() < 2) {
            throw new MessagingException("error during processing of multipart mime message - the message seems to be corrupted");
        }

        return mm;
    }

    /* skip the verification, but remove the S/MIME extensions to make it RFC valid a.s.a.p. */
    public MimeMessage dontVerify() throws MessagingException {
        MimeMessage retval = null;

        SMIMESigned s;

        try {
            if (msg.isMimeType("multipart/signed")) {
                MimeMultipart mm = (MimeMultipart) msg.getContent();
                s = new SMIMESigned(mm);
                retval = s.getContentAsMimeMessage(null);
            }
        } catch (Exception e) {
            /* ignore silently */
        }

        if (retval == null) {
            throw new MessagingException("this seems not to be a valid S/MIME multipart/signed");
        }

        return retval;
    }

    /**
     * The certificate is loaded first, so an unknown alias raises KeyStoreException before any
     * parsing. The standard SMIMESigned parser is tried first. A CMSException from its
     * construction or from the check starts a second pass with SMIMESignedOverride. A CMSException
     * from that second pass reaches verifyWithPublicPartnerCert and ends the alias loop, while a
     * SignatureVerificationException from either pass lets the next alias be tried.
     */
    private MimeMessage tryVerification(final MimeMultipart mm, final String alias)
            throws KeyStoreException, MessagingException, CMSException,
            IOException, SignatureVerificationException {
        MimeMessage retval;
        SMIMESigned s;
        X509Certificate cert;
        cert = getX509Certificate(alias);

        try {
            logger.debug("trying default verification mode");
            s = new SMIMESigned(mm);
            trySingleVerification(s, cert);
            retval = s.getContentAsMimeMessage(null);
        } catch (CMSException e) {
            logger.debug("trying forced binary verification mode instead");
            SMIMESignedOverride s2 = new SMIMESignedOverride(mm);
            trySingleVerification(s2, cert);
            retval = s2.getContentAsMimeMessage(null);
        }
        return retval;
    }

    /**
     * Also stores the certificate's serial number in the field that verifySignerSerial reads, so
     * this must run before trySingleVerification.
     */
    private X509Certificate getX509Certificate(final String alias) throws KeyStoreException {
        final KeyStore ks = keyStoreForAlias(alias);
        final X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        if (cert == null) {
            throw new KeyStoreException("sender not in keyring");
        }

        serialNumber = cert.getSerialNumber();
        logger.debug("          serial number {}", serialNumber);
        return cert;
    }

    /**
     * Being protected, it can be overridden to supply a keystore without the database. Each call
     * creates a new Database and reads the keystore registered for the alias.
     */
    protected KeyStore keyStoreForAlias(final String alias) {
        final Database database = new Database();
        return keystoreOperations.readKeystore(database.getAs2KeyStore4Alias(alias));
    }

    /**
     * Only the first signer in the store is examined. Its serial must equal the loaded
     * certificate's serial before the cryptographic check runs. A false result from verify becomes
     * a CMSException, which makes tryVerification fall back to the override parser. A serial
     * mismatch or a missing signer raises SignatureVerificationException, which moves on to the
     * next alias.
     */
    private void trySingleVerification(final CMSSignedData s, final X509Certificate cert)
            throws SignatureVerificationException, CMSException {
        final SignerInformationStore signerInfos = s.getSignerInfos();
        final Collection<SignerInformation> signers = signerInfos.getSigners();
        final Iterator<SignerInformation> signerInformationIterator = signers.iterator();

        if (signerInformationIterator.hasNext()) {
            final SignerInformation signer = signerInformationIterator.next();
            final BigInteger signerSerial = signer.getSID().getSerialNumber();
            logSignerDetails(cert, signer, signerSerial);
            verifySignerSerial(signerSerial);

            try {
                final SignerInformationVerifier signerInformationVerifier =
                        new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert);
                if (signer.verify(signerInformationVerifier)) {
                    logger.debug("signature verified");
                } else {
                    logger.debug("verification failed for unknown reason!");
                    throw new CMSException("signature verify failed for unknown reason");
                }
            } catch (OperatorCreationException e) {
                logger.debug("verification failed!");
                throw new SignatureVerificationException(e);
            } catch (CMSException e) {
                logger.debug("verification failed!");
                throw e;
            } 
        } else {
            logger.debug("verification failed - no signer information");
            throw new SignatureVerificationException("signature verify failed - no signer information");
        }
    }

    private void logSignerDetails(final X509Certificate cert, final SignerInformation signer, final BigInteger signerSerial) {
        logger.debug("signer: {} {} - issuer: {}",
                signerSerial, cert.getSubjectX500Principal(), signer.getSID().getIssuer());
        logger.debug("digest algorithm: {}", SigAlgs.getDigestAlgorithmName(signer.getDigestAlgOID()));
        logger.debug("encryption algorithm: {}", SigAlgs.getEncryptionAlgorithmName(signer.getEncryptionAlgOID()));
    }

    private void verifySignerSerial(final BigInteger signerSerial) throws SignatureVerificationException {
        // Serials are compared as numbers, and the message shows each one in decimal and in hex,
        // for example 255 appears as 255 (0xff).
        if (!serialNumber.equals(signerSerial)) {
            final String warn = "serial numbers don't match: " +
                    serialNumber + " (0x" + serialNumber.toString(16) + ")" +
                    " - " +
                    signerSerial + " (0x" + signerSerial.toString(16) + ")";
            logger.warn(warn);
            throw new SignatureVerificationException("signature verify failed - " + warn);
        }
    }

    /**
     * Returns the decimal form, or null if no certificate has been loaded yet.
     */
    public String getSerialNumber() {
        if (serialNumber == null) {
            return null;
        }

        return serialNumber.toString();
    }

    public String getKeyAlias() {
        return keyAlias;
    }
    
    /**
     * Get verified digest of signed message.
     */
    public String getVerifiedDigest(final DeEnveloper.MICSpec requestedMic) {
        byte[] bb = null;

        try {
            if (msg == null) {
                return "none";
            }

            if (msg.isMimeType("multipart/report")) {
                // in case of async mdn - there is no verified digest
                // this message will NOT be verified
                return "none";
            }

            // An enveloped message is hashed in its full serialized form, as writeTo writes it
            // with headers and content.
            if (hasBeenEnveloped) {
                logger.debug("BAOS");
                ByteArrayOutputStream bbout = new ByteArrayOutputStream();
                msg.writeTo(bbout);
                bb = bbout.toByteArray();
            }
            else {
                // Otherwise only the binary contents of the body parts are hashed. With several
                // parts, their bytes are joined in order with nothing in between.
                ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts = MimeHelper.convMime2BinParts(msg);
                if (theBodyParts.isEmpty()) {
                    logger.debug("NO PART");
                    return "none";
                }
                else if (theBodyParts.size() < 2) {
                    logger.debug("SINGLE PART");
                    MimeHelper.BinaryMailBodyPart bmbp = theBodyParts.get(0);
                    bb = bmbp.getContent();
                }
                else {
                    logger.debug("MULTI PART");
                    ByteArrayOutputStream bbout = new ByteArrayOutputStream();
                    for (MimeHelper.BinaryMailBodyPart bmbp : theBodyParts) {
                        bbout.write(bmbp.getContent());
                    }
                    bb = bbout.toByteArray();
                }
            }

            // algorithm codes: 0 SHA-1, 1 MD5, 2 SHA-224, 3 SHA-256, 4 SHA-384, 5 SHA-512
            if (requestedMic == null) {
                return "none";
            }
            else if (requestedMic.getAlg() == 0) {
                return Encoding.sha1base64(bb);
            }
            else if (requestedMic.getAlg() == 1) {
                return Encoding.md5base64(bb);
            }
            else if (requestedMic.getAlg() == 2) {
                return Encoding.sha224base64(bb);
            }
            else if (requestedMic.getAlg() == 3) {
                return Encoding.sha256base64(bb);
            }
            else if (requestedMic.getAlg() == 4) {
                return Encoding.sha384base64(bb);
            }
            else if (requestedMic.getAlg() == 5) {
                return Encoding.sha512base64(bb);
            }
            else {
                return "none";
            }
        } catch (MessagingException | IOException e) {
            return null;
        }

    }

    /**
     * A non-static inner class, so every instance belongs to an enclosing Verifier object.
     */
    public class SignatureVerificationException extends Exception {
        public SignatureVerificationException(final String s) {
            super(s);
        }
        public SignatureVerificationException(final Exception e) {
            super(e);
        }
    }
}
