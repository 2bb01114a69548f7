/*
 * Lets the user decide how to treat one checked certificate reference: remove the reference, copy
 * the certificate, or rename the reference. build lays out a row whose options depend on the check
 * status. For a LocalDuplicate status the panel instead mirrors, read-only, the decision of
 * another panel passed to the constructor. The OK button hands control on through
 * triggerPanelActionListener, after which the should* methods report the choice, for example to
 * CertRefCopyHandler.
 */
package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.c2r.DecisionPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class CertRefDecisionPanel extends DecisionPanel implements ActionListener
{
    private static final MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    private final JRadioButton rbCopyCert; 
    private final JRadioButton rbRemoveRef; 
    private final JRadioButton rbRenameRef; 
    private final JButton btnCertOK;

    /**
     * Package-visible so that a duplicate panel can read the other panel's status.
     */
    CertRefCheckResult.CertRefCheckStatus checkStatus;
    /**
     * Set only by the second constructor; when present, this panel shows that panel's choice and
     * never asks for a copy itself.
     */
    CertRefDecisionPanel decisionAlreadyTakenPanel = null;

    public CertRefDecisionPanel(CertRefCheckResult.CertRefCheckStatus checkStatus)
    {
        super();
        this.checkStatus = checkStatus;
        rbCopyCert = new JRadioButton(msg.getString("Gui.DialogCopy2Remote.RadioCertCopy"));
        rbRemoveRef = new JRadioButton(msg.getString("Gui.DialogCopy2Remote.RadioCertRemoveRef"));
        rbRenameRef = new JRadioButton(msg.getString("Gui.DialogCopy2Remote.RadioCertRenameRef"));
        ButtonGroup rbGroup = new ButtonGroup();
        rbGroup.add(rbCopyCert);
        rbGroup.add(rbRemoveRef);
        rbGroup.add(rbRenameRef);
        btnCertOK = new JButton(msg.getString("Gui.DialogCopy2Remote.CertOK"));
        btnCertOK.addActionListener(this);
    }

    public CertRefDecisionPanel(CertRefCheckResult.CertRefCheckStatus checkStatus, CertRefDecisionPanel decisionAlreadyTakenPanel)
    {
        this(checkStatus);
        this.decisionAlreadyTakenPanel = decisionAlreadyTakenPanel;
    }
    
    @Override
    public void build()
    {
        // Clearing first lets build be called again without adding a second row.
        removeAll(); 
        setIndent(true);
        super.build();
        // A duplicate shows the other panel's options and choice instead of its own; if that panel
        // is missing, no decision row is added.
        if(checkStatus == CertRefCheckResult.CertRefCheckStatus.LocalDuplicate)
        {
            addComponentsAccordingToAlreadyTakenDecision();
        }
        else 
        {
            addComponentsAccordingToCheckStatus();
        }
        revalidate();
    }

    private void addComponentsAccordingToCheckStatus()
    {
        addComponents(checkStatus);
    }
    
    private void addComponentsAccordingToAlreadyTakenDecision()
    {
        if(decisionAlreadyTakenPanel == null)
        { 
            return;
        }
        addComponents(decisionAlreadyTakenPanel.checkStatus);
        updateComponentsDueToAlreadyTakenDecision();
    }
    
    private void addComponents(CertRefCheckResult.CertRefCheckStatus status)
    {
        // Invisible spacer label at the start of the row, used for layout only
        JLabel spacer = new JLabel("XXXX");
        spacer.setVisible(false);
        add("br", spacer);

        // Simply add the radio button - it is pre-selected and thus the user always has the option 
        // to go with the "default choice".
        add("tab", this.rbRemoveRef);
        // Selected again on every build, so a rebuild replaces any earlier choice with removal.
        this.rbRemoveRef.setSelected(true);

        // Copy is offered only when the certificate is missing on the remote, and rename only when
        // the remote holds the same serial under another alias; every other status leaves remove
        // as the only option. Example: NotFoundOnRemote gives the row remove, copy, OK.
        switch(status)
        {
            case NotApplicable: break;
            case FoundOnRemote: break;
            case NotFoundOnLocal: break;
            case FoundOnRemoteByAliasButSerialDiffers: break;
            case LocalDuplicate: break;
            case NotFoundOnRemote:
            { 
                add("tab", this.rbCopyCert);
                break;
            }
            case FoundOnRemoteBySerialButAliasDiffers:
            {
                add("tab", this.rbRenameRef); 
                break;
            }
        };
        add("tab", this.btnCertOK);
    }
    
    private void updateComponentsDueToAlreadyTakenDecision()
    {
        // All controls are disabled and the other panel's current selection is copied; selecting a
        // button in the group clears the preset removal. The choice is read only here, so later
        // changes in the other panel show only after another build.
        this.rbCopyCert.setEnabled(false);
        this.rbRemoveRef.setEnabled(false);
        this.rbRenameRef.setEnabled(false);
        this.btnCertOK.setEnabled(false);
        
        // Simply mark the choice that has been taken by another cert reference panel ... 
        
        if(decisionAlreadyTakenPanel.shouldCopyCertificate())
        {
            this.rbCopyCert.setSelected(true);
        }
        if(decisionAlreadyTakenPanel.shouldRemoveReference())
        {
            this.rbRemoveRef.setSelected(true);
        }
        if(decisionAlreadyTakenPanel.shouldRenameReference())
        {
            this.rbRenameRef.setSelected(true);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource().equals(this.btnCertOK))
        { 
            triggerPanelActionListener();        
        }
    }
    
    @Override
    protected void disableComponents()
    {
        super.disableComponents();
        this.rbCopyCert.setEnabled(false);
        this.rbRemoveRef.setEnabled(false);
        this.rbRenameRef.setEnabled(false);
        this.btnCertOK.setEnabled(false);
    }
    
    public boolean shouldCopyCertificate()
    {
        // A duplicate never asks for a copy, so the copy is requested only through the panel that
        // owns the decision.
        if(decisionAlreadyTakenPanel != null) return false;
        return this.rbCopyCert.isSelected(); 
    }

    /**
     * Unlike copy, remove and rename return the mirrored selection in a duplicate panel, so the
     * reference change applies to the duplicate as well.
     */
    public boolean shouldRemoveReference()
    {
        return this.rbRemoveRef.isSelected(); 
    }
    
    public boolean shouldRenameReference()
    {
        return this.rbRenameRef.isSelected(); 
    }

}
