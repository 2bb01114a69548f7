package de.ei.eas2.gui.c2r.mailsrv;

import de.ei.eas2.common.MessageFactory;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.MailSrv;
import de.ei.eas2.gui.GuiMain;
import de.ei.eas2.gui.LocationAwareDialog;
import de.ei.eas2.gui.c2r.ConnectionChecker;
import de.ei.eas2.gui.c2r.CopyResult;
import de.ei.eas2.gui.c2r.EmptyDecisionPanel;
import de.ei.eas2.gui.c2r.ModelCopyTargets;
import de.ei.eas2.gui.c2r.TestCategory;
import de.ei.eas2.gui.c2r.TestResult;
import de.ei.eas2.gui.y.YMessageBoxError;
import de.ei.eas2.gui.y.YStateHoldingLabel;
import de.ei.eas2.object.EAS2Srv;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.datadosen.component.RiverLayout;

/**
 * The modal dialog to copy a MailSrv object to a remote EAS2 server.<br>
 * Note that the dialog is programmed not fully generic in the logic - the plausibility checks are specialised for
 * MailSrv: 
 * - {@link de.ei.eas2.gui.c2r.mailsrv.PlausiChecker}
 */
public class DialogCopy2Remote extends LocationAwareDialog implements ActionListener {
	
// ///////////////////////////////////////////////////////////////////////////
// Attributes
	
	private static final MessageFactory 	msg 					= new MessageFactory( PropertyReader.getEas2Language() );
	
	private MailSrv							localMailSrv		= null;
	
	private JLabel 							lblServers 					= null;
	private JComboBox<EAS2Srv> 				cmbServers					= null;
	
	private JLabel 							lblTestConnection 			= null;
	private YStateHoldingLabel 				lblTestConnectionResult		= null;
	
	private JLabel 							lblTestCompatibility 		= null;
	private YStateHoldingLabel 				lblTestCompatibilityResult	= null;
	
	// check the existence of a mail server on the remote server
	private JLabel							lblTestMailSrvExists			= null;
	private YStateHoldingLabel 				lblTestMailSrvExistsResult		= null;
	
	private JPanel							panelDetails				= null;
	private EmptyDecisionPanel				mailSrvDecisionPanel		= null;
	
	private JButton							btnDoCopy					= null;
	private JButton 						btnCancel 					= null;
	
// ///////////////////////////////////////////////////////////////////////////
	
	/** The constructor of {@link de.ei.eas2.gui.c2r.mailsrv.DialogCopy2Remote} dialog.
	 * @param s The local (!) MailSrv object to copy to a remote EAS2 server.
	 */
	public DialogCopy2Remote(MailSrv s) {
		// Modal, so setVisible(true) at the end of initDialog blocks the constructor until the
		// dialog is hidden.
		super(GuiMain.getMainApp()	, msg.getString("Gui.DialogCopy2Remote.Heading")	, true);
		this.localMailSrv = s;
		
		// register callback methods at plausi checker of mail server for sending to a remote EAS2 server
		PlausiChecker.		registerResetStateAction(() -> resetStateOfAllChecks()	);
		PlausiChecker.		registerAllDoneCallback (
				(successflag, exception) -> tellGuiAllChecksDone(successflag, exception));
		PlausiChecker.		registerUpdateTestStateCallback(
				(cat, res) -> updateStateOfSingleCheck(cat, res));
		
		// Must stay last: initDialog shows the modal dialog and does not return until it closes.
		initDialog();
	}

// ///////////////////////////////////////////////////////////////////////////

	/** Initialisation of dialog. */
	private void initDialog() {
		lblServers = new JLabel(msg.getString("Gui.DialogCopy2Remote.RemoteServer") );
		cmbServers = new JComboBox<>(new ModelCopyTargets() );
		// Every selection change, including the preselection made in initDialog, starts a new
		// plausibility check.
		cmbServers.addActionListener(this);
		
		lblTestConnection			= new JLabel(msg.getString("Gui.DialogCopy2Remote.TestConnection") );
		lblTestConnectionResult 	= new YStateHoldingLabel();
		lblTestCompatibility		= new JLabel(msg.getString("Gui.DialogCopy2Remote.TestCompatibility") );
		lblTestCompatibilityResult	= new YStateHoldingLabel();
		// check the existence of a mail server on the remote server
		lblTestMailSrvExists		= new JLabel(msg.getString("Gui.DialogCopy2Remote.TestMailSrvExists") );
		lblTestMailSrvExistsResult	= new YStateHoldingLabel();
		
		btnDoCopy = new JButton(msg.getString("Gui.DialogCopy2Remote.DoCopyMailSrv") );
		btnDoCopy.addActionListener(this);
		
		btnCancel = new JButton(msg.getString("Gui.DialogCopy2Remote.Cancel") );
		btnCancel.addActionListener(this);
		
		panelDetails = new JPanel(new RiverLayout() );
		panelDetails.setBorder(BorderFactory.createEmptyBorder() );
		
		getContentPane().add(panelDetails);
		
		rebuildDialog();
		
		// Preselecting the last server fires the combo box listener, so the checks start as the
		// dialog opens.
		if (ConnectionChecker.getLastConnectedServer() != null) {
			cmbServers.setSelectedItem(ConnectionChecker.getLastConnectedServer() );
		}
		
		// pack comes before setVisible, because the modal setVisible(true) blocks until the dialog
		// is closed.
		pack();
		setResizable(false);
		setVisible(true);
	}
	
	/** Rebuilds the dialog's main components. Called initially and each time, one of the test result changes. */
	private void rebuildDialog() {
		// Everything is added again from scratch, so rebuilding several times never duplicates a
		// component.
		panelDetails.removeAll();
		
		// Server selection
		panelDetails.add("left"	, lblServers);
		panelDetails.add("tab"	, cmbServers);
		
		ModelCopyTargets modelCopyTargets = (ModelCopyTargets)cmbServers.getModel();
		// With no server list the combo box is disabled, so no check can ever start.
		cmbServers.setEnabled(modelCopyTargets.isServerListPresent() );
		
		// plausi checks
		JPanel panelPlausiChecks = new JPanel(new RiverLayout() );
		
		panelPlausiChecks.add("left"	, lblTestConnection);
		panelPlausiChecks.add("tab"		, lblTestConnectionResult);
		
		String errMsg = lblTestConnectionResult.getErrorMessage();
		if (errMsg != null) {
			// These panels are built anew on each rebuild and only show the message; no listener
			// is attached to them.
			EmptyDecisionPanel edp = new EmptyDecisionPanel();
			edp.setErrorMessage(errMsg);
			edp.build();
			panelPlausiChecks.add("br", edp);
		}
		
		panelPlausiChecks.add("br"		, lblTestCompatibility);
		panelPlausiChecks.add("tab"		, lblTestCompatibilityResult);
		
		String errMsg1 = lblTestCompatibilityResult.getErrorMessage();
		if (errMsg1 != null) {
			EmptyDecisionPanel edp = new EmptyDecisionPanel();
			edp.setErrorMessage(errMsg1);
			edp.build();
			panelPlausiChecks.add("br", edp);
		}
		
		// check the existence of a mail server on the remote server
		panelPlausiChecks.add("br"		, lblTestMailSrvExists);
		panelPlausiChecks.add("tab"		, lblTestMailSrvExistsResult);
		
		String errMsg2 = lblTestMailSrvExistsResult.getErrorMessage();
		if (errMsg2 != null) {
			// Only this panel gets the dialog as listener and is kept in a field, so it survives
			// rebuilds until resetDecisionPanels clears it.
			mailSrvDecisionPanel = new EmptyDecisionPanel();
			mailSrvDecisionPanel.addPanelActionListener(this);
			mailSrvDecisionPanel.setErrorMessage(errMsg2);
			mailSrvDecisionPanel.build();
		}
		if (mailSrvDecisionPanel != null) {
			panelPlausiChecks.add("br", mailSrvDecisionPanel);
		}
		
		panelDetails.add("br"	, panelPlausiChecks);
		
		// Copy & Cancel buttons
		JPanel buttonsPanel = new JPanel(new RiverLayout() );
		buttonsPanel.add(btnDoCopy);
		buttonsPanel.add(btnCancel);
		panelDetails.add("br center", buttonsPanel);
		// Copy is always turned off on rebuild; only tellGuiAllChecksDone with ok turns it on
		// again.
		btnDoCopy.setEnabled(false);
		
		panelDetails.revalidate();
		pack();
	}
	
	/** Resets the test states of all tests. Triggered directly before a connection check is started. */
	private void resetStateOfAllChecks() {
		// Labels go back to unknown so results from an earlier server are not shown for the newly
		// selected one.
		lblTestConnectionResult.setStateToUnknown();
		lblTestCompatibilityResult.setStateToUnknown();
		// check the existence of a mail server on the remote server
		lblTestMailSrvExistsResult.setStateToUnknown();
	}
	
	/** Resets the decision panels. */
	private void resetDecisionPanels() {
		// check the existence of a mail server on the remote server
		mailSrvDecisionPanel = null;
	}
	
	/** The last step in the asynchronous chain to run the checks before transmitting a mail server object to a remote EAS2 server.
	 * @param ok The final statement from {@link PlausiChecker} - all checks successful => <code>TRUE</code>, else <code>FALSE</code>
	 * @param e The contained exception, if the checks by {@link PlausiChecker} failed, else <code>null</code>
	 */
	private void tellGuiAllChecksDone(Boolean ok, Exception e) {
		SwingUtilities.invokeLater(() -> {
			// Rebuilt first so error panels reflect the final states, then Copy is turned on, since
			// rebuilding turns it off.
			rebuildDialog();
			
			// Auto-unboxing: a null flag would throw here, so the checker must always pass TRUE or
			// FALSE.
			if (ok) {
				btnDoCopy.setEnabled(true);
			}
			
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR) );
			
			if (e != null) {
				// The exception class name is shown because getMessage() can be null.
				new YMessageBoxError(this, "Exception", e.getClass().getName() + ": " + e.getMessage() );
			}
		});
	}
	
	/** Updates the state of the supplied TestCategory.
	 * @param category The category of the test, which has a new TestResult.
	 * @param res The new test result. This object is for the GUI only, it is not transmitted!
	 */
	private void updateStateOfSingleCheck(TestCategory category, TestResult res) {
		switch(category) {
			case Connection:
					// The full result is kept on the label; MailSrvCopyHandler later reads the
					// local mail server from it.
					lblTestConnectionResult.addStateDetails(res);
					if (res.isOk()) {
						lblTestConnectionResult.setStateToOk();
					}
					else {
						lblTestConnectionResult.setStateToNotOk(res.getErrorMessage() );
					}
					break;
			case Compatibility:
					lblTestCompatibilityResult.addStateDetails(res);
					if (res.isOk()) {
						lblTestCompatibilityResult.setStateToOk();
					}
					else {
						lblTestCompatibilityResult.setStateToNotOk(res.getErrorMessage() );
					}
					break;
			case MailSrv:
					lblTestMailSrvExistsResult.addStateDetails(res);
					if (res.isOk()) {
						lblTestMailSrvExistsResult.setStateToOk();
					}
					else {
						lblTestMailSrvExistsResult.setStateToNotOk(res.getErrorMessage() );
					}
					break;
			default:
				// not handled
		}
	}
	
// ///////////////////////////////////////////////////////////////////////////

	/** The plausibility checker for the currently selected server. */
	private PlausiChecker pc = null;
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		/*
		 * On selecting one or a new server in the dropdown list: 
		 * Launches a thread with checks.
		 */
		if (e.getSource().equals(cmbServers) ) {
			// Clears the decision panel of the previous server so its message is not shown for the
			// new one.
			resetDecisionPanels();		// we are starting a new plausibility check
			btnDoCopy.setEnabled(false);
			
			// set wait cursor while the plausibility checks run
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			// launch thread for all connectivity checks, each update will be forwarded to this dialog
			pc = new PlausiChecker((EAS2Srv)cmbServers.getSelectedItem(), localMailSrv);
			pc.restart();
		}
		
		/*
		 * On cancel closes the dialog and sets the cursor back.
		 */
		if (e.getSource().equals(btnCancel) ) {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			this.setVisible(false);
		}
		
		/*
		 * On 'Copy mail server to remote EAS2 server' copies the mail server, opens a dialog named
		 * DialogCopyResults to show the results of all copy steps and closes this dialog.
		 */
		if (e.getSource().equals(btnDoCopy) ) {
			// Copy is only enabled after a successful check, so pc and its session were set by
			// that check.
			CopyResult copyResult = copyMailSrvToRemote();
			
			// Modal results dialog: this line blocks until the user confirms, and only then is
			// this dialog hidden.
			new DialogCopyResults(copyResult);
			
			this.setVisible(false);
		}
		
	}
	
// ///////////////////////////////////////////////////////////////////////////
	
	/** Initiates the copy transaction into the {@link MailSrvCopyHandler} class.
	 * @return An organised collection of results from different copy steps.
	 */
	private CopyResult copyMailSrvToRemote() {
		// Uses the session of the last checker; the label holds the result that names the local
		// mail server to send.
		MailSrvCopyHandler msch = new MailSrvCopyHandler(pc.getConfigurationSession(), lblTestMailSrvExistsResult);
		return msch.copyMailSrvToRemote();
	}
	
}
