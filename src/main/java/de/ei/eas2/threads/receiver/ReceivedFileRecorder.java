package de.ei.eas2.threads.receiver;

import de.ei.eas2.as2.DeEnveloper;
import de.ei.eas2.as2.MimeHelper;
import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.common.fileio.ReportSaver;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.ChecksumAware;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.MdnMessages;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.db.TransactionLock;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.rest.service.archive.ArchiveService;
import de.ei.eas2.rest.service.archive.ArchiveTransferFactory;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.item.RetryCandidate;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The steps the HTTP receiver and the mail receiver share: the partner check, the new transaction
 * and its duplicate check, checksum, archive entry and multifile rows of the saved files, the
 * operator mail and TT event of a received transaction, the decoded subject, and closing a sent
 * transaction on its MDN.
 */
public class ReceivedFileRecorder {

    private static final Logger logger = LoggerFactory.getLogger(ReceivedFileRecorder.class);
    /**
     * Read once when the class loads, so a changed property takes effect only after a restart.
     */
    private static final boolean treatDuplicateMessageAsError = PropertyReader.treatDuplicateMessageAsErrorOnReceive();

    private final Database db;
    private final ArchiveService archiveService;

    public ReceivedFileRecorder(Database db) {
        this.db = db;
        // The archive connection settings are read once for each recorder.
        this.archiveService = new ArchiveService(PropertyReader.getJacarsHost(),
                PropertyReader.getJacarsPort(),
                PropertyReader.getJacarsScheme(),
                PropertyReader.getJacarsUsername(),
                PropertyReader.getJacarsPassword(),
                PropertyReader.getJacarsTimeout());
    }

    public void archiveFile(Transaction transaction, Partner partner, MessageSaver.FileInfo fileInfo) {
        try {
            // Archiving failures are logged and never abort the receive.
            if (archiveService.archivingDisabled()) {
                logger.debug("Archiving is disabled, transaction will not be archived!");
            } else if (fileInfo.getFileSize() == 0) {
                logger.debug("File size is 0. The file '{}' will not be archived.", fileInfo.getAs2name());
            } else {
                Long archiveId = archiveService.createNewDocument(fileInfo.getPhysfile(),
                        ArchiveTransferFactory.createArchiveTransferReceivedTransaction(fileInfo, transaction, partner));
                // The id is stored as text on the file info, and the TT event is queued only after
                // the document was created.
                fileInfo.setArchiveId(String.valueOf(archiveId));
                logger.debug("Communication archive with id '{}' has been created!", archiveId);
                TTEvent event = TTEventFactory.createArchiveEvent(transaction, partner, fileInfo);
                TTHandler.queueEvent(event);
            }
        } catch (Exception e) {
            logger.warn("Error when archiving received file", e);
        }
    }

    /**
     * Used both for the transaction itself and for each multifile row.
     */
    public static void storeChecksum(ChecksumAware checksumAwareEntity, MessageSaver.FileInfo fileInfo) {
        checksumAwareEntity.setChecksumAlgorithm(fileInfo.getChecksumAlgorithm());
        checksumAwareEntity.setChecksumDigest(fileInfo.getChecksumDigest());
    }

    /**
     * The transaction must already have its id, because the rows are deleted and written under it.
     */
    public void createMultifileEntries(Transaction t, Partner partner, MessageSaver.FileInfo[] usedFileNames) {
        // Existing multifile rows are deleted first, so a re-send does not leave stale entries
        // from the earlier attempt.
        db.delMultifile(t.getId());

        // Row fields, checksum and archive entry for each file; since archiveFile swallows its
        // failures, the row is written anyway.
        for (MessageSaver.FileInfo fi : usedFileNames) {
            Multifile mf = new Multifile();
            mf.setTid(t.getId());
            mf.setName(fi.getPhysfile());
            mf.setAs2name(fi.getAs2name());
            mf.setContType(fi.getContType());
            mf.setContId(fi.getContId());
            mf.setSize(fi.getFileSize());
            storeChecksum(mf, fi);
            archiveFile(t, partner, fi);
            db.writeMultifile(mf);
        }
    }

    /**
     * Scans the parts of a decoded multipart/report (an MDN) into the de-enveloper's MDN headers.
     * Failures while scanning are swallowed; a multipart/report counts as report even then.
     *
     * @return true, if the decoded message is a multipart/report
     */
    public static boolean scanReport(DeEnveloper deEnveloper, MimeMessage decodedMessage, String logText) {
        // Stays false for a non-report and when the type check itself throws.
        boolean isReport = false;
        try {
            if (decodedMessage.isMimeType("multipart/report")) {
                isReport = true;
                logger.info(logText);
                ArrayList<MimeHelper.BinaryMailBodyPart> mdnParts = MimeHelper.convMime2BinParts(decodedMessage);
                for (MimeHelper.BinaryMailBodyPart mdnPart: mdnParts) {
                    deEnveloper.scanMdn(mdnPart.getContent());
                }
            }
        } catch (Exception e) {
            // The stack trace is printed only at debug level; otherwise the failure leaves no
            // trace.
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
        }
        return isReport;
    }

    /**
     * Records the saved files in the transaction: the first file's name and AS2 name, and the
     * checksum and archive entry of a single file or the multifile rows of several.
     */
    public void recordSavedFiles(Transaction t, Partner partner, MessageSaver.FileInfo[] usedFileNames) {
        // At least one file is required; an empty array throws ArrayIndexOutOfBoundsException
        // here.
        t.setName(usedFileNames[0].getPhysfile());

        // More than one saved file means multifile storage: each file gets its own row,
        // checksum and archive entry, and the transaction keeps the first name.
        if (usedFileNames.length > 1) {
            // multifile storage
            t.setMultifile(1);
            createMultifileEntries(t, partner, usedFileNames);
        } else {
            // Single file: the checksum goes on the transaction itself instead of a multifile row.
            storeChecksum(t, usedFileNames[0]);
            // normal storage
            archiveFile(t, partner, usedFileNames[0]);
        }

        // store used backfilename
        t.setAs2Name(usedFileNames[0].getAs2name());
    }

    /**
     * Checks that a received message's partner is known and enabled (enabled values 1 and 3);
     * otherwise the error state says why.
     *
     * @return true, if the partner is found and enabled
     */
    public static boolean checkPartnerFoundAndEnabled(Partner partner, ErrorState errorState) {
        // The unknown-partner and disabled-partner flags are separate, because callers test them
        // separately.
        if (partner == null) {
            logger.warn("partner not found in e-AS2 configuration");
            errorState.setPartnerErr(true);
            errorState.setErrorMessage("partner not found in config database");
            return false;
        } else if (partner.getEnabled() != Partner.ENABLE_BOTH && partner.getEnabled() != Partner.ENABLE_RECV) {
            // Only enabled values 1 and 3 count as active; any other value flags the partner as
            // disabled.
            logger.warn("partner '{}' disabled in e-AS2 configuration", partner.getPid());
            errorState.setPartnerDisabledErr(true);
            errorState.setErrorMessage("partner disabled in config database");
            return false;
        }
        return true;
    }

    /**
     * A new received transaction with the values both receivers set; without a partner it is
     * marked as an error from the start.
     */
    public static Transaction newReceivedTransaction(int smtp, String coreMsgId, long size, String subject,
            String as2to, String as2from, Partner partner, Long serverId) {
        // Error 0 and an empty description are set first and replaced below when there is no
        // partner.
        Transaction t = new Transaction();

        t.setError(0);
        t.setSmtp(smtp);
        t.setDescr("");
        // Direction R marks a received transaction; writeReceivedTransaction looks up duplicates
        // with the same R.
        t.setDir("R");
        t.setMsgid(coreMsgId);
        t.setSize(size);
        t.setSubject(subject);
        t.setMyid(as2to);
        t.setHisid(as2from);
        if (partner != null) {
            t.setPid(partner.getPid());
            t.setMailsrv(partner.getMailsrv());

            // Interface root and usage are taken from the partner only while the secondary
            // interface root is active.
            if (PropertyReader.isSecondaryInterfaceRootActive()) {
                t.setInterfaceRoot(partner.getInterfaceRoot());
                t.setInterfaceUsage(partner);
            }
        } else {
            // Without a partner the transaction is marked as an error from the start.
            t.setError(1);
            t.setDescr("LOCAL: partner profile not found");
        }

        t.setServerId(serverId);
        return t;
    }

    /**
     * An unsupported charset leaves the raw subject in place; folded line breaks are removed in
     * either case.
     */
    public static String decodeSubject(String subject) {
        // A null subject comes back null.
        if (subject != null) {
            try {
                subject = MimeUtility.decodeText(subject);
            } catch (UnsupportedEncodingException e) {
            }
            // Removes the CRLF that header folding leaves, so "a\r\n b" becomes "a b".
            subject = subject.replace("\r\n", "");
        }
        return subject;
    }

    /**
     * Writes the preliminary transaction of a received message; a message id received before is
     * a duplicate, unless its receive had an error and is not done (re-transmission). A new or
     * re-transmitted transaction gets its docid, a duplicate is marked in the error state.
     * To be called under the global transaction lock.
     *
     * @return the new transaction, or the one received before under the same message id
     */
    public static Transaction writeReceivedTransaction(Database db, Transaction fresh, String coreMsgId,
            ErrorState errorState, Long serverId) {
        Transaction t;
        boolean newTransaction = false;
        boolean mayTransmit = false;

        // The write itself is the duplicate check: a DuplicateKeyException means this message id
        // was already stored.
        try {
            t = fresh;
            db.writeTransaction(t);
            newTransaction = true;
            mayTransmit = true;
        } catch (DuplicateKeyException ex) {
            // The received (R) transaction stored earlier under this core id replaces the fresh
            // one from here on.
            t = db.getTransactionFromMsgId(coreMsgId, "R");
            // transmit if receive had error and is not done
            if (t.getError() != 0 && t.getDone() == 0) {
                mayTransmit = true;
            }
        }

        // The log context is set to whichever transaction is current, and set again once the docid
        // exists.
        Logging.setTransactionParameter(t);

        if (mayTransmit) {
            if (!newTransaction) {
                logger.warn("re-transmission granted for Message-ID: {}", t.getMsgid());
            }
            // New and re-transmitted transactions both restart at status 1 and not in process.
            t.setStatus(1);
            t.setInprocess(0);

            // An error set before this point, such as an unknown partner, is written into the
            // transaction together with its message.
            if (errorState.hasError()) {
                t.setError(1);
                t.setDescr("LOCAL: " + errorState.getErrorMessage());
            }

            // generate docid and set original docid
            t.setDocid(db.getNextDocId(serverId));
            // For a received transaction the original docid is the new docid itself.
            t.setOrgDocid(t.getDocid());

            Logging.setTransactionParameter(t);
            logger.info("generated docid: {}", t.getOrgDocid());

            // Only a new or re-transmitted transaction is updated; a duplicate's stored row stays
            // as it is, and only its description in memory changes.
            db.updateTransaction(t);
        } else {
            logger.warn("duplicate message, Message-ID: {}", t.getMsgid());
            errorState.setDuplicateErr(true);
            errorState.setErrorMessage("duplicate message, Message-ID: " + t.getMsgid());
            t.setDescr("LOCAL: " + errorState.getErrorMessage());
        }
        return t;
    }

    /**
     * Sends the operator mail of an erroneous received transaction and queues the TT receive
     * event.
     */
    public static void reportReceived(Transaction t, Partner partner, ErrorState errorState) {
        // process erroneous transactions
        if (errorState.hasError()) {
            // Duplicates raise an operator mail only when the property treats them as errors;
            // otherwise they are just logged.
            if (errorState.isDuplicateErr() && !treatDuplicateMessageAsError) {
                logger.warn("received duplicate message (Message-ID: {}) - silently ignoring",
                        t.getMsgid());
            } else {
                logger.warn("transaction is erroneous - sending operator mail");
                OperatorMailCreator.createTransactionErrorOperatorMail(partner, t);
            }
        }

        // queue TT receive event
        TTEvent event = TTEventFactory.createMsgRcvEvent(t, partner);
        TTHandler.queueEvent(event);
    }

    /**
     * Closes a sent transaction (status 3, done) on the MDN received for it: the disposition is
     * written into the transaction, then the receiver's own checks of the MDN run, an erroneous
     * transaction raises an operator mail, the report and the MDN are stored as configured and a
     * delivery report is created unless the transaction is erroneous.
     *
     * @param localChecks checks of the receiver that may still flag the transaction as erroneous
     */
    public static void closeSentTransaction(Database db, Partner partner, ReceivedMessageAttributes atts,
            MimeMessage decodedMessage, DeEnveloper.MdnDisposition mdnDisposition, Transaction t,
            Consumer<Transaction> localChecks) {
        // The candidate is created before the fields are reset, so it sees the transaction as it
        // was before this MDN.
        RetryCandidate acknowledgedItem = new RetryCandidate(db, t);

        // -- lock transaction
        TransactionLock lock = new TransactionLock(t, true);
        // Everything up to the delivery report runs under the transaction lock; finally releases
        // it even if a check or a store throws.
        try {

        atts.setTransaction(t);
        t.setMdntimeout(0);
        // -- update transaction
        t.setDescr("");
        // Earlier errors are cleared, so a successful MDN resets a transaction that previously
        // failed.
        t.setError(0);
        // Both failed and processedWarning write the remote text, but only failed sets the error.
        if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.failed) {
            t.setError(1);
            t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
        }
        if (mdnDisposition.type == DeEnveloper.MdnDisposition.DispositionType.processedWarning) {
            // processed with warning: write it to the description without flagging an error
            t.setDescr("ASYNC REMOTE: " + mdnDisposition.text);
        }

        // The local checks run after the disposition was applied, so they can see an error that a
        // failed MDN has already set.
        localChecks.accept(t);

        if (t.getError() != 0) {
            logger.warn("transaction is erroneous - sending operator mail");
            // With forceCreateTransactionErrorOperatorMail,
            //   an operator is informed, regardless of previous failure-messages.
            OperatorMailCreator.forceCreateTransactionErrorOperatorMail(partner, t);
        }

        // Closed whether erroneous or not: status 3, done and not in process.
        t.setInprocess(0);
        t.setDone(1);
        t.setStatus(3);

        logger.debug("-- updating transaction --");
        db.updateTransaction(t);

        // The report file is written only when the interface MDN property asks for it.
        if (PropertyReader.isInterfaceMdnWriteRes()) {
            ReportSaver rs = new ReportSaver(atts);
            rs.saveDataToFileSystem(decodedMessage);
        }
        // A requestdr value above 1 asks for the MDN message itself to be stored.
        if (t.getRequestdr() > 1) {
            // Store MDN Message
            MdnMessages.storeMdnMessage(t.getId(), decodedMessage);
        }

        // A delivery report is created only when the MDN did not report failure.
        if (t.getError() == 0) {
            // An error set by the local checks also suppresses the delivery report.
            acknowledgedItem.createDeliveryReport();
        }

        } finally {
            lock.release();
        }
    }
}
