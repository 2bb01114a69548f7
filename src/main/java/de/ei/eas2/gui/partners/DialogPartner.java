/*
 * Dialog for adding, editing or duplicating a partner, either from a Partner or from a
 * Transaction, whose inputs come from a details panel built by DetailsPartnersFactory. Each
 * constructor builds the dialog and shows it in finishInitDialog, and only after it is hidden does
 * it read the values, which happens only when Save passed verification. The edit constructor then
 * copies the original's version and id onto the result, and callers read getPartner, which stays
 * null after Cancel.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.db.VersionAware;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * An input dialog for a new or an existing partner
 */
public final class DialogPartner extends LocationAwareDialog {

	protected JDialog thisDialog = null;						// used e.g. as owner for further dialogs
	/**
	 * Details panel chosen by the factory; it provides the inputs, the checks and the resulting
	 * Partner.
	 */
	protected DetailsPartnersBase pdetails = null;
	/**
	 * Set only by SaveActionListener after verification succeeds.
	 */
	protected boolean hitSave = false;
	private Partner partner = null;
	private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	public Partner getPartner() {
		return partner;
	}

	public boolean isReleaseTransactionsOnSave() {
		// Reports the panel's choice only after a successful save; after Cancel it is always
		// false.
		if (hitSave && pdetails != null) {
			return pdetails.isReleaseTransactionsOnSave();
		}
		return false;
	}

	public DialogPartner() {
		// new mode
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogPartner.AddPartner"), true);
		// A null partner and tab 0 open an empty form.
		initDialog((Partner) null, 0 , false, false);
	}

	public DialogPartner(Partner p, int requestedTabIndex, boolean dup, boolean forceConnectionParametersEditable) {
		// edit mode
		super(GuiMain.getMainApp(), msg.getString(dup? "Gui.DialogPartner.DupPartner" : "Gui.DialogPartner.EditPartner"), true);
		initDialog(p, requestedTabIndex, dup, forceConnectionParametersEditable);
		// The copy is skipped when the dialog was cancelled, because partner stays null then.
		if (partner != null) {
			// The version field, found through VERSION_FIELD_FILTER, and the id come from the
			// original, so the returned object refers to the same stored record as p.
			ReflectionUtil.setRequiredFieldValue(partner,
							   VersionAware.VERSION_FIELD_FILTER, p.getVersion());
			partner.setId(p.getId());
		}
	}

	/*
	 * Creates a partner dialog based on an existing Transaction
	 */
	public DialogPartner(Transaction t) {
		// edit mode
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogPartner.EditPartner"), true);
		initDialog(t);
	}

	private void initDialog(Partner p, int requestedTabIndex, boolean dup, boolean forceConnectionParametersEditable) {
		/*
		 * Different from an ordinary Swing dialog, here we remember the JDialog explicitly.
		 */
		thisDialog = this;

		pdetails = DetailsPartnersFactory.newPartnerDetails(p, requestedTabIndex, dup, forceConnectionParametersEditable);

		finishInitDialog();
	}

	private void initDialog(Transaction t) {
		/*
		 * Different from an ordinary Swing dialog, here we remember the JDialog explicitly.
		 */
		thisDialog = this;

		pdetails = DetailsPartnersFactory.newPartnerDetails(t);

		finishInitDialog();
	}

	private void finishInitDialog() {
		Box boxContent = Box.createVerticalBox();
		getContentPane().add(boxContent);

		boxContent.add(pdetails.getContainer());

		JButton btnSave = new JButton(msg.getString("Gui.DialogPartner.Save"));
		btnSave.addActionListener(new SaveActionListener());
		JButton btnCancel = new JButton(msg.getString("Gui.DialogPartner.Cancel"));
		btnCancel.addActionListener(new CancelActionListener());
		JButton btnTryToConnect = new JButton(msg.getString("Gui.DialogPartner.TryToConnect"));
		btnTryToConnect.addActionListener(new TryToConnectActionListener());
		JPanel btnPanel = new JPanel();
		btnPanel.add(btnSave);
		btnPanel.add(btnCancel);
		// The try-connect button is added only when the server does not report the connect
		// version.
		if (! GuiMain.getSrvCss().isConnectVersion())
			btnPanel.add(btnTryToConnect);
		boxContent.add(btnPanel);

		pack();
		setResizable(false);
		// The code below runs once the dialog has been hidden by Save or Cancel, so the
		// constructor returns with the result already in place.
		setVisible(true);

		if (hitSave) {
			partner = pdetails.getValues();
		}
	}

	protected class SaveActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// When verification fails the dialog stays open and hitSave stays false.
			if (!pdetails.verifyDialog(thisDialog)) {
				return;
			}
			hitSave = true;
			thisDialog.setVisible(false);
		}
	}

	protected class CancelActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			thisDialog.setVisible(false);
		}
	}

	protected class TryToConnectActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Uses the current unsaved inputs, so a connection can be tested before saving.
			Partner p = pdetails.getValues();
			new DialogTryConnection(p);
		}
	}
}
