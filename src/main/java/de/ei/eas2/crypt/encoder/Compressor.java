/*
 * Compresses a byte array into a CMS compressed-data structure with the ZLIB compressor, then
 * wraps that encoding in a MIME body part with S/MIME compressed-data headers and binary transfer
 * encoding. process must run first; until then both getters return null, and each later call
 * replaces both results.
 */
package de.ei.eas2.crypt.encoder;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.ZlibCompressor;

/**
 * This class compresses the message using ZLIB compression algorithm
 *
 */
public class Compressor implements Encoder
{
    /** compressed data */
    private byte[] compressedRaw = null;
    /** the body part of compressed data */
    private byte[] bodyPart = null;


    /** {@inheritDoc} */
    @Override
    public void process(byte[] content)
    throws CMSException, IOException, MessagingException {
        // The raw CMS encoding is kept apart so callers can get it without the MIME headers.
        compressedRaw = compress(content);
        // build the Mime object
        InternetHeaders headers = new InternetHeaders();
        headers.addHeader("Content-Type", "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7m");
        headers.addHeader("Content-Transfer-Encoding", "binary");
        headers.addHeader("Content-Disposition", "attachment; filename=smime.p7m");
        // The bytes go in unchanged, since the transfer encoding is binary and no base64 step is
        // applied.
        MimeBodyPart mbp = new MimeBodyPart(headers, compressedRaw);
        bodyPart = Mimer.conv2ByteArray(mbp);
    }


    /**
     * Compress the messageContent
     *
     * @param messageContent message content
     * @return the compressed message
     */
    private byte[] compress(byte[] messageContent)
    throws CMSException, IOException {
        CMSCompressedDataGenerator comprGen = new CMSCompressedDataGenerator();
        CMSTypedData  msg = new CMSProcessableByteArray(messageContent);
        // generate reads the content through CMSProcessableByteArray and compresses it with ZLIB;
        // getEncoded gives the ASN.1 encoding of the result.
        CMSCompressedData comprData = comprGen.generate(msg, new ZlibCompressor());
        return comprData.getEncoded();
    }


    /** {@inheritDoc} */
    @Override
    public byte[] getRawProcessingResult() {
        return compressedRaw;
    }


    /** {@inheritDoc} */
    @Override
    public byte[] getMimeBodyPart() {
        return bodyPart;
    }
}
