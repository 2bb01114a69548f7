/*
 * Extends the received-message event with an "EAS2_MESSAGE_REPARSED" marker.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

class TTMsgReparseEvent extends TTMsgRcvEvent {
	private static final long serialVersionUID = 1L;

	TTMsgReparseEvent(Transaction t, Partner p) {
		super(t, p);

		addGenericAttribute("EAS2_MESSAGE_REPARSED", "true");

		if (p != null) {
			addCryptSettingsAsGenericAttributes(p);
		}

		addConnectionParametersAsGenericAttributes(t);

		// Called again because the superclass constructor already ran prepareJSON before these
		// attributes were added.
		prepareJSON();
	}
}
