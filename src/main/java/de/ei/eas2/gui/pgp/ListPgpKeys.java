package de.ei.eas2.gui.pgp;

import de.ei.eas2.crypt.pgp.PgpKey;
import de.ei.eas2.gui.y.YTable;

import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Widget that display the key list.
 */
public final class ListPgpKeys {

	private YTable 			ktable = null;
	private JScrollPane 	scrollKeyList = null;
	protected TabPgpKeys	parentTab = null;
	protected int			currentIndex = -1;

	/**
	 * Constructor.
	 */
	public ListPgpKeys(final TabPgpKeys parent) {
		super();
		this.parentTab = parent;
		// The selection listener is wired in here, so every selection change updates the details
		// panel and buttons through parentTab; those must already exist when a row gets selected.
		ktable = new YTable(parent.getKlistModel(), new MyListSelectionListener());
		ktable.setPreferredColumnWidth(0, 200);
		ktable.setPreferredColumnWidth(1, 200);
		ktable.setPreferredColumnWidth(2, 200);
		// Column 3 holds the secret-key flag as a Boolean, so a narrow fixed width suffices.
		ktable.setFixedColumnWidth(3, 50);
		ktable.setToolTipTextFactory(PGPToolTipTextFactory.getInstance());
		scrollKeyList = new JScrollPane(ktable);
	}

	/**
	 * Retrieve the widget that has to be included.
	 */
	public Container getContainer() {
		return this.scrollKeyList;
	}

	/**
	 * Handle selections in the table.
	 */
	protected class MyListSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) { // Ignore if not yet completed.
				return;
			}
			ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			// With no selection this is -1; the details panel then keeps its last values and only
			// the buttons are updated.
			currentIndex = lsm.getMinSelectionIndex();
			PgpKey k = null;
			if (currentIndex >= 0) {
				k = parentTab.getKlistModel().getValueAt(currentIndex);
				parentTab.getKdetails().setValues(k);
			}
			parentTab.getKbuttons().setButtonsEnabled();
		}
	}

	/**
	 * Return index of currently selected row.
	 */
	public int getCurrentIndex() {
		return this.currentIndex;
	}

	/**
	 * Set current index to no selection.
	 */
	public void clearSelection() {
		this.ktable.clearSelection();
		// Reset explicitly so callers see -1 right away, whatever the listener does.
		this.currentIndex = -1;
	}

	/**
	 * Selects the row with the given index.
	 */
	public void setSelection(final int idx) {
		// An index of -1 selects no row, so callers can pass a failed UID lookup straight in.
		this.ktable.changeSelection(idx, 0, false, false);
	}
}
