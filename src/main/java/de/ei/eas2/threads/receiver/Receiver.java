package de.ei.eas2.threads.receiver;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.Enveloper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RepetitionCalculator;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.common.fileio.CertificateSaver;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.OutgoingMdnCreator;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.crypt.encoder.Mimer;
import de.ei.eas2.crypt.encoder.MimerForMdn;
import de.ei.eas2.crypt.encoder.Signer;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.stats.PartnerStatusManager;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one AS2 message (or an HTTP upload, or an asynchronous MDN) from an HTTP(S) connection,
 * decodes and stores it and answers with a synchronous MDN or a plain HTTP acknowledgement; an
 * asynchronous MDN is handed to the sender as an MDN file. The number of parallel receivers is
 * limited by limit.incoming.as2.
 */
public class Receiver extends Eas2Thread {

    private static final Logger logger = LoggerFactory.getLogger(Receiver.class);

    private final IOHandler h;
    /**
     * Counts receiver threads for naming only: RCVH-1, RCVH-2 and so on.
     */
    private static int currentNumber = 0;

    private static int maxActiveAllowed;
    private static boolean maxActiveReached = false;
    private static final Object lock = new Object();

    /**
     * The active count and its peak change only under lock.
     */
    private static int currentlyActive = 0;
    private static int maxThreadsActivatedInParallel = 0;

    static {
        try {
            // A missing or non-numeric limit means no limit.
            maxActiveAllowed = Integer.parseInt(PropertyReader.getLimitIncomingAs2());
        }
        catch (NumberFormatException e) {
            maxActiveAllowed = Integer.MAX_VALUE;
        }
    }

    private static RepetitionCalculator mailRepetition;
    static {
        try {
            // Without a valid repeat setting, no operator mail is sent when the limit is reached.
            int mailRepeat = Integer.parseInt(PropertyReader.getLimitReachedMailRepeat());
            mailRepetition = new RepetitionCalculator(mailRepeat);
        }
        catch (NumberFormatException e) {
            mailRepetition = null;
        }
    }

    // per connection
    private DeEnveloper deEnveloper;
    private IOTrace ioTrace;
    private Database db;
    private Long serverId;
    private ReceivedFileRecorder recorder;
    private Partner partner;
    private String as2from;
    private String as2to;
    private String msgid;
    private String coreMsgId;
    private ErrorState errorState = new ErrorState();
    /**
     * Set as soon as an HTTP answer has been written, so an error afterwards does not answer a
     * second time.
     */
    private boolean answered = false;

    // MDN request of the received message
    private boolean mdnRequested = false;
    private boolean signedMdnRequested = false;
    private DeEnveloper.MICSpec micRequest = null;
    private DeEnveloper.UrlSpec asyncMdnUrl = null;


    public Receiver(IOHandler h) {
        this.h = h;
    }

    @Override
    protected String getThreadName() {
        // Each call gives the next name, so the third receiver thread is named RCVH-3.
        currentNumber++;
        return "RCVH-"+currentNumber;
    }

    @Override
    protected boolean register() {
        synchronized (lock) {
            currentlyActive++;
            // The flag is set once the count reaches the limit; with limit 5, the fifth active
            // receiver sets it.
            if (currentlyActive >= maxActiveAllowed) {
                maxActiveReached = true;
            }
            if (currentlyActive > maxThreadsActivatedInParallel) {
                maxThreadsActivatedInParallel = currentlyActive;
            }
        }
        return super.register();
    }

    @Override
    protected void unregister() {
        synchronized (lock) {
            currentlyActive--;
            // The flag clears as soon as one receiver ends below the limit, for example when the
            // count drops from 5 to 4 with limit 5.
            if (currentlyActive < maxActiveAllowed) {
                maxActiveReached = false;
            }
        }
        super.unregister();
    }

    public static boolean isMaxActiveReached() {
        // Each query while the limit is reached may send an operator mail, according to how often
        // the repetition calculator allows one.
        if (maxActiveReached) {

            if (mailRepetition != null && mailRepetition.repeat()) {
                OperatorMailCreator.createReceiveTransferThreadLimitOperatorMail("AS2");
            }

            // Returns true as long as the flag is set, whether or not a mail was sent.
            return true;
        }
        else {
            return false;
        }
    }

    public static void logMaxReceiversActivatedInParallel() {
        logger.info("max parallel HTTP receive threads: {}", maxThreadsActivatedInParallel);
        // Resets the peak so each log call reports the peak since the previous call.
        maxThreadsActivatedInParallel = 0;
    }

    @Override
    public void run() {

        // When registration is refused, the thread returns without reading the connection.
        boolean ok = register();
        if (!ok) {
            return;
        }

        logger.info("### START HTTP RECEIVER THREAD ###");
        try {
            // A GET and an oversized request come back as NoSuchMethodException and
            // ReadOverflowException, and each gets a service-unavailable answer below.
            deEnveloper = new DeEnveloper(h);
            MimeMessage mesg = deEnveloper.readMessage();
            processMessage(mesg);
        }
        catch (NoSuchMethodException e) {
            // HTTP GET on the AS2 port without a health check port
            logger.warn("{} (from {})", e.getMessage(), h.getRemoteAddress());
            answerServiceUnavailable(e.getMessage());
        }
        catch (IOHandler.ReadOverflowException e) {
            logger.error("HTTP overflow error - please analyze IO trace");
            writeOverflowTrace(e);
            answerServiceUnavailable("HTTP overflow error");
        }
        catch (Exception e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }

            logger.error(Helper.getMessageOrName(e));
            answerServiceUnavailable(Helper.getMessageOrName(e));
            // the trace of a message that could not be processed is kept for analysis
            if (ioTrace != null) {
                ioTrace.setErrorState(true);
                ioTrace.writeTraceToFile();
            }
        }
        finally {
            // The connection is always closed and the thread unregistered, even after an
            // exception.
            h.close();
            logger.info("### END HTTP RECEIVER THREAD ###");
            unregister();
        }
    }


    private void processMessage(MimeMessage mesg) throws MessagingException, IOException {

        // A fresh database handle for each connection.
        db = new Database();
        As2Server as2Server = db.createOrGetServer(eas2s.getLicenseManager().getMyIPAddress(),
                eas2s.getLicenseManager().getMyPortNoHttp());
        // Without a stored server id nothing is processed; run answers the exception as service
        // unavailable.
        serverId = as2Server.getId().orElseThrow(() ->
                new IllegalArgumentException("Id is required"));
        recorder = new ReceivedFileRecorder(db);

        // The trace is prepared before decoding, so an exception later in processing can still
        // write it as erroneous in run.
        ioTrace = new IOTrace(IOTrace.traceDirection.TRC_RECV);
        ioTrace.prepareTrace(mesg);

        boolean httpUpload = deEnveloper.isHttpUpload();

        // Quotes around the AS2 ids are removed before the partner lookup; either id may be null.
        as2from = Helper.removeDoubleQuotes(deEnveloper.getHeaderValue("as2-from"));
        as2to = Helper.removeDoubleQuotes(deEnveloper.getHeaderValue("as2-to"));

        logger.info("{} from {} ({})", httpUpload ? "HTTP upload" : "AS2 message",
                h.getRemoteAddress(), deEnveloper.getRemoteServerIdentification());
        logger.info("AS2-From: {}", as2from);
        logger.info("AS2-To: {}", as2to);

        // The lookup passes our id first and the sender's id second.
        partner = null;
        // Without both ids no lookup runs and the partner stays null, which the check below
        // records as a partner error.
        if (as2from != null && as2to != null) {
            partner = db.getPartner(as2to, as2from, false);
        }
        ioTrace.attachPartner(partner);

        // Only records the error; processing goes on, so the sender still gets an MDN or an
        // acknowledgement.
        checkIfPartnerFoundAndEnabled(httpUpload);

        // The core id is used for the duplicate check and stored with the transaction.
        msgid = getMessageId();
        coreMsgId = Helper.getCoreId(msgid);
        String subject = getSubject();

        // An HTTP upload never asks for an MDN, so all MDN flags stay false.
        if (!httpUpload) {
            readMdnRequest();
        }
        else {
            prepareHttpUpload(mesg);
        }

        MimeDecoder mimeDecoder = new MimeDecoder(partner);
        mimeDecoder.setCurrentErrorState(errorState);
        mimeDecoder.setMicRequest(micRequest);
        mimeDecoder.decodeData(mesg);
        MimeMessage decodedMessage = mimeDecoder.getResult();
        // The decoder's error state, seeded with the receiver's, replaces it.
        errorState = mimeDecoder.getErrorState();

        // An MDN posted to our URL answers a message we sent (asynchronous MDN).
        boolean isReport = !httpUpload
                && ReceivedFileRecorder.scanReport(deEnveloper, decodedMessage, "received asynchronous MDN");

        if (isReport) {
            try {
                updateTransactionFromReport(decodedMessage);
                answer(Enveloper.httpAck());
                // For an MDN, only verify and decrypt errors mark the trace as erroneous.
                ioTrace.setErrorState(errorState.isVerifyErr() || errorState.isDecryptErr());
                ioTrace.writeTraceToFile();
            } finally {
                Logging.resetTransactionParameter();
            }
            // An asynchronous MDN creates no received transaction.
            return;
        }

        logger.info("received {} (size: {} bytes, Message-ID: {})",
                mimeDecoder.haveReceivedCertificate() ? "certificate" : "message",
                mimeDecoder.getFileSize(), coreMsgId);

        // prepare common file/db attributes
        ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
        atts.setSignCertSerialNumber(mimeDecoder.getVerifiedCertSerialNumber());
        atts.setSignCertAlias(mimeDecoder.getVerifiedCertKeyAlias());
        atts.setSendMDN(isAsyncMdnRequested());
        atts.setPartner(partner);

        // With stopReceiving 1 on a receive-disabled partner the message is dropped: the trace is
        // discarded and no transaction is written, but the sender still gets its MDN or
        // acknowledgement.
        if (partner != null && partner.isReceiveDisabled() && partner.getStopReceiving() == 1) {
            logger.warn("Message reception is completely disabled for the partner. "
                    + "The received message (Message-ID: {}) is discarded.", coreMsgId);
            ioTrace.disposeTrace();
            if (isSyncMdnRequested()) {
                answer(createSyncMdn(mimeDecoder.getMessageDigest()));
            } else {
                answer(Enveloper.httpAck());
            }
            return;
        }

        try {
            Transaction t = createTransaction(subject, mimeDecoder, decodedMessage, atts, httpUpload);
            // Acknowledged only after the transaction and files are stored, so an answered message
            // is already on record.
            acknowledge(t, mimeDecoder.getMessageDigest());
            // A disabled partner alone does not mark the trace as erroneous.
            ioTrace.setErrorState(errorState.hasError() && !errorState.isPartnerDisabledErr());
            ioTrace.writeTraceToFile();
            // Partner statistics are kept only for a known partner.
            if (partner != null) {
                PartnerStatusManager.recordIncomingTransfer(t, h.getRemoteAddress(),
                        deEnveloper.getRemoteServerIdentification());
            }
        } finally {
            Logging.resetTransactionParameter();
        }
    }


    /**
     * Reads Disposition-Notification-To (an MDN is wanted), Disposition-Notification-Options
     * (signed MDN and MIC algorithm) and Receipt-Delivery-Option (return URL of an asynchronous
     * MDN).
     */
    private void readMdnRequest() {
        // Any value of Disposition-Notification-To asks for an MDN; the address itself is not
        // used.
        mdnRequested = deEnveloper.getHeaderValue("disposition-notification-to") != null;

        String dno = deEnveloper.getHeaderValue("disposition-notification-options");
        if (dno != null) {
            micRequest = DeEnveloper.getMicFromDNO(dno);
            // Looks for pkcs7-signature anywhere in the options, ignoring case.
            signedMdnRequested = dno.toLowerCase().contains("pkcs7-signature");
        }

        String rdo = deEnveloper.getHeaderValue("receipt-delivery-option");
        // The delivery option counts only with an MDN request; an unusable URL falls back to a
        // synchronous MDN.
        if (mdnRequested && rdo != null) {
            asyncMdnUrl = deEnveloper.getUrlFromRDO(rdo.trim());
            if (asyncMdnUrl == null) {
                logger.warn("unsupported receipt delivery option '{}' - answering with synchronous MDN", rdo);
            }
        }

        if (mdnRequested) {
            logger.info("{} {}MDN requested (MIC algorithm: {})", isAsyncMdnRequested() ? "asynchronous" : "synchronous",
                    signedMdnRequested ? "signed " : "", DeEnveloper.getMicAlgFromSpec(micRequest));
        }
    }

    private boolean isSyncMdnRequested() {
        // Sync and async exclude each other; without an MDN request both are false.
        return mdnRequested && asyncMdnUrl == null;
    }

    private boolean isAsyncMdnRequested() {
        return mdnRequested && asyncMdnUrl != null;
    }

    /**
     * The file name of an HTTP upload is part of the URI; it is added to the message as
     * Content-Disposition, unless the client sent one itself.
     */
    private void prepareHttpUpload(MimeMessage mesg) throws MessagingException {
        String contentDisposition = deEnveloper.getHeaderValue("content-disposition");
        // A Content-Disposition header already in the message wins over the one taken from the
        // request.
        if (contentDisposition != null && mesg.getHeader("Content-Disposition") == null) {
            mesg.setHeader("Content-Disposition", contentDisposition);
        }
    }

    private void checkIfPartnerFoundAndEnabled(boolean httpUpload) {
        // For an unknown or disabled partner the error is already recorded, and the transfer-mode
        // check is skipped, since the partner may be null.
        if (!ReceivedFileRecorder.checkPartnerFoundAndEnabled(partner, errorState)) {
            return;
        }
        if (httpUpload && partner.getPurehttp() == 0) {
            // The transfer mode must match the partner's: an upload needs a plain-HTTP partner,
            // an AS2 message a partner without it.
            logger.warn("partner not enabled for HTTP upload");
            errorState.setPartnerDisabledErr(true);
            errorState.setErrorMessage("partner not enabled for HTTP upload");
        } else if (!httpUpload && partner.getPurehttp() != 0) {
            logger.warn("partner not enabled for AS2- HTTP only");
            errorState.setPartnerDisabledErr(true);
            errorState.setErrorMessage("partner not enabled for AS2 - HTTP only");
        }
    }

    private String getMessageId() {
        String id = deEnveloper.getHeaderValue("message-id");

        // missing MSG ID (e.g. HTTP upload) -> generate a new one
        if (id == null || id.trim().isEmpty()) {
            // A generated id has the form <HTTP-timestamp-number>, built from the timestamp and
            // the next sequence number.
            id = "<HTTP-" + Helper.genTimeStamp()
                    + "-" + SequenceNumber.getNext() + ">";
        }
        // Surrounding whitespace is dropped before the core id is taken from it.
        return id.trim();
    }

    private String getSubject() {
        return ReceivedFileRecorder.decodeSubject(deEnveloper.getHeaderValue("subject"));
    }


    private Transaction createTransaction(String subject, MimeDecoder mimeDecoder,
            MimeMessage decodedMessage, ReceivedMessageAttributes atts, boolean httpUpload) {
        Transaction t;

        // Writing the preliminary transaction, resolving duplicates and saving files happen under
        // the global lock, so two copies of one message cannot both pass the duplicate check.
        synchronized (Transaction.getGlobalTransactionLock()) {

            t = ReceivedFileRecorder.writeReceivedTransaction(db, newTransaction(subject, mimeDecoder, httpUpload),
                    coreMsgId, errorState, serverId);

            atts.setTransaction(t);

            // do save
            if (!errorState.hasError() || errorState.isPartnerErr()) {
                if (mimeDecoder.haveReceivedCertificate()) {
                    CertificateSaver cs = new CertificateSaver(atts);
                    cs.saveDataToFileSystem(decodedMessage);
                } else {
                    saveMessage(t, decodedMessage, atts);
                }

                db.updateTransaction(t);
            }
        }

        // Runs outside the global lock.
        ReceivedFileRecorder.reportReceived(t, partner, errorState);
        return t;
    }

    private void saveMessage(Transaction t, MimeMessage decodedMessage, ReceivedMessageAttributes atts) {
        MessageSaver ms = new MessageSaver(atts, Optional.ofNullable(serverId));
        ms.saveDataToFileSystem(decodedMessage, Optional.of(ioTrace));
        MessageSaver.FileInfo[] usedFileNames = ms.getUsedFileNames();
        // With no content the transaction gets no file name and no TT delivery event is queued.
        if (usedFileNames == null) {
            logger.warn("received message has no content - nothing saved");
            return;
        }

        recorder.recordSavedFiles(t, atts.getPartner(), usedFileNames);
        // The content type is copied only for a single file whose type is known.
        if (usedFileNames.length == 1 && usedFileNames[0].getContType() != null) {
            t.setContType(usedFileNames[0].getContType());
        }

        TTEvent event = TTEventFactory.createFileDeliveredEvent(t, partner, usedFileNames);
        TTHandler.queueEvent(event);
    }

    private Transaction newTransaction(String subject, MimeDecoder mimeDecoder, boolean httpUpload) {
        Transaction t = ReceivedFileRecorder.newReceivedTransaction(0, coreMsgId, mimeDecoder.getFileSize(), subject,
                as2to, as2from, partner, serverId);
        t.setPureHttp(httpUpload ? 1 : 0);

        // what the MDN needs: the MIC, and for an asynchronous MDN where it goes
        t.setMic(mimeDecoder.getMessageDigest());
        t.setMicalg(DeEnveloper.getMicAlgFromSpec(micRequest));
        // A signed MDN is recorded only when an MDN was requested at all.
        t.setSignmdn(mdnRequested && signedMdnRequested ? 1 : 0);
        if (isAsyncMdnRequested()) {
            if (asyncMdnUrl.getEmail() != null) {
                // a null server sends the MDN by mail to the address kept in uri
                t.setServer(null);
                t.setUri(asyncMdnUrl.getEmail());
            } else {
                t.setServer(asyncMdnUrl.getServer());
                t.setPortno(asyncMdnUrl.getPortno());
                t.setUri(asyncMdnUrl.getUri());
                t.setMdnssl(asyncMdnUrl.isSsl() ? 1 : 0);
            }
        }

        return t;
    }


    /**
     * Answers the sender: a synchronous MDN, or HTTP 200 OK when no MDN or an asynchronous one is
     * wanted. An automatic asynchronous MDN is written as MDN file after the transaction has been
     * updated, so the sender finds it open.
     */
    private void acknowledge(Transaction t, String mic) {
        boolean syncMdn = isSyncMdnRequested();
        boolean asyncMdn = isAsyncMdnRequested();

        try {
            if (syncMdn) {
                answer(createSyncMdn(mic));
                // Status 3 with the MDN done after a synchronous MDN; status 2 after a plain
                // acknowledgement.
                t.setStatus(3);
                t.setMdndone(1);
                logger.info("received message - synchronous MDN sent");
            } else {
                answer(Enveloper.httpAck());
                t.setStatus(2);
                logger.info("received message - {}", asyncMdn ? "MDN will be sent later" : "MDN will not be sent");
            }
        } catch (IOException e) {
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            logger.error("sending acknowledgement failed ({})", Helper.getMessageOrName(e));
            // Status 8 with an error marks a failed answer, and no asynchronous MDN follows.
            t.setStatus(8);
            t.setError(1);
            if (syncMdn) {
                t.setMdnerror(1);
            }
            t.setDescr("LOCAL: acknowledgement could not be sent - " + Helper.getMessageOrName(e));
            asyncMdn = false;
        }

        // A duplicate belongs to the transaction received before, which is left as it is.
        if (!errorState.isDuplicateErr()) {
            t.setInprocess(0);
            // transaction stays open while an asynchronous MDN is still to be sent
            t.setDone(asyncMdn ? 0 : 1);
            db.updateTransaction(t);
        }

        // The MDN file is created now unless the application acknowledges itself or it is
        // postponed until command execution; errors are always acknowledged at once, as no
        // application or command gets to see such a message.
        if (asyncMdn && (errorState.hasError()
                || (isAutoAck() && !Helper.postponeAsyncMdnUntilCommandExecution(partner)))) {
            try {
                OutgoingMdnCreator omc = new OutgoingMdnCreator(t);
                // A generation failure is only logged; the transaction stays as it was written
                // above, open for an asynchronous MDN.
                omc.createMdnFile(errorState, null);
            } catch (IOException e) {
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
                logger.error("problems during MDN generation");
            }
        }
    }

    private boolean isAutoAck() {
        // An unknown partner or the connect version always counts as auto-acknowledging.
        return partner == null || PropertyReader.isConnectVersion() || partner.getAutoack() != 0;
    }

    /**
     * The MDN of an unknown relation is addressed from the AS2 ids of the message.
     */
    private Partner getMdnPartner() {
        if (partner != null) {
            return partner;
        }
        Partner p = new Partner();
        p.setMyid(as2to);
        p.setHisid(as2from);
        return p;
    }

    /**
     * Builds the complete HTTP answer holding the MDN; a signed MDN that cannot be signed is sent
     * unsigned.
     */
    private byte[] createSyncMdn(String mic) {
        Partner mdnPartner = getMdnPartner();
        // The server id is passed to the MDN only in the cluster edition.
        Optional<Long> mdnServerId = eas2s.isClusterEdition() ? Optional.ofNullable(serverId) : Optional.empty();
        Enveloper enveloper = new Enveloper(mdnServerId);
        enveloper.setPartner(mdnPartner);
        enveloper.setOrigMsgid(msgid);
        String micalg = DeEnveloper.getMicAlgFromSpec(micRequest);

        if (signedMdnRequested) {
            try {
                logger.debug("signing MDN ...");
                // Any exception while building, wrapping or signing falls through to the unsigned
                // MDN below.
                byte[] plainMdn = enveloper.createMDN(errorState, mic, micalg, true);
                Mimer mimer = new MimerForMdn();
                mimer.process(plainMdn);
                Signer signer = new Signer(mdnPartner);
                signer.process(mimer.getMimeBodyPart());
                byte[] signedMdn = signer.getRawProcessingResult();
                // The signed MDN needs its HTTP header in front; the unsigned call returns the
                // complete answer itself.
                return join(enveloper.getHttpHeaderForSignedMDN(signedMdn), signedMdn);
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
                logger.warn("MDN could not be signed ({}) - sending unsigned MDN", Helper.getMessageOrName(e));
            }
        }
        return enveloper.createMDN(errorState, mic, micalg, false);
    }

    private static byte[] join(byte[] httpheader, byte[] message) {
        // Header bytes first, then the message, so 200 and 1000 bytes give a 1200 byte buffer.
        byte[] buffer = new byte[httpheader.length + message.length];
        System.arraycopy(httpheader, 0, buffer, 0, httpheader.length);
        System.arraycopy(message, 0, buffer, httpheader.length, message.length);
        return buffer;
    }

    private void answer(byte[] response) throws IOException {
        // Set before writing, so a failed write is not followed by a service-unavailable answer.
        answered = true;
        h.writeFile(response);
    }

    /**
     * Tells the sender that the request was not processed, if no answer was sent yet. A failure
     * here is only logged, the connection is closed anyway.
     */
    private void answerServiceUnavailable(String text) {
        if (answered) {
            return;
        }
        try {
            // CR is removed and LF becomes a space, so "a\r\nb" becomes "a b".
            answer(Enveloper.httpNoService(text == null ? null : text.replace("\r", "").replace("\n", " ")));
        } catch (Exception e) {
            logger.debug("no answer sent ({})", Helper.getMessageOrName(e));
        }
    }

    private void writeOverflowTrace(IOHandler.ReadOverflowException roex) {
        IOTrace trace = new IOTrace(IOTrace.traceDirection.TRC_RECV);
        // The overflow trace is built from the two buffers of the exception, because no message
        // was read.
        trace.prepareTrace(roex.getBuffer1(), roex.getBuffer2());
        trace.setErrorState(true);
        trace.writeTraceToFile();
    }


    /**
     * Asynchronous MDN for a message we sent: closes the sent transaction found by the original
     * message id, with the disposition, the MIC check and the signature check of the MDN.
     */
    private Transaction updateTransactionFromReport(MimeMessage decodedMessage) {

        String origmsgid = deEnveloper.getHeaderValue("mdn_original-message-id");
        if (origmsgid == null) {
            // fall back to the Message-ID of the MDN
            origmsgid = deEnveloper.getHeaderValue("mdn_message-id");
        }

        // A random id makes the lookup find nothing when the MDN carries no message id at all.
        String coreOrigMsgId = UUID.randomUUID().toString();
        if (origmsgid != null) {
            coreOrigMsgId = Helper.getCoreId(origmsgid.trim());
        }

        logger.info("MDN for MSGID: {}", coreOrigMsgId);

        String disposition = deEnveloper.getHeaderValue("mdn_disposition");
        DeEnveloper.MdnDisposition mdnDisposition = DeEnveloper.parseDisposition(disposition);

        ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
        atts.setPartner(partner);

        // Only sent (S) transactions are searched.
        Transaction t = db.getTransactionFromMsgId(coreOrigMsgId, "S");

        if (t != null) {
            Logging.setTransactionParameter(t);
            // Status 3 marks a closed transaction; a late MDN only adds an error description when
            // it reports failure.
            if (t.getStatus() == 3) {
                if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
                    t.setError(1);
                    t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
                    logger.warn("Received report for already closed transaction - sending operator mail");
                    OperatorMailCreator.createMdnErrorOperatorMail(atts.getPartner(), t);
                    db.updateTransaction(t);
                } else {
                    logger.debug("Receive report for already closed transaction.");
                }
            } else {
                // Any other status is closed by this MDN now.
                updateTransactionFromMdn(decodedMessage, atts, mdnDisposition, t);
            }

            // The TT event and partner statistics follow for every known transaction, whether
            // already closed or not.
            TTEvent event = TTEventFactory.createMdnRcvEvent(t, partner, disposition, origmsgid);
            TTHandler.queueEvent(event);

            PartnerStatusManager.recordIncomingTransfer(t, h.getRemoteAddress(),
                    deEnveloper.getRemoteServerIdentification());

        } else {
            // strange - we have not sent this msg id yet
            logger.warn("** STRANGE! - RECEIVED MSG ID UNKNOWN **");
            // This placeholder is not written to the database and carries the MDN's own message
            // id.
            t = new Transaction();
            t.setMyid(as2to);
            t.setHisid(as2from);
            t.setMsgid(coreMsgId);
        }

        return t;
    }

    private void updateTransactionFromMdn(MimeMessage decodedMessage, ReceivedMessageAttributes atts,
            DeEnveloper.MdnDisposition mdnDisposition, Transaction t) {
        // An MDN whose AS2 ids match no profile still resolves the partner through the pid.
        if (partner == null) {
            partner = db.getPartner(t.getPid());
            atts.setPartner(partner);
        }

        ReceivedFileRecorder.closeSentTransaction(db, partner, atts, decodedMessage, mdnDisposition, t, tr -> {
            checkMic(tr);

            // A signature error counts only when neither the disposition nor the MIC check set an
            // error, so the first description stays.
            if (errorState.isVerifyErr() && tr.getError() == 0) {
                logger.error("verification of MDN failed");
                tr.setError(1);
                tr.setDescr("LOCAL: signature verification failed - " + errorState.getErrorMessage());
            }
        });
    }

    /**
     * Compares the MIC returned in the MDN with the one calculated when the message was sent;
     * only the first error description is kept.
     */
    private void checkMic(Transaction t) {
        String receivedMic = deEnveloper.getHeaderValue("mdn_received-content-mic");
        // Without both MICs there is nothing to compare, and no error is set.
        if (receivedMic == null || t.getMic() == null) {
            return;
        }

        DeEnveloper.MICSpec mdnMic = DeEnveloper.getMicFromRCM(receivedMic);
        String micAlg = DeEnveloper.getMicAlgFromSpec(mdnMic);
        logger.debug("received MIC: {} ({})", mdnMic.getMic().trim(), micAlg);
        logger.debug("generated MIC: {} ({})", t.getMic(), t.getMicalg());

        // The received MIC is trimmed and the stored one is not; the comparison is exact and
        // case-sensitive.
        if (!t.getMic().equals(mdnMic.getMic().trim())) {
            logger.error("** MIC DOES NOT MATCH **");
            // An error set earlier, such as a failed disposition, keeps its description.
            if (t.getError() != 1) {
                t.setError(1);
                // Different algorithm names explain the mismatch; a null stored algorithm gives
                // the plain mismatch text.
                if (t.getMicalg() != null && !t.getMicalg().equals(micAlg)) {
                    t.setDescr("LOCAL: MIC ALGORITHM MISMATCH DETECTED");
                } else {
                    t.setDescr("LOCAL: MIC MISMATCH DETECTED");
                }
            }
        } else {
            logger.info("** MIC OK **");
        }
    }
}
