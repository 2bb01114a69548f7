/*
 * Modal dialog that asks for a non-blank password. The constructor builds the content and shows
 * it, and because the dialog is modal the constructor returns only after the dialog is hidden. The
 * caller then reads the trimmed text through getPassword, while the OK button refuses blank input
 * and hides the dialog otherwise.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

public class DialogAskForPassword extends LocationAwareDialog {


    /**
     * Self-reference, so the inner listener can use the dialog as the parent of the error box and
     * hide it.
     */
    protected JDialog thisDialog = null;

    protected static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    protected JLabel lblPassword = null;
    protected JTextField fldPassword = null;

    public DialogAskForPassword() {
        // The true argument makes the dialog modal, which lets setVisible in showDialog block
        // until OK hides it.
        super(GuiMain.getMainApp(), msg.getString("Gui.DialogAskForPassword.Heading"), true);
        initDialog();
        showDialog();
    }

    private void initDialog() {
        this.thisDialog = this;

        Box boxContent = Box.createVerticalBox();
        getContentPane().add(boxContent);

        this.lblPassword = new JLabel(msg.getString("Gui.DialogAskForPassword.Password"));
        this.fldPassword = new YTextField(20, true);

        JPanel panelDetails = new JPanel(new RiverLayout());
        panelDetails.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.DialogAskForPassword.Title")));
        panelDetails.add("br", this.lblPassword);
        panelDetails.add("br hfill", this.fldPassword);
        boxContent.add(panelDetails);

        JButton btnOk = new JButton(msg.getString("Gui.DialogAskForPassword.OK"));
        btnOk.addActionListener(new OkActionListener());
        JPanel btnPanel = new JPanel();
        btnPanel.add(btnOk);
        boxContent.add(btnPanel);
    }

    private void showDialog() {
        pack();
        setResizable(false);
        setVisible(true);
    }

    public String getPassword() {
        // Trimmed, so spaces the user types before or after the text are never part of the
        // returned password.
        return this.fldPassword.getText().trim();
    }

    protected class OkActionListener implements ActionListener {

        @Override
        public void actionPerformed(final ActionEvent e) {
            String password = DialogAskForPassword.this.fldPassword.getText().trim();
            // Whitespace-only input trims to empty and is rejected; focus returns to the field so
            // the user can type again.
            if (password.equals("")) {
                new YMessageBoxError(DialogAskForPassword.this.thisDialog, msg.getString("Gui.Buttons.Error"), msg.getString("Gui.ButtonsCerts.Error.EmptyField"));
                DialogAskForPassword.this.fldPassword.requestFocus();
                return;
            }
            // The dialog is only hidden, not disposed, so getPassword can still read the field
            // afterwards.
            DialogAskForPassword.this.thisDialog.setVisible(false);
        }

    }

}
