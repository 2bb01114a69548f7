package de.ei.eas2.gui.y;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A borderless button showing only an add icon, meant to add one more file row to a dialog.
 * Deliberately not a YFileChooseButton: dialogs open a file chooser for every YFileChooseButton.
 */
public class YFileAddButton extends JButton implements FocusListener {

	/**
	 * The icon is looked up on the classpath next to this class; without it the button shows a
	 * plain "+" instead.
	 */
	private static final URL addIconUrl = YFileAddButton.class.getResource("add.png");
	/**
	 * Loaded once and shared by every instance.
	 */
	private static ImageIcon addIcon = (addIconUrl == null) ? null : new ImageIcon(addIconUrl);

	public YFileAddButton() {
		setMargin(new Insets(0, 0, 0, 0));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		if (addIcon != null) {
			setIcon(addIcon);
			// Sizing the button exactly to the icon, with the zero margin above, keeps it no
			// larger than the image.
			setPreferredSize(new Dimension(addIcon.getIconWidth(), addIcon.getIconHeight()));
		} else {
			// The preferred size is left to the look and feel here, since there is no icon to size
			// by.
			setText("+");
		}
		addFocusListener(this);
	}

	// Focus events are ignored
	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

}
