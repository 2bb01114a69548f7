package de.ei.eas2.gui;

import de.ei.eas2.common.Constants;
import de.ei.eas2.common.Helper;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

///////////////////////////////////////////////////////////////////////
// Show About
///////////////////////////////////////////////////////////////////////
@SuppressWarnings("serial")
public class DialogAbout extends LocationAwareDialog implements MouseListener {

  /**
   * Gives the inner OK listener a handle on this dialog.
   */
  protected JDialog thisDialog = null;
  private JLabel lblAbout;
  private JLabel lblRevision;
  private JLabel lblAuthor;
  private JLabel lblMail;

  /**
   * Shared by all instances and loaded once, in the configured language.
   */
  private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

  public DialogAbout() {
    super(GuiMain.getMainApp(), msg.getString("Gui.DialogAbout.About"), true);

    thisDialog = this;

    // Content
    Box boxContent = Box.createVerticalBox();
    this.getContentPane().add(boxContent);

    this.lblAbout = new JLabel("e-AS2 " + Constants.APP_VERSION);
    this.lblRevision = new JLabel("Rev. " + Constants.APP_REVISION + " (" + Constants.APP_DATE + ")");
    // The end year is the first four characters of the current timestamp.
    this.lblAuthor = new JLabel(
        "\u00a9 2005-" + Helper.genTimeStamp().substring(0, 4) + " by Sample Vendor Ltd");
    // The href does nothing; clicks are handled by this dialog's mouseClicked.
    this.lblMail = new JLabel("<HTML><A HREF=dummy>mailto:support@vendor.example</A></HTML>");
    this.lblMail.addMouseListener(this);

    // Add lines
    JPanel panelAbout = new JPanel(new RiverLayout());
    panelAbout.setBorder(BorderFactory.createEtchedBorder());

    panelAbout.add("left", this.lblAbout);
    // Each empty label on its own "br" row leaves a blank line between the text lines.
    panelAbout.add("br", new JLabel(""));
    panelAbout.add("br", this.lblRevision);
    panelAbout.add("br", new JLabel(""));
    panelAbout.add("br", this.lblAuthor);
    panelAbout.add("br", new JLabel(""));
    panelAbout.add("br", this.lblMail);

    // Buttons
    JButton btnOK = new JButton("OK");
    btnOK.addActionListener(new OKActionListener());
    JPanel panelButton = new JPanel();
    panelButton.add(btnOK);

    boxContent.add(panelAbout);
    boxContent.add(panelButton);

    this.pack();
    this.setResizable(false);
    // Blocks here until the dialog is hidden, since it is modal.
    this.setVisible(true);
  }

  protected class OKActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Hiding ends the modal wait in the constructor.
      thisDialog.setVisible(false);
    }
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    try {
      // Spaces in the version are encoded as %20 so the URI parses; any failure, including a
      // missing desktop mail handler, is silently ignored.
      URI uri = new URI("mailto:support@vendor.example?subject=e-AS2%20"
          + Constants.APP_VERSION.replace(" ", "%20") + ":");
      Desktop.getDesktop().mail(uri);
    } catch (Exception e1) {
    }
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    this.lblMail.setCursor(new Cursor(Cursor.HAND_CURSOR));
  }

  @Override
  public void mouseExited(MouseEvent e) {
    this.lblMail.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  @Override
  public void mousePressed(MouseEvent e) {
  }

  @Override
  public void mouseReleased(MouseEvent e) {
  }
}
