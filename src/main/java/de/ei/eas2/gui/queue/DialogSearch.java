package de.ei.eas2.gui.queue;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.DbObject;
import de.ei.eas2.db.OptimisticLockingException;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.y.YCheckBox;
import de.ei.eas2.gui.y.YMessageBoxWarning;
import de.ei.eas2.gui.y.YTextField;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.datadosen.component.RiverLayout;

/**
 * The Class DialogSearch.
 * 
 * A dialog for searching transactions matching certain search criteria.
 * It may also be used to execute some methods on multiple selected
 * transactions (instead doing that one by one).
 */
public final class DialogSearch extends LocationAwareDialog
{
	protected	JDialog				thisDialog		= null;
	protected	TabQueue			parentTab		= null;
	protected	ModelQueue			qmodel			= null;
	
	protected	static
				MessageFactory		msg				= new MessageFactory(PropertyReader.getEas2Language());
	
	private		JLabel				lblRestrFrom	= new JLabel (msg.getString ("Gui.DialogSearch.RestrictTime.From"));
	private		JLabel				lblRestrTo		= new JLabel (msg.getString ("Gui.DialogSearch.RestrictTime.To"));
	private		JLabel				lblPartnerId	= new JLabel (msg.getString ("Gui.DialogSearch.PartnerID"));
	private		JLabel				lblDirection	= new JLabel (msg.getString ("Gui.DialogSearch.Direction"));
	private		JLabel				lblAS2From		= new JLabel (msg.getString ("Gui.DialogSearch.AS2From"));
	private		JLabel				lblAS2To		= new JLabel (msg.getString ("Gui.DialogSearch.AS2To"));
	private		JLabel				lblAS2Name		= new JLabel (msg.getString ("Gui.DialogSearch.AS2Name"));
	private		JLabel				lblMsgId		= new JLabel (msg.getString ("Gui.DialogSearch.MsgID"));
	private		JLabel				lblDescr		= new JLabel (msg.getString ("Gui.DialogSearch.Descr"));
	private		JLabel				lblDocId		= new JLabel (msg.getString ("Gui.DialogSearch.DocID"));
	private		JLabel				lblStatus		= new JLabel (msg.getString ("Gui.DialogSearch.Status"));
	private		JLabel				lblTransId		= new JLabel (msg.getString ("Gui.DialogSearch.TransId"));
	
	protected	JComboBox <String>	cmbRestrFrom	= null;
	protected	JComboBox <String>	cmbRestrTo		= null;
	protected	JComboBox <String>	cmbPartnerId	= null;
	protected	JComboBox <String>	cmbDirection	= null;
	protected	JComboBox <String>	cmbAs2FromId	= null;
	protected	JComboBox <String>	cmbAs2ToId		= null;
	protected	JCheckBox			fldOr			= null;
	protected	YTextField			fldAs2Name		= null;
	protected	YTextField			fldMsgId		= null;
	protected	YTextField			fldDescr		= null;
	protected	YTextField			fldDocId		= null;
	protected	JComboBox <String>	cmbStatus		= null;
	protected	YTextField			fldTransId		= null;
	protected	JCheckBox			fldDone			= null;
	protected	JCheckBox			fldNotDone		= null;
	protected	JCheckBox			fldError		= null;
	protected	JCheckBox			fldNoError		= null;
	protected	JButton				btnRelease		= null;
	protected	JButton				btnStop			= null;
	protected	JButton				btnMdnRelease	= null;
	protected	JButton				btnReparse		= null;
	protected	JButton				btnRefresh		= null;
	
	
	/**
	 * Display order of the status choices; index i here must line up with index i in
	 * statusMapping, so an entry added or moved in one array has to be added or moved in the other
	 * at the same index.
	 */
	private	   String[]				statuses		= { "",
														msg.getString ("Gui.DialogSearch.Status.New"),			    // #0
														msg.getString ("Gui.DialogSearch.Status.NewInf"),			// #10
														msg.getString ("Gui.DialogSearch.Status.NewMdn"),			// #11
														msg.getString ("Gui.DialogSearch.Status.Transmitted"),		// #1
														msg.getString ("Gui.DialogSearch.Status.Acked"),			// #2
														msg.getString ("Gui.DialogSearch.Status.NotAcked"),			// #8
														msg.getString ("Gui.DialogSearch.Status.MDNTransmitted"),	// #3
														msg.getString ("Gui.DialogSearch.Status.Released"),			// #4
														msg.getString ("Gui.DialogSearch.Status.MDNReleased"),		// #12
														msg.getString ("Gui.DialogSearch.Status.Stopped"),			// #5
														msg.getString ("Gui.DialogSearch.Status.Frozen")			// #6
													};
	
	/**
	 * Status code sent to the model for each combo index, e.g. picking "Acked" (index 5) sends 2
	 * and "MDN released" (index 9) sends 12. Index 0 is never read, because an empty choice yields
	 * null before the array is touched.
	 */
	protected  int[]				statusMapping	= {	-1,							// ""
														Transaction.ST_NEW,			// new
														Transaction.ST_NEW_INF,		// new inf
														Transaction.ST_NEW_MDN,		// new mdn
														Transaction.ST_SENT,		// transmitted
														Transaction.ST_ACK,			// acked
														Transaction.ST_NACK,		// not acked
														Transaction.ST_MDN,			// mdn transmitted
														Transaction.ST_RLSD,		// released
														Transaction.ST_MDN_RLSD,	// MDN released
														Transaction.ST_STPD,		// stopped
														Transaction.ST_FRZN			// frozen
													};
	
	private
			String[]				directions		= {	"",
														msg.getString ("Gui.DialogSearch.Direction.Send"),
														msg.getString ("Gui.DialogSearch.Direction.Recv")
													};
	
	/**
	 * Parallel to directions: index 1 sends "S", index 2 sends "R"; index 0 is never read and
	 * yields null instead.
	 */
	protected  String[]				directionMapping= {	"",
														"S",
														"R"
													};
	
	/**
	 * Stays false until a Search has run once; once set it is never reset in this class.
	 */
	protected  boolean				didSearchAtLeastOnce = false;	// passed to the queue buttons when this dialog closes
	
	
	/**
	 * Instantiates a new "Search" dialog.
	 */
	public DialogSearch (TabQueue ptab)
	{
		super (GuiMain.getMainApp(), msg.getString ("Gui.DialogSearch.Heading"), false);
		// The title-bar close is handled by MyWindowListener instead, so the dialog is only hidden
		// and keeps its field values for the next opening.
		this.setDefaultCloseOperation (JDialog.DO_NOTHING_ON_CLOSE);		// this dialog hides when close button pressed, does not close
		this.addWindowListener (new MyWindowListener());
		this.parentTab = ptab;
		this.qmodel = ptab.getQlistModel();
		initDialog();
	}
	
	
	/**
	 * Might be used instead &lt;dialog&gt;.setVisible(true) by our parent tab. Does what
	 * we need to do beforehand...
	 */
	public void setVisible()
	{
		// The queue tab's search controls stay disabled while the dialog is shown; they are handed
		// back through dialogSearchClosingCallback when it is closed.
		GuiMain.getQtab().getQbuttons().setSearchControlsEnabled (false);
		this.setVisible (true);
	}

	
	/**
	* Initialize the dialog.
	*/
	private void initDialog()
	{
		// Inner listener classes use this field to set the cursor and hide the dialog.
		thisDialog = this;	// for use by inner button handler classes
		
		Box boxContent = Box.createVerticalBox();
		getContentPane().add (boxContent);
		
		
		// ===== middle area - criteria for search
		
		String[] allDates = qmodel.getDates();
		
		// row #1
		cmbRestrFrom = new JComboBox <String>(allDates);
		// If the model's saved date is not in allDates, the JComboBox keeps its default selection.
		cmbRestrFrom.setSelectedItem (qmodel.getSelectedFromDate());
		cmbRestrTo   = new JComboBox <String>(allDates);
		cmbRestrTo.setSelectedItem (qmodel.getSelectedToDate());

		// row #2
		fldOr = new YCheckBox(msg.getString ("Gui.DialogSearch.Or"), true);
		// Enabled only once both AS2 From and To are chosen; see enableIdComboBoxes.
		fldOr.setEnabled(false);
		String[] allPids = qmodel.getPIDs();
		cmbPartnerId = new JComboBox <String>(allPids);
		// Partner id and the AS2 id pair exclude each other; each change re-evaluates which of
		// them stay enabled.
		cmbPartnerId.addActionListener (new IdActionListener());
		cmbDirection  = new JComboBox <String>(directions);
		
		// row #3
		String[] allAs2FromIds = qmodel.getAs2FromIds();
		cmbAs2FromId = new JComboBox <String>(allAs2FromIds);
		cmbAs2FromId.addActionListener (new IdActionListener());
		String[] allAs2ToIds = qmodel.getAs2ToIds();
		cmbAs2ToId   = new JComboBox <String>(allAs2ToIds);
		cmbAs2ToId.addActionListener (new IdActionListener());
		
		// prior selected ids
		if (qmodel.getSelectedMyid() != null) {
			// Setting these fires IdActionListener, so the partner-id combo is already disabled if
			// a previous id is restored.
			cmbAs2FromId.setSelectedItem(qmodel.getSelectedMyid());
		}
		if (qmodel.getSelectedHisid() != null) {
			cmbAs2ToId.setSelectedItem(qmodel.getSelectedHisid());
		}
		
		// row #4
		fldAs2Name = new YTextField  (15, true);
		fldMsgId   = new YTextField  (15, true);
		
		// row #5
		fldDescr   = new YTextField  (25, true);
		fldDocId   = new YTextField  (15, true);
		
		// row #6
		cmbStatus  = new JComboBox <String>(statuses);
		fldTransId = new YTextField  (15, true);
		
		// row #7
		
		fldDone   = new YCheckBox (msg.getString ("Gui.DialogSearch.Done"), true);		fldDone.setSelected(true);		fldDone.addActionListener (new DoneActionListener());
		// Each pair of checkboxes starts fully checked, meaning no restriction on that flag.
		fldNotDone= new YCheckBox (msg.getString ("Gui.DialogSearch.NotDone"), true);	fldNotDone.setSelected(true);	fldNotDone.addActionListener (new NotDoneActionListener());
		fldError  = new YCheckBox (msg.getString ("Gui.DialogSearch.Error"), true);		fldError.setSelected(true);		fldError.addActionListener (new ErrorActionListener());
		fldNoError= new YCheckBox (msg.getString ("Gui.DialogSearch.NoError"), true);	fldNoError.setSelected(true);	fldNoError.addActionListener (new NoErrorActionListener());
		
		btnRefresh = new JButton (msg.getString("Gui.DialogSearch.Button.Refresh"));
		btnRefresh.addActionListener (new RefreshActionListener());
		
		
		// ===== panel containing field elements for searching as center area of dialog window
		
		JPanel panelSearch= new JPanel (new RiverLayout());
		panelSearch.setBorder (    BorderFactory.createTitledBorder(msg.getString("Gui.DialogSearch.Title")) );
		
		panelSearch.add ("left",       lblRestrFrom);	// row #1
		panelSearch.add ("tab",        cmbRestrFrom);
		panelSearch.add ("tab",        lblRestrTo);
		panelSearch.add ("tab",        cmbRestrTo);
		panelSearch.add ("br",         lblPartnerId);	// row #2
		panelSearch.add ("tab",        cmbPartnerId);
		panelSearch.add ("tab",        lblDirection);
		panelSearch.add ("tab",        cmbDirection);
		
		panelSearch.add ("br",         lblAS2From);		// row #3
		panelSearch.add ("tab",        cmbAs2FromId);
		panelSearch.add ("tab",        fldOr);
		panelSearch.add ("tab",        lblAS2To);
		panelSearch.add ("tab",        cmbAs2ToId);
		
		panelSearch.add ("br",         lblAS2Name);		// row #4
		panelSearch.add ("tab",        fldAs2Name);
		panelSearch.add ("tab",        lblMsgId);
		panelSearch.add ("tab hfill",  fldMsgId);
		
		panelSearch.add ("br",         lblDescr);		// row #5
		panelSearch.add ("tab",        fldDescr);
		panelSearch.add ("tab",        lblDocId);
		panelSearch.add ("tab hfill",  fldDocId);
		
		panelSearch.add ("br",         lblStatus);		// row #6
		panelSearch.add ("tab",        cmbStatus);
		panelSearch.add ("tab",        lblTransId);
		panelSearch.add ("tab hfill",  fldTransId);
		
		panelSearch.add ("br",         new JLabel(""));	// row #7  last one has checkboxes and refresh button!
		panelSearch.add ("tab",        fldDone);
		panelSearch.add ("tab",        fldError);
		panelSearch.add ("tab",        new JLabel(""));
		panelSearch.add ("tab",        btnRefresh);
		
		panelSearch.add ("br",         new JLabel(""));
		panelSearch.add ("tab",        fldNotDone);
		panelSearch.add ("tab",        fldNoError);
		
		boxContent.add (panelSearch);
		
		
		// ===== panel containing buttons as south area of dialog window
		
		JButton btnSearch = new JButton (msg.getString("Gui.DialogSearch.Button.Search"));
		btnSearch.addActionListener (new SearchActionListener());
		
		btnRelease = new JButton (msg.getString("Gui.DialogSearch.Button.Release"));
		btnRelease.setEnabled(false);
		btnRelease.addActionListener (new ReleaseActionListener());
		btnStop = new JButton (msg.getString("Gui.DialogSearch.Button.Stop"));
		btnStop.setEnabled(false);
		btnStop.addActionListener (new StopActionListener());
		btnMdnRelease = new JButton (msg.getString("Gui.DialogSearch.Button.MdnRelease"));
		btnMdnRelease.setEnabled(false);
		btnMdnRelease.addActionListener (new MdnReleaseActionListener());
		btnReparse = new JButton (msg.getString("Gui.DialogSearch.Button.Reparse"));
		btnReparse.setEnabled(false);
		// Reparse shares ReleaseActionListener, which releases the listed transactions for
		// re-parsing when the click comes from this button.
		btnReparse.addActionListener (new ReleaseActionListener());
		
		JButton btnClose = new JButton (msg.getString("Gui.DialogSearch.Button.Close"));
		btnClose.addActionListener (new CloseActionListener());
		
		
		// panel containing buttons as south area of dialog window
		JPanel btnPanel = new JPanel (new RiverLayout());
		btnPanel.add ("left",  btnSearch);						// row 1
		btnPanel.add ("tab",   new JLabel(""));
		btnPanel.add ("tab",   new JLabel(""));
		btnPanel.add ("tab",   btnClose);
		
		btnPanel.add ("br",    btnRelease);						// row 2
		btnPanel.add ("tab",   btnStop);
		btnPanel.add ("tab",   btnMdnRelease);
		btnPanel.add ("tab",   btnReparse);
		
		boxContent.add (btnPanel);
		
		
		// ===== final tasks
		this.pack();
		// The size is fixed after pack(), so the RiverLayout rows keep their packed widths.
		this.setResizable (false);					// fixed size
	}
	
	
	/**
	 * Set enabled states of AS2 From/To Ids if PartnerId selection has been made, and vice versa.
	 */
	protected void enableIdComboBoxes()
	{
		// Index 0 is the empty entry, so only a real partner id counts as selected.
		boolean isPartnerIdSelected = cmbPartnerId.getSelectedIndex() > 0;	// 0 is not a valid entry
		this.lblAS2From.setEnabled   (!isPartnerIdSelected);
		this.cmbAs2FromId.setEnabled (!isPartnerIdSelected);
		this.lblAS2To.setEnabled     (!isPartnerIdSelected);
		this.cmbAs2ToId.setEnabled   (!isPartnerIdSelected);
		
		boolean isAs2RelationSelected = cmbAs2FromId.getSelectedIndex() > 0
									 || cmbAs2ToId.getSelectedIndex() > 0;	// 0 is not a valid entry
		lblPartnerId.setEnabled   (!isAs2RelationSelected);
		cmbPartnerId.setEnabled   (!isAs2RelationSelected);
		
		// The Or box has meaning only when both ends of the AS2 relation are set; otherwise it is
		// unchecked as well as disabled, so a stale check cannot be passed on.
		boolean isCompleteAs2RelationSelected =
								cmbAs2FromId.getSelectedIndex() > 0 &&
								cmbAs2ToId.getSelectedIndex() > 0;	// 0 is not a valid entry
		fldOr.setEnabled   (isCompleteAs2RelationSelected);
		if (!isCompleteAs2RelationSelected) {
			fldOr.setSelected(false);
		}
	}
	
	
	/*
	 * Inner classes for GUI actions
	 */
	
	protected class IdActionListener implements ActionListener
	{
		public void actionPerformed (ActionEvent e)
		{
			enableIdComboBoxes();
		}
	}
	
	
	// make sure at least one of these is checked by user:
	protected class DoneActionListener    implements ActionListener
	{
		public void actionPerformed (ActionEvent e)
		{
			if (!fldDone.isSelected()) {
				fldNotDone.setSelected (true);
			}
		}
    }
	
	
	protected class NotDoneActionListener implements ActionListener
	{	
		public void actionPerformed (ActionEvent e)
		{
			if (!fldNotDone.isSelected()) {
				fldDone.setSelected (true);
			}
		}
    }
	
	
	protected class ErrorActionListener implements ActionListener
	{
		public void actionPerformed (ActionEvent e)
		{
			if (!fldError.isSelected()) {
				fldNoError.setSelected (true);
			}
		}
    }
	
	
	protected class NoErrorActionListener implements ActionListener
	{
		public void actionPerformed (ActionEvent e)
		{
			if (!fldNoError.isSelected()) {
				fldError.setSelected (true);
			}
		}
    }
	


	/**
	 * Search transactions matching criteria.
	 * Show the result in the "Queue" tab's list.
	 */
	protected class SearchActionListener implements ActionListener
	{
		/**
		 * Every criterion is written to qmodel before refreshList, which reads them from the
		 * model; an empty field or index 0 is stored as null, meaning no restriction.
		 */
		public void actionPerformed (ActionEvent e)
		{
			try {
				
				// read parameters and pass them to the qmodel
				qmodel.setSelectedFromDate   ((String)  cmbRestrFrom.getSelectedItem());
				qmodel.setSelectedToDate     ((String)  cmbRestrTo.getSelectedItem());
				
				qmodel.setSelectedPID        (getSelItem (cmbPartnerId));
				qmodel.setSelectedDirection  (getMappedItem (cmbDirection,directionMapping));
				qmodel.setSelectedMyid       (getSelItem (cmbAs2FromId));
				qmodel.setSelectedHisid      (getSelItem (cmbAs2ToId));
				qmodel.setSelectedOrFlag     (getCheckedItem (fldOr));
				qmodel.setSelectedAs2Name    (getTextItem (fldAs2Name));
				qmodel.setSelectedMsgId      (getTextItem (fldMsgId));
				qmodel.setSelectedDescr      (getTextItem (fldDescr));
				qmodel.setSelectedDocId      (getTextItem (fldDocId));
				qmodel.setSelectedStatus     (getMappedItem (cmbStatus,statusMapping));
				qmodel.setSelectedTransId    (getTextItem (fldTransId));
				
				qmodel.setSelectedDoneFlag   (getCheckedItem (fldDone,fldNotDone));
				qmodel.setSelectedErrorFlag  (getCheckedItem (fldError,fldNoError));
				
				// enables buttons Release, Stop, MdnRelease and Reparse as appropriate
				// for the listed transactions
				qmodel.registerButtonEnabledStatusUpdateFunction
				      (() -> {	btnRelease.setEnabled (qmodel.areAllTransactionsReleasable());
								btnStop.setEnabled (qmodel.areAllTransactionsStoppable());
								btnMdnRelease.setEnabled (qmodel.areAllTransactionsMdnReleasable());
								btnReparse.setEnabled (qmodel.areAllTransactionsReparsable());
							});
								
				// refresh the list
				thisDialog.setCursor (new Cursor(Cursor.WAIT_CURSOR));
				parentTab.refreshList (null, null, true);
				thisDialog.setCursor (new Cursor(Cursor.DEFAULT_CURSOR));
				
			} catch (IOException e1) {
				GuiMain.closeGuiIOException();
			} catch (DbObject.LoadObjectException e1) {
				e1.printStackTrace();
				// A failed object load ends the whole application with exit code 1.
				System.exit(1);
			}
			
			// This is set even when the search threw an IOException.
			didSearchAtLeastOnce = true;
		}
		
		
		private String getSelItem (JComboBox<String> cb)
		{
			if (cb.getSelectedIndex() > 0) {	// index 0 is empty/not script relevant
				return ((String)cb.getSelectedItem());
			} else {
				return null;
			}
		}
		
		
		private String getTextItem (YTextField fld)
		{
			String txt = fld.getText().trim();
			if (txt.length() == 0) {
				return null;
			} else {
				return txt;
			}
		}
		
		
		private Integer getMappedItem (JComboBox<String> cb, int[] mapping)
		{
			if (cb.getSelectedIndex() > 0) {	// index 0 is empty/not script relevant
				// Relies on mapping having the same length as the combo's item list.
				return mapping[cb.getSelectedIndex()];
			} else {
				return null;
			}
		}
		
		
		private String getMappedItem (JComboBox<String> cb, String[] mapping)
		{
			if (cb.getSelectedIndex() > 0) {	// index 0 is empty/not script relevant
				return mapping[cb.getSelectedIndex()];
			} else {
				return null;
			}
		}
		
		
		private Boolean getCheckedItem (JCheckBox box)
		{
			// A disabled box counts as unset even when it is checked, so the Or flag only applies
			// when both AS2 ids are chosen.
			if (box.isEnabled() && box.isSelected()) {
				return Boolean.TRUE;
			} else {
				return null;
			}
		}
		
		
		/**
		 * Returns null when both boxes are checked, TRUE for yes only, FALSE for no only. The
		 * listeners above keep the both-unchecked case out of reach, and it would map to FALSE.
		 */
		private Boolean getCheckedItem (JCheckBox yes, JCheckBox no)
		{
			if (yes.isSelected() && no.isSelected()) {	// both checked: no restriction
				return null;
			} else {
				return yes.isSelected();
			}
		}
		
    }
	
	
	/**
	 * Release all listed transactions, for re-parsing when the Reparse button was clicked.
	 */
	protected class ReleaseActionListener implements ActionListener
	{
		public void actionPerformed (ActionEvent e)	// called by clicking "Release" button in "Search" dialog
		{
			try {
				
				thisDialog.setCursor (new Cursor(Cursor.WAIT_CURSOR));
				
				// Acts on every transaction currently listed, not on the selection; the model
				// decides which ones are affected.
				boolean reparse = e.getSource() == btnReparse;
				qmodel.releaseAllTransactions(reparse);
				
				// The button stays disabled until the model calls the registered update function
				// again.
				((JButton) e.getSource()).setEnabled(false);
				// set status combobox entry to "Released"; re-parsing has no entry, so the filter
				// stays as it is
				if (!reparse) {
					String released = msg.getString("Gui.DialogSearch.Status.Released");
					// Matching the localized label selects the "Released" entry, so the stored status
					// becomes 4 through statusMapping and the next search lists the released
					// transactions.
					cmbStatus.setSelectedItem(released);
					qmodel.setSelectedStatus     (getMappedItem (cmbStatus,statusMapping));
				}
				
				thisDialog.setCursor (new Cursor(Cursor.DEFAULT_CURSOR));
				
			} catch (IOException e1) {
				GuiMain.closeGuiIOException();
			} catch (OptimisticLockingException oe) {
				// When another writer changed the data first (optimistic locking), the user gets a
				// warning; the filters and button states are left unchanged.
				thisDialog.setCursor (new Cursor(Cursor.DEFAULT_CURSOR));
				new YMessageBoxWarning(GuiMain.getMainApp(),
									   msg.getString("Gui.Lock"),
									   msg.getString("Gui.Lock.Detail"));
			}
		}
		
		
		/**
		 * Same index-to-code lookup as in SearchActionListener, repeated because that helper is
		 * private to it.
		 */
		private Integer getMappedItem (JComboBox<String> cb, int[] mapping)
		{
			if (cb.getSelectedIndex() > 0) {	// index 0 is empty/not script relevant
				return mapping[cb.getSelectedIndex()];
			} else {
				return null;
			}
		}
		
    }
	
	
	/**
	 * Stop all listed transactions.
	 */
	protected class StopActionListener implements ActionListener
	{
	    @Override
		public void actionPerformed (ActionEvent e)	// called by clicking "Stop" button in "Search" dialog
		{
			try {
				
				thisDialog.setCursor (new Cursor(Cursor.WAIT_CURSOR));
				
				qmodel.stopAllTransactions();
				
				btnStop.setEnabled(false);
				// set status combobox entry to "Stopped"
				String stopped = msg.getString("Gui.DialogSearch.Status.Stopped");
				// Sets the status filter to "Stopped", which maps to code 5.
				cmbStatus.setSelectedItem(stopped);
				qmodel.setSelectedStatus     (getMappedItem (cmbStatus,statusMapping));
				
				thisDialog.setCursor (new Cursor(Cursor.DEFAULT_CURSOR));
				
			} catch (IOException | DbObject.LoadObjectException ex) {
				GuiMain.closeGuiIOException();
			} catch (OptimisticLockingException oe) {
				thisDialog.setCursor (new Cursor(Cursor.DEFAULT_CURSOR));
				new YMessageBoxWarning(GuiMain.getMainApp(),
									   msg.getString("Gui.Lock"),
									   msg.getString("Gui.Lock.Detail"));
			}
		}
		
		private Integer getMappedItem (JComboBox<String> cb, int[] mapping)
		{
			if (cb.getSelectedIndex() > 0) {	// index 0 is empty/not script relevant
				return mapping[cb.getSelectedIndex()];
			} else {
				return null;
			}
		}
		
    }
	
	
	/**
	 * Release MDNs for all listed transactions.
	 */
	protected class MdnReleaseActionListener implements ActionListener
	{
		public void actionPerformed (ActionEvent e)	// called by clicking "MdnRelease" button in "Search" dialog
		{
			try {
				
				thisDialog.setCursor (new Cursor(Cursor.WAIT_CURSOR));
				
				qmodel.releaseMdnForAllTransactions();
				
				btnMdnRelease.setEnabled(false);
				// set status combobox entry to "MDNReleased"
				String released = msg.getString("Gui.DialogSearch.Status.MDNReleased");
				// Sets the status filter to "MDN released", which maps to code 12.
				cmbStatus.setSelectedItem(released);
				qmodel.setSelectedStatus     (getMappedItem (cmbStatus,statusMapping));
				
				thisDialog.setCursor (new Cursor(Cursor.DEFAULT_CURSOR));
				
			} catch (IOException e1) {
				GuiMain.closeGuiIOException();
			} catch (OptimisticLockingException oe) {
				thisDialog.setCursor (new Cursor(Cursor.DEFAULT_CURSOR));
				new YMessageBoxWarning(GuiMain.getMainApp(),
									   msg.getString("Gui.Lock"),
									   msg.getString("Gui.Lock.Detail"));
			}
		}
		
		private Integer getMappedItem (JComboBox<String> cb, int[] mapping)
		{
			if (cb.getSelectedIndex() > 0) {	// index 0 is empty/not script relevant
				return mapping[cb.getSelectedIndex()];
			} else {
				return null;
			}
		}
		
    }
	
	
	/**
	 * Re-read the contents of some comboboxes (as directly accessing the global lists).
	 */
	protected class RefreshActionListener implements ActionListener
	{
	    @Override
		public void actionPerformed (ActionEvent e)	// called by clicking "Refresh" button in "Search" dialog
		{
			try {
				
				// Globals must be reloaded first so the getters below return fresh lists.
				qmodel.refreshGlobals();
				String[] allPids = qmodel.getPIDs();		// ...so these content methods return refreshed values
				cmbPartnerId.setModel (new DefaultComboBoxModel<String>(allPids));
				// Partner and AS2 id choices reset to the empty entry, while the dates keep the
				// model's saved selection when it is still present.
				cmbPartnerId.setSelectedIndex (0);				// select ""
				String[] allDates = qmodel.getDates();
				cmbRestrFrom.setModel (new DefaultComboBoxModel<String>(allDates));
				cmbRestrFrom.setSelectedItem (qmodel.getSelectedFromDate());
				cmbRestrTo.setModel (new DefaultComboBoxModel<String>(allDates));
				cmbRestrTo.setSelectedItem (qmodel.getSelectedToDate());
				
				String[] allAs2FromIds = qmodel.getAs2FromIds();
				cmbAs2FromId.setModel (new DefaultComboBoxModel<String>(allAs2FromIds));
				// Model replacement does not fire action events, so the enabled states are not
				// recomputed here, and disabled combos may stay disabled even though they now show
				// empty entries.
				cmbAs2FromId.setSelectedIndex (0);
				String[] allAs2ToIds = qmodel.getAs2ToIds();
				cmbAs2ToId.setModel (new DefaultComboBoxModel<String>(allAs2ToIds));
				cmbAs2ToId.setSelectedIndex (0);
				
			} catch (IOException e1) {
				GuiMain.closeGuiIOException();
			}
		}
    }
	
	
	/**
	 * Notify the queue buttons and hide the dialog.
	 */
	protected class CloseActionListener implements ActionListener
	{
		public void actionPerformed (ActionEvent e)	// called by clicking "Close" button in "Search" dialog
		{
			// Reports whether a search ran, so the queue buttons can adjust before the dialog is
			// hidden; the window-close path does the same.
			GuiMain.getQtab().getQbuttons().dialogSearchClosingCallback(didSearchAtLeastOnce);
			thisDialog.setVisible(false);
		}
    }

	
	/*
	 * Inner classes for GUI' dialog window
	 */
	
	/**
	 * Trap the window dismiss event in title bar
	 * in order to avoid that dialog "closes"
	 * (it should only hide!!)
	 */
	protected class MyWindowListener extends WindowAdapter
	{
		@Override
		public void windowClosing (WindowEvent event)
		{
			// Same steps as CloseActionListener, so the title-bar close and the Close button
			// behave the same way.
			GuiMain.getQtab().getQbuttons().dialogSearchClosingCallback(didSearchAtLeastOnce);
			thisDialog.setVisible(false);
		}
	}

}
