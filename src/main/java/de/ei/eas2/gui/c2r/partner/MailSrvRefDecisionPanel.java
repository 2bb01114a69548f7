/*
 * Offers a choice among removing a mail server reference, copying the local mail server to the
 * remote side, or renaming the reference. Only the options that fit the given check status are
 * shown. The OK button notifies the panel's listener, and MailSrvRefCopyHandler later reads the
 * choice through the should methods.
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

public class MailSrvRefDecisionPanel extends DecisionPanel implements ActionListener {

  /**
   * This decision panel is exclusively offered to overcome a reference that might have become inconsistent
   * while copying a partner profile to the remote server.
   */

  private final static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

  private JRadioButton rbCopyMailSrv = null;
  private JRadioButton rbRemoveRef = null;
  private JRadioButton rbRenameRef = null;
  private ButtonGroup rbGroup = null;
  private JButton btnMailSrvOK = null;

  /**
   * Must not be null when build runs, since a switch on a null enum throws NullPointerException.
   */
  MailSrvRefCheckResult.MailSrvRefCheckStatus checkStatus = null;

  public MailSrvRefDecisionPanel(MailSrvRefCheckResult.MailSrvRefCheckStatus checkStatus) {

    this.checkStatus = checkStatus;

    rbCopyMailSrv = new JRadioButton(msg.getString("Gui.DialogCopy2Remote.RadioMailSrvCopy"));
    rbRemoveRef = new JRadioButton(msg.getString("Gui.DialogCopy2Remote.RadioMailSrvRemoveRef"));
    rbRenameRef = new JRadioButton(msg.getString("Gui.DialogCopy2Remote.RadioMailSrvRenameRef"));

    // The group makes the three buttons mutually exclusive, so at most one of the should methods
    // returns true.
    rbGroup = new ButtonGroup();
    rbGroup.add(rbCopyMailSrv);
    rbGroup.add(rbRemoveRef);
    rbGroup.add(rbRenameRef);

    btnMailSrvOK = new JButton(msg.getString("Gui.DialogCopy2Remote.MailSrvOK"));
    btnMailSrvOK.addActionListener(this);
  }

  @Override
  public void build() {

    // Clears the components of an earlier build, so calling build again does not add them twice.
    removeAll();
    setIndent(true);

    super.build();

    // add an invisible label, to push down the RadioButtons connected to it.
    JLabel spacer = new JLabel("XXXX");
    spacer.setVisible(false);
    add("br",spacer);

    // choose RemoveRef as default
    add("tab", rbRemoveRef);
    // Removal is preselected on every build, so confirming without a choice removes the reference,
    // and a rebuild resets any earlier choice.
    rbRemoveRef.setSelected(true);

    // depending on the failure that occurred - add RenameRef or CopyMailSrv option
    switch(checkStatus) {
      // For NotFoundOnRemote the copy option is added, and for FoundOnRemoteByHostButSidDiffers
      // the rename option; any other status offers removal alone.
      case NotFoundOnRemote :
        add("tab",rbCopyMailSrv);
        break;
      case FoundOnRemoteByHostButSidDiffers:
        add("tab",rbRenameRef);
        break;
      default:
        break;
    }
    add("tab", btnMailSrvOK);

    revalidate();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only the OK button is registered with this listener, so radio clicks just change the
    // selection.
    if (e.getSource().equals(btnMailSrvOK))
      triggerPanelActionListener();
  }

  @Override
  protected void disableComponents() {
    super.disableComponents();
    // Disables all three buttons, including the ones build did not add.
    rbCopyMailSrv.setEnabled(false);
    rbRemoveRef.setEnabled(false);
    rbRenameRef.setEnabled(false);
    btnMailSrvOK.setEnabled(false);
  }

  public boolean shouldCopyMailServer() {
    return rbCopyMailSrv.isSelected();
  }

  public boolean shouldRemoveReference() {
    return rbRemoveRef.isSelected();
  }

  public boolean shouldRenameReference() {
    return rbRenameRef.isSelected();
  }
}
