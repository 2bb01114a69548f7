/*
 * Base panel, laid out with RiverLayout, for a step that needs a user decision; it can show an
 * error message as a red italic line.
 */
package de.ei.eas2.gui.c2r;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

public abstract class DecisionPanel extends JPanel{
	private ActionListener panelActionListener;
	private String errorMessage = null;
	private JLabel errMsgLabel = new JLabel();
	private boolean decisionTaken = false;
	private boolean indent = false;
	
	public DecisionPanel() {
		super(new RiverLayout(0, 0));
	}
	
	public void setIndent(boolean value) {
		this.indent = value;
	}

	public void setErrorMessage(String errorMessage) {
		// Setting a new message marks the decision as open again until triggerPanelActionListener
		// runs.
		this.errorMessage = errorMessage;
		this.decisionTaken = false;
	}

	public void build() {
		// Without an error message nothing is added. The label text, indent included, is fixed
		// here, so setIndent and setErrorMessage must be called before build.
		if (this.errorMessage == null) {
			return;
		}
		errMsgLabel = makeErrorMessageLabel();
		add("br", errMsgLabel);
	}

	public void addPanelActionListener(ActionListener al) {
		this.panelActionListener = al;
	}

	public boolean isDecisionTaken() {
		return decisionTaken;
	}

	protected void triggerPanelActionListener() {
		// Components are disabled before the listener runs. A listener must be registered first,
		// because only the last one added is kept and it is called without a null check.
		disableComponents();
		decisionTaken = true;
		panelActionListener.actionPerformed(new ActionEvent(this, 0, "OK button clicked"));
	}

	protected void disableComponents() {
		errMsgLabel.setForeground(Color.BLACK);
		errMsgLabel.setEnabled(false);
	}

	private JLabel makeErrorMessageLabel() {
		JLabel label = new JLabel((indent == true ? "         --> " : "   --> ") + errorMessage);
		label.setFont(new Font(label.getFont().getName(), Font.ITALIC, label.getFont().getSize()));
		label.setForeground(Color.RED);
		return label;
	}
}
