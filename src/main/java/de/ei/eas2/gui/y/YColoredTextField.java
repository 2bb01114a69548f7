package de.ei.eas2.gui.y;

import java.awt.Color;

import javax.swing.JTextField;

//-----------------  main class
public final class YColoredTextField extends JTextField {

	/**
	 * Creates the colored text field.
	 *
	 * @param columns the number of columns
	 */
	public YColoredTextField(int columns) {
		super(columns);
		setEditable(false);
	}

	/**
	 * Sets the text (i.e. the content of the text field)
	 *
	 * @param t the text to set
	 */
	@Override
	public void setText(String t) {
		super.setText(t);
		// Shows the start of long text instead of the end.
		super.setCaretPosition(0);// puts the view to visible area
	}

	/**
	 * Sets the warning color (orange).
	 */
	public void setWarningColor() {
		setBackground(Color.ORANGE);
	}

	/**
	 * Sets the error color (red bg, yellow text).
	 */
	public void setErrorColor() {
		// The foreground stays yellow. No method here resets the colors.
		setBackground(Color.RED);
		setForeground(Color.YELLOW);
	}

	/**
	 * Sets the warning color (orange) if requested
	 *
	 * @param doColor color if true
	 */
	public void setWarningColor(boolean doColor) {
		if (doColor) setBackground(Color.ORANGE);
	}

	/**
	 * Sets the error color (red bg, yellow text) if requested
	 *
	 * @param doColor color if true
	 */
	public void setErrorColor(boolean doColor) {
		if (doColor) {
			setBackground(Color.RED);
			setForeground(Color.YELLOW);
		}
	}

} // class
