package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Transaction;

/**
 * A transaction released by the user. Never inserted.
 */
class TTReleaseTransEvent extends TTEvent {
	private static final long serialVersionUID = 1L;

	TTReleaseTransEvent(Transaction t) {
		super(t, null);

		setInsertFlag(false);
		setType("EAS2_TRANSACTION_RELEASED");
		// getDir() must be non-null here. A received transaction with no pid marks a reparse of a
		// misdirected message.
		if (t.getDir().equals("R") && t.getPid() == null) {// only in case of receiving misdirected messages and if re-parse action is started  
			setType("EAS2_TRANSACTION_REPARSE");
  		}

		prepareJSON();
	}
}
