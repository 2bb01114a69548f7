/*
 * Modal dialog that collects a name, an e-mail address and an end of validity, checks them, and
 * then generates a new PGP public and secret key ring pair. The constructor builds and shows the
 * dialog at once. Callers read getPubRing and getSecRing after it returns, and both stay null
 * unless Save passed verification and generation succeeded. Save checks the input through
 * verifyDialog, maps the "unlimited" box to a null date, and generates the rings with a wait
 * cursor. It hides the dialog only on success, so an error leaves the dialog open for another
 * attempt.
 */
package de.ei.eas2.gui.pgp;

import com.toedter.calendar.JDateChooser;
import com.toedter.calendar.JTextFieldDateEditor;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.pgp.KeyRingGenerator;
import de.ei.eas2.crypt.pgp.UserID;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxInfo;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

import javax.mail.internet.AddressException;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

import se.datadosen.component.RiverLayout;

/**
 * Dialog to input name, email address and validity
 * necessary for PGP key pair generation
 */
public final class DialogGenKey extends LocationAwareDialog {
	/**
	 * Refers to this dialog so that the inner listener classes can use it as the owner of message
	 * boxes and change its cursor.
	 */
	protected JDialog       thisDialog = null;
	/**
	 * Both rings stay null until a successful Save, and null tells the caller that nothing was
	 * generated.
	 */
	protected PGPPublicKeyRing pubRing = null;
	protected PGPSecretKeyRing secRing = null;
	protected static MessageFactory msg    = new MessageFactory (PropertyReader.getEas2Language()); 
	/**
	 * Set of e-mail addresses that already have a key; verifyDialog rejects an address found in
	 * it.
	 */
	private HashSet<String> uids = null;
	protected JLabel         lblName      = null;
	protected JLabel         lblEmail     = null;
	protected JLabel         lblValidTo   = null;

	protected JTextField     fldName      = null;
	protected JTextField     fldEmail     = null;
	protected JDateChooser   jdcValidTo   = null;
	protected JCheckBox      chkValidUnlimited = null;
	
	
	/**
	 * initDialog must run before showDialog so that pack can size the finished content.
	 */
	public DialogGenKey (HashSet<String> uids) {
		super (GuiMain.getMainApp(), msg.getString("Gui.DialogGenCert.Heading"), true);
		this.uids = uids;
		initDialog ();
		showDialog ();
	}

	/**
	 * Initialize UI
	 */
	private void initDialog () {
		thisDialog       = this;
		Box  boxContent    = Box.createVerticalBox();
		getContentPane().add (boxContent); 
		lblName      = new JLabel (msg.getString("Gui.DialogGenKey.Name"));
		lblEmail     = new JLabel (msg.getString("Gui.DialogGenKey.Email"));
		lblValidTo   = new JLabel (msg.getString("Gui.DialogGenKey.Valid.To"));
		fldName      = new YTextField        (40, true);
		fldEmail     = new YTextField        (40, true);
		jdcValidTo   = new JDateChooser ();
		// The default end of validity is the current date plus five years.
		GregorianCalendar cal = new GregorianCalendar();
		cal.add (Calendar.YEAR, 5);
		jdcValidTo.setCalendar (cal);
		JTextFieldDateEditor dateEditor = (JTextFieldDateEditor)jdcValidTo.getDateEditor();
		dateEditor.focusLost (null);
		chkValidUnlimited = new JCheckBox (msg.getString("Gui.DialogGenKey.Valid.Unlimited"));
		chkValidUnlimited.addChangeListener (new ValidUnlimitedChangeListener ());
		JPanel panelKeyDetails = new JPanel (new RiverLayout());
		panelKeyDetails.setBorder (BorderFactory.createTitledBorder (msg.getString("Gui.DialogGenKey.Title")));
		panelKeyDetails.add ("left",             lblName);
		panelKeyDetails.add ("tab",              fldName);
		panelKeyDetails.add ("br",               lblEmail);
		panelKeyDetails.add ("tab",              fldEmail);	
		panelKeyDetails.add ("br",               lblValidTo);
		panelKeyDetails.add ("tab",              chkValidUnlimited);	
		panelKeyDetails.add ("tab hfill",        jdcValidTo);	
		boxContent.add (panelKeyDetails);
		JButton btnSave = new JButton (msg.getString("Gui.DialogGenKey.Save"));
		btnSave.addActionListener (new SaveActionListener ());
		JButton btnCancel = new JButton (msg.getString("Gui.DialogGenKey.Cancel"));
		btnCancel.addActionListener (new CancelActionListener ());
		JPanel btnPanel = new JPanel ();
		btnPanel.add (btnSave);
		btnPanel.add (btnCancel);
		boxContent.add (btnPanel);
	}
	
	private void showDialog () {
		pack();
		setResizable (false);
		setVisible (true); 
	}
	  
	/**
	 * Joins the trimmed name and e-mail into the form "name <email>", so name N and e-mail E give
	 * "N <E>".
	 */
	public String getUid () {
		String name  = fldName.getText().trim();
		String email = fldEmail.getText().trim();
		return name + " <" + email + ">";
	}
	
	public final String getEMail () { return fldEmail.getText().trim(); }
	
	public PGPPublicKeyRing getPubRing () { return pubRing; }
	public PGPSecretKeyRing getSecRing () { return secRing; }

	// ----------  Listeners
	protected class ValidUnlimitedChangeListener implements ChangeListener {
		@Override
		public void stateChanged (ChangeEvent e) {
			// Hides the date chooser while "unlimited" is ticked, so only one of the two choices
			// is visible at a time.
			jdcValidTo.setVisible (!chkValidUnlimited.isSelected());
		}
	}

	protected class SaveActionListener implements ActionListener {
		@Override
		public void actionPerformed (ActionEvent e) {
			// Invalid input stops the save early; verifyDialog has already shown the reason and
			// focused the field.
			if (verifyDialog () == false) return;
			new YMessageBoxInfo (
					thisDialog, 
					msg.getString("Gui.DialogGenKey.Info"), 
					msg.getString("Gui.DialogGenKey.TakesALongTime"));
			String uid = getUid();
			Date validTo = jdcValidTo.getDate();
			// A ticked "unlimited" box overrides the chosen date, so null is passed to the
			// generator.
			if (chkValidUnlimited.isSelected()) validTo = null;
			// generation of key pair takes some time ==> hourglas cursor
			thisDialog.setCursor (new Cursor (Cursor.WAIT_CURSOR));
			try {
				KeyRingGenerator krg = new KeyRingGenerator ();
				krg.generateNewKeyRings (uid, validTo, 2048, 2048);
				pubRing = krg.getPubRing();
				secRing = krg.getSecRing();
			} catch (Exception ex) {
				new YMessageBoxError (
					thisDialog, 
					msg.getString ("Gui.Buttons.Error"), 
					msg.getString ("Gui.ButtonsPgpKeys.Error.KeyGen") + " [" + ex.getMessage() + "]");
			 	// Returns with the dialog still visible and the rings unchanged; the finally block
			 	// still resets the cursor.
			 	return;
			} finally {
				// no matter what happens, reset cursor to default
				thisDialog.setCursor (new Cursor (Cursor.DEFAULT_CURSOR));
			}
			// close dialog box
			thisDialog.setVisible (false);
		}
	}
	
	/**
	 * Hides the dialog without touching the rings, so the caller sees null and does nothing.
	 */
	protected class CancelActionListener implements ActionListener {
		@Override
		public void actionPerformed (ActionEvent e) {
			thisDialog.setVisible (false);
		}
	}
	
	/**
	 * Verify the values entered into the dialog
     * @return true if the data entered is valid, false otherwiese
     */
	protected boolean verifyDialog () {
		// name not empty
		String name = fldName.getText().trim();
		// The checks run in a fixed order: empty name, empty e-mail, a user ID that will not
		// parse, then an e-mail that already has a key. The first failure shows its message and
		// stops.
		if (name.equals("")) {
			new YMessageBoxError (
				thisDialog, 
				msg.getString ("Gui.DialogGenKey.Error"), 
				msg.getString ("Gui.DialogGenKey.Error.NameEmpty"));
			fldName.requestFocus();
			return false;
		}
		// email not empty
		String email = fldEmail.getText().trim();
		if (email.equals("")) {
			new YMessageBoxError (
				thisDialog, 
				msg.getString ("Gui.DialogGenKey.Error"), 
				msg.getString ("Gui.DialogGenKey.Error.MailEmpty"));
			fldEmail.requestFocus();
			return false;
		}
		// resulting UID is valid
		String uid = getUid ();
		try {
			// Constructing UserID serves only as a parse check; an AddressException means the
			// combined "name <email>" is not accepted.
			new UserID(uid);
		} catch (AddressException e) {
			new YMessageBoxError (
				thisDialog, 
				msg.getString ("Gui.DialogGenKey.Error"), 
				msg.getString ("Gui.DialogGenKey.Error.UidInvalid") + " [" + e.getMessage() + "]");
			fldName.requestFocus();
			return false;					
		}
		// no key for this e-mail address yet (the key list holds e-mail addresses)
		if (uids.contains(email)) {
			new YMessageBoxError (
				thisDialog, 
				msg.getString ("Gui.DialogGenKey.Error"), 
				msg.getString ("Gui.DialogGenKey.Error.UidDuplicate"));
			fldName.requestFocus();
			return false;
		}
		
		return true;
	}
}
