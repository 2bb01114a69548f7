/*
 * A send item for an outgoing MDN file, tied to the received transaction it acknowledges. The
 * new-file constructor moves the file into the work directory, reads the MDN and finds the
 * received transaction by the MDN's message ID. The retry constructor reuses the transaction and
 * work path of a RetryCandidate. Both then wait for dispatcher permission and save the
 * transaction. Error and completion handling is overridden to use the MDN flags instead of the
 * general error and done flags.
 */
package de.ei.eas2.threads.sender.item;

import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.io.IOException;
import java.nio.file.Path;

public class SendMdnItem extends SendItem {
    /**
     * Evaluated once when the class loads.
     */
    private static final boolean connectVersionIsRunningInFullMultiProviderMode = PropertyReader.isConnectVersion() && InterfaceLogic.isFullMultiProviderModeForSend();
    private final MDNFile mdn = new MDNFile();

    /**
     * On a failed rename the temp file is deleted and ok is cleared. transaction stays null, so
     * updateTransaction later does nothing.
     */
    protected SendMdnItem(final Database db, final Path tempFilePath, final Path originFilePath) {
        super(db);

        try {
            prepareNewFileForTransfer(tempFilePath, originFilePath);
        } catch (IOException e) {
            logger.error("filesystem problems - deleting '{}'", tempFilePath.toAbsolutePath());
            FileIOInterfaceDirs.deleteFile(tempFilePath);
            ok = false;
            return;
        }

        mdn.loadFile(workFilePath);
        // Looked up with direction "R" because the MDN answers a received message. With no match,
        // or a transaction already done, the file goes to the errors directory and the transaction
        // is not updated.
        transaction = db.getTransactionFromMsgId(mdn.getMsgid(), "R");
        if (transaction == null) {
            moveToErrorDir();
            return;
        }

        Logging.setTransactionParameter(transaction);

        if (transaction.getDone() > 0) {
            moveToErrorDir();
            return;
        }

        transaction.setStatus(11);

        // A failure here clears ok but still lets the transaction be saved below.
        waitForPermissionWithErrorHandling();

        // no partner profile if the partner is unknown
        if (connectVersionIsRunningInFullMultiProviderMode && sendPartner != null) {
            sendPartner.getPartner().setHisid(transaction.getHisid());
        }

        db.updateTransaction(transaction);

        logger.info("MDN belongs to partner '{}'", transaction.getPid());
    }

    private void moveToErrorDir() {
        logger.warn("-- moving file to error dir --");
        FileIOInterfaceDirs.moveToErrorsDir(workFilePath);
        ok = false;
    }

    /**
     * An unknown partner is final: the file goes to the errors directory, an operator mail is
     * created and the status becomes ST_STPD. A stop request allows retry and leaves the file in
     * place.
     */
    private void waitForPermissionWithErrorHandling() {
        try {
            waitForPermission();
        } catch (SendPartner.UnknownPartnerException e) {
            handleErrorNoRetry(workFilePath, workFilePath.getFileName() + ": " + e.getClass().getSimpleName() + " (" + e.getMessage() + ")");
            transaction.setStatus(Transaction.ST_STPD);
            ok = false;
        } catch (Dispatcher.ServerStopRequestedException e) {
            handleErrorAllowRetry(workFilePath, e.getMessage());
            ok = false;
        }
    }

    /**
     * A missing work file ends the MDN as failed and done and saves that at once. Otherwise the
     * previous MDN error and description are cleared before the new attempt.
     */
    protected SendMdnItem(final RetryCandidate candidate) {
        super(candidate.db);
        transaction = candidate.transaction;
        workFilePath = candidate.workFilePath;

        if (workFilePath == null) {
            transaction.setMdnerror(1);
            transaction.setMdndone(1);
            transaction.setInprocess(0);
            transaction.setDone(1);
            transaction.setDescr("FATAL: MDN file gone");
            db.updateTransaction(transaction);
            ok = false;
            return;
        }

        mdn.loadFile(workFilePath);
        transaction.setMdnerror(0);
        transaction.setDescr("");

        waitForPermissionWithErrorHandling();

        // no partner profile if the partner is unknown
        if (connectVersionIsRunningInFullMultiProviderMode && sendPartner != null) {
            sendPartner.getPartner().setHisid(transaction.getHisid());
        }

        db.updateTransaction(transaction);

        logger.info("MDN for partner '{}', retry no. {} ({})", transaction.getPid(), transaction.getRetries(), transaction.getRetryPattern());
    }

    public MDNFile getMdn() {
        return mdn;
    }

    /**
     * Unlike the base version, this leaves inprocess and the general error flag unchanged.
     */
    @Override
    public void setTransactionToError(String msg) {
        transaction.setMdnerror(1);
        transaction.setDescr(msg);
    }

    @Override
    public void finalizeTransactionWithError(String msg) {
        setTransactionToError(msg);
        transaction.setMdndone(1);
    }

    @Override
    public boolean isTransactionDone() {
        return transaction.getMdndone() == 1;
    }
}
