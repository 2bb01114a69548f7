/*
 * Shows the outcome of a certificate copy as one labelled row, with an OK button that hides the
 * dialog.
 */
package de.ei.eas2.gui.c2r.cert;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.c2r.CopyResult;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

public class DialogCopyResults extends LocationAwareDialog implements ActionListener {
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private JLabel lblCopyCert = null;
	private JLabel lblCopyCertResult = null;

	private JButton btnOk = null;

	private CopyResult certResult = null;

	public DialogCopyResults(CopyResult certResult) {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogCopyResults.Heading"), true);

		this.certResult = certResult;
		// The dialog is built, packed and shown from the constructor, so creating it is enough to
		// display the result.
		initDialog();
		pack();
		setResizable(false);
		setVisible(true);
	}


	private void initDialog() {
		lblCopyCert = new JLabel(msg.getString("Gui.DialogCopyResults.CopyCert"));
		// The CopyResult renders itself as the result label.
		lblCopyCertResult = certResult.makeIntoLabel();

		// The button text comes from a DialogCopy2Remote message key.
		btnOk = new JButton(msg.getString("Gui.DialogCopy2Remote.OK"));
		btnOk.addActionListener(this);

		// layout dialog
		JPanel panelDetails = new JPanel(new RiverLayout());
		panelDetails.setBorder(BorderFactory.createEmptyBorder());
		panelDetails.add("left", lblCopyCert);
		panelDetails.add("tab", lblCopyCertResult);
		panelDetails.add("br center", btnOk);

		getContentPane().add(panelDetails);
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(btnOk)) {
			setVisible(false);
		}
	}
}
