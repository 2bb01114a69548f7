/*
 * Modal dialog for adding or editing one mail server. The constructor builds a DetailsMailSrv form
 * around the given server, or none in the add case, then adds Save and Cancel buttons and shows
 * the dialog. Because the dialog is modal, setVisible(true) blocks inside the constructor until a
 * button listener hides it, so the outcome is known by the time the constructor returns. Save sets
 * hitSave only after the form verifies, and the constructor then copies the form values into
 * mailServer. Callers read the result with getMailSrv.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class DialogMailSrv extends LocationAwareDialog {
	//-----------------------------------------------------------------------------------------------------------------
	protected JDialog thisDialog = null;
	/**
	 * Form panel holding the editable fields: the Save listener asks it to verify, and initDialog
	 * reads the final values from it.
	 */
	protected DetailsMailSrv sdetails = null;
	/**
	 * Set only by the Save listener after a successful verification, so it stays false after
	 * Cancel or any other way of hiding the dialog.
	 */
	protected boolean hitSave = false;
	private MailSrv mailServer = null;
	//-----------------------------------------------------------------------------------------------------------------
	public MailSrv getMailSrv() {
		// Null unless Save was pressed with input that passed verification; callers use this to
		// tell a saved entry from a cancelled one.
		return mailServer;
	}
	private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language()); 
	//Create a dialog to add a mail server
	public DialogMailSrv() {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogMailSrv.AddMailSrv"), true);
		// Passing no server marks the add case for the details form.
		initDialog((MailSrv)null);
	}
	//Create a dialog to edit a mail server
	public DialogMailSrv(MailSrv s) {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogMailSrv.EditMailSrv"), true);
		initDialog(s);
	}
	//-----------------------------------------------------------------------------------------------------------------
	private void initDialog(MailSrv s) {
		thisDialog = this; 
		sdetails = new DetailsMailSrv(s);
		Box boxContent = Box.createVerticalBox();
		getContentPane().add(boxContent);
		boxContent.add(sdetails.getContainer());
		//Save/Cancel-Buttons
		JButton btnSave = new JButton(msg.getString("Gui.DialogMailSrv.Save"));
		btnSave.addActionListener(new SaveActionListener());
		JButton btnCancel = new JButton(msg.getString("Gui.DialogMailSrv.Cancel"));
		btnCancel.addActionListener(new CancelActionListener());
		JPanel btnPanel = new JPanel();
		btnPanel.add(btnSave);
		btnPanel.add(btnCancel);
		boxContent.add(btnPanel);
		pack();
		setResizable(false);
		// The dialog is modal, so this call returns only after a listener hides it, and the check
		// below therefore sees the final button state.
		setVisible(true);
		//Buttons pressed?
		if (hitSave) {
			// Values are taken from the form only after it passed verifyDialog in the Save
			// listener.
			mailServer = sdetails.getValues();
		}
	}
	//-----------------------------------------------------------------------------------------------------------------
	protected class SaveActionListener implements ActionListener {
		//-------------------------------------------------------------------------------------------------------------
		public void actionPerformed(ActionEvent e) {
			//Verify dialog
			if (!DialogMailSrv.this.sdetails.verifyDialog()) return; //cancel now!
			// Set before hiding, so that when the blocked setVisible call in initDialog returns,
			// it already sees the flag.
			DialogMailSrv.this.hitSave = true;
			DialogMailSrv.this.thisDialog.setVisible(false);
		}
		//-------------------------------------------------------------------------------------------------------------
	} 
	protected class CancelActionListener implements ActionListener {
		//-------------------------------------------------------------------------------------------------------------
		public void actionPerformed(ActionEvent e) {
			DialogMailSrv.this.thisDialog.setVisible(false);
		}
		//-------------------------------------------------------------------------------------------------------------
	} 
	//-----------------------------------------------------------------------------------------------------------------
}
