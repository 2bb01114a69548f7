package de.ei.eas2.crypt.encoder;

import de.ei.eas2.as2.Enveloper;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

/**
 * Mimer of a multipart content put in a MimeBodyPart
 *
 *
 */
public class MimerForMultipartRelated extends Mimer
{           
    /** sub type of multipart e.g. related */
    private final String subtype;


    /**
     * Constructor
     *
     * @param subtype sub type of multipart
     */
    public MimerForMultipartRelated(String subtype) {
        this.subtype = subtype;
    }


    /**{@inheritDoc}*/
    @Override
    public void process(byte[] input)
    throws Exception {
        // init
        unmodifiedInput = input;
        // The boundary is read from the input itself so the header matches the parts already
        // inside it.
        String boundary = Enveloper.getBoundary(input);
        InternetHeaders headers = new InternetHeaders();
        // For subtype "related" this gives multipart/related; boundary="<found boundary>".
        headers.addHeader("Content-Type", "multipart/" + subtype + "; boundary=\"" + boundary + "\"");
        // create mime result
        mimeBodyPart = new MimeBodyPart(headers, input);
        mimeBodyPartAsByteArray = conv2ByteArray(mimeBodyPart);
    }
}
