/*
 * Shows the tab's shared Partner model in a YList inside a scroll pane and keeps currentIndex in
 * step with the selection. Each final selection change pushes the partner into the tab's details,
 * statistics, inner tabs and buttons. Typing letters or digits searches the rendered row text,
 * space jumps to the next match, Escape clears the search, and a mouse click clears it too. The
 * renderer colours each row by endpoint, enable, down and retry-pattern state.
 */
package de.ei.eas2.gui.partners;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.PartnerStatus;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.y.YList;
import de.ei.eas2.gui.y.YToolTipMouseListener;
import de.ei.eas2.gui.y.YToolTipTextFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The list of partners of the tab Partners.
 *
 */
public final class ListPartners {
	protected YList<Partner> plist = null;
	private JScrollPane scrollPartnerList = null;

	protected TabPartners parentTab = null;

	/**
	 * Index of the selected row, or -1 when nothing is selected.
	 */
	protected int currentIndex = -1;

	/**
	 * Current incremental search text, shown in the tab's border title; null means no search is
	 * active.
	 */
	protected String searchString = null;

	// ********************** CONSTRUCTOR **********************

	public ListPartners(TabPartners parentTab) {
		this.parentTab = parentTab;

		plist = new YList<Partner>(parentTab.getPlistModel());
		scrollPartnerList = new JScrollPane(plist);

		plist.addListSelectionListener(new MySelectionListener());

		plist.addKeyListener(new MyKeyListener());

		plist.addMouseListener(new MyMouseListener());

		plist.setCellRenderer(new MyListCellRenderer());
	}

	// ********************** ACCESOR METHODS **********************

	public Container getContainer() {
		return scrollPartnerList;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	// ********************** API **********************

	public void clearSelection() {
		plist.clearSelection();
		currentIndex = -1;
	}

	/**
	 * Selecting also fires MySelectionListener, which reloads the details. A negative index clears
	 * the inner tabs here, except in connect version.
	 */
	public void setSelection(int idx) {
		plist.setSelectedIndex(idx);
		plist.ensureIndexIsVisible(idx);
		currentIndex = idx;
		if (idx < 0) {
			if (!GuiMain.getSrvCss().isConnectVersion()) {
				parentTab.setInnerTabs(null);
			}
		}
	}

	// ********************** INNER CLASSES **********************

	protected class MySelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (e.getValueIsAdjusting()) {
				return; // die endgueltige selektion wird durchgereicht
			}
			// With no selection, p and ps stay null, and details, statistics, inner tabs and
			// buttons are all cleared with null.
			currentIndex = plist.getSelectedIndex();

			Partner p = null;
			PartnerStatus ps = null;
			if (currentIndex >= 0) {
				p = parentTab.getPlistModel().refreshElementAt(currentIndex);
				ps = parentTab.getPlistModel().getPartnerStatusForId(p.getPid());
			}
			parentTab.getPdetails().setValues(p);
			parentTab.getPdetails().setStatistics(ps);
			if (!GuiMain.getSrvCss().isConnectVersion()) {
				parentTab.setInnerTabs(p);
			}
			parentTab.getPbuttons().setButtonsEnabled(p);

		}
	}

	protected class MyKeyListener implements KeyListener {
		private boolean hitEscape = false;

		@Override
		public void keyTyped(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
		}

		/**
		 * Nothing happens while no row is selected. The first Escape clears the search; a second
		 * Escape in a row selects row 0. Any other key resets that flag.
		 */
		@Override
		public void keyPressed(KeyEvent e) {
			int idx = plist.getSelectedIndex();
			int size = parentTab.getPlistModel().getSize();
			if (idx < 0) {
				return;
			}
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				resetSearchString();
				if (hitEscape) {
					setSelection(0);
				}
				hitEscape = true;
				return;
			}
			hitEscape = false;

			String searchProbe = "";
			if (e.getKeyCode() == KeyEvent.VK_SPACE) { // we hit <space> to move
														// to the next partner
														// that maches the
														// current searchString
				if (searchString == null) {
					return;
				}
				searchProbe = searchString;
				// Space keeps the same text and starts from the row after the selection, so
				// repeated presses step through the matches.
				idx++; // start searching after the currently selected partner
			} else {
				char key = e.getKeyChar();
				if (!(Character.isLetter(key) || Character.isDigit(key))) {
					return;
				}

				if (searchString != null) {
					// Letters and digits extend the search: with "ab" active, typing c probes
					// "abc" from the current row, so that row stays selected if it still matches.
					searchProbe = searchString; // search-String poss.
												// automatisch erweitern...
				}
				searchProbe += e.getKeyChar();
			}
			// Case-insensitive substring search over the same text the rows display, without
			// wrapping. With no match it beeps and keeps the old searchString.
			for (; idx < size; idx++) {
				Partner p = parentTab.getPlistModel().getElementAt(idx);
				String txt = makeListCellText(p);
				if (txt.toLowerCase().contains(searchProbe.toLowerCase())) {
					searchString = searchProbe;
					parentTab.setBorderTitle(searchString);
					setSelection(idx);
					return;
				}
			}
			Helper.beep(); // no matching partner found
		}
	}

	protected class MyMouseListener extends YToolTipMouseListener {

		@Override
		public void mouseClicked(MouseEvent e) {
			resetSearchString();
		}

	}

	/**
	 * Later foreground checks override earlier ones: blue for a complete endpoint, gray when not
	 * enabled both ways, red with a font two points larger when down, and gray again for
	 * non-default profiles in connect single-provider mode. Selected rows keep the default
	 * colours.
	 */
	protected class MyListCellRenderer implements ListCellRenderer<Object> {

		protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
		/**
		 * These three values are read once, when the renderer is created, not for each row.
		 */
		private final String defaultPartnerProfileForConnect = GuiMain.getConnectVersionCcPid();
		private final boolean isConnectVersion = GuiMain.getSrvCss().isConnectVersion();
		private final boolean singleProviderMode = InterfaceLogic.isGuiSingleProviderMode();

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);

			Partner p = (Partner) value;

			renderer.setText(makeListCellText(p));
			
			if (p.getPortno() != 0 && p.getServer() != null && p.getUri() != null && !isSelected) {
				renderer.setForeground(Color.BLUE);
			}

			if (p.getEnabled() != Partner.ENABLE_BOTH && !isSelected) {
				renderer.setForeground(Color.GRAY);
			}
			
			if (p.getDown() != 0 && !isSelected) {
				renderer.setForeground(Color.RED);
				Font f = renderer.getFont();
				renderer.setFont(new Font(f.getFontName(), f.getStyle(), f.getSize() + 2));
			}

			if (isConnectVersion && singleProviderMode) {
				if (!p.getPid().equals(defaultPartnerProfileForConnect)) {
					if (!isSelected) {
						renderer.setForeground(Color.GRAY);
					}
				}
			}

			if (index % 2 == 1 && !isSelected) {
				renderer.setBackground(PropertyReader.getAlternateRowsColor());
			}


			// Rows without retry pattern will be highlighted, unless highlighting is switched off.
			if(!PropertyReader.isHighlightRowsOff()) {
				boolean hasRetryPattern = false;
				// A partner with a master takes the retry pattern of that global partner; a master
				// that cannot be found counts as having none, so the row is highlighted.
				if (p.getMaster() == null) { // remote partner
					hasRetryPattern = p.getRetryPattern() != null;
				} else { // retry-less connect version
					Partner m = parentTab.getPlistModel().getGlobalPartner(p.getMaster());
					if (m != null) {
						hasRetryPattern = m.getRetryPattern() != null;
					}
				}
				if (!hasRetryPattern && !isSelected) {
					// This highlight overrides the alternating row colour set above.
					renderer.setBackground(PropertyReader.getHighlightRowsColor());
				}		
			}

			YToolTipTextFactory tttf = PartnerToolTipTextFactory.getInstance();
			renderer.setToolTipText(tttf.createToolTipText(p));
			
			return renderer;
		}
	}

	// ********************** HELPER METHODS **********************

	protected String makeListCellText(Partner p) {
		// Connect version shows "pid [ descr ]". Otherwise ENABLE_SEND with ids A and B and pid 7
		// gives "(S-) [A]  →  [B]  {7}". ENABLE_BOTH and any other value get no prefix. The
		// keyboard search matches this same text.
		if (GuiMain.getSrvCss().isConnectVersion()) {
			return p.getPid() + " [ " + p.getDescr() + " ]";
		} else {
			String s;
			switch (p.getEnabled()) {
			case Partner.ENABLE_NONE:
				s = "(--) ";
				break;
			case Partner.ENABLE_SEND:
				s = "(S-) ";
				break;
			case Partner.ENABLE_RECV:
				s = "(-R) ";
				break;
			default:
				s = "";
				break;
			}
			return s + "[" + p.denullify(p.getMyid()) + "]  \u2192  "
					+ "[" + p.denullify(p.getHisid()) + "] " + " {" + p.getPid() + "}";
		}
	}

	public void resetSearchString() {
		searchString = null;
		// Passes null so the tab border title no longer shows a search.
		parentTab.setBorderTitle(searchString);
	}
}
