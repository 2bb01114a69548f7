/*
 * Builds a received-message event whose insert flag turns on for a nonzero transaction error.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

class TTMsgRcvEvent extends TTEvent {
	private static final long serialVersionUID = 1L;

	TTMsgRcvEvent(Transaction t, Partner p) {
		super(t, p);

		setInsertFlag(false);
		setType("EAS2_RECV_MSG");

		if (p != null) {
			addCryptSettingsAsGenericAttributes(p);
		}

		if (t != null) {
			addConnectionParametersAsGenericAttributes(t);
			if (t.getError() != 0) {
				setInsertFlag(true);
			}
			// Checked after the error test, so it overrides it: error 5 with a null pid gives
			// insert false and type "EAS2_RECV_MISDIRECTED".
			if (t.getPid() == null) { // can only happen in case of misdirection
				setInsertFlag(false);
				setType("EAS2_RECV_MISDIRECTED");
			}
		}

		prepareJSON();
	}
}
