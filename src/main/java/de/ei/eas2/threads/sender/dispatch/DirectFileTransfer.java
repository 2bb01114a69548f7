/*
 * Runs one transfer built from a direct parameter set on its own thread. For asynchronous-MDN
 * partners it then polls the database until the MDN arrives or the timeout passes. The dispatcher
 * starts and joins this thread, then reads getTransaction. That result stays null if registration
 * fails or the factory returns no item. Logging transaction context is set around the work and
 * always cleared in finally.
 */
package de.ei.eas2.threads.sender.dispatch;

import de.ei.eas2.common.Helper;
import de.ei.eas2.db.Database;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.threads.sender.item.SendDirectItem;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendItemFactory;

public class DirectFileTransfer extends FileTransfer {

    private SendDirectItem.SendDirectItemParSet parameters;
    private Transaction                 resultTrans = null;
    Database db = new Database();
    /**
     * Static name counter shared by all instances.
     */
    private static int                  currentNumber = 0;

    @Override
    protected String getThreadName() {

        currentNumber++;
        return "DFTRANS-" + currentNumber;
    }

    protected DirectFileTransfer(SendDirectItem.SendDirectItemParSet parameters) {

        this.parameters = parameters;
    }

    @Override
    public void run() {

        boolean ok = register();
        if (! ok) return;

        SendItem sndItem = SendItemFactory.createDirectItem(parameters);

        // A null item skips the transfer entirely, leaving resultTrans null.
        if (sndItem != null) {

            try {
                Logging.setTransactionParameter(sndItem.getTransaction());
                doTransfer(sndItem);
                sndItem.close();
                resultTrans = doWaitForAsyncMdnLogic(sndItem);
            }
            finally {
                Logging.resetTransactionParameter();
            }
        }

        unregister();
    }

    protected Transaction getTransaction() {
        return resultTrans;
    }

    /**
     * Checks run in order: an error ends at once, an asynchronous ack mode waits for the MDN, and
     * anything else is done. Polling counts in 5-second steps while the count is below the
     * timeout. A timeout of 12 checks at 5, 10 and 15 seconds. A timeout of 0 checks nothing and
     * fails immediately.
     */
    private Transaction doWaitForAsyncMdnLogic(SendItem sndItem) {

        Transaction t = sndItem.getTransaction();
        Partner p = sndItem.getPartner().getPartner();

        if      (t.getError() != 0) {
            logger.info("transaction is in error state - completing session");
            return t;
        }
        else if (p != null && p.getAckmode() == Partner.ACK_ASYN) {

            // status 3: async MDN has been received
            if (t.getStatus() == 3) {
                logger.info("already received async MDN - completing session");
                return t;
            }

            int secs = 0;
            int max = parameters.getMdnTimeout();
            logger.info("message transferred - waiting up to {} seconds for async MDN", max);

            while (secs < max) {

                Helper.sleep(5L);
                secs += 5;
                if (db.getStatusFor(t) == 3) {
                    logger.info ("async MDN received - completing session");
                    // The transaction is reloaded by message id and direction, so the caller gets
                    // the state stored when the MDN was processed, not the in-memory copy.
                    return db.getTransactionFromMsgId(t.getMsgid(), t.getDir());
                }
            }

            logger.warn("timeout while waiting for async MDN - session stop");

            // The timeout error is set only on the in-memory transaction that is returned.
            t.setError(1);
            t.setDescr ("TIMEOUT while waiting for ASYNC MDN (" + max + " seconds)");
            return t;
        }
        else {
            logger.info("transaction finished - completing session");
            return t;
        }
    }
}
