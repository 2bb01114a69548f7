/*
 * Modal dialog that shows the outcome of a copy: a caption, the label the CopyResult builds from
 * itself, and an OK button that hides the dialog. It is built and made visible entirely within the
 * constructor, so creating it is all a caller has to do.
 */
package de.ei.eas2.gui.c2r.pgp;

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

public class DialogCopyResults extends LocationAwareDialog implements ActionListener
{
	private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	private JLabel lblCopyPgpKey = null;
	private JLabel lblCopyPgpKeyResult = null;
	private JButton btnOk = null;
	private CopyResult pgpKeyResult = null;


	public DialogCopyResults(CopyResult pgpKeyResult)
	{
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogCopyResults.Heading"), true);

		// Must be set before initDialog, which turns the result into the label shown.
		this.pgpKeyResult = pgpKeyResult;
		initDialog();

		pack();
		setResizable(false);
		setVisible(true);
	}



	private void initDialog()
	{
		lblCopyPgpKey = new JLabel(msg.getString("Gui.DialogCopyResults.CopyPgpKey"));
		// The result supplies its own label, so this dialog needs no knowledge of success or
		// failure.
		lblCopyPgpKeyResult = pgpKeyResult.makeIntoLabel();

		// The OK caption reuses a DialogCopy2Remote message key.
		btnOk = new JButton(msg.getString("Gui.DialogCopy2Remote.OK"));
		btnOk.addActionListener(this);

		JPanel panelDetails = new JPanel(new RiverLayout());
		panelDetails.setBorder(BorderFactory.createEmptyBorder());

		panelDetails.add("left", lblCopyPgpKey);
		panelDetails.add("tab", lblCopyPgpKeyResult);

		panelDetails.add("br center", btnOk);

		getContentPane().add(panelDetails);
	}



	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource().equals(btnOk)) setVisible(false);
	}
}
