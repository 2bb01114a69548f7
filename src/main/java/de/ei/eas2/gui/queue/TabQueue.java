package de.ei.eas2.gui.queue;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.GuiMain;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Queue tab: a list of transactions with buttons on the right and details below. Without the
 * connect version, the list sits in inner tab 0 and tabs 1 to 3 filter by my id, his id, or both.
 */
public final class TabQueue {
    // members

    // the top level container
    private Box boxQueue = null;

    // the list
    protected ListQueue qlist = null;

    // the list model
    private ModelQueue qlistModel = null;

    // the buttons
    private ButtonsQueue qbuttons = null;

    // the details
    private DetailsQueue qdetails = null;

    // the inner tabs
    protected JTabbedPane innertabs = null;

    protected int savedInnerTabIndex; // saved inner tab index (for search)

    protected int savedSelectedListIndex; // saved selected list index (for search)

    // the top level panel
    private JPanel panelQueueTop = null;

    private static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

    /**
     * Gets the list.
     *
     * @return the list
     */
    public ListQueue getQlist() {
        return qlist;
    }

    /**
     * Gets the list model.
     *
     * @return the list model
     */
    public ModelQueue getQlistModel() {
        return qlistModel;
    }

    /**
     * Gets the buttons.
     *
     * @return the buttons
     */
    public ButtonsQueue getQbuttons() {
        return qbuttons;
    }

    /**
     * Gets the details.
     *
     * @return the details
     */
    public DetailsQueue getQdetails() {
        return qdetails;
    }

    /**
     * Creates the tab.
     */
    public TabQueue() {
        try {
            qlistModel = new ModelQueue();
        } catch (IOException e) {
            e.printStackTrace();
            // A model that cannot load ends the whole program here, because every later step needs
            // qlistModel.
            System.exit(1);
        }

        qbuttons = new ButtonsQueue(this);
        qdetails = new DetailsQueue();
        qlist = new ListQueue(this);

        // create the inner tabs if not the connect version
        if (!GuiMain.getSrvCss().isConnectVersion()) {
            innertabs = new JTabbedPane();
            innertabs.addTab(msg.getString("Gui.TabQueue.InnerTabs.0"), qlist.getContainer());
            // Tabs 1 to 3 start empty and are filled by setInnerTabs. The listener and
            // setInnerTabs index them as 1 = my id, 2 = his id, 3 = both.
            innertabs.addTab("", null);
            innertabs.addTab("", null);
            innertabs.addTab("", null);
            // This is called before the change listener is added, so disabling the tabs here
            // cannot trigger a refresh.
            setInnerTabs((Transaction) null);
            innertabs.addChangeListener(new MyInnerTabsChangeListener());
        }

        // the split panel
        JSplitPane splitQueueList = new JSplitPane();
        splitQueueList.setContinuousLayout(true);

        // left part: list panel
        if (GuiMain.getSrvCss().isConnectVersion()) {
            splitQueueList.setLeftComponent(qlist.getContainer());
        } else {
            splitQueueList.setLeftComponent(innertabs);
        }

        // right part: buttons panels
        splitQueueList.setRightComponent(qbuttons.getContainer());

        // divide it 50%
        int width = GuiMain.getMainApp().getWidth();
        // Uses the main window width at construction time. If the window has no size yet, the
        // width is 0 and so is the divider.
        splitQueueList.setDividerLocation(width / 2);

        // top part: list component
        panelQueueTop = new JPanel(new BorderLayout());
        panelQueueTop.add(splitQueueList);
        // The title needs qlistModel and panelQueueTop, so it must come after both exist.
        setBorderTitle();

        // outer whole part: top + bottom
        boxQueue = Box.createVerticalBox();
        boxQueue.add(panelQueueTop);
        boxQueue.add(qdetails.getContainer());
    }

    /**
     * Sets the border title for the table.
     */
    public void setBorderTitle() {
        String title = msg.getString("Gui.TabQueue.Title");
        title = title + " [" + qlistModel.getSize() + "]";
        if (panelQueueTop != null)
            panelQueueTop.setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Refresh with new data.
     *
     * @param date          the new date to search for. If null, the previous date
     *                      selected by the user is used.
     * @param errOrOpenOnly if true, only the transactions with ERROR status, or the
     *                      opened transactions will be showed. If false, all transactions
     *                      will be shown. If null, the previous choice by the user is used.
     * @param refreshAll    if true, the entire list will be refreshed and shown. If
     *                      false, only the visible range of the list is passed to the
     *                      model for a partial refresh.
     * @throws IOException                in case of I/O errors
     * @throws LoadObjectException        in case of locally stored error data missing
     */
    public void refreshList(String date, Boolean errOrOpenOnly, boolean refreshAll) throws IOException, DbObject.LoadObjectException {
        if (date != null) qlistModel.setSelectedDate(date);
        if (errOrOpenOnly != null) qlistModel.setSelectedErrOrOpenOnly(errOrOpenOnly);
        if (refreshAll)
            qlistModel.setPartialSelect(false);
        else {
            qlistModel.setFirstVisibleIndex(qlist.getFirstVisibleIndex());
            qlistModel.setLastVisibleIndex(qlist.getLastVisibleIndex());
            qlistModel.setPartialSelect(true);
        }
        // Lets the next refresh that brings no count clear the selection once again.
        selectionInListCleared = false;
        // The callback may run later. It gets null when nothing is added and the count of new rows
        // otherwise.
        qlistModel.refreshList(count -> asyncListRefresh(count));
    }


    /**
     * Refresh the dates in the top right combo box
     *
     * @throws IOException in case of I/O errors
     */
    public void refreshDates() throws IOException {
        qlistModel.refreshDates();
    }

    /**
     * Refresh with new data and my and his ID (full select, no partial select)
     *
     * @param myid  myid to search for.
     * @param hisid hisid to search for.
     * @throws IOException         in case of I/O errors
     * @throws LoadObjectException in case of locally stored error data missing
     */
    public void refreshList(String myid, String hisid) throws IOException, DbObject.LoadObjectException {
        qlistModel.setSelectedMyid(myid);
        qlistModel.setSelectedHisid(hisid);
        qlistModel.setPartialSelect(false);
        selectionInListCleared = false;
        qlistModel.refreshList(count -> asyncListRefresh(count));
    }

    private boolean selectionInListCleared = false;

    /**
     * Keeps the same transaction selected when rows are added above it. For example, with index 4
     * selected and 3 new rows, the selection moves to 7. With no count, the selection is cleared
     * only once per refresh.
     */
    private void asyncListRefresh(Integer newCount) {
        if (qlist == null) return;
        setBorderTitle();
        if (newCount != null) {
            int newSelectionIndex = qlist.getCurrentIndex() + newCount.intValue();
            qlist.clearSelection();
            qlist.setSelection(newSelectionIndex);
        } else if (!selectionInListCleared) {
            qlist.clearSelection();
            selectionInListCleared = true;
        }
    }

    public void clearSearch() {
        qlistModel.clearSearch();
    }

    public void setInnerTabs(Transaction t) {
        // While the search dialog is open, the tab titles stay as the search set them.
        if (qbuttons.searchDialog != null) return;
        if (t != null) {
            // Index 1 must hold my id and index 2 his id, because the listener reads the titles
            // from those positions.
            innertabs.setTitleAt(1, t.denullify(t.getMyid()));
            innertabs.setEnabledAt(1, true);
            innertabs.setTitleAt(2, t.denullify(t.getHisid()));
            innertabs.setEnabledAt(2, true);
            innertabs.setTitleAt(3, msg.getString("Gui.TabQueue.InnerTabs.3"));
            innertabs.setEnabledAt(3, true);
        } else {
            innertabs.setTitleAt(1, "");
            innertabs.setEnabledAt(1, false);
            innertabs.setTitleAt(2, "");
            innertabs.setEnabledAt(2, false);
            innertabs.setTitleAt(3, "");
            innertabs.setEnabledAt(3, false);
        }
    }

    /**
     * Unlike the Transaction overload, this one ignores the search dialog and writes null ids as
     * given.
     */
    public void setInnerTabs(String myId, String hisId) {
        innertabs.setTitleAt(1, myId);
        innertabs.setEnabledAt(1, true);
        innertabs.setTitleAt(2, hisId);
        innertabs.setEnabledAt(2, true);
        innertabs.setTitleAt(3, msg.getString("Gui.TabQueue.InnerTabs.3"));
        innertabs.setEnabledAt(3, true);

    }
    /**
     * Refresh the current transaction only. The current (de)selection in the list
     * is untouched.
     *
     * @throws IOException         in case of I/O errors
     * @throws LoadObjectException in case of locally stored error data missing
     */
    public void refreshCurrentTransaction() throws IOException, DbObject.LoadObjectException {
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return; // nothing selected
        qlistModel.refreshEntry(idx); // will also update the details
    }

    /**
     * Release the current transaction. The details are updated afterwards, the
     * current (de)selection in the list is untouched.
     *
     * @param reparse reparse message before sending?
     * @throws IOException                in case of I/O errors
     * @throws OptimisticLockingException in case the data has been changed since
     *                                    they were read out from the database
     */
    public void releaseCurrentTransaction(boolean reparse) throws IOException {
        // get the current selection
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return; // nothing selected

        // do the release
        try {
            qlistModel.releaseTransactionAt(idx, reparse);
        } catch (OptimisticLockingException oe) {
            // Rethrown as is. The finally block still refreshes the details from the synced
            // element, so they show the current database state.
            throw oe; // will be caught by the caller
        } finally {
            // update the details
            qdetails.setValues((Transaction) qlistModel.getSyncedElementAt(idx));
        }
    }

    /**
     * Release the MDN for the current transaction. The details are updated
     * afterwards, the current (de)selection in the list is untouched.
     *
     * @throws IOException in case of I/O errors
     * @throws OptimisticLockingException in case the data has been changed since
     *                                    they were read out from the database
     */
    public void releaseMdnForCurrentTransaction() throws IOException {
        // get the current selection
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return; // nothing selected

        // do the release
        try {
            qlistModel.releaseMdnForTransactionAt(idx);
        } catch (OptimisticLockingException oe) {
            throw oe; // will be caught by the caller
        } finally {
            // update the details
            qdetails.setValues((Transaction) qlistModel.getSyncedElementAt(idx));
        }
    }

    /**
     * Stop the current transaction. The details are updated afterwards, the
     * current (de)selection in the list is untouched.
     *
     * @param force force the stop?
     * @return the count returned by the model or -1 if nothing is selected.
     * @throws IOException                in case of I/O errors
     * @throws OptimisticLockingException in case the data has been changed since
     *                                    they were read out from the database
     * @throws LoadObjectException        in case of locally stored error data missing
     */
    public int stopCurrentTransaction(boolean force) throws IOException, DbObject.LoadObjectException {
        // get the current selection
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return -1; // nothing selected

        // do the stop
        try {
            // The details are updated in finally even after a successful return.
            return qlistModel.stopTransactionAt(idx, force);
        } catch (OptimisticLockingException oe) {
            throw oe; // will be caught by the caller
        } finally {
            // update the details
            qdetails.setValues((Transaction) qlistModel.getSyncedElementAt(idx));
        }
    }

    /**
     * Returns true if the current selection in the list is a releasable transaction.
     *
     * @return true if releasable, false otherwise
     */
    public boolean isCurrentTransactionReleasable() {
        if (qlist == null) return false;
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return false;
        return qlistModel.isTransactionReleasableAt(idx);
    }

    /**
     * Returns true if the current selection in the list is a retryable transaction.
     *
     * @return true if retryable, false otherwise
     */
    public boolean isCurrentTransactionRetryable() {
        if (qlist == null) return false;
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return false;
        return qlistModel.isTransactionRetryableAt(idx);
    }

    /**
     * Returns true if the current selection in the list is a reparsable transaction.
     *
     * @return true if reparsable, false otherwise
     */
    public boolean isCurrentTransactionReparsable() {
        if (qlist == null) return false;
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return false;
        return qlistModel.isTransactionReparsableAt(idx);
    }

    /**
     * Returns true if the current selection in the list is a stoppable transaction.
     *
     * @return true if stoppable, false otherwise
     */
    public boolean isCurrentTransactionStoppable() {
        if (qlist == null) return false;
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return false;
        return qlistModel.isTransactionStoppableAt(idx);
    }

    /**
     * Returns true if the MDN of the current selection in the list is releasable.
     *
     * @return true if releasable, false otherwise
     */
    public boolean isMdnForCurrentTransactionReleasable() {
        if (qlist == null) return false;
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return false;
        return qlistModel.isMdnForTransactionReleasableAt(idx);
    }

    /**
     * Returns null when there is no list or no selection.
     */
    public ModelQueue.DownloadOption getDownloadOptionForTransaction() {
        if (qlist == null) return null;
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return null;
        return qlistModel.getDownloadOptionForTransaction(idx);
    }

    public void downloadForCurrentTransaction(ModelQueue.DownloadOption dOpt, Path f) throws IOException {
        if (qlist == null) return;
        int idx = qlist.getCurrentIndex();
        if (idx < 0) return;
        // A null path, for example from a cancelled chooser, does nothing.
        if (f != null)
            qlistModel.downloadForCurrentTransaction(idx, dOpt, f);
    }

    /**
     * Gets the tab container.
     *
     * @return the container
     */
    public Container getContainer() {
        return boxQueue;
    }

    /**
     * When the inner tab changes ...
     */
    public class MyInnerTabsChangeListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            int index = innertabs.getSelectedIndex();
            String myid = null;
            String hisid = null;
            // Tab 0 passes both ids as null. Tab 3 passes both ids.
            if (index == 1 || index == 3) myid = innertabs.getTitleAt(1);
            if (index == 2 || index == 3) hisid = innertabs.getTitleAt(2);
            try {
                // change the transactions to show in list
                GuiMain.setWaitCursor();
                // If an exception is thrown, setDefaultCursor is skipped.
                refreshList(myid, hisid);

                // called to set inner tabs if tab changes
                setInnerTabs(innertabs.getTitleAt(1), innertabs.getTitleAt(2));
                GuiMain.setDefaultCursor();
            } catch (IOException e1) {
                GuiMain.closeGuiIOException();
            } catch (DbObject.LoadObjectException e1) {
                e1.printStackTrace();
                // A missing locally stored error entry ends the program.
                System.exit(1);
            }
        }
    }

    /**
     * These values are used by restorePreviousIndexes. The inner tabs must exist, so this is not
     * for the connect version.
     */
    public void saveCurrentIndexes() {
        savedInnerTabIndex = innertabs.getSelectedIndex();
        savedSelectedListIndex = qlist.getCurrentIndex();
    }

    public void restorePreviousIndexes() {
        // The list index is restored first. Setting the tab afterwards fires the listener, which
        // refreshes the list again.
        qlist.setSelection(savedSelectedListIndex);
        innertabs.setSelectedIndex(savedInnerTabIndex);
    }
}
