/*
 * Builds the outgoing AS2 or mail payload from TransferData. encodeData turns one file, or several
 * files as a multipart, into a MIME body part and stores its MIC on the transaction. It then
 * optionally signs, compresses and encrypts the data, in that order. Each step overwrites the
 * shared buffers and records itself in encoderPhase. getEncoded prefixes the final raw bytes with
 * the HTTP header that fits that phase, while getMultipartForMail wraps them for mail instead.
 * Both must run after encodeData and keep returning their cached value until encodeData runs
 * again.
 */
package de.ei.eas2.threads.sender;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.FileTypeComboForMail;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.crypt.encoder.Compressor;
import de.ei.eas2.crypt.encoder.Encrypter;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.crypt.encoder.MimerForMultipartRelated;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.mime.Encoding;
import de.ei.eas2.mime.ExtendedBodyPart;
import de.ei.eas2.threads.sender.transfer.TransferData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeEncoder {

    protected static final Logger logger = LoggerFactory.getLogger(MimeEncoder.class);

    // base vars
    protected final Enveloper enveloper;
    protected final Transaction transaction;
    protected final Partner partner;

    /**
     * tempRawBuffer holds the bytes that follow the HTTP header after the latest step.
     * tempMimeBuffer holds the same data as a MIME body part with headers, and it is the input
     * handed to the next step.
     */
    protected byte[] tempRawBuffer = null;
    protected byte[] tempMimeBuffer = null;
    /**
     * result caches the output of getEncoded. mimeMultipart is the mail content: the multifile
     * path or the signer sets it, compression and encryption clear it, and getMultipartForMail
     * builds it when it is null.
     */
    protected byte[] result = null;
    protected MimeMultipart mimeMultipart = null;

    public enum Phase {
        PLAIN,
        SIGN,
        ENCRYPT,
        COMPRESS
    }

    /**
     * Records the last step applied; it selects both the HTTP header variant and the mail content
     * type.
     */
    private Phase encoderPhase = Phase.PLAIN;

    /**
     * Construct object and init values.
     */
    public MimeEncoder(final Transaction transaction, final Partner partner) {
        this.transaction = transaction;
        this.partner = partner;
        // The enveloper is created once from the transaction, so subclasses can adjust its fields
        // in their own constructors.
        this.enveloper = createAs2Enveloper();
    }

    /**
     * Main encoding method.
     *
     * @throws java.lang.Exception
     */
    public void encodeData(final TransferData data) throws Exception {

        writeLogMessage();

        result = null;
        mimeMultipart = null;

        // The single-part path needs a non-multifile transaction and a partner that is not both
        // pure HTTP and form-data. With purehttp=1 and formdata=1, even one file goes through the
        // multipart branch.
        if (transaction.getMultifile() == 0 && (partner.getPurehttp() == 0 || partner.getFormdata() == 0)) {
            /* Daten Mime-encodieren */

            tempRawBuffer = data.getData(0); // processing
            FileTypeCombo ftc = makeFileTypeCombo(data.getName(0), data.getContentType(0));

            tempMimeBuffer = plainEncode(data.getData(0), ftc);

        } else {
            // Non-mail transfers use "related". Mail uses "mixed", or "alternative" when parts 0
            // and 1 are text/plain and text/html in either order.
            String encoding = "related"; // default is: what to do, when no type is set
            if (partner.getSmtp() != Partner.SMTP_NO) { // for mail transfer
                encoding = "mixed";
                if ("text/plain".equals(data.getContentType(0))
                        && "text/html".equals(data.getContentType(1))) {
                    encoding = "alternative";
                }
                if ("text/html".equals(data.getContentType(0))
                        && "text/plain".equals(data.getContentType(1))) {
                    encoding = "alternative";
                }
            }
            // An alternative pair becomes the first part of an outer mixed multipart, and the
            // files from index 2 onward follow it. This is why "mixed" is what reaches
            // MimerForMultipartRelated.
            if (encoding.equals("alternative")) {
                encoding = "mixed";

                mimeMultipart = new MimeMultipart(encoding + "; type=\"application/octet-stream\"");
                mimeMultipart.addBodyPart(this.getMultipartAlternativForFirstTwoFiles(data));
                for (int i = 2; i < data.getLength(); i++) {
                    mimeMultipart.addBodyPart(this.getMimeBodyPart(data.getPart(i)));
                }

            } else {
                mimeMultipart = new MimeMultipart(encoding + "; type=\"application/octet-stream\"");
                for (int i = 0; i < data.getLength(); i++) {
                    mimeMultipart.addBodyPart(this.getMimeBodyPart(data.getPart(i)));
                }
            }
            // The serialized multipart is the raw content, and MimerForMultipartRelated wraps it
            // with the chosen subtype to produce tempMimeBuffer.
            tempRawBuffer = Mimer.conv2ByteArray(mimeMultipart); // processing

            Mimer mimer = new MimerForMultipartRelated(encoding);
            mimer.process(tempRawBuffer);
            tempMimeBuffer = mimer.getMimeBodyPart();
        }

        encoderPhase = Phase.PLAIN;
        // The MIC is taken before any security step. It covers the raw content when nothing else
        // is applied, and otherwise the MIME body part that the next step consumes.
        byte[] contentForMIC = tempRawBuffer;
        if (partner.getEncrypt() > 0 || partner.getSign() > 0 || partner.getCompress() > 0) {
            contentForMIC = tempMimeBuffer;
        }
        String digest = getDigest(contentForMIC);
        transaction.setMic(digest);
        transaction.setMicalg(partner.getMicAlg());

        // Each enabled step reads the previous step's tempMimeBuffer, so the order sign, compress,
        // encrypt decides the nesting. The signer's multipart is kept for mail.
        if (partner.getSign() > 0) {
            logger.debug("signing message ...");
            Signer sig = new Signer(partner);
            sig.process(tempMimeBuffer);

            tempRawBuffer = sig.getRawProcessingResult();
            tempMimeBuffer = sig.getMimeBodyPart();
            mimeMultipart = sig.getSignatureAsMimeMultipart();
            encoderPhase = Phase.SIGN;
        }

        if (partner.getCompress() > 0) {
            logger.debug("compressing message ...");
            Compressor compressor = new Compressor();
            compressor.process(tempMimeBuffer);

            tempRawBuffer = compressor.getRawProcessingResult();
            tempMimeBuffer = compressor.getMimeBodyPart();
            mimeMultipart = null;
            encoderPhase = Phase.COMPRESS;
        }

        // Encryption also requires an encryption certificate alias for the partner. Without one,
        // the data and the phase stay as the earlier steps left them.
        if (partner.getEncrypt() != 0 && CertService.getEncryptionCertificateAlias(partner) != null) {
            logger.debug("encrypting message ...");
            Encrypter encrypter = new Encrypter(partner);
            encrypter.process(tempMimeBuffer);

            tempRawBuffer = encrypter.getRawProcessingResult();
            tempMimeBuffer = encrypter.getMimeBodyPart();
            mimeMultipart = null;
            encoderPhase = Phase.ENCRYPT;
        }
    }

    /**
     * Files 0 and 1 are placed in a multipart/alternative wrapped in a single body part, so it can
     * sit inside the outer mixed multipart.
     */
    private MimeBodyPart getMultipartAlternativForFirstTwoFiles(TransferData data) throws Exception {
        MimeMultipart mma = new MimeMultipart("alternative; type=\"application/octet-stream\"");
        mma.addBodyPart(this.getMimeBodyPart(data.getPart(0)));
        mma.addBodyPart(this.getMimeBodyPart(data.getPart(1)));
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setContent(mma);
        return mbp;
    }

    /**
     * This overwrites tempMimeBuffer with the encoding of this part, and encodeData later replaces
     * it with the Mimer output for the whole multipart. The part is parsed back from bytes, so the
     * headers Mimer wrote become the part's headers.
     */
    private MimeBodyPart getMimeBodyPart(TransferData.Part part) throws Exception {

        tempMimeBuffer = this.plainEncode(part.data(), makeFileTypeCombo(part.name(), part.contentType()), part.contentId());
        return new MimeBodyPart(new ByteArrayInputStream(tempMimeBuffer));
    }

    /**
     * Maps the partner's MIC algorithm name to a hash and returns it base64-encoded. An unmatched
     * algorithm leaves the empty string, which encodeData still stores on the transaction.
     */
    private String getDigest(final byte[] contentForMIC) {
        int micAlg = DeEnveloper.getMicAlgFromString(partner.getMicAlg());
        String digest = "";
        if (micAlg == DeEnveloper.MICSpec.ALG_SHA1) {
            digest = Encoding.sha1base64(contentForMIC);
        }
        if (micAlg == DeEnveloper.MICSpec.ALG_MD5) {
            digest = Encoding.md5base64(contentForMIC);
        }
        if (micAlg == DeEnveloper.MICSpec.ALG_SHA224) {
            digest = Encoding.sha224base64(contentForMIC);
        }
        if (micAlg == DeEnveloper.MICSpec.ALG_SHA256) {
            digest = Encoding.sha256base64(contentForMIC);
        }
        if (micAlg == DeEnveloper.MICSpec.ALG_SHA384) {
            digest = Encoding.sha384base64(contentForMIC);
        }
        if (micAlg == DeEnveloper.MICSpec.ALG_SHA512) {
            digest = Encoding.sha512base64(contentForMIC);
        }
        logger.debug("DIGEST: {}", digest);

        return digest;
    }

    /**
     * Mail transfers use the mail-specific file type combo, and every other transfer uses the
     * plain one.
     */
    private FileTypeCombo makeFileTypeCombo(final String name, final String contType) {
        if (partner.getSmtp() == Partner.SMTP_NO) {
            return new FileTypeCombo(name, contType);
        } else {
            return new FileTypeComboForMail(name, contType);
        }
    }

    private byte[] plainEncode(byte[] input, FileTypeCombo ftc) throws Exception {
        return plainEncode(input, ftc, null);
    }

    /**
     * contentId is null for the single-file path, which goes through the two-argument overload.
     */
    private byte[] plainEncode(byte[] input, FileTypeCombo ftc, String contentId) throws Exception {
        Mimer mimer = new Mimer();
        mimer.setFileInfo(ftc);
        mimer.setContentId(contentId);
        mimer.process(input);

        return mimer.getMimeBodyPart();
    }

    private void writeLogMessage() {
        if (partner.getAckmode() == Partner.ACK_MAIL) {
            logger.debug("async MDN via eMail requested");
        }
        if (partner.getAckmode() == Partner.ACK_ASYN) {
            logger.debug("async MDN requested");
        }
        if (partner.getAckmode() == Partner.ACK_SYNC) {
            logger.debug("sync MDN requested");
        }
    }

    private Enveloper createAs2Enveloper() {
        logger.debug("coding ...");

        // The message id is wrapped in angle brackets, and the subject is MIME-encoded so that
        // non-ASCII text can go into a header.
        Enveloper enveloper = new Enveloper(Optional.empty());
        enveloper.setPartner(partner);
        enveloper.setMsgid("<" + transaction.getMsgid() + ">");
        enveloper.setName(transaction.getAs2Name());
        enveloper.setType(transaction.getContType());

        enveloper.setSubject(getMimeEncodedText(transaction.getSubject()));

        return enveloper;
    }

    /**
     * A null subject stays null. Otherwise it is encoded as UTF-8 with the library choosing the
     * encoding form, and if that charset is rejected the subject is returned unencoded.
     */
    private String getMimeEncodedText(String subject) {
        if (subject == null) {
            return null;
        }

        try {
            return MimeUtility.encodeText(subject, "UTF-8", null);
        } catch (UnsupportedEncodingException e) {
        }

        return subject;
    }

    /**
     * Output data for delivery.
     *
     * @return the encoded data as a byte array.
     */
    public byte[] getEncoded() throws MessagingException {
        if (result != null) {
            return result;
        }

        // The header is built over tempRawBuffer as the last encoding step left it.
        byte[] httpheader = getHttpHeader(tempRawBuffer);
        this.result = join(httpheader, tempRawBuffer);
        return this.result;
    }

    private byte[] getHttpHeader(final byte[] message) throws MessagingException {

        byte[] httpheader;
        // Pure HTTP picks its header only by single versus multi, whatever the phase. Otherwise
        // the phase decides, and the encrypt and compress headers are also told whether signing
        // took place.
        if (partner.getPurehttp() != 0) {

            /* for "Pure HTTP" */
            if (transaction.getMultifile() == 0
                    && partner.getFormdata() == 0) {
                httpheader = enveloper.httppure(message);

            } else {
                httpheader = enveloper.httppuremulti(message);
            }
        } else {

            httpheader = switch (encoderPhase) {
                case PLAIN -> {
                    if (transaction.getMultifile() != 0) {
                        yield enveloper.httpmultifile(message);
                    } else {
                        yield enveloper.http(message);
                    }
                }
                case SIGN -> enveloper.httpsig(message);
                case ENCRYPT -> enveloper.httpcrypt(message, partner.getSign() > 0);
                case COMPRESS -> enveloper.httpcompress(message, partner.getSign() > 0);
                default ->
                    throw new MessagingException("unhandled Encoder Phase");
            };
        }

        return httpheader;
    }

    /**
     * Concatenates the header and the message; for example, a 120-byte header and a 4000-byte
     * message give a 4120-byte buffer.
     */
    protected byte[] join(byte[] httpheader, byte[] message) {
        byte[] buffer = new byte[httpheader.length + message.length];
        System.arraycopy(httpheader, 0, buffer, 0, httpheader.length);
        System.arraycopy(message, 0, buffer, httpheader.length, message.length);

        return buffer;
    }

    /**
     * Returns the existing multipart from the multifile path or the signer when there is one.
     * Otherwise it wraps tempRawBuffer in one body part typed by phase; encrypted and compressed
     * data go out as smime.p7m.
     */
    public MimeMultipart getMultipartForMail() throws MessagingException, IOException {
        if (mimeMultipart != null) {
            return mimeMultipart;
        }

        String type = null;
        String filename = null;

        switch (encoderPhase) {
            case PLAIN -> {
                // For unprocessed data, the name and content type come from the transaction rather
                // than from the individual files.
                FileTypeCombo ftc = new FileTypeComboForMail(transaction.getAs2Name(), transaction.getContType());
                type = ftc.getFiletype();
                filename = ftc.getFilename();
            }
            case SIGN -> {
            }
            case ENCRYPT -> {
                type = "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m";
                filename = "smime.p7m";
            }
            case COMPRESS -> {
                type = "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m";
                filename = "smime.p7m";
            }
            default ->
                throw new MessagingException("unhandled Encoder Phase");
        }

        ExtendedBodyPart ebp = new ExtendedBodyPart(tempRawBuffer, type, filename);
        this.mimeMultipart = new MimeMultipart();
        this.mimeMultipart.addBodyPart(ebp);

        return this.mimeMultipart;

    }

}
