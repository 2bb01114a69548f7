package de.ei.eas2.gui.y;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A borderless button showing only a remove icon, meant to remove a file row from a dialog.
 * Deliberately not a YFileChooseButton: dialogs open a file chooser for every YFileChooseButton.
 */
public class YFileRemoveButton extends JButton implements FocusListener {

	/**
	 * The icon is looked up on the classpath next to this class; without it the button shows a
	 * plain "-" instead.
	 */
	private static final URL removeIconUrl = YFileRemoveButton.class.getResource("remove.png");
	/**
	 * Loaded once for all buttons; a null URL leaves the icon null, and the constructor checks for
	 * that.
	 */
	private static ImageIcon removeIcon = (removeIconUrl == null) ? null : new ImageIcon(removeIconUrl);

	public YFileRemoveButton() {
		setMargin(new Insets(0, 0, 0, 0));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		if (removeIcon != null) {
			setIcon(removeIcon);
			// With margin and border gone, the preferred size is just the icon's, so a 16x16 icon
			// gives a 16x16 button.
			setPreferredSize(new Dimension(removeIcon.getIconWidth(), removeIcon.getIconHeight()));
		} else {
			setText("-");
		}
		addFocusListener(this);
	}

	// Focus events are ignored
	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

}
