/*
 * Stops one transaction on request. It picks a stop statement from the transaction's state and the
 * force flag, asks the database layer to stop it under a version check, and removes the leftover
 * files of received transactions from the errors and cache input directories. Finally it queues a
 * stop event. The reply is DONE, a tab and 0 when no statement applies; DONE, a tab and 1 after a
 * stop; or the dump() of an OptimisticLockingException. Failures inside deleteFile are only logged
 * and do not change the reply.
 */
package de.ei.eas2.config.queue;

import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.config.ConfigCommandRunner;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.hsqldb.lib.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionStopper extends ConfigCommandRunner {
    private static final Logger logger = LoggerFactory.getLogger(TransactionStopper.class);

    public TransactionStopper(final IOHandler h, final String command) {
        super(h, command);
    }

    @Override
    public void run() {
        final String username = this.commandTokens[1];
        final String id = this.commandTokens[2];
        // force matters only when no state-based rule matches. parseBoolean treats any token other
        // than "true", ignoring case, as false.
        final boolean force = Boolean.parseBoolean(this.commandTokens[3]);
        final long version = Long.parseLong(this.commandTokens[4]);

        // If this is null, canBeStoppedWithStatement returns -1 and the reply is DONE, a tab and
        // 0, without a stop call.
        final Transaction transaction = this.db.getTransactionFromId(id);

        try {
            Logging.setTransactionParameter(transaction);
            // The chosen value is passed unchanged to stopTransaction; a negative value means no
            // rule allowed the stop.
            final int statement = canBeStoppedWithStatement(force, transaction);
            if (statement < 0) {
                this.h.writeString("DONE\t0");
                return;
            }
            try {
                // Order matters: files are removed and the event is queued only after
                // stopTransaction returns. An OptimisticLockingException therefore leaves both the
                // files and the queue untouched.
                this.db.stopTransaction(transaction, username, version, statement);
                cleanupFilesystem(transaction);
                final TTEvent event = TTEventFactory.createStopTransEvent(transaction);
                TTHandler.queueEvent(event);
            } catch (final OptimisticLockingException oe) {
                this.h.writeString(oe.dump());
                return;
            }
            this.h.writeString("DONE\t1");
        } catch (final IOException e) {
            throw new CommandRunnerException(e);
        } finally {
            Logging.resetTransactionParameter();
        }
    }

    // Returns the stop statement to use, or -1 if the transaction cannot be stopped.
    private int canBeStoppedWithStatement(final boolean force, final Transaction transaction) {
        // Later checks override earlier ones, so the last matching rule wins. force gives 0, a
        // send with inprocess 0 gives 1, a send with status 2 and done 0 gives 2, and a receive
        // with inprocess 0 gives 3. For example, a forced send that is not a receive, with
        // inprocess 0, status 2 and done 0, yields 2 rather than 0 or 1.
        int result = -1;

        if (transaction == null) {
            return result;
        }

        if (force) {
            result = 0;
        }
        if (transaction.isSend() && transaction.getInprocess() == 0) {
            result = 1;
        }
        if (transaction.isSend() && transaction.getStatus() == 2 && transaction.getDone() == 0) {
            result = 2;
        }
        if (transaction.isReceive() && transaction.getInprocess() == 0) {
            result = 3;
        }
        return result;
    }

    private void cleanupFilesystem(final Transaction transaction) {
        // Only received transactions get file cleanup; send transactions leave the file system
        // unchanged here.
        if (transaction.isReceive()) {

            // The MDN file is removed only when mdnerror is nonzero, using the transaction's pid
            // and msgid.
            if (transaction.getMdnerror() != 0) {
                FileIOInterfaceDirs.removeMdnFileFromErrorsDir(transaction.getPid(), transaction.getMsgid());
            }

            final List<Path> inputDirectories = getInputDirectories(transaction);
            // A multifile value of 0 means a single file named by the transaction's name. Any
            // other value takes the names from the transaction's multifile records.
            if (transaction.getMultifile() == 0) {
                removeFilesFromInputDirectoriesSingleFileMode(transaction, inputDirectories);
            } else {
                removeFilesFromInputDirectoriesMultiFileMode(transaction, inputDirectories);
            }
        }
    }

    private List<Path> getInputDirectories(final Transaction transaction) {
        // Collects up to four cache input directories in primary-to-quaternary order. Each is
        // added only when the transaction's flag for that REST interface equals 1 and the getter
        // returns non-null. The list may be empty, and then no input files are deleted.
        final List<Path> inputDirectories = new ArrayList<>();
        if (transaction.getPrimaryRestInterfaceUsed() == 1 && FileIOInterfaceDirs.getCacheInDirectoryPrimary() != null) {
            inputDirectories.add(FileIOInterfaceDirs.getCacheInDirectoryPrimary());
        }
        if (transaction.getSecondaryRestInterfaceUsed() == 1
                && FileIOInterfaceDirs.getCacheInDirectorySecondary() != null) {
            inputDirectories.add(FileIOInterfaceDirs.getCacheInDirectorySecondary());
        }
        if (transaction.getTertiaryRestInterfaceUsed() == 1 && FileIOInterfaceDirs.getCacheInDirectoryTertiary() != null) {
            inputDirectories.add(FileIOInterfaceDirs.getCacheInDirectoryTertiary());
        }
        if (transaction.getQuaternaryRestInterfaceUsed() == 1
                && FileIOInterfaceDirs.getCacheInDirectoryQuaternary() != null) {
            inputDirectories.add(FileIOInterfaceDirs.getCacheInDirectoryQuaternary());
        }
        return inputDirectories;
    }

    private void removeFilesFromInputDirectoriesSingleFileMode(final Transaction transaction,
                                                               final List<Path> inputDirectories) {
        for (final Path inputDirectory : inputDirectories) {
            // The name check does not depend on the directory, so an empty name skips every
            // directory. getFileName() drops any directory part, so a name like a/b/order.xml
            // deletes order.xml in each cache directory.
            if (!StringUtil.isEmpty(transaction.getName())) {
                final Path filename = Path.of(transaction.getName()).getFileName();
                removeFilesFromInputDirectory(inputDirectory, filename);
            }
        }
    }

    private void removeFilesFromInputDirectoriesMultiFileMode(final Transaction transaction, final List<Path> inputDirectories) {
        // A read error is only logged; any names collected before the failure are still deleted.
        final ArrayList<Path> multiFileList = new ArrayList<>();
        try (final Database.MultifileIterator mfi = this.db.getMultifilesForTransaction(transaction)) {
            Multifile multifile;
            while ((multifile = mfi.next()) != null) {
                multiFileList.add(Path.of(multifile.getName()).getFileName());
            }
        } catch (final IOException e) {
            logger.warn("Error while reading multifiles for transaction.", e);
        }
        // The empty-list check is needed because removeFilesFromInputDirectory reads the first
        // element to derive the .res name.
        if (!multiFileList.isEmpty()) {
            for (final Path inputDirectory : inputDirectories) {
                removeFilesFromInputDirectory(inputDirectory, multiFileList);
            }
        }
    }

    private void removeFilesFromInputDirectory(final Path inputDirectory, final Path filename) {
        // The result file is the data file name with .res appended, for example order.xml and
        // order.xml.res.
        final Path dataFile = inputDirectory.resolve(filename);
        final Path resFile = inputDirectory.resolve(filename + ".res");
        deleteFile(dataFile);
        deleteFile(resFile);
    }

    /**
     * Every part file is deleted, but only one .res file, named after the first part's name up to
     * its last hyphen: parts batch-1 and batch-2 give batch.res. The first name must contain a
     * hyphen, otherwise substring throws.
     */
    private void removeFilesFromInputDirectory(final Path inputDirectory, final List<Path> multiFileList) {
        for (final Path multiFile : multiFileList) {
            final Path dataFile = inputDirectory.resolve(multiFile);
            deleteFile(dataFile);
        }
        final String filename = multiFileList.get(0).getFileName().toString();
        final String basename = filename.substring(0, filename.lastIndexOf("-"));
        deleteFile(inputDirectory.resolve(basename + ".res"));
    }

    /**
     * A missing file is logged only at debug level, and a failed delete at warn level. Neither
     * stops the remaining deletions.
     */
    private static void deleteFile(final Path dataFile) {
        if (Files.exists(dataFile)) {
            try {
                Files.delete(dataFile);
            } catch (final IOException e) {
                logger.warn("Error while deleting file {}", dataFile, e);
            }
        } else {
            logger.debug("File {} does not exist.", dataFile);
        }
    }
}
