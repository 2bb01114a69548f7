/*
 * Label that animates a trailing row of dots after a fixed text on a thread started in the
 * constructor, until stopPulsating is called or the sleep is interrupted; the plain text is then
 * restored.
 */
package de.ei.eas2.gui.y;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class YLabelWithPulsatingDots extends JLabel {

	private String text;
	private Thread pulsatingThread;
	private volatile boolean stop;

	public YLabelWithPulsatingDots(String text) {
		this.text = text;
		pulsatingThread = new Thread(() -> pulsate());
		pulsatingThread.start();
	}

	public void stopPulsating() {
		stop = true;
	}

	private void pulsate() {
		int dotCount = 5;
		String currentText = text + " .....";
		while (!stop) {
			// setText is passed from this thread to the event dispatch thread.
			final String shown = currentText;
			SwingUtilities.invokeLater(() -> setText(shown));
			try {Thread.sleep(200);} catch (InterruptedException e) {stop = true;}
			// Frames cycle from one to five dots, 200 ms each, after the first frame shows five.
			if (dotCount >= 5) {
				dotCount = 0;
				currentText = text + " ";
			}
			dotCount++;
			currentText = currentText + ".";
		}
		SwingUtilities.invokeLater(() -> setText(text));
	}

}
