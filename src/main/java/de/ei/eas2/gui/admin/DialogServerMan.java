/*
 * Builds and shows an admin dialog that reads database metadata and runtime figures from the
 * configuration server through the parent admin tab. It lets the operator request a server
 * shutdown or, for HSQL databases, a database compaction. The constructor lays out all widgets
 * once, and each showDialog call fetches fresh data, fills the fields and shows the dialog. The
 * two earlier ServerInfos readings are kept between calls, so thread, client and memory figures
 * appear next to their previous values. The checkbox listener gates the Execute button, and the
 * execute listener sends the chosen request.
 */
package de.ei.eas2.gui.admin;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.ServerInfos;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.MetaData;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YColoredTextField;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxInfo;
import de.ei.eas2.gui.y.YMessageBoxYesNo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.datadosen.component.RiverLayout;

public final class DialogServerMan extends LocationAwareDialog {

  /**
   * Self reference, set at the start of initDialog, so the inner listener classes can hide the
   * dialog and use it as owner of their message boxes.
   */
  protected JDialog thisDialog = null;

  /**
   * Shared by all instances; every label, border title and message text is looked up from it by
   * key, in the language read from the properties.
   */
  protected static MessageFactory msg
      = new MessageFactory(PropertyReader.getEas2Language());

  // database infos

  private YColoredTextField fldDriverName = null;
  private YColoredTextField fldDriverVersion = null;
  private YColoredTextField fldDatabaseName = null;
  private YColoredTextField fldDatabaseVersion = null;
  private YColoredTextField fldMaxConcurrentConnections = null;

  private YColoredTextField fldActiveThreads = null;
  private YColoredTextField fldGuiClients = null;
  private YColoredTextField fldFreeMem = null;
  private YColoredTextField fldTotalMem = null;
  private YColoredTextField fldUsedMem = null;
  private YColoredTextField fldMaxMem = null;
  private YColoredTextField fldWrapperPid = null;
  private YColoredTextField fldJavaPid = null;
  private YColoredTextField fldWrapperUser = null;

  /**
   * Second column of the server table: values from the reading taken one showDialog call earlier,
   * filled from serverInfos2.
   */
  private YColoredTextField fldActiveThreads2 = null;
  private YColoredTextField fldGuiClients2 = null;
  private YColoredTextField fldFreeMem2 = null;
  private YColoredTextField fldTotalMem2 = null;
  private YColoredTextField fldUsedMem2 = null;

  /**
   * Third column: values from the reading taken two showDialog calls earlier, filled from
   * serverInfos3.
   */
  private YColoredTextField fldActiveThreads3 = null;
  private YColoredTextField fldGuiClients3 = null;
  private YColoredTextField fldFreeMem3 = null;
  private YColoredTextField fldTotalMem3 = null;
  private YColoredTextField fldUsedMem3 = null;

  protected JCheckBox chkShutdown = null;
  protected JCheckBox chkCompact = null;

  protected JButton btnExecute = null;

  /**
   * Source of every server call here (metadata, server infos, shutdown, compaction); must be set
   * before initDialog runs, because building the layout already queries the metadata.
   */
  protected TabAdmin parentTab = null;

  /**
   * History of the last two readings; both stay null until showDialog has run once or twice, which
   * leaves the matching columns empty.
   */
  private ServerInfos serverInfos2 = null;
  private ServerInfos serverInfos3 = null;

  /**
   * Builds the full layout at once, and that already contacts the server, so IO or load failures
   * surface from the constructor rather than from showDialog.
   */
  public DialogServerMan(TabAdmin parentTab) throws IOException, DbObject.LoadObjectException {
    super(GuiMain.getMainApp(), msg.getString("Gui.DialogServerMan.Heading"), true);
    this.parentTab = parentTab;
    initDialog();
  }

  /**
   * Fetches metadata and server infos anew on every call, so each opening costs two server round
   * trips on top of the one made during construction.
   */
  public void showDialog() throws IOException, DbObject.LoadObjectException {

    MetaData md = parentTab.getMetaDataFromServer();

    this.fldDriverName.setText(md.getDriverName());
    this.fldDriverVersion.setText(md.getDriverVersion());
    this.fldDatabaseName.setText(md.getDatabaseProductName());
    this.fldDatabaseVersion.setText(md.getDatabaseProductVersion());
    this.fldMaxConcurrentConnections.setText(String.valueOf(md.getMaxConcurrentConnections()));

    ServerInfos si = parentTab.getServerInfosFromServer();

    this.fldActiveThreads.setText(String.valueOf(si.getActiveThreads()));
    // The client field is filled from getConfigThreads.
    this.fldGuiClients.setText(String.valueOf(si.getConfigThreads()));
    this.fldFreeMem.setText(String.valueOf(si.getFreemem()));
    this.fldTotalMem.setText(String.valueOf(si.getTotalmem()));
    this.fldUsedMem.setText(String.valueOf(si.getUsedmem()));
    this.fldMaxMem.setText(String.valueOf(si.getMaxmem()));

    this.fldWrapperPid.setText(String.valueOf(si.getWrapperPid()));
    this.fldJavaPid.setText(String.valueOf(si.getJavaPid()));
    this.fldWrapperUser.setText(String.valueOf(si.getWrapperUser()));

    // Previous readings are written before the history shifts, so these columns show readings from
    // earlier calls, never the one just fetched.
    if (serverInfos2 != null) {
      fldActiveThreads2.setText(String.valueOf(serverInfos2.getActiveThreads()));
      fldGuiClients2.setText(String.valueOf(serverInfos2.getConfigThreads()));
      fldFreeMem2.setText(String.valueOf(serverInfos2.getFreemem()));
      fldTotalMem2.setText(String.valueOf(serverInfos2.getTotalmem()));
      fldUsedMem2.setText(String.valueOf(serverInfos2.getUsedmem()));
    }
    if (serverInfos3 != null) {
      fldActiveThreads3.setText(String.valueOf(serverInfos3.getActiveThreads()));
      fldGuiClients3.setText(String.valueOf(serverInfos3.getConfigThreads()));
      fldFreeMem3.setText(String.valueOf(serverInfos3.getFreemem()));
      fldTotalMem3.setText(String.valueOf(serverInfos3.getTotalmem()));
      fldUsedMem3.setText(String.valueOf(serverInfos3.getUsedmem()));
    }

    // The order matters: moving serverInfos2 into serverInfos3 first keeps it from being lost.
    // Example: readings A, B, C on three calls give columns A/-/-, then B/A/-, then C/B/A.
    serverInfos3 = serverInfos2;
    serverInfos2 = si;

    // Shown only after every field has been filled.
    this.setVisible(true);
  }

  private void initDialog() throws IOException, DbObject.LoadObjectException {

    thisDialog = this;

    // primary Box
    Box boxContent = Box.createVerticalBox();
    getContentPane().add(boxContent);

    // Labels
    JLabel lblDriverName = new JLabel(
        msg.getString("Gui.DialogServerMan.DB.DriverName"));
    JLabel lblDriverVersion = new JLabel(
        msg.getString("Gui.DialogServerMan.DB.DriverVersion"));
    JLabel lblDatabaseName = new JLabel(
        msg.getString("Gui.DialogServerMan.DB.DatabaseName"));
    JLabel lblDatabaseVersion = new JLabel(
        msg.getString("Gui.DialogServerMan.DB.DatabaseVersion"));
    JLabel lblMaxConcurrentConnections = new JLabel(
        msg.getString("Gui.DialogServerMan.DB.MaxConcurrentConnections"));

    JLabel lblActiveThreads = new JLabel(
        msg.getString("Gui.DialogServerMan.Srv.Threads"));
    JLabel lblGuiClients = new JLabel(
        msg.getString("Gui.DialogServerMan.Srv.GuiClients"));
    JLabel lblFreeMem = new JLabel(
        msg.getString("Gui.DialogServerMan.Srv.FreeMem"));
    JLabel lblTotalMem = new JLabel(
        msg.getString("Gui.DialogServerMan.Srv.TotalMem"));
    JLabel lblUsedMem = new JLabel(
        msg.getString("Gui.DialogServerMan.Srv.UsedMem"));
    JLabel lblMaxMem = new JLabel(
        msg.getString("Gui.DialogServerMan.Srv.MaxMem"));
    JLabel lblWrapperPid = new JLabel(
        msg.getString("Gui.DialogServerMan.Srv.WrapperPid"));
    JLabel lblJavaPid = new JLabel(
        msg.getString("Gui.DialogServerMan.Srv.JavaPid"));
    JLabel lblWrapperUser = new JLabel(
        msg.getString("Gui.DialogServerMan.Srv.WrapperUser"));

    // Fields
    this.fldDriverName = new YColoredTextField(32);
    this.fldDriverVersion = new YColoredTextField(32);
    this.fldDatabaseName = new YColoredTextField(32);
    this.fldDatabaseVersion = new YColoredTextField(32);
    this.fldMaxConcurrentConnections = new YColoredTextField(32);

    this.fldActiveThreads = new YColoredTextField(9);
    this.fldGuiClients = new YColoredTextField(9);
    this.fldFreeMem = new YColoredTextField(9);
    this.fldTotalMem = new YColoredTextField(9);
    this.fldUsedMem = new YColoredTextField(9);
    this.fldMaxMem = new YColoredTextField(9);
    this.fldWrapperPid = new YColoredTextField(9);
    this.fldJavaPid = new YColoredTextField(9);
    this.fldWrapperUser = new YColoredTextField(9);

    this.fldActiveThreads2 = new YColoredTextField(9);
    this.fldGuiClients2 = new YColoredTextField(9);
    this.fldFreeMem2 = new YColoredTextField(9);
    this.fldTotalMem2 = new YColoredTextField(9);
    this.fldUsedMem2 = new YColoredTextField(9);

    this.fldActiveThreads3 = new YColoredTextField(9);
    this.fldGuiClients3 = new YColoredTextField(9);
    this.fldFreeMem3 = new YColoredTextField(9);
    this.fldTotalMem3 = new YColoredTextField(9);
    this.fldUsedMem3 = new YColoredTextField(9);

    this.chkShutdown = new JCheckBox(
        msg.getString("Gui.DialogServerMan.Act.Shutdown"));
    this.chkCompact = new JCheckBox(
        msg.getString("Gui.DialogServerMan.Act.Compact"));

    // One listener is shared by both checkboxes and re-evaluates the Execute button whenever
    // either one changes.
    CheckBoxChangeListener cbcl = new CheckBoxChangeListener();
    this.chkShutdown.addChangeListener(cbcl);
    this.chkCompact.addChangeListener(cbcl);

    // grouping panels
    JPanel panelDatabaseInfos = new JPanel(new RiverLayout());
    panelDatabaseInfos.setBorder(BorderFactory.createTitledBorder(
        msg.getString("Gui.DialogServerMan.DB.Title")));
    JPanel panelServerInfos = new JPanel(new RiverLayout());
    panelServerInfos.setBorder(BorderFactory.createTitledBorder(
        msg.getString("Gui.DialogServerMan.Srv.Title")));
    JPanel panelActions = new JPanel(new RiverLayout());
    panelActions.setBorder(BorderFactory.createTitledBorder(
        msg.getString("Gui.DialogServerMan.Act.Title")));

    // In these RiverLayout constraints, "br" starts a new row, "tab" moves to the next tab stop
    // and "hfill" lets the field stretch horizontally.
    panelDatabaseInfos.add("left", lblDriverName);
    panelDatabaseInfos.add("tab hfill", fldDriverName);

    panelDatabaseInfos.add("br", lblDriverVersion);
    panelDatabaseInfos.add("tab hfill", fldDriverVersion);

    panelDatabaseInfos.add("br", lblDatabaseName);
    panelDatabaseInfos.add("tab hfill", fldDatabaseName);

    panelDatabaseInfos.add("br", lblDatabaseVersion);
    panelDatabaseInfos.add("tab hfill", fldDatabaseVersion);

    panelDatabaseInfos.add("br", lblMaxConcurrentConnections);
    panelDatabaseInfos.add("tab hfill", fldMaxConcurrentConnections);

    // server infos: current value, then the two previous readings
    panelServerInfos.add("left", lblActiveThreads);
    panelServerInfos.add("tab", fldActiveThreads);

    panelServerInfos.add("tab", fldActiveThreads2);

    panelServerInfos.add("tab hfill", fldActiveThreads3);

    panelServerInfos.add("br", lblGuiClients);
    panelServerInfos.add("tab", fldGuiClients);

    panelServerInfos.add("tab", fldGuiClients2);

    panelServerInfos.add("tab hfill", fldGuiClients3);

    panelServerInfos.add("br", lblFreeMem);
    panelServerInfos.add("tab", fldFreeMem);

    panelServerInfos.add("tab", fldFreeMem2);

    panelServerInfos.add("tab hfill", fldFreeMem3);


    panelServerInfos.add("br", lblTotalMem);
    panelServerInfos.add("tab", fldTotalMem);

    panelServerInfos.add("tab", fldTotalMem2);

    panelServerInfos.add("tab hfill", fldTotalMem3);

    panelServerInfos.add("br", lblUsedMem);
    panelServerInfos.add("tab", fldUsedMem);

    panelServerInfos.add("tab", fldUsedMem2);

    panelServerInfos.add("tab hfill", fldUsedMem3);

    // Max memory and the process and user fields have only a current column; no history is kept
    // for them.
    panelServerInfos.add("br", lblMaxMem);
    panelServerInfos.add("tab", fldMaxMem);

    panelServerInfos.add("br", lblWrapperPid);
    panelServerInfos.add("tab", fldWrapperPid);

    panelServerInfos.add("br", lblJavaPid);
    panelServerInfos.add("tab", fldJavaPid);

    panelServerInfos.add("br", lblWrapperUser);
    panelServerInfos.add("tab", fldWrapperUser);

    // A further metadata round trip during construction decides whether compaction is offered;
    // only driver names beginning with "hsql", in any letter case, qualify.
    MetaData md = parentTab.getMetaDataFromServer();
    boolean isHsqlDB = md.getDriverName().toLowerCase().startsWith("hsql");

    // actions
    panelActions.add("left", chkShutdown);
    // For other databases chkCompact is still created and listened to but never added, so it
    // cannot be selected, and Execute then depends on the shutdown box alone.
    if (isHsqlDB) {
      panelActions.add("tab", chkCompact);
    }

    // back into Box
    boxContent.add(panelDatabaseInfos);
    boxContent.add(panelServerInfos);
    boxContent.add(panelActions);

    // Execute Button
    btnExecute = new JButton(msg.getString("Gui.DialogServerMan.Execute"));
    btnExecute.addActionListener(new ExecuteActionListener());
    // Starts disabled because neither checkbox is selected yet.
    btnExecute.setEnabled(false);

    // Close Button
    JButton btnClose = new JButton(msg.getString("Gui.DialogServerMan.Close"));
    btnClose.addActionListener(new CloseActionListener());

    // Button panel
    JPanel btnPanel = new JPanel();
    btnPanel.add(this.btnExecute);
    btnPanel.add(btnClose);

    boxContent.add(btnPanel);

    // pack sizes the dialog to its preferred layout once; with resizing turned off, the size stays
    // fixed even when later text is longer.
    this.pack();
    this.setResizable(false);

  }

  /**
   * Keeps Execute enabled exactly while at least one action is selected.
   */
  protected class CheckBoxChangeListener implements ChangeListener {

    public void stateChanged(ChangeEvent e) {

      btnExecute.setEnabled(chkCompact.isSelected() || chkShutdown.isSelected());

    }

  }

  /**
   * Shutdown is checked first and returns afterwards, so with both boxes selected only the
   * shutdown runs. Each action asks for confirmation first, and declining leaves the dialog open
   * with its selections.
   */
  protected class ExecuteActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {

      if (chkShutdown.isSelected()) {

        // ask, if informed about consequences
        YMessageBoxYesNo ask = new YMessageBoxYesNo(thisDialog,
            msg.getString("Gui.DialogServerMan.Really"),
            msg.getString("Gui.DialogServerMan.Really.Shutdown"));

        if (!ask.userChoseYes()) {
          return;
        }

        // Hidden before the request is sent; a failure is reported in an error box with the
        // exception message, and success produces no message.
        thisDialog.setVisible(false);
        try {
          parentTab.sendShutdownRequestToServer();
        } catch (IOException e1) {
          new YMessageBoxError(thisDialog,
              msg.getString("Gui.DialogServerMan.Error"), e1.getMessage());
        }

        return;

      }

      if (chkCompact.isSelected()) {

        // ask, if informed about consequences
        YMessageBoxYesNo ask = new YMessageBoxYesNo(thisDialog,
            msg.getString("Gui.DialogServerMan.Really"),
            msg.getString("Gui.DialogServerMan.Really.Compact"));

        if (!ask.userChoseYes()) {
          return;
        }

        thisDialog.setVisible(false);
        // The wait cursor is reset in both the success and the failure branch before the message
        // box opens, so it does not stay on while the box waits for the user.
        GuiMain.setWaitCursor();

        try {
          String answer = parentTab.sendCompactionRequestToServer();
          GuiMain.setDefaultCursor();
          // The server's reply text is shown unchanged.
          new YMessageBoxInfo(thisDialog,
              msg.getString("Gui.DialogServerMan.ServerResponse"), answer);
        } catch (IOException e1) {
          GuiMain.setDefaultCursor();
          new YMessageBoxError(thisDialog,
              msg.getString("Gui.DialogServerMan.Error"), e1.getMessage());
        }

        return;

      }

      // Reached only if Execute fires with neither box selected; it just hides the dialog.
      thisDialog.setVisible(false);
    }
  }

  protected class CloseActionListener implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // Only hides the dialog; the instance and its reading history remain for the next showDialog
      // call.
      thisDialog.setVisible(false);
    }

  }

}
