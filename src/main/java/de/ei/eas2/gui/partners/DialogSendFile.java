/*
 * Collects the parameters for sending files to a partner: mail recipients, subject, MDN timeout, a
 * primary file and up to four further files, each with a content type. A caller passes the partner
 * to setCurrentPartner, which fills the To field and enables only the fields that apply, then
 * calls showDialog. Once the dialog is hidden, sendTheFile tells whether Send was pressed, and the
 * SendFileParameters getters return the entered values. actionPerformed handles the file choosers,
 * the add and remove buttons and the two closing buttons. The Send button stays disabled until a
 * primary file is given and the To address passes checkValidityOfMailToAddress.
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

public class DialogSendFile extends LocationAwareDialog implements ActionListener, SendFileParameters, ValidityChecker {

    /**
     * Used both as the initial subject text and as the fallback when getSubject finds the field
     * blank.
     */
    private static final String DEFAULT_SUBJECT = "test transmission";
    /**
     * Initial selection of the primary content type combo, and the fallback for blank content
     * types in both content type getters.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    /**
     * Read once when the class loads and shown in the MDN timeout field, which getMdnTimeout later
     * parses as an int.
     */
    private static final String DEFAULT_MDN_TIMEOUT = PropertyReader.getGuiMdnAsyncWait();

    /**
     * Offered in every content type combo; only the primary combo is made editable, so the
     * additional combos accept just these values.
     */
    private static final String[] suggestedContentTypes = new String[]{"application/octet-stream",
                                                                        "text/plain",
                                                                        "text/html",
                                                                        "application/xml",
                                                                        "application/edifact",
                                                                        "application/edi-x12",
                                                                        "application/edi-consent",
                                                                        "application/pdf"};

    private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    /**
     * Number of additional file rows currently shown, from 0 to MAX_ADDITIONAL_FILES; the rows
     * shown are always those with an index below it, and it sizes the arrays returned by
     * getAdditionalFile2Send and getAdditionalContentType.
     */
    private int additionalFileFieldCount = 0;
    /**
     * Length of every per-row array and list below; with the primary file this allows five files,
     * labelled 1 to 5.
     */
    private static final int MAX_ADDITIONAL_FILES = 4;

    private JLabel lblMailTo           = null;
    private JLabel lblMailCc           = null;
    private JLabel lblMailBcc          = null;
    private JLabel lblMailReplyTo      = null;
    private JLabel lblSubject          = null;
    private JLabel lblFile2Send       = null;
    private JLabel[] lblAdditionalFile2Send = null;
    private JLabel lblContentType      = null;
    private JLabel[] lblAdditionalContentType = null;
    private JLabel lblMdnTimeout       = null;

    private YTextField   fldMailTo          = null;
    private YTextField   fldMailCc          = null;
    private YTextField   fldMailBcc         = null;
    private YTextField   fldMailReplyTo     = null;
    private JTextField   fldSubject         = null;
    private JTextField   fldFile2Send      = null;
    private JComboBox<String> cmbContentType= null;
    private ArrayList<JTextField>   fldAdditionalFile2Send      = null;
    private ArrayList<JComboBox<String>> cmbAdditionalContentType= null;
    private JTextField   fldMdnTimeout      = null;

    private JPanel panelMailAttributes      = new JPanel(new RiverLayout());
    private JPanel panelGeneralAttributes   = new JPanel(new RiverLayout());
    private JPanel panelFiles2Send           = new JPanel(new RiverLayout());

    private YFileChooseButton btnLoadFile            = null;
    private YFileChooseButton[] btnLoadAdditionalFile = null;
    private YFileAddButton    btnAddFile             = null;
    private YFileRemoveButton[] btnRemoveAdditionalFile = null;
    private JButton btnSendFile             = null;
    private JButton btnCancelDialog         = null;

    /**
     * Set only by the Send button and reset by showDialog, so closing or cancelling the dialog
     * leaves it false.
     */
    private boolean sendFile = false;
    /**
     * Partner whose id checkValidityOfMailToAddress compares the To address with; null until
     * setCurrentPartner runs.
     */
    private Partner latestSelectedPartner = null;

    public DialogSendFile() {
        super(GuiMain.getMainApp(), msg.getString("Gui.DialogSendFile.Heading"), true);
        initDialog();
        layoutDialog();
    }

    /**
     * p must not be null. The To field is prefilled with the partner's id and the other address
     * fields are cleared; the finally block runs setComponentsEnabled even if one of these calls
     * throws.
     */
    public void setCurrentPartner(Partner p) {
        try {
            latestSelectedPartner = p;
            fldMailTo.setText(p.getHisid());
            fldMailCc.setText("");
            fldMailBcc.setText("");
            fldMailReplyTo.setText("");
        }
        finally {
            setComponentsEnabled(p);
        }
    }

    /**
     * Enable / disable the email settings if the partner does not use SMTP to send
     * @param p
     */
    private void setComponentsEnabled(Partner p) {
        // The mail fields follow the partner's SMTP setting, while the MDN timeout is enabled only
        // for asynchronous acknowledgement, independently of SMTP.
        boolean isMailPartner = p.getSmtp()!=Partner.SMTP_NO;
        boolean isAsyncMdn = p.getAckmode()==Partner.ACK_ASYN;
        this.lblMailTo.setEnabled(isMailPartner);
        this.lblMailBcc.setEnabled(isMailPartner);
        this.lblMailCc.setEnabled(isMailPartner);
        this.lblMailReplyTo.setEnabled(isMailPartner);
        this.fldMailTo.setEnabled(isMailPartner);
        this.fldMailCc.setEnabled(isMailPartner);
        this.fldMailBcc.setEnabled(isMailPartner);
        this.fldMailReplyTo.setEnabled(isMailPartner);
        this.lblMdnTimeout.setEnabled(isAsyncMdn);
        this.fldMdnTimeout.setEnabled(isAsyncMdn);
        this.panelMailAttributes.setEnabled(isMailPartner);
        // Focus goes to the first editable field: the To field for mail partners, otherwise the
        // subject, because the mail fields are disabled.
        if (isMailPartner) {
            this.fldMailTo.requestFocus();
        }
        else {
            this.fldSubject.requestFocus();
        }
    }


    /**
     * Called after a file is chosen and on every To address check. Both conditions must hold, so a
     * blank primary path or an invalid To address keeps Send disabled. mailToAddressIsValid starts
     * true, so before any check only the file path matters.
     */
    private void updateSendButtonEnabledStatus() {
        if (fldFile2Send.getText().isBlank()) {
            btnSendFile.setEnabled(false);
            return;
        }
        if (!mailToAddressIsValid) {
            btnSendFile.setEnabled(false);
            return;
        }
        btnSendFile.setEnabled(true);
    }


    private void initDialog() {
        lblMailTo = new JLabel(msg.getString("Gui.DialogSendFile.MailTo"));
        lblMailCc = new JLabel(msg.getString("Gui.DialogSendFile.MailCc"));
        lblMailBcc = new JLabel(msg.getString("Gui.DialogSendFile.MailBcc"));
        lblMailReplyTo = new JLabel(msg.getString("Gui.DialogSendFile.MailReplyTo"));
        lblSubject = new JLabel(msg.getString("Gui.DialogSendFile.Subject"));
        // The primary labels carry number 1, and the additional rows get i+2, so the four extra
        // rows read 2 to 5.
        lblFile2Send = new JLabel(msg.getString("Gui.DialogSendFile.File2Send")+" 1:");
        lblContentType = new JLabel(msg.getString("Gui.DialogSendFile.ContentType")+" 1:");
        lblAdditionalFile2Send = new JLabel[MAX_ADDITIONAL_FILES];
        for (int i=0 ; i<MAX_ADDITIONAL_FILES ; i++) {
            lblAdditionalFile2Send[i] = new JLabel(msg.getString("Gui.DialogSendFile.File2Send")+" "+(i+2)+":");
        }
        lblAdditionalContentType = new JLabel[MAX_ADDITIONAL_FILES];
        for (int i=0 ; i<MAX_ADDITIONAL_FILES ; i++) {
            lblAdditionalContentType[i] = new JLabel(msg.getString("Gui.DialogSendFile.ContentType")+" "+(i+2)+":");
        }
        lblMdnTimeout = new JLabel(msg.getString("Gui.DialogSendFile.MdnTimeout"));

        fldMailTo = new YTextField(32, true);
        // Only the To field registers a checker, so checkValidity is called for it alone.
        this.fldMailTo.registerValidityChecker(this);
        fldMailCc = new YTextField(32, true);
        fldMailBcc = new YTextField(32, true);
        fldMailReplyTo = new YTextField(32, true);
        fldSubject = new YTextField(32, true);
        fldFile2Send = new YTextField(32, false);
        cmbContentType = new JComboBox<>(suggestedContentTypes);
        // Editable so that a content type outside the list can be typed in for the primary file.
        cmbContentType.setEditable(true);
        fldAdditionalFile2Send = new ArrayList<>();
        for (int i=0 ; i<MAX_ADDITIONAL_FILES ; i++) {
            fldAdditionalFile2Send.add(new YTextField(32, false));
        }
        cmbAdditionalContentType = new ArrayList<>();
        for (int i=0 ; i<MAX_ADDITIONAL_FILES ; i++) {
            cmbAdditionalContentType.add(new JComboBox<>(suggestedContentTypes));
        }
        fldMdnTimeout = new YTextField(32, true);

        this.fldMdnTimeout.setText(DEFAULT_MDN_TIMEOUT);
        this.fldSubject.setText(DEFAULT_SUBJECT);
        this.cmbContentType.setSelectedItem(DEFAULT_CONTENT_TYPE);

        // Attaching the text field lets actionPerformed write the chosen path through the button,
        // without knowing which row the button belongs to.
        btnLoadFile = new YFileChooseButton();
        btnLoadFile.addActionListener(this);
        btnLoadFile.attachTextField(fldFile2Send);
        btnAddFile = new YFileAddButton();
        btnAddFile.addActionListener(this);
        btnLoadAdditionalFile = new YFileChooseButton[MAX_ADDITIONAL_FILES];
        for (int i=0 ; i<MAX_ADDITIONAL_FILES ; i++) {
            btnLoadAdditionalFile[i] = new YFileChooseButton();
            btnLoadAdditionalFile[i].addActionListener(this);
            btnLoadAdditionalFile[i].attachTextField(fldAdditionalFile2Send.get(i));
        }
        btnRemoveAdditionalFile = new YFileRemoveButton[MAX_ADDITIONAL_FILES];
        for (int i=0 ; i<MAX_ADDITIONAL_FILES ; i++) {
            // Remove buttons are not tied to a row. Any of them removes the last shown row, and
            // layoutAdditionalFileFields shows only the last one.
            btnRemoveAdditionalFile[i] = new YFileRemoveButton();
            btnRemoveAdditionalFile[i].addActionListener(this);
        }
    }

    private void layoutDialog() {
        Box boxContent = Box.createVerticalBox();
        this.getContentPane().add(boxContent);
        JPanel panelDetails = new JPanel(new RiverLayout());
        panelDetails.setBorder(BorderFactory.createEmptyBorder());
        // These panels replace the ones made by the field initializers, so the layout methods
        // below must run after these lines to fill the panels that are actually added.
        panelMailAttributes = new JPanel(new RiverLayout());
        panelMailAttributes.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogSendFile.MailAttributes")));
        panelGeneralAttributes = new JPanel(new RiverLayout());
        panelGeneralAttributes.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogSendFile.GeneralAttributes")));
        panelFiles2Send = new JPanel(new RiverLayout());
        panelFiles2Send.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogSendFile.FileAttributes")));

        layoutMailAttributes();
        layoutGeneralAttributes();
        layoutFiles2Send();
        panelDetails.add("left", panelMailAttributes);
        panelDetails.add("br", panelGeneralAttributes);
        panelDetails.add("br", panelFiles2Send);
        boxContent.add(panelDetails);

        btnSendFile = new JButton(msg.getString("Gui.DialogSendFile.Send"));
        btnSendFile.addActionListener(this);
        // Starts disabled because no file has been chosen yet; updateSendButtonEnabledStatus turns
        // it on later.
        btnSendFile.setEnabled(false);
        btnCancelDialog = new JButton(msg.getString("Gui.DialogSendFile.Cancel"));
        btnCancelDialog.addActionListener(this);
        JPanel btnPanel = new JPanel();
        btnPanel.add(btnSendFile);
        btnPanel.add(btnCancelDialog);
        boxContent.add(btnPanel);
        // Sizes the dialog to its content; because the dialog is not resizable, layoutFiles2Send
        // packs again whenever rows are added or removed.
        pack();
        setResizable(false);
    }

    private void layoutMailAttributes() {
        panelMailAttributes.add("left", lblMailTo);
        panelMailAttributes.add("tab hfill", fldMailTo);
        panelMailAttributes.add("br", lblMailCc);
        panelMailAttributes.add("tab hfill", fldMailCc);
        panelMailAttributes.add("br", lblMailBcc);
        panelMailAttributes.add("tab hfill", fldMailBcc);
        panelMailAttributes.add("br", lblMailReplyTo);
        panelMailAttributes.add("tab hfill", fldMailReplyTo);
    }

    private void layoutGeneralAttributes() {
        panelGeneralAttributes.add("left", lblSubject);
        panelGeneralAttributes.add("tab hfill", fldSubject);
        panelGeneralAttributes.add("br", lblMdnTimeout);
        panelGeneralAttributes.add("tab hfill", fldMdnTimeout);
    }

    private void layoutFiles2Send() {
        // Rebuilds the whole panel, so rows at or above the current count disappear; their text
        // fields keep their text, which shows up again if the row is added back.
        panelFiles2Send.removeAll();
        panelFiles2Send.add("left", lblFile2Send);
        panelFiles2Send.add("tab hfill", fldFile2Send);
        panelFiles2Send.add("tab", btnLoadFile);
        panelFiles2Send.add("tab", btnAddFile);
        panelFiles2Send.add("br", lblContentType);
        panelFiles2Send.add("tab hfill", cmbContentType);
        // Every index is passed; layoutAdditionalFileFields skips those at or above
        // additionalFileFieldCount.
        for (int i=0 ; i<MAX_ADDITIONAL_FILES ; i++) {
            layoutAdditionalFileFields(i);
        }
        // revalidate updates the layout after removeAll and the new adds, and pack grows or
        // shrinks the dialog to fit the new number of rows.
        panelFiles2Send.revalidate();
        pack();
    }

    private void layoutAdditionalFileFields(int fieldNum) {
        if (additionalFileFieldCount>fieldNum) {
            panelFiles2Send.add("br", lblAdditionalFile2Send[fieldNum]);
            panelFiles2Send.add("tab hfill", fldAdditionalFile2Send.get(fieldNum));
            panelFiles2Send.add("tab", btnLoadAdditionalFile[fieldNum]);
            panelFiles2Send.add("tab", btnRemoveAdditionalFile[fieldNum]);
            // Given fieldNum < count, this holds only for fieldNum == count-1, so only the last
            // row shows its remove button. With count 3, rows 0 to 2 are shown and only row 2 has
            // one.
            btnRemoveAdditionalFile[fieldNum].setVisible(additionalFileFieldCount<=fieldNum+1);
            panelFiles2Send.add("br", lblAdditionalContentType[fieldNum]);
            panelFiles2Send.add("tab hfill", cmbAdditionalContentType.get(fieldNum));
        }
    }

    public void showDialog() {
        // Reset before showing, so a value from an earlier use does not carry over when the dialog
        // is closed without pressing Send.
        sendFile = false;
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A chooser button can be the primary one or any additional one; the path goes into the
        // text field attached to the button that was clicked.
        if (e.getSource() instanceof YFileChooseButton) {
            YFileChooseButton fcb  = (YFileChooseButton)e.getSource();
            FileDialog d = new FileDialog(this);
            d.setVisible(true);
            String dir = d.getDirectory();
            String file = d.getFile();
            // getFile returns null when the file dialog is cancelled; the return leaves the field
            // and the Send button unchanged.
            if (file==null)
                return;
            // Directory and file name are joined as strings and parsed with Paths.get, so a string
            // that is not a valid path throws InvalidPathException here.
            fcb.setTextOfAttachedTextField(Paths.get(dir+file).toString());
            updateSendButtonEnabledStatus();
        }
        if (e.getSource()==btnAddFile) {
            // The count is capped at MAX_ADDITIONAL_FILES; at the cap, a click only rebuilds the
            // same layout.
            if (additionalFileFieldCount<MAX_ADDITIONAL_FILES) {
                additionalFileFieldCount++;
            }
            layoutFiles2Send();
        }
        if (e.getSource() instanceof YFileRemoveButton) {
            // The count is floored at 0. Only the last row's remove button is visible, so removing
            // always drops the highest visible row.
            if (additionalFileFieldCount>0) {
                additionalFileFieldCount--;
            }
            layoutFiles2Send();
        }
        if (e.getSource()==btnSendFile) {
            // Send marks the transfer as wanted before hiding the dialog; Cancel only hides it,
            // leaving sendFile false.
            sendFile = true;
            setVisible(false);
        }
        if (e.getSource()==btnCancelDialog) {
            setVisible(false);
        }
    }

    @Override
    public String getMailTo() {
        return fldMailTo.getText();
    }

    @Override
    public String getMailCc() {
        // Whitespace-only text also counts as blank, and blank cc, bcc and reply-to fields give
        // null rather than a string.
        String cc = fldMailCc.getText();
        if (cc.isBlank())
            return null;
        return cc;
    }

    @Override
    public String getMailBcc() {
        String bcc = fldMailBcc.getText();
        if (bcc.isBlank())
            return null;
        return bcc;
    }

    @Override
    public String getMailReplyTo() {
        String reply = fldMailReplyTo.getText();
        if (reply.isBlank())
            return null;
        return reply;
    }

    @Override
    public String getSubject() {
        String subject = this.fldSubject.getText();
        // Falls back to DEFAULT_SUBJECT, so an emptied subject field still yields "test
        // transmission".
        if (subject.isBlank())
            subject = DEFAULT_SUBJECT;
        return subject;
    }

    @Override
    public String getFile2Send() {
        return fldFile2Send.getText();
    }

    @Override
    public String getContentType() {
        // Because this combo is editable, the selected item may be typed text; whitespace-only
        // input falls back to DEFAULT_CONTENT_TYPE.
        String contentType = cmbContentType.getSelectedItem().toString();
        if (contentType.isBlank())
            contentType = DEFAULT_CONTENT_TYPE;
        return contentType;
    }

    @Override
    public String[] getAdditionalFile2Send() {
        // Both arrays have exactly additionalFileFieldCount entries, and index i matches row i+2
        // in the dialog and the same index in getAdditionalContentType; with no rows shown, both
        // are empty.
        String[] result = new String[additionalFileFieldCount];
        for (int i=0 ; i<additionalFileFieldCount ; i++) {
            // The text is returned as is, so a row that is shown but left blank yields an empty
            // string.
            result[i] = fldAdditionalFile2Send.get(i).getText();
        }
        return result;
    }

    @Override
    public String[] getAdditionalContentType() {
        String[] result = new String[additionalFileFieldCount];
        for (int i=0 ; i<additionalFileFieldCount ; i++) {
            result[i] = cmbAdditionalContentType.get(i).getSelectedItem().toString();
            if (result[i].isBlank())
                result[i] = DEFAULT_CONTENT_TYPE;
        }
        return result;
    }

    @Override
    public int getMdnTimeout() {
        try {
            // The text is not trimmed, so "120" gives 120, but " 120" or "abc" gives 0.
            return Integer.parseInt(fldMdnTimeout.getText());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean sendTheFile() {
        // True only if the last showDialog ended with the Send button.
        return sendFile;
    }

    @Override
    public boolean checkValidity(Object source, String valueToCheck) {
        // Trimmed so that surrounding spaces do not affect the To check.
        valueToCheck = valueToCheck.trim();
        if (source==fldMailTo) {
          return checkValidityOfMailToAddress(valueToCheck);
        }
        // Any other source passes.
        return true;
    }

    /**
     * Also read by updateSendButtonEnabledStatus; it starts true, so an unchecked address does not
     * block Send.
     */
    private boolean mailToAddressIsValid = true;

    /**
     * Needs latestSelectedPartner to be set by setCurrentPartner before the To field is checked.
     */
    private boolean checkValidityOfMailToAddress(String mailTo) {
        // The address counts as valid until checked below, so both early returns mark it valid
        // and refresh the Send button state.
        mailToAddressIsValid = true;
        updateSendButtonEnabledStatus();
        if (latestSelectedPartner.getSmtp()==Partner.SMTP_NO)
            return true;

        if (mailTo.isBlank())
            return true;

        // Without '@' the address is invalid. With one, the partner id decides: "*@*" accepts any
        // address, "*@domain" compares domains, and any other id needs an exact, case-sensitive
        // match.
        if (mailTo.contains("@")) {
            if (latestSelectedPartner.getHisid().equals("*@*")) {
                mailToAddressIsValid = true;
            }
            else {
                if (latestSelectedPartner.getHisid().startsWith("*@")) {
                    // partner id of the form "*@domain": only the domain has to match
                    String expectedDomain   = latestSelectedPartner.getHisid().split("@")[1];
                    String mailToDomain= mailTo.split("@", -1)[1];
                    mailToAddressIsValid = expectedDomain.equals(mailToDomain);
                }
                else {
                    mailToAddressIsValid = latestSelectedPartner.getHisid().equals(mailTo);
                }
            }
        }
        else {
            mailToAddressIsValid = false;
        }
        // Refreshed again because the result may differ from the valid state set at the top.
        updateSendButtonEnabledStatus();
        return mailToAddressIsValid;
    }
}
