package de.ei.eas2.gui.y;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Base class for modal message boxes.
 */
public abstract class YMessageBox {

	protected JOptionPane opt;

	/**
	 * Creates the message box.
	 * 
	 * @param parent the parent
	 * @param title  the title
	 * @param msg    the message
	 * @param type   one of:<br>
	 *               ERROR_MESSAGE<br>
	 *               INFORMATION_MESSAGE<br>
	 *               WARNING_MESSAGE<br>
	 *               QUESTION_MESSAGE<br>
	 *               PLAIN_MESSAGE<br>
	 */

	protected YMessageBox(Component parent, String title, String msg, int type) {
		opt = new MyOptionPane(msg, type);
		JDialog dia = opt.createDialog(parent, title);
		// The dialog is modal, so the constructor blocks until it closes. The result is then
		// available in opt.
		dia.setVisible(true);
	}

	/**
	 * Creates the confirm dialog.
	 * 
	 * @param parent  the parent
	 * @param title   the title
	 * @param msg     the message
	 * @param type    the message type
	 * @param subtype one of:<br>
	 *                YES_NO_OPTION<br>
	 *                YES_NO_CANCEL_OPTION<br>
	 *                OK_CANCEL_OPTION<br>
	 *                DEFAULT_OPTION<br>
	 */

	protected YMessageBox(Component parent, String title, String msg, int type, int subtype) {
		opt = new MyOptionPane(msg, type, subtype);
		JDialog dia = opt.createDialog(parent, title);
		dia.setVisible(true);
	}

	/**
	 * Creates a custom dialog.
	 * 
	 * @param parent  the parent
	 * @param title   the title
	 * @param msg     the message
	 * @param type    one of:<br>
	 *                ERROR_MESSAGE<br>
	 *                INFORMATION_MESSAGE<br>
	 *                WARNING_MESSAGE<br>
	 *                QUESTION_MESSAGE<br>
	 *                PLAIN_MESSAGE<br>
	 * @param options string array containing the names for the buttons
	 * @param initial the initially selected option
	 */
	protected YMessageBox(Component parent, String title, String msg, int type, Object[] options, Object initial) {
		opt = new MyOptionPane(msg, type, options, initial);
		JDialog dia = opt.createDialog(parent, title);
		dia.setVisible(true);
	}

	// option pane that wraps long messages after 50 characters per line
	private class MyOptionPane extends JOptionPane {

		public MyOptionPane(String msg, int type) {
			super(msg, type);
		}

		public MyOptionPane(String msg, int type, int subtype) {
			super(msg, type, subtype);
		}

		public MyOptionPane(String msg, int type, Object[] options, Object initial) {
			// Custom option lists always use YES_NO_OPTION as the option type.
			super(msg, type, JOptionPane.YES_NO_OPTION, null, options, initial);
		}

		@Override
		public int getMaxCharactersPerLineCount() { return 50; }

	}

}
