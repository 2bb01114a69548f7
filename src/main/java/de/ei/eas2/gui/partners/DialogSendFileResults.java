/*
 * Shows the outcome of a send: a coloured result line, the error text and, unless the server
 * database is HSQLDB, the MDN text. setTestResult fills the title and the texts from a
 * TabPartners.SendFileResult. showDialog builds the layout and displays the dialog, and a one-shot
 * timer moves focus to OK shortly afterwards. The OK button hides the dialog.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MetaData;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YTextArea;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import se.datadosen.component.RiverLayout;

public class DialogSendFileResults extends LocationAwareDialog implements ActionListener {
    private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    private JLabel lblGeneralResult = null;
    private JLabel lblErrMsg = null;
    private JLabel lblMdnMsg = null;
    private YTextArea fldErrMsg = null;
    private YTextArea fldMdnMsg = null;
    private JButton btnOK = null;
    /**
     * Set once in the constructor from the server's driver name; showDialog uses it to decide
     * whether the MDN area is laid out.
     */
    private boolean hsqldb = false;

    public DialogSendFileResults() {
        super(GuiMain.getMainApp(), "", true);
        lblGeneralResult = new JLabel("");
        lblErrMsg = new JLabel(msg.getString("Gui.DialogSendFileResults.ErrMsg"));
        lblMdnMsg = new JLabel(msg.getString("Gui.DialogSendFileResults.MdnMsg"));

        fldErrMsg = new YTextArea(5, 50, false);
        fldMdnMsg = new YTextArea(25, 50, false);
        // A monospaced font without wrapping keeps the MDN text's own line layout; long lines
        // scroll sideways in the scroll pane instead.
        fldMdnMsg.setFont(new Font("Monospaced", Font.PLAIN, fldMdnMsg.getFont().getSize()));
        fldMdnMsg.setLineWrap(false);

        btnOK = new JButton(msg.getString("Gui.DialogSendFileResults.OK"));
        btnOK.addActionListener(this);
        try {
            MetaData md = GuiMain.getAtab().getMetaDataFromServer();
            // Lowercased so that a driver name starting with "hsql" in any letter case matches.
            hsqldb = md.getDriverName().toLowerCase().startsWith("hsql");
        }
        catch (IOException | DbObject.LoadObjectException e) {
            // database type unknown: treat as non-HSQLDB
        }
    }

    /**
     * Adds a freshly built content box to the content pane on each call.
     */
    public void showDialog() {
        Box boxContent = Box.createVerticalBox();
        getContentPane().add(boxContent);

        JPanel panelDialog = new JPanel(new RiverLayout());
        panelDialog.add("left", lblGeneralResult);
        panelDialog.add("br", lblErrMsg);
        panelDialog.add("br hfill", new JScrollPane(fldErrMsg));

        if (!hsqldb) {  // the MDN message is only shown for non-HSQLDB databases
            panelDialog.add("br", lblMdnMsg);
            panelDialog.add("br hfill vfill", new JScrollPane(fldMdnMsg));
        }
        panelDialog.add("br right", btnOK);
        boxContent.add(panelDialog);
        // A single 500 ms tick calls actionPerformed with the timer as source, so OK is asked for
        // focus after setVisible has displayed the dialog rather than before.
        Timer t = new Timer(500, this);
        t.setRepeats(false);
        t.start();
        pack();
        setVisible(true);
    }


    public void setTestResult(TabPartners.SendFileResult result, boolean smtp) {
        // The protocol is part of the message key; for example, an SMTP failure shows the text for
        // Gui.DialogSendFileResults.SMTP.NOK in red, and success is shown in blue.
        String protocol = smtp ? "SMTP" : "AS2";
        setTitle(msg.getString("Gui.DialogSendFileResults.Heading"));
        if (result.success()) {
            lblGeneralResult.setText(msg.getString("Gui.DialogSendFileResults."+protocol+".OK"));
            lblGeneralResult.setForeground(Color.BLUE);
        }
        else {
            lblGeneralResult.setText(msg.getString("Gui.DialogSendFileResults."+protocol+".NOK"));
            lblGeneralResult.setForeground(Color.RED);
        }
        fldErrMsg.setText(result.errMsg());
        fldMdnMsg.setText(result.mdnMsg());
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // The timer only moves focus, while the OK button hides the dialog.
        if (e.getSource() instanceof Timer) {
            btnOK.requestFocus();
        }
        if (e.getSource().equals(btnOK)) {
            setVisible(false);
        }
    }
}
