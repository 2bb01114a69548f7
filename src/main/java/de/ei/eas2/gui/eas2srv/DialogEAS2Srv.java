/*
 * Shows a modal dialog for adding or editing a server. The constructor blocks at setVisible(true)
 * until Save or Cancel hides the dialog. Only if Save passed verification are the fields read into
 * a new server, which getEAS2Srv then returns; otherwise it returns null. Both constructors use
 * the details constructor that takes a server, even when it is null.
 */
package de.ei.eas2.gui.eas2srv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiLauncher;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.object.EAS2Srv;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class DialogEAS2Srv extends LocationAwareDialog
{
	protected JDialog thisDialog = null;
	protected DetailEAS2Srv sdetails = null;
	protected boolean hitSave = false;
	private EAS2Srv eas2Server = null;
	private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	
	public EAS2Srv getEAS2Srv()
	{
		return eas2Server;
	}
	
	public DialogEAS2Srv()
	{
		super(GuiLauncher.getMainApp(), msg.getString("Gui.DialogEAS2Srv.AddEAS2Srv"), true);
		initDialog((EAS2Srv)null);
	}
	
	public DialogEAS2Srv(EAS2Srv s)
	{
		super(GuiLauncher.getMainApp(), msg.getString("Gui.DialogEAS2Srv.EditEAS2Srv"), true);
		initDialog(s);
	}
	
	private void initDialog(EAS2Srv s)
	{
		thisDialog = this;
		sdetails = new DetailEAS2Srv(s);

		final Box boxContent = Box.createVerticalBox();
		getContentPane().add(boxContent);

		boxContent.add(sdetails.getContainer());

		final JButton btnSave = new JButton(msg.getString("Gui.DialogEAS2Srv.Save"));
		btnSave.addActionListener(new SaveActionListener());

		final JButton btnCancel = new JButton(msg.getString("Gui.DialogEAS2Srv.Cancel"));
		btnCancel.addActionListener(new CancelActionListener());

		final JPanel btnPanel = new JPanel();
		btnPanel.add(btnSave);
		btnPanel.add(btnCancel);

		boxContent.add(btnPanel);
		this.pack();
		this.setResizable(false);
		this.setVisible(true);

		// This runs after the modal dialog is hidden, so hitSave already holds the user's choice.
		if (hitSave)
		{
			eas2Server = sdetails.getValues();
		}
	}

	protected class SaveActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Invalid input keeps the dialog open; verifyDialog has already shown the error.
			if (!sdetails.verifyDialog())
			{
				return;
			}
			hitSave = true;
			thisDialog.setVisible(false);
		}
	}

	protected class CancelActionListener implements ActionListener
	{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			// Hides the dialog without setting hitSave, so getEAS2Srv stays null.
			thisDialog.setVisible(false);
		}
	}
}
