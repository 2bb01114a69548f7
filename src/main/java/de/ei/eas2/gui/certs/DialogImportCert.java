/*
 * A modal Swing dialog that gathers the data needed to import a certificate: an alias, a key file
 * path picked through an AWT file chooser, a keystore password for private keys, and an operator
 * mail address with a comment. Each constructor stores its argument, builds the form in
 * initDialog, and then blocks in showDialog until Save or Cancel hides the window. The caller then
 * reads isCancelled and the getters. The rows shown depend on connectVersion, on whether a
 * certificate object was passed in, and on privateKey. Save checks alias, operator mail and key
 * file in that order before it clears cancelled.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.X509DN;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

public class DialogImportCert extends LocationAwareDialog {

    /**
     * Set to this in initDialog. The listeners use it as the parent of their error boxes and to
     * hide the dialog.
     */
    protected JDialog thisDialog = null;

    protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    protected JLabel lblAlias = null;
    protected JLabel lblKeyfile = null;
    protected JLabel lblPassword = null;
    protected JLabel lblComment = null;
    protected JLabel lblOMail = null;
    protected YTextField fldAlias = null;
    protected JTextField fldKeyfile = null;
    protected JTextField fldPassword = null;
    protected JTextField fldOMail = null;
    protected YTextArea fldComment = null;
    protected JButton btnChooseFile = null;

    protected ModelCerts cmodel = null;

    /**
     * Only the first constructor sets this; the certificate constructor leaves it false. It adds
     * the password row and switches the chooser to the keystore filter.
     */
    protected boolean privateKey = false;
    /**
     * Non-null only through the second constructor. In that case the key file field and chooser
     * are left out, the alias is prefilled from the subject CN, and an empty key file passes
     * validation.
     */
    private X509Certificate cert = null;
    /**
     * Read in a field initializer, so it is already set when initDialog runs from the constructor.
     * In connect mode the alias, mail and comment rows are hidden and Save skips their checks.
     */
    boolean connectVersion = GuiMain.getSrvCss().isConnectVersion();
    boolean guiPolicyOperatorMailMandatory = false;

    /**
     * Starts true, so any way of closing other than a successful Save leaves it true.
     */
    protected boolean cancelled = true;

    /**
     * Import from a file. Because the dialog is modal, the constructor returns only after the
     * dialog has been hidden.
     */
    public DialogImportCert(boolean privateKey) {
        // set modal true to make it blocking
        super(GuiMain.getMainApp(), msg.getString("Gui.DialogImportCert.Heading"), true);

        this.privateKey = privateKey;
        cmodel = GuiMain.getCtab().getClistModel();

        initDialog();
        showDialog();
    }

    /**
     * Import of an already loaded certificate. This also returns only after the modal dialog has
     * been hidden.
     */
    public DialogImportCert(X509Certificate cert) {
        // set modal true to make it blocking
        super(GuiMain.getMainApp(), msg.getString("Gui.DialogImportCert.Heading"), true);

        this.cert = cert;
        cmodel = GuiMain.getCtab().getClistModel();

        initDialog();
        showDialog();
    }

    private void initDialog() {
        thisDialog = this;
        // The mail policy is read once per dialog, when the form is built.
        guiPolicyOperatorMailMandatory = GuiMain.getSrvCss().isGuiPolicyOperatorMailMandatory();

        Box boxContent = Box.createVerticalBox();
        getContentPane().add(boxContent);

        lblAlias = new JLabel(msg.getString("Gui.DialogImportCert.Alias"));
        lblKeyfile = new JLabel(msg.getString("Gui.DialogImportCert.Keyfile"));
        lblPassword = new JLabel(msg.getString("Gui.DialogImportCert.Password"));
        lblComment = new JLabel(msg.getString("Gui.DialogImportCert.Comment"));
        lblOMail = new JLabel(msg.getString("Gui.DialogImportCert.OMail"));

        fldAlias = new YTextField(40, true);
        fldAlias.registerValidityChecker(cmodel);
        fldKeyfile = new YTextField(40, false);
        fldPassword = new JPasswordField(40);
        fldComment = new YTextArea(3, 40, true);
        fldOMail = new YTextField(40, true);

        btnChooseFile = new JButton(msg.getString("Gui.DialogImportCert.ChooseFile"));
        btnChooseFile.addActionListener(new ChooseFileActionListener());

        JPanel panelDetails = new JPanel(new RiverLayout());
        panelDetails.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogImportCert.Title")));
        // In connect mode the key file label starts the first row and there is no alias row.
        // Otherwise the alias row comes first, and a separator plus the key file label follow only
        // when no certificate was given.
        if (connectVersion) {
            panelDetails.add("left", lblKeyfile);
        } else {
            panelDetails.add("left", lblAlias);
            panelDetails.add("tab", fldAlias);
            if (cert == null) {
                panelDetails.add("br hfill", new JSeparator());
                panelDetails.add("br", lblKeyfile);
            }
        }
        // The path field and chooser button are added only for file imports.
        if (cert == null) {
            panelDetails.add("tab", fldKeyfile);
            panelDetails.add("tab", btnChooseFile);
        }
        if (privateKey) {
            panelDetails.add("br", lblPassword);
            panelDetails.add("tab", fldPassword);
        }
        if (!connectVersion) {
            panelDetails.add("br hfill", new JSeparator());
            panelDetails.add("br", lblOMail);
            panelDetails.add("tab", fldOMail);
            panelDetails.add("br", lblComment);
            panelDetails.add("tab", new JScrollPane(fldComment));
        }

        // Prefills the alias from the subject CN, turning '*' into "ALL" and spaces into '_'. For
        // example, "*.example.org" becomes "ALL.example.org" and "My Cert" becomes "My_Cert". This
        // also runs in connect mode, where the alias field is not on the panel.
        if(cert != null) {
            X509DN dn = new X509DN(cert.getSubjectX500Principal().getName());
            fldAlias.setText(dn.getDnCN().replace("*", "ALL").replace(" ", "_"));
        }

        boxContent.add(panelDetails);

        JButton btnSave = new JButton(msg.getString("Gui.DialogImportCert.Save"));
        btnSave.addActionListener(new SaveActionListener());
        JButton btnCancel = new JButton(msg.getString("Gui.DialogImportCert.Cancel"));
        btnCancel.addActionListener(new CancelActionListener());
        JPanel btnPanel = new JPanel();
        btnPanel.add(btnSave);
        btnPanel.add(btnCancel);
        boxContent.add(btnPanel);
    }

    private void showDialog() {
        // pack sizes the window to the finished layout before it is locked. setVisible then
        // blocks, because the dialog is modal.
        pack();
        setResizable(false);
        setVisible(true);
    }

    public String getAlias() {
        // Trimmed the same way as in validateAlias, so the caller gets the value that was checked.
        return fldAlias.getText().trim();
    }

    public Path getKeyfile() {
        // The raw, untrimmed field text. For certificate imports the field stays empty, which
        // gives an empty path.
        return Paths.get(fldKeyfile.getText());
    }

    public String getPassword() {
        // Empty when the password row was not shown.
        return fldPassword.getText();
    }

    public String getOMail() {
        // After a successful Save, the field already holds the lower-cased value written back by
        // validateOperatorMail.
        return fldOMail.getText().trim();
    }

    public String getComment() {
        // Returned untrimmed, unlike alias and mail.
        return fldComment.getText();
    }

    public boolean isCancelled() {
        return(cancelled);
    }

    /**********************************************************************************************
    /* INNER CLASSES
    /*********************************************************************************************/

    protected class SaveActionListener implements ActionListener {
        /**
         * Checks run in order and stop at the first failure, leaving the dialog open with focus on
         * the bad field; only full success clears cancelled and hides it.
         */
        public void actionPerformed(ActionEvent e) {
            // The alias and mail checks run only outside connect mode, which matches the rows that
            // are displayed.
            if(!connectVersion) {
                if(!validateAlias()) {
                    return;
                }
                if(!validateOperatorMail()) {
                    return;
                }
            }
            if(!validateKeyfile()) {
                return;
            }
            cancelled = false;
            thisDialog.setVisible(false);
        }

        private boolean validateAlias() {
            // Rejects an empty alias, the word "null" in any letter case (for example "NULL"), and
            // an alias that cmodel.exists reports as already present.
            String alias = fldAlias.getText().trim();
            if(alias.equals("")) {
                new YMessageBoxError(thisDialog, msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.EmptyField"));
                fldAlias.requestFocus();
                return(false);
            }
            if(alias.equalsIgnoreCase("null")) {
                new YMessageBoxError(thisDialog, msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.NullValue"));
                fldAlias.requestFocus();
                return(false);
            }
            if(cmodel.exists(alias)) {
                new YMessageBoxError(thisDialog, msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.Alias"));
                fldAlias.requestFocus();
                return(false);
            }
            return(true);
        }

        private boolean validateOperatorMail() {
            // The value is lower-cased and trimmed before checking. An empty value is accepted
            // unless the operator mail policy makes it mandatory.
            String omail = fldOMail.getText().toLowerCase().trim();
            if(omail.equals("")) {
                if(guiPolicyOperatorMailMandatory) {
                    new YMessageBoxError(thisDialog, msg.getString("Gui.ButtonsCerts.Policy.Error"), msg.getString("Gui.ButtonsCerts.Policy.OMailMandatory"));
                    fldOMail.requestFocus();
                    return(false);
                }
            } else {
                String errMsg = msg.getString("Gui.ButtonsCerts.Error.MailAddress");
                try {
                    // The InternetAddress constructor parses the text and throws AddressException
                    // on bad syntax. The exception message is appended to the error text in
                    // brackets.
                    new InternetAddress(omail);
                } catch (AddressException e1) {
                    errMsg = errMsg + " [" + e1.getMessage() + " ]";
                    new YMessageBoxError(thisDialog, msg.getString("Gui.Details.Error"), errMsg);
                    fldOMail.requestFocus();
                    return(false);
                }
                // A separate '@' check, because a bare local name such as "operator" can be
                // accepted by the parser.
                if (!omail.contains("@")) {
                    errMsg = errMsg + " [ @ character is missing ]";
                    new YMessageBoxError(thisDialog, msg.getString("Gui.Details.Error"), errMsg);
                    fldOMail.requestFocus();
                    return(false);
                }
                // Writes the normalised form back, so getOMail returns the lower-cased address.
                fldOMail.setText(omail);
            }
            return(true);
        }

        private boolean validateKeyfile() {
            String keyfile = fldKeyfile.getText();
            // An empty path is an error only for file imports. A path of spaces passes this check.
            // Focus goes to the chooser button, since the path field is usually filled by the
            // chooser.
            if (keyfile.equals("") && cert == null) {
                new YMessageBoxError(thisDialog, msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.NoFile"));
                btnChooseFile.requestFocus();
                return(false);
            }
            return(true);
        }
    }


    protected class CancelActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Save is the only path that clears cancelled; Cancel and the window control leave it set.
            cancelled = true;
            thisDialog.setVisible(false);
        }
    }


    protected class ChooseFileActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            FileDialog d = new FileDialog(GuiMain.getMainApp());
            // The filter depends on the import type: keystore extensions for private keys,
            // certificate extensions otherwise.
            d.setFilenameFilter(privateKey ? new KeystoreFilter() : new PubKeyOpenFilter());
            d.setVisible(true);

            String dir = d.getDirectory();
            String file = d.getFile();

            // A null file means the chooser was closed without a choice. The field keeps its
            // previous value.
            if(file == null) {
                return;
            }

            // The directory and file name are joined into the path that getKeyfile later returns.
            fldKeyfile.setText(dir+file);
        }
    }


    protected static class KeystoreFilter implements FilenameFilter {
        public boolean accept (File dir, String name) {
            // The extension is the text after the last dot, lower-cased, so "store.JKS" is
            // accepted. A name with no dot is compared whole, so a file named just "p12" also
            // passes.
            String[] parts = name.split("\\.");
            String ext = parts[parts.length - 1].toLowerCase();

            if (!ext.equals("ks")
                    && !ext.equals("jks")
                    && !ext.equals("pfx")
                    && !ext.equals("p12")) {
                return false;
            }
            return true;
        }
    }


    protected static class PubKeyOpenFilter implements FilenameFilter {
        public boolean accept (File dir, String name) {
            // Uses the same extension rule as KeystoreFilter, checked against public certificate
            // extensions.
            String[] parts = name.split("\\.");
            String ext = parts[parts.length - 1].toLowerCase();

            if (!ext.equals("cer")
                    && !ext.equals("crt")
                    && !ext.equals("pem")
                    && !ext.equals("der")
                    && !ext.equals("p7c")) {
                return false;
            }
            return true;
        }
    }
}
