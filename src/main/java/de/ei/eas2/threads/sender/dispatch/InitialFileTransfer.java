/*
 * Handles the first sending of an outbound file. It builds a SendItem for the mode from the temp
 * and origin paths. A multi-file item that must be sent as single files is split into per-file
 * transactions. Otherwise the item is sent under a transaction lock and then closed. Logging is
 * reset and the thread unregistered whatever happens.
 */
package de.ei.eas2.threads.sender.dispatch;

import de.ei.eas2.db.TransactionLock;
import de.ei.eas2.logging.Logging;
import de.ei.eas2.threads.sender.item.OutFileSpecification;
import de.ei.eas2.threads.sender.item.SendItem;
import de.ei.eas2.threads.sender.item.SendItemFactory;

import java.nio.file.Path;

public class InitialFileTransfer extends FileTransfer {

	/**
	 * Volatile and only changed inside the synchronized getThreadName, giving names IFTRANS-1,
	 * IFTRANS-2 and so on.
	 */
	private static volatile int currentNumber = 0;
	private final Path originFilepath;
	private final Path tempFilePath;
	private final SendMode mode;
	private final String providerId;

	@Override
	protected synchronized String getThreadName() {
		currentNumber++;
		return "IFTRANS-" + currentNumber;
	}

	protected InitialFileTransfer(
			SendMode mode, final OutFileSpecification outFileSpecification, String providerId) {
		this.originFilepath = outFileSpecification.getOriginFilePath();
		this.tempFilePath = outFileSpecification.getTempFilePath();
		this.mode = mode;
		this.providerId = providerId;
	}

	@Override
	public void run() {
		if (!register()) {
			return;
		}
		try {
			transferFile();
		} finally {
			Logging.resetTransactionParameter();
			unregister();
		}
	}

	private void transferFile() {
		// The factory may return null, in which case nothing is sent.
		final SendItem sndItem = switch (mode) {
			case MDN -> SendItemFactory.createMdnItem(tempFilePath, originFilepath);
			case INF -> SendItemFactory.createInfItem(tempFilePath, originFilepath);
			case NORMAL -> SendItemFactory.createDataItem(tempFilePath, originFilepath, providerId);
		};
		if (sndItem != null) {
			try {
				transferFile(sndItem);
			} finally {
				sndItem.close();
			}
		}
	}

	private void transferFile(SendItem sndItem) {
		// Splitting takes no lock and sends nothing directly.
		if (sndItem.isMultifile() && sndItem.isForceSingleFile()) {
			sndItem.spawnSingleFileTransactions();
		} else {
			TransactionLock lock = new TransactionLock(sndItem.getTransaction());
			if (lock.isAcquired()) {
				// Without the lock the item is skipped; the lock is released even if doTransfer
				// throws.
				try {
					doTransfer(sndItem);
				} finally {
					lock.release();
				}
			}
		}
	}

}
