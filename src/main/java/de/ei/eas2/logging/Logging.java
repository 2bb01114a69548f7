package de.ei.eas2.logging;

import de.ei.eas2.db.Transaction;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.slf4j.MDC;

/**
 * Stores static information, which will be included into log4j2 output.
 *
 */
public class Logging {

	private static final String DOCID = "docId";
	private static final String ORGDOCID = "orgDocId";
	private static final String TANUM = "taNum";
	private static final String DIRECTION = "direction";
	/**
	 * Reset values use "-" instead of removing the key, so the getters return "-" rather than null
	 * after a reset.
	 */
	private static final String EMPTY = "-";
	
	/**
	 * Formatting Transaction number
	 */
	private static final NumberFormat taNumNF = new DecimalFormat("00000000000");

	// ---------------------------------------------------------------------

	/**
	 * Direction of the transaction (Receive or Send).<br>
	 * Read from a static context variable.
	 * @return direction
	 */
	public static String getDirection() {
		// MDC values are per thread, so each getter sees only what the current thread set.
		return MDC.get(DIRECTION);
	}

	/**
	 * Document ID of the transaction.<br>
	 * Read from a static context variable.
	 * @return document id
	 */
	public static String getDocumentId() {
		return MDC.get(DOCID);
	}

	/**
	 * Original document ID of the transaction.<br>
	 * Read from a static context variable.
	 * @return original document id
	 */
	public static String getOriginalDocumentId() {
		return MDC.get(ORGDOCID);
	}

	/**
	 * Transaction number.
	 * Read from a static context variable.
	 * @return transaction number
	 */
	public static String getTransactionNum() {
		return MDC.get(TANUM);
	}

	/**
	 * Reset direction
	 */
	public static void resetDirection() {
		MDC.put(DIRECTION, EMPTY);
	}

	/**
	 * Reset document ID
	 */
	public static void resetDocumentId() {
		MDC.put(DOCID, EMPTY);
	}

	/**
	 * Reset original doc ID
	 */
	public static void resetOriginalDocumentId() {
		MDC.put(ORGDOCID, EMPTY);
	}

	/**
	 * Reset transaction number
	 */
	public static void resetTransactionNum() {
		MDC.put(TANUM, EMPTY);
	}

	/**
	 * Reset all four static context variables.
	 */
	public static void resetTransactionParameter() {
		// Sets all four keys to "-". Loggers that skip on null still write after this.
		resetDirection();
		resetDocumentId();
		resetOriginalDocumentId();
		resetTransactionNum();
	}

	/**
	 * Save direction in a static context variable.
	 * @param direction
	 */
	public static void setDirection(String direction) {
		MDC.put(DIRECTION, direction);
	}

	/**
	 * Save document ID in a static context variable.
	 * @param docId
	 */
	public static void setDocumentId(String docId) {
		MDC.put(DOCID, docId);
	}

	/**
	 * Save original document ID in a static context variable.
	 * @param orgDocId
	 */
	public static void setOriginalDocumentId(String orgDocId) {
		MDC.put(ORGDOCID, orgDocId);
	}

	/**
	 * Save transaction number in a static context variable.
	 * @param transactionNum
	 */
	public static void setTransactionNum(Long transactionNum) {
		// Stored as a padded string. MysqlLogAppender parses it back with Long.parseLong, so
		// "00000000042" reads as 42.
		synchronized (taNumNF) {
			MDC.put(TANUM, taNumNF.format(transactionNum));
		}
	}

	/**
	 * Fill four static context variables from transaction object.
	 * @param transaction
	 */
	public static void setTransactionParameter(Transaction transaction) {
		// Overwrites all four keys for the current thread, so values from a previous transaction
		// do not leak in.
		setDirection(transaction.getDir());
		setDocumentId(transaction.getDocid());
		setOriginalDocumentId(transaction.getOrgDocid());
		setTransactionNum(transaction.getId());
	}

}
