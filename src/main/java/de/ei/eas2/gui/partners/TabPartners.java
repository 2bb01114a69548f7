package de.ei.eas2.gui.partners;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.InterfaceLogic;
import de.ei.eas2.db.As2Cert;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.DuplicateKeyException;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Partner;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YMessageBoxWarning;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Partners GUI entry point.
 */
public class TabPartners {

	public ListPartners getPlist() {
		return plist;
	}

	public ModelPartners getPlistModel() {
		return plistModel;
	}

	public ButtonsPartners getPbuttons() {
		return pbuttons;
	}

	public DetailsPartnersBase getPdetails() {
		return pdetails;
	}

	// location in container tree:
	//   this.boxPartners
	//      panelPartnerTop
	//         splitPartnerList
	//            innertabs or plist.getContainer()
	//            pbuttons.getContainer()
	//      pdetails.getContainer()
	private final Box boxPartners;

	// The listbox of partners in the top area. One partner selectable as default
	private final ListPartners plist;

	// The model for the list of partners
	private ModelPartners plistModel = null;

	// Controlling buttons in the right column
	private final ButtonsPartners pbuttons;

	// Panels showing details of one partner in the lower area
	private final DetailsPartnersBase pdetails;

	// In reality the list is not just a list, but a tabbed pane with several tabs
	protected JTabbedPane innertabs;

	// Flag showing whether we are in the special mode when a partner certificate has to be selected
	protected boolean certSelectMode = false;

	private final JPanel panelPartnerTop;

	private final static MessageFactory msg = new MessageFactory(PropertyReader.getEas2Language());

	/**
	 * Make all objects and make them known to each other.
	 */
	public TabPartners() {
		// The tab cannot work without its model, so a failure here ends the whole application.
		try {
			plistModel = new ModelPartners();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		pbuttons = new ButtonsPartners(this);
		pdetails = DetailsPartnersFactory.newPartnerDetails();
		plist = new ListPartners(this);

		this.innertabs = new JTabbedPane();
		this.innertabs.addTab(msg.getString("Gui.TabPartners.InnerTabs.0"), GuiMain.getSrvCss().isConnectVersion() ? null : this.plist.getContainer());
		// Tabs 1 to 3 are placeholders whose titles and enabled states are filled in by
		// setInnerTabs; index 4 is the master-profile tab, so tab order must match the indices
		// used there and in the change listener.
		this.innertabs.addTab("", null);
		this.innertabs.addTab("", null);
		this.innertabs.addTab("", null);
		this.innertabs.addTab(msg.getString("Gui.TabPartners.InnerTabs.4"), null);
		// Called before the change listener is added, so disabling the placeholder tabs here does
		// not trigger a list refresh.
		this.setInnerTabs(null);
		this.innertabs.addChangeListener(new MyInnerTabsChangeListener());

		final JSplitPane splitPartnerList = new JSplitPane();
		// instant update, no grey line:
		splitPartnerList.setContinuousLayout(true);
		// Only one of the two is placed in the split pane; in connect mode the inner tabs are
		// built but never shown.
		if (GuiMain.getSrvCss().isConnectVersion()) {
			splitPartnerList.setLeftComponent(plist.getContainer());
		} else {
			splitPartnerList.setLeftComponent(innertabs);
		}
		splitPartnerList.setRightComponent(pbuttons.getContainer());
		// Divider in the middle of the main window
		final int width = GuiMain.getMainApp().getWidth();
		splitPartnerList.setDividerLocation(width / 2);

		// The colored surrounding border with the title "Partners"
		panelPartnerTop = new JPanel(new BorderLayout());
		panelPartnerTop.add(splitPartnerList);
		setBorderTitle(null);

		// Vertical box consisting of the top area and the bottom area.
		boxPartners = Box.createVerticalBox();
		boxPartners.add(panelPartnerTop);
		boxPartners.add(pdetails.getContainer());
	}

	/**
	 * Sets the title on the colored surrounding border of the tab.
	 * @param addOn optional text that is appended in parentheses.
	 */
	public void setBorderTitle(final String addOn) {
		String title = msg.getString("Gui.TabPartners.Title");
		if (addOn != null)
			title += " (" + addOn + ")";
		panelPartnerTop.setBorder(BorderFactory.createTitledBorder(title));
	}

	/**
	 * Refresh the list in top part of the tab. Remember the previously selected
	 * entry and try to select the same again.
	 * @param myid own id filter or null
	 * @param hisid partner id filter or null
	 * @param master whether master profiles are shown
	 * @throws IOException 
	 * @throws DbObject.LoadObjectException
	 */
	public void refreshList(final String myid, final String hisid, final boolean master) throws IOException, DbObject.LoadObjectException {
		String selectedPid = null;
		// try to keep selection to be sure whether to clear details area or not
		final int idx = plist.getCurrentIndex();
		if (idx >= 0) {
			final Partner p = plistModel.getElementAt(idx);
			selectedPid = p.getPid();
		}
		plistModel.setSelectedMyid(myid);
		plistModel.setSelectedHisid(hisid);
		plistModel.setMaster(master);
		plistModel.refreshList();
		// If a filter (pattern) is active, we want to indicate this
		innertabs.setTitleAt(0, plistModel.getPattern().isEmpty() ?  msg.getString("Gui.TabPartners.InnerTabs.0")
				                                                   : msg.getString("Gui.TabPartners.InnerTabs.0.Query")
				                                                   );
		// A negative index means the previous partner is no longer in the filtered list, so the
		// selection is cleared instead of pointing at another entry.
		final int selectedIndex = plistModel.getIndexForId(selectedPid);
		if (selectedIndex < 0) {
			plist.clearSelection();
		} else {
			plist.setSelection(plistModel.getIndexForId(selectedPid));
		}
	}

	/**
	 * Normally, the list with the partners shows all. There is a special mode
	 * which is triggered via the "Choose from Partners" menu entry in the "Add certs"
	 * Button on the Certificates tab. In this mode the list only shows the partners to which
	 * the given cert is assigned to.
	 */
	public void refreshListForCertSelect(final String certid) {
		// The mode flag must be set before setInnerTabs so that method disables tabs 1 to 3 and
		// shows the alternative title on tab 4.
		this.certSelectMode = true;
		this.setInnerTabs(null);
		plist.clearSelection();
		plistModel.resetSelectionCriteria();
		plistModel.refreshList(certid);
	}

	/**
	 * Update the titles and enabled states of the inner tabs for the selected partner.
	 * @param p the selected Partner or null (if no Partner selected)
	 */
	public void setInnerTabs(final Partner p) {
		// Tabs 1 and 2 use the partner's own and partner id as titles; the change listener later
		// reads those titles back as filter values.
		if (p != null && ! this.certSelectMode) {
			this.innertabs.setTitleAt(1, p.denullify(p.getMyid()));
			this.innertabs.setEnabledAt(1, true);
			this.innertabs.setTitleAt(2, p.denullify(p.getHisid()));
			this.innertabs.setEnabledAt(2, true);
			this.innertabs.setTitleAt(3, msg.getString("Gui.TabPartners.InnerTabs.3"));
			this.innertabs.setEnabledAt(3, true);
		} else {
			this.innertabs.setTitleAt(1, "");
			this.innertabs.setEnabledAt(1, false);
			this.innertabs.setTitleAt(2, "");
			this.innertabs.setEnabledAt(2, false);
			this.innertabs.setTitleAt(3, "");
			this.innertabs.setEnabledAt(3, false);
			// in cert selection mode the last tab gets an alternative title
			if (this.certSelectMode) {
				this.innertabs.setTitleAt(4, msg.getString("Gui.TabPartners.InnerTabs.4.Alternative"));
				this.innertabs.setSelectedIndex(4);
			} else {
				this.innertabs.setTitleAt(4, msg.getString("Gui.TabPartners.InnerTabs.4"));
				this.innertabs.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Reload the currently selected partner and show it in the details area.
	 * @return the Partner or null if none is selected
	 */
	public Partner getCurrentPartner() {
		final int idx = plist.getCurrentIndex();
		if (idx < 0) return null;
		// The partner is reloaded from storage, not taken from the cached list, so the details
		// area shows current data.
		final Partner p = plistModel.refreshElementAt(idx);
		pdetails.setValues(p);
		// In restricted multi provider mode, refresh the whole list
		if (InterfaceLogic.isGuiRestrictedMultiProviderMode()) {
			plistModel.refreshAll();
		}
		return p;
	}

	/**
	 * Add a partner to the list.
	 * @param p the new partner
	 * @throws IOException 
	 * @throws DbObject.LoadObjectException 
	 */
	public void insertNewPartner(final Partner p) throws IOException, DbObject.LoadObjectException {
		if (p == null) return;
		// The id is reset to 0 before adding, so the model treats the partner as new rather than
		// as an update of the copied one.
		p.setId(0L);
		final int idx = plistModel.addPartner(p);
		plist.clearSelection();
		plist.setSelection(idx);
		// setSelection is called even with a negative index, so the selection stays cleared when
		// the insert failed.
		if (idx < 0) {
			// the only reason for doing this would be a database error
			new YMessageBoxError(getContainer(), msg.getString("Gui.TabPartners.DBErr"), plistModel.getErrMsg());
		}
	}

	/**
	 * Update an existing partner in the list.
	 * @param p the changed partner
	 * @throws IOException 
	 */
	public void updateCurrentPartner(final Partner p) throws IOException {
		if (p == null) return;
		final int idx = plist.getCurrentIndex();
		boolean ok;
		try {
			ok = plistModel.setPartnerAt(idx, p);
			if (! ok) {
				// the only reason for doing this would be a database error
				new YMessageBoxError(getContainer(), msg.getString("Gui.TabPartners.DBErr"), plistModel.getErrMsg());
			}
		} catch (OptimisticLockingException oe) {
			new YMessageBoxWarning(getContainer(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
			return;
		}
		finally {
			pdetails.setValues(plistModel.getElementAt(idx));
		}
	}

	/**
	 * Update the PID of an existing partner in the DB and the gui list.
	 * @param newPid the new PID
	 * @throws IOException 
	 * @throws DbObject.LoadObjectException 
	 */
	public void updateCurrentPartnersPid(final String newPid) throws IOException, DbObject.LoadObjectException {
		if (newPid == null) return;
		final int idx = plist.getCurrentIndex();
		boolean ok;
		try {
			ok = plistModel.setPartnerPidAt(idx, newPid);
			if (! ok) {
				// the only reason for doing this would be a database error
				new YMessageBoxError(getContainer(), msg.getString("Gui.TabPartners.DBErr"), plistModel.getErrMsg());
			}
		} catch (OptimisticLockingException oe) {
			new YMessageBoxWarning(getContainer(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
		} catch (DuplicateKeyException duplicateKeyException) {
			// If the new id is not in the list although the database reported it, the list is out
			// of date and is reloaded so the user sees the conflicting entry.
			if (!plistModel.exists(newPid)) {
				// Reload the list
				refreshAll();
			}
			new YMessageBoxError(GuiMain.getMainApp(), msg.getString("Gui.Details.Error"), msg.getString("Gui.DetailsPartners.ErrorDuplicateID"));
			// return without updating GUI
			return;
		}
		pdetails.setValues(plistModel.getElementAt(idx));
	}

	/**
	 * Make all partner templates equal to own partner profile
	 * @throws IOException 
	 */
	public void equalizeOwnIds() throws IOException {
		try {
			boolean ok = plistModel.equalizeOwnIds();
			if (! ok) {
				// the only reason for doing this would be a database error
				new YMessageBoxError(getContainer(), msg.getString("Gui.TabPartners.DBErr"), plistModel.getErrMsg());
			}
			return;
		} catch (OptimisticLockingException oe) {
			new YMessageBoxWarning(getContainer(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
			return;
		}
	}

	/**
	 * Release the transactions of the partner with the given PID.
	 * @param pid the PID string to process
	 * @return the number of affected transactions
	 * @throws IOException if DB access did not work
	 */
	public int releaseTransactionsForPartner(final String pid) throws IOException {
		return plistModel.releaseTransactionsForPartner(pid);
	}

	/**
	 * Delete a partner from the database and update the list.
	 * @throws IOException 
	 */
	public void delCurrentPartner() throws IOException {
		int idx = plist.getCurrentIndex();
		if (idx < 0) {
			this.setInnerTabs(null);
			return;
		}

		try {
			// The model returns the index to select after deletion, e.g. the neighbour of the
			// removed row.
			idx = plistModel.delPartnerAt(idx);
		} catch (OptimisticLockingException oex) {
			new YMessageBoxWarning(getContainer(), msg.getString("Gui.Lock"), msg.getString("Gui.Lock.Detail"));
			pdetails.setValues(plistModel.getElementAt(idx));
			return;
		}
		plist.clearSelection();
		plist.setSelection(idx);
	}

	/**
	 * Give hint whether current list selection is a master or forward profile
	 */
	public boolean isCurrentPartnerMasterOrForwardProfile() throws IOException {
		final int idx = plist.getCurrentIndex();
		if (idx < 0) return false;
		return plistModel.isMasterOrForwardProfile(idx);
	}

	/**
	 * Fetch from currently selected partner.
	 * @throws IOException
	 */
	public String fetchFromCurrentPartner() throws IOException {
		final int idx = plist.getCurrentIndex();
		// A negative index means no partner is selected; a null return always means success, any
		// string is the error text.
		if (idx < 0) return msg.getString("Gui.TabPartners.IntErr");
		boolean ok = plistModel.fetchFromPartnerAt(idx);
		if (ok) return null;
		return plistModel.getErrMsg();
	}

	/**
	 * Send the given certificate to the currently selected partner.
	 * @throws IOException
	 */
	public String sendCertToCurrentPartner(final As2Cert c) throws IOException {
		final int idx = plist.getCurrentIndex();
		if (idx < 0) return msg.getString("Gui.TabPartners.IntErr");
		boolean ok = plistModel.sendCertToPartnerAt(idx, c);
		if (ok) return null;
		return plistModel.getErrMsg();
	}

	/**
	 * Send a file to currently selected partner.
	 * @throws IOException
	 */
	public SendFileResult sendFileToCurrentPartner(final SendFileParameters parameters) throws IOException {
		final int idx = plist.getCurrentIndex();
		if (idx < 0) return new SendFileResult(false, msg.getString("Gui.TabPartners.IntErr"), null);
		final boolean success = plistModel.sendFileToPartnerAt(idx, parameters);
		// restore the list selection
		plist.clearSelection();
		plist.setSelection(idx);
		return new SendFileResult(success, plistModel.getErrMsg(), plistModel.getMdnMsg());
	}

	public record SendFileResult(boolean success, String errMsg, String mdnMsg) {
	}

	/**
	 * Receive a file from currently selected partner.
	 * @throws IOException
	 */
	public String recvFileFromCurrentPartner(final DryRunParameters dryRunParameters) throws IOException {
		final int idx = plist.getCurrentIndex();
		if (idx < 0) return msg.getString("Gui.TabPartners.IntErr");
		boolean ok = plistModel.recvFileFromPartnerAt(idx, dryRunParameters);
		if (ok) return null;
		return plistModel.getErrMsg();
	}

	public Container getContainer() {
		return this.boxPartners;
	}

	/**
	 * Reload the whole partner list, trying to keep the current selection.
	 * @throws IOException 
	 * @throws DbObject.LoadObjectException 
	 */
	public final void refreshAll() throws IOException, DbObject.LoadObjectException {
		// try to keep selection to be sure whether to clear details area or not
		final String pid = plist.getCurrentIndex() >= 0 ? plistModel.getElementAt(plist.getCurrentIndex()).getPid() : ""; 
		plist.clearSelection();
		plistModel.refreshAll();
		final int idx = plistModel.getIndexForId(pid);
		plist.setSelection(idx);
		// If a filter (pattern) is active, we want to indicate this
		innertabs.setTitleAt(0, plistModel.getPattern().isEmpty() ?  msg.getString("Gui.TabPartners.InnerTabs.0")
				                                                            : msg.getString("Gui.TabPartners.InnerTabs.0.Query")
				                );
		if (idx < 0) pdetails.setValues(null);
	}

   /**
    * Inner class so we get the reference to the tab objects
    */
	public class MyInnerTabsChangeListener implements ChangeListener {

		private int lastTabIndex = 0;

		/* (non-Javadoc)
		 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
		 */
		@Override
		public void stateChanged(final ChangeEvent e) {
			final int index = innertabs.getSelectedIndex();
			String myid = null;
			String hisid = null;
			boolean master = false;
			// Returning to tab 0 is the only way certSelectMode is cleared, and its filters stay
			// null so the full list is shown.
			if (index == 0) {
				// left the cert selection mode
				certSelectMode = false;
			}
			// Tab 3 combines both filters: own id from tab 1's title and partner id from tab 2's
			// title.
			if (index == 1 || index == 3) {
				myid = innertabs.getTitleAt(1);
			}
			if (index == 2 || index == 3) {
				hisid = innertabs.getTitleAt(2);
			}
			// The master tab keeps the filter of the tab shown before it, e.g. coming from tab 2
			// it lists master profiles for that partner id only.
			if (index == 4 && ! certSelectMode) {
				master = true;
				if (lastTabIndex == 1 || lastTabIndex == 3) {
					myid = innertabs.getTitleAt(1);
				}
				if (lastTabIndex == 2 || lastTabIndex == 3) {
					hisid = innertabs.getTitleAt(2);
				}
			}
			lastTabIndex = index;
			try {
				// On an exception the wait cursor is not reset here; an IO error is handed to
				// closeGuiIOException and a load error ends the application.
				GuiMain.setWaitCursor();
				refreshList(myid, hisid, master);
				GuiMain.setDefaultCursor();
			} catch (IOException e1) {
				GuiMain.closeGuiIOException();
			} catch (DbObject.LoadObjectException e1) {
				System.exit(1);
			}
		}
	}
}
