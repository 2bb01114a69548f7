package de.ei.eas2.gui.queue;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.y.UTF8;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is the container class of the transactions list of the Queue tab.
 */

final public class ListQueue {

	// Reference to the central list containing the transactions.

	protected JList<Transaction> qlist = null;

	// The scroll pane that contains the transaction list.

	private JScrollPane scrollQueueList = null;

	// Holds a reference to the parent Queue tab.

	protected TabQueue parentTab = null;

	// The current index is the location that is currently selected.

	protected int currentIndex = -1;

	/**
	 * Declared but never read in this class.
	 */
	protected String searchString = null;

	private static final boolean multiProviderModeEnabled = InterfaceLogic.isGuiMultiProviderMode();

	/**
	 * Constructor. It stores the reference to the parent tab and constructs
	 * the JList plus the JScrollPane.
	 * 
	 * @param parentTab
	 *            reference to the parent (Queue) tab.
	 */
	
	public ListQueue(TabQueue parentTab) {
		this.parentTab = parentTab;
		// The list shares TabQueue's model, so rows appear as the loader adds them.
		qlist = new JList<Transaction>(parentTab.getQlistModel());
		scrollQueueList = new JScrollPane(qlist);

		qlist.addListSelectionListener(new MySelectionListener());
		qlist.setCellRenderer(new MyListCellRenderer());
	}

	/**
	 * Returns the scroll pane of the list of transactions.
	 * 
	 * @return the scroll pane of the JList.
	 */
	
	public Container getContainer() {
		return scrollQueueList;
	}

	/**
	 * Returns the currently selected index in the JList.
	 * 
	 * @return the index in the JList which currently is selected.
	 */

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public int getFirstVisibleIndex() {
		return qlist.getFirstVisibleIndex();
	}

	public int getLastVisibleIndex() {
		return qlist.getLastVisibleIndex();
	}

	public void clearSelection() {
		qlist.clearSelection();
		currentIndex = -1;
	}

	public void setSelection(int i) {
		qlist.setSelectedIndex(i);
		qlist.ensureIndexIsVisible(i);
	}

	protected class MySelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events during a drag are skipped, so the details are updated only once
			// the selection is final.
			if (e.getValueIsAdjusting())
				return;
			// -1 when nothing is selected; then t stays null and details are cleared with null.
			currentIndex = qlist.getSelectedIndex();
			Transaction t = null;
			if (currentIndex >= 0)
				t = (Transaction) (parentTab.getQlistModel()
						.getSyncedElementAt(currentIndex));
			parentTab.getQdetails().setValues(t);
			parentTab.getQbuttons().setButtonsEnabled();
			GuiMain.getPtab().getPbuttons().setButtonsEnabled();
			// Inner tabs are used only in client/server mode, not in the Connect version.
			if ( ! GuiMain.getSrvCss().isConnectVersion() )
				parentTab.setInnerTabs(t);
		}
	}

	protected class MyListCellRenderer implements ListCellRenderer<Object> {
		protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

		public Component getListCellRendererComponent(JList<?> list,
				Object value, int index, boolean isSelected, boolean cellHasFocus) {
			JLabel renderer = (JLabel) defaultRenderer
					.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);

			Transaction t = (Transaction) value;
			// Errored and finished rows are ORANGE unless status is 0, 10 or 4, in which case they
			// are RED. Unfinished rows are MAGENTA whatever their error value, because the check
			// below overrides the colour. Selected rows keep the selection colours.
			if (t.getError() != 0) {
				if (t.getDone() != 0) {
					if (t.getStatus() != Transaction.ST_NEW &&
						t.getStatus() != Transaction.ST_NEW_INF &&
						t.getStatus() != Transaction.ST_RLSD) {
						if (!isSelected)
							renderer.setForeground(Color.ORANGE);
					} else if (!isSelected)
							renderer.setForeground(Color.RED);
				}
			}

			if (t.getDone() == 0)
				if (!isSelected)
					renderer.setForeground(Color.MAGENTA);

			renderer.setText(makeListCellText(t));

			// Odd rows get the alternate background; even rows keep the default renderer's
			// background.
			if (index % 2 == 1)
				if (!isSelected)
					renderer.setBackground(PropertyReader.getAlternateRowsColor());

			return renderer;
		}
	}

	protected String makeListCellText(Transaction t) {
		
		// Different text output for list contents depending on whether we are running
		// in client/server mode or in AS2Connect mode
		
		if ( GuiMain.getSrvCss().isConnectVersion() ) {
			if (t.getDir().equals("S")) {
				// substring(0, 19) assumes the created value prints at least 19 chars, e.g.
				// "2020-01-02 03:04:05". The client/server form below uses (5, 19), which drops
				// the year.
				return t.getId() + ": " + '[' + t.getDir() + "] "
						+ t.getCreated().toString().substring(0, 19) 
						+ " ["
						+ t.denullify(t.getHisid()) 
						+ (multiProviderModeEnabled ? ( " (via " + t.getPid() + ")]") : "]" )
						+ createBullet(t.getName()); 
			} else {
				return t.getId() + ": " + '[' + t.getDir() + "] "
						+ t.getCreated().toString().substring(0, 19)
						+ " [" 
						+ t.denullify(t.getMyid()) 
						+ " - " 
						+ t.denullify(t.getHisid()) 
						+ "]"
						+ (t.getMdnerror() != 0 ? " {MDNERR}" : "");
			}

		} else {
		// text output for client/server

			if (t.getDir().equals("S")) {
				return t.getId() + ": " + '[' + t.getDir() + "] "
						+ t.getCreated().toString().substring(5, 19) + "   ["
						+ t.denullify(t.getMyid()) + "]  "
						+ createRightArrow(t.getDirectTransfer()) + "  ["
						+ t.denullify(t.getHisid()) + "]"
						+ (t.getDryrun() != 0 ? " {DRYRUN}" : ""); //$NON-NLS-1$
			} else {
				return t.getId() + ": " + '[' + t.getDir() + "] "
						+ t.getCreated().toString().substring(5, 19) + "   ["
						+ t.denullify(t.getMyid()) + "]  "
						+ createLeftArrow() + "  [" + t.denullify(t.getHisid())
						+ "]"
						+ (t.getMdnerror() != 0 ? " {MDNERR}" : "")
						+ (t.getDryrun() != 0 ? " {DRYRUN}" : ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

	}

	private String createRightArrow(int directTransfer) {
		if (directTransfer == 0)
			return UTF8.rightArrow();
		else
			return UTF8.doubleRightArrow();
	}

	private String createLeftArrow() {
		return UTF8.leftArrow();
	}

	/**
	 * The bullet marks send rows with no file name; rows with a name get nothing.
	 */
	private String createBullet(String filename) {
		if (filename == null)
			return " " + UTF8.bullet();
		else
			return "";
	}

}
