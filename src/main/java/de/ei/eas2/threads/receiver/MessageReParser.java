/*
 * Re-runs inbound processing for a transaction whose message was left as an orphan, reading its
 * saved IO trace file back into a MIME message. run registers the thread, binds the transaction to
 * the logging context and calls reparseTransaction. That method checks the partner, hands the
 * message to MimeDecoder, stores the payload through MessageSaver and records the outcome on the
 * transaction. Its finally block writes the transaction back, queues a re-parse event and
 * unregisters, so each early return still ends with a recorded result. The orphan files are
 * deleted only when no error was recorded.
 */
package de.ei.eas2.threads.receiver;

import de.ei.eas2.common.ErrorState;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.common.fileio.ReceivedMessageAttributes;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageReParser extends Eas2Thread {

    private static final Logger logger = LoggerFactory.getLogger(MessageReParser.class);

    private Database db = null;
    private Transaction t = null;

    /**
     * Shared by all instances to number thread names, so successive threads are named RPRS-1,
     * RPRS-2 and so on.
     */
    private static int currentNumber = 0;

    public MessageReParser(Transaction t) {
        this.t = t;
        db = new Database();
    }

    @Override
    protected String getThreadName() {
        currentNumber++;
        return "RPRS-"+currentNumber;
    }

    @Override
    public void run() {

        // If registration fails the thread ends before touching the transaction, so nothing is
        // updated, logged or unregistered.
        boolean ok = register();
        if (!ok) {
            return;
        }

        try {
            Logging.setTransactionParameter(t);
            reparseTransaction();

        } finally {
            // Runs whatever reparseTransaction does, so the transaction parameter is cleared from
            // the logging context after each run.
            Logging.resetTransactionParameter();
        }
    }


    private void reparseTransaction() {

        logger.info("### START MESSAGE RE-PARSER THREAD ###");

        // Collects the files belonging to the orphan so they can be removed together after a
        // successful re-parse.
        ArrayList<String> filesInOrphanDir = new ArrayList<>();
        // A multifile transaction lists its files in separate rows; otherwise the transaction name
        // is the single file.
        if (t.getMultifile() != 0) {
            Multifile mf;
            try (Database.MultifileIterator mfi = db.getMultifilesForTransaction(t)) {
                while ((mf = mfi.next()) != null) {
                    filesInOrphanDir.add(mf.getName());
                }
            } catch (IOException ex) {
                // ignore
            }
        }
        else {
            filesInOrphanDir.add(t.getName());
        }

        // The base name comes from the first listed file and the .res and .iotrace companions
        // share it, e.g. "abc-0" gives "abc.res" and "abc.iotrace".
        String normalized = normalizeOrphanFileName(filesInOrphanDir.get(0));
        String resFile = normalized+".res";
        String ioTraceFile = normalized+".iotrace";

        filesInOrphanDir.add(resFile);
        filesInOrphanDir.add(ioTraceFile);

        // Resets status and error fields before work starts, so an error left from an earlier
        // attempt does not survive a successful re-parse.
        t.setStatus(1);
        t.setInprocess(0);
        t.setError(0);
        t.setDescr("");

        ErrorState err = new ErrorState();

        Partner p = null;
        try {

            String as2from = t.getHisid();
            String as2to = t.getMyid();
            // Looks up the partner by the two ids stored on the transaction, passing the own id
            // first and the sender's id second.
            p = db.getPartner(as2to, as2from, false);
            if (p != null) {
                t.setPid(p.getPid());

                // Only with a secondary interface root active are the partner's root and usage
                // copied onto the transaction.
                if (PropertyReader.isSecondaryInterfaceRootActive()) {
                    t.setInterfaceRoot(p.getInterfaceRoot());
                    t.setInterfaceUsage(p);
                }
            }

            logger.info("AS2-From: {}", as2from);
            logger.info("AS2-To: {}", as2to);

            // partner ok?
            if (p == null) {
                logger.warn("partner not found in e-AS2 configuration");
                err.setPartnerErr(true);
                err.setErrorMessage("partner not found in config database");
                // Returning here still runs the finally block, which marks the transaction done,
                // writes the error text and queues the event.
                return;
            }

            if (p.getEnabled() != Partner.ENABLE_BOTH && p.getEnabled() != Partner.ENABLE_RECV) {
                logger.warn("partner disabled in e-AS2 configuration");
                err.setPartnerDisabledErr(true);
                err.setErrorMessage("partner disabled in config database");
                return;
            }

            // The transaction's pure-HTTP flag must match the partner's setting; a mismatch in
            // either direction is treated as a disabled partner.
            if (t.getPureHttp() != 0) {
                if (p.getPurehttp() == 0) {
                    logger.warn("partner not enabled for HTTP upload");
                    err.setPartnerDisabledErr(true);
                    err.setErrorMessage("partner not enabled for HTTP upload");
                    return;
                }
            }
            else {
                if (p.getPurehttp() != 0) {
                    logger.warn("partner not enabled for AS2- HTTP only");
                    err.setPartnerDisabledErr(true);
                    err.setErrorMessage("partner not enabled for AS2 - HTTP only");
                    return;
                }
            }

            MimeMessage mesg = new MimeMessage(null, new FileInputStream(ioTraceFile));
            MimeDecoder mdec = new MimeDecoder(p);
            // The decoder writes into this same ErrorState, so reading it back afterwards yields
            // any decryption, verification or type error it set.
            mdec.setCurrentErrorState(err);
            mdec.decodeData(mesg);
            mesg = mdec.getResult();
            err = mdec.getErrorState();
            if (err.hasError())
                return;

            String coreMsgId = t.getMsgid();

            String sndrfile = t.getAs2Name();
            logger.info("re-parse: received file '{}' ({} bytes, Message-ID: {})", sndrfile, mdec.getFileSize(), coreMsgId);

            ReceivedMessageAttributes atts = new ReceivedMessageAttributes();
            atts.setSignCertSerialNumber(mdec.getVerifiedCertSerialNumber());
            atts.setSignCertAlias(mdec.getVerifiedCertKeyAlias());
            atts.setPartner(p);
            atts.setTransaction(t);

            // The transaction's server id is passed on only when it is non-null.
            MessageSaver ms = new MessageSaver(atts, Optional.ofNullable(t.getServerId()));
            ms.saveDataToFileSystem(mesg, Optional.empty());

            MessageSaver.FileInfo[] usedFileNames = ms.getUsedFileNames();

            // Several saved files make this a multifile transaction: its old multifile rows are
            // deleted first so a repeated re-parse leaves no duplicates, then one row per file is
            // written.
            if (usedFileNames.length > 1) {
                t.setMultifile(1);
                db.delMultifile(t.getId());
                for (MessageSaver.FileInfo fi: usedFileNames) {
                    Multifile mf = new Multifile();
                    mf.setTid(t.getId());
                    mf.setName(fi.getPhysfile());
                    mf.setAs2name(fi.getAs2name());
                    mf.setContType(fi.getContType());
                    mf.setContId(fi.getContId());
                    mf.setSize(fi.getFileSize());
                    db.writeMultifile(mf);
                }
            }
            else {
                // With one file the transaction itself names it; AS2 name and content type are
                // replaced only when the saver supplied non-empty values, otherwise the previous
                // ones stay.
                t.setName(usedFileNames[0].getPhysfile());
                if (!StringUtils.isEmpty(usedFileNames[0].getAs2name())) {
                    t.setAs2Name(usedFileNames[0].getAs2name());
                }
                if (!StringUtils.isEmpty(usedFileNames[0].getContType())) {
                    t.setContType(usedFileNames[0].getContType());
                }
            }

            TTEvent event = TTEventFactory.createFileDeliveredEvent(t, p, usedFileNames);
            TTHandler.queueEvent(event);

        }
        catch (FileNotFoundException | MessagingException e) {
            // A missing trace file or unparsable MIME content is recorded as a partner error
            // carrying the message id, so the finally block marks the transaction failed.
            err.setPartnerErr(true);
            err.setErrorMessage("IO trace for orphaned message could not be re-parsed ("+t.getMsgid()+")");
        }
        finally {

            // Done is set in every outcome; the error flag and the "LOCAL: " description only when
            // an error was recorded.
            t.setDone(1);
            if (err.hasError()) {
                t.setError(1);
                t.setDescr("LOCAL: "+err.getErrorMessage());
                logger.error(err.getErrorMessage());
            }
            db.updateTransaction(t);

            // On failure the files are kept so the message can be re-parsed again.
            if (!err.hasError()) {
                FileIOInterfaceDirs.removeListOfFiles(filesInOrphanDir);
            }

            TTEvent event = TTEventFactory.createMsgReparseEvent(t, p);
            TTHandler.queueEvent(event);

            logger.info("### END MESSAGE RE-PARSER THREAD ###");
            unregister();
        }
    }


    /**
     * Strips a trailing "-0" from the name, e.g. "msg123-0" becomes "msg123"; any other name is
     * returned unchanged.
     */
    private String normalizeOrphanFileName(String name) {

        if (name.endsWith("-0")) {
            return name.substring(0, name.length()-2);
        }
        else {
            return name;
        }
    }

}
