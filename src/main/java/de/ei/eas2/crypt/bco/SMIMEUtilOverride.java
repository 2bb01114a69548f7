package de.ei.eas2.crypt.bco;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Body part output for the forced binary verification mode: unlike the bouncycastle SMIMEUtil, the
 * content is written exactly as it was received, without canonicalising line ends to CRLF and
 * without re-encoding.
 */
public class SMIMEUtilOverride {

    /**
     * The MIME line end, written after every header line and as the blank line.
     */
    private static final byte[] CRLF = {0x0d, 0x0a};

    private SMIMEUtilOverride() {
    }

    /**
     * Writes the header lines, each ended by CRLF, an empty line and then the raw content of the
     * body part. A body part without raw content (one that was built, not parsed) is written by its
     * own writeTo.
     */
    public static void outputBodyPart(OutputStream out, BodyPart bodyPart)
            throws MessagingException, IOException {

        // Only a MimeBodyPart can hand out its raw content; any other BodyPart goes to writeTo.
        if (bodyPart instanceof MimeBodyPart mimePart) {
            InputStream raw = null;
            try {
                raw = mimePart.getRawInputStream();
            }
            catch (MessagingException e) {
                // no raw content - fall back to writeTo below
            }

            if (raw != null) {
                // Try-with-resources closes the raw stream even when a write fails.
                try (InputStream in = raw) {
                    // header lines are kept as parsed, folding included; JavaMail reads them as
                    // ISO-8859-1, so this gives back the received bytes
                    Enumeration<String> lines = mimePart.getAllHeaderLines();
                    while (lines.hasMoreElements()) {
                        out.write(lines.nextElement().getBytes(StandardCharsets.ISO_8859_1));
                        out.write(CRLF);
                    }
                    // The empty line that ends the header block.
                    out.write(CRLF);

                    // Copied byte for byte: the transfer encoding is not decoded and line ends are
                    // left as they are.
                    in.transferTo(out);
                }
                out.flush();
                return;
            }
        }

        // Here the part writes itself, so the bytes follow its own encoding and need not be the
        // ones received.
        bodyPart.writeTo(out);
        out.flush();
    }
}
