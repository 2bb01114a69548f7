/*
 * Builds a send event for a SendItem that defaults to "EAS2_SEND_MSG" without insert. It adds the
 * partner's crypt settings, the transaction's connection parameters, retry counts, the dry-run
 * mail and the endless-retry status, and prepareJSON runs last on every path.
 */
package de.ei.eas2.threads.tt;

import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.sender.item.SendDirectItem;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendMdnItem;

class TTMsgSndEvent extends TTSendItemRelatedEvent {
	private static final long serialVersionUID = 1L;

	TTMsgSndEvent(SendItem sendItem) {
		super(sendItem);

		setInsertFlag(false);
		setType("EAS2_SEND_MSG");

		Partner p = partner(sendItem);
		if (p != null) {
			addCryptSettingsAsGenericAttributes(p);
		}

		final Transaction t = transaction(sendItem);
		// Without a transaction, only the partner settings are included, because returning early
		// skips every transaction-based attribute.
		if (t == null) {
			prepareJSON();
			return;
		}

		addConnectionParametersAsGenericAttributes(t);

		if (sendItem instanceof SendDirectItem)
			handleSendDirectItem();

		if (sendItem instanceof SendMdnItem)
			handleSendMdnItem();

		// For example, three retries add EAS2_RETRY_COUNT "3" plus the retry pattern.
		if (t.getRetries() > 0) {
			addGenericAttribute("EAS2_RETRY_COUNT", String.valueOf(t.getRetries()));
			addGenericAttribute("EAS2_RETRY_PATTERN", String.valueOf(t.getRetryPattern()));
		}

		if (t.getDryrun() != 0 && p != null) {
			addGenericAttribute("EAS2_DRY_RUN_MAIL", p.getEmailDryRun());
		}

		if (t.getError() != 0) {
			final Transaction.RetryStatus rs = t.getCurrentRetryStatus();
			if (rs != null) {
				if (rs.reachedEndless()) {
					addGenericAttribute("EAS2_RETRY_ENDLESS", "true");
				}
				// An endless retry that is still trying suppresses the event; prepareJSON below
				// still runs.
				if (rs.isEndlessStillTrying()) {
					suppress();
				}
			}
		}

		prepareJSON();
	}

	private void handleSendDirectItem() {
		setInsertFlag(true);
		setType("EAS2_SEND_MSG");
		addGenericAttribute("EAS2_GUI_TEST", "true");
	}

	private void handleSendMdnItem() {
		setInsertFlag(false);
		setType("EAS2_SEND_MDN");
	}
}
