/*
 * Encodes an asynchronous MDN instead of payload data. The constructor points the enveloper's
 * original message id at the transaction's id and gives the MDN a freshly generated id. encodeData
 * builds the MDN from the stored MIC and signs it when the transaction asks for a signed MDN.
 * getEncoded and getMultipartForMail then package the bytes for HTTP or mail.
 */
package de.ei.eas2.threads.sender;

import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.crypt.encoder.MimerForMdn;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.sender.item.SendItem;

import java.io.IOException;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.mail.ByteArrayDataSource;

public class MimeEncoderForAsyncMdn extends MimeEncoder {

    /**
     * Construct object and init values.
     */
    public MimeEncoderForAsyncMdn(final Transaction transaction, final Partner partner) {
        super(transaction, partner);
        enveloper.setOrigMsgid("<" + transaction.getMsgid() + ">");
        // Only the cluster edition passes the transaction's server id into message-id generation;
        // otherwise the id is left empty.
        Optional<Long> serverId = eas2s.isClusterEdition()
                ? Optional.ofNullable(transaction.getServerId())
                : Optional.empty();
        enveloper.setMsgid("<" + SendItem.generateMessageId(serverId) + ">");
    }

    /**
     * Main encoding method.
     *
     * @throws java.lang.Exception
     */
    public void encodeData(final MDNFile mdn) throws Exception {
        // Clears the cached HTTP output so that getEncoded rebuilds it from the new buffers.
        result = null;

        logger.debug("creating MDN ...");
        // The MDN carries the MIC and algorithm recorded when the original message was processed.
        // Whether it is signed follows the transaction's signmdn flag, not the partner's sign
        // setting.
        byte[] plain_mdn = enveloper.createAsyncMDN(mdn, transaction.getMic(), transaction.getMicalg(), transaction.getSignmdn() > 0);

        Mimer mimer = new MimerForMdn();
        mimer.process(plain_mdn);

        tempRawBuffer = mimer.getRawProcessingResult();
        tempMimeBuffer = mimer.getMimeBodyPart();

        if (transaction.getSignmdn() > 0) {
            logger.debug("signing MDN ...");
            Signer sig = new Signer(partner);
            sig.process(tempMimeBuffer);

            tempRawBuffer = sig.getRawProcessingResult();
            tempMimeBuffer = sig.getMimeBodyPart();
        }
    }

    @Override
    public byte[] getEncoded() throws MessagingException {
        if (result != null) {
            return result;
        }

        byte[] httpheader;
        // The header variant has to match whether encodeData signed the MDN.
        if (transaction.getSignmdn() > 0) {
            httpheader = enveloper.getHttpHeaderForAsyncSignedMDN(tempRawBuffer);
        } else {
            httpheader = enveloper.getHttpHeaderForAsyncMDN(tempRawBuffer);
        }

        result = join(httpheader, tempRawBuffer);

        return result;
    }

    @Override
    public MimeMultipart getMultipartForMail() throws MessagingException, IOException {
        if (mimeMultipart != null) {
            return mimeMultipart;
        }

        // The data source declares the bytes as multipart/report with this fixed boundary, and
        // MimeMultipart splits tempRawBuffer into parts using that declared boundary.
        String type = "multipart/report; report-type=disposition-notification; boundary=\"--------=_BOUNDARY\"";

        ByteArrayDataSource ds = new ByteArrayDataSource(tempRawBuffer, type);
        mimeMultipart = new MimeMultipart(ds);

        return mimeMultipart;
    }
}
