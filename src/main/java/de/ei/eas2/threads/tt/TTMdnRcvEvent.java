/*
 * Builds a received-MDN event that is not inserted, unless its transaction has no direction; then
 * it becomes an inserted "EAS2_RECV_MISDIRECTED_MDN".
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

class TTMdnRcvEvent extends TTEvent {
	private static final long serialVersionUID = 1L;

	TTMdnRcvEvent(Transaction t, Partner p, String disposition, String origmsgid) {
		super(t, p);

		setInsertFlag(false);
		setType("EAS2_RECV_MDN");

		if (p != null) {
			addCryptSettingsAsGenericAttributes(p);
		}

		if (t != null) {
			addConnectionParametersAsGenericAttributes(t);
			if (t.getDir() == null) { // can only happen in case of misdirection
				setInsertFlag(true);
				setType("EAS2_RECV_MISDIRECTED_MDN");
			}
		}

		// Disposition and original message id are added even when both transaction and partner are
		// null.
		addGenericAttribute("EAS2_MDN_DISPOSITION", disposition);
		addGenericAttribute("EAS2_MDN_ORIG_MSG_ID", origmsgid);

		prepareJSON();
	}
}
