/*
 * Sends a list of files one at a time on its own thread. Each file without a pending transaction
 * or MDN is moved atomically to a temporary path and handed to a Dispatcher, which starts a
 * transfer thread for it. After the loop, it waits for all those transfers, deletes the collected
 * temporary subdirectories and notifies the optional handler. A stop request ends the loop early.
 * A file refused because the server is stopping is moved back to its origin.
 */
package de.ei.eas2.threads.sender.dispatch;

import de.ei.eas2.common.fileio.FileIO;
import de.ei.eas2.db.Database;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.sender.item.OutFileSpecification;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryTransfer extends Eas2Thread {

    private final static Logger logger = LoggerFactory.getLogger(DirectoryTransfer.class);
    private static final Database db = new Database();

    private final List<Path> filesToSend;
    private final FileTransfer.SendMode mode;
    private final String providerId;
    private final ProcessingFinishedNotificationHandler notificationHandler;

    private static volatile int currentNumber = 0;

    @Override
    protected synchronized String getThreadName() {

        currentNumber++;
        return "DIRTRANS-" + currentNumber;
    }

    public DirectoryTransfer(List<Path> filesToSend, FileTransfer.SendMode mode, String providerId, ProcessingFinishedNotificationHandler notificationHandler) {

        this.filesToSend = filesToSend;
        this.mode = mode;
        this.providerId = providerId;
        this.notificationHandler = notificationHandler;
    }

    @Override
    public void run() {

        boolean ok = register();
        if (! ok) return;

        logger.info("### START DIRECTORY TRANSFER THREAD ###");
        // One Dispatcher per run, so waitForRunningTransfersToFinish joins exactly the transfers
        // started by this thread.
        Dispatcher dispatcher = new Dispatcher();
        List<Path> tempDirsToDelete = new ArrayList<>();

        for (Path file : filesToSend) {

            // Checked before each file; files after the stop point stay untouched in their origin
            // location.
            if (stopRequest.booleanValue()) break;

            // Files already tied to a pending transaction or MDN are skipped, so a file is not
            // sent again while an earlier transfer is still open.
            if (isFileAlreadyBeingProcessed(file)) continue;

            OutFileSpecification outFileSpecification = FileIO.newOutFilePathSpecificationBuilder()
                    .withSendMode(mode)
                    .withOriginPath(file)
                    .build();
            // Temp subdirectories are recorded before the move, so they are deleted at the end
            // even if the move fails and the file is skipped.
            tempDirsToDelete.addAll( outFileSpecification.getTempSubDirs() );
            FileIO.createDirectory(outFileSpecification.getTempFilePath().getParent());

            try {
                // The atomic move claims the file. If it fails, the file is treated as gone and
                // skipped.
                Files.move(
                        outFileSpecification.getOriginFilePath(),
                        outFileSpecification.getTempFilePath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e) {
                logger.debug("skipping '{}' (gone)", file.toFile().getName(), e);
                continue;
            }

            try {
                // May block until the global running limit allows another transfer.
                dispatcher.dispatchDataTransfer(mode, outFileSpecification, providerId);
            }
            catch (Dispatcher.ServerStopRequestedException e) {

                try {
                    // Moving the file back leaves it in the origin directory for a later run.
                    Files.move(
                            outFileSpecification.getTempFilePath(),
                            outFileSpecification.getOriginFilePath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException e1) {
                    logger.warn("STRANGE! '{}' gone!!!", file.toFile().getName(), e);
                }
            }
        }

        // Deletion waits for all started transfers, so temp paths stay in place while transfers
        // may still use them.
        dispatcher.waitForRunningTransfersToFinish();
        tempDirsToDelete.forEach(FileIO::deleteIfExists);
        if (notificationHandler != null) {
            notificationHandler.notifyProcessingFinished();
        }

        logger.info("### END DIRECTORY TRANSFER THREAD ###");
        unregister();
    }

    private boolean isFileAlreadyBeingProcessed(Path file) {

        long transactionId = getTransactionId(file);
        // Zero from the database means nothing is pending for this file.
        if (transactionId == 0) return false;

        // The transaction number is set only around the debug line, so that log entry carries the
        // pending transaction's number.
        Logging.setTransactionNum(transactionId);
        logger.debug("skipping '{}'", file.toFile().getName());
        Logging.resetTransactionNum();

        return true;
    }

    private long getTransactionId(Path file) {

        // MDN mode looks up pending MDNs; every other mode looks up pending transactions.
        if (mode == FileTransfer.SendMode.MDN) {
            return db.isMdnPending(file);
        }

        return db.isTransactionPending(file);
    }

    /**
     * Called once after all transfers of a run have finished and temp directories were deleted. It
     * is not called when register fails.
     */
    public interface ProcessingFinishedNotificationHandler {
        void notifyProcessingFinished();
    }
}
