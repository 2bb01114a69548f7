/*
 * Base for events driven by a SendItem, deriving the transaction and partner from it.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.partner.SendPartner;

abstract class TTSendItemRelatedEvent extends TTEvent {
	private static final long serialVersionUID = 1L;

	TTSendItemRelatedEvent(SendItem sendItem) {
		super(transaction(sendItem), partner(sendItem));
	}

	/**
	 * These helpers are static so they can run inside the super() call; subclasses reuse them.
	 */
	protected static Transaction transaction(SendItem item) {
		return item.getTransaction();
	}

	protected static Partner partner(SendItem item) {
		final SendPartner sp = item.getPartner();
		// A missing SendPartner yields a null partner.
		if (sp == null) {
			return null;
		}
		return sp.getPartner();
	}
}
