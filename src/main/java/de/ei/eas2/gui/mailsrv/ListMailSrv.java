/*
 * Scrolling table of mail servers that belongs to a TabMailSrv and uses the tab's list model. Each
 * finished selection change records the selected row, shows that server in the tab's details panel
 * and refreshes the tab's button states. currentIndex follows the table selection and is -1 when
 * nothing is selected; the tab can read it through getCurrentIndex.
 */
package de.ei.eas2.gui.mailsrv;

import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.y.YTable;

import java.awt.Container;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class ListMailSrv {
	//-----------------------------------------------------------------------------------------------------------------
	private YTable mtable = null;
	private JScrollPane scrollServerList = null;
	protected TabMailSrv parentTab = null;  
	/**
	 * -1 means no selection; otherwise it is a row index into the tab's list model.
	 */
	protected int currentIndex = -1;
	//-----------------------------------------------------------------------------------------------------------------
	public ListMailSrv(TabMailSrv parentTab) {
		this.parentTab = parentTab;
		mtable = new YTable(parentTab.getMlistModel(), new MyListSelectionListener());
		mtable.setPreferredColumnWidth(0, 200);
		mtable.setPreferredColumnWidth(1, 200);
		mtable.setPreferredColumnWidth(2, 200);
		mtable.setFixedColumnWidth(3, 50);
		mtable.setFixedColumnWidth(4, 50);
		//Tool tip
		mtable.setToolTipTextFactory(MailSrvToolTipTextFactory.getInstance());
		scrollServerList = new JScrollPane(mtable);
	}
	//-----------------------------------------------------------------------------------------------------------------
	public Container getContainer() {
		return scrollServerList;
	}
	//-----------------------------------------------------------------------------------------------------------------
	//ListSelectionListener
	protected class MyListSelectionListener implements ListSelectionListener {
		//-------------------------------------------------------------------------------------------------------------
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events during a drag are skipped, so the details and buttons update
			// once per finished change.
			if (e.getValueIsAdjusting()) return; //do nothing while the selection is still adjusting
			// Find out which indexes are selected.
			ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			// With several rows selected the lowest index wins; an empty selection gives -1.
			currentIndex = lsm.getMinSelectionIndex();
			MailSrv s = null;
			if (currentIndex >= 0) {
				s = parentTab.getMlistModel().getValueAt(currentIndex);
				//Display
				parentTab.getMdetails().setValues(s);
			}		
			// Runs even when the selection becomes empty so the buttons can reflect it, while the
			// details panel keeps the last server it showed.
			parentTab.getMbuttons().setButtonsEnabled();
		}
		//-------------------------------------------------------------------------------------------------------------
	}
	//-----------------------------------------------------------------------------------------------------------------
	public int getCurrentIndex() {
		return currentIndex;
	}
	public void clearSelection() {
		mtable.clearSelection();
		// Reset here as well, so the index is -1 as soon as this call returns.
		currentIndex = -1;
	}
	public void setSelection(int idx) {
		// Selects the row on its own, with toggle and extend both false; currentIndex is not set
		// here and changes only when the selection listener runs.
		mtable.changeSelection(idx, 0, false, false);
		
	}
	//-----------------------------------------------------------------------------------------------------------------
}
