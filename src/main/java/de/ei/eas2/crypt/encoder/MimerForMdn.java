/*
 * Wraps an already built MDN report unchanged in a MIME body part declared as multipart/report
 * with a fixed boundary, so the input must use that boundary; no transfer encoding or file headers
 * are added.
 */
package de.ei.eas2.crypt.encoder;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

/**
 * Mimer for MDN
 *
 *
 */
public class MimerForMdn extends Mimer
{

    /**{@inheritDoc}*/
    @Override
    public void process(byte[] input)
    throws Exception {
        // init
        unmodifiedInput = input;
        InternetHeaders headers = new InternetHeaders();
        headers.addHeader("Content-Type", "multipart/report; report-type=disposition-notification; boundary=\"--------=_BOUNDARY\"");
        // create mime result
        mimeBodyPart = new MimeBodyPart(headers, input);
        mimeBodyPartAsByteArray = conv2ByteArray(mimeBodyPart);
    }
}
