/*
 * Wraps a JavaMail body part as CMS content whose write step serializes the part through
 * SMIMEUtilOverride.outputBodyPart instead of the inherited write, and turns a MessagingException
 * into a CMSException that keeps the cause.
 */
package de.ei.eas2.crypt.bco;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.CMSProcessableBodyPartInbound;

/**
 * override the write method to output the body part via SMIMEUtilOverride
 *
 */
public class CMSProcessableBodyPartInboundOverride extends CMSProcessableBodyPartInbound {

    /**
     * Kept here because write needs the part itself; it is set once in the constructor.
     */
    private final BodyPart bodyPart;

    public CMSProcessableBodyPartInboundOverride(BodyPart bodyPart) {
        super(bodyPart);
        this.bodyPart = bodyPart;
    }


    public void write(OutputStream out)
            throws IOException, CMSException {
        try {
            SMIMEUtilOverride.outputBodyPart(out, bodyPart);
        }
        catch (MessagingException e) {
            throw new CMSException("can't write BodyPart to stream: " + e, e);
        }
    }
}
