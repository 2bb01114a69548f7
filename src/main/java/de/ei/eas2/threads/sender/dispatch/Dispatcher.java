/*
 * Starts transfer threads and enforces two levels of concurrency limits. The first is a global
 * running limit, taken in dispatchDataTransfer before each asynchronous file or retry transfer is
 * started. The second is per-partner limits, held in ActiveTransferState objects and requested
 * through waitForTransferPermission. Both waits wake on notify or after 5 seconds and throw
 * ServerStopRequestedException once requestStop has been called. reportTransferAsFinished releases
 * the slots. Direct, certificate and fetch transfers take no global running slot here; they run
 * synchronously and return their Transaction.
 */
package de.ei.eas2.threads.sender.dispatch;

import de.ei.eas2.common.Bool;
import de.ei.eas2.common.Counter;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RepetitionCalculator;
import de.ei.eas2.common.omail.OperatorMailCreator;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.Eas2Thread;
import de.ei.eas2.threads.sender.item.OutFileSpecification;
import de.ei.eas2.threads.sender.item.RetryCandidate;
import de.ei.eas2.threads.sender.item.SendDirectItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dispatcher {

    private static final Logger logger = LoggerFactory.getLogger(Dispatcher.class);

    /**
     * One flag object per Dispatcher, passed to every retry transfer this instance starts.
     */
    private final Bool                         connectErrorFeedback = new Bool();
    /**
     * Holds only transfers started by this instance; certificate, direct and fetch threads are
     * joined where they are started.
     */
    private final ArrayList<FileTransfer>         runningTransferThreads = new ArrayList<>();
    private static int                         globalRunningLimit = Integer.MAX_VALUE;
    private static final Counter globalRunningTransferThreadCount = new Counter("global running transfer thread count");
    private static RepetitionCalculator        mailRepetition = null;
    /**
     * Static settings are read by the first constructor and reused by every later instance.
     */
    private static       boolean               initialized = false;
    /**
     * Once set, every later wait in either permission loop throws ServerStopRequestedException.
     */
    private static       boolean               stopRequested = false;

    /**
     * A TreeMap keeps partner ids sorted, so the statistics log lists partners in order.
     */
    private static final SortedMap<String, ActiveTransferState> partnerAtsMap = new TreeMap<>();

    private final static int threadWaitMillis  = 5000;

    public Dispatcher() {

        if (! initialized) {

            try {
                globalRunningLimit = Integer.parseInt(PropertyReader.getLimitOutgoingRunning());
            }
            catch (NumberFormatException ignored) {
            }

            try {
                int mailRepeat = Integer.parseInt(PropertyReader.getLimitReachedMailRepeat());
                mailRepetition = new RepetitionCalculator(mailRepeat);
            }
            catch (NumberFormatException ignored) {
            }

            initialized = true;
        }
    }

    /**
     * States are added only for partners not yet present, so repeated calls keep existing counts.
     * The fallback entry, however, is replaced on every call.
     */
    public static void initializePartnerTransferStateManagement() {

        Database db = new Database();
        for (String pid : db.listPartners()) {

            if (! partnerAtsMap.containsKey(pid)) {
                partnerAtsMap.put(pid, new ActiveTransferState(pid));
            }
        }

        // fallback state for transfers without a partner id
        String pid = "_UNKNOWN_";
        partnerAtsMap.put(pid, new ActiveTransferState(pid));
    }

    public static void logPartnerTransferStateMaximums() {

        logger.info("max parallel send thread statistics:");
        // Logs the current global count, then the maximum since the last call, which resets it.
        logger.info("   <<global>> - {} - {}", globalRunningTransferThreadCount.intValue(), globalRunningTransferThreadCount.getMaximumAndReset());
        for (ActiveTransferState ats : partnerAtsMap.values()) {
            logger.info("   {} - {}", ats, ats.getMaxTransfersActivatedInParallel());
        }
    }

    public void dispatchDataTransfer(FileTransfer.SendMode mode, OutFileSpecification outFileSpecification, String providerId)
            throws ServerStopRequestedException {

        // The slot taken here is given back only through reportTransferAsFinished.
        requestGlobalRunPermission();
        InitialFileTransfer t = new InitialFileTransfer(mode, outFileSpecification, providerId);
        runningTransferThreads.add(t);
        t.start();
    }

    public void dispatchDataTransfer(RetryCandidate item, FileTransfer.SendMode mode)
            throws ServerStopRequestedException {

        requestGlobalRunPermission();
        RetryFileTransfer t = new RetryFileTransfer(item, mode, connectErrorFeedback);
        runningTransferThreads.add(t);
        t.start();
    }

    public Transaction dispatchDataTransfer(SendDirectItem.SendDirectItemParSet parameters) {

        DirectFileTransfer t = new DirectFileTransfer(parameters);
        startTransferAndWaitUntilFinished(t);
        return t.getTransaction();
    }

    public Transaction dispatchCertificateTransfer(String pid, byte [] cert) {

        CertificateTransfer t = new CertificateTransfer(pid, cert);
        startTransferAndWaitUntilFinished(t);
        return t.getTransaction();
    }

    public Transaction dispatchFetchRequest(String pid) {

        FetchRequest f = new FetchRequest(pid);
        startTransferAndWaitUntilFinished(f);
        return f.getTransaction();
    }

    /**
     * If join is interrupted, this returns before the thread has finished, and the caller reads
     * whatever Transaction exists at that point.
     */
    private static void startTransferAndWaitUntilFinished(Eas2Thread t) {

        t.start();
        try {
            t.join();
        }
        catch (InterruptedException e) {
        }
    }

    public void waitForRunningTransfersToFinish() {

        for (FileTransfer fileTransfer : runningTransferThreads) {
            try {
                fileTransfer.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public static void requestStop() {
        stopRequested = true;
    }

    /**
     * The loop rechecks after each wake-up or 5-second timeout. With a limit of 3 and 3 running,
     * it blocks until one finishes. The operator mail is attempted on every pass but throttled.
     */
    private void requestGlobalRunPermission() throws ServerStopRequestedException{

        synchronized (globalRunningTransferThreadCount) {

            while (globalRunningTransferThreadCount.isGreaterOrEqual(globalRunningLimit)) {
                sendGlobalRunningLimitReachedOperatorMail();
                waitForGlobalTransferThread();
            }
            globalRunningTransferThreadCount.incr();
        }
    }

    private void waitForGlobalTransferThread() throws ServerStopRequestedException {

        try {
            // wait releases the monitor, letting reportRunAsFinished decrement the count and
            // notify.
            globalRunningTransferThreadCount.wait(threadWaitMillis);
        }
        catch (InterruptedException e) {
        }

        if (stopRequested) {
            throw new ServerStopRequestedException();
        }
    }

    private void sendGlobalRunningLimitReachedOperatorMail() {
        // No mail is sent for a global limit of 1 or less.
        if (globalRunningLimit > 1 && mailRepetition != null && mailRepetition.repeat()) {
            logger.warn("waiting for global running transfer thread count to fall below {}, " +
                            "this warning will not be repeated for the next {} hours.", globalRunningLimit,
                    mailRepetition.hours());
            OperatorMailCreator.createSendDispatchLimitOperatorMail();
        }
    }

    private static void reportRunAsFinished() {

        synchronized (globalRunningTransferThreadCount) {
            globalRunningTransferThreadCount.decr();
            globalRunningTransferThreadCount.notify ();
        }
    }

    public static ActiveTransferState waitForTransferPermission(SendPartner sendPartner) throws ServerStopRequestedException {

        Partner p = sendPartner.getPartner();

        String partnerId = p.getPid();
        int    sendThreadLimit = p.getStl();

        // Transfers without a partner id share the fallback state with a limit of 1, so they run
        // one at a time.
        if (partnerId == null) {
            partnerId = "_UNKNOWN_";
            sendThreadLimit = 1;
        }

        // Returns null when the map was not initialized or the partner was added after
        // initialization.
        ActiveTransferState partnerActiveTransferState = partnerAtsMap.get(partnerId);

        if (partnerActiveTransferState == null) {
            logger.error("*** Strange! - ActiveTransferState of partner '{}' could not be found ***", partnerId);
            return null;
        }

        // Applied on every request, so the partner's current stl value is used each time.
        partnerActiveTransferState.setPartnerSpecificTransferThreadLimit(sendThreadLimit);

        requestPartnerSpecificTransferPermission(partnerActiveTransferState);

        return partnerActiveTransferState;
    }

    /**
     * The check and the increment happen under the state's monitor, so two threads cannot both
     * pass the check for the last free slot.
     */
    private static void requestPartnerSpecificTransferPermission(ActiveTransferState activeTransferState) throws ServerStopRequestedException {

        synchronized (activeTransferState) {
            while (activeTransferState.maxActiveReached()) {
                waitForPartnerTransferThread(activeTransferState);
            }
            activeTransferState.incr();
        }
    }

    private static void waitForPartnerTransferThread(ActiveTransferState activeTransferState) throws ServerStopRequestedException {

        try {
            activeTransferState.wait(threadWaitMillis);
        }
        catch (InterruptedException e) {
        }

        if (stopRequested) {
            throw new ServerStopRequestedException();
        }
    }

    /**
     * A null state releases only the global running slot. Otherwise both counts are released and
     * one thread waiting on this partner is woken; other waiters recheck after their 5-second
     * timeout.
     */
    public static void reportTransferAsFinished(ActiveTransferState activeTransferState) {

        if (activeTransferState == null) {
            reportRunAsFinished();
            return;
        }

        synchronized (activeTransferState) {
            reportRunAsFinished();
            activeTransferState.decr();
            activeTransferState.notify();
        }
    }

    /**
     * Thrown only from the two wait methods, and only after requestStop.
     */
    public static class ServerStopRequestedException extends Exception {

        public ServerStopRequestedException() {
            super("request transfer permission denied - server is currently being stopped");
        }
    }
}
