/*
 * Retries one RetryCandidate's transaction as a FileTransfer. The transaction is set as the
 * logging parameter before the item is built. The caller's Bool is passed on, so a connection
 * failure can make later retries sharing it skip implicitly. INF mode yields no item and so no
 * retry.
 */
package de.ei.eas2.threads.sender.dispatch;

import de.ei.eas2.common.Bool;
import de.ei.eas2.db.TransactionLock;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.threads.sender.item.RetryCandidate;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendItemFactory;
import de.ei.eas2.threads.sender.partner.SendPartner;

public class RetryFileTransfer extends FileTransfer {

	private RetryCandidate item = null;
	private SendMode mode = null;
	/**
	 * Shared with the thread's creator; it may be null, which turns off implicit skipping.
	 */
	private Bool connectErrorFeedback = null;

	private static int currentNumber = 0;

	@Override
	protected String getThreadName() {
		currentNumber++;
		return "RFTRANS-" + currentNumber;
	}

	protected RetryFileTransfer(
			RetryCandidate item, SendMode mode, Bool connectErrorFeedback) {
		this.item = item;
		this.mode = mode;
		this.connectErrorFeedback = connectErrorFeedback;
	}

	public void run() {
		boolean ok = register();
		if (!ok) {
			return;
		}
		try {
			Logging.setTransactionParameter(item.getTransaction());
			retryTransfer();
		} finally {
			Logging.resetTransactionParameter();
			// Inside finally, so an exception in the retry still unregisters the thread.
			unregister();
		}
	}

	private void retryTransfer() {
		SendItem sndItem = switch (mode) {
			case MDN -> SendItemFactory.createMdnItem(item);
			// INF items are never retried.
			case INF -> null;
			case NORMAL -> SendItemFactory.createDataItem(item);
			default -> null;
		};

		if (sndItem != null) {
			try {
				if (sndItem.isMultifile() && sndItem.isForceSingleFile()) {
					sndItem.spawnSingleFileTransactions();
				} else {
					TransactionLock lock = new TransactionLock(sndItem.getTransaction());
					if (lock.isAcquired()) {
						try {
							doTransfer(sndItem, connectErrorFeedback);
						} finally {
							lock.release();
						}
					}
				}
			} finally {
				sndItem.close();
			}
		}
	}

	/**
	 * Empty override: a successful retry does not release the partner's frozen transactions.
	 */
	@Override
	protected void releaseFrozenTransactions(SendPartner sndPart) {
	}

}
