/*
 * Tracks how many transfer threads are active for one partner and across all partners, and decides
 * whether another one may start. The first constructor reads the global and per-partner limits
 * from properties, and every later instance reuses them. A partner's own setting can only lower
 * its per-partner limit. Dispatcher synchronizes on an instance, loops on maxActiveReached, then
 * calls incr, and calls decr when the transfer ends. One global counter is shared by all instances
 * and is guarded by its own monitor.
 */
package de.ei.eas2.threads.sender.dispatch;

import de.ei.eas2.common.Counter;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.RepetitionCalculator;
import de.ei.eas2.common.omail.OperatorMailCreator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveTransferState {

    private static final Logger logger = LoggerFactory.getLogger(ActiveTransferState.class);

    /**
     * Integer.MAX_VALUE acts as "no limit" whenever the property does not parse as an integer.
     */
    private static int      globalTransferLimit = Integer.MAX_VALUE;
    private static int      perPartnerLimit = Integer.MAX_VALUE;
    /**
     * Guards the one-time static read, so both limits stay fixed once the first instance has been
     * built.
     */
    private static boolean  initialized = false;

    private static final Counter globalActiveTransferThreadCount = new Counter("global active transfer thread count");

    private final String                pid;
    private       int                   partnerTransferLimit;
    /**
     * This is only ever set to true. It gates the operator warning, so partners limited to a
     * single session never trigger it.
     */
    private       boolean               parallelTransferSessionsRequested = false;
    private final Counter               partnerActiveTransferThreadCount;
    private       RepetitionCalculator  mailRepetition = null;

    protected ActiveTransferState(String pid) {

        this.pid = pid;
        if (!initialized) {

            try {
                globalTransferLimit = Integer.parseInt(PropertyReader.getLimitOutgoingTransferring());
            }
            catch (NumberFormatException ignored) {
            }

            try {
                perPartnerLimit = Integer.parseInt(PropertyReader.getLimitOutgoingPerPartner());
            }
            catch (NumberFormatException ignored) {
            }

            initialized = true;
        }

        // Read per instance, so each partner gets its own warning schedule. A value that does not
        // parse leaves mailRepetition null, which disables the warning.
        try {
            int mailRepeat = Integer.parseInt(PropertyReader.getLimitReachedMailRepeat());
            mailRepetition = new RepetitionCalculator(mailRepeat);
        }
        catch (NumberFormatException ignored) {
        }

        // Starts at the per-partner property until setPartnerSpecificTransferThreadLimit applies a
        // smaller value.
        partnerTransferLimit = perPartnerLimit;
        partnerActiveTransferThreadCount = new Counter("active transfer thread count for " + pid);
    }

    /**
     * Only values below perPartnerLimit replace the current limit. With perPartnerLimit 4, a value
     * of 2 sets the limit to 2. A later value of 3 sets it to 3, but a value of 10 leaves whatever
     * limit was set before. Any value above 1 permanently enables the warning mail.
     */
    protected void setPartnerSpecificTransferThreadLimit(int maxActive) {

        if (maxActive < perPartnerLimit) {
            partnerTransferLimit = maxActive;
        }
        if (maxActive > 1) {
            parallelTransferSessionsRequested = true;
        }
    }

    protected void incr() {

        partnerActiveTransferThreadCount.incr();
        // The global counter is changed under its own monitor because maxActiveReached reads it
        // under that lock from threads of every partner.
        synchronized(globalActiveTransferThreadCount) {
            globalActiveTransferThreadCount.incr();
        }
    }

    protected void decr() {

        partnerActiveTransferThreadCount.decr();
        synchronized(globalActiveTransferThreadCount) {
            globalActiveTransferThreadCount.decr();
        }
    }

    /**
     * Returns true when this partner's count or the global count has reached its limit; for
     * example, a limit of 2 with 2 active returns true. While blocked, it may log and mail the
     * operator, throttled by mailRepetition. Callers loop until it returns false.
     */
    protected boolean maxActiveReached() {

        synchronized(globalActiveTransferThreadCount) {

            boolean partnerLimitReached = partnerActiveTransferThreadCount.isGreaterOrEqual(partnerTransferLimit);
            boolean globalLimitReached   = globalActiveTransferThreadCount.isGreaterOrEqual(globalTransferLimit);

            if (partnerLimitReached || globalLimitReached) {

                if (parallelTransferSessionsRequested && mailRepetition != null && mailRepetition.repeat()) {
                    logger.warn("waiting for transfer permission, partner {}, this warning will not be repeated for the " +
                            "next {} hours.", pid, mailRepetition.hours());
                    OperatorMailCreator.createSendTransferThreadLimitOperatorMail(pid, partnerTransferLimit);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Delegates to the partner counter's getMaximumAndReset. Dispatcher's statistics log calls it
     * once per partner.
     */
    protected int getMaxTransfersActivatedInParallel() {
        return partnerActiveTransferThreadCount.getMaximumAndReset();
    }

    /**
     * Returns the bare partner id, which the statistics log prints next to each maximum.
     */
    @Override
    public String  toString() {
        return pid;
    }
}
