/*
 * Shows the certificate table inside a scroll pane and tracks which row is selected. Each
 * completed selection change pushes the chosen As2Cert into the tab's details view. It then
 * refreshes button enablement on this tab and on the Ptab. clearSelection and setSelection drive
 * the table from outside, and the listener updates currentIndex in response.
 */
package de.ei.eas2.gui.certs;

import de.ei.eas2.db.As2Cert;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.y.YTable;

import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ListCerts {

    // The cert list
    private YTable ctable = null;
    private JScrollPane scrollCertList = null;

    protected TabCerts parentTab = null;
    /**
     * Set to -1 when nothing is selected. Both the selection listener and clearSelection write it.
     */
    protected int currentIndex = -1;


    public ListCerts(TabCerts parentTab) {
        this.parentTab = parentTab;
        ctable = new YTable(parentTab.getClistModel(), new MyListSelectionListener());
        ctable.setPreferredColumnWidth(0, 75);
        ctable.setPreferredColumnWidth(1, 200);
        ctable.setFixedColumnWidth(2, 50);
        // Columns 3 and 4 get fixed widths only when the model reports more than three columns.
        if(parentTab.getClistModel().getColumnCount() > 3) {
            ctable.setFixedColumnWidth(3, 50);
            ctable.setFixedColumnWidth(4, 50);
        }
        ctable.setToolTipTextFactory(CertsToolTipTextFactory.getInstance());
        scrollCertList = new JScrollPane(ctable);

    }

    public Container getContainer() {
        return(scrollCertList);
    }


    protected class MyListSelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events fired while the selection is still changing are skipped; only
            // the final state is handled.
            if (e.getValueIsAdjusting()) { return; }
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            // getMinSelectionIndex gives -1 for an empty selection. In that case the details view
            // is not touched, but both button panels are still refreshed.
            currentIndex = lsm.getMinSelectionIndex();
            As2Cert c = null;
            if (currentIndex >= 0) {
                c = parentTab.getClistModel().getValueAt(currentIndex);
                parentTab.getCdetails().setValues(c);
            }
            parentTab.getCbuttons().setButtonsEnabled();
            GuiMain.getPtab().getPbuttons().setButtonsEnabled();
        }
    }

    public int getCurrentIndex() {
        return(currentIndex);
    }

    public void clearSelection() {
        ctable.clearSelection();
        // Reset directly, so getCurrentIndex reads -1 immediately after the call.
        currentIndex = -1;
    }

    public void setSelection(int idx) {
        // With both flags false, only row idx (column 0) ends up selected. The selection listener
        // then updates currentIndex and the details view.
        ctable.changeSelection(idx, 0, false, false);
    }

}
