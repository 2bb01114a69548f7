/*
 * Assembles the mail-server tab from one shared ModelMailSrv plus a list, a buttons panel and a
 * details panel. The list and the buttons are handed this tab so they can reach the others through
 * the getters. Insert, update, delete and refresh each delegate to the model, which talks to the
 * config server. Each then restores the list selection and the details panel, also when the model
 * call throws.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Reiter fuer die Verwaltung der Mail-Server
 */
public final class TabMailSrv {

  private Box                 boxMailSrv      = null;
  private ListMailSrv         mlist           = null;
  private ModelMailSrv        mlistModel      = null;
  private ButtonsMailSrv      mbuttons        = null;
  private DetailsMailSrv      mdetails        = null;

  private static MessageFactory      msg           = new MessageFactory(PropertyReader.getEas2Language());

  public ListMailSrv getMlist() {
    return mlist;
  }

  public ModelMailSrv getMlistModel() {
    return mlistModel;
  }

  public ButtonsMailSrv getMbuttons() {
    return mbuttons;
  }

  public DetailsMailSrv getMdetails() {
    return mdetails;
  }

  /**
   * Konstruktor. Befuellt die Liste ListMailSrv
   */
  public TabMailSrv() {
    // -- Model anlegen
    try {
      // The model loads all servers from the config server here; on any failure the stack trace is
      // printed and the JVM exits with status 1, so a tab is never built without a model.
      mlistModel = new ModelMailSrv();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }

    // -- Buttons anlegen
    mbuttons = new ButtonsMailSrv(this);

    // -- Optionen anlegen
    mdetails = new DetailsMailSrv();

    // -- Liste anlegen
    mlist = new ListMailSrv(this);

    // Liste und Buttons nebeneinander anordnen
    final JSplitPane splitServerList = new JSplitPane();
    splitServerList.setContinuousLayout(true);
    splitServerList.setLeftComponent(mlist.getContainer());
    splitServerList.setRightComponent(mbuttons.getContainer());

    final int width = GuiMain.getMainApp().getWidth();
    // The divider sits at half the main window's width at construction time, e.g. width 1000 gives
    // 500.
    splitServerList.setDividerLocation(width / 2);

    final JPanel panelMailSrvTop = new JPanel(new BorderLayout());
    panelMailSrvTop.setBorder(BorderFactory.createTitledBorder(msg.getString("Gui.TabMailSrv.Title")));
    panelMailSrvTop.add(splitServerList);

    // top area und einstellungen vertikal (über einander) anordnen
    boxMailSrv = Box.createVerticalBox();
    boxMailSrv.add(panelMailSrvTop);
    boxMailSrv.add(mdetails.getContainer());
  }

  /**
   * Einen neuen Mail-Server eintragen
   */
  public void insertNewMailSrv(final MailSrv s) throws IOException, DbObject.LoadObjectException {
    if (s == null) { return; }
    // idx starts as the current selection, so if addMailSrv throws, the finally block reselects
    // the previously selected row.
    int idx = mlist.getCurrentIndex();
    try {
      idx = mlistModel.addMailSrv(s);
    } catch (final DuplicateKeyException duplicateKeyException) {
      // On a duplicate sid the whole list is reloaded from the server before the exception is
      // passed on.
      refreshList();
      throw duplicateKeyException;
    } finally {
      mlist.clearSelection();
      // On success idx is the new server's position after the model re-sorted its array. It is -1
      // when the server answered anything other than "DONE", which then shows the error box below
      // with the model's errMsg.
      mlist.setSelection(idx);
    }
    if (idx < 0) {
      new YMessageBoxError(getContainer(), msg.getString("Gui.TabPartners.DBErr"), mlistModel.getErrMsg());
    }
  }

  /**
   * liesst der Liste neu ein und setzt die selektion auf den zuletzt selektierten eintrag, so er noch vorhanden ist. andernfalls: selektion aufheben
   */
  public void refreshList() throws IOException, DbObject.LoadObjectException {
    // The selected server's id is remembered before the reload, or -1 if nothing is selected or it
    // has no id. indexById then finds its new row after sorting, e.g. id 7 moving to row 2 moves
    // the selection and details along. If it is gone, the details are cleared.
    final long id = getCurrentMailSrv() != null ? getCurrentMailSrv().getId().orElse(Long.valueOf(-1L)).longValue() : Long.valueOf(-1L);
    mlistModel.refreshList();
    final int idx = mlistModel.indexById(id);
    if (idx >= 0) {
      mdetails.setValues(mlistModel.getValueAt(idx));
      mlist.setSelection(idx);
    } else {
      mdetails.setValues(null);
    }
  }

  /**
   * Einen bestimmten Mail-Server aktualisieren
   */
  public void updateCurrentMailSrv(final MailSrv s) throws IOException,SQLException, DbObject.LoadObjectException {
    if (s == null) { return; }
    // The model replaces the row at this list index with the server's current record, or with s
    // itself if that record cannot be fetched.
    final int idx = mlist.getCurrentIndex();
    try {
      mlistModel.setMailSrvAt(idx, s);
    } catch (final OptimisticLockingException oe) {
      throw oe;
    } finally {
      // This runs on failure too: after an optimistic-locking conflict the model has already put
      // the server's latest record into this row when it could fetch it, so the details show that
      // state.
      mdetails.setValues(mlistModel.getValueAt(idx));
      mlist.setSelection(idx);
    }
  }

  /**
   * Einen bestimmten Mail-Server loeschen
   */
  public void deleteCurrentMailSrv() throws IOException, SQLException, DbObject.LoadObjectException {
    int idx = mlist.getCurrentIndex();
    // With nothing selected, deleting is a no-op.
    if (idx < 0) { return; }
    try {
      // On success the model returns the row to select next: the same index, or index - 1 when the
      // last row was removed. Deleting the only row yields -1, which clears the details below.
      idx = mlistModel.deleteMailSrv(idx);
    } catch (final OptimisticLockingException oe) {
      // idx is still the original row here; the model has replaced it with the server's latest
      // record when available.
      mdetails.setValues(mlistModel.getValueAt(idx));
      throw oe;
    } finally {
      if (idx < 0) {
        mdetails.setValues(null);
      }
      mlist.clearSelection();
      mlist.setSelection(idx);
    }
  }

  /**
   * Ermittlung des aktuell selektierten Mail-Servers (ggf. <code>null</code>)
   */
  public MailSrv getCurrentMailSrv() {
    final int idx = mlist.getCurrentIndex();
    // Returns null when no row is selected; sendTestMail and listPop3Mails call getSid on the
    // result, so they need a selected row.
    if (idx < 0) { return null; }
    return mlistModel.getValueAt(idx);
  }

  /**
   * Sendet eine Test-Email ueber den aktuell selektierten Mail-Server
   *
   * @param address email-Adresse
   */
  public void sendTestMail(final String address) throws IOException {
    final MailSrv s = getCurrentMailSrv();
    final boolean ok = mlistModel.sendTestMail(address, s.getSid());
    // The model returns false when the server did not answer "DONE" and keeps that answer as
    // errMsg.
    if (!ok) {
      new YMessageBoxError(getContainer(), msg.getString("Gui.TabPartners.SmtpErr"), mlistModel.getErrMsg());
    }
  }

  /**
   * Ermittlung der Liste POP3-Emails
   */
  public Pop3MailRetriever.Pop3Mail[] listPop3Mails() throws IOException, DbObject.LoadObjectException {
    final MailSrv s = getCurrentMailSrv();
    final Pop3MailRetriever.Pop3Mail[] result = mlistModel.listPop3Mails(s.getSid());
    // null means the server's closing answer was not "DONE"; the error box shows that answer.
    if (result == null) {
      new YMessageBoxError(getContainer(), msg.getString("Gui.TabPartners.Pop3Err"), mlistModel.getErrMsg());
    }
    return result;
  }

  /**
   * Liefert den Container des Reiters
   */
  public Container getContainer() {
    // The vertical box built in the constructor, holding the titled list/buttons split above the
    // details panel.
    return boxMailSrv;
  }
}
