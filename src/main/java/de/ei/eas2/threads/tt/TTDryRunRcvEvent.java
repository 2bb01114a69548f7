/*
 * Builds a dry-run receive event from the parent receive event, sets the insert flag to "false",
 * then renders JSON again so the flag appears in it.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

class TTDryRunRcvEvent extends TTMsgRcvEvent {

    private static final long serialVersionUID = 1L;

    TTDryRunRcvEvent(Transaction t, Partner p) {

      super(t, p);

      setInsertFlag(false);

      prepareJSON();
    } // constructor

} // class TTDryRunRcvEvent
