package de.ei.eas2.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.MediaTracker;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Undecorated start-up window showing the logo above a progress bar whose text names the step
 * being loaded. Not java.awt.SplashScreen; the GUI shows and removes it itself.
 */
public class SplashScreen extends JWindow {

	private final JProgressBar progressBar = new JProgressBar();

	/**
	 * A logo that could not be loaded (e.g. a missing file) is left out, and only the progress bar
	 * is shown.
	 */
	public SplashScreen(ImageIcon image) {
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEtchedBorder());
		// An icon that failed to load reports a status other than COMPLETE or a width of -1;
		// either case counts as no logo.
		boolean imageLoaded = image != null && image.getImageLoadStatus() == MediaTracker.COMPLETE
				&& image.getIconWidth() > 0;
		if (imageLoaded) {
			content.add(new JLabel(image), BorderLayout.CENTER);
		}
		progressBar.setStringPainted(true);
		// An empty string is painted from the start, so the bar shows no percentage before the
		// first label arrives.
		progressBar.setString("");
		// Without a logo the bar gets a fixed width of 300 pixels. With a logo it matches the
		// logo's width, so the window is as wide as the image.
		int width = imageLoaded ? image.getIconWidth() : 300;
		progressBar.setPreferredSize(new Dimension(width, progressBar.getPreferredSize().height));
		content.add(progressBar, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
	}

	public void setProgressMax(int max) {
		runOnEdt(() -> progressBar.setMaximum(max));
	}

	public void setProgress(int progress) {
		runOnEdt(() -> progressBar.setValue(progress));
	}

	/**
	 * Sets the value and shows the label as the bar's text.
	 */
	public void setProgress(String label, int progress) {
		runOnEdt(() -> {
			progressBar.setValue(progress);
			progressBar.setString(label);
		});
	}

	public void setScreenVisible(boolean visible) {
		runOnEdt(() -> setVisible(visible));
	}

	/**
	 * The GUI is built on the main thread, so updates are handed to the event dispatch thread.
	 */
	private static void runOnEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			// Calls from other threads are queued. They run in call order, after this method has
			// returned.
			SwingUtilities.invokeLater(r);
		}
	}
}
