/*
 * Supplies a Swing combo box with partner entries fetched from the config server. The constructor
 * sends a PARTNERS-LIST query, loads each returned record into a Partner, and then calls
 * refreshList. refreshList turns the partners into sorted display strings behind a leading empty
 * entry. Each display string ends with the partner's PID in braces, and getPidFromComboBoxEntry
 * extracts that PID again from a selected entry.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.Helper;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.ConnectionFactory;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.tcpip.IOHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public final class ModelPartnersCombo
  extends AbstractListModel<String>
  implements ComboBoxModel<String> {
  private String[] partnerIds = null;
  private Partner[] partners = null;
  private Object selectedItem;

  public ModelPartnersCombo(Partner p) {
    // Only partners with a nonzero port, a server and a URI are requested. When a partner is
    // given, it is excluded by PID, and its single quotes are escaped before the PID goes into the
    // query.
    String query = "PORTNO != 0 and SERVER is not null and URI is not null";
    if (p != null) {
      query += " and PID != '" + Helper.escapeSingleQuotes(p.getPid()) + "'";
    }
    try (IOHandler ioH = ConnectionFactory.connectToConfigServer()) {
      // Send command to fetch data
      ioH.writeString("PARTNERS-LIST\t" + query);
      // Read number of data sets
      int size = ioH.readInteger();
      this.partners = new Partner[size];
      String record = "";
      for (int i = 0; i < partners.length; i++) {
        record = ioH.readString();
        Partner pp = new Partner();
        pp.loadObject(record);
        this.partners[i] = pp;
      }
      refreshList();
    }
    catch (IOException e) {
      GuiMain.closeGuiIOException();
    }
    catch (DbObject.LoadObjectException e) {
      e.printStackTrace();
      System.exit(1);
    }

  }

  public void refreshList() {
    partnerIds = new String[this.partners.length + 1];
    // The empty first slot lets the user pick no partner. It stays first after sorting because the
    // empty string compares lowest.
    partnerIds[0] = "";
    for (int i = 0; i < this.partners.length; i++) {
      partnerIds[i + 1] = getComboBoxEntryFromPartner(partners[i]);
    }
    Arrays.sort(partnerIds, new MyStringComparator());
    fireContentsChanged(this, 0, 0);
  }

  public static String getPidFromComboBoxEntry(String entry) {
    if (entry != null && !entry.equals("")) {
      // For "A → B  {P1}", splitting on '{' gives "P1}" as the second part, and splitting that on
      // '}' leaves "P1".
      return entry.split("\\{")[1].split("\\}")[0];
    }
    else {
      return "";
    }
  }

  public static String getComboBoxEntryFromPartner(Partner p) {
    if (p != null) {
      return p.getMyid() + " \u2192" + " " + p.getHisid() + "  {"
          + p.getPid() + "}";
    }
    return "";
  }

  public int getSize() {
    return partnerIds.length;
  }

  public void setSelectedItem(Object o) {
    selectedItem = o;
  }

  public Object getSelectedItem() {
    return selectedItem;
  }

  public String getElementAt(int index) {
    return partnerIds[index];
  }

  protected class MyStringComparator
    implements Comparator<String> {
    public int compare(String s1, String s2) {
      // Both strings are lowercased before comparing, so "abc" and "ABC" sort together regardless
      // of case.
      return s1.toLowerCase().compareTo(s2.toLowerCase());
    }
  }
}
