/*
 * Produces PGP-protected mail content. encodeData builds a MIME body from one file, or a mixed
 * multipart of all files, and then replaces mimeMultipart with a multipart/encrypted or a
 * multipart/signed structure when the partner enables encryption or signing. When neither is
 * enabled, the unprotected multipart stays. getMultipartForMail only returns what encodeData left,
 * and no MIC is computed here.
 */
package de.ei.eas2.threads.sender;

import de.ei.eas2.common.FileTypeCombo;
import de.ei.eas2.common.FileTypeComboForMail;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.crypt.encoder.MimerForMultipartRelated;
import de.ei.eas2.crypt.pgp.PgpEncrypter;
import de.ei.eas2.crypt.pgp.PgpSigner;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.mime.ExtendedBodyPart;
import de.ei.eas2.threads.sender.transfer.TransferData;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class PgpEncoder extends MimeEncoder {

    public PgpEncoder(final Transaction transaction, final Partner partner) {
        super(transaction, partner);
    }

    @Override
    public void encodeData(final TransferData data) throws Exception {
        mimeMultipart = null;

        Mimer mimer;
        // Each file is mimed on its own and added to a mixed multipart. The serialized result is
        // wrapped again, so mimer supplies the body that the PGP steps protect.
        if (transaction.getMultifile() != 0) {
            mimeMultipart = new MimeMultipart("mixed; type=\"application/octet-stream\""); // is it OK if type is set here too?
            for (int i = 0; i < data.getLength(); i++) {
                FileTypeCombo ftc = new FileTypeComboForMail(data.getName(i), data.getContentType(i));
                Mimer partMimer = new Mimer();
                partMimer.setFileInfo(ftc);
                partMimer.process(data.getData(i));

                mimeMultipart.addBodyPart(partMimer.getMimeBodyPartForDirectUsage());
            }
            tempRawBuffer = Mimer.conv2ByteArray(mimeMultipart);

            mimer = new MimerForMultipartRelated("mixed");
            mimer.process(tempRawBuffer);

        } else {
            // The single file is also kept as a one-part multipart; it is the mail content used
            // when neither encryption nor signing is configured.
            FileTypeCombo ftc = new FileTypeComboForMail(data.getName(0), data.getContentType(0));

            mimer = new Mimer();
            mimer.setFileInfo(ftc);
            mimer.process(data.getData(0));

            tempRawBuffer = mimer.getRawProcessingResult();
            ExtendedBodyPart ebp = new ExtendedBodyPart(tempRawBuffer, ftc.getFiletype(), ftc.getFilename());
            this.mimeMultipart = new MimeMultipart();
            this.mimeMultipart.addBodyPart(ebp);
        }

        // Encryption takes precedence: PgpEncrypter then also handles signing and compression, and
        // the compress flag is read only in this branch.
        if (partner.getEncrypt() != 0) {
            /* if PGP encryption AND (maybe) signing */

            boolean compress = (partner.getCompress() != 0);
            boolean sign = (partner.getSign() != 0);

            printEncryptLogMessage(sign, compress);

            // Keys are selected by the partner's own id and the partner id.
            PgpEncrypter enc = new PgpEncrypter(partner.getMyid(), partner.getHisid());
            enc.setCompress(compress);
            enc.setSign(sign);
            enc.process(mimer.getMimeBodyPart());

            mimeMultipart = this.createMimeMultipart(enc);

        } else if (partner.getSign() != 0) {
            /* if PGP only signing */

            logger.debug("PGP signing message ...");
            PgpSigner sig = new PgpSigner(partner.getMyid());
            sig.process(mimer.getMimeBodyPart());

            // The first part is the body exactly as mimed and the second is the detached
            // signature, with micalg fixed to pgp-sha1.
            mimeMultipart = new MimeMultipart("signed; micalg=pgp-sha1; protocol=\"application/pgp-signature\"");
            mimeMultipart.addBodyPart(mimer.getMimeBodyPartForDirectUsage());
            mimeMultipart.addBodyPart(sig.getMimeBodyPart());
        }
    }

    /**
     * Returns whatever encodeData left, which is null before the first call.
     */
    @Override
    public MimeMultipart getMultipartForMail() {

        return mimeMultipart;
    }

    /**
     * For example, sign=true and compress=true log "PGP encrypting message (with signature and
     * compression) ...".
     */
    private void printEncryptLogMessage(boolean sign, boolean compress) {
        String logmsg = "PGP encrypting message";
        if (sign) {
            logmsg += " (with signature";
            if (compress) {
                logmsg += " and compression) ...";
            } else {
                logmsg += ") ...";
            }
        } else if (compress) {
            logmsg += " (with compression) ...";
        } else {
            logmsg += " ...";
        }
        logger.debug(logmsg);
    }

    /**
     * Builds a two-part multipart/encrypted: an application/pgp-encrypted control part containing
     * "Version: 1", followed by the encrypted body part.
     */
    private MimeMultipart createMimeMultipart(final PgpEncrypter enc) throws IOException, MessagingException {

        String type = "application/pgp-encrypted";
        String content = "Version: 1\r\n";
        ExtendedBodyPart ebp1 = new ExtendedBodyPart(content.getBytes(), type, null);

        MimeMultipart mimeMultipart = new MimeMultipart("encrypted; protocol=\"application/pgp-encrypted\"");
        mimeMultipart.addBodyPart(ebp1);
        mimeMultipart.addBodyPart(enc.getMimeBodyPart());

        return mimeMultipart;
    }
}
