/*
 * Builds an "EAS2_TRANSACTION_STOPPED" event for a transaction, with no partner and no insert.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;

class TTStopTransEvent extends TTEvent {
	private static final long serialVersionUID = 1L;

	TTStopTransEvent(Transaction t) {
		super(t, null);

		setInsertFlag(false);
		setType("EAS2_TRANSACTION_STOPPED");

		prepareJSON();
	}
}
