/*
 * Holds the certificate list behind a seven-column table and keeps it in a fixed order. Changes
 * made through setPartnerCerts, add and remove go through refreshPartnerCerts. That method drops
 * global certificates and rebuilds the list from signature-verification certificates followed by
 * decryption certificates. It then recomputes the rows of the primary signature and encryption
 * certificates and fires a full table change. The primary indices are row positions into the
 * current list, so they match the rows only after that rebuild.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.crypt.CertService;
import de.ei.eas2.db.PartnerCert;
import de.ei.eas2.gui.c2r.cert.GuiCertService;
import de.ei.eas2.gui.y.YAbstractTableModel;

import java.awt.Color;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;

/**
 * This class is a table model for a jtable to show the non-global certificates
 * of the current selected partner. The primary signature and encryption
 * certificates are marked in their own columns.
 */
public class PartnerCertsModel extends YAbstractTableModel {
    private static final MessageFactory messageFactory
        = new MessageFactory(PropertyReader.getEas2Language());
    private final String[] columnNames;
    private List<PartnerCert> partnerCerts = new ArrayList<>();
    /**
     * A value of -1 means no primary certificate was found, and the availability checks rely on
     * that.
     */
    private int primarySignatureCertIndex = -1;
    private int primaryEncryptionCertIndex = -1;

    public PartnerCertsModel() {
        // Headers are looked up under keys ending in .1 through .7, one per column.
        columnNames = new String[getColumnCount()];
        for (int i = 0; i < getColumnCount(); i++) {
            columnNames[i] = messageFactory
                .getString("Gui.DetailsPartners.PartnerCerts.Column." + (i + 1));
        }
    }

    public void clear() {
        partnerCerts.clear();
        refreshList();
    }

    public void setPartnerCerts(List<PartnerCert> newPartnerCerts) {
        // The caller's list is only kept until refreshPartnerCerts replaces it with a new sorted
        // ArrayList. Later add and remove calls therefore do not change the caller's list.
        this.partnerCerts = newPartnerCerts;
        refreshPartnerCerts();
    }

    public List<PartnerCert> getPartnerCerts() {
        return Collections.unmodifiableList(partnerCerts);
    }

    public void refreshPartnerCerts() {
        // Rebuilding must come first, because the primary indices are looked up in the sorted
        // list.
        partnerCerts = getSortedPartnerCerts(partnerCerts);
        updatePrimaryCertIndizes();
        refreshList();
    }

    public void add(PartnerCert partnerCert) {
        partnerCerts.add(partnerCert);
        refreshPartnerCerts();
    }

    private List<PartnerCert> getSortedPartnerCerts(
        List<PartnerCert> unsortedPartnerCerts) {
        ArrayList<PartnerCert> sortedPartnerCerts = new ArrayList<>();
        // Global certificates are filtered out here, so they are not rows after a refresh.
        List<PartnerCert> unsortedWithoutGlobal = unsortedPartnerCerts.stream()
            .filter(partnerCert -> !partnerCert.isGlobal())
            .toList();
        // Signature-verification certificates come first and decryption certificates after them.
        // The services decide which certificates belong to each group, and a certificate returned
        // by both calls would appear in both groups.
        sortedPartnerCerts
            .addAll(CertService.getVerifySignaturePartnerCerts(unsortedWithoutGlobal));
        sortedPartnerCerts
            .addAll(GuiCertService.getDecryptionPartnerCerts(unsortedWithoutGlobal));

        return sortedPartnerCerts;
    }

    public void remove(PartnerCert partnerCert) {
        partnerCerts.remove(partnerCert);
        refreshPartnerCerts();
    }

    public boolean isSignCertificateAvailable() {
        return primarySignatureCertIndex >= 0;
    }

    public boolean isEncryptCertificateAvailable() {
        return primaryEncryptionCertIndex >= 0;
    }

    private void refreshList() {
        fireTableChanged(new TableModelEvent(this));
    }

    @Override
    public Color getRowForgroundColor(int index) {
        // The size check guards row indices beyond the list. Returning null leaves the table's
        // default colour.
        if (partnerCerts.size() > index && partnerCerts.get(index).isGlobal()) {
            return Color.GRAY;
        }
        return null;
    }

    @Override
    public int getRowCount() {
        return partnerCerts.size();
    }

    @Override
    public int getColumnCount() {
        return 7;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Column 1 is typed as Timestamp and columns 2 to 6 as Boolean, so a JTable can pick
        // matching renderers; Boolean columns render as check boxes by default.
        Class c;
        switch (columnIndex) {
            case 0:
                c = String.class;
                break;
            case 1:
                c = Timestamp.class;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                c = Boolean.class;
                break;
            default:
                c = String.class;
                break;
        }
        return c;
    }

    @Override
    public Object getValueAt(int index) {
        // Returns the whole certificate of a row rather than a single cell.
        return partnerCerts.get(index);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object value;
        PartnerCert partnerCert = partnerCerts.get(rowIndex);
        switch (columnIndex) {
            case 0:
                value = partnerCert.getKeyAlias();
                break;
            case 1:
                value = partnerCert.getToUseFrom();
                break;
            case 2:
                // This is true only on the row found as the primary signature certificate. With
                // index -1, no row is marked.
                value = rowIndex == primarySignatureCertIndex;
                break;
            case 3:
                value = rowIndex == primaryEncryptionCertIndex;
                break;
            case 4:
                // Column 4 is true for certificates without a private key, while columns 5 and 6
                // are both true for those with one.
                value = !partnerCert.isPrivateKey();
                break;
            case 5:
            case 6:
                value = partnerCert.isPrivateKey();
                break;
            default:
                value = "?";
                break;
        }
        return value;
    }

    private void updatePrimaryCertIndizes() {
        updatePrimarySignatureCertIndex();
        updatePrimaryEncryptionCertIndex();
    }

    private void updatePrimarySignatureCertIndex() {
        // The service picks the certificate from the list, and its row is then found again by key
        // alias.
        primarySignatureCertIndex = GuiCertService.getSignaturePartnerCert(partnerCerts)
            .map(this::indexOfPartnerCert).orElse(-1);
    }

    private void updatePrimaryEncryptionCertIndex() {
        primaryEncryptionCertIndex = CertService.getEncryptionPartnerCert(partnerCerts)
            .map(this::indexOfPartnerCert).orElse(-1);
    }

    private int indexOfPartnerCert(PartnerCert partnerCert) {
        for (int i = 0; i < partnerCerts.size(); i++) {
            // Rows are matched by key alias, so the first row with the same alias wins even if it
            // holds a different object.
            if (partnerCerts.get(i).getKeyAlias().equals(partnerCert.getKeyAlias())) {
                return i;
            }
        }
        return -1;
    }
}
