package de.ei.eas2.gui.y;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * A borderless button showing only a load icon, meant to start a file chooser.
 * A text field can be attached to display text in.
 */
public class YFileChooseButton extends JButton implements FocusListener {
    
	/**
	 * The icon must be on the classpath next to this class.
	 */
	private static ImageIcon loadIcon = new ImageIcon(YFileChooseButton.class.getResource("load.png"));
    private JTextField attachedTextField = null;

	/*
	 * Default constructor for the YFileChooseButton
	 */
	public YFileChooseButton() {
		setIcon(loadIcon);
		setMargin(new Insets(0, 0, 0, 0));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setPreferredSize(new Dimension(loadIcon.getIconWidth(), loadIcon.getIconHeight()));
		addFocusListener(this);
    }
    
    /**
	 * Attach a text view to display text in.
	 * @param textField The attached text view.
	 */
	public void attachTextField(JTextField textField) {
		attachedTextField = textField;
	}
    
	public void setTextOfAttachedTextField(String text) {
		// Does nothing until a text field is attached.
		if (attachedTextField == null) {
			return;
		}
		attachedTextField.setText(text);
	}

    // Focus events are ignored
    public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
	}

} // end class definition YFileChooseButton
