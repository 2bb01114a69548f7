/*
 * Builds a read-only details panel for the certificate tab and fills it through setValues from the
 * selected As2Cert. The fields are created once in the constructor and then reused, so setValues
 * overwrites the displayed values and the text colours on each call. The email, comment and
 * audit-log rows are placed on the panel only outside the connect version. The audit-log button
 * looks up the log by the alias remembered from the last filled certificate.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.Eas2Cert;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.common.DialogAuditLog;
import de.ei.eas2.gui.y.YShowAuditLogButton;
import de.ei.eas2.gui.y.YSubPanel;
import de.ei.eas2.gui.y.YTextArea;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.datadosen.component.RiverLayout;

/** Anzeigebereich im Reiter Zertifikate für Inhalt eines Zertifikates */
public final class DetailsCerts {
    /**
     * Static, and overwritten with the localised title by every constructor call; setValues reuses
     * it for the border text.
     */
    static String borderTitle = "";  // init is dependent on language

    private JPanel panelCertDetails = null;

    /**
     * Alias of the last certificate shown; the audit-log listener reads it.
     */
    String alias = null;
    private JTextArea fldSubject = null;
    private JTextArea fldIssuer = null;
    private JTextField fldSerial = null;
    private JTextField fldNotBefore = null;
    private JTextField fldNotAfter = null;
    private YTextArea fldComment = null;
    private JTextField fldOMail = null;

    protected JButton btnShowAuditLog = null;


    public DetailsCerts() {
        MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
        borderTitle = msg.getString("Gui.DetailsCerts.Title");

        JLabel lblSubject = new JLabel(msg.getString("Gui.DetailsCerts.Subject"));
        JLabel lblIssuer = new JLabel(msg.getString("Gui.DetailsCerts.Issuer"));
        JLabel lblSerial = new JLabel(msg.getString("Gui.DetailsCerts.SerialNo"));
        JLabel lblNotBefore = new JLabel(msg.getString("Gui.DetailsCerts.ValidFrom"));
        JLabel lblNotAfter = new JLabel(msg.getString("Gui.DetailsCerts.ValidTo"));
        JLabel lblComment = new JLabel(msg.getString("Gui.DetailsCerts.Comment"));
        JLabel lblOMail = new JLabel(msg.getString("Gui.DetailsCerts.OMail"));

        this.btnShowAuditLog = new YShowAuditLogButton();
        this.btnShowAuditLog.addActionListener(new ShowAuditLogActionListener());
        // Stays disabled until setValues receives an entry that has a certificate.
        this.btnShowAuditLog.setEnabled(false);

        // read-only text fields
        this.fldSubject = new YTextArea(1, 18, false);
        this.fldIssuer = new YTextArea(1, 18, false);
        this.fldSerial = new YTextField(18, false);
        this.fldNotBefore = new YTextField(18, false);
        this.fldNotAfter = new YTextField(18, false);
        this.fldComment = new YTextArea(3, 18, false);
        this.fldOMail = new YTextField(18, false);

        this.panelCertDetails = new JPanel(new RiverLayout());
        this.panelCertDetails.setBorder(BorderFactory.createTitledBorder(borderTitle));
        this.panelCertDetails.add("left", lblSubject);
        this.panelCertDetails.add("tab hfill", this.fldSubject);
        this.panelCertDetails.add("br", lblIssuer);
        this.panelCertDetails.add("tab hfill", this.fldIssuer);
        this.panelCertDetails.add("br", lblSerial);
        this.panelCertDetails.add("tab hfill", this.fldSerial);
        this.panelCertDetails.add("br", lblNotBefore);
        this.panelCertDetails.add("tab", this.fldNotBefore);
        this.panelCertDetails.add("tab", lblNotAfter);
        this.panelCertDetails.add("tab", this.fldNotAfter);
        // In the connect version the email, comment and audit-log controls are still created and
        // filled by setValues but are never added to the panel.
        if (!GuiMain.getSrvCss().isConnectVersion()) {
            this.panelCertDetails.add("br", lblOMail);
            this.panelCertDetails.add("tab hfill", this.fldOMail);
            JPanel labelAndButtonPanel = new YSubPanel();
            labelAndButtonPanel.add("left", lblComment);
            labelAndButtonPanel.add("br center", this.btnShowAuditLog);
            this.panelCertDetails.add("br", labelAndButtonPanel);
            this.panelCertDetails.add("tab hfill", new JScrollPane(this.fldComment));
        }
    }

    /** Gibt das Panel mit Zertifikatsdetails zurück (zur Anzeige auf dem Tab) */
    public Container getContainer() {
        return this.panelCertDetails;
    }


    public void setValues(final As2Cert c_i) {
        // A null entry, or an entry without a certificate, resets the border title, clears the
        // text fields and disables the audit-log button.
        if (c_i == null || c_i.getCert() == null) {
            // no certificate/keystore
            this.panelCertDetails.setBorder(BorderFactory.createTitledBorder(borderTitle));
            this.fldSubject.setText("");
            this.fldIssuer.setText("");
            this.fldSerial.setText("");
            this.fldNotBefore.setText("");
            this.fldNotAfter.setText("");
            this.fldOMail.setText("");
            this.btnShowAuditLog.setEnabled(false);
            return;
        }

        Eas2Cert ec = c_i.getCert();
        if (ec == null) {
            return;
        }

        // Example: with the title T and alias partner1, the border reads T [partner1].
        this.panelCertDetails.setBorder(BorderFactory.createTitledBorder(borderTitle + " [" + ec.getAlias() + "]"));

        this.alias = ec.getAlias();

        this.fldSubject.setText(ec.getSubject());
        this.fldIssuer.setText(ec.getIssuer());
        // Shows the serial in two forms, for example 255 (0xff) when getSerialAsHex returns ff.
        this.fldSerial.setText(ec.getSerial() + " (0x" + ec.getSerialAsHex() + ")");
        this.fldNotBefore.setText(ec.getNotBefore());
        this.fldNotAfter.setText(ec.getNotAfter());
        this.fldOMail.setText(c_i.getEmailOCert());
        this.fldComment.setText(c_i.getCommentCert());

        // Set colour for "Valid To" field
        this.fldNotAfter.setForeground(Color.BLACK); // set to default
        if (ec.isNearlyExpired()) {
            this.fldNotAfter.setForeground(Color.ORANGE);
        }
        if (ec.isExpired()) {
            this.fldNotAfter.setForeground(Color.RED);
        }

        // The start date is reset the same way before the not-yet-valid check, which colours it
        // magenta.
        this.fldNotBefore.setForeground(Color.BLACK); // set to default
        if (ec.isNotYetValid()) {
            this.fldNotBefore.setForeground(Color.MAGENTA);
        }

        // also enable to show audit log
        this.btnShowAuditLog.setEnabled(true);
    }

    protected class ShowAuditLogActionListener implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // The model is fetched from the main certificate tab at click time rather than held by
            // this panel.
            ModelCerts cmodel = GuiMain.getCtab().getClistModel();
            String auditLog;
            try {
                auditLog = cmodel.getAuditLogForCert(DetailsCerts.this.alias);
                new DialogAuditLog(auditLog);
            } catch (IOException e1) {
                // A failed audit-log read only prints the stack trace; no dialog is shown.
                e1.printStackTrace();
            }
        }
    }
}
