/*
 * Verifies two-part signed MIME messages against public keys found through KeyRingReader. The path
 * runs verify, then verifyMultipartMessage, which splits the message, reads the first signature
 * from the second part and looks up its key by key ID. verifyMimePart then hashes the first part,
 * and makeMimeMessageFromPart turns that part into a stand-alone message. After a success, the
 * signing key's hex ID and its first user ID's address are kept in fields for the getters. Every
 * failure surfaces as a PGPException.
 */
package de.ei.eas2.crypt.pgp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgpVerifier {

    private static final Logger logger = LoggerFactory.getLogger(PgpVerifier.class);

    private KeyRingReader krr = null;

    private String serialNumber = null;
    private String userId = null;

    public PgpVerifier() throws PGPException {
        try {
            krr = new KeyRingReader();
        } catch (Exception e) {
            throw new PGPException("can't initialize Verifier", e);
        }
    }

    /**
     * verify
     * @param msg multipart message to verify
     * @return verified content part as message
     * @throws PGPException
     */
    private MimeMessage verifyMultipartMessage(MimeMessage msg) throws PGPException {

        try {
            logger.debug("PGP message split");

            // The message content must be a multipart whose part 0 is the signed content and part
            // 1 the signature. A different layout fails with a cast or index exception, which is
            // wrapped below.
            MimeMultipart mp = (MimeMultipart) msg.getContent();

            MimeBodyPart p1content = (MimeBodyPart) mp.getBodyPart(0);
            MimeBodyPart p2signature = (MimeBodyPart) mp.getBodyPart(1);

            // getDecoderStream accepts both ASCII-armored and binary signature data.
            InputStream in2signature = PGPUtil.getDecoderStream(p2signature.getInputStream());

            PGPObjectFactory pgpF = new PGPObjectFactory(in2signature, new JcaKeyFingerprintCalculator());
            Object pgpObj = pgpF.nextObject();
            if (pgpObj instanceof PGPSignatureList sl) {
                logger.debug("PGP signature verify");

                // Only the first signature in the list is checked.
                PGPSignature s = sl.get(0);

                PGPPublicKey pubKey = krr.getPublicKey(s.getKeyID());
                if (pubKey == null) {
                    throw new IllegalArgumentException("PGP public key for signature verification not found.");
                }

                verifyMimePart(s, pubKey, p1content);

                // The serial and user ID are set only after a successful check. A failed
                // verification leaves the values from the previous successful call in place.
                serialNumber = Long.toHexString(s.getKeyID()).toUpperCase();
                logger.debug("PGP serial number {}", serialNumber);

                // Records only the bare address of the key's first user ID, without the display
                // name.
                UserID uid = new UserID(pubKey.getUserIDs());
                userId = uid.toString();

                return makeMimeMessageFromPart(p1content);

            } else {
                // The second part held a PGP object other than a signature list; this is reported
                // through the wrapping PGPException.
                throw new Exception("PGP unknown object type: " + pgpObj.getClass().getName());
            }
        } catch (Exception e) {
            throw new PGPException("PGP verification error", e);
        }
    }

    /**
     * Rebuilds the exact bytes that were signed: every header line followed by CRLF, an empty CRLF
     * line, then the body. Changing the order or the separators makes valid signatures fail.
     */
    private void verifyMimePart(PGPSignature s, PGPPublicKey pubKey, MimeBodyPart pin) throws IOException, SignatureException, PGPException, Exception {

        s.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), pubKey);

        for (Enumeration<?> headers = pin.getAllHeaderLines(); headers.hasMoreElements();) {
            String h = (String) headers.nextElement();
            // getBytes uses the platform default charset, which must match how the headers were
            // encoded when signed.
            s.update(h.getBytes());
            s.update("\r\n".getBytes());
        }

        s.update("\r\n".getBytes());

        // The raw stream keeps the body in its transfer encoding, as it was when signed, rather
        // than decoding it first.
        InputStream in1content = pin.getRawInputStream();
        byte[] b = new byte[1024];
        int len;
        while ((len = in1content.read(b)) != -1) {
            s.update(b, 0, len);
        }

        if (s.verify()) {
            logger.debug("PGP signature verified.");
        } else {
            logger.error("PGP signature verifification failed.");
            throw new Exception("signature verification failed");
        }
    }

    /**
     * make new MimeMessage from MimePart
     */
    private MimeMessage makeMimeMessageFromPart(MimePart pin) throws IOException, MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pin.writeTo(out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        return new MimeMessage(null, in);
    }

    /**
     * convenience method for just bytes
     */
    public byte[] verify(byte[] data) throws PGPException, MessagingException, IOException {
        // Parses the bytes as a MIME message and returns the decoded content of the verified first
        // part, not its headers.
        MimeMessage msg = verifyMultipartMessage(new MimeMessage(null, new ByteArrayInputStream(data)));
        return (Streams.readAll(msg.getInputStream()));
    }

    public MimeMessage verify(MimeMessage msg) throws PGPException, MessagingException {
        return (verifyMultipartMessage(msg));
    }

    /**
     * getSerialNumber
     * @return hex serial number of last verified message
     */
    public String getSerialNumber() {
        return (serialNumber);
    }

    /**
     * getUserID
     * @return user ID of last verified message
     */
    public String getUserId() {
        return (userId);
    }
}
