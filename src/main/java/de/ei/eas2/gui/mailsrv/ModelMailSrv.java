package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.ReflectionUtil;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.VersionAware;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.ExceptionDeserializabler;
import de.ei.eas2.gui.ValidityChecker;
import de.ei.eas2.gui.y.YAbstractTableModel;
import de.ei.eas2.tcpip.IOHandler;
import de.ei.eas2.threads.scheduled.Pop3MailRetriever;

import java.awt.Color;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.event.TableModelEvent;

/**
 * Datenhaltung (via Server) der SMTP/POP3-Server-Einstellungen
 */
public class ModelMailSrv extends YAbstractTableModel implements ValidityChecker {

  /**
   * Static, so every instance shares the labels; each refreshList call rebuilds them from the
   * current message keys.
   */
  private static String[]     colNames          = null;

  /**
   * Null until refreshList runs, which the constructor does. Afterwards the array is kept sorted
   * by MailSrv's natural order, and table row indices follow that order.
   */
  private MailSrv[]           mailServers       = null;
  /**
   * Sids of all listed servers, used by exists and checkValidity. refreshList, addMailSrv,
   * deleteMailSrv and deleteAllServers keep it in step with mailServers.
   */
  private HashSet<String>     allSIDs           = new HashSet<>();

  private String              errMsg            = null;
  MessageFactory              msg               = new MessageFactory(PropertyReader.getEas2Language());

  private final ExceptionDeserializabler exceptionDeserializabler  =  new ExceptionDeserializabler();

  /**
   * Holds the last non-DONE answer. It is never cleared on success, so it can still hold an
   * earlier message.
   */
  public String getErrMsg() {
    return errMsg;
  }

  /**
   * Konstruktor. Befuellt die Liste ListMailSrv
   */
  public ModelMailSrv() throws IOException, DbObject.LoadObjectException {
    refreshList();
  }

  /**
   * Liest die MailServer-Definitionen vom Server
   */
  public final void refreshList() throws IOException, DbObject.LoadObjectException {
    // Labels come from the keys Gui.ModelMailSrv.Col.1 to Col.5, one per column.
    colNames = new String[getColumnCount()];
    for (int i = 0; i < getColumnCount(); ++i) {
      colNames[i] = msg.getString("Gui.ModelMailSrv.Col." + (i + 1));
    }

    // mail-server auf dem server explizit ermitteln
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      // The filter 1 = 1 matches every record. The server answers with a count followed by that
      // many records, so the count must be read first to size the array.
      ioH.writeString("MAILSRV-LIST\t1 = 1");
      final int size = ioH.readInteger();
      mailServers = new MailSrv[size];
      String record = "";
      // Cleared before refilling, so sids of servers that are gone on the server do not remain.
      allSIDs.clear();

      for (int i = 0; i < mailServers.length; ++i) {
        record = ioH.readString();
        final MailSrv s = new MailSrv();
        s.loadObject(record);
        mailServers[i] = s;
        allSIDs.add(s.getSid());
      }
      // Sorted only after every record is loaded; addMailSrv and the row indices depend on this
      // order.
      Arrays.sort(this.mailServers);
      // daten-update fuer tabelle initiieren
      fireTableChanged(new TableModelEvent(this));
    }
  }

  /**
   * Ermittlung des Zeilenindexes ueber eine (Modell-unabhaengige) eindeutige Identifikationsnummer
   * @param id eindeutige Identifikationsnummer
   * @return Zeilenindex, <code>-1</code> bei <emph>Nichtauffinden</emph>
   * @see MailSrv#getId()
   */
  public int indexById(final long id) {
    // Linear scan, so it needs no ordering. A server without an id compares as -1, so id -1
    // matches the first such server. An empty list gives -1.
    return IntStream.rangeClosed(0, mailServers.length - 1)
                    .filter(i -> mailServers[i].getId().orElse(-1L).longValue() == id)
                    .findFirst()
                    .orElse(-1);
  }

  /**
   * Mail-Server-Aktualisierung
   *
   * @param sid server-id auf deren Basis die Aktualisierung (aus der Datenbank) vorgenommen wird
   *
   * @return der gefundene (und aktualisierte) Server oder <code>empty</code>
   */
  private Optional<MailSrv> refresh(final String sid) throws IOException, DbObject.LoadObjectException {
    // mail-server auf dem server explizit ermitteln
    try(IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      // Only the first record is read, even when the count is larger.
      ioH.writeString(String.format("MAILSRV-LIST\tsid = '%s'", Helper.escapeSingleQuotes(sid)));
      final int size = ioH.readInteger();
      if (size < 1) {
        return Optional.empty();
      } else {
        final String record = ioH.readString();
        final MailSrv s = new MailSrv();
        s.loadObject(record);
        return Optional.of(s);
      }
    }
  }

  @Override
  public int getColumnCount() {
    // Columns are sid, host, user and two flags taken from bits of getType.
    return 5;
  }

  @Override
  public int getRowCount() {
    return mailServers.length;
  }

  @Override
  public String getColumnName(final int columnIndex) {
    return colNames[columnIndex];
  }

  @Override
  public Class<?> getColumnClass(final int columnIndex) {
    // Columns 3 and 4 report Boolean, so the table shows them as check boxes.
    if (columnIndex > 2) {
      return Boolean.class;
    }
    return String.class;
  }

  /**
   * Ermittelt den Wert des Models an der durch die Spalten und Zeilenindizes <emph>adressierte</emph> Zelle
   * @param rowIndex Zeilenindex
   * @param columnIndex Spaltenindex
   * @return der Wert an der angeforderten Zelle
   */
  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex) {
    final MailSrv s = mailServers[rowIndex];
    Object value = null;
    switch (columnIndex) {
      case 0 :
        value = s.getSid();
        break;
      case 1 :
        value = s.getHost();
        break;
      case 2 :
        value = s.getUser();
        break;
      case 3 :
        // Column 3 shows bit 0x01 and column 4 shows bit 0x02; type 3 sets both.
        value = (s.getType() & MailSrv.TYPE_SMTP) == MailSrv.TYPE_SMTP;
        break;
      case 4 :
        value = (s.getType() & MailSrv.TYPE_POP3) == MailSrv.TYPE_POP3;
        break;
      default :
        value = "?";
    }
    return value;
  }

  /**
   * @see YAbstractTableModel#getValueAt(int)
   */
  @Override
  public MailSrv getValueAt(final int index) {
    return mailServers[index];
  }

  /**
   * @see YAbstractTableModel#getRowForgroundColor(int)
   */
  @Override
  public Color getRowForgroundColor(final int index) {
    return null;
  }

  /**
   * Hinzufuegen eines neuen Mailservers
   */
  public int addMailSrv(final MailSrv s) throws IOException, DbObject.LoadObjectException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      final String user = PropertyReader.getEas2GuiClientName();
      ioH.writeString("MAILSRV-ADD\t" + user + "\t" + s.dumpObject());
      final String answer = ioH.readString();
      // A duplicate key is rethrown as DuplicateKeyException. Any other non-DONE answer goes to
      // errMsg and returns -1.
      if (exceptionDeserializabler.isExceptionOfType(answer, DuplicateKeyException.class)) {
        exceptionDeserializabler.throwExceptionIfMatch(answer, DuplicateKeyException.class);
      }
      if (!answer.equals("DONE")) {
        errMsg = answer;
        return -1;
      }
      // kuenstliche Version muss auf 1 gesetzt werden
      ReflectionUtil.setRequiredFieldValue(s, VersionAware.VERSION_FIELD_FILTER, Long.valueOf(1));

      // hinzufuegen der sid zur liste aller MailSrv-sids
      allSIDs.add(s.getSid());

      // The array grows by one and is sorted again. With 3 servers, a 4-element array is sorted.
      final MailSrv[] sa = new MailSrv[mailServers.length + 1];
      System.arraycopy(mailServers, 0, sa, 0, mailServers.length); // alte liste kopieren
      sa[mailServers.length] = s; // neuen mailserver hinzufuegen
      Arrays.sort(sa);
      mailServers = sa;

      fireTableChanged(new TableModelEvent(this)); // daten-update fuer tabelle initiieren

      // nach dem sortieren findet sich der gesuchte Mailserver an anderer Stelle...
      for (int i = 0; i < mailServers.length; ++i) {
        // The match is by sort order, not identity; the first element that compares equal to s is
        // returned.
        if (mailServers[i].compareTo(s) == 0) {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Aktualisiert einen Mailserver-Eintrag
   *
   * @param index des zu aktualisierenden Eintrages
   * @param s     der neue MailSrv
   */
  public void setMailSrvAt(final int index, final MailSrv s) throws IOException, SQLException, DbObject.LoadObjectException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      final String user = PropertyReader.getEas2GuiClientName();
      ioH.writeString("MAILSRV-MOD\t" + user + "\t" + s.dumpObject());
      final String answer = ioH.readString();
      if (!answer.equals("DONE")) {
        errMsg = answer; // fuer anderweitige Fehlerbehandlung
        // On a lock conflict, the row is replaced by the server's current record before the
        // exception is rethrown. This lets the caller redisplay fresh data.
        if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class)) {
          // holen des aktuellen mail-servers vom server
          final Optional<MailSrv> latest = refresh(s.getSid());
          latest.ifPresent(mailSrv -> mailServers[index] = mailSrv);
          exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
        }
        // Reached for any other error, and also if the answer turns out not to throw.
        throw new SQLException(errMsg);
      }
      // aktuellen Stand vom server holen, sonst den uebergebenen verwenden
      final Optional<MailSrv> refreshed = refresh(s.getSid());
      if (refreshed.isPresent()) {
        mailServers[index] = refreshed.get();
      } else {
        mailServers[index] = s;
      }

      // The row is replaced in place without sorting again.
      fireTableChanged(new TableModelEvent(this)); // daten-update fuer tabelle initiieren
    }
  }

  /**
   * Loescht einen Mailserver
   *
   * @param index des zu loeschenden Eintrages
   * @return index des zu selektierenden Folgeelementes
   */
  public int deleteMailSrv(final int index) throws IOException, SQLException, DbObject.LoadObjectException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      final String user = PropertyReader.getEas2GuiClientName();
      final String sid = mailServers[index].getSid();

      // The version goes along with the delete, so the server can reject it with an
      // optimistic-locking answer if the record changed.
      ioH.writeString("MAILSRV-DEL\t" + user + "\t" + sid + "\t" + mailServers[index].getVersion());
      final String answer = ioH.readString();
      if (!answer.equals("DONE")) {
        if (exceptionDeserializabler.isExceptionOfType(answer, OptimisticLockingException.class)) {
          // holen des aktuellen mail-servers vom server
          refresh(sid).ifPresent(mailsSrv -> mailServers[index] = mailsSrv);
          exceptionDeserializabler.throwExceptionIfMatch(answer, OptimisticLockingException.class);
        }
        throw new SQLException(answer);
      }
      // sid auch aus der liste aller MailSrv-sids loeschen
      allSIDs.remove(sid);

      // element in liste loeschen
      final MailSrv[] sa = new MailSrv[mailServers.length - 1];
      // Copies the elements before and after index. For length 5 and index 2, elements 0 and 1
      // stay, and elements 3 and 4 move to 2 and 3.
      System.arraycopy(mailServers, 0, sa, 0, index); // alte liste kopieren
      System.arraycopy(mailServers, index + 1, sa, index, mailServers.length - index - 1);
      mailServers = sa;

      fireTableChanged(new TableModelEvent(this)); // daten-update fuer tabelle initiieren
      // Returns the row that now takes the deleted place. If the last row was deleted, the
      // previous row is returned, which is -1 when no rows remain.
      if (index < mailServers.length) {
        return index;
      }
      return index - 1;
    }
  }

  /**
   * Loescht alle Mailserver
   */
  public void deleteAllServers() throws IOException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      ioH.writeString("MAILSRV-TRUNCATE");
      final String answer = ioH.readString();
      if (!answer.equals("DONE")) {
        throw new IOException(answer);
      }
      // Local state is only cleared after the server confirms.
      allSIDs.clear();
      mailServers = new MailSrv[0];
      fireTableChanged(new TableModelEvent(this)); // daten-update fuer tabelle initiieren
    }
  }

  /**
   * Sendet eine Test-email an die per <code>address</code> bestimme email-Adresse
   *
   * @param address email-Adresse
   * @param sid     sid des MailSrv fuer den Test
   */
  public boolean sendTestMail(final String address, final String sid) throws IOException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      ioH.writeString("MAILSRV-SMTP_TEST\t" + address + "\t" + sid);
      final String answer = ioH.readString();
      if (!answer.equals("DONE")) {
        errMsg = answer;
        return false;
      }
      return true;
    }
  }

  /**
   * Liste der emails auf dem POP3-Server
   *
   * @param sid sid des MailSrv
   * @return unsorted <code>Pop3Mail[]</code>, <code>null</code> im Fehlerfall
   */
  public Pop3MailRetriever.Pop3Mail[] listPop3Mails(final String sid) throws IOException, DbObject.LoadObjectException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      ioH.writeString("MAILSRV-POP3_TEST\t" + sid);
      // All size records come before the status line and must be read first, even when the status
      // is an error.
      int size = ioH.readInteger();
      Pop3MailRetriever.Pop3Mail[] mails = new Pop3MailRetriever.Pop3Mail[size];
      for(int i=0;i<size;i++) {
        String record = ioH.readString();
        Pop3MailRetriever.Pop3Mail m = new Pop3MailRetriever.Pop3Mail();
        m.loadObject(record);
        mails[i] = m;
      }
      String answer = ioH.readString();
      if (!answer.equals("DONE")) {
        errMsg = answer;
        return null;
      }
      return mails;
    }
  }

  /**
   * Ermittlung des Protokolls fuer einen bestimmten Mailsrv
   *
   * @param sid mailsrv-sid
   */
  public String getAuditLogForMailSrv(String sid) throws IOException {
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      ioH.writeString("MAILSRV-AUDITLOG\t" + sid);
      final String answer = ioH.readString();
      // Line breaks and tabs arrive as <br> and <tab>, so the whole log fits into one string.
      return answer.replace("<br>", "\n").replace("<tab>", "\t");
    }
  }

  /**
   * Ermittlung des MailSrv zur angegebenen sid
   */
  public MailSrv getMailSrv(String sid) {
    for (int i = 0; i < mailServers.length; ++i) {
      if (mailServers[i].getSid().equals(sid)) {
        return mailServers[i];
      }
    }
    return null;
  }

  /**
   * Update auf Basis des uebergebenen Mailsrv-Objektes
   */
  public void updMailSrv(MailSrv s) throws IOException, SQLException, DbObject.LoadObjectException {
    setMailSrvAt(getMailSrvIdx(s.getSid()), s);
  }

  /**
   * Ermittlung des Indexes des MailSrv zur angegebenen sid
   */
  private int getMailSrvIdx(String sid) {
    for (int i = 0; i < mailServers.length; ++i) {
      if (mailServers[i].getSid().equals(sid)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Abfragen aller Smtp- bzw. Pop3-MailServer
   *
   * @param type Typ-Bitmaske der MailServer
   */
  public ArrayList<String> getMailSrvIds(final int type) {
    final ArrayList<String> al = new ArrayList<>();
    for (int i = 0; i < mailServers.length; ++i) {
      // All bits of type must be set. Type 0x01 also matches servers of type 0x03, and type 0
      // matches every server.
      if ((mailServers[i].getType() & type) == type) {
        al.add(mailServers[i].getSid());
      }
    }
    return al;
  }

  public boolean exists(final String sid) {
    return allSIDs.contains(sid);
  }

  @Override
  public boolean checkValidity(final Object source, String valueToCheck) {
    // Leerzeichen am Anfang oder Ende machen uns Probleme.
    // Deshalb, trimmen!
    valueToCheck = valueToCheck.trim();
    if (exists(valueToCheck)) {
      return false;
    }
    if (valueToCheck.equalsIgnoreCase("null")) {
      return false;
    }
    return true;
  }
}
