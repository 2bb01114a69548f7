/*
 * Reads the peer's reply after an AS2 send over an IOHandler connection and records the outcome on
 * the transaction. receive de-envelopes the reply, then branches. A reply to an MDN just marks the
 * MDN delivered. A reply to data is signature-checked and evaluated as an MDN (disposition, MIC,
 * storage) or as a plain acknowledgement, then passed through the retry, forwarding and async-wait
 * rules. Any exception sets the error state through handleError and is rethrown, and the
 * connection is closed in every case.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReportSaver;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.crypt.Verifier;
import de.ei.eas2.db.MdnMessages;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.stats.IncidentStatus;
import de.ei.eas2.stats.PartnerStatusManager;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.io.IOException;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class AS2AckReceiver extends AckReceiver {
    /**
     * Read once per class. When true, each flag keeps a failed transaction open for retry: the
     * first for MDN errors, the second for reply I/O errors.
     */
    private static final PropertyStore.BooleanProperty errHandlingReplyMdnRetry = PropertyReader.isErrHandlingReplyMdnRetry();
    private static final PropertyStore.BooleanProperty errHandlingReplyHttpRetry = PropertyReader.isErrHandlingReplyHttpRetry();

    private final IOHandler h;
    /**
     * Null until a reply handler records the peer's identification.
     */
    private String remoteServerIdentification = null;


    protected AS2AckReceiver(IOHandler h, SendPartner part, SendItem item) {
        super(part, item);
        this.h = h;
    }

    @Override
    public String getRemoteServerIdentification() {
        return remoteServerIdentification;
    }


    @Override
    public void receive() throws Exception {
        Transaction t = item.getTransaction();

        try {
            // Created before reading so that handleError can write the trace on a read overflow.
            ioTrace = new IOTrace(IOTrace.traceDirection.TRC_RECV);

            DeEnveloper denv = new DeEnveloper(h, t.getId(), t.getOrgDocid());
            MimeMessage ackmsg = denv.readAcknowledgement();
            ioTrace.prepareTrace(ackmsg);

            if (item instanceof SendMdnItem) {
                handleResponseToMDNTransmission(denv, t);
            } else {
                handleResponseToDataTransmission(denv, t, ackmsg);
            }
        } catch (Exception e) {
            handleError(e, t);
            // Rethrown after the transaction is marked, so the caller sees the failure too.
            throw e;
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }


    /**
     * The reply's content is not examined; the transaction and its MDN are marked delivered and
     * finished.
     */
    private void handleResponseToMDNTransmission(DeEnveloper denv, Transaction t) {
        remoteServerIdentification = denv.getRemoteServerIdentification();
        logger.info("ACK received from {} - ignoring message content, because we sent MDN.", remoteServerIdentification);

        t.setStatus(3); // DELIVERED
        t.setMdnerror(0);
        t.setMdndone(1);
        t.setInprocess(0);
        t.setDone(1);
    }

    /**
     * Sets inprocess and done first, so that doExtendedReceivedMdnErrorHandling can reopen them
     * afterwards. A sync-mode ACK throws from handleACK and skips all three lines.
     */
    private void handleResponseToDataTransmission(DeEnveloper denv, Transaction t, MimeMessage ackmsg)
            throws MessagingException, IOException {
        Partner p = part.getPartner();
        MimeMessage msg = getMessageContent(ackmsg, t, p);

        if (msg.isMimeType("multipart/report")) { // message is MDN
            handleMDN(denv, t, msg, p);
        } else { // message is ordinary ACK
            handleACK(denv, t, p);
        }

        t.setInprocess(0);
        t.setDone(1);
        doExtendedReceivedMdnErrorHandling(p, t);
    }


    private MimeMessage getMessageContent(MimeMessage message, Transaction t, Partner p) throws MessagingException {
        if (message.isMimeType("multipart/signed")) {
            logger.info("received signed MDN - verifying");
            return retrieveAndVerifySignedMDN(message, t, p);
        } else {
            logger.info("received ACK or sync MDN");
            return message;
        }
    }

    /**
     * A failed verification does not abort. The error and description are set and the still-signed
     * message is returned. Since that is multipart/signed rather than multipart/report, it is then
     * handled as a plain ACK.
     */
    private MimeMessage retrieveAndVerifySignedMDN(MimeMessage signedMDN, Transaction t, Partner p) {
        Verifier v = new Verifier(p);
        try {
            v.setMsg(signedMDN);
            return v.verify();
        } catch (Exception e) {
            logger.error("verification failed - ignoring MDN content");
            t.setError(1);
            t.setDescr("LOCAL: signature verification failed - " + e.getMessage());
            return signedMDN;
        }
    }

    /**
     * The disposition is evaluated before the MIC. Because checkMic leaves an existing error
     * alone, a failed disposition keeps its remote text. Status 3 is set even when an error was
     * recorded.
     */
    private void handleMDN(DeEnveloper denv, Transaction t, MimeMessage mdn, Partner p) {
        remoteServerIdentification = denv.getRemoteServerIdentification();
        logger.info("MDN received from {}.", remoteServerIdentification);

        scanMDN(denv, mdn);
        evaluateDisposition(denv, t);
        checkMic(denv, t);
        storeMDN(mdn, t, p);

        t.setStatus(3); // DELIVERED
    }

    /**
     * Each binary body part goes to scanMdn in order before the disposition and MIC headers are
     * read from the de-enveloper.
     */
    private void scanMDN(DeEnveloper denv, MimeMessage mdn) {
        ArrayList<MimeHelper.BinaryMailBodyPart> mdnParts = MimeHelper.convMime2BinParts(mdn);
        for (MimeHelper.BinaryMailBodyPart mdnPart : mdnParts) {
            denv.scanMdn(mdnPart.getContent());
        }
    }

    private void evaluateDisposition(DeEnveloper denv, Transaction t) {
        String disposition = denv.getHeaderValue("mdn_disposition");
        DeEnveloper.MdnDisposition mdnDisposition = DeEnveloper.parseDisposition(disposition);

        // A failed disposition marks an error. A processed-with-warning disposition keeps success
        // but records the remote text. Other types change nothing.
        if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
            t.setError(1);
            t.setDescr("REMOTE: " + mdnDisposition.text);
        }

        if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.processedWarning) {
            t.setDescr("REMOTE: " + mdnDisposition.text);
        }
    }

    private void checkMic(DeEnveloper denv, Transaction t) {
        String receivedMic = denv.getHeaderValue("mdn_received-content-mic");
        // No received-content-mic header means there is nothing to compare, so no MIC error can
        // arise.
        if (receivedMic == null) {
            return;
        }

        DeEnveloper.MICSpec mdnMic = DeEnveloper.getMicFromRCM(receivedMic);
        logger.debug("received MIC: {}", mdnMic.getMic());
        String micAlg = DeEnveloper.getMicAlgFromSpec(mdnMic);
        logger.debug("MIC algorithm: {}", micAlg);
        logger.debug("generated MIC: {}", t.getMic());
        logger.debug("MIC algorithm: {}", t.getMicalg());

        // On a mismatch, the description reports an algorithm mismatch when the algorithms differ,
        // and a value mismatch otherwise. An error already set keeps its description.
        if (!t.getMic().equals(mdnMic.getMic())) {
            logger.error("** MIC DOES NOT MATCH **");
            if (t.getError() != 1) {
                t.setError(1);

                if (!t.getMicalg().equals(micAlg)) {
                    t.setDescr("LOCAL: MIC ALGORITHM MISMATCH DETECTED");
                } else {
                    t.setDescr("LOCAL: MIC MISMATCH DETECTED");
                }
            }

        } else {
            logger.info("** MIC OK **");
        }
    }

    private void storeMDN(MimeMessage mdn, Transaction t, Partner p) {
        if (PropertyReader.isInterfaceMdnWriteRes()) {
            ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
            atts.setPartner(p);
            atts.setTransaction(t);
            ReportSaver rs = new ReportSaver(atts);
            rs.saveDataToFileSystem(mdn);
        }

        // Values 0 and 1 skip storage in the MDN table.
        if (t.getRequestdr() > 1) { // store content if MDN was explicitly requested
            MdnMessages.storeMdnMessage(t.getId(), mdn);
        }
    }


    private void handleACK(DeEnveloper denv, Transaction t, Partner p) throws IOException {
        remoteServerIdentification = denv.getRemoteServerIdentification();
        logger.info("ACK received from {}.", remoteServerIdentification);
        t.setStatus(2); // SENT - we still have to wait for MDN in the async case

        // A plain ACK where a synchronous MDN was configured fails. The IOException reaches
        // handleError, which marks the transaction as an error and, being an IOException, applies
        // the HTTP retry rule.
        if (p.getAckmode() == Partner.ACK_SYNC) {
            throw new IOException("LOCAL: expected SYNC MDN - got HTTP OK");
        }
    }


    /**
     * Runs after done was set to 1. With an error and the retry flag on, the transaction stays
     * open and the method returns before operator mail and the async check. With the flag off, a
     * forward target reopens the transaction with retries set to -1, and operator mail is sent
     * either way.
     */
    private void doExtendedReceivedMdnErrorHandling(Partner p, Transaction t) {
        if (t.getDirectTransfer() != 0) {
            logger.warn("direct transfer - retries and forwarding suppressed");
            return;
        }

        if (t.getError() != 0) {
            logger.debug("checking '{}' - default: retries are off", errHandlingReplyMdnRetry.getProperty());
            if (errHandlingReplyMdnRetry.isTrue()) {
                logger.warn("retry forced by property setting '{} = 1'", errHandlingReplyMdnRetry.getProperty());
                // keep the transaction open
                t.setDone(0);
                return;
            } else {
                if (t.getForward() != null) {
                    // reopen the transaction for forwarding
                    t.setDone(0);
                    t.setRetries(-1);
                }
            }
            sendOperatorMail(p, t);
        }

        // wait for a while for asynchronous MDN
        if (p.getAckmode() == Partner.ACK_ASYN) {
            logger.debug("expecting ASYNC MDN - leaving transaction open");
            t.setDone(0);
            t.setInprocess(1);

            t.setDescr("LOCAL: waiting for asynchronous MDN");
        }
    }

    private void sendOperatorMail(Partner p, Transaction t) {
        logger.warn("                 - sending operator mail");
        OperatorMailCreator.createTransactionErrorOperatorMail(p, t);

        // Every error is recorded in the partner status; the incident mail goes out only when this
        // error starts a new incident.
        IncidentStatus is = PartnerStatusManager.recordTransactionError(t);
        if (is.isNewIncident()) {
            OperatorMailCreator.createPartnerIncidentOperatorMail(p, is.getPartnerStatus(), t);
        }
    }


    /**
     * An MDN send fails the MDN fields with status 11, and a data send fails the transaction with
     * status 0. Both clear inprocess.
     */
    private void handleError(Exception e, Transaction t) {
        logger.error("acknowledgement receipt or processing failed", e);
        // Only a read overflow carries the buffers needed to write the IO trace.
        if (e instanceof IOHandler.ReadOverflowException roex) {
            writeIOTrace(roex);
            logger.error("HTTP overflow error - please analyze IO trace");
        }

        if (item instanceof SendMdnItem) {
            t.setInprocess(0);
            t.setMdnerror(1);
            t.setMdndone(1); // Error card - no further retries
            t.setStatus(11); // MDN_FAILED
        } else {
            t.setInprocess(0);
            t.setDone(1); // Error card - no further retries
            t.setError(1);
            t.setStatus(0); // ERROR
        }
        // Falls back to toString when there is no message. Tabs and newlines become visible
        // markers and carriage returns are dropped, so "a\r\nb" becomes "a<br>b".
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        t.setDescr(message
                .replace("\t", "<tab>")
                .replace("\n", "<br>")
                .replace("\r", "")
        );
        // Runs last so it can reopen what the lines above closed.
        doExtendedReplyErrorHandling(t, e);
    }

    private void writeIOTrace(IOHandler.ReadOverflowException roex) {
        Partner p = part.getPartner();
        ioTrace.prepareTrace(roex.getBuffer1(), roex.getBuffer2());
        ioTrace.setErrorState(true);
        ioTrace.attachPartner(p);
        ioTrace.writeTraceToFile();
    }


    /**
     * Direct transfers are never reopened, and only I/O failures are considered for retry or
     * forwarding.
     */
    private void doExtendedReplyErrorHandling(Transaction t, Exception e) {
        if (t.getDirectTransfer() != 0) {
            logger.warn("direct transfer - retries and forwarding suppressed");
            return;
        }

        if (e instanceof IOException) {
            handleIOException(t);
        }
    }

    private void handleIOException(Transaction t) {
        logger.debug("checking '{}' - default: retries are off", errHandlingReplyHttpRetry.getProperty());
        if (errHandlingReplyHttpRetry.isTrue()) {
            logger.warn("retry forced by property setting '{} = 1'", errHandlingReplyHttpRetry.getProperty());
            // keep the transaction open
            reopenTransaction(t);
        } else {
            if (t.getForward() != null) {
                // reopen the transaction for forwarding
                reopenTransaction(t);
                t.setRetries(-1);
            }
        }
    }

    /**
     * Status 11 is the MDN-failure status set by handleError, so the MDN flag is reopened in that
     * case instead of done.
     */
    private static void reopenTransaction(Transaction t) {
        if (t.getStatus() == 11) {
            t.setMdndone(0);
        } else {
            t.setDone(0);
        }
    }

}
