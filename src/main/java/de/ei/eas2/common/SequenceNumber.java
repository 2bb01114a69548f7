/*
 * Hands out zero-padded six-digit counter strings from one lock-guarded static counter that wraps
 * back to zero after 999999.
 */
package de.ei.eas2.common;

import java.text.DecimalFormat;

/**
 * generate a thread safe sequence number with 6
 * digits
 */
public class SequenceNumber {
	private static Object lock = new Object();
	private static final int limit = 999999;
	/**
	 * Starts at the limit so that the very first call wraps and returns 000000.
	 */
	private static long seqnum = limit;
	private static final DecimalFormat format = new DecimalFormat("000000");

	public static String getNext() {
		synchronized (lock) {
			seqnum++;
			if (seqnum > limit) {
				seqnum = 0;
			}
			return format.format(seqnum);
		}
	}
}
