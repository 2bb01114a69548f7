/*
 * Wraps a YTable over the tab's server table model in a scroll pane and tracks which row is
 * selected. When a selection settles, the listener records the first selected row, loads that
 * server into the tab's detail panel and refreshes the tab's buttons. The tab reads the recorded
 * row through getCurrentIndex and moves the selection with setSelection.
 */
package de.ei.eas2.gui.eas2srv;

import de.ei.eas2.gui.y.YTable;
import de.ei.eas2.object.EAS2Srv;

import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ListEAS2Srv
{
    private YTable srvTable = null;
    private JScrollPane scrollServerList = null;
    protected TabEAS2Srv parentTab = null;
    /**
     * First selected row, or -1 when nothing is selected; it is set by the listener rather than
     * read from the table on demand.
     */
    protected int currentIndex = -1;

    public ListEAS2Srv(TabEAS2Srv parentTab)
    {
        this.parentTab = parentTab;

        // The parent tab must already hold its model here, and its detail panel and buttons before
        // the first selection event, since the listener reaches all three.
        srvTable = new YTable(this.parentTab.getSrvListModel(),
                new MyListSelectionListener());

        srvTable.setPreferredColumnWidth(0, 200);
        srvTable.setPreferredColumnWidth(1, 200);
        srvTable.setPreferredColumnWidth(2, 80);
        srvTable.setPreferredColumnWidth(3, 120);
        srvTable.setPreferredColumnWidth(4, 60);

        srvTable.setToolTipTextFactory(EAS2SrvToolTipTextFactory.getInstance());

        scrollServerList = new JScrollPane(srvTable);
    }

    public Container getContainer()
    {
        return scrollServerList;
    }

    protected class MyListSelectionListener
    implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // Events sent while a selection is still being adjusted are skipped, so the details
            // load once per final selection.
            if (e.getValueIsAdjusting()) return;

            ListSelectionModel lsm = (ListSelectionModel) e.getSource();

            currentIndex = lsm.getMinSelectionIndex();
            EAS2Srv s = null;

            // With an empty selection the index is -1 and the detail panel keeps its last values;
            // only the buttons are refreshed.
            if (currentIndex >= 0)
            {
                s = parentTab.getSrvListModel().getValueAt(currentIndex);
                parentTab.getMdetails().setValues(s);
            }

            parentTab.getSrvButtons().setButtonsEnabled();
        }// valueChanged
    }// MyListSelectionListener

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setSelection(int idx)
    {
        // With toggle and extend both false, changeSelection clears the selection and selects only
        // the given row in column 0.
        srvTable.changeSelection(idx, 0, false, false);
    }
}// ListEAS2Srv
