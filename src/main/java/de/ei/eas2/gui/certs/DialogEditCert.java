/*
 * Shows a dialog for editing the operator e-mail and comment of the certificate currently selected
 * in TabCerts, prefilled from that entry. The constructor builds the components, then packs and
 * shows the window. Save validates the address with checkErrors and, only if no message comes
 * back, passes both values to TabCerts.setAs2Cert through saveChanges, which reports failures in
 * message boxes instead of throwing.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxWarning;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

final class DialogEditCert extends LocationAwareDialog {

	private static final long serialVersionUID = 1L;

	private final MessageFactory msg;

	/**
	 * Builds and shows the dialog in one step; for a modal dialog Swing's setVisible(true) blocks,
	 * so the constructor returns only after Save or Cancel has hidden the window.
	 */
	DialogEditCert(final JFrame owner, final TabCerts tabCerts, final MessageFactory msg, final boolean modal) {
		super(owner, msg.getString("Gui.DialogGenCert.Heading"), modal);
		this.msg = msg;
		initDialog(tabCerts);
		showDialog();
	}

	private void initDialog(final TabCerts tabCerts) {
		Box boxContent = Box.createVerticalBox();
		getContentPane().add(boxContent);
		JLabel lblComment = new JLabel(msg.getString("Gui.DialogGenCert.Comment"));
		JLabel lblOMail = new JLabel(msg.getString("Gui.DialogGenCert.OMail"));
		YTextArea fldComment = new YTextArea(3, 40, true);
		JTextField fldOMail = new YTextField(40, true);
		// With no current entry both fields start empty.
		if (tabCerts.getCurrentKey() != null) {
			fldOMail.setText(tabCerts.getCurrentKey().getEmailOCert());
			fldComment.setText(tabCerts.getCurrentKey().getCommentCert());
		}
		JPanel panelCertDetails = new JPanel(new RiverLayout());
		panelCertDetails.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogGenCert.Title")));
		panelCertDetails.add("br", lblOMail);
		panelCertDetails.add("tab", fldOMail);
		panelCertDetails.add("br", lblComment);
		panelCertDetails.add("tab", new JScrollPane(fldComment));
		boxContent.add(panelCertDetails);
		JButton btnSave = new JButton(msg.getString("Gui.DialogGenCert.Save"));
		JButton btnCancel = new JButton(msg.getString("Gui.DialogGenCert.Cancel"));
		JPanel btnPanel = new JPanel();
		btnCancel.addActionListener(e -> setVisible(false));
		btnSave.addActionListener(e -> {
			// The null guard means checkErrors always gets a string; the text is not trimmed, so a
			// field holding only spaces does not count as empty.
			String omail = (fldOMail.getText() != null ? fldOMail.getText() : "");
			String comment = fldComment.getText();
			Optional<String> errorMsg = checkErrors(omail);
			if (errorMsg.isPresent()) {
				new YMessageBoxError(DialogEditCert.this, msg.getString("Gui.Details.Error"), errorMsg.get());
			} else {
				tabCerts.getCurrentKey();
				saveChanges(tabCerts, omail, comment);
				// Reached whether or not saving worked, because saveChanges handles its exceptions
				// itself and shows its own message box.
				setVisible(false);
			}
		});
		btnPanel.add(btnSave);
		btnPanel.add(btnCancel);
		boxContent.add(btnPanel);
	}

	/**
	 * IO errors go to GuiMain.closeGuiIOException, database and load errors show an error box with
	 * the exception text, and an OptimisticLockingException shows the lock warning.
	 */
	private void saveChanges(final TabCerts tabCerts, final String mail, final String comment) {
		try {
			tabCerts.setAs2Cert(mail, comment);
		}
		catch (IOException e1)
		{
			GuiMain.closeGuiIOException();
		}
		catch (SQLException | DbObject.LoadObjectException e2) {
			new YMessageBoxError(DialogEditCert.this, msg.getString("Gui.Buttons.Error"),
					msg.getString("Gui.ButtonsCerts.Error.SetOMail") + " [" + e2.getMessage() + "]");
		}
		catch (OptimisticLockingException oe) {
			new YMessageBoxWarning(DialogEditCert.this, msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
		}
	}

	/**
	 * Returns the message to show, or empty when the address is acceptable. An empty address
	 * passes unless the server policy makes operator mail mandatory; a non-empty one must parse as
	 * an InternetAddress and contain '@'. Each reason is appended in brackets to the same
	 * localized prefix.
	 */
	private Optional<String> checkErrors(final String omail) {
		String errMsg = msg.getString("Gui.ButtonsCerts.Error.MailAddress");
		if (omail.equals("")) {
			if (GuiMain.getSrvCss().isGuiPolicyOperatorMailMandatory()) {
				errMsg += " [ eMail is mandatory]";
				return Optional.of(errMsg);
			}
			return Optional.empty();
		}
		try {
			new InternetAddress(omail);
		}
		catch (AddressException e1)
		{
			errMsg += " [" + e1.getMessage() + " ]";
			return Optional.of(errMsg);
		}
		// Checked only after parsing succeeded, so an address the parser accepts but that lacks
		// '@' is still refused.
		if (!omail.contains("@"))
		{
			errMsg = errMsg + " [ @ character is missing ]";
			return Optional.of(errMsg);
		}
		return Optional.empty();
	}

	private void showDialog()
	{
		pack();
		setResizable(false);
		setVisible(true);
	}

}
