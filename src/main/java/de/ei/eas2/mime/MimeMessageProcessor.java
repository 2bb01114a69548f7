/*
 * Handles one received mail message. It takes the sender from the first From address, then picks
 * the partner and AS2-To from the To and then the Cc recipients, and decodes the MIME content. A
 * report (MDN) updates the transaction it refers to. A message from a partner whose reception is
 * fully stopped is dropped along with its trace. Any other message becomes a new received
 * transaction that is saved, traced and acknowledged. process() fills the partner, address,
 * error-state and core-id fields before calling the private helpers, which read them, so the
 * helpers rely on that order.
 */
package de.ei.eas2.mime;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.OutgoingMdnCreator;
import de.ei.eas2.common.fileio.ReceivedSmtpMessageAttributes;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.stats.PartnerStatusManager;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.receiver.MimeDecoder;
import de.ei.eas2.threads.receiver.ReceivedFileRecorder;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one message and keeps the resolved partner, addresses, error state and
 * core message id in fields between helper calls.
 */
public class MimeMessageProcessor {

    private static final Logger logger = LoggerFactory.getLogger(MimeMessageProcessor.class);

    private final Database db;
    /**
     * Passed to every partner lookup by address, together with AS2-To and AS2-From.
     */
    private final boolean allowWorldWildcard;
    /**
     * Id of the server row for this host; it is stored with new transactions and passed to the
     * message saver.
     */
    private final Long serverId;

    private final MimeMessage msg;
    private Partner partner;
    private String as2from;
    private String as2to;
    /**
     * Starts empty and is replaced by the decoder's error state after decoding; it then decides
     * whether files are saved, whether the trace is flagged and what the MDN reports.
     */
    private ErrorState errorState;
    /**
     * Core form of the Message-ID, set in process() and later used for the new transaction and for
     * the placeholder transaction made when an MDN matches nothing.
     */
    private String coreMsgId;
    private final ReceivedFileRecorder recorder;


    public MimeMessageProcessor(MimeMessage msg) {
        this.msg = msg;
        this.db = new Database();
        this.allowWorldWildcard = PropertyReader.isSmtpRecvEnableWorldWildcard();
        this.errorState = new ErrorState();
        this.recorder = new ReceivedFileRecorder(db);
        // The server row is created or fetched by the license manager's IP address and HTTP port;
        // a row without an id makes the constructor throw IllegalArgumentException.
        As2Server as2Server = db.createOrGetServer(eas2s.getLicenseManager().getMyIPAddress(),
                eas2s.getLicenseManager().getMyPortNoHttp());
        this.serverId = as2Server.getId().orElseThrow(() ->
                new IllegalArgumentException("Id is required"));
    }

    public void process() throws MessagingException {
        IOTrace ioTrace = new IOTrace(IOTrace.traceDirection.TRC_RECV);
        ioTrace.prepareTrace(msg);
        DeEnveloper deEnveloper=new DeEnveloper();
        boolean isReport = false;
        
        as2from = getFromAddress();
        as2to = null;

        partner = null;

        // find partner and as2to
        ArrayList<String> toAddresses = getToAddresses();
        // To addresses are tried before Cc, and the lookup stops changing as2to once a partner is
        // found. For To [a, b] and Cc [c], where only b matches, as2to is b and c is never tried.
        // If nothing matches, as2to ends as c, the last address tried, and partner stays null.
        findPartnerAndAs2To(toAddresses);

        ArrayList<String> ccAddresses = getCcAddresses();
        findPartnerAndAs2To(ccAddresses);

        // JavaMail's getReplyTo falls back to the From addresses when the message has no Reply-To
        // header.
        ArrayList<String> replyToAddresses = getReplyToAddresses();

        logger.info("AS2-From: {}", as2from);
        logger.info("AS2-To: {}", as2to);

        ioTrace.attachPartner(partner);

        // The shared error state is passed in so the partner check can record its outcome there
        // before decoding.
        ReceivedFileRecorder.checkPartnerFoundAndEnabled(partner, errorState);

        String msgid = getMessageId();
        String subject = getSubject();

        coreMsgId = Helper.getCoreId(msgid);

        // Only the presence of the Disposition-Notification-To header counts; its value is never
        // read.
        boolean notification = msg.getHeader("disposition-notification-to", null) != null;

        MimeDecoder mimeDecoder = new MimeDecoder(this.partner);
        // The decoder starts from the current error state, and its state replaces the field
        // afterwards, so every later step sees the state as the decoder left it.
        mimeDecoder.setCurrentErrorState(errorState);
        mimeDecoder.decodeData(this.msg);
        MimeMessage decodedMessage = mimeDecoder.getResult();
        errorState = mimeDecoder.getErrorState();
     
        // MDN parsing failures are swallowed.
        isReport = ReceivedFileRecorder.scanReport(deEnveloper, decodedMessage, "received MDN for mail");
        
        logger.info("received mail message (size: {} bytes, Message-ID: {})", mimeDecoder.getFileSize(), coreMsgId);

        // prepare common file/db attributes
        ReceivedSmtpMessageAttributes atts = new ReceivedSmtpMessageAttributes();
        atts.setSignCertSerialNumber(mimeDecoder.getVerifiedCertSerialNumber());
        atts.setSignCertAlias(mimeDecoder.getVerifiedCertKeyAlias());
        atts.setToAddresses(toAddresses);
        atts.setCcAddresses(ccAddresses);
        atts.setReplyToAddresses(replyToAddresses);
        atts.setSendMDN(notification);
        atts.setPartner(partner);

        // handle incoming file/mdn        
        if (isReport) {
            try {              
              updateTransaction(deEnveloper, decodedMessage,atts);
              // The trace is flagged as failed only for errors other than the partner-disabled
              // error.
              ioTrace.setErrorState(errorState.hasError() && !errorState.isPartnerDisabledErr());
              ioTrace.writeTraceToFile();
            } finally {
              Logging.resetTransactionParameter();
            }
        } else if (atts.getPartner() != null && atts.getPartner().isReceiveDisabled()
                && partner.getStopReceiving() == 1) {
            logger.warn("Message reception is completely disabled for the partner. "
                    + "The received message (Message-ID: {}) is discarded.", this.coreMsgId);
            ioTrace.disposeTrace();
        } else {
            try {
              // The order is fixed: the transaction is stored and the files are saved, then the
              // trace is written, then the acknowledgement decides the done flag, and last the
              // transfer is counted for the partner.
              Transaction t = createTransaction(ioTrace,subject,
                    mimeDecoder, decodedMessage,atts);
              ioTrace.setErrorState(errorState.hasError() && !errorState.isPartnerDisabledErr());
              ioTrace.writeTraceToFile();
              createAcknowledgement(notification, t);
              PartnerStatusManager.recordIncomingTransfer(t, as2from, null);
            } finally {
              // The logging transaction parameter is reset even when a step above throws.
              Logging.resetTransactionParameter();
            }
        }
    }

    /**
     * Finishes a new received transaction. It always clears the in-process flag, and leaves the
     * transaction open (done 0) while a receipt is still to be sent. An IOException during MDN
     * creation marks the transaction as failed, and the transaction is written in both outcomes.
     */
    private void createAcknowledgement(boolean notification, Transaction t) {
        try {
            t.setInprocess(0);

            boolean sendSmtpReceipt = isSendSmtpReceipt(notification);

            // transaction stays open while a receipt is still to be sent
            t.setDone(sendSmtpReceipt ? 0 : 1);

            // When the MDN is postponed until command execution, no file is created here but the
            // transaction still stays open with done 0.
            if (sendSmtpReceipt && !Helper.postponeAsyncMdnUntilCommandExecution(partner)) {
                // create the MDN file now unless it is postponed until command execution
                OutgoingMdnCreator omc = new OutgoingMdnCreator(t);
                String receiptText = partner == null ? null : partner.getReceiptText();
                omc.createMdnFile(errorState, receiptText);
            }

            logger.info("received message - {}", sendSmtpReceipt
                    ? "MDN will be sent later" : "MDN will not be sent");

            // write updated transaction
            this.db.updateTransaction(t);
        } catch (IOException e) {
            // The stack trace is printed only when debug logging is on; the error line is logged
            // either way.
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error("problems during MDN generation");
            t.setError(1);
            this.db.updateTransaction(t);
        }
    }

    /**
     * Decides if SMTP receipt should be send to the partner.
     *
     * @param notification true, if the message requested a disposition notification
     *
     * @return true, if smtp receipt should be send
     */
    private boolean isSendSmtpReceipt(boolean notification) {
        // Without a partner the global bounce setting decides. With a partner, RM_ALLWS always
        // sends, RM_ONREQ sends only when the header asked for it, and any other mode never sends.
        // For RM_ONREQ without the header the result is false, so the transaction is closed at
        // once.
        if (this.partner == null) {
            return PropertyReader.isMailNonDeliveryBounce();
        } else if (this.partner.getReceiptMode() == Partner.RM_ALLWS) {
            return true;
        } else if (this.partner.getReceiptMode() == Partner.RM_ONREQ) {
            return notification;
        }

        return false;
    }

    private Transaction createTransaction(IOTrace ioTrace,String subject, MimeDecoder mimeDecoder,
            MimeMessage decodedMessage, ReceivedSmtpMessageAttributes atts) {
        Transaction t;

        // The global transaction lock covers writing the preliminary transaction, saving the files
        // and updating the transaction, so this whole sequence never interleaves with another
        // holder of the lock.
        synchronized (Transaction.getGlobalTransactionLock()) {

            // write preliminary transaction
            t = ReceivedFileRecorder.writeReceivedTransaction(this.db, newTransaction(subject, mimeDecoder),
                    coreMsgId, errorState, serverId);

            atts.setTransaction(t);

            // do save
            if (!errorState.hasError() || errorState.isPartnerErr()) {
                MessageSaver.FileInfo[] usedFileNames = saveMessage(ioTrace,decodedMessage, atts);
                recorder.recordSavedFiles(t, atts.getPartner(), usedFileNames);

                // generate file delivered event
                TTEvent event = TTEventFactory.createFileDeliveredEvent(
                        t, this.partner, usedFileNames);
                // The delivered event is queued before the second database update, with the saved
                // file names attached.
                TTHandler.queueEvent(event);

                // update (again) transaction
                this.db.updateTransaction(t);
            }
        }

        // Reception is reported after the lock is released, and also when nothing was saved.
        ReceivedFileRecorder.reportReceived(t, this.partner, errorState);
        return t;
    }

    private MessageSaver.FileInfo[] saveMessage(IOTrace ioTrace, MimeMessage decodedMessage, ReceivedSmtpMessageAttributes atts) {
        MessageSaver ms = new MessageSaver(atts, Optional.ofNullable(serverId));

        ms.saveDataToFileSystem(decodedMessage,Optional.of(ioTrace));
        return ms.getUsedFileNames();
    }

    /**
     * Resolves the partner and AS2-To from the given addresses, unless a partner is already known.
     * @param toAddresses candidate recipient addresses
     */
    private void findPartnerAndAs2To(ArrayList<String> toAddresses) {
        // Once a partner is set, later addresses are skipped, so a call with Cc addresses changes
        // nothing if the To addresses already found a partner.
        for (String address : toAddresses) {
            if (partner == null) {
                as2to = address;
                partner = this.db.getPartner(as2to, as2from, allowWorldWildcard);
            }
        }
    }

    private ArrayList<String> getReplyToAddresses() throws MessagingException {
        ArrayList<String> replyToAddresses = new ArrayList<>();
        Address[] r2s = msg.getReplyTo();
        if (r2s != null) {
            for (Address a : r2s) {
                // Each address is cast to InternetAddress and only the bare address is kept, so
                // display names are dropped.
                InternetAddress recipient = (InternetAddress) a;
                replyToAddresses.add(recipient.getAddress());
            }
        }
        return replyToAddresses;
    }

    private ArrayList<String> getCcAddresses() throws MessagingException {
        ArrayList<String> ccAddresses = new ArrayList<>();
        Address[] ccs = msg.getRecipients(Message.RecipientType.CC);
        if (ccs != null) {
            for (Address a : ccs) {
                InternetAddress recipient = (InternetAddress) a;
                ccAddresses.add(recipient.getAddress());
            }
        }
        return ccAddresses;
    }

    private ArrayList<String> getToAddresses() throws MessagingException {
        ArrayList<String> toAddresses = new ArrayList<>();
        Address[] tos = msg.getRecipients(Message.RecipientType.TO);
        if (tos != null) {
            for (Address a : tos) {
                InternetAddress recipient = (InternetAddress) a;
                toAddresses.add(recipient.getAddress());
            }
        }
        return toAddresses;
    }

    private String getFromAddress() throws MessagingException {
        // Only the first From address is used as AS2-From.
        InternetAddress ia = (InternetAddress) msg.getFrom()[0];
        return ia.getAddress();
    }

    private String getMessageId() throws MessagingException {
        String msgid = msg.getHeader("message-id", null);

        // missing MSG ID -> generate a new one
        if (msgid == null) {
            // A generated id is wrapped in angle brackets like a real Message-ID header; the
            // sequence number keeps two ids from the same timestamp apart.
            msgid = "<MAIL-" + Helper.genTimeStamp()
                    + "-" + SequenceNumber.getNext() + ">";
        }
        return msgid;
    }

    private String getSubject() throws MessagingException {
        // The raw header may be null and is passed to the decoder unchanged.
        return ReceivedFileRecorder.decodeSubject(msg.getHeader("subject", null));
    }
    
    /**
     * Create and initialize a new Transaction object.
     *
     * @param subject Subject of the received message
     * @param mimeDecoder Mime decoder
     * @return New Transaction object
     */
    private Transaction newTransaction(String subject, MimeDecoder mimeDecoder) {
        return ReceivedFileRecorder.newReceivedTransaction(1, coreMsgId, mimeDecoder.getFileSize(), subject,
                as2to, as2from, this.partner, serverId);
    }    
    
    private Transaction updateTransaction(DeEnveloper deEnveloper,
            MimeMessage decodedMessage, ReceivedSmtpMessageAttributes atts) {

        // The original message id is taken first and the MDN's own Message-ID second. If both are
        // missing, a random UUID is used so the lookup below still runs with a non-null key.
        String origmsgid = deEnveloper.getHeaderValue("mdn_original-message-id");
        if (origmsgid == null) {
            // fall back to the Message-ID of the MDN
            origmsgid =deEnveloper.getHeaderValue("mdn_message-id");
        }

        String coreOrigMsgId = UUID.randomUUID().toString();
        if (origmsgid != null) {
            coreOrigMsgId = Helper.getCoreId(origmsgid);
        }

        logger.info("MDN for MSGID: {}", coreOrigMsgId);

        String disposition = deEnveloper.getHeaderValue("mdn_disposition");
        DeEnveloper.MdnDisposition mdnDisposition = DeEnveloper.parseDisposition(disposition);
        
        String smtpReceiptAction = deEnveloper.getHeaderValue("mdn_action");
        String smtpReceiptStatus = deEnveloper.getHeaderValue("mdn_status");
        String smtpReceiptDiag = deEnveloper.getHeaderValue("mdn_diagnostic-code");
        logger.debug("SMTP receipt action: {}", smtpReceiptAction);
        logger.debug("SMTP receipt status: {}", smtpReceiptStatus);
        logger.debug("SMTP receipt diag: {}", smtpReceiptDiag);
        // A delivery-status report with action "failed" overrides the parsed disposition. With no
        // diagnostic code and status 5.1.1, for example, the type becomes failed and the text
        // becomes "5.1.1".
        if (smtpReceiptAction != null && smtpReceiptAction.equalsIgnoreCase("failed")) {
            mdnDisposition.type = DeEnveloper.MdnDisposition.DispositionType.failed;
            mdnDisposition.text = smtpReceiptDiag;
            if (mdnDisposition.text == null) {
              mdnDisposition.text = smtpReceiptStatus;
            }
        } 

        // update transaction
        Transaction t = this.db.getTransactionFromMsgId(coreOrigMsgId, "S");

        // For a found transaction, the MDN event and the partner transfer are recorded whether it
        // was closed or not.
        if (t != null) {
            Logging.setTransactionParameter(t);
            // A failed report on a closed transaction only adds the error flag and an "ASYNC
            // REMOTE:" description and mails the operator; any other report on it is just logged.
            if (t.getStatus() == 3) {
                // MDN received for an already closed transaction:
                // the status is kept, only an error description is added
                if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
                    t.setError(1);
                    t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
                    this.db.updateTransaction(t);
                    logger.warn("Received report for already closed transaction - sending operator mail");
                    OperatorMailCreator.createMdnErrorOperatorMail(atts.getPartner(), t);
                } else {
                    logger.debug("Receive report for already closed transaction.");
                }
            } else {
                updateTransactionFromMdn(decodedMessage, atts, mdnDisposition, t);
            }

            // generate MDN receive event
            TTEvent event = TTEventFactory.createMdnRcvEvent(
                    t, this.partner, disposition, origmsgid);
            TTHandler.queueEvent(event);

            PartnerStatusManager.recordIncomingTransfer(t, as2from, null);

        } else {
            // strange - we have not sent this msg id yet
            logger.warn("** STRANGE! - RECEIVED MSG ID UNKNOWN **");
            // The placeholder transaction is attached to the attributes but never written to the
            // database here.
            t = new Transaction();
            t.setMyid(as2to);
            t.setHisid(as2from);
            t.setMsgid(this.coreMsgId);
            atts.setTransaction(t);
        }
        
        return t;
    }

    private void updateTransactionFromMdn(MimeMessage decodedMessage,
            ReceivedSmtpMessageAttributes atts, DeEnveloper.MdnDisposition mdnDisposition, Transaction t) {
        // When no partner was found by address, the partner is loaded from the transaction's
        // partner id and stored in the attributes before the transaction is closed.
        if (partner == null) {
            partner = this.db.getPartner(t.getPid());
            atts.setPartner(partner);
        }

        // The closing callback does nothing here.
        ReceivedFileRecorder.closeSentTransaction(this.db, partner, atts, decodedMessage, mdnDisposition, t, tr -> { });
    }
}
