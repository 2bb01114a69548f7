/*
 * Shows a summary dialog after a copy to the remote system. It lists the partner copy result, one
 * row per certificate result, the mail server copy result and a gray note that interface settings
 * were cleared. Each row pairs a localized caption with the label built by the result's
 * makeIntoLabel. The constructor builds, packs and shows the dialog, and the OK button only hides
 * it.
 */
package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.c2r.CopyResult;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import se.datadosen.component.RiverLayout;

public class DialogCopyResults extends LocationAwareDialog implements ActionListener
{
    private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());
    
    private JButton btnOk = null;
    private final CopyResult partnerResult;
    /**
     * Certificate results of every type; initDialog groups them by type and shows only the first
     * SSL entry.
     */
    private final List<DialogCopy2Remote.CopyCertResult> copyCertResults;
    private final CopyResult mailSrvResult;

    
    public DialogCopyResults(CopyResult partnerResult, List<DialogCopy2Remote.CopyCertResult> copyCertResults, CopyResult mailSrvResult) 
    {
        super(GuiMain.getMainApp(), msg.getString("Gui.DialogCopyResults.Heading"), true);
        this.partnerResult = partnerResult;
        this.copyCertResults = copyCertResults;
        this.mailSrvResult = mailSrvResult;
        initDialog();
        pack();
        setResizable(false);
        // Shown last, so every row exists before the dialog appears.
        setVisible(true);
    }

    
    private void initDialog()
    {
        JLabel lblCopyPartner = new JLabel(msg.getString("Gui.DialogCopyResults.CopyPartner"));
        JLabel lblCopyPartnerResult = partnerResult.makeIntoLabel();

        JLabel lblCopyMailSrv = new JLabel(msg.getString("Gui.DialogCopyResults.CopyMailSrv"));
        JLabel lblCopyMailSrvResult = mailSrvResult.makeIntoLabel();
        
        JLabel lblInterfaceSettingsCleared = new JLabel(msg.getString("Gui.DialogCopyResults.InterfaceSettingsCleared"));
        
        btnOk = new JButton(msg.getString("Gui.DialogCopy2Remote.OK"));
        btnOk.addActionListener(this);

        JPanel panelDetails = new JPanel(new RiverLayout());
        panelDetails.setBorder(BorderFactory.createEmptyBorder());
        panelDetails.add("left", lblCopyPartner);
        panelDetails.add("tab", lblCopyPartnerResult);
        
        // Rows follow a fixed order whatever the list order: all own-certificate results, then all
        // partner-certificate results, then SSL.
        copyCertResults.stream().filter(
                ccr -> ccr.certType() == DialogCopy2Remote.CertType.myCert)
                .forEach(ccr -> addMyCertCopyResult(panelDetails, ccr));
            
        copyCertResults.stream().filter(
                ccr -> ccr.certType() == DialogCopy2Remote.CertType.theirCert)
                .forEach(ccr -> addTheirCertCopyResult(panelDetails, ccr));

        // findFirst means only the first SSL result gets a row; any further SSL entries are not
        // shown.
        copyCertResults.stream().filter( 
                ccr -> ccr.certType() == DialogCopy2Remote.CertType.sslCert)
                .findFirst()
                .ifPresent(ccr -> addSslCertCopyResult(panelDetails, ccr)); 
        
        panelDetails.add("br", lblCopyMailSrv);
        panelDetails.add("tab", lblCopyMailSrvResult);

        // Measured after all result rows are added, so the separator and the note follow the rows'
        // width. Example: a panel 432 pixels wide gives 400, so the separator is 400 by 8 and the
        // note wraps at 400.
        int approximateSizeWidth = panelDetails.getPreferredSize().width - 32;
        JSeparator sep = new JSeparator();
        sep.setPreferredSize(new Dimension(approximateSizeWidth, 8));
        // Putting the text in an HTML paragraph of fixed width makes the label wrap its lines
        // instead of widening the dialog.
        lblInterfaceSettingsCleared.setText("<html><p style=\"width:" + approximateSizeWidth + "\">" + lblInterfaceSettingsCleared.getText() + "</p></html>");
        lblInterfaceSettingsCleared.setForeground(Color.GRAY);
        panelDetails.add("br", sep);
        panelDetails.add("br", lblInterfaceSettingsCleared);

        panelDetails.add("br center", btnOk);
        
        getContentPane().add(panelDetails);
    }

    private void addMyCertCopyResult(JPanel panelDetails, DialogCopy2Remote.CopyCertResult copyCertResult) 
    {
        JLabel lblCopyMyCert = new JLabel(msg.getString("Gui.DialogCopyResults.CopyMyCert"));
        JLabel lblCopyMyCertResult = copyCertResult.copyResult().makeIntoLabel();
        panelDetails.add("br", lblCopyMyCert);
        panelDetails.add("tab", lblCopyMyCertResult);
    }
    
    private void addTheirCertCopyResult(JPanel panelDetails, DialogCopy2Remote.CopyCertResult copyCertResult) 
    {
        JLabel lblCopyTheirCert = new JLabel(msg.getString("Gui.DialogCopyResults.CopyTheirCert"));
        JLabel lblCopyTheirCertResult = copyCertResult.copyResult().makeIntoLabel();
        panelDetails.add("br", lblCopyTheirCert);
        panelDetails.add("tab", lblCopyTheirCertResult);
    }
    
    private void addSslCertCopyResult(JPanel panelDetails, DialogCopy2Remote.CopyCertResult copyCertResult) 
    {
        JLabel lblCopySslCert = new JLabel(msg.getString("Gui.DialogCopyResults.CopyMySslCert"));
        JLabel lblCopySslCertResult = copyCertResult.copyResult().makeIntoLabel();
        panelDetails.add("br", lblCopySslCert);
        panelDetails.add("tab", lblCopySslCertResult);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource().equals(this.btnOk))
        { 
            // Hides the dialog without disposing of it.
            setVisible(false);
        }
    }

}
