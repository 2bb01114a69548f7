/*
 * Handles a channel's delivery reports for REST clients: it lists transaction ids, hands out a
 * report, cleans it up and marks it undelivered. Handing out a report reads the transaction, locks
 * it and reads the file "DR_<id>" from the channel's cache directory. That file is parsed into
 * global attributes, a FILES list of per-file maps and the MDN text, and the transaction is then
 * marked delivered whether or not the read worked. Cleaning deletes the report file and any "_MDN"
 * companion file, then marks the transaction cleaned. Undelivering checks the delivery status and
 * resets it through the repository. The repositories and the channel-to-directory map come from
 * the base class.
 */
package de.ei.eas2.rest.service.dr;

import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.db.TransactionLock;
import de.ei.eas2.db.TransactionRepository;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.rest.service.FileRepository;
import de.ei.eas2.rest.service.dr.DeliveryReportAttributes.FileAttributes;
import de.ei.eas2.rest.service.in.BasicTransactionFileScannerTemplateService;
import de.ei.eas2.rest.service.in.RestReceiveChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.client.ResourceAccessException;

/**
 * Central class to support transaction delivery reports.
 *
 * Synchronisation is handled by TransactionLock.
 */
@Service
class DeliveryReportService extends BasicTransactionFileScannerTemplateService {

	private static final Logger logger = LoggerFactory.getLogger(DeliveryReportService.class);

	/**
	 * Joined with the transaction id to form the cache file name, e.g. id 90 gives "DR_90";
	 * reading and deleting build the same name.
	 */
	static final String DELIVERY_REPORT_PREFIX = "DR_";

	/**
	 * Used only to look up the transaction's partner when an operator mail is sent.
	 */
	private final Database db = new Database();

	@Autowired
	DeliveryReportService(final TransactionRepository transactionRepository,
			final FileRepository fileRepository,
			final Map<RestReceiveChannel, Path> cacheDirectories) {

		super(transactionRepository, fileRepository, cacheDirectories);
	}

	List<Long> get(final RestReceiveChannel channel, final boolean delivered) {
		return transactionRepository.getTransactionIdsWithDeliveryReport(channel, delivered);
	}

	/**
	 * Fetches one report by id: it checks the channel, reads the transaction, validates its state,
	 * then takes the same locked delivery path as deliver(channel).
	 */
	Map<DeliveryReportAttributes, Object> get(final RestReceiveChannel channel, final Long transactionId) {
		restReceiveChannelGuard(channel);

		final Transaction transaction = transactionRepository.read(transactionId);

		Logging.setTransactionParameter(transaction);

		ensureCorrectTransactionStateForGet(channel, transaction);

		return deliverDeliveryReport(channel, transaction);
	}

	private void ensureCorrectTransactionStateForGet(final RestReceiveChannel channel, final Transaction transaction) {
		// A report can be fetched only if dir is "S", done is 1 and requestdr is positive, and
		// either error is 0 or status is 5. For example, error 3 with status 5 passes, but error 3
		// with status 4 throws.
		if (!transaction.getDir().equals("S") || transaction.getDone() != 1
				|| transaction.getRequestdr() <= 0 || (transaction.getError() != 0 && transaction.getStatus() != 5)) {
			throw new IllegalStateException("transaction has illegal state");
		}

		// Only status 2 (already cleaned) is rejected here, so a report can be fetched again after
		// it was delivered.
		final int deliveryStatus = deliveryStatus(channel, transaction);
		if (deliveryStatus == 2) {
			throw new IllegalStateException("already cleaned - cannot be undelivered");
		}
	}

	Map<DeliveryReportAttributes, Object> deliver(final RestReceiveChannel channel) {
		restReceiveChannelGuard(channel);

		// No state check here, unlike the fetch by id; the repository query chooses which
		// transaction comes next.
		final Transaction transaction = transactionRepository.nextFinishedRestTransactionWithDeliveryReport(channel);

		Logging.setTransactionParameter(transaction);

		return deliverDeliveryReport(channel, transaction);
	}

	private Map<DeliveryReportAttributes, Object> deliverDeliveryReport(final RestReceiveChannel channel,
			final Transaction transaction) {

		// The lock covers reading the file and updating the status, and the finally block releases
		// it on both success and failure.
		final TransactionLock lock = new TransactionLock(transaction, true);

		logger.info("delivering report via REST API (channel: {})", channel);

		final Path cacheDir = cacheDirectories.get(channel);

		try {
			return getGlobalAttributes(cacheDir, transaction);
		} catch (final Exception e) {
			// inform operator by sending a mail and store a description
			appendDescription(transaction, e.getMessage());
			sendOperatorMail(transaction, "Delivering report via REST API failed");

			// The exception is rethrown after the description and the mail, so the REST layer
			// still turns it into an error response.
			throw e;
		} finally {
			// Runs in finally, so the transaction is marked delivered even when reading or parsing
			// the report failed.
			transactionRepository.setRestTransactionDelivered(transaction, channel);
			lock.release();
		}
	}

	private static void appendDescription(final Transaction transaction, final String message) {
		// A null description becomes just the message; otherwise "; " separates the two, e.g.
		// "old" plus "x" gives "old; x".
		transaction.setDescr((transaction.getDescr() == null ? "" : transaction.getDescr() + "; ") + message);
	}

	private void sendOperatorMail(final Transaction transaction, final String subject) {
		final Partner partner = db.getPartner(transaction.getPid());
		OperatorMailCreator.forceCreateTransactionErrorOperatorMailIgnoreLimitedErrorHandling(partner, transaction, subject);
	}

	private Map<DeliveryReportAttributes, Object> getGlobalAttributes(final Path cacheDir,
			final Transaction transaction) {

		final String mdnMessage = transactionRepository.mdnMessageForTransaction(transaction);
		final byte[] deliveryReport = readDrFile(cacheDir, transaction);

		// The same bytes are parsed twice, once with each callback, and each callback ignores the
		// keys of the other kind. The second pass adds the FILES entry, and MDN is put last, so
		// the repository value replaces any MDN token from the file.
		final Map<DeliveryReportAttributes, Object> globalAttributes = readTokenValueFile(deliveryReport, this::addGlobalAttributes);
		globalAttributes.putAll(readTokenValueFile(deliveryReport, this::addFileAttributes));
		globalAttributes.put(DeliveryReportAttributes.MDN, mdnMessage);

		return globalAttributes;
	}

	private byte[] readDrFile(final Path cacheDir, final Transaction transaction) {
		final Path path = Paths.get(cacheDir.toString(), DELIVERY_REPORT_PREFIX + transaction.getId());

		return fileRepository.read(path);
	}

	public void clean(final Long transactionId, final RestReceiveChannel channel) {
		restReceiveChannelGuard(channel);

		final Transaction transaction = transactionRepository.read(transactionId);

		// Assert.notNull throws IllegalArgumentException with this message when no transaction was
		// read.
		Assert.notNull(transaction, "Transaction is required.");
		Logging.setTransactionParameter(transaction);

		ensureCorrectTransactionStateForClean(channel, transaction);

		logger.info("cleaning up report via REST API (channel: {})", channel);

		resetDescription(transaction);

		// Only ResourceAccessException is caught; the transaction is still marked cleaned
		// afterwards. Any other exception propagates and skips setRestTransactionCleaned.
		try {
			deleteFilesBelongingToDeliveryReport(channel, transaction);
		} catch (final ResourceAccessException e) {
			appendDescription(transaction, e.getMessage());
			sendOperatorMail(transaction, "Cleaning up report via REST API failed");
		}
		
		transactionRepository.setRestTransactionCleaned(transaction, channel);
	}

	private void deleteFilesBelongingToDeliveryReport(final RestReceiveChannel channel,
			final Transaction transaction) {

		final Path path = Paths.get(cacheDirectories.get(channel).toString(), DELIVERY_REPORT_PREFIX + transaction.getId());

		// The report file is deleted unconditionally, but the MDN file below only if it exists.
		fileRepository.delete(path);

		// The companion name appends "_MDN" to the report path, e.g. "DR_90_MDN".
		final Path potentialMdnPath = Paths.get(path + "_MDN");
		if (Files.exists(potentialMdnPath)) {
			fileRepository.delete(potentialMdnPath);
		}
	}

	private void ensureCorrectTransactionStateForClean(final RestReceiveChannel channel, final Transaction transaction) {
		// Cleaning needs a status other than 0 (not yet delivered) and 2 (already cleaned).
		final int deliveryStatus = deliveryStatus(channel, transaction);

		if (deliveryStatus == 0) {
			throw new IllegalStateException("not yet delivered - cannot be cleaned");
		}

		if (deliveryStatus == 2) {
			throw new IllegalStateException("already cleaned - cannot be cleaned again");
		}
	}

	public void undeliver(final Long transactionId, final RestReceiveChannel channel) {
		restReceiveChannelGuard(channel);
		final Transaction transaction = transactionRepository.read(transactionId);

		Assert.notNull(transaction, "Transaction is required.");

		Logging.setTransactionParameter(transaction);

		ensureCorrectTransactionStateForUndeliver(channel, transaction);

		final String msg = String.format("undelivering report via REST API (channel: %s)", channel);
		// This replaces the description instead of appending to it, unlike the delivery and clean
		// paths.
		transaction.setDescr(msg);
		logger.info(msg);

		transactionRepository.setRestTransactionAvailable(transaction, channel);
	}

	private void ensureCorrectTransactionStateForUndeliver(final RestReceiveChannel channel,
			final Transaction transaction) {

		final int deliveryStatus = deliveryStatus(channel, transaction);

		if (deliveryStatus == 0) {
			throw new IllegalStateException("not yet delivered - cannot be undelivered");
		}

		if (deliveryStatus == 2) {
			throw new IllegalStateException("already cleaned - cannot be undelivered");
		}
	}

	/**
	 * Collects file attributes of documents belonging to current transaction. A
	 * new file entry is started as soon as an attribute repeats for the current
	 * file.
	 * 
	 * @param map   the map to add attributes
	 * @param entry the entry to extract
	 */
	private void addFileAttributes(final Map<DeliveryReportAttributes, Object> map,
			final Map.Entry<String, String> entry) {

		// Keys that are not file attributes are left to addGlobalAttributes.
		if (!DeliveryReportAttributes.containsFileAttribute(entry.getKey())) {
			return;
		}

		// The first file key creates the list with one empty map, so the last-element lookups
		// below always find an element.
		if (!map.containsKey(DeliveryReportAttributes.FILES)) {
			final List<Map<FileAttributes, Object>> newList = new ArrayList<>();
			newList.add(new HashMap<>());

			map.put(DeliveryReportAttributes.FILES, newList);
		}

		@SuppressWarnings("unchecked")
		final List<Map<FileAttributes, Object>> files = (List<Map<FileAttributes, Object>>) map
				.get(DeliveryReportAttributes.FILES);
		final FileAttributes key = FileAttributes.valueOf(entry.getKey());
		
		// A repeated key starts a new file entry, so key order in the report matters. For example,
		// FILENAME=a, AS2NAME=b, FILENAME=c gives [{FILENAME=a, AS2NAME=b}, {FILENAME=c}].
		if (files.get(files.size() - 1).containsKey(key)) {
			files.add(new HashMap<>());
		}

		files.get(files.size() - 1)
				.put(key, entry.getValue());
	}

	private void addGlobalAttributes(final Map<DeliveryReportAttributes, Object> map,
			final Map.Entry<String, String> entry) {

		// Unknown tokens are dropped; a known token seen twice keeps its last value.
		if (!DeliveryReportAttributes.contains(entry.getKey())) {
			return;
		}

		map.put(DeliveryReportAttributes.valueOf(entry.getKey()), entry.getValue());
	}
}
