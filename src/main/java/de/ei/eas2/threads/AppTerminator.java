/*
 * Thread that ends the application by calling eas2s.endApp when run.
 */
package de.ei.eas2.threads;

import de.ei.eas2.prog.eas2s;

public class AppTerminator extends Thread {
	@Override
	public void run() {
		eas2s.endApp();
	}
}
