/*
 * Represents one outgoing transfer: the file being sent, its database transaction, optional
 * multifile sub-items, the partner profile and the dispatcher state. Subclass constructors set it
 * up. A new file is renamed from its temp location into a "_work_" sibling directory and gets a
 * transaction with a fresh message ID. waitForPermission then loads the partner and waits on the
 * Dispatcher for a transfer slot. File operations act on the single work file, or on each sub-item
 * when subItemList is set, and do nothing for direct transfers. close reports the transfer held in
 * ats as finished.
 */
package de.ei.eas2.threads.sender.item;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.SequenceNumber;
import de.ei.eas2.common.fileio.DeliveryReportSaver;
import de.ei.eas2.common.fileio.FileIO;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.FileIOOldFiles;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.tcpip.TcpMisc;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.dispatch.ActiveTransferState;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;
import de.ei.eas2.threads.sender.partner.SendPartner;
import de.ei.eas2.threads.sender.partner.SendPartnerFactory;
import de.ei.eas2.threads.sender.transfer.TransferData;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SendItem {
    protected static final Logger logger = LoggerFactory.getLogger(SendItem.class);

    protected final Database db;

    /**
     * Looked up once per item from this node's own IP address and HTTP port. It is part of message
     * IDs only in the cluster edition, but it is always written to split transactions.
     */
    protected final Long serverId;

    protected Path workFilePath = null;
    protected Transaction transaction = null;
    /**
     * Null means a single-file item. isMultifile tests this, and every file operation branches on
     * it.
     */
    protected ArrayList<MultifileSubItem> subItemList = null;

    /**
     * Cleared when construction fails. SendItemFactory then closes the item and returns null
     * instead of it.
     */
    protected boolean ok = true;

    protected boolean orgDocIdGenerated = false;

    /**
     * Set only by waitForPermission, so it stays null if the partner lookup or the wait failed.
     * close passes it on as it is.
     */
    protected ActiveTransferState ats = null;

    /**
     * Null until accessPartnerProfile succeeds. isForceSingleFile dereferences it without a check.
     */
    protected SendPartner sendPartner = null;

    public SendItem(Database db) {
        this.db = db;
        serverId = getServerId(db);
    }

    /**
     * Creates or fetches the As2Server row for this node. A row without an id throws
     * IllegalArgumentException, so no item can be built without one.
     */
    private Long getServerId(Database db) {
        As2Server as2Server = db.createOrGetServer(eas2s.getLicenseManager().getMyIPAddress(), eas2s.getLicenseManager().getMyPortNoHttp());
        return as2Server.getId().orElseThrow(() -> new IllegalArgumentException("Id is required"));
    }

    /**
     * workFilePath is assigned before the rename, so it names the target even if the rename fails.
     * In the cluster edition the throwing rename variant is used, so a failed rename ends this
     * method with an exception.
     */
    protected void prepareNewFileForTransfer(final Path tempFilePath, final Path originFilePath) throws IOException {
        workFilePath = getWorkFilePath(tempFilePath, originFilePath);

        if (eas2s.isClusterEdition()) {
            FileIOInterfaceDirs.fileRenameWithException(tempFilePath, workFilePath);
        } else {
            FileIOInterfaceDirs.fileRename(tempFilePath, workFilePath);
        }
    }

    /**
     * Uses the origin path when given, else the temp path, and creates the directory. Example:
     * /out/data/a.edi becomes /out/data/_work_/a.edi.
     */
    private Path getWorkFilePath(Path tempFilePath, Path originFilePath) {
        Path realPath = originFilePath == null ? tempFilePath : originFilePath;
        Path workdir = realPath.resolveSibling("_work_");
        FileIO.createDirectory(workdir);
        return workdir.resolve(realPath.getFileName().toString());
    }

    protected void prepareExistingFileForTransfer(String path) {
        workFilePath = getWorkPath(Paths.get(path));
    }

    /**
     * Unlike getWorkFilePath, this only computes the path and creates no directory. It suits files
     * already moved into "_work_".
     */
    public static Path getWorkPath(Path originFilePath) {
        return originFilePath.resolveSibling("_work_").resolve(originFilePath.getFileName());
    }

    /**
     * Example: /out/data/a.edi becomes /out/data/_errors_/a.edi.
     */
    public static Path getErrorPath(Path f) {
        return f.resolveSibling("_errors_").resolve(f.getFileName());
    }

    /**
     * originFilePath must not be null, since it is dereferenced for the name. The size is read
     * from the temp file before the move. The ASCII check runs after the move, so a rejected file
     * already sits in the work directory when the IOException is thrown.
     */
    protected void createNewSendTransaction(final Path tempFilePath, final Path originFilePath) throws IOException {
        transaction = new Transaction();
        transaction.setDir("S");
        setInterfaceUsage(originFilePath, transaction);

        // the server id is part of the message ID only in the cluster edition
        Optional<Long> id = eas2s.isClusterEdition() ? Optional.ofNullable(serverId) : Optional.empty();
        transaction.setMsgid(generateMessageId(id));
        transaction.setName(originFilePath.toAbsolutePath());

        // filename without path for the AS2 name
        transaction.setAs2Name(originFilePath.getFileName().toString());

        transaction.setSize(FileIO.getFileSize(tempFilePath));

        prepareNewFileForTransfer(tempFilePath, originFilePath);

        if (!Helper.isAsciiCompatible(workFilePath.getFileName().toString())) {
            throw new IOException("filename is not compatible to ASCII character set");
        }
    }

    /**
     * Format is "EAS2-<timestamp>-<seq>@<address>-<name>". With a server id of 7 it becomes
     * "EAS2-<timestamp>-7-<seq>@…".
     */
    public static String generateMessageId(final Optional<Long> serverId) {
        String serverIdString = serverId.isPresent() ? String.valueOf(serverId.get()) + "-" : "";
        return "EAS2-" + Helper.genTimeStamp() + "-" + serverIdString + SequenceNumber.getNext() + "@" + TcpMisc.getLocalIpAddress().getAddress() +
            "-" + TcpMisc.getLocalIpAddress().getName();
    }

    public MailSrv getMailSrv() throws SQLException, IOException {
        return db.getMailSrv(transaction.getMailsrv());
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public Path getDataFile() {
        return workFilePath;
    }

    public boolean isMultifile() {
        return subItemList != null;
    }

    /**
     * Returns a new array on each call. Single-file items get null rather than an empty array.
     */
    public MultifileSubItem[] getSubItems() {
        if (subItemList == null) return null;
        return subItemList.toArray(new MultifileSubItem[0]);
    }

    /**
     * Any nonzero ForceSingleFile value counts as true. The partner profile must already be
     * loaded.
     */
    public boolean isForceSingleFile() {
        return sendPartner.getPartner().getForceSingleFile() != 0;
    }

    public boolean orgDocIdsWasGenerated() {
        return orgDocIdGenerated;
    }

    /**
     * Only valid for multifile items, since subItemList is iterated without a null check. Each
     * sub-item gets its own transaction with the parent's partner, addressing, document and
     * error-handling fields and interface flags. It also gets a fresh message ID and the
     * sub-file's name, size and content type. These split transactions are stored with status
     * ST_SPLT for a later retry, and their description carries the parent id.
     */
    public void spawnSingleFileTransactions() {
        for (MultifileSubItem item : subItemList) {
            Transaction multiTrans = new Transaction();
            multiTrans.setDir("S");
            multiTrans.setPid(transaction.getPid());
            multiTrans.setMyid(transaction.getMyid());
            multiTrans.setHisid(transaction.getHisid());
            multiTrans.setM_ccadr(transaction.getM_ccadr());
            multiTrans.setM_bccadr(transaction.getM_bccadr());
            multiTrans.setM_reply(transaction.getM_reply());
            multiTrans.setDocid(transaction.getDocid());
            multiTrans.setOrgDocid(transaction.getOrgDocid());
            multiTrans.setSubject(transaction.getSubject());
            multiTrans.setRequestdr(transaction.getRequestdr());
            multiTrans.setErrorHandling(transaction.getErrorHandling());
            multiTrans.setDryrun(transaction.getDryrun());

            copyInterfaceUsage(transaction, multiTrans);

            // the server id is part of the message ID only in the cluster edition
            Optional<Long> id = eas2s.isClusterEdition() ? Optional.ofNullable(serverId) : Optional.empty();
            multiTrans.setMsgid(generateMessageId(id));

            multiTrans.setName(item.getMultifile().getName());
            multiTrans.setAs2Name(item.getMultifile().getAs2name());
            multiTrans.setSize(item.getMultifile().getSize());
            multiTrans.setContType(item.getMultifile().getContType());

            multiTrans.setStatus(Transaction.ST_SPLT);
            multiTrans.setDescr("SPLIT PART OF MULTIFILE TRANSACTION " + transaction.getId() + ", WAITING FOR RETRY");

            multiTrans.setServerId(serverId);

            db.writeTransaction(multiTrans);
        }

        // With requestdr cleared, a later createDeliveryReport on the parent only queues the "not
        // requested" event and builds no report.
        transaction.setRequestdr(0);
        transaction.setDone(1);
        transaction.setInprocess(0);

        transaction.setStatus(Transaction.ST_SPLT);
        transaction.setDescr("LOCAL: split multifile (no transfer)");

        db.updateTransaction(transaction);
    }

    /**
     * Direct transfers are skipped here and in the other file methods below.
     */
    public void moveToErrorsDir() {
        if (transaction.getDirectTransfer() != 0) {
            return;
        }

        if (subItemList == null) {
            logger.debug("-- moving file '{}' to error dir --", workFilePath);
            FileIOInterfaceDirs.moveToErrorsDir(workFilePath);
        } else {
            for (MultifileSubItem si : subItemList) {
                si.moveToErrorsDir();
            }
        }
    }

    public void reactivateFileFromErrorsDir() {
        if (transaction.getDirectTransfer() != 0) {
            return;
        }

        if (subItemList == null) {
            logger.debug("-- re-activating file '{}' --", workFilePath);
            FileIOInterfaceDirs.reactivateFileFromErrorsDir(workFilePath);
        } else {
            for (MultifileSubItem si : subItemList) {
                si.reactivateFileFromErrorsDir();
            }
        }
    }

    public void deleteFile() {
        if (transaction.getDirectTransfer() != 0) {
            return;
        }

        if (subItemList == null) {
            logger.debug("-- deleting file '{}' --", workFilePath);
            FileIOInterfaceDirs.deleteFile(workFilePath);
        } else removeSubItems();
    }

    private void removeSubItems() {
        for (MultifileSubItem si : subItemList) {
            si.deleteFile();
        }
    }

    public void deleteErrFile() {
        if (transaction.getDirectTransfer() != 0) {
            return;
        }

        if (subItemList == null) {
            logger.debug("-- deleting error file for '{}' --", workFilePath);
            FileIOInterfaceDirs.removeFileFromErrorsDir(workFilePath);
        } else {
            for (MultifileSubItem si : subItemList) {
                si.deleteErrFile();
            }
        }
    }

    /**
     * Moves the file into the errors directory if it still exists, then removes it from there. The
     * file is then gone whether it was in the work or the errors directory.
     */
    public void deepRemoveFile() {
        if (transaction.getDirectTransfer() != 0) {
            return;
        }

        if (subItemList == null) {
            logger.debug("-- removing file '{}' --", workFilePath);
            FileIOInterfaceDirs.moveToErrorsDirIfExists(workFilePath);
            FileIOInterfaceDirs.removeFileFromErrorsDir(workFilePath);
        } else {
            for (MultifileSubItem si : subItemList) {
                si.deepRemoveFile();
            }
        }
    }

    public void addWaitingFile() {
        if (transaction.getDirectTransfer() != 0) {
            return;
        }

        if (subItemList == null) {
            FileIOOldFiles.addWaitingFile(workFilePath);
        } else {
            for (MultifileSubItem si : subItemList) {
                si.addWaitingFile();
            }
        }
    }

    /**
     * Without a requested report, only the event is queued. Otherwise the saver gets the
     * transaction and the sub-items, which is null for single-file items.
     */
    public void createDeliveryReport() {
        if (transaction.getRequestdr() == 0) {
            TTHandler.queueEvent(TTEventFactory.createDeliveredDrNotRequestedEvent(transaction));
            return;
        }

        DeliveryReportSaver drs = new DeliveryReportSaver();
        drs.setTransaction(transaction);
        drs.setSubItems(getSubItems());

        drs.createDeliveryReport();
    }

    /**
     * Sets no done flag, so the transaction stays open for retry. finalizeTransactionWithError
     * adds done=1. SendMdnItem overrides both to use the MDN flags.
     */
    public void setTransactionToError(String msg) {
        transaction.setInprocess(0);
        transaction.setError(1);
        transaction.setDescr(msg);
    }

    public void finalizeTransactionWithError(String msg) {
        setTransactionToError(msg);
        transaction.setDone(1);
    }

    public boolean isTransactionDone() {
        return transaction.getDone() == 1;
    }

    /**
     * transaction can still be null when construction stopped before one was created or found.
     */
    public void updateTransaction() {
        if (transaction != null) {
            db.updateTransaction(transaction);
        }
    }

    public TransferData loadTransferData() throws IOException {
        return new TransferData(this);
    }

    public SendPartner getPartner() {
        return sendPartner;
    }

    /**
     * The partner profile is loaded first. An unknown partner throws before the dispatcher wait,
     * leaving ats null. The wait itself can end with ServerStopRequestedException.
     */
    protected void waitForPermission() throws Dispatcher.ServerStopRequestedException, SendPartner.UnknownPartnerException {
        accessPartnerProfile();
        ats = Dispatcher.waitForTransferPermission(sendPartner);
    }

    protected void accessPartnerProfile() throws SendPartner.UnknownPartnerException {
        SendPartnerFactory spf = new SendPartnerFactory(db);
        sendPartner = spf.createSendPartner(this);
    }

    /**
     * Checks the directories in a fixed order, and the first match sets its flag. A null path
     * counts as primary. Optional directories are tested only when configured. With no match, no
     * flag is set. Path.startsWith compares whole name elements, so /out/data2/x does not match
     * /out/data.
     */
    private void setInterfaceUsage(final Path dataFile, final Transaction t) {
        if (dataFile == null) {
            t.setPrimaryInterfaceUsed(1);
            return;
        }

        if (dataFile.startsWith(FileIOInterfaceDirs.getOutDataDirectoryPrimary())) {
            t.setPrimaryInterfaceUsed(1);
            return;
        }

        if (FileIOInterfaceDirs.getOutDataDirectorySecondary() != null && dataFile.startsWith(FileIOInterfaceDirs.getOutDataDirectorySecondary())) {
            t.setSecondaryInterfaceUsed(1);
            return;
        }

        if (dataFile.startsWith(FileIOInterfaceDirs.getCacheOutDirectoryPrimary())) {
            t.setPrimaryRestInterfaceUsed(1);
            return;
        }

        if (FileIOInterfaceDirs.getCacheOutDirectorySecondary() != null && dataFile.startsWith(FileIOInterfaceDirs.getCacheOutDirectorySecondary())) {
            t.setSecondaryRestInterfaceUsed(1);
            return;
        }

        if (FileIOInterfaceDirs.getCacheOutDirectoryTertiary() != null &&
            dataFile.startsWith(FileIOInterfaceDirs.getCacheOutDirectoryTertiary())) {
            t.setTertiaryRestInterfaceUsed(1);
            return;
        }

        if (FileIOInterfaceDirs.getCacheOutDirectoryQuaternary() != null &&
            dataFile.startsWith(FileIOInterfaceDirs.getCacheOutDirectoryQuaternary())) {
            t.setQuaternaryRestInterfaceUsed(1);
            return;
        }
    }

    /**
     * Copies all six flags, so split parts keep the parent's interface.
     */
    private void copyInterfaceUsage(final Transaction src, final Transaction dest) {
        dest.setPrimaryInterfaceUsed(src.getPrimaryInterfaceUsed());
        dest.setSecondaryInterfaceUsed(src.getSecondaryInterfaceUsed());

        dest.setPrimaryRestInterfaceUsed(src.getPrimaryRestInterfaceUsed());
        dest.setSecondaryRestInterfaceUsed(src.getSecondaryRestInterfaceUsed());
        dest.setTertiaryRestInterfaceUsed(src.getTertiaryRestInterfaceUsed());
        dest.setQuaternaryRestInterfaceUsed(src.getQuaternaryRestInterfaceUsed());
    }

    /**
     * ats may be null if permission was never granted.
     */
    public void close() {
        Dispatcher.reportTransferAsFinished(ats);
    }

    protected void handleErrorNoRetry(final Path f, final String msg) {
        handleSendItemError(f, msg, false);
    }

    protected void handleErrorAllowRetry(final Path f, final String msg) {
        handleSendItemError(f, msg, true);
    }

    /**
     * MDN items set mdnerror instead of error. Without retry, the item is also marked done (and
     * mdndone for MDNs), the file goes to the errors directory and an operator mail is created.
     * With retry, only the error flag, inprocess and description change. In the description tabs
     * become "<tab>", newlines "<br>" and carriage returns are dropped, so "a\r\nb" is stored as
     * "LOCAL: a<br>b".
     */
    private void handleSendItemError(final Path f, final String msg, final boolean allowRetry) {
        boolean isMdn = this instanceof SendMdnItem;

        logger.error(msg);

        if (isMdn) {
            transaction.setMdnerror(1);
        } else {
            transaction.setError(1);
        }

        if (!allowRetry) {
            transaction.setDone(1);
            if (isMdn) transaction.setMdndone(1);
        }
        transaction.setInprocess(0);
        transaction.setDescr("LOCAL: " + msg.replace("\t", "<tab>").replace("\n", "<br>").replace("\r", ""));

        if (!allowRetry) {
            logger.warn("moving '{}' to error dir", f.toAbsolutePath());
            FileIOInterfaceDirs.moveToErrorsDir(f);
        }

        if (!allowRetry) {
            logger.warn("-- sending operator mail --");
            OperatorMailCreator.createTransactionErrorOperatorMail(transaction);
        }

    }

    /**
     * Wraps the given exception as the cause of an IOException. It is a non-static inner class, so
     * it needs an enclosing SendItem.
     */
    class ClusterNodeSynchronisationException extends IOException {
        public ClusterNodeSynchronisationException(final Exception e) {
            super(e);
        }
    }
}
