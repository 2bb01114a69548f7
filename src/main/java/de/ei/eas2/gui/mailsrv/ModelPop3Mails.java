/*
 * Shows a fixed array of POP3 mails, handed in by the caller, as a read-only table with three
 * string columns: subject, sender and time. The constructor sorts the array once and builds the
 * column headers from localized message keys. After that, every cell lookup reads straight from
 * the stored array.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.gui.y.YAbstractTableModel;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

/**
 * Tabellenmodell fuer die Emails eines POP3-Servers
 */
public class ModelPop3Mails extends YAbstractTableModel {

  /**
   * Static, so all instances share it, and each constructor call overwrites the headers.
   */
  private static String[]     colNames    = null;
  MessageFactory              msg         = new MessageFactory(PropertyReader.getEas2Language());

  private Pop3MailRetriever.Pop3Mail[] mails = null;

  /**
   * CTOR
   */
  public ModelPop3Mails(Pop3MailRetriever.Pop3Mail[] mails) throws IOException, DbObject.LoadObjectException {
    this.mails = mails;
    // Only the reference is stored, so this sorts the caller's array itself, by the mails' natural
    // ordering; a null array fails here with a NullPointerException.
    Arrays.sort(this.mails);

    colNames = new String[getColumnCount()];
    for (int i = 0; i < getColumnCount(); ++i) {
      // The header keys are numbered from 1, so column 0 reads "Gui.ModelPop3Mails.Col.1".
      colNames[i] = msg.getString("Gui.ModelPop3Mails.Col." + (i + 1));
    }
  }

  @Override
  public int getColumnCount() {
    return 3;
  }

  @Override
  public int getRowCount() {
    return mails.length;
  }

  @Override
  public String getColumnName(int columnIndex) {
    return colNames[columnIndex];
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    Class c = null;
    switch (columnIndex) {
      case 0 :
      case 1 :
      case 2 :
        c = String.class;
        break;
    }
    // Any column index outside 0 to 2 gets a null class.
    return c;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    Object value = null;
    switch (columnIndex) {
      case 0 :
        value = mails[rowIndex].getSubject();
        break;
      case 1 :
        value = mails[rowIndex].getFrom();
        break;
      case 2 :
        value = mails[rowIndex].getWhen();
        break;
      default :
        value = "?";
    }
    return value;
  }

  /**
   * @see de.ei.eas2.gui.y.YAbstractTableModel#getValueAt(int)
   */
  @Override
  public Object getValueAt(int index) {
    return null;
  }

  /**
   * Ermittelt die Vordergrundfarbe einer Zeile (hier immer <code>null</code>)
   */
  @Override
  public Color getRowForgroundColor(int index) {
    return null;
  }
}
