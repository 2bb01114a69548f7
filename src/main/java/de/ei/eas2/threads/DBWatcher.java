/*
 * Runs a long-lived watcher thread that, once registered, polls the database in a loop driven by
 * independent interval checkers. Each pass either refreshes this instance's server row (cluster
 * edition) or starts a DatabaseMaintenance thread. It then scans split, error, MDN-wait and orphan
 * transactions, and optionally dispatches a fetch request, handing most of the work to separately
 * started threads. The server row is looked up once from this instance's IP and HTTP port, and its
 * id scopes every scan. The loop sleeps between passes until stopRequest is set; any exception
 * ends it through doPanicShutdown, and unregister follows both the normal stop and that path.
 */
package de.ei.eas2.threads;

import de.ei.commons.util.StringUtil;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.IntervalChecker;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.As2Server;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Multifile;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.prog.eas2s;
import de.ei.eas2.threads.receiver.MessageReParser;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;
import de.ei.eas2.threads.sender.item.SendItem;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBWatcher
	extends Eas2Thread
{
	private static final Logger logger = LoggerFactory.getLogger(DBWatcher.class);

	/**
	 * Single Database instance used by this thread and handed to every DatabaseMaintenance thread
	 * it starts.
	 */
	private final Database db = new Database();
	/**
	 * Sleep time between passes, parsed once from the properties; a non-numeric value throws
	 * NumberFormatException during construction. The same value is given to each IntervalChecker.
	 */
	private final long pause = Long.parseLong(PropertyReader.getDbWatcherPause());
	private final IntervalChecker deleteInterval;
	private final IntervalChecker scanInterval;
	private final IntervalChecker fetchInterval;
	private final String ip;
	private final int port;
	private final boolean clusterEdition;

	/**
	 * The three intervals are parsed from properties and each is paired with the pause. The IP,
	 * HTTP port and cluster flag from the license manager fix which server row this instance reads
	 * and writes.
	 */
	public DBWatcher()
		throws IntervalChecker.IntervalCheckerException
	{
		long delInt = Long.parseLong(PropertyReader.getDbWatcherDeleteInterval());
		long scanInt = Long.parseLong(PropertyReader.getDbWatcherScanInterval());
		long fetchInt = Long.parseLong(PropertyReader.getDbWatcherFetchInterval());

		deleteInterval = new IntervalChecker(delInt, pause);
		scanInterval = new IntervalChecker(scanInt, pause);
		fetchInterval = new IntervalChecker(fetchInt, pause);

		this.ip = eas2s.getLicenseManager().getMyIPAddress();
		this.port = eas2s.getLicenseManager().getMyPortNoHttp();
		this.clusterEdition = eas2s.getLicenseManager().isClusterEdition();
	}

	@Override
	protected String getThreadName()
	{
		return "DBWATCHER";
	}

	@Override
	public void run()
	{
		// If registration fails the thread returns at once, without unregistering.
		boolean ok = register();

		if(!ok)
		{
			return;
		}

		logger.info("### START DATABASE WATCHER THREAD ###");

		try
		{
			// The row is fetched once here; its id, possibly empty, is passed unchanged to every
			// scan in the loop.
			As2Server as2Server = db.createOrGetServer(ip, port);
			Optional<Long> serverId = as2Server.getId();
			if(clusterEdition)
			{
				// Marks the instance as running under its configured name before the first pass.
				initializeAs2Server(as2Server);
			}
			// A do-while, so one full pass runs even if a stop was requested before the loop
			// started.
			do
			{
				// In the cluster edition the maintenance branch below is not reached; each pass
				// re-reads and updates the server row instead.
				if(clusterEdition)
				{
					updateAs2Server();
				}
				else if(deleteInterval.isElapsed())
				{
					// Maintenance runs on its own low-priority thread and is not awaited;
					// DatabaseMaintenance itself drops a run that overlaps one still in progress.
					DatabaseMaintenance dm = new DatabaseMaintenance(db);
					dm.setPriority(MIN_PRIORITY);
					dm.start();
				}

				if(scanInterval.isElapsed())
				{
					logger.trace("# scanning transactions in db #");
					scanTransactions(serverId);
				}

				if(PropertyReader.isDbWatcherAutoFetch())
				{
					if(fetchInterval.isElapsed())
					{
						logger.trace("# performing auto-fetch #");
						doAutoFetch();
					}
				}

				// Skips the sleep when a stop is already pending, so the loop exits without that
				// delay.
				if(!stopRequest.booleanValue())
				{
					Helper.sleep(pause, stopRequest);
				}
			}
			while(!stopRequest.booleanValue());

			logger.debug("# stopping on request #");
		}
		catch(Exception e)
		{
			// Any exception from the server row handling, the scans or the fetch ends the loop
			// here; the end log and unregister still run afterwards.
			doPanicShutdown(e);
		}

		logger.info("### END DATABASE WATCHER THREAD ###");

		unregister();
	}

	private void initializeAs2Server(As2Server as2Server)
	{
		logger.debug("# set status cluster instance to running #");
		as2Server.setName(PropertyReader.getEas2InstanceName());
		as2Server.setStatus(As2Server.Status.Running);

		db.updServer(as2Server);
	}

	/**
	 * Re-reads the row on each pass, so changes made to it elsewhere, such as a shutdown flag or a
	 * refresh request, are seen.
	 */
	private void updateAs2Server()
	{
		As2Server as2Server = db.createOrGetServer(ip, port);

		if(as2Server.isShutdown())
		{
			logger.debug("# shutdown cluster instance #");
			// Shutdown is delegated to an AppTerminator thread; the row is not updated in this
			// case.
			new AppTerminator().start();
		}
		else
		{
			updateAs2Server(as2Server);
		}
	}

	private void updateAs2Server(As2Server as2Server)
	{
		if(as2Server.isRefreshRequired())
		{
			logger.debug("# refresh ATS for cluster instance #");
			// Re-initialises the partner transfer state management, then sets the status back to
			// Running before the row is saved.
			Dispatcher.initializePartnerTransferStateManagement();
			as2Server.setStatus(As2Server.Status.Running);
		}

		// The health check port comes from the property when it is set and otherwise falls back to
		// the HTTP port. A non-numeric property throws NumberFormatException, which reaches the
		// panic path in run.
		if(!StringUtils.isEmpty(PropertyReader.getHealthcheckPort()))
		{
			as2Server.setHealthCheckPort(Integer.parseInt(PropertyReader.getHealthcheckPort()));
		}
		else
		{
			as2Server.setHealthCheckPort(port);
		}

		db.updServer(as2Server);
	}

	/**
	 * Runs the four scans in a fixed order; an IOException from the MDN-wait scan skips the orphan
	 * scan and ends run.
	 */
	private void scanTransactions(final Optional<Long> serverId) throws Exception
	{
		scanSplitTransactions(serverId);
		scanErrorTransactions(serverId);
		scanMdnWaitTransactions(serverId);
		scanOrphanTransactions(serverId);
	}

	private void scanSplitTransactions(final Optional<Long> serverId)
	{
		// get pids of transactions having been split
		String[] pids = db.getSplitTransactionPids(serverId);

		retryForPartners(serverId, pids);
	}

	private void scanErrorTransactions(final Optional<Long> serverId)
	{
		// get pids of transactions in error state
		String[] pids = db.getErrorTransactionPids(serverId);

		retryForPartners(serverId, pids);
	}

	private void retryForPartners(Optional<Long> serverId, String[] pids)
	{
		for(String pid : pids)
		{
			// The stop request is checked before each pid, so the remaining pids are skipped once
			// a stop is pending.
			if(stopRequest.booleanValue())
			{
				break;
			}

			retryForPartner(serverId, pid);
		}
	}

	private void retryForPartner(Optional<Long> serverId, String pid)
	{
		logger.debug("run retry handler for '{}'", pid);

		// Each pid gets its own RetryHandler thread, which is started but not joined; the server
		// id is set only when the row has one.
		RetryHandler rh = new RetryHandler(pid);
		serverId.ifPresent(rh::setServerId);
		rh.start();
	}

	private void scanMdnWaitTransactions(final Optional<Long> serverId)
		throws IOException
	{
		try(Database.TransactionIterator ti = db.getMdnWaitTransactions(serverId))
		{
			Transaction transaction;
			// next() is called before the stop check, so on a stop one fetched transaction is
			// dropped. The finally block resets the logging context even when continue skips a
			// transaction.
			while((transaction = ti.next()) != null && !stopRequest.booleanValue())
			{
				try
				{
					Logging.setTransactionParameter(transaction);

					logger.debug("WAIT ==> {} - {}", transaction.getPid(), transaction.getMsgid());
					logger.trace("checking lock on transaction");

					if(transaction.isLocked())
					{
						logger.debug("    transaction is locked - skipping");
						continue;
					}

					// A positive value means the MDN wait has not yet run out; only zero or less
					// leads to expiry handling.
					int remaining = transaction.mdnWaitRemaining();
					if(remaining > 0)
					{
						logger.debug("waiting for another {} minutes", remaining);
						continue;
					}

					handleMdnWaitExpired(transaction);
				}
				finally
				{
					Logging.resetTransactionParameter();
				}
			}// while
		}
	}

	private void handleMdnWaitExpired(Transaction transaction)
	{
		// The description is set first so that moveToErrorDirectory logs it with the file name.
		// The flags then mark the transaction as failed, done and no longer in process before it
		// is written back.
		transaction.setDescr("MDN wait (" + transaction.getMdntimeout() + " minutes) expired");
		moveToErrorDirectory(transaction);
		transaction.setError(1);
		transaction.setDone(1);
		transaction.setInprocess(0);
		stopTransactionIfLimitedErrorHandlingIsActivated(transaction);
		db.updateTransaction(transaction);

		logger.warn("        - sending operator mail");

		// The partner is looked up by the transaction's pid for the MDN timeout mail.
		Partner p = db.getPartner(transaction.getPid());
		OperatorMailCreator.createMdnTimeoutOperatorMail(p, transaction);
	}

	private void moveToErrorDirectory(Transaction transaction)
	{
		// A multifile value of 0 means a single file named by the transaction; otherwise every
		// Multifile row of the transaction is moved.
		if(transaction.getMultifile() == 0)
		{
			moveFileToErrorDirectory(transaction.getName(), transaction.getDescr());
		}
		else
		{
			moveMultiFileToErrorDirectory(transaction);
		}
	}

	private void moveMultiFileToErrorDirectory(Transaction transaction)
	{
		try(Database.MultifileIterator multifileIterator = db.getMultifilesForTransaction(transaction))
		{
			Multifile multifile;
			while((multifile = multifileIterator.next()) != null)
			{
				moveFileToErrorDirectory(multifile.getName(), transaction.getDescr());
			}
		}
		catch(IOException e)
		{
			// A failure reading the multifile rows is only logged, so expiry handling still goes
			// on to update the transaction.
			logger.error("Error accessing multifile entries.", e);
		}
	}

	private static void moveFileToErrorDirectory(String name, String descr)
	{
		// An empty or null name is logged and skipped rather than resolved to a path.
		if(StringUtil.isEmpty(name))
		{
			logger.warn("name attribut is empty or null. Can't move file to error directory.");
			return;
		}

		logger.warn("{} - moving '{}' to error dir", descr, name);
		// The stored name is resolved to its work path before being moved to the errors directory.
		Path path = SendItem.getWorkPath(Paths.get(name));
		FileIOInterfaceDirs.moveToErrorsDir(path);
	}

	private void stopTransactionIfLimitedErrorHandlingIsActivated(Transaction transaction)
	{
		// Only transactions with limited error handling are auto-stopped when their MDN wait
		// expires.
		if(transaction.getErrorHandling() == Transaction.ERROR_HANDLING_LIMITED)
		{
			logger.info("limited error handling activated - initiating auto-stop");
			transaction.doAutoStop();
		}
	}

	private void scanOrphanTransactions(final Optional<Long> serverId) throws IOException
	{
		// Each unlocked orphan transaction gets its own MessageReParser thread, started and not
		// awaited. As in the MDN-wait scan, one fetched transaction is dropped when a stop is
		// pending.
		try(Database.TransactionIterator ti = db.getOrphanTransactionsForReparse(serverId))
		{
			Transaction t;
			while((t = ti.next()) != null && !stopRequest.booleanValue())
			{
				try
				{
					Logging.setTransactionParameter(t);
					logger.debug("ORPHAN ==> {}", t.getMsgid());
					logger.trace("checking lock on transaction");

					if(t.isLocked())
					{
						logger.debug("    transaction is locked - skipping");
						continue;
					}

					logger.debug("run re-parser for '{}'", t.getMsgid());
					MessageReParser mrp = new MessageReParser(t);
					mrp.start();
				}
				finally
				{
					Logging.resetTransactionParameter();
				}
			}
		}
	}

	private void doAutoFetch()
	{
		// Dispatches a fetch request for the partner id returned by eas2s.getPartnerCcPid; only
		// reached when auto-fetch is enabled and its interval has elapsed.
		String pid = eas2s.getPartnerCcPid();
		Dispatcher disp = new Dispatcher();
		disp.dispatchFetchRequest(pid);
	}
}
