/*
 * Base class for sender threads that deliver one SendItem. doTransfer runs a fixed pipeline: an
 * implicit-skip check, partner checks, loading the data, encoding (MDN, PGP or MIME), transfer
 * through a transferer made by the factory, and receiving the acknowledgement. It then writes
 * traces, records success statistics and queues a tracking event. Each failing stage writes its
 * outcome into the Transaction, persists it through db.updateTransaction and returns. An optional
 * Bool shared with the caller carries connection failures between transfers. When it is already
 * true and implicit retry is configured, later items are skipped. Subclasses create the SendItem
 * and hold the transaction lock.
 */
package de.ei.eas2.threads.sender.dispatch;

import de.ei.commons.util.StringUtil;
import de.ei.eas2.as2.MDNFile;
import de.ei.eas2.common.Bool;
import de.ei.eas2.common.IOTrace;
import de.ei.eas2.common.MemoryChecker;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.PropertyStore;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.stats.AutoDisableManager;
import de.ei.eas2.stats.IncidentStatus;
import de.ei.eas2.stats.MailSrvStatusManager;
import de.ei.eas2.stats.PartnerStatusManager;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.sender.MimeEncoder;
import de.ei.eas2.threads.sender.MimeEncoderForAsyncMdn;
import de.ei.eas2.threads.sender.PgpEncoder;
import de.ei.eas2.threads.sender.item.SendDirectItem;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;
import de.ei.eas2.threads.sender.partner.SendPartner;
import de.ei.eas2.threads.sender.transfer.AckReceiver;
import de.ei.eas2.threads.sender.transfer.DataTransferer;
import de.ei.eas2.threads.sender.transfer.DataTransfererFactory;
import de.ei.eas2.threads.sender.transfer.TransferData;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileTransfer extends Eas2Thread {

	protected static final Logger logger = LoggerFactory.getLogger(FileTransfer.class);

	/**
	 * Read once, when the class is loaded.
	 */
	private static final PropertyStore.BooleanProperty connectRetryImplicit;
	static {
		connectRetryImplicit = PropertyReader.isErrHandlingConnectRetryImplicit();
	}

	/**
	 * Chooses which kind of SendItem a subclass creates.
	 */
	public static enum SendMode {
		NORMAL, MDN, INF
	}

	private static final Database db = new Database();

	/**
	 * With no feedback object, the implicit skip never applies and connection failures are not
	 * reported back.
	 */
	protected void doTransfer(SendItem sndItem) {
		doTransfer(sndItem, null);
	}

	protected void doTransfer(SendItem sndItem, Bool connectErrorFeedback) {
		SendPartner sendPartner = sndItem.getPartner();
		Partner partner = sendPartner.getPartner();
		Transaction transaction = sndItem.getTransaction();
		logger.info("transmitting message - MSGID: {}", transaction.getMsgid());

		// An item is skipped only if an earlier transfer sharing this feedback object failed to
		// connect and the implicit-retry property is on.
		if (connectErrorFeedback != null && connectErrorFeedback.booleanValue()
				&& connectRetryImplicit.isTrue()) {
			logger.warn("implicit retry activated - skipping transaction");
			sndItem.setTransactionToError("LOCAL: implicit retry - transaction skipped");
			db.updateTransaction(transaction);
			return;
		}

		if (partner == null) {
			handleUnknownPartner(transaction);
			return;
		}
		// A disabled partner blocks only non-direct transfers (directTransfer 0); direct transfers
		// still go out.
		if (partner.isSendDisabled() && (transaction.getDirectTransfer() == 0)) {
			handleDisabledPartner(sndItem, transaction);
			return;
		}

		TransferData data;
		try {
			data = sndItem.loadTransferData();
		} catch (OutOfMemoryError e) {
			logger.error("OutOfMemoryError");
			transaction.setInprocess(0);
			transaction.setError(1);
			transaction.setDescr("LOCAL: OutOfMemoryError");
			db.updateTransaction(transaction);
			return;
		} catch (Exception e) {
			logger.error("access to file failed");
			logger.error(e.getMessage());
			transaction.setInprocess(0);
			transaction.setError(1);
			transaction.setDescr("LOCAL: " + e.getMessage());
			db.updateTransaction(transaction);
			return;
		}

		MimeEncoder mimeEncoder;
		try {
			// MDN items are encoded from their MDNFile instead of from the loaded transfer data.
			if (sndItem instanceof SendMdnItem sendMdnItem) {
				MDNFile mdn = sendMdnItem.getMdn();
				mimeEncoder = new MimeEncoderForAsyncMdn(transaction, partner);
				((MimeEncoderForAsyncMdn) mimeEncoder).encodeData(mdn);
			} else {
				// SMTP with PGP selects PGP encoding instead of MIME.
				if (partner.getSmtp() == Partner.SMTP_PGP) {
					mimeEncoder = new PgpEncoder(transaction, partner);
				} else {
					mimeEncoder = new MimeEncoder(transaction, partner);
				}
				mimeEncoder.encodeData(data);
			}

			// Saves the transaction state after encoding, before anything is sent.
			db.updateTransaction(transaction);
		} catch (Exception e) {
			handleMimeEncodeError(sndItem, transaction, e);
			return;
		} finally {
			// Runs after encoding whether it succeeded or failed.
			MemoryChecker.check();
		}

		DataTransferer dataTransferer = null;
		String hostIp;
		try {
			DataTransfererFactory dtf = new DataTransfererFactory();
			dataTransferer = dtf.createTransferer(sendPartner, sndItem);
			dataTransferer.transfer(mimeEncoder);
			// hostIp is only set when the transfer succeeds. It is later used by the success and
			// failure statistics.
			hostIp = dataTransferer.getHostIp();
			db.updateTransaction(transaction);
		} catch (Exception e) {
			// dataTransferer may still be null if the factory threw. recordNonSmtpErrors allows
			// for that.
			handleTransferErrors(
					sndItem, connectErrorFeedback, transaction, dataTransferer, e);
			return;
		}

		AckReceiver ackReceiver = dataTransferer.createAckReceiver();
		String remoteServerIdentification = null;
		try {
			ackReceiver.receive();
			remoteServerIdentification = ackReceiver.getRemoteServerIdentification();
			// Acknowledgement handling happens only once the transaction is marked done.
			if (transaction.getDone() != 0) {
				handleAcknowledgement(sndItem, transaction);
			}
			releaseFrozenTransactions(sendPartner);
		} catch (Exception e) {
			// Only transaction data reaches the handler, not the exception.
			// remoteServerIdentification stays null if receive threw.
			handleAcknowledgementError(
					sndItem, partner, transaction, hostIp, remoteServerIdentification);
			return;
		} finally {
			// Runs on success and on failure. Both traces take their error state from the
			// transaction's error flag.
			db.updateTransactionIfOpen(transaction);
			IOTrace ioSndTrace = dataTransferer.getIOTrace();
			if (ioSndTrace != null) {
				ioSndTrace.setErrorState(transaction.getError() != 0);
				ioSndTrace.attachPartner(partner);
				ioSndTrace.writeTraceToFile();
			}
			IOTrace ioRcvTrace = ackReceiver.getIOTrace();
			if (ioRcvTrace != null) {
				ioRcvTrace.setErrorState(transaction.getError() != 0);
				ioRcvTrace.attachPartner(partner);
				ioRcvTrace.writeTraceToFile();
			}
		}

		AutoDisableManager.recordTransferSuccess(transaction.getPid());
		// If hostIp is empty, the transaction's hisid is recorded instead.
		PartnerStatusManager.recordTransferSuccess(transaction,
				StringUtil.isEmpty(hostIp) ? transaction.getHisid() : hostIp,
				remoteServerIdentification);
		// A recovery mail is possible only when the transaction is done and error-free.
		if ((transaction.getDone() != 0) && (transaction.getError() == 0)) {
			IncidentStatus is = PartnerStatusManager.recordErrorFreeTransfer(transaction);
			if (is.hasRecoveredFromIncident()) {
				OperatorMailCreator.createPartnerRecoveredOperatorMail(
						partner, is.getPartnerStatus(), transaction);
			}
		}
		if (transaction.getSmtp() != 0) {
			IncidentStatus is = MailSrvStatusManager.recordSMTPSuccess(transaction);
			if (is.hasRecoveredFromIncident()) {
				OperatorMailCreator.createMailSrvRecoveredOperatorMail(
						is.getMailSrvStatus(), transaction);
			}
		}

		// Transactions with directTransfer 1 queue no tracking event here.
		if (transaction.getDirectTransfer() != 1) {
			TTEvent event = TTEventFactory.createMsgSndEvent(sndItem);
			TTHandler.queueEvent(event);
		}
	}

	/**
	 * Finalizes the transaction with a LOCAL error, persists it and moves the item's file to the
	 * errors directory.
	 */
	private void handleMimeEncodeError(
			SendItem sndItem, Transaction transaction, Exception e) {
		if (logger.isDebugEnabled()) {
			e.printStackTrace();
		}
		logger.error("MIME encoding failed");
		logger.error(e.getMessage());
		sndItem.finalizeTransactionWithError("LOCAL: " + e.getMessage());
		db.updateTransaction(transaction);
		sndItem.moveToErrorsDir();
	}

	/**
	 * MDN items get the MDN error flag and all other items the normal error flag, so the error is
	 * recorded where it applies.
	 */
	private void handleDisabledPartner(SendItem sndItem, Transaction transaction) {
		logger.error("partner '{}' is disabled", transaction.getPid());
		transaction.setInprocess(0);
		transaction.setDescr("LOCAL: partner is disabled");
		if (sndItem instanceof SendMdnItem) {
			transaction.setMdnerror(1);
		} else {
			transaction.setError(1);
		}
		db.updateTransaction(transaction);
	}

	/**
	 * For a direct transfer, retries -1 and done 1 are set after the error, so the transaction is
	 * closed rather than retried.
	 */
	private void handleUnknownPartner(Transaction transaction) {
		logger.error("partner '{}' not in database", transaction.getPid());
		transaction.setInprocess(0);
		transaction.setError(1);
		transaction.setDescr("LOCAL: partner not in database");
		if (transaction.getDirectTransfer() != 0) {
			logger.warn("direct transfer - retries suppressed");
			transaction.setRetries(-1);
			transaction.setDone(1);
		}
		db.updateTransaction(transaction);
	}

	/**
	 * Returns without statistics or an event unless the transaction is done. Direct items skip the
	 * operator mail, incident tracking and auto-stop, but still queue the tracking event.
	 */
	private void handleAcknowledgementError(SendItem sndItem, Partner partner,
			Transaction transaction, String hostIp, String remoteServerIdentification) {
		if (!sndItem.isTransactionDone()) {
			return;
		}
		sndItem.moveToErrorsDir();
		AutoDisableManager.recordTransferFailure(transaction);
		PartnerStatusManager.recordTransferFailure(
				transaction, hostIp, remoteServerIdentification);

		if (!(sndItem instanceof SendDirectItem)) {
			logger.warn("-- sending operator mail --");
			OperatorMailCreator.createTransactionErrorOperatorMail(partner, transaction);
			IncidentStatus is = PartnerStatusManager.recordTransactionError(transaction);
			if (is.isNewIncident()) {
				OperatorMailCreator.createPartnerIncidentOperatorMail(
						partner, is.getPartnerStatus(), transaction);
			}
			if (Transaction.ERROR_HANDLING_LIMITED == transaction.getErrorHandling()) {
				logger.info("limited error handling activated - initiating auto-stop");
				transaction.doAutoStop();
			}
		}

		TTEvent event = TTEventFactory.createMsgSndEvent(sndItem);
		TTHandler.queueEvent(event);
	}

	/**
	 * An errored file goes to the errors directory unless it is an MDN for a received transaction,
	 * which is removed like a successful one. Only error-free transactions get a delivery report.
	 */
	private void handleAcknowledgement(SendItem sndItem, Transaction t) {
		if ((t.getError() != 0) && !isMdnForReceivedTransaction(t)) {
			sndItem.moveToErrorsDir();
		} else {
			sndItem.deepRemoveFile();
		}
		if (t.getError() == 0) {
			sndItem.createDeliveryReport();
		} else if (Transaction.ERROR_HANDLING_LIMITED == t.getErrorHandling()) {
			logger.info("limited error handling activated - initiating auto-stop");
			t.doAutoStop();
		}
	}

	/**
	 * True for status code 3 with direction R.
	 */
	private boolean isMdnForReceivedTransaction(Transaction t) {
		return (t.getStatus() == 3)
				&& t.getDir().equals("R");
	}

	/**
	 * A connection failure sets the shared feedback flag so later items with the same flag can be
	 * skipped. The transaction's smtp flag decides which statistics are updated, and a tracking
	 * event is always queued.
	 */
	private void handleTransferErrors(SendItem sndItem, Bool connectErrorFeedback,
			Transaction transaction, DataTransferer dataTransferer, Exception e) {
		if (e instanceof DataTransferer.ConnectionFailedException && connectErrorFeedback != null) {
			connectErrorFeedback.set(true);
		}
		db.updateTransaction(transaction);
		if (transaction.getSmtp() == 0) {
			recordNonSmtpErrors(transaction, dataTransferer);
		}
		if (transaction.getSmtp() != 0) {
			recordSmtpErrors(transaction);
		}
		TTEvent event = TTEventFactory.createMsgSndEvent(sndItem);
		TTHandler.queueEvent(event);
	}

	private void recordNonSmtpErrors(Transaction t, DataTransferer dataTransferer) {
		String hostIp = null;
		if (dataTransferer != null) {
			hostIp = dataTransferer.getHostIp();
		}
		AutoDisableManager.recordTransferFailure(t);
		PartnerStatusManager.recordTransferFailure(t, hostIp, null);
	}

	private void recordSmtpErrors(Transaction t) {
		IncidentStatus is = MailSrvStatusManager.recordSMTPFailure(t);
		if (is.isNewIncident()) {
			OperatorMailCreator.createMailSrvIncidentOperatorMail(is.getMailSrvStatus(), t);
		}
	}

	/**
	 * Protected so subclasses can replace it. By default it delegates to the SendPartner.
	 */
	protected void releaseFrozenTransactions(SendPartner sndPart) throws SQLException {
		sndPart.releaseFrozenTransactions();
	}

}
