/*
 * Retries pending outbound transfers for one partner id, and for the unfiltered case when pid is
 * null. run registers the thread, then claims the partner key in a static set shared by all
 * instances so that two handlers never work the same partner at once. It then runs three scans in
 * a fixed order: split transactions, error transactions and MDN error transactions. Each scan
 * walks a database iterator, handles each transaction with logging context set, and waits for its
 * own Dispatcher's transfers before the next scan begins. Depending on retry status, a transaction
 * is resent, forwarded, frozen, stopped, or given up with error flags and an operator mail.
 */
package de.ei.eas2.threads;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.stats.IncidentStatus;
import de.ei.eas2.stats.PartnerStatusManager;
import de.ei.eas2.threads.sender.dispatch.Dispatcher;
import de.ei.eas2.threads.sender.dispatch.FileTransfer;
import de.ei.eas2.threads.sender.item.RetryCandidate;
import de.ei.eas2.threads.sender.item.SendItemFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.NonNull;

public class RetryHandler extends Eas2Thread {
   private static final Logger logger = LoggerFactory.getLogger(RetryHandler.class);

   /**
    * Key used in retryRunning when pid is null, because a TreeSet with natural ordering throws
    * NullPointerException when asked to hold or find null.
    */
   private static final String NULL_PID = "_@#_NULL_#@_";
   /**
    * Holds the partner keys whose handler is currently between claim and release. TreeSet is not
    * thread-safe, so every access synchronizes on the set itself.
    */
   private static final TreeSet<String> retryRunning = new TreeSet<>();
   /**
    * Shared across instances, so successive handlers are named RH-1, RH-2 and so on.
    */
   private static volatile int currentNumber = 0;
   private final Database db;
   private final String pid;
   /**
    * Passed to the split and error queries but not the MDN query. It stays empty unless
    * setServerId is called before run.
    */
   private Optional<Long> serverId = Optional.empty();
   private final int asyncMdnMaxRetryCount;

   public RetryHandler(String pid) {
      this.db = new Database();
      this.pid = pid;
      this.asyncMdnMaxRetryCount = this.evalAsyncMdnMaxRetryCount();
   }

   /**
    * A value that is not an integer, including null, which Integer.parseInt also rejects with
    * NumberFormatException, yields 0. In that case an MDN in endless mode is given up as soon as
    * it has one retry, because 1 > 0.
    */
   private int evalAsyncMdnMaxRetryCount() {
      String asyncMdnMaxRetryCount = PropertyReader.getAsyncMdnMaxRetryCount();

      try {
         return Integer.parseInt(asyncMdnMaxRetryCount);
      } catch (NumberFormatException e) {
         logger.warn("Invalid value for asyncMdnMaxRetryCount: '{}'", asyncMdnMaxRetryCount);
         return 0;
      }
   }

   /**
    * The counter is incremented before it is read, so the first name handed out is RH-1, not RH-0.
    */
   protected synchronized String getThreadName() {
      ++currentNumber;
      return "RH-" + currentNumber;
   }

   public final void setServerId(final long id) {
      this.serverId = Optional.of(id);
   }

   @Override
   public void run() {
      // On failed registration the method returns before retryRunning is touched, so nothing needs
      // releasing.
      boolean ok = this.register();
      if (!ok) {
         return;
      }
      logger.info("### START RETRY HANDLER THREAD ###");
      // The contains check and the add happen under one lock, so two handlers started together for
      // the same partner cannot both pass the check.
      synchronized (retryRunning) {
         if (retryRunning.contains(this.getEffectivePartnerId())) {
            logger.debug("retry already running for '{}' (skipping)", this.pid);
            // A duplicate handler releases the registration from register() above and returns here.
            this.unregister();
            return;
         }
         retryRunning.add(this.getEffectivePartnerId());
      }
      // The scans share no state beyond this handler, but their order matters: split transfers are
      // dispatched and awaited before error retries start.
      try {
         this.scanSplitTransactions();
         this.scanErrorTransactions();
         this.scanMdnErrorTransactions();
      } catch (Exception e) {
         Eas2Thread.doPanicShutdown(e);
      }

      logger.info("### END RETRY HANDLER THREAD ###");
      this.unregister();
      // Releasing the key lets a later handler for the same partner run; without it that partner
      // would be skipped on every later run.
      synchronized (retryRunning) {
         retryRunning.remove(this.getEffectivePartnerId());
      }
   }

   private String getEffectivePartnerId() {
      return this.pid == null ? NULL_PID : this.pid;
   }

   private void scanSplitTransactions() throws IOException {
      Dispatcher dispatcher = new Dispatcher();
      try (Database.TransactionIterator ti = this.db.getSplitTransactions(this.pid, this.serverId)) {
         Transaction transaction;
         // The loop ends either when the iterator returns null or when a stop is requested; rows
         // not yet read are left for a later run. The iterator is closed by try-with-resources in
         // both cases.
         while ((transaction = ti.next()) != null && !this.stopRequest.booleanValue()) {
            try {
               Logging.setTransactionParameter(transaction);
               handleSplitTransaction(transaction, dispatcher);
            } finally {
               // Resetting in finally keeps one transaction's log context from leaking into the
               // next log lines, even when the handler throws.
               Logging.resetTransactionParameter();
            }
         }
      }
      dispatcher.waitForRunningTransfersToFinish();
   }

   /**
    * Split transactions are dispatched without checking retry status and without raising the retry
    * count, unlike error transactions.
    */
   private void handleSplitTransaction(Transaction transaction, Dispatcher dispatcher) {
      logger.debug("DATA ==> {} - {}", transaction.getPid(), transaction.getMsgid());
      if (isTransactionLocked(transaction)) {
         return;
      }

      RetryCandidate candidate = SendItemFactory.createRetryCandidate(transaction);
      if (candidate == null) {
         logger.warn("RetryCandidate cannot be created. Skipping.");
         return;
      }
      try {
         dispatcher.dispatchDataTransfer(candidate, FileTransfer.SendMode.NORMAL);
      } catch (Dispatcher.ServerStopRequestedException e) {
         // server is stopping - cause no harm
      }
   }

   private static boolean isTransactionLocked(Transaction transaction) {
      if (transaction.isLocked()) {
         logger.debug("    transaction is locked - skipping");
         return true;
      }
      return false;
   }

   private void scanErrorTransactions() throws IOException {
      Dispatcher dispatcher = new Dispatcher();
      try (Database.TransactionIterator ti = this.db.getErrorTransactions(this.pid, this.serverId)) {
         Transaction transaction;
         while ((transaction = ti.next()) != null && !this.stopRequest.booleanValue()) {
            try {
               Logging.setTransactionParameter(transaction);
               handleErrorTransaction(transaction, dispatcher);
            } finally {
               Logging.resetTransactionParameter();
            }
         }
      }
      dispatcher.waitForRunningTransfersToFinish();
   }

   /**
    * The checks run in a fixed order: lock, candidate, forwardable, exceeded, frozen, elapsed. So
    * a forwardable transaction is forwarded even if it is also exceeded, and the retry count is
    * raised only once the wait time has elapsed.
    */
   private void handleErrorTransaction(Transaction transaction, Dispatcher dispatcher) {
      if (isTransactionLocked(transaction)) {
         return;
      }
      RetryCandidate candidate = SendItemFactory.createRetryCandidate(transaction);
      if (candidate == null) {
         logger.warn("RetryCandidate cannot be created. Skipping.");
         return;
      }

      Transaction.RetryStatus rs = transaction.checkForRetry();
      if (rs.isForwardable()) {
         handleForwardTransaction(transaction, dispatcher, candidate);
         return;
      }
      if (rs.isExceeded()) {
         handleRetriesExceeded(transaction, candidate);
         return;
      }
      if (rs.isFrozen()) {
         handleFrozen(transaction, candidate);
         return;
      }
      if (!rs.isElapsed()) {
         logger.trace("nothing to do");
         return;
      }

      // process transaction
      logger.debug("DATA ==> {} - {}", transaction.getPid(), transaction.getMsgid());
      // A stopped transaction leads to removing the file and writing a delivery report instead of
      // a resend.
      if (transaction.getStatus() == Transaction.ST_STPD) {
         handleStoppedTransaction(candidate, transaction);
         return;
      }
      // A released transaction is set back to new and its file is brought back from the errors
      // directory before resending.
      if (transaction.getStatus() == Transaction.ST_RLSD) {
         logger.warn("transaction released");
         // Status 0 is set before the file is reactivated, so the transaction goes on to the
         // normal resend below within this same pass.
         transaction.setStatus(0);
         candidate.reactivateFileFromErrorsDir();
      }
      // The count is raised before dispatch, whether or not the transfer succeeds; for example, 2
      // becomes 3.
      transaction.setRetries(transaction.getRetries() + 1);
      // Reaching endless mode only triggers the operator mail; dispatch below still takes place.
      if (rs.reachedEndless()) {
         handleReachedEndless(transaction);
      }

      try {
         dispatcher.dispatchDataTransfer(candidate, FileTransfer.SendMode.NORMAL);
      } catch (Dispatcher.ServerStopRequestedException e) {
         // server is stopping - cause no harm
      }
   }

   private void handleForwardTransaction(Transaction transaction, Dispatcher dispatcher, RetryCandidate candidate) {
      logger.warn("retries exceeded - forwarding to '{}'", transaction.getForward());
      // The forward is applied to the transaction and the same candidate is dispatched; the retry
      // count is not raised on this path.
      transaction.doForward();
      try {
         dispatcher.dispatchDataTransfer(candidate, FileTransfer.SendMode.NORMAL);
      } catch (Dispatcher.ServerStopRequestedException e) {
         // server is stopping - cause no harm
      }
   }

   private void handleFrozen(Transaction t, RetryCandidate candidate) {
      logger.warn("transaction set to 'frozen'");
      // The file is moved first, and only then is the frozen status stored in the database.
      candidate.moveToErrorsDir();
      t.setStatus(Transaction.ST_FRZN);
      db.updateTransaction(t);
   }

   private void handleRetriesExceeded(Transaction transaction, RetryCandidate candidate) {
      logger.warn("retries exceeded");
      candidate.moveToErrorsDir();
      // Error and done are both set to 1; auto-stop is added only for limited error handling.
      // Everything is persisted in one update.
      transaction.setError(1);
      transaction.setDone(1);
      if (transaction.getErrorHandling() == Transaction.ERROR_HANDLING_LIMITED) {
         logger.info("limited error handling activated - initiating auto-stop");
         transaction.doAutoStop();
      }
      db.updateTransaction(transaction);

      logger.warn("                 - sending operator mail if required");
      sendOperatorMailWithIncidentHandling(transaction);
   }

   /**
    * A transaction error mail is always created; the partner incident mail follows only when
    * recording this error opens a new incident.
    */
   private void sendOperatorMailWithIncidentHandling(Transaction transaction) {
      Partner p = db.getPartner(transaction.getPid());
      OperatorMailCreator.createTransactionErrorOperatorMail(p, transaction);
      IncidentStatus is = PartnerStatusManager.recordTransactionError(transaction);
      if (is.isNewIncident()) {
         OperatorMailCreator.createPartnerIncidentOperatorMail(p, is.getPartnerStatus(), transaction);
      }
   }

   private void handleReachedEndless(Transaction transaction) {
      logger.warn("reached endless repetition mode");
      logger.warn("        - sending operator mail");
      sendOperatorMailWithIncidentHandling(transaction);
   }

   private void handleStoppedTransaction(RetryCandidate candidate, Transaction t) {
      logger.warn("transaction stopped");
      // The file is removed and a delivery report written before the transaction is marked done
      // and not in process. Unlike the exceeded path, the mail here uses the one-argument variant,
      // with no partner lookup and no incident recording.
      candidate.deepRemoveFile();
      candidate.createDeliveryReport();
      t.setDone(1);
      t.setInprocess(0);
      db.updateTransaction(t);
      OperatorMailCreator.createTransactionErrorOperatorMail(t);
   }


   /**
    * The MDN query is filtered by pid only; serverId is not passed.
    */
   private void scanMdnErrorTransactions() throws IOException {
      Dispatcher disp = new Dispatcher();
      try (Database.TransactionIterator ti = this.db.getMdnErrorTransactions(this.pid)) {
         Transaction transaction;
         while ((transaction = ti.next()) != null && !this.stopRequest.booleanValue()) {
            try {
               Logging.setTransactionParameter(transaction);
               handleMdnErrorTransaction(transaction, disp);
            } finally {
               Logging.resetTransactionParameter();
            }
         }
      }
      disp.waitForRunningTransfersToFinish();
   }

   private void handleMdnErrorTransaction(Transaction transaction, Dispatcher dispatcher) {
      if (isTransactionLocked(transaction)) {
         return;
      }

      Transaction.RetryStatus rs = transaction.checkForRetry();
      // Since && binds tighter than ||, the count limit applies only to endless-still-trying MDNs.
      // With a limit of 5, an endless MDN with 6 retries is given up, while one with 5 goes on to
      // the elapsed check.
      if (rs.isExceeded() || rs.isForwardable() || rs.isEndlessStillTrying() && transaction.getRetries() > this.asyncMdnMaxRetryCount) {
         handleMdnRetriesExceededOrForwardable(transaction, rs);
         return;
      }
      if (!rs.isElapsed()) {
         logger.trace("nothing to do");
         return;
      }
      logger.debug("MDN ==> {} - {}", transaction.getPid(), transaction.getMsgid());
      // The candidate is built only after the elapsed check, so a released MDN is reactivated only
      // when it is actually about to be resent.
      RetryCandidate candidate = getMdnRetryCandidate(transaction);
      transaction.setRetries(transaction.getRetries() + 1);
      try {
         // SendMode.MDN selects the MDN transfer instead of the data transfer used by the other
         // scans.
         dispatcher.dispatchDataTransfer(candidate, FileTransfer.SendMode.MDN);
      } catch (Dispatcher.ServerStopRequestedException e) {
         // server is stopping - cause no harm
      }
   }

   /**
    * For pid P1 and hisid H2, this gives P1/H2 in full multi-provider send mode and plain P1
    * otherwise.
    */
   private static String getMdnOutSubDirectory(Transaction transaction) {
      String mdnOutSubDirectory = transaction.getPid();
      if (InterfaceLogic.isFullMultiProviderModeForSend()) {
         mdnOutSubDirectory = mdnOutSubDirectory + "/" + transaction.getHisid();
      }
      return mdnOutSubDirectory;
   }

   /**
    * A forwardable MDN is treated exactly like an exceeded one; no forward takes place. Error,
    * mdnerror and mdndone are set, and the mail is sent without incident recording.
    */
   private void handleMdnRetriesExceededOrForwardable(Transaction transaction, Transaction.RetryStatus rs) {
      if (rs.isForwardable()) {
         logger.warn("forward suppressed for MDN transfer");
      }
      logger.warn("retries exceeded");
      String mdnOutSubDirectory = getMdnOutSubDirectory(transaction);
      moveMdnToErrorDirectory(transaction, mdnOutSubDirectory);
      transaction.setError(1);
      transaction.setMdnerror(1);
      transaction.setMdndone(1);
      db.updateTransaction(transaction);

      logger.warn("                 - sending operator mail");
      Partner p = db.getPartner(transaction.getPid());
      OperatorMailCreator.createTransactionErrorOperatorMail(p, transaction);
   }

   /**
    * A candidate is built for the normal MDN path only so that its file can be moved into the
    * errors directory.
    */
   private static void moveMdnToErrorDirectory(Transaction transaction, String mdnOutSubDirectory) {
      Path fil = FileIOInterfaceDirs.mdnFile(mdnOutSubDirectory, transaction.getMsgid());
      RetryCandidate candidate = SendItemFactory.createMdnRetryCandidate(transaction, fil);
      candidate.moveToErrorsDir();
   }

   @NonNull
   private static RetryCandidate getMdnRetryCandidate(Transaction transaction) {
      String mdnOutSubDirectory = getMdnOutSubDirectory(transaction);
      // A released MDN is set back to a new MDN and its file is taken from the release location
      // rather than the normal MDN path.
      if (transaction.getStatus() == Transaction.ST_MDN_RLSD) {
         logger.info("MDN for transaction released");
         transaction.setStatus(Transaction.ST_NEW_MDN);
         return reactivateMdnFileFromErrorDirectory(transaction, mdnOutSubDirectory);
      }
      Path fil = FileIOInterfaceDirs.mdnFile(mdnOutSubDirectory, transaction.getMsgid());
      return SendItemFactory.createMdnRetryCandidate(transaction, fil);
   }

   @NonNull
   private static RetryCandidate reactivateMdnFileFromErrorDirectory(Transaction transaction, String mdnOutSubDirectory) {
      // The release location differs from the normal mdnFile path, and the candidate is created
      // for that path before reactivation.
      Path workFilePath = FileIOInterfaceDirs.mdnFileForRelease(mdnOutSubDirectory, transaction.getMsgid());
      RetryCandidate candidate = SendItemFactory.createMdnRetryCandidate(transaction, workFilePath);
      candidate.reactivateFileFromErrorsDir();
      return candidate;
   }
}
