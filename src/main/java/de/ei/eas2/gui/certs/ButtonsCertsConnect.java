/*
 * Builds a vertical column of buttons for the certificate tab and keeps their enabled state in
 * step with the entry selected in the parent TabCerts list. Each key button's listener hands its
 * work to the parent tab (import a public key, export a public key, import a generated keystore)
 * and switches the global wait cursor on and back off. Enabled state depends only on whether the
 * selected entry has a non-zero priv flag, so setButtonsEnabled must run again whenever the
 * selection changes.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.KeysDontMatchException;
import de.ei.eas2.crypt.PubKeyHandler;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.y.YMessageBoxError;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;

public final class ButtonsCertsConnect extends ButtonsCertsBase {

    private Box buttonPanel = null;

    protected JButton btnPubKeyImport = null;
    protected JButton btnPrivKeyGenerate = null;

    protected JButton btnPrivKeyExportPubKey = null;
    protected JButton btnClose = null;

    protected TabCerts parentTab = null;

    /**
     * Localised texts are looked up once per instance in the language configured through
     * PropertyReader.
     */
    MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    public ButtonsCertsConnect(final TabCerts parentTab_i) {

        this.parentTab = parentTab_i;

        // all buttons centered
        this.btnPubKeyImport = new JButton(this.msg.getString("Gui.ButtonsCerts.UpdatePubKey"));
        this.btnPubKeyImport.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.btnPubKeyImport.addActionListener(new PubKeyImportActionListener());
        this.btnPubKeyImport.setToolTipText(this.msg.getString("Gui.ButtonsCerts.UpdatePubKey.ToolTip"));

        this.btnPrivKeyExportPubKey = new JButton(this.msg.getString("Gui.ButtonsCerts.ExportPubKeyConnect"));
        this.btnPrivKeyExportPubKey.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.btnPrivKeyExportPubKey.addActionListener(new PrivKeyExportPubKeyActionListener());
        this.btnPrivKeyExportPubKey.setToolTipText(this.msg.getString("Gui.ButtonsCerts.ExportPubKeyConnect.ToolTip"));

        this.btnPrivKeyGenerate = new JButton(this.msg.getString("Gui.ButtonsCerts.GeneratePrivKey"));
        this.btnPrivKeyGenerate.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.btnPrivKeyGenerate.addActionListener(new PrivKeyGenerateActionListener());
        this.btnPrivKeyGenerate.setToolTipText(this.msg.getString("Gui.ButtonsCerts.GeneratePrivKey.ToolTip"));

        this.btnClose = new JButton(this.msg.getString("Gui.Buttons.CloseApp"));
        this.btnClose.setAlignmentX(Component.CENTER_ALIGNMENT);
        this.btnClose.addActionListener(new CloseActionListener());

        // Runs only after all three selection-dependent buttons exist; calling it earlier would
        // dereference a null button field.
        setButtonsEnabled();

        // Lay out the buttons box so centered top-to-bottom buttons.
        this.buttonPanel = Box.createVerticalBox();
        // Glue above the key buttons, between them and Close, and below Close centres the group
        // and sets Close apart, while the 10-pixel struts keep the three key buttons evenly
        // spaced.
        this.buttonPanel.add(Box.createVerticalGlue());

        this.buttonPanel.add(this.btnPrivKeyGenerate);
        this.buttonPanel.add(Box.createVerticalStrut(10));

        this.buttonPanel.add(this.btnPrivKeyExportPubKey);
        this.buttonPanel.add(Box.createVerticalStrut(10));

        this.buttonPanel.add(this.btnPubKeyImport);

        this.buttonPanel.add(Box.createVerticalGlue());
        this.buttonPanel.add(this.btnClose);
        this.buttonPanel.add(Box.createVerticalGlue());

        this.buttonPanel.setBorder(BorderFactory.createTitledBorder(this.msg.getString("Gui.ButtonsCerts.BorderTitle.Connect")));

        setButtonsEnabled();  // again

        JFrame frame = new JFrame();
        frame.getContentPane().add(this.buttonPanel);
    }

    @Override
    public void setButtonsEnabled() {

        // Both flags start false, so with no tab, no list or no selection every key button is
        // disabled and only Close stays usable.
        boolean isPrivateKeyCertSelected = false;
        boolean isPublicKeyCertSelected = false;

        if (this.parentTab != null && this.parentTab.getClist() != null) {
            // something currently selected?
            int idx = this.parentTab.getClist().getCurrentIndex();
            // A negative index means nothing is selected. Example: a row whose priv is 1 enables
            // export and generate and disables import, and priv 0 gives the reverse.
            if (idx >= 0) {
                As2Cert c = this.parentTab.getClistModel().getValueAt(idx);
                isPrivateKeyCertSelected = c.getPriv() != 0;
                isPublicKeyCertSelected = c.getPriv() == 0;
            }
        }

        this.btnPubKeyImport.setEnabled(isPublicKeyCertSelected);

        this.btnPrivKeyExportPubKey.setEnabled(isPrivateKeyCertSelected);
        this.btnPrivKeyGenerate.setEnabled(isPrivateKeyCertSelected);
    }

    @Override
    public Container getContainer() {
        return this.buttonPanel;
    }

    /**
     * Imports a certificate file chosen in DialogImportCert through the parent tab. A read failure
     * becomes an error box showing the exception text, an IO failure goes to
     * GuiMain.closeGuiIOException, and a database load failure prints the trace and ends the
     * process with status 1.
     */
    protected class PubKeyImportActionListener implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // certificate (=public part)

            DialogImportCert dic = new DialogImportCert(false);
            // Cancelling leaves before the wait cursor is set, so there is nothing to restore.
            if (dic.isCancelled()) {
                return;
            }

            Path file = dic.getKeyfile();
            GuiMain.setWaitCursor();

            try {
                ButtonsCertsConnect.this.parentTab.importPubKey(file, null);
            } catch (PubKeyHandler.ReadPubKeyException e1) {
                new YMessageBoxError(GuiMain.getMainApp(),
                        ButtonsCertsConnect.this.msg.getString("Gui.Buttons.Error"),
                        ButtonsCertsConnect.this.msg.getString("Gui.ButtonsCerts.Error.Pubkey.Read")
                                + " [" + e1.getMessage() + "]");

            } catch (KeysDontMatchException e1) {
                // ignored
            } catch (IOException e1) {
                GuiMain.closeGuiIOException();
            } catch (DbObject.LoadObjectException e1) {
                e1.printStackTrace();
                System.exit(1);
            }

            // Runs after each catch branch that returns, so the wait cursor is also cleared after
            // an error box.
            GuiMain.setDefaultCursor();
        }
    }

    /**
     * FileDialog for export
     */
    protected class PrivKeyExportPubKeyActionListener implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Save mode, so the user picks a target name rather than an existing
            // file.
            FileDialog d = new FileDialog(GuiMain.getMainApp(), "", FileDialog.SAVE);
            d.setVisible(true);
            String dir = d.getDirectory();
            String file = d.getFile();
            // getFile returns null when the dialog is cancelled, so nothing is exported and the
            // cursor stays untouched.
            if (file == null) {
                return;
            }

            GuiMain.setWaitCursor();

            try {
                // The target path is the directory string joined directly with the chosen file
                // name.
                ButtonsCertsConnect.this.parentTab.exportCurrentPubKey(Paths.get(dir + file));
            } catch (IOException e1) {
                GuiMain.closeGuiIOException();
            }
            GuiMain.setDefaultCursor();
        }
    }

    /**
     * private keystore
     */
    protected class PrivKeyGenerateActionListener implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // The dialog receives the parent tab's current key, and its keystore is read only
            // afterwards; the wait cursor is set after the dialog has been constructed.
            DialogGenCert gcdialog = new DialogGenCert(ButtonsCertsConnect.this.parentTab.getCurrentKey());

            GuiMain.setWaitCursor();
            try {
                ButtonsCertsConnect.this.parentTab.importPrivKey(gcdialog.getKeyStore(), null);
            } catch (IOException e1) {
                GuiMain.closeGuiIOException();
            } catch (DbObject.LoadObjectException e1) {
                e1.printStackTrace();
                System.exit(1);
            } catch (Exception e2) {
                new YMessageBoxError(GuiMain.getMainApp(),
                        ButtonsCertsConnect.this.msg.getString("Gui.Buttons.Error"),
                        ButtonsCertsConnect.this.msg.getString("Gui.ButtonsCerts.Error.Keystore")
                                + " [" + e2.getMessage() + "]");
            }
            GuiMain.setDefaultCursor();
        }
    }

    protected class CloseActionListener implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            GuiMain.closeGui();
        }
    }

}
