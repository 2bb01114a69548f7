/*
 * Wraps Transaction.lock and unlock: the constructor takes the lock, either in one attempt or by
 * polling until it succeeds, and release gives it back and marks it as no longer held.
 */
package de.ei.eas2.db;

import de.ei.eas2.common.Helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionLock {
    private final static Logger logger = LoggerFactory.getLogger(TransactionLock.class);

    private final Transaction transaction;
    /**
     * Starts true; only a failed single attempt or release sets it false.
     */
    private boolean acquired = true;
    public TransactionLock(Transaction transaction) {
        this(transaction, false);
    }

    public TransactionLock(Transaction transaction, boolean wait) {
        this.transaction = transaction;
        logger.trace("locking transaction");
        if (!wait) {
            if (!transaction.lock()) {
                logger.error("*** STRANGE! transaction already locked ***");
                acquired = false;
            }
        } else {
            while (!transaction.lock()) {
                logger.debug("waiting for lock on transaction");
                // Retries with Helper.sleep(1) between attempts, with no limit on how long it
                // keeps waiting.
                Helper.sleep(1);
            }
        }
    }

    public boolean isAcquired() {
        return acquired;
    }

    public void release() {
        logger.trace("releasing lock on transaction");
        transaction.unlock();
        acquired = false;
    }

}
