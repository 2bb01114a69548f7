/*
 * Unwraps a received AS2 MIME message layer by layer and records what it learns: the inner
 * content, its size, the MIC digest, the signer's certificate serial number and key alias, whether
 * a certificate-only message arrived, and any error. A caller constructs it with the partner, may
 * supply a MIC request and a shared ErrorState, calls decodeData, then reads the getters.
 * decodeData handles PGP encryption and then PGP signatures; if neither applies it runs an S/MIME
 * loop that decrypts, decompresses or verifies until the message is no longer
 * application/pkcs7-mime or multipart/signed. Failures set flags on the ErrorState instead of
 * throwing, and processing stops at the failing layer.
 */
package de.ei.eas2.threads.receiver;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.MemoryChecker;
import de.ei.eas2.crypt.Decrypter;
import de.ei.eas2.crypt.Verifier;
import de.ei.eas2.crypt.pgp.PgpDecrypter;
import de.ei.eas2.crypt.pgp.PgpVerifier;
import de.ei.eas2.db.Partner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeDecoder {

    private static final Logger logger = LoggerFactory.getLogger(MimeDecoder.class);

    private final Partner partner;
    /**
     * MIC specification passed to the verifier when computing the digest; null unless
     * setMicRequest was called.
     */
    private DeEnveloper.MICSpec micRequest = null;

    private MimeMessage result;
    /**
     * Stays -1 until decodeData reaches the end of its try block; then holds JavaMail's getSize
     * result, which is itself -1 when the size cannot be determined.
     */
    private long fileSize = -1;
    /**
     * null means no MIC has been computed yet, which decodeSMimeMessage uses to decide whether a
     * final MIC is still needed; the PGP paths set it to an empty string instead.
     */
    private String messageDigest = null;
    private String verifiedCertSerialNumber;
    private String verifiedCertKeyAlias;
    private boolean receivedCertificate = false;
    /**
     * Replaced by setCurrentErrorState so that decoder and caller share one error object.
     */
    private ErrorState err = new ErrorState();



    public MimeDecoder(Partner partner) {
        this.partner = partner;
    }

    public void setCurrentErrorState(ErrorState err) {
        this.err = err;
    }

    public void setMicRequest(DeEnveloper.MICSpec micRequest) {
        this.micRequest = micRequest;
    }

    public MimeMessage getResult() {
        return result;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMessageDigest() {
        return messageDigest;
    }

    public String getVerifiedCertSerialNumber() {
        return verifiedCertSerialNumber;
    }

    public String getVerifiedCertKeyAlias() {
        return verifiedCertKeyAlias;
    }

    public boolean haveReceivedCertificate() {
        return receivedCertificate;
    }

    public ErrorState getErrorState() {
        return err;
    }


    public void decodeData(MimeMessage msg) {

        // The verifier follows the current layer through setMsg calls, so signature checks and the
        // MIC use the message reached so far.
        Verifier verifier = new Verifier(partner);

        verifier.setMsg(msg);

        try {
            String protocol = getProtocol(msg);

            boolean pgpmode = false;

            // PGP decryption comes before the signature check so that a signed message inside an
            // encrypted one is verified after decryption.
            if (isMessagePgpEncrypted(msg, protocol)) {
                pgpmode = true;
                MimeMessage decryptedMessage = decryptPgpMessage(msg);
                // On a decryption failure msg keeps its encrypted form, and pgpmode still skips
                // S/MIME decoding.
                if (!err.isDecryptErr() && decryptedMessage != null) {
                    msg = decryptedMessage;
                }
                messageDigest = "";
            }

            // The protocol is read again because msg may now be the decrypted inner message.
            if (isMessagePgpSigned(msg, getProtocol(msg))) {
                pgpmode = true;
                MimeMessage signedMessageContent = verifyPgpMessage(msg);
                if (!err.isVerifyErr() && signedMessageContent != null) {
                    msg = signedMessageContent;
                }
                messageDigest = "";
            }

            // S/MIME decoding runs only when neither PGP check matched.
            if (!pgpmode) {
                msg = decodeSMimeMessage(verifier, msg);
            }

            fileSize = msg.getSize();
        }
        catch (MessagingException e) {
            logger.warn("decoding error ({})", e.getMessage());
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            // Any MessagingException, including one from an unparsable message, is reported as an
            // unknown S/MIME type with the exception text.
            err.setUnknownSMimeType(true);
            err.setErrorMessage(e.getMessage());
        }
        finally {
            MemoryChecker.check();
        }

        // Set even after an error, holding the last layer that was unwrapped.
        result = msg;
    }


    /**
     * Example: multipart/signed with protocol "application/pgp-signature" counts as PGP-signed;
     * multipart/signed with any other protocol goes to the S/MIME path.
     */
    private boolean isMessagePgpSigned(MimeMessage msg, String protocol) throws MessagingException {
        return msg.isMimeType("multipart/signed") && protocol.equalsIgnoreCase("application/pgp-signature");
    }

    private boolean isMessagePgpEncrypted(MimeMessage msg, String protocol) throws MessagingException {
        return msg.isMimeType("multipart/encrypted") && protocol.equalsIgnoreCase("application/pgp-encrypted");
    }

    private boolean isMessageACertificate(String smimeType) {
        return smimeType.equalsIgnoreCase("certs-only");
    }

    /**
     * Asks the verifier for the digest of its current message according to micRequest.
     */
    private void calculateMessageDigest(Verifier verifier) {
        messageDigest = verifier.getVerifiedDigest(micRequest);
        logger.debug("micAlg: {} ({})", DeEnveloper.getMicAlgFromSpec(micRequest), messageDigest);
    }

    private boolean isMessageSigned(String smimeType) {
        return smimeType.equalsIgnoreCase("multipart/signed");
    }

    private boolean isMessageCompressed(String smimeType) {
        return smimeType.equalsIgnoreCase("compressed-data");
    }

    /**
     * A bare application/pkcs7-mime without an smime-type parameter arrives here as its base type
     * (see getSmimeType) and is treated as encrypted.
     */
    private boolean isMessageEncrypted(String smimeType) {
        return smimeType.equalsIgnoreCase("enveloped-data")
            || smimeType.equalsIgnoreCase("application/pkcs7-mime");
    }


    /**
     * Expects two body parts: the first must have a type starting with application/pgp-encrypted,
     * the second holds the encrypted data. If the first does not match it returns null without
     * setting an error, so decodeData keeps the original message. Fewer than two parts or any
     * decrypter failure is caught and flagged as a decryption error.
     */
    private MimeMessage decryptPgpMessage(MimeMessage encryptedMessage) {

        logger.info("PGP DECRYPTING...");

        try {

            ArrayList<MimeHelper.BinaryMailBodyPart> theBodyParts;
            theBodyParts = MimeHelper.convMime2BinParts(encryptedMessage);
            MimeHelper.BinaryMailBodyPart part = theBodyParts.get(0);
            if (!part.getType().startsWith("application/pgp-encrypted")) {
                return null;
            }
            part = theBodyParts.get(1);
            PgpDecrypter pgpDec = new PgpDecrypter();
            MimeMessage decryptedMessage = pgpDec.decrypt(part);

            // The key user id and serial number from decryption fill the same fields a later
            // signature check overwrites.
            verifiedCertKeyAlias = pgpDec.getUserId();
            verifiedCertSerialNumber = pgpDec.getSerialNumber();

            return decryptedMessage;
        }
        catch (Exception e) {
            logger.warn("PGP decryption error");
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            err.setDecryptErr(true);
            err.setErrorMessage(e.getMessage());
            return null;
        }

    }

    /**
     * Returns the signed content with the signer's user id and serial number recorded; any failure
     * sets the verify error flag and returns null, leaving the caller's message unchanged.
     */
    private MimeMessage verifyPgpMessage(MimeMessage signedMessage) {

        logger.info("PGP VERIFYING...");

        try {

            PgpVerifier pgpVer = new PgpVerifier();
            MimeMessage signedMessageContent = pgpVer.verify(signedMessage);

            verifiedCertKeyAlias = pgpVer.getUserId();
            verifiedCertSerialNumber = pgpVer.getSerialNumber();

            return signedMessageContent;
        }
        catch (Exception e) {
            logger.warn("PGP verification error");
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            err.setVerifyErr(true);
            err.setErrorMessage(e.getMessage());
            return null;
        }
    }


    private MimeMessage decodeSMimeMessage(Verifier verifier, MimeMessage mimeMessage) throws MessagingException {

        // Each pass strips one layer; the loop ends when the message no longer has a signed or
        // pkcs7 type, when a certificate-only message is found, or at the first failure.
        while (isMessageSignedOrEncrypted(mimeMessage)) {

            String smimeType = getSmimeType(mimeMessage);

            // A certs-only message carries a certificate instead of data, so decoding stops with
            // the message unchanged.
            if (isMessageACertificate(smimeType)) {
                logger.info("received certificate");
                receivedCertificate = true;
                break;
            }

            verifier.setHasBeenEnveloped(true);

            if (isMessageEncrypted(smimeType)) {

                MimeMessage decryptedMessage = decryptMessage(mimeMessage);

                if (!err.isDecryptErr() && decryptedMessage != null) {
                    mimeMessage = decryptedMessage;
                    verifier.setMsg(decryptedMessage);
                } else {
                    break;
                }
            } else if (isMessageCompressed(smimeType)) {

                MimeMessage decompressedMessage = decompressMessage(mimeMessage);

                if (!err.isDecompressErr() && decompressedMessage != null) {
                    mimeMessage = decompressedMessage;
                    verifier.setMsg(decompressedMessage);
                } else {
                    break;
                }
            } else if (isMessageSigned(smimeType)) {

                // Verification always yields content: on failure verifyMessage falls back to the
                // verifier's unverified content, which is kept but ends the loop.
                MimeMessage signedMessageContent = verifyMessage(verifier);

                if (!err.isVerifyErr()) {
                    mimeMessage = signedMessageContent;
                    verifier.setMsg(mimeMessage);
                    // The MIC is taken right after a successful signature check, so messageDigest
                    // is no longer null after the loop.
                    calculateMessageDigest(verifier);
                } else {
                    mimeMessage = signedMessageContent;
                    verifier.setMsg(mimeMessage);
                    break;
                }
            } else {
                logger.warn("unknown smime type: {}", smimeType);
                err.setUnknownSMimeType(true);
                err.setErrorMessage("unknown smime type: " + smimeType);
                break;
            }
        }

        // message was not signed - but we still need to calculate a MIC

        if (messageDigest == null) {
            // Also reached when verification failed, since that path leaves messageDigest null;
            // the MIC is then computed over the last layer the verifier holds.
            calculateMessageDigest(verifier);
        }

        return mimeMessage;
    }


    private boolean isMessageSignedOrEncrypted(MimeMessage mimeMessage) throws MessagingException {
        return mimeMessage.isMimeType("application/pkcs7-mime") || (mimeMessage.isMimeType("multipart/signed"));
    }

    /**
     * Decryption uses the partner given at construction; on any exception the decrypt error is
     * flagged and null is returned.
     */
    private MimeMessage decryptMessage(MimeMessage encryptedMessage) {

        logger.info("DECRYPTING...");

        try {
            Decrypter decrypter = new Decrypter();
            return decrypter.decrypt(encryptedMessage, partner);
        }
        catch (Exception e) {
            logger.warn("decryption error");
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            err.setDecryptErr(true);
            err.setErrorMessage(e.getMessage());
        }
        return null;
    }

    /**
     * Parses the body as CMS compressed data, inflates it with zlib and parses the bytes as a new
     * MIME message; any failure sets the decompression error and returns null.
     */
    private MimeMessage decompressMessage(MimeMessage compressedMessage) {

        logger.info("DECOMPRESSING...");

        try {
            CMSCompressedData compressed = new CMSCompressedData(compressedMessage.getInputStream());
            byte[] data = compressed.getContent(new ZlibExpanderProvider());
            return new MimeMessage(null, new ByteArrayInputStream(data));
        }
        catch (Exception e) {
            logger.warn("decompression error");
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            err.setDecompressErr(true);
            err.setErrorMessage(e.getMessage());
            return null;
        }
    }

    /**
     * On failure the signer fields keep their previous values and dontVerify supplies the content
     * without a signature check, so decoding can still return a message.
     */
    private MimeMessage verifyMessage(Verifier verifier) throws MessagingException {

        logger.info("VERIFYING...");

        try {
            MimeMessage signedMessageContent = verifier.verify();
            verifiedCertKeyAlias = verifier.getKeyAlias();
            verifiedCertSerialNumber = verifier.getSerialNumber();
            return signedMessageContent;
        }
        catch (Exception e) {
            logger.warn("verification error ({})", e.getMessage());
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            err.setVerifyErr(true);
            err.setErrorMessage(e.getMessage());
            return verifier.dontVerify();
        }
    }

    /**
     * Prefers the smime-type parameter and falls back to the base type, e.g.
     * "application/pkcs7-mime; smime-type=compressed-data" gives "compressed-data" while a
     * multipart/signed type gives "multipart/signed".
     */
    private String getSmimeType(MimeMessage msg) throws MessagingException {

        ContentType mimeContentType = new ContentType(msg.getContentType());

        String smimeType = mimeContentType.getParameter("smime-type");

        if (smimeType == null) {
            smimeType = mimeContentType.getBaseType();
        }

        return smimeType;
    }

    /**
     * Returns the protocol parameter, else the base type, and "unknown" when the Content-Type
     * cannot be parsed.
     */
    private String getProtocol(MimeMessage msg) throws MessagingException {

        String protocol = "unknown";
        try {

            String contType = msg.getContentType();

            ContentType mimeContentType = new ContentType(contType);

            protocol = mimeContentType.getParameter("protocol");

            if (protocol == null) {
                protocol = mimeContentType.getBaseType();
            }

        } catch (ParseException e) {
            // ignore
        }
        return protocol;
    }

}
