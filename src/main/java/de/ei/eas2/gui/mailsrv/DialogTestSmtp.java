/*
 * Modal dialog that asks for one e-mail address to send an SMTP test to. The constructor builds
 * the form and shows it at once, so it returns only after the dialog is hidden; the caller then
 * reads getMailAddress. OK checks that the address is non-empty, that javax.mail InternetAddress
 * can parse it and that it contains "@". On success it writes the lowercased, trimmed value back
 * into the field and hides the dialog. Cancel records its outcome by setting the field reference
 * to null, which getMailAddress turns into a null result.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import se.datadosen.component.RiverLayout;

public class DialogTestSmtp extends LocationAwareDialog {
	//-----------------------------------------------------------------------------------------------------------------
	protected JDialog thisDialog = null;
	protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
	//----------------------------------------------------------------------------------------
	protected JLabel lblExplanation = null;
	protected JLabel lblMailAddress = null;
	/**
	 * Doubles as the cancel flag: null after Cancel, otherwise holds the entered address.
	 */
	protected YTextField fldMailAddress = null;
	//-----------------------------------------------------------------------------------------------------------------
	//Create a dialog to enter an e-mail address to test SMTP
	public DialogTestSmtp() {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogTestSmtp.Heading"), true);
		initDialog();
		// Blocks here until OK or Cancel hides the modal dialog, so the constructor returns with
		// the result already set.
		showDialog();
	}
	//-----------------------------------------------------------------------------------------------------------------
	private void initDialog() {
		thisDialog = this; 
		Box boxContent = Box.createVerticalBox();
		getContentPane().add(boxContent);
		//-------------------------------------------------------------------------------------------
		//Details: explanation, mail address
		//-------------------------------------------------------------------------------------------
		lblExplanation = new JLabel(msg.getString("Gui.DialogTestSmtp.Explanation"));
		lblMailAddress = new JLabel(msg.getString("Gui.DialogTestSmtp.MailAddress"));
		fldMailAddress = new YTextField(25, true);		
		//-------------------------------------------------------------------------------------------
		JPanel panelDetails = new JPanel(new RiverLayout());
		panelDetails.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogTestSmtp.Title")));
		panelDetails.add("left", lblExplanation);
		panelDetails.add("br hfill",new JSeparator());
		panelDetails.add("br", lblMailAddress);
		panelDetails.add("tab", fldMailAddress);
		boxContent.add(panelDetails);
		//-------------------------------------------------------------------------------------------
		//OK/Cancel
		//-------------------------------------------------------------------------------------------
		JButton btnOk = new JButton(msg.getString("Gui.DialogTestSmtp.Send"));
		btnOk.addActionListener(new OkActionListener());
		JButton btnCancel = new JButton(msg.getString("Gui.DialogTestSmtp.Cancel"));
		btnCancel.addActionListener(new CancelActionListener());
		JPanel btnPanel = new JPanel();
		btnPanel.add(btnOk);
		btnPanel.add(btnCancel);
		boxContent.add(btnPanel);
	}
	//-----------------------------------------------------------------------------------------------------------------
	private void showDialog() {
		pack();
		setResizable(false);		
		setVisible(true);
	}
	//-----------------------------------------------------------------------------------------------------------------
	//Public methods to get parameters from instance
	//-----------------------------------------------------------------------------------------------------------------
	// Mail address
	public String getMailAddress() {
		// If the window is closed without either button, the field is still set and its text comes
		// back only trimmed, because lowercasing happens only on a successful OK.
		if (fldMailAddress == null) return null; //= Cancel was pressed
		return fldMailAddress.getText().trim();
	}
	//-----------------------------------------------------------------------------------------------------------------
	// Button 'OK' pressed
	protected class OkActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String errMsg;
			// Lowercased and trimmed before every check, so "  Ab@Host " is validated as
			// "ab@host".
			String mail = fldMailAddress.getText().toLowerCase().trim();
			if (mail.equals(""))
			{
				new YMessageBoxError(thisDialog, 
						msg.getString("Gui.DialogTestSmtp.Error"),
						msg.getString("Gui.DialogTestSmtp.Error.AddressMandatory"));
				//Set Focus etc, don't exit
				fldMailAddress.requestFocus();
				// Returning without hiding keeps the dialog open so the entry can be corrected.
				return;
			}
			//Mail address must be valid!
			errMsg = msg.getString("Gui.DialogTestSmtp.Error.MailAddressInvalid");
			try {
				// Only the parse check matters here; the created object is discarded, and the
				// constructor's AddressException carries the reason shown to the user.
				new InternetAddress(mail);
			} catch (AddressException e1) {
				errMsg += (" [" +e1.getMessage()+" ]");
				new YMessageBoxError(thisDialog, 
						msg.getString("Gui.DialogTestSmtp.Error"),
						errMsg);
				fldMailAddress.requestFocus();
				return;
			}
			//Mail address must contain an @
			if (!mail.contains("@")) {
				// The appended reason is fixed English text, unlike the localized message it
				// follows.
				errMsg += (" [ @ character is missing ]");
				new YMessageBoxError(thisDialog, 
						msg.getString("Gui.DialogTestSmtp.Error"),
						errMsg);
				fldMailAddress.requestFocus();
				return;
			}
			//Success...
			fldMailAddress.setText(mail);	
			thisDialog.setVisible(false);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------
	// Button 'Cancel' pressed
	protected class CancelActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Any later getMailAddress call therefore returns null.
			fldMailAddress = null; //mark cancelled
			thisDialog.setVisible(false);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------
}
