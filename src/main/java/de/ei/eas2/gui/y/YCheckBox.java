package de.ei.eas2.gui.y;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

//-----------------  main class
public final class YCheckBox extends JCheckBox {

	/**
	 * Reverts every click so that a non-editable check box keeps its state.
	 */
	protected class ChkBoxActionListener implements ActionListener {
		/**
		 * The toggle has already happened at this point, so flipping it back keeps the shown
		 * state.
		 */
		public void actionPerformed(ActionEvent e) {
			JCheckBox b = (JCheckBox)e.getSource();
			b.setSelected(!b.isSelected());
		}
	} // inner class for the listener: so simple it has no constructor

	/**
	 * Creates the check box.
	 */
	public YCheckBox(String text, boolean editable) {
		super(text);
		setFocusable(editable);
		// A non-editable box also cannot take focus.
		if(!editable)addActionListener(new ChkBoxActionListener());
	}

} // class
