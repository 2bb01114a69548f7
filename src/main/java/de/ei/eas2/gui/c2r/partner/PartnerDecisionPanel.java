/*
 * Lets the user either overwrite a duplicate partner on the remote server or rename it to a new
 * partner id typed into a text field. Radio clicks switch the field on and off, and the OK button
 * notifies the panel's listener. PartnerCopyHandler then reads the choice and the new id.
 */
package de.ei.eas2.gui.c2r.partner;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.gui.c2r.DecisionPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A decision panel compiled to overwrite or rename the partner, when duplicates are detected.
 */

public class PartnerDecisionPanel extends DecisionPanel implements ActionListener {

  private final static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());


  private JRadioButton rbOverwritePartner = null;
  private JRadioButton rbRenamePartner = null;
  private ButtonGroup rbGroup = null;

  private JTextField fldNewPid = null;
  private JButton btnPartnerOK = null;

  /**
   * The field starts with the current pid and stays disabled until the user picks rename.
   */
  public PartnerDecisionPanel(String pid) {
    rbOverwritePartner = new JRadioButton(msg.getString("Gui.DialogCopy2Remote.RadioButtonOverwrite"));
    rbOverwritePartner.addActionListener(this);
    // Overwrite is preselected, so confirming without a choice replaces the remote partner.
    rbOverwritePartner.setSelected(true);
    rbRenamePartner = new JRadioButton(msg.getString("Gui.DialogCopy2Remote.RadioButtonRename"));
    rbRenamePartner.addActionListener(this);

    rbGroup = new ButtonGroup();
    rbGroup.add(rbOverwritePartner);
    rbGroup.add(rbRenamePartner);

    fldNewPid = new JTextField(20);
    fldNewPid.setText(pid);
    fldNewPid.setEnabled(false);

    btnPartnerOK = new JButton(msg.getString("Gui.DialogCopy2Remote.PartnerOK"));
    btnPartnerOK.addActionListener(this);
  }

  @Override
  public void build() {
    // Clears the components of an earlier build, so calling build again does not add them twice.
    removeAll();
    super.build();
    add("br", rbOverwritePartner);
    add("tab", rbRenamePartner);
    add("tab", fldNewPid);
    add("tab", btnPartnerOK);
    revalidate();
 }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Choosing rename enables the field and focuses it, and choosing overwrite disables it again;
    // the typed text is kept in both cases.
    if (e.getSource().equals(rbRenamePartner)) {
      fldNewPid.setEnabled(true);
      fldNewPid.requestFocus();
    }
    if (e.getSource().equals(rbOverwritePartner))
      fldNewPid.setEnabled(false);
    if (e.getSource().equals(btnPartnerOK))
      triggerPanelActionListener();
  }

  @Override
  protected void disableComponents() {
    super.disableComponents();
    rbOverwritePartner.setEnabled(false);
    rbRenamePartner.setEnabled(false);
    // Disables the field even if rename is selected, which freezes the entered id.
    fldNewPid.setEnabled(false);
    btnPartnerOK.setEnabled(false);
  }

  public boolean shouldOverwritePartner() {
    return rbOverwritePartner.isSelected();
  }

  public boolean shouldRenamePartner() {
    return rbRenamePartner.isSelected();
  }

  /**
   * Returns the raw text without trimming or checks, so an emptied field gives an empty pid.
   */
  public String getNewPid() {
    return fldNewPid.getText();
  }

}
