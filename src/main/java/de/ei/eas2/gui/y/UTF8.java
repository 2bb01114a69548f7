/*
 * Supplies arrow and bullet symbols as strings by decoding fixed three-byte UTF-8 sequences, so
 * the source holds no non-ASCII literals; each static method builds its own array and does not
 * depend on the others.
 */
package de.ei.eas2.gui.y;

import java.io.UnsupportedEncodingException;

public class UTF8 {
	
	public static String rightArrow() {
		byte[] rightwardsArrow = {(byte)0xe2, (byte)0x86, (byte)0x92}; // U+2192 rightwards arrow →
		try {
			// Decoding by charset name declares the checked UnsupportedEncodingException, so each
			// method returns "?" in that case rather than propagating it.
			return new String(rightwardsArrow,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "?";
		}
	}
	
	public static String doubleRightArrow() {
		byte[] rightwardsDoubleArrow = {(byte)0xe2, (byte)0x87, (byte)0x92}; // U+21D2 rightwards double arrow ⇒
		try {
			return new String(rightwardsDoubleArrow,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "?";
		}
	}
	
	public static String leftArrow() {
		byte[] leftwardsArrow = {(byte)0xe2, (byte)0x86, (byte)0x90}; // U+2190 leftwards arrow ←
		try {
			return new String(leftwardsArrow,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "?";
		}
	}
	
	public static String bullet() {
		byte[] whiteBullet = {(byte)0xe2, (byte)0x97, (byte)0xa6}; // U+25e6 white bullet ◦
		try {
			return new String(whiteBullet,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "?";
		}
	}
}
