/*
 * Serves received transactions to REST receive channels from each channel's cache directory: it
 * lists ids, delivers a transaction (by id or the next finished one), undelivers it, and cleans up
 * its files. Delivery reads the transaction's .res token-value file into global attributes and
 * adds a FILES list with one attribute map per data file. It then queues a REST receive event and
 * marks the transaction delivered. The inherited deliveryStatus gates the calls: get rejects
 * cleaned transactions, while clean and undeliver accept only delivered, uncleaned ones. A failed
 * delivery records an error on the transaction and mails the operator.
 */
package de.ei.eas2.rest.service.in;

import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerJDBCRepositoryImpl;
import de.ei.eas2.db.PartnerRepository;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.db.TransactionRepository;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.rest.service.FileRepository;
import de.ei.eas2.rest.service.in.TransactionReceiveAttributes.FileAttributes;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResourceAccessException;

@Service
class TransactionReceiveService extends BasicTransactionFileScannerTemplateService {

    private static final Logger logger = LoggerFactory.getLogger(TransactionReceiveService.class);

    private final PartnerRepository partnerRepository;

    /**
     * A separate Database instance, used only to look up the partner for operator mails, while
     * ack-mode lookups go through partnerRepository.
     */
    private final Database db;

    @Autowired
    TransactionReceiveService(final TransactionRepository transactionRepository,
                              final FileRepository fileRepository,
                              final PartnerRepository partnerRepository,
                              final Map<RestReceiveChannel, Path> cacheDirectories) {
        super(transactionRepository, fileRepository, cacheDirectories);
        this.partnerRepository = partnerRepository;
        this.db = new Database();
    }

    /**
     * Returns the channel's transaction ids, filtered by the delivered flag, straight from the
     * repository.
     */
    List<Long> get(final RestReceiveChannel channel, final boolean delivered) {
        return transactionRepository.getTransactionIds(channel, delivered);
    }

    /**
     * Any delivery status other than 2 (cleaned) passes the state check, so an already delivered
     * transaction can be fetched again by id.
     */
    Map<TransactionReceiveAttributes, Object> get(final RestReceiveChannel channel, final Long transactionId) {
        restReceiveChannelGuard(channel);
        var transaction = transactionRepository.read(transactionId);
        Logging.setTransactionParameter(transaction);
        ensureCorrectTransactionStateForGet(channel, transaction);
        return deliverTransaction(channel, transaction);
    }

    private void ensureCorrectTransactionStateForGet(RestReceiveChannel channel, Transaction transaction) {
        var partnerAckMode = getPartnerAckMode(transaction);
        // a received transaction must be done, or finished without error for partners with ack mode 0
        if (!transaction.getDir().equals("R")
                || transaction.getDone() != 1
                && (transaction.getStatus() != 2
                || partnerAckMode != 0
                || transaction.getError() != 0)) {
            throw new IllegalStateException("transaction has illegal state");
        }
        var deliveryStatus = deliveryStatus(channel, transaction);
        if (deliveryStatus == 2) {
            throw new IllegalStateException("already cleaned - cannot be retrieved");
        }
    }

    /**
     * Falls back to 1 when there is no partner id or the partner does not exist, which keeps such
     * transactions out of the ack-mode-0 exception in the get check.
     */
    private int getPartnerAckMode(Transaction transaction) {
        if (transaction.getPid() != null) {
            try {
                var partner = partnerRepository.requiredPartner(transaction.getPid());
                return partner.getAckmode();
            } catch (PartnerJDBCRepositoryImpl.PartnerDoesNotExistException e) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Takes the repository's next finished transaction for the channel and delivers it like get
     * does, but without the state check.
     */
    Map<TransactionReceiveAttributes, Object> deliver(final RestReceiveChannel channel) {
        restReceiveChannelGuard(channel);
        var transaction = transactionRepository.nextFinishedRestTransaction(channel);
        Logging.setTransactionParameter(transaction);
        return deliverTransaction(channel, transaction);
    }

    private Map<TransactionReceiveAttributes, Object> deliverTransaction(RestReceiveChannel channel,
                                                                         Transaction transaction) {
        logger.info("delivering transaction via REST API (channel: {})", channel);
        // Queues the event before the finally block marks the transaction delivered, and returns
        // an unmodifiable view of the attributes.
        var cacheDir = cacheDirectories.get(channel);

        try {
            var globalAttributes = getGlobalAttributes(transaction, cacheDir);
            var event = TTEventFactory.createRestApiRcvEvent(globalAttributes);
            TTHandler.queueEvent(event);
            return Collections.unmodifiableMap(globalAttributes);
        } catch (Exception e) {
            transaction.setError(1);
            transaction.setDescr(e.getMessage());
            transactionRepository.update(transaction);
            sendOperatorMail(transaction);
            throw e;
        } finally {
            // A transaction that already had a non-zero error before delivery is also not marked
            // delivered, even if no exception occurred.
            if (transaction.getError() == 0) {
                transactionRepository.setRestTransactionDelivered(transaction, channel);
            }
        }
    }

    private void sendOperatorMail(Transaction transaction) {
        var partner = db.getPartner(transaction.getPid());
        OperatorMailCreator.createTransactionErrorOperatorMail(partner, transaction);
    }

    /**
     * Reads the .res file once and parses it into the global attributes; for a single-file
     * transaction the same bytes are parsed again for the file attributes.
     */
    private Map<TransactionReceiveAttributes, Object> getGlobalAttributes(Transaction transaction, Path cacheDir) {
        var multifiles = multiFiles(transaction);
        var resFileAsByteArray = readResFile(transaction, cacheDir, multifiles);
        var globalAttributes = readTokenValueFile(resFileAsByteArray, this::addGlobalAttributes);
        globalAttributes.put(TransactionReceiveAttributes.FILES, getFileAttributesList(transaction, cacheDir, multifiles,
                resFileAsByteArray));
        return globalAttributes;
    }

    private byte[] readResFile(Transaction transaction, Path cacheDir,
                               Collection<Multifile> multifiles) {
        var resFilePath = resFile(transaction, cacheDir, multifiles);
        return fileRepository.read(resFilePath);
    }

    /**
     * A transaction without multifile parts yields exactly one map; otherwise there is one map per
     * part, in the order the repository returned them.
     */
    private Collection<Map<FileAttributes, Object>> getFileAttributesList(Transaction transaction, Path cacheDir, Collection<Multifile> multifiles, byte[] resFileAsByteArray) {
        Collection<Map<FileAttributes, Object>> fileAttributesList = new ArrayList<>();
        if (multifiles.isEmpty()) {
            fileAttributesList.add(getFileAttributesForSingleFile(transaction, cacheDir, resFileAsByteArray));
        } else {
            multifiles.forEach(multifile -> fileAttributesList.add(getFileAttributesForMultifile(multifile, cacheDir)));
        }
        return fileAttributesList;
    }

    /**
     * Filename and content type come only from matching keys in the .res file; content is read
     * from the cache file named after the transaction, and both checksum values come from the
     * transaction record.
     */
    private Map<FileAttributes, Object> getFileAttributesForSingleFile(Transaction transaction,
                                                                       Path cacheDir,
                                                                       byte[] resFileAsByteArray) {
        var fileAttributes = readTokenValueFile(resFileAsByteArray, this::addFileAttributes);
        fileAttributes.put(FileAttributes.CONTENT, getFileContent(transaction.getName(), cacheDir));
        fileAttributes.put(FileAttributes.CHECKSUM_ALGORITHM, transaction.getChecksumAlgorithm());
        fileAttributes.put(FileAttributes.CHECKSUM_DIGEST, transaction.getChecksumDigest());
        return fileAttributes;
    }

    /**
     * A zero multifile flag marks a single-file transaction and gives an empty collection;
     * otherwise parts must exist and one part must have a name, or Assert throws
     * IllegalArgumentException.
     */
    private Collection<Multifile> multiFiles(final Transaction transaction) {
        Collection<Multifile> multifiles = new ArrayList<>();
        if (transaction.getMultifile() != 0) {
            multifiles.addAll(transactionRepository.multifiles(transaction));
            Assert.isTrue(!multifiles.isEmpty(), "At least one multifilepart should be found in database.");
            Assert.hasText(multifiles.stream().findAny().get().getName(), "Multifile name is required.");
        }
        return multifiles;
    }

    /**
     * Multifile parts share a base name: for example "order-3" becomes "order" and resolves to
     * <cacheDir>/order.res. A single file named "in/order.edi" gives <cacheDir>/order.edi.res,
     * because getFilename keeps only the part after the last '/'.
     */
    private Path resFile(final Transaction transaction, final Path cacheDir, final Collection<Multifile> multifiles) {
        String filename;
        if (multifiles.isEmpty()) {
            filename = transaction.getName();
        } else {
            // multifile parts carry a numeric "-<n>" suffix; the res file uses the base name
            filename = multifiles.stream().findAny().get().getName().replaceFirst("-[0-9]+$", "");
        }
        return Paths.get(cacheDir.toString(), StringUtils.getFilename(filename) + ".res");
    }

    /**
     * A ResourceAccessException while deleting is recorded in the description and mailed, but the
     * transaction is still marked cleaned; any other exception propagates and leaves it uncleaned.
     */
    public void clean(final Long transactionId, final RestReceiveChannel channel) {
        restReceiveChannelGuard(channel);
        Transaction transaction = transactionRepository.read(transactionId);
        Assert.notNull(transaction, "Transaction is required.");
        Logging.setTransactionParameter(transaction);

        ensureCorrectTransactionStateForClean(channel, transaction);

        logger.info("cleaning up transaction via REST API (channel: {})", channel);
        resetDescription(transaction);

        try {
            deleteFilesBelongingToTransaction(channel, transaction);
        } catch (ResourceAccessException e) {
            transaction.setDescr(e.getMessage());
            sendOperatorMail(transaction);
        }
        transactionRepository.setRestTransactionCleaned(transaction, channel);
    }

    private void ensureCorrectTransactionStateForClean(RestReceiveChannel channel, Transaction transaction) {
        var deliveryStatus = deliveryStatus(channel, transaction);
        // Only delivery status 0 (not delivered) and 2 (cleaned) are rejected; any other value
        // passes.
        if (deliveryStatus == 0) {
            throw new IllegalStateException("not yet delivered - cannot be cleaned");
        } else if (deliveryStatus == 2) {
            throw new IllegalStateException("already cleaned - cannot be cleaned again");
        }
    }

    private void deleteFilesBelongingToTransaction(RestReceiveChannel channel, Transaction transaction) {
        Collection<Path> filesToClean = new ArrayList<>();
        var multiFiles = multiFiles(transaction);
        var cacheDir = cacheDirectories.get(channel);
        // The .res file is queued first, then the data file or the part files.
        filesToClean.add(resFile(transaction, cacheDir, multiFiles));
        if (multiFiles.isEmpty()) {
            filesToClean.add(Paths.get(cacheDir.toString(), StringUtils.getFilename(transaction.getName())));
        } else {
            filesToClean.addAll(
                    multiFiles.stream().map(multifile -> filePath(multifile.getName(), cacheDir)).collect(Collectors.toSet()));
        }
        filesToClean.forEach(fileRepository::delete);
    }

    /**
     * Needs a named transaction that was delivered but not yet cleaned; it stores the log message
     * as the description and has the repository make the transaction available on the channel
     * again.
     */
    public void undeliver(final Long transactionId, final RestReceiveChannel channel) {
        restReceiveChannelGuard(channel);
        var transaction = transactionRepository.read(transactionId);
        Assert.notNull(transaction, "Transaction is required.");
        Assert.hasText(transaction.getName(), "Transaction name is required.");
        Logging.setTransactionParameter(transaction);

        ensureCorrectTransactionStateForUndeliver(channel, transaction);

        String msg = String.format("undelivering transaction via REST API (channel: %s)", channel);
        transaction.setDescr(msg);
        logger.info(msg);
        transactionRepository.setRestTransactionAvailable(transaction, channel);
    }

    private void ensureCorrectTransactionStateForUndeliver(RestReceiveChannel channel, Transaction transaction) {
        var deliveryStatus = deliveryStatus(channel, transaction);
        if (deliveryStatus == 0) {
            throw new IllegalStateException("not yet delivered - cannot be undelivered");
        } else if (deliveryStatus == 2) {
            throw new IllegalStateException("already cleaned - cannot be undelivered");
        }
    }

    /**
     * Unlike the builder's maps, null values are stored here, so a part without a content type
     * still has a CONTENT_TYPE key; FILENAME is the part's as2name, while CONTENT is read from the
     * cache file named by the part's name.
     */
    private Map<FileAttributes, Object> getFileAttributesForMultifile(final Multifile multifile, final Path cacheDir) {
        Map<FileAttributes, Object> fileAttributeMap = new EnumMap<>(FileAttributes.class);
        fileAttributeMap.put(FileAttributes.FILENAME, multifile.getAs2name());
        fileAttributeMap.put(FileAttributes.CONTENT, getFileContent(multifile.getName(), cacheDir));
        fileAttributeMap.put(FileAttributes.CONTENT_TYPE, multifile.getContType());
        fileAttributeMap.put(FileAttributes.CHECKSUM_ALGORITHM, multifile.getChecksumAlgorithm());
        fileAttributeMap.put(FileAttributes.CHECKSUM_DIGEST, multifile.getChecksumDigest());
        return fileAttributeMap;
    }

    private byte[] getFileContent(String filename, Path cacheDir) {
        Path datafile = filePath(filename, cacheDir);
        return fileRepository.read(datafile);
    }

    /**
     * getFilename drops any directory part, so "a/b.edi" resolves to <cacheDir>/b.edi.
     */
    private Path filePath(final String name, final Path cacheDir) {
        return Paths.get(cacheDir.toString(), StringUtils.getFilename(name));
    }

    /**
     * Drops keys that do not match a TransactionReceiveAttributes constant, so valueOf only sees
     * names the contains check accepted; the values are stored as raw strings.
     */
    private void addGlobalAttributes(final Map<TransactionReceiveAttributes, Object> map, final Map.Entry<String, String> entry) {
        if (TransactionReceiveAttributes.contains(entry.getKey())) {
            map.put(TransactionReceiveAttributes.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Handles file-level keys the same way: unknown keys are dropped and values stay strings for
     * the builder to convert later.
     */
    private void addFileAttributes(final Map<TransactionReceiveAttributes.FileAttributes, Object> map, final Map.Entry<String, String> entry) {
        if (TransactionReceiveAttributes.containsFileAttribute(entry.getKey())) {
            map.put(TransactionReceiveAttributes.FileAttributes.valueOf(entry.getKey()), entry.getValue());
        }
    }

}
