/*
 * Shows the details of one PGP key (name, e-mail, validity end and serial) as four labelled text
 * fields inside a titled panel. The constructor builds the panel once, and setValues refills the
 * fields and retitles the border each time the shown key changes. Passing null clears the display.
 */
package de.ei.eas2.gui.pgp;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

/**
 * Display details of a PGP key
 */
public class DetailsPgpKeys {
	/**
	 * Static, so it is shared by all instances; each constructor sets it to the same localized
	 * title, which setValues then reuses as the base of the border text.
	 */
	static String borderTitle = "";
	/**
	 * The panel disaplying the PGP key details
	 */
	private JPanel   panelKeyDetails = null;

	private JTextField fldName    = null;
	private JTextField fldEmail   = null;
	private JTextField fldValidTo = null;
	private JTextField fldSerial  = null;

	// ------- public methods
	
	public DetailsPgpKeys () {
		MessageFactory msg = new MessageFactory (PropertyReader.getEas2Language());
		borderTitle  = msg.getString ("Gui.DetailsPgpKeys.Title");
		JLabel lblName     = new JLabel (msg.getString("Gui.DetailsPgpKeys.Name"));
		JLabel lblEmail    = new JLabel (msg.getString("Gui.DetailsPgpKeys.Email"));
		JLabel lblValidTo  = new JLabel (msg.getString("Gui.DetailsPgpKeys.ValidTo"));
		JLabel lblSerial   = new JLabel (msg.getString("Gui.DetailsPgpKeys.Serial"));
		fldName    = new YTextField (18, false);
		fldEmail   = new YTextField (18, false);
		fldValidTo = new YTextField (18, false);
		fldSerial  = new YTextField (18, false);
		// Each label and text field pair below forms one row of the layout, with the text field
		// stretched to fill the width.
		panelKeyDetails = new JPanel (new RiverLayout());
		panelKeyDetails.setBorder (BorderFactory.createTitledBorder(borderTitle));
		panelKeyDetails.add ("left",             lblName);
		panelKeyDetails.add ("tab hfill",        fldName);
		panelKeyDetails.add ("br",               lblEmail);
		panelKeyDetails.add ("tab hfill",        fldEmail);	
		panelKeyDetails.add ("br",               lblValidTo);
		panelKeyDetails.add ("tab hfill",        fldValidTo);		
		panelKeyDetails.add ("br",               lblSerial);
		panelKeyDetails.add ("tab hfill",        fldSerial);	
	}
	
	public Container getContainer () { return panelKeyDetails; }
	
	/**
	 * For a key with title T and e-mail E the border reads "T [E]". A new border object is created
	 * on every call instead of changing the old one's title. Null resets the border to T and
	 * blanks all four fields, then returns early so no getter is called on a null key.
	 */
	public void setValues (PgpKey k) {
		if (k == null) {
			panelKeyDetails.setBorder (BorderFactory.createTitledBorder(borderTitle));
			fldName.setText ("");
			fldEmail.setText ("");
			fldValidTo.setText ("");
			fldSerial.setText ("");
			return;
		}
		panelKeyDetails.setBorder (BorderFactory.createTitledBorder(borderTitle + " [" + k.getEmail() + "]"));
		fldName.setText (k.getName());
		fldEmail.setText (k.getEmail());
		fldValidTo.setText (k.getValidTo());
		fldSerial.setText (k.getSerial());
	}

}
