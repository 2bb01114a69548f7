/*
 * Performs one database clean-up pass on its own thread, guarded by a static flag so that
 * overlapping passes are dropped. The pass deletes old transactions, trims the transaction count,
 * deletes old log lines and obsolete MDN messages, stops endless retries and forces a stop on
 * long-open transactions. It then reports transactions and delivery reports that were retrieved
 * but not cleared. All limits are static and read from properties once when the class is loaded,
 * and a limit of zero or less disables the matching stop or report step. Every per-transaction
 * loop ends once stopRequest is set.
 */
package de.ei.eas2.threads;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.omail.OperatorMail;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseMaintenance
	extends Eas2Thread
{
	private static final Logger logger = LoggerFactory.getLogger(DatabaseMaintenance.class);

	/**
	 * Shared with the DBWatcher that starts this thread; not created here.
	 */
	private final Database db;
	private static int maxQueueAge = 0;
	private static long maxQueueCount = 0;
	private static int maxLogAge = 0;
	private static int maxRetryAge = 0;
	private static int maxOpenAge = 0;
	private static int maxOverdueAge = 0;

	/**
	 * Process-wide flag that lets only one maintenance pass run at a time, whichever instance
	 * started it.
	 */
	private static final AtomicBoolean maintenanceIsRunning = new AtomicBoolean(false);

	/**
	 * Parsed once at class load; a non-numeric property makes the static initializer fail, after
	 * which the class cannot be used.
	 */
	static
	{
		maxQueueAge = Integer.parseInt(PropertyReader.getMaxQueueAge());
		maxQueueCount = Long.parseLong(PropertyReader.getMaxQueueCount());
		maxLogAge = Integer.parseInt(PropertyReader.getMaxDbLogAge());
		maxRetryAge = Integer.parseInt(PropertyReader.getMaxRetryAge());
		maxOpenAge = Integer.parseInt(PropertyReader.getMaxOpenAge());
		maxOverdueAge = Integer.parseInt(PropertyReader.getMaxOverDueAge());
	}

	public DatabaseMaintenance(Database db)
	{
		this.db = db;
	}

	@Override
	protected String getThreadName()
	{
		return "DBMAINT";
	}

	@Override
	public void run()
	{
		boolean ok = register();

		if(!ok)
		{
			return;
		}

		// A second thread arriving while a pass is running unregisters and exits without touching
		// the database. Only the thread that set the flag clears it in finally.
		if(!maintenanceIsRunning.compareAndSet(false, true))
		{
			logger.debug("# database maintenance is still running #");
			unregister();
			return;
		}

		long num;

		// The steps run in sequence; an exception in one skips all later steps and is reported by
		// log and operator mail. The finally block always clears the flag and unregisters.
		try
		{
			logger.debug("# running database maintenance #");
			logger.debug("# deleting old transactions in db #");
			// Both deletions are handed stopRequest along with their limit.
			num = db.delOldTransactions(maxQueueAge, stopRequest);
			logger.debug("# {} transactions deleted #", num);

			logger.debug("# reducing transactions to max count #");
			num = db.reduceTransactionCount(maxQueueCount, stopRequest);
			logger.debug("# {} transactions deleted #", num);

			logger.debug("# deleting log lines older than {} in db #", maxLogAge);
			db.delOldLogLines(maxLogAge);
			logger.debug("# old log lines deleted #");

			logger.debug("# deleting obsolete MDN messages in db #");
			db.delObsoleteMdnMessages();
			logger.debug("# obsolete MDN messages deleted #");

			logger.debug("# stop retries for transactions older than {} days #", maxRetryAge);
			num = stopRetriesForOldTransactions();
			logger.debug("# retries stopped for {} transactions #", num);

			logger.debug("# force stop for transactions older than {} days #", maxOpenAge);
			num = stopOldOpenTransactions();
			logger.debug("# stop forced for {} transactions #", num);

			logger.debug("# check for overdue transaction older than {} minutes #", maxOverdueAge);
			num = reportOverDueTransactions();
			logger.debug("# reported {} overdue transactions #", num);

			logger.debug("# check for overdue delivery reports older than {} minutes #", maxOverdueAge);
			num = reportOverDueDeliveryReports();
			logger.debug("# reported {} overdue delivery reports #", num);

		}
		catch(Exception e)
		{
			logger.error("Database maintenance failed.", e);
			OperatorMailCreator.createNonSpecificOperatorMail(OperatorMail.SEVERITY.ERROR,
					String.format("Database maintenance failed: %s", e.getMessage()));
		}
		finally
		{
			logger.debug("# database maintenance finished #");
			maintenanceIsRunning.set(false);
			unregister();
		}
	}

	private int reportOverDueTransactions()
	{
		if(maxOverdueAge <= 0)
		{
			return 0;
		}

		int count = 0;
		// Each overdue transaction is reported once: the description written by the report
		// contains the phrase that isOverdueNotReported looks for, so later passes skip it.
		try (Database.TransactionIterator transactionIterator = db.getOverDueTransactionsDeliveredIterator(maxOverdueAge))
		{
			Transaction transaction;
			while((transaction = transactionIterator.next()) != null && !stopRequest.booleanValue())
			{
				if(isOverdueNotReported(transaction))
				{
					reportOverdueTransaction(transaction);
					count++;
				}
			}
		}
		catch(SQLException | IOException e)
		{
			// A read or close failure calls doPanicShutdown, and the count reached so far is still
			// returned.
			doPanicShutdown(e);
		}
		finally
		{
			// The report step sets the logging context without clearing it, so it is reset once
			// here after the loop.
			Logging.resetTransactionParameter();
		}
		return count;
	}

	private boolean isOverdueNotReported(Transaction transaction)
	{
		// A null description counts as not yet reported. Both report texts contain the checked
		// phrase, so the same check serves transactions and delivery reports.
		return transaction.getDescr() == null || !transaction.getDescr().contains("was not cleared afterwards");
	}

	private void reportOverdueTransaction(Transaction transaction)
	{
		Logging.setTransactionParameter(transaction);
		// The description is replaced rather than prefixed, and it is saved before the operator
		// mail is created.
		logger.warn("The transaction was retrieved more than {} minutes ago but was not cleared afterwards.", maxOverdueAge);
		transaction.setDescr("The transaction was retrieved more than " + maxOverdueAge + " minutes ago was not cleared afterwards. The transaction was probably not processed further by the retrieving system.");
		db.updateTransaction(transaction);
		sendOperatorMailIgnoreLimitedErrorHandling(transaction, "Transaction was retrieved but not cleared");
	}

	private int reportOverDueDeliveryReports()
	{
		if(maxOverdueAge <= 0)
		{
			return 0;
		}

		int count = 0;
		try (Database.TransactionIterator transactionIterator = db.getOverDueDeliveryReportDeliveredIterator(maxOverdueAge))
		{
			Transaction transaction;
			while((transaction = transactionIterator.next()) != null && !stopRequest.booleanValue())
			{
				if(isOverdueNotReported(transaction))
				{
					reportOverdueDeliveryReport(transaction);
					count++;
				}
			}
		}
		catch(SQLException | IOException e)
		{
			doPanicShutdown(e);
		}
		finally
		{
			Logging.resetTransactionParameter();
		}
		return count;
	}

	private void reportOverdueDeliveryReport(Transaction transaction)
	{
		Logging.setTransactionParameter(transaction);
		logger.warn("The delivery report for this transaction was retrieved more than {} minutes ago but was not cleared afterwards.", maxOverdueAge);
		transaction.setDescr("The delivery report for this transaction was retrieved more than " + maxOverdueAge + " minutes ago but was not cleared afterwards. The delivery report was probably not processed further by the retrieving system.");
		db.updateTransaction(transaction);
		sendOperatorMailIgnoreLimitedErrorHandling(transaction, "Delivery report was retrieved but not cleared");
	}

	private void sendOperatorMailIgnoreLimitedErrorHandling(Transaction transaction, String subject)
	{
		Partner partner = db.getPartner(transaction.getPid());
		OperatorMailCreator.forceCreateTransactionErrorOperatorMailIgnoreLimitedErrorHandling(partner, transaction, subject);
	}

	private int stopRetriesForOldTransactions()
	{
		if(maxRetryAge <= 0)
		{
			return 0;
		}

		int count = 0;
		// Each transaction from the iterator is checked on its own; only those for which
		// stopRetries returns true are counted.
		try (Database.TransactionIterator transactionIterator = db.getStopRetriesForOldTransactionsIterator(maxRetryAge))
		{
			Transaction transaction;
			while((transaction = transactionIterator.next()) != null && !stopRequest.booleanValue())
			{
				if(stopRetries(transaction))
				{
					count++;
				}
			}
		}
		catch(SQLException | IOException e)
		{
			doPanicShutdown(e);
		}
		return count;
	}

	private boolean stopRetries(Transaction transaction)
	{
		try
		{
			Logging.setTransactionParameter(transaction);

			// Locked transactions and those not in endless retry are left unchanged and not
			// counted.
			if(transaction.isLocked())
			{
				return false;
			}
			Transaction.RetryStatus retryStatus = transaction.checkForRetry();

			if(!retryStatus.isEndlessStillTrying())
			{
				return false;
			}

			stopRetries(transaction, maxRetryAge);
			// A mail is sent only for transactions created within the last maxRetryAge + 10 days.
			// For example, with maxRetryAge 14, a transaction created 20 days ago gets a mail and
			// one created 30 days ago does not.
			if(isTransactionMoreRecentThan(transaction, maxRetryAge + 10))
			{
				sendOperatorMail(transaction);
			}
			logger.warn("Stop retries after {} days.", maxRetryAge);
			return true;
		}
		finally
		{
			Logging.resetTransactionParameter();
		}
	}

	private static boolean isTransactionMoreRecentThan(Transaction transaction, long days)
	{
		// Days are converted to milliseconds in long arithmetic. For example, 3 days gives a
		// cut-off 259,200,000 ms before now, and a creation date after that cut-off counts as more
		// recent.
		long MILLISECONDS_PER_DAY = 86400000;
		return transaction.getCreated().after(new Date(System.currentTimeMillis() - MILLISECONDS_PER_DAY * days));
	}

	private void stopRetries(Transaction transaction, int maxRetryAge)
	{
		// A retries value of -1 marks that the retries were stopped. The existing description is
		// kept after the new prefix, and the whole text is cut to Transaction.MAX_DESCR_SIZE characters.
		transaction.setRetries(-1);
		String descr = transaction.getDescr() == null
				? String.format("Retries stopped after %s days. ", maxRetryAge)
				: String.format("Retries stopped after %s days. %s", maxRetryAge, transaction.getDescr());
		transaction.setDescr(StringUtils.abbreviate(descr, Transaction.MAX_DESCR_SIZE));
		db.updateTransaction(transaction);
	}

	private void sendOperatorMail(Transaction transaction)
	{
		Partner partner = db.getPartner(transaction.getPid());
		OperatorMailCreator.createTransactionErrorOperatorMail(partner, transaction);
	}

	private int stopOldOpenTransactions()
	{
		if(maxOpenAge <= 0)
		{
			return 0;
		}

		int count = 0;
		try (Database.TransactionIterator transactionIterator = db.getStopOldTransactionsIterator(maxOpenAge))
		{
			Transaction transaction;
			while((transaction = transactionIterator.next()) != null && !stopRequest.booleanValue())
			{
				if(stopTransaction(transaction))
				{
					count++;
				}
			}
		}
		catch(SQLException | IOException e)
		{
			doPanicShutdown(e);
		}
		return count;
	}

	private boolean stopTransaction(Transaction transaction)
	{
		try
		{
			Logging.setTransactionParameter(transaction);

			if(transaction.isLocked())
			{
				return false;
			}

			// The statement code chosen from direction and state is passed to forceStopTransaction
			// together with the description.
			int statement = canBeStoppedWithStatement(transaction);

			try
			{
				String descr = String.format("Stop forced after %s days.", maxOpenAge);
				// The database update comes first; if it throws OptimisticLockingException, no
				// description change, mail or event follows. The in-memory description is then
				// prefixed and cut to MAX_DESCR_SIZE, so the mail carries the new text.
				db.forceStopTransaction(transaction, descr, statement);
				transaction.setDescr(StringUtils.abbreviate(descr + " " + transaction.getDescr(), Transaction.MAX_DESCR_SIZE));
				// The mail window is maxOpenAge + 20 days; for example, 50 days for a maxOpenAge
				// of 30.
				if(isTransactionMoreRecentThan(transaction, maxOpenAge + 20))
				{
					sendOperatorMail(transaction);
				}
				logger.warn("Stop forced after {} days.", maxOpenAge);

				// A stop event is queued for TTHandler on every successful forced stop, whether or
				// not a mail was sent.
				TTEvent event = TTEventFactory.createStopTransEvent(transaction);
				TTHandler.queueEvent(event);

				return true;
			}
			catch(OptimisticLockingException oe)
			{
				// transaction has been modified in the meantime
				return false;
			}
		}
		finally
		{
			Logging.resetTransactionParameter();
		}
	}

	private int canBeStoppedWithStatement(final Transaction transaction)
	{
		// Later checks overwrite earlier ones. Direction S with inprocess 0 gives 1, but S with
		// status 2 and done 0 gives 2 even when inprocess is 0. Direction R with inprocess 0 gives
		// 3, and anything else, including a null direction read as empty, gives 0.
		int result = 0;
		if(StringUtils.defaultString(transaction.getDir()).trim().equals("S") && transaction.getInprocess() == 0)
		{
			result = 1;
		}
		if(StringUtils.defaultString(transaction.getDir()).trim().equals("S") && transaction.getStatus() == 2 && transaction.getDone() == 0)
		{
			result = 2;
		}
		if(StringUtils.defaultString(transaction.getDir()).trim().equals("R") && transaction.getInprocess() == 0)
		{
			result = 3;
		}
		return result;
	}
}
