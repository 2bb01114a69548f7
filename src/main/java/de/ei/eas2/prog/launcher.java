/*
 * Entry point that only hands control to GuiLauncher.runLauncher.
 */
package de.ei.eas2.prog;

import de.ei.eas2.gui.GuiLauncher;

public class launcher {

	public static void main(String[] args) {
		GuiLauncher.runLauncher();
	}
	
}
