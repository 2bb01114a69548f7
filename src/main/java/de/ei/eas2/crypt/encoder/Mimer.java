package de.ei.eas2.crypt.encoder;

import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.mime.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Mimer of an embedded file, coded with BASE64 if necessary, and put in a MimeBodyPart
 *
 *
 */
public class Mimer implements Encoder {

    /** content */
    protected byte[] unmodifiedInput = null;
    /** mime result as byte array */
    protected byte[] mimeBodyPartAsByteArray = null;
    /** mime result */
    protected MimeBodyPart mimeBodyPart = null;
    /** fileTypeCombo */
    private FileTypeCombo fileTypeCombo = null;
    /** Content-ID*/
    private String contentId = null;


    /**
     * Store file info
     *
     * @param fileTypeCombo file type and name info
     */
    public void setFileInfo(FileTypeCombo fileTypeCombo) {
        this.fileTypeCombo = fileTypeCombo;
    }


    /**
     * Store Content-ID
     *
     * @param contentId Content-ID without angle brackets
     */
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }


    /**{@inheritDoc}*/
    @Override
    public void process(byte[] input)
    throws Exception {
        // init
        boolean base64 = fileTypeCombo.isBase64EncodingNecessary();
        // fileTypeCombo must be set via setFileInfo first, otherwise this throws
        // NullPointerException.
        unmodifiedInput = input;
        InternetHeaders headers = getHeaders(base64);
        // create mime result
        mimeBodyPart = new MimeBodyPart(headers, base64 ? Encoding.base64Encode(input) : input);
        // Both the object and its serialized form are kept, for getMimeBodyPartForDirectUsage and
        // getMimeBodyPart.
        mimeBodyPartAsByteArray = conv2ByteArray(mimeBodyPart);
    }


    /**{@inheritDoc}*/
    @Override
    public byte[] getRawProcessingResult() {
        return unmodifiedInput;
    }


    /**{@inheritDoc}*/
    @Override
    public byte[] getMimeBodyPart() {
        return mimeBodyPartAsByteArray;
    }


    /**
     * Return the MimeBodyPart object
     *
     * @return MimeBodyPart
     */
    public MimeBodyPart getMimeBodyPartForDirectUsage() {
        return mimeBodyPart;
    }


    /**
     * Serialize a MimeBodyPart to byte array
     *
     * @param mbp
     * @return bb as byte array
     * @throws IOException
     * @throws MessagingException
     */
    public static byte[] conv2ByteArray(MimeBodyPart mbp)
    throws IOException, MessagingException {
        ByteArrayOutputStream bbout = new ByteArrayOutputStream();
        // writeTo emits headers followed by the content, so the array is a complete MIME part.
        mbp.writeTo(bbout);
        return bbout.toByteArray();
    }


    /**
     * Serialize a MimeMultipart to byte array
     *
     * @param mm
     * @return bb as byte array
     * @throws IOException
     * @throws MessagingException
     */
    public static byte[] conv2ByteArray(MimeMultipart mm)
    throws IOException, MessagingException {
        ByteArrayOutputStream bbout = new ByteArrayOutputStream();
        mm.writeTo(bbout);
        return bbout.toByteArray();
    }


    /**
     * Serialize a MimeMessage to byte array
     *
     * @param mm
     * @return bb as byte array
     * @throws IOException
     * @throws MessagingException
     */
    public static byte[] conv2ByteArray(MimeMessage mm)
    throws IOException, MessagingException {
        ByteArrayOutputStream bbout = new ByteArrayOutputStream();
        mm.writeTo(bbout);
        return bbout.toByteArray();
    }


    /**
     * Get header for the file
     *
     * @param encode64 whether the content is BASE64 encoded
     * @return InternetHeaders object
     */
    private InternetHeaders getHeaders(boolean encode64) {
        InternetHeaders headers = new InternetHeaders();
		String type = fileTypeCombo.getFiletype();
        headers.addHeader("Content-Type", type);
        headers.addHeader("Content-Transfer-Encoding", encode64 ? "base64" : "binary");
        // add the Content-ID if necessary
        if (contentId != null) {
        	// Angle brackets are added here, so contentId must be passed without them.
        	headers.addHeader("Content-ID", "<" + contentId + ">");
        }
        // add filename if known
        if (fileTypeCombo.getFilename() != null) {
            // With RFC 5987 encoding the parameter becomes filename*="..."; otherwise
            // filename="...". The name is quoted as is, without escaping.
            headers.addHeader("Content-Disposition", "attachment; filename" + (fileTypeCombo.isRfc5987Encoded() ? "*=" : "=") + "\"" + fileTypeCombo.getFilename() + "\"");
        }
		return headers;
    }	
}
