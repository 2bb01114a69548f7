package de.ei.eas2.crypt.bco;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * S/MIME signed message for the forced binary verification mode: the signature is checked over
 * the first body part exactly as received (see CMSProcessableBodyPartInboundOverride and
 * SMIMEUtilOverride) instead of over its canonical CRLF form.
 */
public class SMIMESignedOverride extends SMIMESigned {

    /**
     * The signature of the second body part bound to the binary content of the first one;
     * signer information and signed content are taken from here.
     */
    private final CMSSignedData binarySigned;
    private final BodyPart signedPart;

    public SMIMESignedOverride(MimeMultipart message) throws MessagingException, CMSException {
        // The superclass parses the multipart as usual. Its signer information and signed content
        // are replaced by binarySigned below.
        super(message);
        // Part 0 is the signed content and part 1 the detached signature.
        this.signedPart = message.getBodyPart(0);
        // Wrapping part 0 in CMSProcessableBodyPartInboundOverride makes the digest run over the
        // bytes as received.
        this.binarySigned = new CMSSignedData(
                new CMSProcessableBodyPartInboundOverride(signedPart),
                getSignatureInputStream(message.getBodyPart(1)));
    }

    /**
     * The IOException becomes a MessagingException, so the constructor keeps the exceptions its
     * superclass declares.
     */
    private static InputStream getSignatureInputStream(BodyPart signaturePart) throws MessagingException {
        try {
            return signaturePart.getInputStream();
        }
        catch (IOException e) {
            throw new MessagingException("can't read signature: " + e.getMessage(), e);
        }
    }

    @Override
    public SignerInformationStore getSignerInfos() {
        return binarySigned.getSignerInfos();
    }

    @Override
    public CMSTypedData getSignedContent() {
        return binarySigned.getSignedContent();
    }

    /**
     * The signed body part, written as received, parsed into a message.
     */
    @Override
    public MimeMessage getContentAsMimeMessage(Session session) throws MessagingException, IOException {
        // Written by SMIMEUtilOverride without re-encoding, so the message holds the headers and
        // content bytes as received.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SMIMEUtilOverride.outputBodyPart(out, signedPart);
        return new MimeMessage(session, new ByteArrayInputStream(out.toByteArray()));
    }
}
