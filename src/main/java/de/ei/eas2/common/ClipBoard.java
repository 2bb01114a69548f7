/*
 * Puts plain text on the system clipboard, which is fetched once at class load. Clearing replaces
 * the contents with empty text, and each selection also acts as its own ownership callback.
 */
package de.ei.eas2.common;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

public class ClipBoard {
	private static Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	public static void writeTextToClipboard(String text) {
	    StringSelection stringSelection = new StringSelection(text);
	    clipboard.setContents(stringSelection, stringSelection);
	}
	public static void clearClipboard() {
		writeTextToClipboard("");
	}
}
