/*
 * Dialog that collects the settings for a test receive of one to five files for a partner and
 * returns them through the DryRunParameters getters. A caller passes the partner to
 * setCurrentPartner, opens the dialog with showDialog, and reads receiveTheFile and the getters
 * after Receive or Cancel has hidden it. initDialog builds every extra file row once, and
 * additionalFileFieldCount sets how many of those rows layoutFiles2Receive shows and how many
 * values the array getters return. The Receive button is enabled only while the first file path is
 * filled in and the latest From address check has passed; that check runs through the
 * ValidityChecker callback.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.ValidityChecker;
import de.ei.eas2.gui.y.YFileAddButton;
import de.ei.eas2.gui.y.YFileChooseButton;
import de.ei.eas2.gui.y.YFileRemoveButton;
import de.ei.eas2.gui.y.YTextField;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

public class DialogDryRun extends LocationAwareDialog implements ActionListener, DryRunParameters, ValidityChecker {

	private static final String DEFAULT_SUBJECT = "test transmission";

	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	private static final String[] suggestedContentTypes = { DEFAULT_CONTENT_TYPE, "text/plain", "text/html",
			"application/xml", "application/edifact", "application/edi-x12", "application/edi-consent",
			"application/pdf" };

	private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	/**
	 * Number of extra file rows currently shown, from 0 to MAX_ADDITIONAL_FILES; the add and
	 * remove buttons change it.
	 */
	private int additionalFileFieldCount = 0;
	private static final int MAX_ADDITIONAL_FILES = 4;

	private JLabel lblAs2From = null;
	private JLabel lblAs2To = null;
	private JLabel lblMailTo = null;
	private JLabel lblMailCc = null;
	private JLabel lblMailReplyTo = null;
	private JLabel lblSubject = null;
	private JLabel lblFile2Receive = null;
	private JLabel lblAdditionalFile2Receive[] = null;
	private JLabel lblContentType = null;
	private JLabel lblAdditionalContentType[] = null;

	private YTextField fldAs2From = null;
	private YTextField fldAs2To = null;
	private YTextField fldMailTo = null;
	private YTextField fldMailCc = null;
	private YTextField fldMailReplyTo = null;
	private YTextField fldSubject = null;
	private YTextField fldFile2Receive = null;
	private JComboBox<String> cmbContentType = null;
	private ArrayList<JTextField> fldAdditionalFile2Receive = null;
	private ArrayList<JComboBox<String>> cmbAdditionalContentType = null;

	private JPanel panelMailAttributes = new JPanel(new RiverLayout());
	private JPanel panelGeneralAttributes = new JPanel(new RiverLayout());
	private JPanel panelFiles2Receive = new JPanel(new RiverLayout());
	private JPanel panelSimulationMode = new JPanel(new RiverLayout());
	private JRadioButton rbRunDryly = null;
	private JRadioButton rbRunGenuinely = null;

	private YFileChooseButton btnLoadFile = null;
	private YFileChooseButton[] btnLoadAdditionalFile = null;
	private YFileAddButton btnAddFile = null;
	private YFileRemoveButton[] btnRemoveAdditionalFile = null;

	private JButton btnReceiveFile = null;
	private JButton btnCancelDialog = null;

	/**
	 * Set only by the Receive button and reset by showDialog, so Cancel or closing the window
	 * leaves it false.
	 */
	private boolean simulateReceive = false;

	/**
	 * Read by checkValidityOfFromAddress, so a partner must be set before the From field is
	 * checked.
	 */
	private Partner latestSelectedPartner = null;

	public DialogDryRun() {
		super(GuiMain.getMainApp(), msg.getString("Gui.DialogDryRun.Heading"), true);
		initDialog();
		layoutDialog();
	}

	public void setCurrentPartner(Partner p) {
		// Stored before the fields are filled, so a From check triggered afterwards compares
		// against this partner.
		latestSelectedPartner = p;
		fldAs2From.setText(p.getHisid());
		fldAs2To.setText(p.getMyid());
		fldMailTo.setText("");
		fldMailCc.setText("");
		fldMailReplyTo.setText("");
		setComponentsEnabled(p);
	}

	private void setComponentsEnabled(Partner p) {
		// Only partners whose SMTP setting differs from Partner.SMTP_NO enable the mail section;
		// the subject and file sections stay enabled for every partner.
		boolean isMailPartner = p.getSmtp() != Partner.SMTP_NO;
		lblAs2From.setEnabled(isMailPartner);
		lblAs2To.setEnabled(isMailPartner);
		lblMailTo.setEnabled(isMailPartner);
		lblMailCc.setEnabled(isMailPartner);
		lblMailReplyTo.setEnabled(isMailPartner);
		fldAs2From.setEnabled(isMailPartner);
		fldAs2To.setEnabled(isMailPartner);
		fldMailTo.setEnabled(isMailPartner);
		fldMailCc.setEnabled(isMailPartner);
		fldMailReplyTo.setEnabled(isMailPartner);
		panelMailAttributes.setEnabled(isMailPartner);
		// Focus goes to the first enabled input: the From field for mail partners, otherwise the
		// subject.
		if (isMailPartner) {
			fldAs2From.requestFocus();
		} else {
			fldSubject.requestFocus();
		}
	}

	private void updateReceiveButtonEnabledStatus() {
		// Both the first file path and the From check must pass; either failure disables the
		// button and returns early.
		if (fldFile2Receive.getText().isBlank()) {
			btnReceiveFile.setEnabled(false);
			return;
		} else if (! fromAddressIsValid) {
			btnReceiveFile.setEnabled(false);
			return;
		} else {
			btnReceiveFile.setEnabled(true);
		}
	}

	private void initDialog() {
		lblAs2From = new JLabel(msg.getString("Gui.DialogDryRun.From"));
		lblAs2To = new JLabel(msg.getString("Gui.DialogDryRun.To"));
		lblMailTo = new JLabel(msg.getString("Gui.DialogDryRun.MailTo"));
		lblMailCc = new JLabel(msg.getString("Gui.DialogDryRun.MailCc"));
		lblMailReplyTo = new JLabel(msg.getString("Gui.DialogDryRun.MailReplyTo"));
		lblSubject = new JLabel(msg.getString("Gui.DialogDryRun.Subject"));
		// The first file is numbered 1 and extra slot i is numbered i + 2, so the four extra rows
		// read 2 to 5.
		lblFile2Receive = new JLabel(msg.getString("Gui.DialogDryRun.File2Receive") + " 1:");
		lblContentType = new JLabel(msg.getString("Gui.DialogDryRun.ContentType") + " 1:");
		lblAdditionalFile2Receive = new JLabel[MAX_ADDITIONAL_FILES];
		for (int i = 0; i < MAX_ADDITIONAL_FILES; i++) {
			lblAdditionalFile2Receive[i] = new JLabel(
					msg.getString("Gui.DialogDryRun.File2Receive") + " " + (i + 2) + ":");
		}
		lblAdditionalContentType = new JLabel[MAX_ADDITIONAL_FILES];
		for (int i = 0; i < MAX_ADDITIONAL_FILES; i++) {
			lblAdditionalContentType[i] = new JLabel(
					msg.getString("Gui.DialogDryRun.ContentType") + " " + (i + 2) + ":");
		}
		fldAs2From = new YTextField(32, true);
		// Only the From field reports edits back to checkValidity; the other fields are never
		// checked.
		fldAs2From.registerValidityChecker(this);
		fldAs2To = new YTextField(32, false);
		fldMailTo = new YTextField(32, true);
		fldMailCc = new YTextField(32, true);
		fldMailReplyTo = new YTextField(32, true);
		fldSubject = new YTextField(32, true);
		fldFile2Receive = new YTextField(32, false);
		cmbContentType = new JComboBox<String>(suggestedContentTypes);
		// Only this first combo is made editable, so the user can type a content type that is not
		// in suggestedContentTypes.
		cmbContentType.setEditable(true);
		fldAdditionalFile2Receive = new ArrayList<JTextField>();
		for (int i = 0; i < MAX_ADDITIONAL_FILES; i++) {
			fldAdditionalFile2Receive.add(new YTextField(32, false));
		}
		cmbAdditionalContentType = new ArrayList<JComboBox<String>>();
		for (int i = 0; i < MAX_ADDITIONAL_FILES; i++) {
			cmbAdditionalContentType.add(new JComboBox<String>(suggestedContentTypes));
		}

		fldSubject.setText(DEFAULT_SUBJECT);
		cmbContentType.setSelectedItem(DEFAULT_CONTENT_TYPE);

		rbRunDryly = new JRadioButton(msg.getString("Gui.DialogDryRun.RunDryly"), true);
		rbRunGenuinely = new JRadioButton(msg.getString("Gui.DialogDryRun.RunGenuinely"), false);

		btnLoadFile = new YFileChooseButton();
		btnLoadFile.addActionListener(this);
		// Linking the button to its field lets actionPerformed write the chosen path back through
		// the button without knowing which row it belongs to.
		btnLoadFile.attachTextField(fldFile2Receive);

		btnAddFile = new YFileAddButton();
		btnAddFile.addActionListener(this);

		// Every extra row's components are created here even while hidden;
		// layoutAdditionalFileFields only decides whether each row is added to the panel.
		btnLoadAdditionalFile = new YFileChooseButton[MAX_ADDITIONAL_FILES];
		for (int i = 0; i < MAX_ADDITIONAL_FILES; i++) {
			btnLoadAdditionalFile[i] = new YFileChooseButton();
			btnLoadAdditionalFile[i].addActionListener(this);
			btnLoadAdditionalFile[i].attachTextField(fldAdditionalFile2Receive.get(i));
		}

		btnRemoveAdditionalFile = new YFileRemoveButton[MAX_ADDITIONAL_FILES];
		for (int i = 0; i < MAX_ADDITIONAL_FILES; i++) {
			btnRemoveAdditionalFile[i] = new YFileRemoveButton();
			btnRemoveAdditionalFile[i].addActionListener(this);
		}
	}

	private void layoutDialog() {
		Box boxContent = Box.createVerticalBox();
		getContentPane().add(boxContent);

		JPanel panelDetails = new JPanel(new RiverLayout());
		panelDetails.setBorder(BorderFactory.createEmptyBorder());
		panelMailAttributes = new JPanel(new RiverLayout());
		panelMailAttributes.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogDryRun.MailAttributes")));
		panelGeneralAttributes = new JPanel(new RiverLayout());
		panelGeneralAttributes.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogDryRun.GeneralAttributes")));
		panelFiles2Receive = new JPanel(new RiverLayout());
		panelFiles2Receive.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogDryRun.FileAttributes")));
		panelSimulationMode = new JPanel(new RiverLayout());
		panelSimulationMode.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogDryRun.SimulationMode")));

		panelSimulationMode.setSize(200, 200);

		layoutMailAttributes();
		layoutGeneralAttributes();
		layoutFiles2Receive();
		layoutSimulationMode();

		panelDetails.add("left hfill", panelMailAttributes);
		panelDetails.add("br", panelGeneralAttributes);
		panelDetails.add("br", panelFiles2Receive);
		panelDetails.add("br hfill", panelSimulationMode);
		boxContent.add(panelDetails);

		btnReceiveFile = new JButton(msg.getString("Gui.DialogDryRun.Receive"));
		btnReceiveFile.addActionListener(this);
		// Starts disabled because no file is chosen yet; updateReceiveButtonEnabledStatus enables
		// it later.
		btnReceiveFile.setEnabled(false);
		btnCancelDialog = new JButton(msg.getString("Gui.DialogDryRun.Cancel"));
		btnCancelDialog.addActionListener(this);

		JPanel btnPanel = new JPanel();
		btnPanel.add(btnReceiveFile);
		btnPanel.add(btnCancelDialog);
		boxContent.add(btnPanel);

		pack();
		setResizable(false);

	}

	private void layoutMailAttributes() {
		panelMailAttributes.add("left", lblAs2From);
		panelMailAttributes.add("tab hfill", fldAs2From);
		panelMailAttributes.add("br", lblAs2To);
		panelMailAttributes.add("tab hfill", fldAs2To);
		panelMailAttributes.add("br", lblMailTo);
		panelMailAttributes.add("tab hfill", fldMailTo);
		panelMailAttributes.add("br", lblMailCc);
		panelMailAttributes.add("tab hfill", fldMailCc);
		panelMailAttributes.add("br", lblMailReplyTo);
		panelMailAttributes.add("tab hfill", fldMailReplyTo);
	}

	private void layoutGeneralAttributes() {
		panelGeneralAttributes.add("left", lblSubject);
		panelGeneralAttributes.add("tab hfill", fldSubject);
	}

	private void layoutFiles2Receive() {
		// Clearing and rebuilding the panel on each call keeps the rows in step with
		// additionalFileFieldCount; revalidate and pack then resize the dialog to fit.
		panelFiles2Receive.removeAll();
		panelFiles2Receive.add("left", lblFile2Receive);
		panelFiles2Receive.add("tab hfill", fldFile2Receive);
		panelFiles2Receive.add("tab", btnLoadFile);
		panelFiles2Receive.add("tab", btnAddFile);
		panelFiles2Receive.add("br", lblContentType);
		panelFiles2Receive.add("tab hfill", cmbContentType);
		for (int i = 0; i < MAX_ADDITIONAL_FILES; i++) {
			layoutAdditionalFileFields(i);
		}
		panelFiles2Receive.revalidate();
		pack();
	}

	private void layoutAdditionalFileFields(int fieldNum) {
		// A row is added only when its index is below the count, e.g. a count of 2 shows rows 0
		// and 1, which are labelled 2 and 3.
		if (additionalFileFieldCount > fieldNum) {
			panelFiles2Receive.add("br", lblAdditionalFile2Receive[fieldNum]);
			panelFiles2Receive.add("tab hfill", fldAdditionalFile2Receive.get(fieldNum));
			panelFiles2Receive.add("tab", btnLoadAdditionalFile[fieldNum]);
			panelFiles2Receive.add("tab", btnRemoveAdditionalFile[fieldNum]);
			// Only the last shown row keeps its remove button visible: with a count of 3 the check
			// 3 <= fieldNum + 1 holds only for fieldNum 2. Removing therefore always drops the
			// last row, and its text field is not cleared, so adding the row again shows the
			// earlier path.
			btnRemoveAdditionalFile[fieldNum].setVisible((additionalFileFieldCount <= fieldNum + 1));
			panelFiles2Receive.add("br", lblAdditionalContentType[fieldNum]);
			panelFiles2Receive.add("tab hfill", cmbAdditionalContentType.get(fieldNum));
		}
	}

	private void layoutSimulationMode() {
		panelSimulationMode.add("left", rbRunDryly);
		panelSimulationMode.add("br", rbRunGenuinely);

		// Grouping makes the two choices mutually exclusive; dry run starts selected.
		ButtonGroup bgSimulationMode = new ButtonGroup();
		bgSimulationMode.add(rbRunDryly);
		bgSimulationMode.add(rbRunGenuinely);

	}

	public void showDialog() {
		// Resetting here makes every opening start as not received, so an earlier Receive does not
		// carry over to a later Cancel.
		simulateReceive = false;
		setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof YFileChooseButton) {
			YFileChooseButton fcb = (YFileChooseButton) e.getSource();
			FileDialog d = new FileDialog(this);
			d.setVisible(true);
			String dir = d.getDirectory();
			String file = d.getFile();
			// getFile returns null when the file dialog is cancelled, so the attached field and
			// the button state stay unchanged.
			if (file == null) {
				return;
			}
			// The directory and file name are joined and passed through Paths.get, which turns
			// them into a path string for the platform.
			fcb.setTextOfAttachedTextField(Paths.get(dir + file).toString());
			updateReceiveButtonEnabledStatus();
		}

		if (e.getSource() == btnAddFile) {
			// Clicks beyond four extra rows are ignored, but the panel is still rebuilt.
			if (additionalFileFieldCount < MAX_ADDITIONAL_FILES) {
				additionalFileFieldCount++;
			}
			layoutFiles2Receive();
		}

		if (e.getSource() instanceof YFileRemoveButton) {
			if (additionalFileFieldCount > 0) {
				additionalFileFieldCount--;
			}
			layoutFiles2Receive();
		}

		if (e.getSource() == btnReceiveFile) {
			// The flag is set before hiding, so a caller that reads receiveTheFile after
			// showDialog sees true.
			simulateReceive = true;
			setVisible(false);
		}

		if (e.getSource() == btnCancelDialog) {
			setVisible(false);
		}
	}

	@Override
	public String getAs2From() {
		return fldAs2From.getText();
	}

	@Override
	public String getAs2To() {
		return fldAs2To.getText();
	}

	@Override
	public String getMailTo() {
		return fldMailTo.getText();
	}

	@Override
	public String getMailCc() {
		return fldMailCc.getText();
	}

	@Override
	public String getMailReplyTo() {
		return fldMailReplyTo.getText();
	}

	@Override
	public String getSubject() {
		String subject = fldSubject.getText();
		// A blank or whitespace-only subject falls back to DEFAULT_SUBJECT.
		if (subject.isBlank()) {
			subject = DEFAULT_SUBJECT;
		}
		return subject;
	}

	@Override
	public String getFile2Receive() {
		return fldFile2Receive.getText();
	}

	@Override
	public String getContentType() {
		String contentType = cmbContentType.getSelectedItem().toString();
		// Typed whitespace in the editable combo falls back to DEFAULT_CONTENT_TYPE.
		if (contentType.isBlank()) {
			contentType = DEFAULT_CONTENT_TYPE;
		}
		return contentType;
	}

	@Override
	public String[] getAdditionalFile2Receive() {
		// The array length equals the number of visible rows, and index i matches index i of
		// getAdditionalContentType.
		String result[] = new String[additionalFileFieldCount];
		for (int i = 0; i < additionalFileFieldCount; i++) {
			result[i] = fldAdditionalFile2Receive.get(i).getText();
		}
		return result;
	}

	@Override
	public String[] getAdditionalContentType() {
		String result[] = new String[additionalFileFieldCount];
		for (int i = 0; i < additionalFileFieldCount; i++) {
			result[i] = cmbAdditionalContentType.get(i).getSelectedItem().toString();
			if (result[i].isBlank()) {
				result[i] = DEFAULT_CONTENT_TYPE;
			}
		}
		return result;
	}

	@Override
	public boolean isDryRun() {
		return rbRunDryly.isSelected();
	}

	@Override
	public boolean receiveTheFile() {
		return simulateReceive;
	}

	@Override
	public boolean checkValidity(Object source, String valueToCheck) {
		// The value is trimmed before checking, so leading and trailing spaces never cause a
		// failure.
		valueToCheck = valueToCheck.trim();
		if (source == fldAs2From) {
			return checkValidityOfFromAddress(valueToCheck);
		}
		return true;
	}

	/**
	 * Shared with updateReceiveButtonEnabledStatus; only checkValidityOfFromAddress writes it.
	 */
	private boolean fromAddressIsValid = true;
	/**
	 * The address counts as valid until checked below, so a blank address and a partner without
	 * SMTP mark it valid and refresh the Receive button state.
	 */
	private boolean checkValidityOfFromAddress(String fromAddress) {
		// The button is refreshed right after the reset, so the early returns for non-SMTP
		// partners and blank addresses leave it depending only on the file field.
		fromAddressIsValid = true;
		updateReceiveButtonEnabledStatus();
		if (latestSelectedPartner.getSmtp() == Partner.SMTP_NO) {
			return true;
		}
		if (fromAddress.isBlank()) {
			return true;
		}
		// An address without '@' is always invalid, whatever the partner expects.
		if (fromAddress.contains("@")) {
			// A partner ID of "*@*" accepts any address that contains '@'.
			if (latestSelectedPartner.getHisid().equals("*@*")) {
				fromAddressIsValid = true;
			} else if (latestSelectedPartner.getHisid().startsWith("*@")) {
				// limit -1 keeps an empty domain part, e.g. for "name@"
				String expectedDomain = latestSelectedPartner.getHisid().split("@", -1)[1];
				String fromAddressDomain = fromAddress.split("@", -1)[1];
				fromAddressIsValid = expectedDomain.equals(fromAddressDomain);
			} else {
				// Without a wildcard, the address must match the partner ID exactly, including
				// case.
				fromAddressIsValid = latestSelectedPartner.getHisid().equals(fromAddress);
			}
		} else {
			fromAddressIsValid = false;
		}
		// A second refresh applies the result computed above to the Receive button.
		updateReceiveButtonEnabledStatus();
		if (fromAddress.isBlank()) {
			return true;
		}
		return fromAddressIsValid;
	}

}
