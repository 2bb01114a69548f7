/*
 * Builds a tracking event for a transaction with no partner, typed EAS2_DELIVERED_DR_NOT_REQUESTED
 * and tagged DELIVERED or NOT_DELIVERED from the transaction's error code.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;

class TTDeliveredDrNotRequestedEvent extends TTEvent {

    private static final long serialVersionUID = 1L;

    TTDeliveredDrNotRequestedEvent(Transaction t) {
      super(t, null);

      setType("EAS2_DELIVERED_DR_NOT_REQUESTED");

      addGenericAttribute("DR_STATUS", (t.getError() == 0) ? "DELIVERED" : "NOT_DELIVERED");

      prepareJSON();
    } // constructor TTDeliveredDrNotRequestedEvent

}
